/*
 * Dialog preference for a single flick sensitivity value shown on a slider, editable only when the
 * stored tenkey input mode is 2. onBindDialogView reads the input mode and the saved sensitivity,
 * sets the slider, and calls updateState, which enables or disables the slider and its texts by
 * mode. On OK, onDialogClosed saves the slider value only while the slider is enabled, then asks
 * the service to reload settings.
 */
package com.taltero.mobile.core.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltero.mobile.core.common.Settings;
import com.welralin.atokmobile.service.R;

// フリック感度設定ダイアログ。

public final class FlickSensitivityDialog extends DialogPreference implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    private SeekBar slider;
    private TextView leftText;
    private TextView rightText;
    private int sensitivityKeyRes;
    /**
     * Read once per bind with a default of 1, so the enabled state reflects the mode as it was
     * when the dialog opened.
     */
    private int inputMode;

    // コンストラクタ。
    public FlickSensitivityDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // UI の有効無効状態を更新。
    private void updateState() {
        // Only mode 2 enables the controls. For mode 1, 3 or any other value they stay disabled,
        // and the value cannot be saved.
        if (this.inputMode != 2) {
            // 入力モードが 2 以外の場合は無効に。
            this.slider.setEnabled(false);
            this.leftText.setEnabled(false);
            this.rightText.setEnabled(false);
        } else {
            // 入力モードが 2 の場合は有効に。
            this.slider.setEnabled(true);
            this.leftText.setEnabled(true);
            this.rightText.setEnabled(true);
        }
    }

    // ダイアログが表示された直後に設定状態を復元。
    @Override
    protected final void onBindDialogView(View view) {
        super.onBindDialogView(view);

        Resources res = super.getContext().getResources();
        SharedPreferences _sp = PreferenceManager.getDefaultSharedPreferences(super.getContext());

        // 入力モードを取得。
        this.inputMode = Settings.getIntPref(_sp, res, R.string.pref_kbd_tenkey_input, 1);

        // View 系取得。
        this.slider = (SeekBar)view.findViewById(R.id.FlickSensitivity_Slider);
        this.leftText = (TextView)view.findViewById(R.id.DelayChooser_Text_Left);
        this.rightText = (TextView)view.findViewById(R.id.DelayChooser_Text_Right);

        // Sensitivity 値を復元。
        this.sensitivityKeyRes = R.string.pref_kbd_flick_sensitivity;
        // An unset sensitivity defaults to 70. Negative values are clamped to 0, and there is no
        // upper clamp here.
        int sensitivity = _sp.getInt(res.getString(this.sensitivityKeyRes), 70);
        if (sensitivity < 0) {
            sensitivity = 0;
        }

        // View 系初期化。
        this.slider.setProgress(sensitivity);
        this.slider.setOnSeekBarChangeListener(this);

        this.updateState();
    }

    // Enable CheckBox に変化があった場合。
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.updateState();
    }

    // ダイアログが OK や Cancel で閉じられた場合。
    @Override
    protected final void onDialogClosed(boolean positiveResult) {
        if (positiveResult == true) {
            // 選択内容を保存。
            Resources res = super.getContext().getResources();
            SharedPreferences _sp = PreferenceManager.getDefaultSharedPreferences(super.getContext());
            int sensitivity = this.slider.getProgress();

            SharedPreferences.Editor _editor = _sp.edit();
            // Because the enabled state follows the input mode, closing with OK in any mode other
            // than 2 writes nothing but still commits and reloads.
            if (this.slider.isEnabled() == true) {
                // スライダーが有効な場合のみ保存。
                _editor.putInt(res.getString(this.sensitivityKeyRes), sensitivity);
            }
            _editor.commit();

            // 設定変更を通知。
            BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            if (service != null) {
                service.reloadSettings();
            }
        }

        // The superclass close handling runs after the save, whatever the result.
        super.onDialogClosed(positiveResult);
    }

    // スライダーの変化があった場合。
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // UI の有効無効状態を更新。
        this.updateState();
    }

    // スライダーに触れられた場合。
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    // スライダーから離された場合。
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
