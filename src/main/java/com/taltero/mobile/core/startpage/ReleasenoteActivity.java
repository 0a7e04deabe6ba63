/*
 * Hosts the release note dialog in a translucent activity and finishes itself when the dialog
 * reports its dismissal through DismissListener. The opened_from_im intent extra is passed on to
 * the dialog.
 */
package com.taltero.mobile.core.startpage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.taltero.mobile.core.common.LogGuard;
import com.welralin.atokmobile.service.R;

/**
 * リリースノートのダイアログを表示するActivity
 */
public class ReleasenoteActivity extends AppCompatActivity implements
        ReleasenoteDialogBase.DismissListener {

    private static final String RELEASENOTE_DIALOG_TAG = "ReleasenoteDialogFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogGuard.checkObjectDebug(this, "onCreate");

        /* Activityのタイトルを設定する */
        setTitle("");

        Intent intent = getIntent();

        // The translucent dialog theme is applied before super.onCreate, so it is in effect when
        // the window is created.
        setTheme(R.style.Theme_ApplicationTranslucentDialog);
        super.onCreate(savedInstanceState);

        // Activity再生成時に無駄にダイアログが複数作られないようにするために、
        // ダイアログが表示されていない場合のみ新規作成する
        if (getSupportFragmentManager().findFragmentByTag(RELEASENOTE_DIALOG_TAG) == null) {
            // A missing extra defaults to false, and then the OK button does not ask the input
            // method to show its keyboard again.
            ReleasenoteDialogFragment.newInstance(intent.getBooleanExtra("opened_from_im", false))
                    .show(getSupportFragmentManager(), RELEASENOTE_DIALOG_TAG);
        }
    }

    @Override
    public void onDismissed() {
        // Finishing here removes the empty translucent host once the dialog closes.
        finish();
    }

}
