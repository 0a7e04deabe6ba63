/*
 * Shows a dialog the user cannot cancel, built from a LvlDialogType, inside its own activity so
 * that any Context can trigger it. start puts the type into the intent, and onCreate reads it back
 * and shows an AtokDialogFragment with that type's title and message. When the fragment is
 * dismissed it calls onDismissed, which finishes the activity.
 */
package com.taltero.mobile.core.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

public class AtokDialogActivity extends AppCompatActivity implements AtokDialogFragment.DismissListener {

    private static final String KEY_TYPE = "key_type";

    private static final String TAG_FRAGMENT = "tag_fragment";

    /**
     * Throws IllegalArgumentException if either argument is null. FLAG_ACTIVITY_NEW_TASK lets a
     * context that is not an activity, such as a service, start this activity.
     */
    public static void start(Context context, LvlDialogType type) {
        if (context == null || type == null) {
            throw new IllegalArgumentException();
        }
        Intent intent = new Intent(context, AtokDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_TYPE, type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showDialog();
    }

    private void showDialog() {
        LvlDialogType type = (LvlDialogType) getIntent().getSerializableExtra(KEY_TYPE);
        boolean isCancelable = false;
        // Without a type no dialog is shown, and because only dismissal calls finish, the activity
        // then stays open.
        if (type != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
            // Removing any earlier fragment under the same tag in the same transaction leaves only
            // one dialog on screen.
            if (prev != null) {
                transaction.remove(prev);
            }
            String title = getString(type.getTitleRes());
            String message = getString(type.getMessageRes());
            AtokDialogFragment fragment = AtokDialogFragment.newInstance(title, message, isCancelable);
            fragment.show(transaction, TAG_FRAGMENT);
        }
    }

    @Override
    public void onDismissed() {
        finish();
    }
}
