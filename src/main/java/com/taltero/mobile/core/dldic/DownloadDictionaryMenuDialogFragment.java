/*
 * Lets the user pick one action from a titled list of labels for a downloaded dictionary. The
 * labels, the matching item ids and the title travel in the fragment arguments, so the menu can be
 * rebuilt from its Bundle. A tap is passed back as an integer item id to the target fragment, but
 * only if that fragment implements the nested listener interface.
 */
package com.taltero.mobile.core.dldic;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.taltero.mobile.core.dialog.AlertDialogs;

import java.util.ArrayList;

public class DownloadDictionaryMenuDialogFragment extends DialogFragment {

    /**
     * Callback that the target fragment implements to receive the chosen id instead of a list
     * position.
     */
    interface OnMenuItemSelectedListener {
        /**
         * メニューアイテムが選択されたときに呼び出される
         *
         * @param itemId 選択されたアイテムID。
         */
        void onMenuItemSelected(int itemId);
    }

    /**
     * labels and itemIds are parallel lists, so position i in one belongs to position i in the
     * other; their sizes are checked only when the dialog is created.
     */
    static DownloadDictionaryMenuDialogFragment newInstance(
            Fragment target, String title, ArrayList<String> labels, ArrayList<Integer> itemIds) {
        DownloadDictionaryMenuDialogFragment dialog = new DownloadDictionaryMenuDialogFragment();
        Bundle args = new Bundle();

        args.putString("title", title);
        args.putStringArrayList("labels", labels);
        args.putIntegerArrayList("itemIds", itemIds);
        dialog.setArguments(args);
        // The caller is stored as the target fragment, so the tap handler can reach it again after
        // the dialog is rebuilt from its Bundle.
        dialog.setTargetFragment(target, 0);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Bundle args = getArguments();
        String title = args.getString("title");
        final ArrayList<String> labels = args.getStringArrayList("labels");
        final ArrayList<Integer> itemIds = args.getIntegerArrayList("itemIds");

        if (labels == null) {
            throw new IllegalArgumentException("labels is null");
        }
        if (itemIds == null) {
            throw new IllegalArgumentException("itemIds is null");
        }
        // Each position needs exactly one id, or itemIds.get(which) could go out of range.
        if (labels.size() != itemIds.size()) {
            throw new IllegalArgumentException("labels.size() != itemIds.size()");
        }

        AlertDialog.Builder builder = AlertDialogs.create(getActivity());
        builder.setTitle(title);
        builder.setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Maps the tapped position to its id; with ids [1, 3, 4] a tap on the second row
                // delivers 3.
                Fragment target = DownloadDictionaryMenuDialogFragment.this.getTargetFragment();
                if (target instanceof OnMenuItemSelectedListener) {
                    ((OnMenuItemSelectedListener) target).onMenuItemSelected(itemIds.get(which));
                }
            }
        });

        return builder.create();
    }
}
