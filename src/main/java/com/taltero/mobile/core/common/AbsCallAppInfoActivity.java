/*
 * Shows a two-button dialog screen whose layout a subclass supplies, and can send the user to the
 * system settings page for this app. Either button first calls the subclass's onDialogDismiss hook
 * and then finishes the activity. The positive button also opens the app details screen between
 * those two steps. openAppDetails builds the settings intent to match the running API level.
 */
package com.taltero.mobile.core.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.welralin.atokmobile.service.R;

public abstract class AbsCallAppInfoActivity extends AppCompatActivity {
	/**
	 * The layout must contain views with ids dlgButtonPos and dlgButtonNeg, or the listener setup
	 * in onCreate fails on a null button.
	 */
	abstract protected int getLayoutId();

	/**
	 * Runs on either button, before the activity finishes and, for the positive button, before the
	 * settings screen is opened.
	 */
	abstract protected void onDialogDismiss();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());

        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Button okBtn = (Button) findViewById(R.id.dlgButtonPos);
        Button cancelBtn = (Button) findViewById(R.id.dlgButtonNeg);

        okBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
			    onDialogDismiss();
				AbsCallAppInfoActivity.this.openAppDetails();
				AbsCallAppInfoActivity.this.finish();
			}
        });

        cancelBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
                onDialogDismiss();
				AbsCallAppInfoActivity.this.finish();
			}
        });
	}

    protected void openAppDetails() {
        Intent intent = null;
        String packageName = this.getApplicationInfo().packageName;
        int apiLevel = Build.VERSION.SDK_INT;

        // The branch picks the intent by platform level: API 9 and up use the settings action with
        // a package URI. API 8 uses the "pkg" extra, and API 7 or lower the longer extra key.
        if (apiLevel >= 9) {
            // 2.3(API level 9)以上
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            // 2.2(API level 8)
            if (apiLevel == 8) {
                intent.putExtra("pkg", packageName);
            } else {
                // 2.1(API level 7)以下
                intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
            }
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing settings activity is only logged, so the positive button still finishes
            // this activity.
            DebugLog.d("InstalledAppDetails not found.");
        }
    }
}
