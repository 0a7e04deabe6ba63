/*
 * Robolectric tests of the notices shown around start-up: the release-note notification, the
 * re-enable notice after the package is replaced, and the note about installing on external
 * storage. Notifications are looked up by id on the shadow NotificationManager. The Intent saved
 * in a notification's PendingIntent is then used to build the activity it opens, and that
 * activity's dialog is checked and dismissed.
 */
package com.taltero.mobile.core.startpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.tutorial.TutorialActivity;
import com.welralin.atokmobile.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class StartupNoticesTest {

    /**
     * The application of the running test, where notifications, receivers and preferences are
     * looked up.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private Notification posted(int id) {
        // Returns null when nothing was posted under the id, which the null checks below rely on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static Intent target(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void releaseNoteNoticeOpensTheReleaseNoteOnce() {
        // Posting the release note records the version, so the check flips from true to false and
        // the notice comes once per version.
        assertTrue(VersionChecker.isVersionUpdated(app));
        VersionChecker.notifyReleaseNote(app);
        assertFalse(VersionChecker.isVersionUpdated(app));

        Notification notice = posted(10);
        assertEquals(app.getString(R.string.releasenote_notify_title, "1.0"),
                notice.extras.getString(Notification.EXTRA_TITLE));
        // Building the activity from the notice's Intent shows the release-note fragment; pressing
        // its positive button finishes the host.
        ReleasenoteActivity host = Robolectric.buildActivity(ReleasenoteActivity.class, target(notice)).setup().get();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag("ReleasenoteDialogFragment")).getDialog();
        assertTrue(dialog.isShowing());
        Screens.press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.isFinishing());
    }

    /** Delivers the broadcast to the manifest's receiver for it (Robolectric drops the filter's data scheme). */
    private void sendPackageReplaced(String pkg) {
        Intent intent = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + pkg));
        // Receivers are matched on the action alone, so the receiver itself has to tell this
        // package from another.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(intent.getAction())) {
                receiver.getBroadcastReceiver().onReceive(app, intent);
            }
        }
    }

    @Test
    public void updateOnKitKatPostsTheReEnableNoticeOpeningTheActivationGuide() {
        // Android 5 and later keep the keyboard enabled over an update: no notice.
        sendPackageReplaced(app.getPackageName());
        assertNull(posted(12));

        // Under KITKAT, replacing another package posts nothing, and only replacing this app's own
        // package posts notice 12.
        Screens.onSdk(Build.VERSION_CODES.KITKAT, () -> {
            sendPackageReplaced("com.example.other");
            assertNull(posted(12));
            sendPackageReplaced(app.getPackageName());
        });
        // The notification is read after the SDK block ends, because it stays posted.
        Intent guide = target(posted(12));
        assertEquals(TutorialActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(guide.getBooleanExtra("only_activate", false));
    }

    @Test
    public void installOnExternalStorageIsNotedOnceFromTheEnableGuide() {
        // The flag is set before the guide is created, and the note's Intent is read right after
        // setup.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        EnableGuideActivity guide = Robolectric.setupActivity(EnableGuideActivity.class);
        Intent notice = shadowOf(guide).getNextStartedActivity();
        assertEquals(NotifyInstalledLocationDialog.class.getName(), notice.getComponent().getClassName());

        NotifyInstalledLocationDialog dialog =
                Robolectric.buildActivity(NotifyInstalledLocationDialog.class, notice).setup().get();
        // The positive button opens the app's details settings for this package and finishes the
        // dialog activity.
        dialog.findViewById(R.id.dlgButtonPos).performClick();
        Intent details = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());
        assertTrue(dialog.isFinishing());

        // Once the note has been shown, asking again returns false.
        assertFalse(NotifyInstalledLocationDialog.showIfInstalledOnExternal(app));
    }
}
