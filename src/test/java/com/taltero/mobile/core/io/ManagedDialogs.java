package com.taltero.mobile.core.io;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Map;

/**
 * Test help for managed dialogs (Activity.showDialog). Android creates the dialog
 * (onCreateDialog(int, Bundle), which by default calls onCreateDialog(int)), runs its onCreate
 * (which puts a custom view in place) and calls onPrepareDialog before every show. Robolectric's
 * ShadowActivity.showDialog calls only onCreateDialog(int), calls onPrepareDialog before the
 * dialog's onCreate, so a prepare step that looks up a view of the dialog's layout finds nothing,
 * and it prepares only the first time.
 * <ul>
 * <li>prepare(activity, ids) creates a screen's dialogs ahead as Android does, hands them to the
 * shadow, and has onPrepareDialog run on every show (once what the show posted has run);</li>
 * <li>showAsked(activity) shows the dialog the screen has just asked for through Android's own
 * showDialog, for a screen that builds its dialogs in onCreateDialog(int, Bundle) from what was
 * picked, so they cannot be made ahead.</li>
 * </ul>
 */
public final class ManagedDialogs {
    private ManagedDialogs() {
    }

    public static void prepare(Activity activity, int... ids) {
        for (int id : ids) {
            prepare(activity, id);
        }
    }

    /** Prepares the dialog of one id and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Dialog> T prepare(final Activity activity, final int id) {
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(activity), "dialogForId");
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
        return (T) dialog;
    }

    @ForType(Activity.class)
    interface AndroidActivity {
        @Direct
        boolean showDialog(int id, Bundle args);
    }

    public static void showAsked(Activity activity) {
        reflector(AndroidActivity.class, activity).showDialog(shadowOf(activity).getLastShownDialogId(), null);
    }
}
