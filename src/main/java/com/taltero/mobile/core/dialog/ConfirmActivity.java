/*
 * Asks the user to confirm leaving the app, from a translucent activity. The intent carries a
 * ConfirmType under "confirm_type" and, for WEB, a URL under "confirm_url". Confirming opens that
 * URL if one was kept and then finishes; declining or cancelling just finishes.
 */
package com.taltero.mobile.core.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.taltero.mobile.core.common.LogGuard;
import com.welralin.atokmobile.service.R;

public class ConfirmActivity extends AppCompatActivity implements ConfirmDialogFragment.ConfirmListener {
    private String webUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogGuard.checkObjectDebug(this, "onCreate");
        setTitle("");
        Intent intent = getIntent();
        // The theme is set before super.onCreate so that it applies when the window is created.
        setTheme(R.style.Theme_ApplicationTranslucentDialog);

        super.onCreate(savedInstanceState);

        ConfirmDialogFragment.ConfirmType type = (ConfirmDialogFragment.ConfirmType) intent.getSerializableExtra("confirm_type");
        if (ConfirmDialogFragment.ConfirmType.WEB.equals(type)) {
            webUrl = intent.getStringExtra("confirm_url");
        } else {
            webUrl = null;
        }
        // After recreation the fragment manager already holds the dialog under this tag, so a
        // second one is not added.
        if (getSupportFragmentManager().findFragmentByTag("ConfirmDialogFragment") == null) {
            ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstance(type);
            fragment.show(getSupportFragmentManager(), "ConfirmDialogFragment");
        }
    }

    @Override
    public void onConfirmed() {
        // For the APP type webUrl is null, so confirming only finishes the activity.
        if (webUrl != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        finish();
    }

    @Override
    public void onCancelled() {
        finish();
    }
}
