/*
 * A full-screen dialog of open-source library names, where tapping a name opens a second dialog
 * with that library's license text. onCreate resolves a fixed table of view names and raw resource
 * names into the sparse map. onCreateDialog then attaches the click listener to each mapped view,
 * so the map must be filled first. onStart stretches the window and sets its background.
 */
package com.taltero.mobile.core.common;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltero.mobile.core.dialog.AlertDialogs;
import com.welralin.atokmobile.service.R;

/**
 * A {@link DialogFragment} representing a list of open source licenses.
 */
public class OssLicenseListFragment extends DialogFragment {

    /**
     * Maps a view id to the raw resource id of its license; only pairs where both names resolved
     * are stored.
     */
    private SparseIntArray viewToLicenseRes = new SparseIntArray();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadLicenseIds();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        // getDialog is null when the fragment is shown embedded rather than as a dialog, and then
        // the window setup is skipped.
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            // Before Ice Cream Sandwich the background comes from a color resource; from then on
            // it is plain white.
            if (DeviceUtils.isBeforeIceCreamSandwich()) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                        getResources().getColor(
                        R.color.open_source_license_list_background)));
            } else {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder builder = AlertDialogs.create(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.open_source_license_list,
                null, false);
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.tool_bar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.open_source_license);
        }

        // A mapped id missing from this layout returns null and gets no listener.
        for (int i = 0; i < viewToLicenseRes.size(); i++) {
            TextView licenseNameView = (TextView)view.findViewById(viewToLicenseRes.keyAt(i));
            if (licenseNameView != null) {
                licenseNameView.setOnClickListener(itemClickListener);
            }
        }

        builder.setView(view);

        return builder.create();
    }

    private void loadLicenseIds() {
        // Each pair is a view id name followed by the raw license resource name for it.
        String[][] libraries = {
                {"support_v4", "license_support_v4"},
                {"okhttp", "license_apache_okhttp"},
                {"apache_v2", "license_apache"},
                {"mit", "license_mit"},
                {"cropper", "license_android_image_cropper"},
        };
        Resources resources = getResources();
        String packageName = getActivity().getPackageName();

        for (String[] libraryAndLicense : libraries) {
            // getIdentifier returns 0 when the name is not found, and such entries are dropped.
            int viewId = resources.getIdentifier(libraryAndLicense[0], "id", packageName);
            if (viewId == 0) {
                continue;
            }

            int licenseId = resources.getIdentifier(libraryAndLicense[1], "raw", packageName);
            if (licenseId == 0) {
                continue;
            }

            viewToLicenseRes.put(viewId, licenseId);
        }
    }

    /**
     * Initialized with the instance, before onCreateDialog hands it to the views.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // SparseIntArray.get returns 0 for a missing key, so a tap on an unmapped view does
            // nothing.
            int resourceId = viewToLicenseRes.get(v.getId());
            if (resourceId != 0) {
                String licenseText = StringUtils.loadRawText(getContext(), resourceId);
                AlertDialogs.create(getContext())
                        .setMessage(licenseText)
                        .show();
            }
        }
    };
}
