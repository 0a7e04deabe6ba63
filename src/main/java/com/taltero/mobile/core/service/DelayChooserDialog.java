/*
 * Dialog preference that edits one enable flag and delay pair, selected by the "mode" XML
 * attribute and the stored tenkey input mode. The constructor picks the checkbox title from the
 * attribute. onBindDialogView then picks the preference keys and default delay, restores the
 * checkbox, the multitap toggle and the slider, and attaches listeners so every change goes
 * through updateState. updateState ties the slider and texts to the checkbox, and in GuideDelay
 * mode with an input mode other than 1 it forces everything off. On OK, onDialogClosed saves only
 * the controls that are still enabled and then asks the service to reload.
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

import com.taltero.mobile.core.common.Settings;
import com.welralin.atokmobile.service.R;

// 遅延設定ダイアログ。

public final class DelayChooserDialog extends DialogPreference implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    private CheckBox checkBox;
    private CheckBox toggleCheck;
    private TextView leftText;
    private TextView rightText;
    private SeekBar slider;
    private final int titleRes;
    private int enableKeyRes;
    private int delayKeyRes;
    /**
     * Raw value of the "mode" attribute, read with a null namespace. "GuideDelay" selects the
     * flick guide keys; any other value, including a missing attribute, selects the multitap
     * cursor keys.
     */
    private final String modeAttr;
    private int defaultDelay;
    private int toggleKeyRes;
    /**
     * Stored tenkey input mode, read once per bind and defaulting to 1.
     */
    private int inputMode;

    // コンストラクタ。
    public DelayChooserDialog(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.modeAttr = attrs.getAttributeValue(null, "mode");

        if ("GuideDelay".equals(this.modeAttr) == true) {
            this.titleRes = R.string.setting_enable_flick_guide;
        } else {
            this.titleRes = R.string.setting_kbd_multitap_cursor_enable;
        }
    }

    // UI の有効無効状態を更新。
    private void updateState() {
        int delay = this.slider.getProgress();
        if ((delay > 0) && (delay <= 0)) {
            this.slider.setProgress(0);
        }

        // 遅延有効かチェック。
        boolean enabled = this.checkBox.isChecked();

        // UI の有効無効状態を更新。
        this.leftText.setEnabled(enabled);
        this.rightText.setEnabled(enabled);
        this.slider.setEnabled(enabled);

        // This check runs after the checkbox-driven pass, so it overrides it. setChecked(false)
        // re-enters updateState through onCheckedChanged once more, and that call changes nothing
        // because the box is already unchecked.
        if (("GuideDelay".equals(this.modeAttr) == true) && (this.inputMode != 1)) {
            // ガイド遅延モードで、入力モードが 1 以外の場合は全て無効に。
            this.checkBox.setChecked(false);
            this.checkBox.setEnabled(false);
            this.leftText.setEnabled(false);
            this.rightText.setEnabled(false);
            this.slider.setEnabled(false);
        }
    }

    // ダイアログが表示された直後に設定状態を復元。
    @Override
    protected final void onBindDialogView(View view) {
        super.onBindDialogView(view);

        Resources res = super.getContext().getResources();
        SharedPreferences _sp = PreferenceManager.getDefaultSharedPreferences(super.getContext());

        // トグル系取得。
        this.toggleCheck = (CheckBox)view.findViewById(R.id.DelayChooser_Toggle_Check);

        // トグル設定値を復元。
        this.toggleKeyRes = R.string.pref_kbd_multitap_toggle_enable;
        this.toggleCheck.setText(R.string.setting_kbd_multitap_toggle_enable);
        // The toggle defaults to off when nothing is stored.
        boolean toggleEnabled = _sp.getBoolean(res.getString(this.toggleKeyRes), false);
        this.toggleCheck.setChecked(toggleEnabled);

        // 入力モードを取得。
        this.inputMode = Settings.getIntPref(_sp, res, R.string.pref_kbd_tenkey_input, 1);

        // 対応する pref key を取得。
        if ("GuideDelay".equals(this.modeAttr) == true) {
            this.delayKeyRes = R.string.pref_kbd_flick_delay_ms;
            this.enableKeyRes = R.string.pref_kbd_flick_guide_enabled;

            this.defaultDelay = 0;

            // Disabling the hidden toggle also stops onDialogClosed from writing the toggle key in
            // GuideDelay mode.
            this.toggleCheck.setEnabled(false);
            this.toggleCheck.setVisibility(View.GONE);
        } else {
            // Each input mode has its own key pair. Modes 1, 2 and 3 default to a delay of 500;
            // any other value uses the repeat keys with 1000.
            switch (this.inputMode) {
            case 1:
                this.delayKeyRes = R.string.pref_kbd_multitap_cursor_delay_satellite;
                this.enableKeyRes = R.string.pref_kbd_multitap_cursor_satellite;
                this.defaultDelay = 500;
                break;
            case 2:
                this.delayKeyRes = R.string.pref_kbd_multitap_cursor_delay_flick;
                this.enableKeyRes = R.string.pref_kbd_multitap_cursor_flick;
                this.defaultDelay = 500;
                break;
            case 3:
                this.delayKeyRes = R.string.pref_kbd_multitap_cursor_delay_bell;
                this.enableKeyRes = R.string.pref_kbd_multitap_cursor_bell;
                this.defaultDelay = 500;
                break;
            default:
                this.delayKeyRes = R.string.pref_kbd_multitap_cursor_delay_repeat;
                this.enableKeyRes = R.string.pref_kbd_multitap_cursor_repeat;
                this.defaultDelay = 1000;
                break;
            }
        }

        // View 系取得。
        this.checkBox = (CheckBox)view.findViewById(R.id.DelayChooser_Check);
        this.leftText = (TextView)view.findViewById(R.id.DelayChooser_Text_Left);
        this.rightText = (TextView)view.findViewById(R.id.DelayChooser_Text_Right);
        this.slider = (SeekBar)view.findViewById(R.id.DelayChooser_Slider);

        this.checkBox.setText(this.titleRes);

        // Enable チェック状態を復元。
        boolean enabled = _sp.getBoolean(res.getString(this.enableKeyRes), true);

        // Delay 値を復元。
        float delay = _sp.getFloat(res.getString(this.delayKeyRes), (float)this.defaultDelay);
        // The delay is stored as a float, and a negative value is clamped to 0.
        if (delay < 0) {
            delay = 0;
        }

        // View 系初期化。
        this.checkBox.setChecked(enabled);
        // The slider works in tenths of the stored value: a stored 500 shows as progress 50, and
        // onDialogClosed multiplies it back by ten. A stored 505 therefore shows as 50 and is
        // saved as 500.0 on OK.
        this.slider.setProgress((int)(delay / 10));
        // Listeners are attached only after the restore, so the setChecked and setProgress calls
        // above do not trigger updateState. The explicit call below runs it once.
        this.checkBox.setOnCheckedChangeListener(this);
        this.toggleCheck.setOnCheckedChangeListener(this);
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
            int delay = this.slider.getProgress();

            SharedPreferences.Editor _editor = _sp.edit();
            // Disabled controls are skipped. In GuideDelay mode with input mode other than 1, the
            // stored flag and delay therefore keep their old values instead of taking the
            // forced-off state.
            if (this.checkBox.isEnabled() == true) {
                _editor.putBoolean(res.getString(this.enableKeyRes), this.checkBox.isChecked());
            }
            if (this.toggleCheck.isEnabled() == true) {
                _editor.putBoolean(res.getString(this.toggleKeyRes), this.toggleCheck.isChecked());
            }
            if (this.slider.isEnabled() == true) {
                _editor.putFloat(res.getString(this.delayKeyRes), (float)(delay * 10));
            }
            _editor.commit();

            // 設定変更を通知。
            BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
            // The reload is requested only when a service instance is returned.
            if (service != null) {
                service.reloadSettings();
            }
        }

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
