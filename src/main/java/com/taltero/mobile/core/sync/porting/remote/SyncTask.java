/*
 * Base class for transfer tasks. It holds the owning SyncClient, a name, fallback byte counters
 * and the HttpClient whose cancel ends a running transfer. prepare turns the subclass's done and
 * total counts into a percentage.
 */
package com.taltero.mobile.core.sync.porting.remote;

import com.taltero.mobile.core.net.BackgroundTask;
import com.taltero.mobile.core.net.HttpClient;

public abstract class SyncTask extends BackgroundTask
{
    protected final SyncClient client;
    protected final String name;
    protected long total;
    protected long done;
    protected HttpClient httpClient;

    SyncTask(SyncClient client, String name, long total, long done)
    {
        this.client = client;
        this.name = name;
        this.total = total;
        this.done = done;
        
        httpClient = client.getHttpClient();
    }

    @Override
    public final int prepare()
    {
        return percent(getDone(), getTotal());
    }

    @Override
    public final boolean joinTimeout(int msTimeout)
    {
        boolean dead = false;
        
        // Waits for the thread only when cancel reports success; otherwise it returns false at
        // once.
        if (httpClient != null && httpClient.cancel())
            dead = awaitThread(msTimeout);
        
        return dead;
    }

    public final String getName()
    {
        return name;
    }

    /**
     * Negative inputs give 0, and a total of 0 or done reaching total gives 100. For example, 50
     * of 200 gives 25, with any fraction truncated.
     */
    private static int percent(long done, long total)
    {
        int percent;
        
        if (total < 0 || done < 0)
            percent = 0;
        else if (total == 0 || done >= total)
            percent = 100;
        else
            percent = (int) (100 * (double) done / total);
        
        return percent;
    }

    abstract public long getTotal();

    abstract public long getDone();
}
