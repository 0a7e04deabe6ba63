package com.taltero.mobile.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltero.mobile.core.io.FileChooser;
import com.taltero.mobile.core.io.FileItem;
import com.taltero.mobile.core.startpage.StartPageActivity;
import com.welralin.atokmobile.service.AtokControlPanel;
import com.welralin.atokmobile.service.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Test help (not a test): the screens as the user reaches and works them. Where the program opens
 * a screen, a tap opens it here too; dialogs, context menus, the file chooser and the storage they
 * use; waiting for the work the program does on its own threads.
 */
public final class Screens {

    private Screens() {
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    // ---- screens

    /** The start page, as the launcher opens it. */
    public static StartPageActivity openStartPage() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(StartPageActivity.class, launch).setup().get();
    }

    /** Opens the control panel and taps the entry with this key; returns the panel. */
    public static AtokControlPanel tapInControlPanel(int keyRes) {
        AtokControlPanel panel = Robolectric.buildActivity(AtokControlPanel.class,
                new Intent(app(), AtokControlPanel.class)).setup().get();
        PreferenceFragmentCompat top = (PreferenceFragmentCompat) panel.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        top.findPreference(app().getString(keyRes)).performClick();
        ShadowLooper.idleMainLooper();
        return panel;
    }

    /** Starts the screen the activity has just opened, which must be of that type. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The screen opened for a result has finished: its caller gets the result. */
    public static void returnResult(Activity caller, ActivityController<? extends Activity> callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee.get()).getResultCode(),
                shadowOf(callee.get()).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The first view of the tree that passes the test, or null. */
    public static View find(View root, java.util.function.Predicate<View> test) {
        if (test.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- dialogs and menus

    /** The dialog shown last, once what was posted has run. */
    public static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Picks the item with that title in the context menu shown (after a long press). */
    public static void pickMenuItem(int titleRes) {
        String title = app().getString(titleRes);
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    // ---- the file chooser and the storage it shows

    /** Mounted shared storage the app may write to, as the file screens need; returns its folder. */
    public static File mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Environment.getExternalStorageDirectory();
    }

    /** The chooser's file name field (the rows of its path list carry the same id, so it is found beside the OK button). */
    public static EditText chooserFileName(FileChooser chooser) {
        return (EditText) ((View) chooser.findViewById(R.id.PositiveButton).getParent()).findViewById(R.id.FileName);
    }

    /** Taps the row of the named file or folder in the chooser's list. */
    public static void pickFile(FileChooser chooser, String name) {
        ShadowLooper.idleMainLooper();
        ListView files = (ListView) chooser.findViewById(R.id.FileList);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            FileItem item = (FileItem) files.getAdapter().getView(i, null, files);
            if (item.getFile().getName().equals(name)) {
                files.performItemClick(item, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no file " + name);
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the action as the program runs on an older Android (Build.VERSION.SDK_INT), then restores it. */
    public static void onSdk(int sdk, Runnable action) {
        int real = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            action.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", real);
        }
    }

    // ---- waiting

    /**
     * Runs the main looper, its clock going with the time waited, until the condition holds: the
     * program works on threads of its own and posts its results there. Gives up after a minute.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            if (i == 3000) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
