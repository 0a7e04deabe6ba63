package com.taltero.mobile.core.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.EditText;

import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.Singletons;
import com.welralin.atokmobile.service.R;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServers;

/**
 * Test help (not a test) for the cloud jobs, the keyword feed and the dictionary sync, as a test's
 * @Rule: the local stand-in servers the program is pointed at, the job's service bound as its
 * screens bind it, and the user's way in: the cloud hub, the job's settings screen and its sign-in
 * screen. The servers stop and the service is destroyed after each test.
 */
public final class CloudHarness<S extends Service> extends ExternalResource {

    public final Application app = RuntimeEnvironment.getApplication();
    /** The job's service, created before each test. */
    public S service;
    private final Class<S> serviceType;
    private ServiceController<S> serviceController;
    private StandInServers servers;
    private ActivityController<? extends FragmentActivity> settingsScreen;

    public CloudHarness(Class<S> serviceType) {
        this.serviceType = serviceType;
    }

    @Override
    protected void before() throws IOException {
        Singletons.forgetEarlierTests();
        serve(StandInServers.start());
        // What Android does when a screen binds the service: create it once and hand out its
        // binder; unbinding does not report a disconnection.
        serviceController = Robolectric.buildService(serviceType).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, serviceType), service.onBind(null));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    public StandInServers servers() {
        return servers;
    }

    /** These stand-ins take the place of the running ones, and the program is pointed at them. */
    public void serve(StandInServers fresh) {
        if (servers != null) {
            servers.stop();
        }
        servers = fresh;
        servers.pointAt(app);
    }

    @Override
    protected void after() {
        serviceController.destroy();
        servers.stop();
    }

    /** The cloud hub, then its entry at hubEntry: the job's settings fragment. */
    public PreferenceFragmentCompat openSettings(int hubEntry, Class<? extends FragmentActivity> type) {
        FragmentActivity hub = Robolectric.setupActivity(AtokCloudServicePreferenceActivity.class);
        PreferenceFragmentCompat hubFragment = (PreferenceFragmentCompat) hub.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        hubFragment.getPreferenceScreen().getPreference(hubEntry).performClick();
        settingsScreen = Screens.next(hub, type);
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) settingsScreen.get().getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Ticks the enable box and opens the sign-in screen it asks for, above the settings. */
    public Activity openSignIn(PreferenceFragmentCompat settings, int enableKey, Class<? extends Activity> type) {
        settings.findPreference(app.getString(enableKey)).performClick();
        settingsScreen.pause().stop();
        Activity signIn = Screens.next(settings.getActivity(), type).get();
        ShadowLooper.idleMainLooper();
        return signIn;
    }

    /** Back on the settings screen once the screen above it has closed. */
    public void backToSettings() {
        settingsScreen.restart().resume();
    }

    public static void typeCredentials(Activity signIn, String password) {
        ((EditText) signIn.findViewById(R.id.usrid)).setText(StandInServers.USER);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.signin).performClick();
    }

    public Notification waitForNotification(int id) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Screens.waitFor(() -> shadowOf(manager).getNotification(id) != null);
        return shadowOf(manager).getNotification(id);
    }

    /** Waits until the service, having ended a run, has queued the next automatic one. */
    public static void waitForTheNextRun() throws Exception {
        Screens.waitFor(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMinutes()
                > TimeUnit.MILLISECONDS.toMinutes(SystemClock.uptimeMillis()) + 30);
    }
}
