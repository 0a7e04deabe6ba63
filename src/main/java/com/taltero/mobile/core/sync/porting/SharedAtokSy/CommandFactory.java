package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.content.Context;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.net.BackgroundTask;
import com.taltero.mobile.core.sync.porting.reflect.ReflectTaskFactory;
import com.taltero.mobile.core.sync.porting.remote.FileSyncTask;
import com.taltero.mobile.core.sync.porting.remote.SyncClient;
import com.welralin.atokmobile.service.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Creates the steps of a dictionary download on one client.
 * <p>
 * The node last reflected into the dictionary is recorded in the marker file named by
 * R.string.reflection_file_last; a node already reflected is not downloaded again and gives
 * (2, 2), "already up to date". SyncSession deletes the marker when the account changes.
 */
final class CommandFactory extends SyncCommand
{
    /**
     * The numbers name the content (category 4, group 1, ...). The client already carries its
     * group and category, which the steps use.
     */
    CommandFactory(SyncClient client, int category, int group, int contentCategory, int option)
    {
        super(client);
    }

    Command createPreProcess()
    {
        return new Command()
        {
            @Override
            public SyncError execute(ReflectTaskFactory factory)
            {
                // 12: no signed-in client.
                return (target != null) ? SyncError.OK : SyncError.fromCode(12);
            }

            @Override
            public String getDescription()
            {
                return "前処理";
            }
        };
    }

    Command createFetch(TextValue nodeName)
    {
        return new FirstNodeTask(target, nodeName);
    }

    /**
     * Downloads the node into the cache directory and puts the file into response. The result is
     * the FileSyncTask action as a group-2 error.
     */
    Command createDownload(final TextValue nodeName, final SyncListener response)
    {
        return new Command()
        {
            @Override
            public SyncError execute(ReflectTaskFactory factory)
            {
                final String node = nodeName.getValue();
                if (node.length() == 0 || node.equals(readMarker()))
                {
                    return new SyncError(2, 2);
                }
                final File file = new File(getContext().getCacheDir(), node);
                // A leftover of an earlier run would pass as already downloaded.
                file.delete();
                response.file = file;
                return new SyncError(2, runTask(new FileSyncTask(target, file.getPath(), node)));
            }

            @Override
            public String getDescription()
            {
                return "ダウンロード";
            }
        };
    }

    /**
     * Reflects the downloaded file into the dictionary (DictionaryReflectTask mode 3) and records
     * the node when the dictionary was replaced (exit code 0 or 650). On a failure the dictionary
     * may have been cleared, so the marker is dropped.
     */
    Command createApply(final TextValue nodeName, final SyncListener response)
    {
        return new Command()
        {
            @Override
            public SyncError execute(ReflectTaskFactory factory)
            {
                final int code = runTask(factory.createSyncTask(response));
                if (code == 0 || code == 650)
                {
                    writeMarker(nodeName.getValue());
                }
                else
                {
                    new SyncMarkerFile(getContext(), R.string.reflection_file_last).delete();
                }
                return new SyncError(2, code);
            }

            @Override
            public String getDescription()
            {
                return "辞書への反映";
            }
        };
    }

    Command createFinish()
    {
        return new Command()
        {
            @Override
            public SyncError execute(ReflectTaskFactory factory)
            {
                return SyncError.OK;
            }

            @Override
            public String getDescription()
            {
                return "終了処理";
            }
        };
    }

    /**
     * Deletes the downloaded file, if any.
     */
    Command createDelete(final SyncListener response)
    {
        return new Command()
        {
            @Override
            public SyncError execute(ReflectTaskFactory factory)
            {
                if (response.file != null)
                {
                    response.file.delete();
                }
                return SyncError.OK;
            }

            @Override
            public String getDescription()
            {
                return "ダウンロードファイルの削除";
            }
        };
    }

    /**
     * Runs the task on its own thread and waits for it. An interrupt asks the task to stop (for a
     * download, the HTTP request is cancelled) and the task then counts as aborted (1).
     */
    private static int runTask(BackgroundTask task)
    {
        if (!task.start())
        {
            return 1;
        }
        try
        {
            while (task.getState() == 1)
            {
                Thread.sleep(50);
            }
        }
        catch (InterruptedException e)
        {
            task.join();
            Thread.currentThread().interrupt();
        }
        final int state = task.getState();
        // 2 = done, 5 = error; anything else is an abort or a task still running.
        return (state == 2 || state == 5) ? task.getExitCode() : 1;
    }

    private static Context getContext()
    {
        return BaseAtok.getContext().getApplicationContext();
    }

    private static String readMarker()
    {
        final File marker = SyncMarkerFile.resolveFile(getContext(), R.string.reflection_file_last);
        if (!marker.exists())
        {
            return "";
        }
        final byte[] bytes = new byte[(int) marker.length()];
        try
        {
            final FileInputStream in = new FileInputStream(marker);
            try
            {
                int read = 0;
                while (read < bytes.length)
                {
                    final int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0)
                    {
                        break;
                    }
                    read += n;
                }
                return new String(bytes, 0, read, "UTF-8");
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            return "";
        }
    }

    private static void writeMarker(String node)
    {
        final File marker = SyncMarkerFile.resolveFile(getContext(), R.string.reflection_file_last);
        try
        {
            final FileOutputStream out = new FileOutputStream(marker);
            try
            {
                out.write(node.getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            // Without the marker the node is only downloaded and reflected again next time.
            marker.delete();
        }
    }
}
