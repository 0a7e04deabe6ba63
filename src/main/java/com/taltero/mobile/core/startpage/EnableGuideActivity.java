/*
 * Builds a guide screen for turning on the keyboard. Its buttons open the system input method
 * settings, the input method picker, the cloud service settings, an app store search for the
 * extension dictionary, and the online manual. The app name string is inserted into two step texts
 * through format placeholders. After the views are set up, onCreate asks
 * NotifyInstalledLocationDialog to check the install location, which may start that screen on top
 * of this one.
 */
package com.taltero.mobile.core.startpage;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.taltero.mobile.core.apptheme.ThemedActivity;
import com.taltero.mobile.core.cloud.AtokCloudServicePreferenceActivity;
import com.taltero.mobile.core.common.DeviceUtils;
import com.welralin.atokmobile.service.R;

/**
 * IMEを有効化するまでの手順を表示するActivity
 */
public final class EnableGuideActivity extends ThemedActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are built before the install-location check, so the guide is already in place if
        // the warning screen is started over it.
        initViews();

        // SDカードにインストールされている可能性があるので、
        // どこにインストールされているのか確認するダイアログを表示
        NotifyInstalledLocationDialog.showIfInstalledOnExternal(this);
    }

    private void initViews() {
        setContentView(R.layout.enable_guide);
        /* ツールバーをAppCompatのアクションバーに設定する */
        final Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // 言語キーボード追加ボタン設定
        final Button openLanguageKeyboard = (Button) findViewById(R.id.openLanguageKeyboard);
        openLanguageKeyboard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                DeviceUtils.openInputMethodSettings(EnableGuideActivity.this, false);
            }
        });

        // アプリ名の置き換え設定
        final Resources r = getResources();
        final String appName = r.getString(R.string.ime_name);
        final TextView step12 = (TextView) findViewById(R.id.enableGuideProc1_2);
        // enable_guide_proc1_2 needs a format placeholder for the app name; String.format ignores
        // surplus arguments but throws if the string expects more than the one given.
        step12.setText(String.format(r.getString(R.string.enable_guide_proc1_2), appName));

        final TextView select = (TextView) findViewById(R.id.enableGuideSelectAtok);
        // The same single-placeholder rule applies to enable_guide_select.
        select.setText(String.format(r.getString(R.string.enable_guide_select), appName));

        // API 11 is Honeycomb; below it no listener is attached, so the picker button does nothing
        // when tapped.
        if (Build.VERSION.SDK_INT >= 11) {
            // キーボード選択ボタン設定
            final Button showInputMethodPicker = (Button) findViewById(R.id.showInputMethodPicker);
            showInputMethodPicker.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    final InputMethodManager imm =
                            (InputMethodManager) EnableGuideActivity.this
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // getSystemService can return null, so the picker is shown only when the
                    // manager is available.
                    if (imm != null) {
                        imm.showInputMethodPicker();
                    }
                }
            });
        }

        // [AtokCloudServicePreferenceActivity]
        // クラウドサービス設定ボタン設定
        final Button useCloud = (Button) findViewById(R.id.openCloudService);
        useCloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                startActivity(new Intent(EnableGuideActivity.this, AtokCloudServicePreferenceActivity.class));
            }
        });

        // 拡張辞書ダウンロード紹介ボタン設定
        final Button openDldic = (Button) findViewById(R.id.openDldic);
        openDldic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The market URI scheme sends the search to the device's store app rather than a
                // browser.
                final Intent dldic = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://search?q=com.welralin.atokmobile.dldic"));
                // The two flags are separate single bits, so adding them gives the same value as
                // OR-ing them.
                dldic.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(dldic);
            }
        });

        // 動画/オンラインマニュアル参照ボタン設定
        final Button showOnlineManual = (Button) findViewById(R.id.showOnlineManual);
        showOnlineManual.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Intent hint = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://www.vendor.example/jp/links/atok/android/manual.html#03hint"));
                hint.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(hint);
            }
        });

        // Keeps the soft keyboard from popping up over the guide when it opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
}
