/*
 * A confirmation dialog shown before the dictionary download settings screen. OK saves the state
 * of the "don't show again" checkbox into default shared preferences and opens
 * DownloadDictionarySettings; Cancel does nothing. shouldShowConfirm reads the same preference key
 * with a default of true, so callers can skip this dialog once the user has opted out.
 */
package com.taltero.mobile.core.dldic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.widget.CheckBox;

import com.taltero.mobile.core.dialog.AlertDialogs;
import com.taltero.mobile.core.service.BaseAtokControlPanel;
import com.welralin.atokmobile.service.R;

public class DownloadDictionaryDialogFragment extends DialogFragment {
    /**
     * 辞書配信の説明画面を表示するフラグメントを生成して返すファクトリーメソッド
     */
    public static DownloadDictionaryDialogFragment newInstance() {
        return new DownloadDictionaryDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity context = getActivity();
        AlertDialog.Builder builder = AlertDialogs.create(context);
        builder.setTitle(R.string.dldic_settings_label);
        // This layout must contain the R.id.checkbox view that persistCheckboxState reads.
        builder.setView(R.layout.dldic_confirm);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The preference is saved before navigating, while getDialog still returns this
                // dialog and its views.
                persistCheckboxState();
                openSettings();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing.
            }
        });

        return builder.create();
    }

    /**
     * OK時のチェック状態で次回からの表示有無を保存する
     */
    private void persistCheckboxState() {
        Dialog dialog = getDialog();
        CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.checkbox);
        // Writes false only when the box is checked; an unchecked box leaves the stored value as
        // it was, so an earlier opt-out is never undone here. commit writes synchronously.
        if (checkbox.isChecked()) {
            Context context = getContext();
            String key = context.getResources().getString(R.string.pref_dic_download_show_confirm);
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putBoolean(key, false).commit();
        }
    }

    /**
     * 辞書配信の画面に遷移
     */
    public static void showSettings(FragmentActivity activity){
        // Does nothing if the activity is not a BaseAtokControlPanel.
        if (activity instanceof BaseAtokControlPanel) {
            ((BaseAtokControlPanel)activity).showFragment(DownloadDictionarySettings.newInstance(),
                    "DownloadDictionarySettings");
        }
    }

    /**
     * 辞書配信の画面に遷移
     */
    private void openSettings() {
        showSettings(getActivity());
    }

    /**
     * 辞書配信の表示有無を返す
     */
    public static boolean shouldShowConfirm(Context context) {
        //辞書配信の表示有無
        String shouldShow = context.getResources().getString(R.string.pref_dic_download_show_confirm);
        // Returns true when the key has never been written, so the dialog shows until the user
        // opts out.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(shouldShow, true);
    }
}
