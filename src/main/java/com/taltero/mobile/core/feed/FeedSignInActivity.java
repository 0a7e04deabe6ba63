/*
 * Runs the feed sign-in screen on top of a shared account sign-in activity. It binds to
 * KeywordExpressService from onCreate to onDestroy. validateCredentials checks input and license
 * before submitCredentials starts an asynchronous auth request, whose result arrives through
 * serviceCallback. A success opens GenresSettingsActivity and finishes. Only one request is
 * tracked: a new submit cancels the previous one, and destroy cancels any that are still pending.
 * An explanatory link and a register-user button are added under the base layout.
 */
package com.taltero.mobile.core.feed;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltero.mobile.core.common.JustAccountSignInActivity;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.taltero.mobile.core.feed.contents.NetworkResult;
import com.taltero.mobile.core.startpage.RegisterUserDialog;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPreferences;
import com.welralin.atokmobile.service.R;

import java.util.concurrent.Future;

public final class FeedSignInActivity extends JustAccountSignInActivity {

    private Handler handler;
    private KeywordExpressService service;
    /**
     * Future returned by submitAuth; null when no request is outstanding or when the service
     * refused one.
     */
    private Future<NetworkResult> pendingAuth;
    /**
     * Last error dialog shown; updateSignInEnabled dismisses it.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateSignInEnabled();
        handler = new Handler();
        bindService(new Intent(this, KeywordExpressService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        bindViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        updateSignInEnabled();
        if (pendingAuth != null) {
            // Cancels with interruption, so the request does not outlive the activity; unbinding
            // matches the bind in onCreate.
            pendingAuth.cancel(true);
        }
        unbindService(serviceConnection);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only the register-user id yields a dialog; any other id returns null.
        return id == R.id.registerUser ? RegisterUserDialog.create(this) : null;
    }

    @Override
    protected String loadSavedUserId() {
        return SyncPreferences.getJustAccountUserName();
    }

    @Override
    protected void submitCredentials(String id, String password) {
        // Does nothing until the service is bound. A null Future from submitAuth is reported as
        // the busy error instead of showing progress.
        if (service != null) {
            if (pendingAuth != null) {
                pendingAuth.cancel(true);
            }
            pendingAuth = service.submitAuth(id, password, serviceCallback);
            if (pendingAuth != null) {
                showProgress(getString(R.string.feed_message_signing_in));
            }
            else {
                showErrorDialog(getString(R.string.feed_message_error_dic_busy));
            }
        }
    }

    @Override
    protected boolean validateCredentials(String id, String password) {
        // Checks run in order and the first failure shows its dialog, so an empty id and an empty
        // password together report only the id. The license check is skipped while the service is
        // unbound.
        boolean ready = false;
        if (id.length() == 0) {
            showErrorDialog(getString(R.string.feed_message_error_id_empty));
        }
        else if (password.length() == 0) {
            showErrorDialog(getString(R.string.feed_message_error_pass_empty));
        }
        else if (service != null && !service.checkEnabled(false)) {
            showErrorDialog(getString(R.string.feed_message_error_invalid_license));
        }
        else {
            ready = true;
        }
        return ready;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((KeywordExpressService.LocalBinder)binder).getService();
            // If the service is already receiving, this screen closes at once.
            if (service.isReceiving()) {
                finish();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private KeywordExpressService.ServiceCallback serviceCallback = new KeywordExpressService.ServiceCallback() {
        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public void onResult(NetworkResult result) {
            // Progress and the pending request are cleared even while the activity is being
            // destroyed; only the UI reaction is skipped.
            pendingAuth = null;
            dismissProgress();

            if (!isDestroying()) {
                final FeedSignInActivity activity = FeedSignInActivity.this;
                if (result.isSuccess()) {
                    Toast.makeText(FeedSignInActivity.this, R.string.feed_message_signed_in, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(activity, GenresSettingsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                else if (result.kind == 104) {
                    showErrorDialog(getString(R.string.feed_message_error_auth_input));
                }
                else if (!result.isFailed()) {
                    showErrorDialog(FeedMessages.errorMessage(result, activity));
                }
            }
        }
    };

    private void bindViews() {
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.content);
        // With attachToRoot true the inflater returns contentLayout itself, and the appendix views
        // are looked up within it.
        View view = getLayoutInflater().inflate(R.layout.feed_signin_appendix, contentLayout, true);
        TextView link = (TextView)view.findViewById(R.id.link);
        SpannableString text = new SpannableString(getString(R.string.feed_signin_what_express));
        final int length = text.length();
        // Both spans cover the whole text, so all of it is bold and links to one target.
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new URLSpan("http://www.vendor.example/links/keyword-express.html"), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        link.setText(text);
        // Without LinkMovementMethod, taps on the URLSpan would not open the link.
        link.setMovementMethod(LinkMovementMethod.getInstance());

        Button registerUser = (Button)view.findViewById(R.id.registerUser);
        registerUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(R.id.registerUser);
            }
        });
    }

    private void showErrorDialog(String message) {
        if (message != null && message.length() != 0) {
            // Closes the previous error dialog before a new one replaces it in the field.
            updateSignInEnabled();
            dialog = AlertDialogs.create(this)
                    .setTitle(R.string.feed_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .create();
            dialog.show();
        }
    }

    private void updateSignInEnabled() {
        // Dismisses the last error dialog, if any; the field keeps its reference.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
