/*
 * A dialog with a title, a message and a single OK button. The text is stored in the fragment's
 * arguments, so the dialog is rebuilt with the same text after recreation. When dismissed, it
 * notifies its host activity if the activity implements DismissListener.
 */
package com.taltero.mobile.core.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.welralin.atokmobile.service.R;

public class AtokDialogFragment extends DialogFragment {

    public static AtokDialogFragment newInstance(String title, String message, boolean cancelable) {
        AtokDialogFragment alertDialogFragment = new AtokDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        alertDialogFragment.setArguments(args);
        // With cancelable set to false, the back key and touches outside the dialog do not close
        // it, so the OK button is the way out.
        alertDialogFragment.setCancelable(cancelable);
        return alertDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString("title");
        String message = args.getString("message");

        // The OK button has a null listener, so tapping it only dismisses the dialog, which then
        // reaches onDismiss below.
        return AlertDialogs.create(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        FragmentActivity parent = getActivity();
        // A host that does not implement DismissListener is not notified.
        if (parent instanceof DismissListener) {
            ((DismissListener) parent).onDismissed();
        }
    }

    public interface DismissListener {
        void onDismissed();
    }
}
