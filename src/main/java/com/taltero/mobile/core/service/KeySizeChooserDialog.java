/*
 * Dialog preference with four sliders, one per keyboard layout and orientation, each stored as an
 * integer scale. The two static arrays are parallel: index i pairs a slider id with its preference
 * key, so they must keep the same length and order. onBindDialogView keeps the dialog view and
 * restores each slider. On OK, onDialogClosed looks the sliders up again in that view, writes
 * every value, and asks the service to reload.
 */
package com.taltero.mobile.core.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.welralin.atokmobile.service.R;

// キーサイズ設定ダイアログ。

public final class KeySizeChooserDialog extends DialogPreference {
    // キーサイズ調節スライダーの ID。
    private static final int[] sliderIds = {
        R.id.Slider_Tenkey_Port,
        R.id.Slider_Tenkey_Land,
        R.id.Slider_Qwerty_Port,
        R.id.Slider_Qwerty_Land,
    };

    // キーサイズ縮尺の pref key。
    private static final int[] scaleKeyRes = {
        R.string.pref_kbd_scale_tenkey_port,
        R.string.pref_kbd_scale_tenkey_land,
        R.string.pref_kbd_scale_qwerty_port,
        R.string.pref_kbd_scale_qwerty_land,
    };

    /**
     * Kept from onBindDialogView so onDialogClosed can find the sliders again, which requires the
     * view to have been bound before the dialog closes.
     */
    private View dialogView;

    // コンストラクタ。
    public KeySizeChooserDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // ダイアログが表示された直後に設定状態を復元。
    @Override
    protected final void onBindDialogView(View view) {
        super.onBindDialogView(view);

        this.dialogView = view;

        Resources res = super.getContext().getResources();
        SharedPreferences _sp = PreferenceManager.getDefaultSharedPreferences(super.getContext());

        // スライダーの状態を復元。
        int length = sliderIds.length;
        for (int i = 0; i < length; ++i) {
            // View 系取得。
            SeekBar slider = (SeekBar)this.dialogView.findViewById(sliderIds[i]);

            // 保存されていた設定値を復元。
            int scale = _sp.getInt(res.getString(scaleKeyRes[i]), 67);
            // Missing values default to 67, and stored values are clamped to 0 through 100, so a
            // stored 130 shows as 100.
            if (scale < 0) {
                scale = 0;
            }
            if (scale > 100) {
                scale = 100;
            }

            // View 設定。
            slider.setProgress(scale);
        }
    }

    // ダイアログが OK や Cancel で閉じられた場合。
    @Override
    protected final void onDialogClosed(boolean positiveResult) {
        if (positiveResult == true) {
            // 選択内容を保存。
            Resources res = super.getContext().getResources();

            SharedPreferences.Editor _editor = PreferenceManager.getDefaultSharedPreferences(super.getContext()).edit();
            int length = sliderIds.length;
            for (int i = 0; i < length; ++i) {
                // View 系取得。
                SeekBar slider = (SeekBar)this.dialogView.findViewById(sliderIds[i]);

                // スライダーの設定値を保存。
                int scale = slider.getProgress();
                // All four values are written on OK, whether or not they changed.
                _editor.putInt(res.getString(scaleKeyRes[i]), scale);
            }
            _editor.commit();

            // 設定変更を通知。
            BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            if (service != null) {
                service.reloadSettings();
            }
        }

        super.onDialogClosed(positiveResult);
    }
}
