/*
 * Checks that tapping a notification posted by NotificationHelper opens ShowImePickerActivity,
 * which then cancels that notification and finishes. The intent comes out of the posted
 * notification's content intent rather than being built anew, so the "notificationIdKey" extra is
 * tested as it comes through the notification.
 */
package com.taltero.mobile.core.common;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowImePickerActivityTest {

    @Test
    public void pickerShortcutCancelsItsNotificationAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationHelper.showIntentNotification(7, "title", "text", app,
                new Intent(app, ShowImePickerActivity.class).putExtra("notificationIdKey", 7));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow of the PendingIntent gives back the Intent it wraps, which stands for the
        // user's tap.
        Intent tapped = shadowOf(shadowOf(manager).getNotification(7).contentIntent).getSavedIntent();

        ShowImePickerActivity activity = Robolectric.buildActivity(ShowImePickerActivity.class, tapped).setup().get();
        // The same 7 is both the notification id and the extra, so the notification is gone only
        // if the activity cancels the id it received.
        assertNull(shadowOf(manager).getNotification(7));
        assertTrue(activity.isFinishing());
    }
}
