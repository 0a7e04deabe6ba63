package com.taltero.mobile.core.io;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * Test help for managed dialogs (Activity.showDialog). Android creates the dialog, runs its
 * onCreate (which puts a custom view in place) and calls onPrepareDialog before every show.
 * Robolectric's ShadowActivity.showDialog calls onPrepareDialog before the dialog's onCreate, so a
 * prepare step that looks up a view of the dialog's layout finds nothing, and it prepares only
 * the first time. prepare(activity, ids) creates those dialogs as Android does, hands them to the
 * shadow, and has onPrepareDialog run on every show.
 */
public final class ManagedDialogs {
    private ManagedDialogs() {
    }

    public static void prepare(final Activity activity, int... ids) {
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(Shadow.extract(activity), "dialogForId");
        for (final int id : ids) {
            final Dialog dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog",
                    ClassParameter.from(int.class, id));
            dialog.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog",
                            ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
                }
            });
            dialogs.put(id, dialog);
        }
    }
}
