/*
 * Warns the user when the app is installed on external storage, using a small dialog-styled
 * activity. showIfInstalledOnExternal reads a check flag from a private preferences file, where
 * the flag defaults to true. If the flag is set and the application info carries
 * FLAG_EXTERNAL_STORAGE, it starts this activity. Either button clears the flag through
 * disableInstallLocationCheck, so once the user answers, the warning does not appear again. The
 * Open button also launches the system app details page for this package.
 */
package com.taltero.mobile.core.startpage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.taltero.mobile.core.common.LogGuard;
import com.welralin.atokmobile.service.R;

/**
 * 外部ストレージ上にインストールされているかの確認ダイアログ
 */
public final class NotifyInstalledLocationDialog extends AppCompatActivity {

    /**
     * ATOKが外部ストレージ上にインストールされているかを確認し、
     * インストールされていればダイアログを表示します。
     *
     * @param context コンテキスト
     * @return true:ダイアログを表示した、false:ダイアログは表示しなかった
     */
    public static boolean showIfInstalledOnExternal(final Context context) {
        // Returns true only when the activity was started, which needs both the check flag and an
        // external install.
        boolean showed = false;

        final SharedPreferences pref = context.getSharedPreferences(
                context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE);
        final boolean check = pref.getBoolean(context
                .getString(R.string.pref_check_install_location), true);
        if (check) {
            final ApplicationInfo appInfo = context.getApplicationInfo();
            // Only the external-storage bit is tested; all other application flags are masked out.
            if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE)
                    == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
                final Intent intent =
                        new Intent(context, NotifyInstalledLocationDialog.class);
                // NEW_TASK lets this start from any Context, not only from an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                showed = true;
            }
        }
        return showed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.installed_location);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final Button buttonOpen = (Button) findViewById(R.id.dlgButtonPos);
        buttonOpen.setText(R.string.open);
        final Button buttonCancel = (Button) findViewById(R.id.dlgButtonNeg);
        buttonCancel.setText(R.string.cancel);

        buttonOpen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View source) {
                // Clearing the flag first means the warning does not come back after either
                // button; leaving the screen another way, such as the back key, leaves the flag
                // set.
                disableInstallLocationCheck();
                openInstalledAppDetails();
                finish();
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View source) {
                disableInstallLocationCheck();
                finish();
            }
        });
    }

    /**
     * アプリ情報設定画面を開きます。
     */
    private void openInstalledAppDetails() {
        // アプリ情報の表示
        final String pkgName = getApplicationInfo().packageName;
        // The route to the app details page depends on platform level, because the public details
        // action is used only from Gingerbread on.
        final int sdkInt = android.os.Build.VERSION.SDK_INT;
        Intent intent = null;
        // From Gingerbread on, the public details action names the app with a "package:" URI.
        if (sdkInt >= Build.VERSION_CODES.GINGERBREAD) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + pkgName));
        } else {
            // Older systems reach the settings component directly by class name; Froyo expects the
            // package name under a different extra key than earlier releases.
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings",
                    "com.android.settings.InstalledAppDetails");
            if (sdkInt == Build.VERSION_CODES.FROYO) {
                intent.putExtra("pkg", pkgName);
            } else {
                intent.putExtra("com.android.settings.ApplicationPkgName", pkgName);
            }
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK);
        // A missing details screen is only logged, so the Open button still finishes normally.
        try {
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            LogGuard.checkErrorTag("InstalledAppDetails not found.");
        }
    }

    private void disableInstallLocationCheck() {
        final String key = getString(R.string.pref_check_install_location);
        final SharedPreferences pref = getSharedPreferences(
                getString(R.string.prefname_eternal), Context.MODE_PRIVATE);
        // Writes only while the flag is still true, which avoids a redundant commit on repeated
        // calls.
        final boolean check = pref.getBoolean(key, true);
        if (check) {
            pref.edit().putBoolean(key, false).commit();
        }
    }
}
