/*
 * Runs a dictionary import in a themed progress window sized to a share of the screen width, and
 * hands DictionaryActivity a UserDictionaryTask configured from the intent.
 */
package com.taltero.mobile.core.dictionary;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import com.taltero.mobile.core.apptheme.ThemeStyle;
import com.welralin.atokmobile.service.R;

public final class Importer extends DictionaryActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final ThemeStyle theme = ThemeStyle.current(this);
		final int resId = theme.themeFor(3);
		setTheme(resId);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_import);

		// ダイアログ幅をデバイス画面幅に対する割合で設定する
		final Window window = getWindow();
		window.setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // 横画面/縦画面の切り替え時にダイアログ幅を再設定する
        final Window window = getWindow();
        // The width is reapplied before super so the new orientation's screen width is used; this
        // callback runs only for changes the activity declares it handles itself.
        window.setLayout(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);

        super.onConfigurationChanged(newConfig);
    }

    @Override
	protected DictionaryTaskBase createTask() {
		final Intent intent = getIntent();
		// Both flags default to true when the launcher leaves them out.
		final boolean ignoreAuto = intent.getBooleanExtra("ignore_auto", true);
		final boolean register = intent.getBooleanExtra("register", true);
		return new UserDictionaryTask(this, ignoreAuto, register);
	}

	/**
	 * Facilities to complete activity.
	 */
	@Override
	public void finish() {
		// Every way of finishing reports RESULT_OK, which makes DictionaryUtility reload and jump
		// to the first page.
		setResult(RESULT_OK);
		super.finish();
	}

    /**
     * Android端末の画面の幅に対して係数を乗じた幅を通知します
     * @return デバイス画面幅に importer_dialog_width_percentage を乗じた値
     */
    private int getDialogWidth() {
        // Multiplying before dividing keeps the integer math from truncating the percentage: a
        // 1080-pixel-wide screen at a percentage of 90 gives 1080 * 90 / 100 = 972.
        return getResources().getDisplayMetrics().widthPixels * getResources().getInteger(R.integer.importer_dialog_width_percentage) / 100;
    }
}
