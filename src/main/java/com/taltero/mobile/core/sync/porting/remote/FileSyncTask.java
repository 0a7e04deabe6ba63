/*
 * Runs a single file transfer as a background task. doWork makes no request when the local file
 * already exists or the key fails validation. Otherwise it asks the SyncClient to transfer the
 * file and turns the returned error code into an action code. Progress is read from the HttpClient
 * that the client attaches to the task during the transfer, falling back to the stored counters
 * when none is set. fileState keeps the key, mime type, group and category read from the client at
 * construction, so later changes to the client's group or category do not reach it.
 */
package com.taltero.mobile.core.sync.porting.remote;

import java.io.File;

public final class FileSyncTask extends SyncTask
{
    private SyncFileInfo fileState;

    public FileSyncTask(SyncClient syncClient, String key, String mimetype)
    {
        // A total of -1 with done 0 makes the inherited percent report 0 whenever no HttpClient is
        // present to supply real counts.
        super(syncClient, key, -1, 0);
        
        fileState = new SyncFileInfo(key, mimetype, syncClient.getGroupId(), syncClient.getCategory());
    }

    @Override
    public int doWork()
    {
        int action;
        
        // Action 2 means no network request is made at all.
        if (fileState.fileExists() || !fileState.hasValidKey())
            action = 2;
        else
        {
            int errorCode = client.syncFile(this);
            
            // States 3 and 4 yield action 1 whatever code syncFile returned. The error code is
            // only examined in the other states.
            switch (getState())
            {
                case 3:
                case 4:
                    action = 1;
                    break;
                default:
                    if (errorCode == 1)
                    {
                        // With protocol version 2 the downloaded data is read from the path the server message names.
                        String filePath = fileState.getPath();   
                        int version = httpClient.getProtocolVersion();
                        
                        if (version == 2)
                            filePath = httpClient.getServerMessage();
                        
                        // Success (0) needs both the size and the hash check to pass against the
                        // file at filePath. Either mismatch gives 11, the same action that
                        // transfer code 10 produces.
                        action = fileState.matchesSize(filePath) &&
                                fileState.matchesHash(filePath) ? 0 : 11;
                        
                        if (version == 2)
                        {
                            // Under version 2 the file at the server-message path is removed after
                            // checking, whether it matched or not.
                            File file = new File(filePath);
                            file.delete();
                        }
                    }
                    else
                    {
                        // Translates SyncClient codes to actions. For example, codes 12 and 13
                        // both become 5, and any code not listed, such as 11, becomes 13.
                        switch (errorCode)
                        {
                            case 2:
                                action = 3;
                                break;
                            case 3:
                                action = 4;
                                break;
                            case 5:
                                action = 6;
                                break;
                            case 6:
                                action = 8;
                                break;
                            case 7:
                                action = 9;
                                break;
                            case 8:
                                action = 7;
                                break;
                            case 10:
                                action = 11;
                                break;
                            case 12:
                            case 13:
                                action = 5;
                                break;
                            case 18:
                                action = 12;
                                break;
                            case 21:
                                action = 14;
                                break;
                            case 23:
                                action = 15;
                                break;
                            default:
                                action = 13;
                                break;
                        }
                    }
                    break;
            }
        }
        
        return action;
    }

    @Override
    public long getTotal()
    {
        // Reads live counters from the HttpClient. syncFileTo replaces this field with its
        // per-transfer client, so these counters follow the current transfer.
        return httpClient != null ? httpClient.getBytesSent() : total;
    }

    @Override
    public long getDone()
    {
        return httpClient != null ? httpClient.getBytesReceived() : done;
    }

    /**
     * Returns the key, which syncFileTo uses as the path segment just before "/content".
     */
    public String getPath()
    {
        return fileState.getKey();
    }
}
