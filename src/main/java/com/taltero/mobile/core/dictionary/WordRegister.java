/*
 * Hosts WordRegisterDialogFragment as a standalone screen with no layout of its own, fills the
 * dialog from the launching intent's extras and finishes when the dialog is dismissed.
 * Registration errors come back through onWordError and are shown as alert dialogs. In legacy mode
 * a sync-in-progress dialog is shown instead of the registration dialog, and its dismissal also
 * finishes the activity. The application is marked ready while the activity is resumed and not
 * ready when it is paused.
 */
package com.taltero.mobile.core.dictionary;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.CoreFactory;
import com.taltero.mobile.core.apptheme.ThemeStyle;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.common.LogGuard;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.taltero.mobile.core.dialog.AtokDialogFragment;
import com.welralin.atokmobile.service.R;

public class WordRegister extends AppCompatActivity implements AtokDialogFragment.DismissListener, WordRegisterDialogFragment.WordRegisterListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogGuard.checkObjectDebug(this, "onCreate");
        setTitle("");

        final Intent intent = this.getIntent();
        final ThemeStyle theme = ThemeStyle.current(this);
        final int resId = theme.themeFor(4);
        // The theme must be set before super.onCreate to take effect for this activity.
        setTheme(resId);
        super.onCreate(savedInstanceState);
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment fragment = fm.findFragmentByTag(WordRegisterDialogFragment.TAG);
        // After recreation the fragment manager restores the existing dialog, so a new one is
        // created only when none is found by tag. The modify index defaults to -1 and the part of
        // speech to 0 when those extras are absent.
        if (fragment == null && !CoreFactory.shouldUseLegacy(this)) {
            WordRegisterDialogFragment.createInstance(
                    intent.getIntExtra("extra_modify_index", -1),
                    intent.getStringExtra("extra_text"),
                    intent.getStringExtra("extra_reading"),
                    intent.getIntExtra("extra_part_of_speech", 0))
                  .show(fm, WordRegisterDialogFragment.TAG);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        if (CoreFactory.shouldUseLegacy(this)) {
            if (getSupportFragmentManager().findFragmentByTag("AtokDialogFragment") == null) {
                AtokDialogFragment.newInstance(getString(R.string.dialog_title_sync), getString(R.string.message_sync_executing_in_background), false)
                        .show(getSupportFragmentManager(), "AtokDialogFragment");
            }
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		if (getApplicationContext() instanceof BaseAtok) {
			((BaseAtok)getApplicationContext()).markReady();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getApplicationContext() instanceof BaseAtok) {
			((BaseAtok)getApplicationContext()).markNotReady();
		}
	}

    @Override
    public void onWordError(int id) {
        switch (id) {
            case R.string.request_cooperation: {
                AlertDialogs.create(this)
                        .setTitle(R.string.request_cooperation)
                        .setView(WordRegisterDialogFragment.createCooperationView(this))
                        .setPositiveButton(R.string.close, null)
                        .show();
                break;
            }
            default: {
                // On paged builds a no-space error offers to open DictionaryUtility, and the break
                // skips the generic dialog below.
                if (DeviceUtils.isPassportBuild()) {
                    if (id == R.string.word_reg_error_no_space) {
                        AlertDialogs.create(this)
                                .setTitle(R.string.word_reg_error_dlg)
                                .setMessage(R.string.word_reg_error_no_space_open_dicut)
                                .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Opening the dictionary screen also ends this one, so
                                        // back does not return to a registration screen with no
                                        // dialog.
                                        startActivity(new Intent(WordRegister.this, DictionaryUtility.class));
                                        finish();
                                    }
                                }).setCancelable(true).setNegativeButton(R.string.cancel, null).setCancelable(true).show();
                        break;
                    }
                }
                // Any other id is shown as the message string resource with a plain OK button.
                AlertDialogs.create(this)
                        .setTitle(R.string.word_reg_error_dlg)
                        .setMessage(id)
                        .setPositiveButton(R.string.ok, null)
                        .setCancelable(true)
                        .show();
            }
        }

    }

    @Override
    public void onWordRegistered() {
        // 何もしない
    }

    @Override
    public void onWordDialogDismissed() {
        // Dismissing the word dialog ends the activity, because the dialog is its only content.
        finish();
    }

    @Override
    public void onDismissed() {
        finish();
    }
}
