/*
 * A headless activity. On creation it cancels the notification whose id arrives in the
 * notificationIdKey extra, opens the system input method picker, and finishes at once without
 * setting a layout.
 */
package com.taltero.mobile.core.common;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

/**
 * a helper activity which shows ImePicker and cancels a notification.
 */
public class ShowImePickerActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cancelNotification();
        showImePicker();
        finish();
    }

    private void cancelNotification() {
        if (getIntent().getExtras() != null) {
            // getInt returns 0 when the key is absent, and 0 is treated as no notification to
            // cancel.
            int notificationId = getIntent().getExtras().getInt("notificationIdKey");

            if (notificationId != 0) {
                NotificationManager notificationManager =
                        (NotificationManager)
                                getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
            }
        }
    }

    private void showImePicker() {
        InputMethodManager manager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // If the input method service is unavailable, no picker is shown, but the activity still
        // finishes.
        if (manager != null) {
            manager.showInputMethodPicker();
        }
    }
}
