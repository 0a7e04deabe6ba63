/*
 * A Yes/No dialog whose title and message come from the string resources of a ConfirmType. The
 * answer goes to the target fragment if it implements ConfirmListener, otherwise to the host
 * activity. Yes calls onConfirmed, while No and cancelling both call onCancelled.
 */
package com.taltero.mobile.core.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.taltero.mobile.core.BaseAtok;
import com.welralin.atokmobile.service.R;

public class ConfirmDialogFragment extends DialogFragment {

    public interface ConfirmListener {
        void onConfirmed();

        void onCancelled();
    }

    /**
     * The strings are resolved once here through the app context and stored in the arguments, so a
     * rebuilt dialog shows the same text. A null type throws a NullPointerException.
     */
    public static ConfirmDialogFragment newInstance(ConfirmType type) {
        String title = BaseAtok.getContext().getString(type.getTitleRes());
        String message = BaseAtok.getContext().getString(type.getMessageRes());
        ConfirmDialogFragment alertDialogFragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        alertDialogFragment.setArguments(args);
        return alertDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden in the host window while the dialog is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Bundle args = getArguments();
        String title = args.getString("title");
        String message = args.getString("message");

        return AlertDialogs.create(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirm();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        decline();
                    }
                })
                .create();
    }

    /**
     * The target fragment takes precedence over the activity. If neither implements
     * ConfirmListener, the answer is dropped.
     */
    public void confirm() {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof ConfirmDialogFragment.ConfirmListener) {
            ((ConfirmDialogFragment.ConfirmListener) targetFragment).onConfirmed();
        } else {
            FragmentActivity activity = getActivity();
            if (activity instanceof ConfirmDialogFragment.ConfirmListener) {
                ((ConfirmDialogFragment.ConfirmListener) activity).onConfirmed();
            }
        }
    }

    public void decline() {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof ConfirmDialogFragment.ConfirmListener) {
            ((ConfirmDialogFragment.ConfirmListener) targetFragment).onCancelled();
        } else {
            FragmentActivity activity = getActivity();
            if (activity instanceof ConfirmDialogFragment.ConfirmListener) {
                ((ConfirmDialogFragment.ConfirmListener) activity).onCancelled();
            }
        }
    }

    /**
     * The back key or a touch outside the dialog counts as No, so the listener gets onCancelled
     * just as it does for the No button.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        decline();
    }

    /**
     * Each constant pairs a title string resource with a message string resource.
     */
    public enum ConfirmType {
        APP(R.string.confirm_dialog_external_app_title, R.string.confirm_dialog_external_app_message),
        WEB(R.string.confirm_dialog_external_web_title, R.string.confirm_dialog_external_web_message),;

        private int titleRes;
        private int messageRes;

        private ConfirmType(int titleRes, int messageRes) {
            this.titleRes = titleRes;
            this.messageRes = messageRes;
        }

        int getTitleRes() {
            return this.titleRes;
        }

        int getMessageRes() {
            return this.messageRes;
        }
    }
}
