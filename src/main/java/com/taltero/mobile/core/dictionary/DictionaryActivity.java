/*
 * Runs one dictionary job on the file named by the "target_file" intent extra. onResume builds the
 * job from the subclass's createTask the first time and starts it. onPause, and losing window
 * focus on API 24 and above, cancel it, wait for it to stop, and save and close its dictionary.
 * When the application context is a BaseAtok, its ready flag is raised on resume and lowered on
 * pause or focus loss. Without a target file the activity finishes on resume.
 */
package com.taltero.mobile.core.dictionary;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.LogGuard;
import com.welralin.atokmobile.service.R;

import java.io.File;

abstract class DictionaryActivity extends AppCompatActivity {
    private DictionaryTaskBase task;
    private File targetFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogGuard.checkObjectDebug(this, "onCreate");
        super.onCreate(savedInstanceState);

        // The path is read once here. A missing extra leaves targetFile null, and onResume then
        // finishes the activity.
        final String targetFileName = getIntent().getStringExtra("target_file");
        if (targetFileName != null) {
            targetFile = new File(targetFileName);
        }
    }

    @Override
    protected void onDestroy() {
        LogGuard.checkObjectDebug(this, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        LogGuard.checkObjectDebug(this, "onPause");
        // A running task is cancelled before the dictionary is saved and closed. get() returns at
        // once for a cancelled task; closeEngine waits for the worker, so the engine is not closed
        // under it.
        if (task != null) {
            if (task.cancel(true)) {
                Toast.makeText(this, R.string.msg_aborted, Toast.LENGTH_LONG)
                        .show();
                try {
                    task.get();
                } catch (Exception e) {
                    // ignore
                }
            }
            // This runs whether or not the cancel succeeded, so every pause saves the dictionary.
            // Repeating it is harmless because saveEngine and close both check for a null engine.
            task.closeEngine();
        }
        super.onPause();;

        if (getApplicationContext() instanceof BaseAtok) {
            ((BaseAtok) getApplicationContext()).markNotReady();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Below API 24 this returns at once, so only onPause stops the task there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return;

        if (!hasFocus) {
            if (task != null) {
                // This repeats the cancel, wait and close sequence of onPause. Losing focus does
                // not finish the activity; it only stops the task and closes its dictionary.
                if (task.cancel(true)) {
                    Toast.makeText(this, R.string.msg_aborted, Toast.LENGTH_LONG)
                            .show();
                    try {
                        task.get();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                task.closeEngine();
            }

            if (getApplicationContext() instanceof BaseAtok) {
                ((BaseAtok) getApplicationContext()).markNotReady();
            }
        }
    }

    @Override
    protected void onResume() {
        LogGuard.checkObjectDebug(this, "onResume");
        super.onResume();

        if (targetFile == null) {
            finish();
        } else {
            // The task is built and started only while none exists, so a later resume of the same
            // instance does not process the file again.
            if (task == null) {
                task = createTask();

                task.executeCompat(targetFile);
            }

            if (getApplicationContext() instanceof BaseAtok) {
                ((BaseAtok) getApplicationContext()).markReady();
            }
        }
    }

    /**
     * onResume calls this at most once per activity instance, and the returned task is started
     * with targetFile as its only parameter.
     */
    protected abstract DictionaryTaskBase createTask();
}
