/*
 * A command that asks SyncErrorTable.findLatestName for the greatest file name on the client. On
 * success it stores that name in the TextValue given at construction, where later commands holding
 * the same TextValue can read it. The lookup's SyncError is returned unchanged.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.sync.porting.reflect.ReflectTaskFactory;
import com.taltero.mobile.core.sync.porting.remote.SyncClient;

class FirstNodeTask implements SyncCommand.Command
{
    private final SyncClient client;

    private final SyncCommand.TextValue callback;

    /**
     * 最新のノード名を取得するコマンドを生成する。
     */
    FirstNodeTask(SyncClient client, SyncCommand.TextValue nodeName)
    {
        this.client = client;
        this.callback = nodeName;
    }

    @Override
    public SyncError execute(ReflectTaskFactory factory)
    {
        final SyncValueResult<String> findResult = SyncErrorTable.findLatestName(this.client);

        SyncError errorCode = findResult.error;

        // On an error the holder keeps its previous value. On success with no files listed it
        // receives "".
        if (errorCode.isOk())
        {
            this.callback.setValue(findResult.value);
        }

        return errorCode;
    }

    @Override
    public String getDescription()
    {
        return "先頭のノード取得";
    }
}
