/*
 * Builds the release note alert dialog from several parts: the app version, a header hook, the
 * note text from a raw resource, an OK button, and a button hook for subclasses. newInstance sets
 * the opened_from_im argument, which is read when the dialog is created. It decides whether OK
 * asks the running input method service to show its soft keyboard again. On dismissal, the host
 * activity is notified through DismissListener if it implements that interface.
 */
package com.taltero.mobile.core.startpage;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.taltero.mobile.core.common.StringUtils;
import com.taltero.mobile.core.dialog.AlertDialogs;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile.service.R;

abstract class ReleasenoteDialogBase extends DialogFragment {
    interface DismissListener {
        void onDismissed();
    }

    /**
     * Marks the dialog as not opened from the input method, so OK only closes it.
     */
    static ReleasenoteDialogFragment createDefault() {
        return newInstance(false);
    }

    /**
     * Always builds the concrete ReleasenoteDialogFragment, so every caller gets the subclass
     * buttons.
     */
    static ReleasenoteDialogFragment newInstance(boolean fromIm) {
        ReleasenoteDialogFragment fragment = new ReleasenoteDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean("opened_from_im", fromIm);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final AlertDialog.Builder builder = AlertDialogs.create(getActivity());

        View root = getActivity().getLayoutInflater().inflate(R.layout.releasenote, null, false);

        // Read from the arguments each time the dialog is built, so the value survives recreation
        // and is set before the OK listener can run.
        openedFromIm = getArguments().getBoolean("opened_from_im", false);

        showVersion(root);

        // onBindHeader runs after the version is filled in, and onBindButtons runs after the OK
        // button is set. Both receive the inflated root before setView attaches it.
        onBindHeader(root);

        final TextView releaseNoteContent = (TextView) root.findViewById(R.id.Releasenote);
        // Clearing ellipsize lets the whole note show instead of being cut off with an ellipsis.
        releaseNoteContent.setEllipsize(null);

        final String releaseNote
                = StringUtils.loadRawText(getActivity().getApplicationContext(), R.raw.release_note);
        releaseNoteContent.setText(releaseNote);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                // A null instance means no service is running, and then nothing is shown.
                if (openedFromIm) {
                    final BaseAtokInputMethodService ime = BaseAtokInputMethodService.getInstance();
                    if (ime != null) {
                        ime.showSoftInputIfNeeded();
                    }
                }
            }
        });

        onBindButtons(root);

        builder.setView(root);
        builder.setTitle(R.string.releasenote_title);
        return builder.create();
    }

    private void showVersion(View root) {
        final TextView version = (TextView) root
                .findViewById(R.id.version);

        PackageInfo packageInfo = null;
        // Stays empty if the package lookup fails, so the version line is formatted with an empty
        // name instead of failing.
        String versionName = "";
        try {
            packageInfo =
                    getActivity().getPackageManager().getPackageInfo(
                            getActivity().getPackageName(), PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            // noop
        }
        version.setText(getString(R.string.releasenote_version, versionName));
    }

    protected void onBindHeader(View root) {
    }

    protected void onBindButtons(View root) {
    }

    private boolean openedFromIm;

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Hosts that do not implement DismissListener are left open when the dialog goes away.
        if (getActivity() instanceof DismissListener) {
            ((DismissListener) getActivity()).onDismissed();
        }
    }
}
