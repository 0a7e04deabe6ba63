/*
 * Sign-in screen for sync, built on JustAccountSignInActivity. It binds to AtokSyncService, checks
 * that the id and password are non-empty, and passes them to the service's authenticate method.
 * The result comes back through syncCallback. On success it enables sync in SyncPreferences, shows
 * a toast and closes the screen; on failure it shows the first error message in a dialog. If the
 * service is already syncing when it connects, the activity closes at once.
 */
package com.taltero.mobile.core.sync;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltero.mobile.core.common.JustAccountSignInActivity;
import com.taltero.mobile.core.feed.contents.FeedPreferences;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import com.welralin.atokmobile.service.R;

public final class SyncSignInActivity extends JustAccountSignInActivity {

    private Handler syncHandler;
    private Dialog errorDialog;
    private AtokSyncService syncService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        syncHandler = new Handler();
        // syncService stays null until the connection completes, and submitCredentials does
        // nothing before then. The binding is released in onDestroy.
        bindService(new Intent(getApplicationContext(), AtokSyncService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        bindViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        unbindService(serviceConnection);
    }

    /**
     * Prefills the id field with the user stored in FeedPreferences.
     */
    @Override
    protected String loadSavedUserId() {
        return FeedPreferences.create(this).getJsUser();
    }

    /**
     * Shows progress before authenticating; syncCallback dismisses it when the result arrives.
     */
    @Override
    protected void submitCredentials(String id, String password) {
        if (syncService != null) {
            showProgress(getResources().getString(R.string.dialog_message_sync_auth_progress));
            syncService.authenticate(syncCallback, id, password);
        }
    }

    /**
     * The id is checked before the password, so when both are empty only the id error shows.
     * Returns true only when both are non-empty.
     */
    @Override
    protected boolean validateCredentials(String id, String password) {
        final String errorMessage;
        if (id.length() == 0) {
            errorMessage = getString(R.string.dialog_message_sync_error_id_empty);
        } else if (password.length() == 0) {
            errorMessage = getString(R.string.dialog_message_sync_error_pass_empty);
        } else {
            return true;
        }
        showErrorDialog(new SyncError.MessageData(errorMessage));
        return false;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            syncService = ((AtokSyncService.LocalBinder) service).getService();
            // A sync already in progress closes this screen instead of starting a sign-in beside
            // it.
            if (syncService.isSyncing()) {
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            syncService = null;
        }
    };

    private SyncCallback syncCallback = new SyncCallback() {
        @Override
        public Handler getHandler() {
            return syncHandler;
        }

        @Override
        public void onSyncResult(SyncError error) {
            // Progress is dismissed even while the activity is being destroyed; everything else is
            // skipped then.
            dismissProgress();
            if (!isDestroying()) {
                if (error.isSuccess()) {
                    SyncPreferences.enableSync();
                    Toast.makeText(getApplicationContext(), R.string.dialog_message_sync_signed_in, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    showErrorDialog(error.getMessageData(0));
                }
            }
        }
    };

    /**
     * Inflates the appendix into the content layout; LinkMovementMethod makes the links in its
     * text clickable.
     */
    private void bindViews() {
        final LinearLayout content = (LinearLayout) findViewById(R.id.content);
        final View appendix = getLayoutInflater().inflate(R.layout.sync_signin_appendix, content, true);
        final TextView link = (TextView) appendix.findViewById(R.id.link);
        link.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Keeps at most one error dialog, which onDestroy also dismisses.
     */
    private void showErrorDialog(SyncError.MessageData data) {
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        errorDialog = SyncDialogs.createErrorDialog(this, data);
        errorDialog.show();
    }

}
