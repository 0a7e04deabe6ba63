/*
 * Serves as the app's start page and wires each button to a screen or dialog: the enable guide,
 * the settings control panel, user registration, the online manual and the release note dialog. On
 * Ice Cream Sandwich and later it also enables theme selection, a single-choice dialog for the
 * ten-key input mode, and the dictionary utility. Two dialogs are kept in fields, so a repeated
 * click replaces the old dialog and onDestroy can dismiss whichever is still open. The theme is
 * chosen before super.onCreate.
 */
package com.taltero.mobile.core.startpage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltero.mobile.core.CoreFactory;
import com.taltero.mobile.core.apptheme.ThemedNoActionBarActivity;
import com.taltero.mobile.core.common.DeviceUtils;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.taltero.mobile.core.dictionary.DictionaryUtility;
import com.taltero.mobile.core.preference.PreferenceReader;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.NewThemeSelectionActivity;
import com.welralin.atokmobile.service.R;

public final class StartPageActivity extends ThemedNoActionBarActivity {

    /**
     * Holds the latest registration dialog; each click replaces it, and onDestroy clears it.
     */
    private AlertDialog userRegDialog;

    /**
     * Holds the latest input mode dialog; the item click listener dismisses the dialog through
     * this field.
     */
    private AlertDialog inputModeDialog;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Must run before super.onCreate, because the theme has to be set before the window and
        // content view are created.
        applyTheme();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.start_page);

        setupEnableGuideButton();
        setupSettingsButton();
        setupUserRegButton();
        setupManualButton();
        setupReleasenoteButton();
        setupLinkMovement();

        // These three buttons get listeners only from Ice Cream Sandwich on; below that they stay
        // unwired.
        if (!DeviceUtils.isBeforeIceCreamSandwich()) {
            setupThemeButton();
            setupInputModeButton();
            setupDictionaryButton();
        }
    }

    /* 使い方ガイドボタン */
    private void setupEnableGuideButton() {
        Button startImeSelect = (Button) findViewById(R.id.openEnableGuide);
        startImeSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                startActivity(new Intent(StartPageActivity.this, EnableGuideActivity.class));
            }
        });
    }

    /* ATOK設定ボタン */
    private void setupSettingsButton() {
        final Button settings = (Button) findViewById(R.id.openSettings);
        // The icon and replacement text are applied only from Ice Cream Sandwich on; older
        // versions keep the layout's text.
        if (!DeviceUtils.isBeforeIceCreamSandwich()) {
            settings.setText(getString(R.string.atok_settings));
            final Drawable dr = getResources().getDrawable(R.drawable.settings_icon);

            // 歯車アイコンの幅と高さを、ボタンのテキストのサイズの倍率にする
            final float m = 1.5f;
            // The icon size follows the text size. With 20px text, size is 30 and l is 15, so the
            // bounds become (15, 0, 45, 30).
            final int size = (int) (settings.getTextSize() * m);
            final int l = size / 2, t = 0, w = size, h = size;
            dr.setBounds(l, t, l + w, t + h);

            settings.setCompoundDrawables(dr, null, null, null);
            // A padding of -size moves the text left by the full icon width, so the icon, which
            // starts half a size in, overlaps the text area instead of pushing the label aside.
            settings.setCompoundDrawablePadding(-size);
        }
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The class to open is read from CoreFactory.controlPanelClass at click time.
                startActivity(new Intent(StartPageActivity.this,
                        CoreFactory.controlPanelClass));
            }
        });
    }

    /* ユーザ登録ボタン */
    private void setupUserRegButton() {
        final Button usrreg = (Button) findViewById(R.id.startUserReg);
        usrreg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The previous dialog is dismissed first, so at most one registration dialog is
                // open and the field always refers to it.
                if (userRegDialog != null) {
                    userRegDialog.dismiss();
                }
                userRegDialog = RegisterUserDialog.create(StartPageActivity.this);
                userRegDialog.show();
            }
        });
    }

    /* 動画/オンラインマニュアル参照ボタン */
    private void setupManualButton() {
        final Button manual = (Button) findViewById(R.id.showManual);
        manual.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Intent manualIntent =
                        new Intent(Intent.ACTION_VIEW, Uri
                                .parse("http://www.vendor.example/jp/links/atok/android/01fset.html"));
                // The flags are separate bits, so + gives the same result as |.
                manualIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        + Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(manualIntent);
            }
        });
    }

    /* リリースノート参照ボタン */
    private void setupReleasenoteButton() {
        final Button relnote = (Button) findViewById(R.id.showReleasenote);
        relnote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // createDefault marks the dialog as not opened from the input method, so its OK
                // button only closes it.
                ReleasenoteDialogFragment.createDefault().show(getSupportFragmentManager(), "ReleasenoteDialogFragment");
            }
        });
    }

    private void setupThemeButton() {
        final Button changeTheme = (Button) findViewById(R.id.changeTheme);
        changeTheme.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(StartPageActivity.this,
                        NewThemeSelectionActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setupInputModeButton() {
        final Button changeInputMode = (Button) findViewById(R.id.changeInputMode);
        changeInputMode.setOnClickListener(new View.OnClickListener() {
            // These fields are set once, when the listener is created during onCreate, and every
            // click reuses the same choice labels.
            final Resources resources = getResources();

            final String[] inputModes = resources.getStringArray(R.array.setting_kbd_input);

            @Override
            public void onClick(final View v) {
                // The stored mode is read again on each click, so the dialog reflects changes made
                // since it was last opened.
                final PreferenceReader reader = new PreferenceReader(StartPageActivity.this);
                final int defaultValue = 1;
                int selectedIndex = defaultValue;
                final int index =
                        reader.getIntParsed(R.string.pref_kbd_tenkey_input, selectedIndex);
                // A result of -1 is replaced by the default index 1; any other returned index is
                // checked as is.
                if (index != -1) {
                    selectedIndex = index;
                }
                // Copied into a final local so the inner listener can compare against the
                // selection the dialog opened with.
                final int initialIndex = selectedIndex;

                final Context context = StartPageActivity.this;
                inputModeDialog =
                        AlertDialogs.create(context)
                                .setTitle(R.string.setting_kbd_tenkey_input)
                                .setSingleChoiceItems(this.inputModes, selectedIndex,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(final DialogInterface dialog,
                                                    final int which) {
                                                // Tapping the item that is already selected writes
                                                // nothing and skips the refresh; any other item is
                                                // saved as its index in string form, such as "0" for
                                                // the first.
                                                if (which != initialIndex) {
                                                    SharedPreferences sp =
                                                            PreferenceManager
                                                                    .getDefaultSharedPreferences(
                                                                            StartPageActivity.this);
                                                    final SharedPreferences.Editor editor =
                                                            sp.edit();
                                                    editor.putString(getResources().getString(
                                                                    R.string.pref_kbd_tenkey_input),
                                                            Integer.toString(which));
                                                    // The synchronous commit finishes before
                                                    // refreshSettings is called below, so the service
                                                    // sees the new value.
                                                    editor.commit();

                                                    // update running IME
                                                    final BaseAtokInputMethodService ime =
                                                            BaseAtokInputMethodService.getInstance();
                                                    if (ime != null) {
                                                        ime.refreshSettings();
                                                    }
                                                }
                                                // Any tap closes the dialog at once, so picking an
                                                // item serves as confirmation without a separate OK
                                                // button.
                                                inputModeDialog.dismiss();
                                            }

                                        })
                                .setNegativeButton(R.string.cancel,
                                        null).create();

                inputModeDialog.show();
            }
        });
    }

    private void setupDictionaryButton() {
        // 辞書ユーティリティ
        final Button changeDictionary = (Button) findViewById(R.id.changeDictionary);
        changeDictionary.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(StartPageActivity.this, DictionaryUtility.class);
                StartPageActivity.this.startActivity(intent);
            }
        });
    }

    private void setupLinkMovement() {
        // リンクリスト
        final TextView linkTryPc = (TextView) findViewById(R.id.linkTryPc);
        linkTryPc.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Open dialogs are dismissed so they do not outlive the activity's window, and the fields
        // are nulled so no reference to them remains.
        if (userRegDialog != null) {
            userRegDialog.dismiss();
            userRegDialog = null;
        }
        if (inputModeDialog != null) {
            inputModeDialog.dismiss();
            inputModeDialog = null;
        }
    }

    private void applyTheme() {
        int theme = R.style.StartPage;
        // From Honeycomb on, the white variant replaces the default start page style.
        if (DeviceUtils.isHoneycombOrLater()) {
            theme = R.style.StartPage_White;
        }
        setTheme(theme);
    }
}
