/*
 * Builds and runs a fixed command sequence that downloads a dictionary through a SyncClient.
 * Pre-process, fetch, download and apply are added as ordinary commands, and finish and delete are
 * added as final commands. The commands share two holders: nodeName goes to fetch, download and
 * apply, and response goes to download, apply and delete. runAll runs the sequence under a
 * descriptive label and returns its SyncError.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.sync.porting.reflect.DictionaryReflectTaskFactory;
import com.taltero.mobile.core.sync.porting.remote.SyncClient;

final class DictionaryDownloadTask extends SyncCommand
{
    DictionaryDownloadTask(SyncClient client)
    {
        super(client);
    }

    SyncError downloadDictionary()
    {
        final DictionaryReflectTaskFactory factory = new DictionaryReflectTaskFactory();
        final CommandRunner runner = new CommandRunner(factory);

        final CommandFactory commandFactory = new CommandFactory(
                target,
                4,
                1,
                4,
                0);

        final SyncListener response = new SyncListener(null);
        final TextValue nodeName = new TextValue("");

        // The order of the addCommand calls sets the run order. Fetch is added before download and
        // apply, which receive the same nodeName holder, and delete gets the same response holder
        // as download and apply.
        Command command;

        command = commandFactory.createPreProcess();
        runner.addCommand(command);

        command = commandFactory.createFetch(nodeName);
        runner.addCommand(command);

        command = commandFactory.createDownload(nodeName, response);
        runner.addCommand(command);

        command = commandFactory.createApply(nodeName, response);
        runner.addCommand(command);

        command = commandFactory.createFinish();
        runner.addFinalCommand(command);

        command = commandFactory.createDelete(response);
        runner.addFinalCommand(command);

        return runner.runAll("ダウンロード モバイル辞書");
    }
}
