/*
 * Dialog preference that turns backspace flick on or off and picks its delay on a slider, both
 * kept in the default SharedPreferences. onBindDialogView reads the two values into the views and
 * registers this object as the listener for the checkbox and the slider. Each change re-runs
 * updateEnabled, which greys out the slider and texts when the checkbox is cleared. onDialogClosed
 * writes the values only on OK, then asks the running service, if any, to reload settings. The
 * view fields are set in onBindDialogView, so updateEnabled and onDialogClosed depend on it having
 * run first.
 */
package com.taltero.mobile.core.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welralin.atokmobile.service.R;

// バックスペース フリック設定ダイアログ。

public final class BsFlickDialog extends DialogPreference implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    private CheckBox checkBox;
    private TextView explanationText;
    private SeekBar slider;
    private TextView leftText;
    private TextView rightText;
    /**
     * Resource ids of the preference key strings, set at bind time and turned into key text with
     * getString on both read and write.
     */
    private int enableKeyRes;
    private int delayKeyRes;

    // コンストラクタ。
    public BsFlickDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // UI の有効無効状態の更新。
    private void updateEnabled() {
        // The checkbox is the only input here: the slider and the three texts always follow its
        // checked state.
        if (this.checkBox.isChecked() == true) {
            this.explanationText.setEnabled(true);
            this.slider.setEnabled(true);
            this.leftText.setEnabled(true);
            this.rightText.setEnabled(true);
        } else {
            this.explanationText.setEnabled(false);
            this.slider.setEnabled(false);
            this.leftText.setEnabled(false);
            this.rightText.setEnabled(false);
        }
    }

    // ダイアログが表示された直後に設定状態を復元。
    @Override
    protected final void onBindDialogView(View view) {
        super.onBindDialogView(view);

        Resources res = super.getContext().getResources();
        SharedPreferences _sp = PreferenceManager.getDefaultSharedPreferences(super.getContext());

        // View 系取得。
        this.checkBox = (CheckBox)view.findViewById(R.id.BsFlick_Check);
        this.explanationText = (TextView)view.findViewById(R.id.BsFlick_Text_Explanation);
        this.slider = (SeekBar)view.findViewById(R.id.BsFlick_Slider);
        this.leftText = (TextView)view.findViewById(R.id.BsFlick_Text_Left);
        this.rightText = (TextView)view.findViewById(R.id.BsFlick_Text_Right);

        // Enable チェック状態を復元。
        this.enableKeyRes = R.string.pref_kbd_bs_flick_enable;
        // A missing key counts as enabled.
        boolean enabled = _sp.getBoolean(res.getString(this.enableKeyRes), true);
        this.checkBox.setChecked(enabled);
        // The listener is attached after setChecked, so restoring the saved state does not fire
        // onCheckedChanged.
        this.checkBox.setOnCheckedChangeListener(this);

        // Delay 値を復元。
        this.delayKeyRes = R.string.pref_kbd_bs_flick_delay;
        // A missing delay defaults to 50, and a negative stored value is clamped to 0 before it
        // becomes the slider position.
        int delay = _sp.getInt(res.getString(this.delayKeyRes), 50);
        if (delay < 0) {
            delay = 0;
        }
        this.slider.setProgress(delay);
        this.slider.setOnSeekBarChangeListener(this);

        // View 系初期化。
        this.updateEnabled();
    }

    // Enable CheckBox に変化があった場合。
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.updateEnabled();
    }

    // ダイアログが OK や Cancel で閉じられた場合。
    @Override
    protected final void onDialogClosed(boolean positiveResult) {
        if (positiveResult == true) {
            // 選択内容を保存。
            Resources res = super.getContext().getResources();
            SharedPreferences _sp = PreferenceManager.getDefaultSharedPreferences(super.getContext());

            boolean isClickEnabled = this.checkBox.isChecked();
            int delay = this.slider.getProgress();

            SharedPreferences.Editor _editor = _sp.edit();
            _editor.putBoolean(res.getString(this.enableKeyRes), isClickEnabled);
            // The slider's enabled state mirrors the checkbox, so with flick turned off only the
            // flag is written and the previously saved delay stays.
            if (this.slider.isEnabled() == true) {
                // スライダーが有効な場合のみ遅延を保存。
                _editor.putInt(res.getString(this.delayKeyRes), delay);
            }
            // commit writes synchronously, so the new values are stored before the service is
            // asked to reload.
            _editor.commit();

            // 設定変更を通知。
            BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            // When getInstance returns null, the values are still saved but no reload is
            // requested.
            if (service != null) {
                service.reloadSettings();
            }
        }

        // The superclass close handling runs after the save on both OK and Cancel.
        super.onDialogClosed(positiveResult);
    }

    // スライダーの変化があった場合。
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // 各 View 系の有効無効状態を更新。
        this.updateEnabled();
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
