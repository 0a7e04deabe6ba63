package com.taltero.mobile.core.feed.xml;

/**
 * A task whose result is parsed by a {@link DownloadWorker}.
 */
public interface ParseTask {

    /**
     * Get the current state of this Task.
     *
     * @return the state
     */
    int getStatus();

    /**
     * Get a worker that parses the downloaded data.
     *
     * @return the worker
     */
    DownloadWorker getSource();

}
