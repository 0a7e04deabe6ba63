/*
 * Runs a BaseTask, waits for it to finish, then exposes the parsed result to subclasses.
 * waitForReady must come before loadResult, since only loadResult sets result and resultCode.
 */
package com.taltero.mobile.core.feed.contents;

import com.taltero.mobile.core.feed.xml.BaseTask;
import com.taltero.mobile.core.feed.xml.ParseTask;

import java.util.concurrent.TimeUnit;

abstract class FeedLoadTask {

    FeedLoadTask(BaseTask session) {
        assert session != null;
        this.session = session;
    }

    final int waitForReady() {
        timedOut = false;
        BaseTask task = session;
        task.start();
        // Polls every 10 ms for at most five minutes. States 2, 4 and 5 end the wait, and an
        // interrupt ends it as 4. On timeout the task is joined, the state is forced to 5 and
        // timedOut is set.
        final long limit = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);
        while (System.currentTimeMillis() < limit) {
            state = task.getState();
            switch (state) {
                case 2:
                case 4:
                case 5:
                    return state;
                default:
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        state = 4;
                        return state;
                    }
            }
        }
        task.join();
        timedOut = true;
        state = 5;
        return state;
    }

    final int getState() {
        return state;
    }

    final int getSessionState() {
        return session.getExitCode();
    }

    final boolean isTimedOut() {
        return timedOut;
    }

    final int getResultCode() {
        return resultCode;
    }

    /**
     * Succeeds only when the task produced a source whose status is 0; with no source, resultCode
     * keeps its previous value.
     */
    boolean loadResult() {
        boolean succeed = false;
        session.getExitCode();
        result = session.getSource();
        if (result != null) {
            resultCode = result.getStatus();
            if (resultCode == 0) {
                succeed = true;
            }
        }
        return succeed;
    }

    private BaseTask session;

    private int state;

    private int resultCode;

    private boolean timedOut;

    protected ParseTask result;

}
