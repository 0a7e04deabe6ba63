/*
 * main runs the one test method through JUnitCore so Robolectric sets up the Android environment,
 * and the exit code reports whether it passed. start resolves the launcher activity from the
 * manifest, builds it through setup, and prints the decor view tree depth first, one line per view
 * with its id name, text and hidden state. It then draws the decor view into an ARGB bitmap and
 * saves it as PNG.
 */
package com.welralin.atokmobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): boots the program under Robolectric, starts the activity that the
 * package manager's launch intent names, prints its view tree and writes a PNG of the screen to
 * target/screen.png (or the path in the system property "screen").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    public static void main(String[] args) {
        runAndExit(StartProgram.class);
    }

    /** Runs the start command's class under Robolectric, prints what failed and exits with it. */
    public static void runAndExit(Class<?> command) {
        // JUnitCore honours the class's RunWith, so the command runs under Robolectric; each
        // failure's trace goes to stderr.
        Result result = new JUnitCore().run(command);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit 0 only if every test passed, 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A manifest without a launcher activity gives null; the method returns without failing,
        // so the exit code is still 0.
        if (launch == null) {
            System.out.println("The manifest names no launcher activity yet.");
            return;
        }
        System.out.println("Launching " + launch.getComponent().getClassName());
        Class<? extends Activity> type =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        print(root, "");

        // Before layout the decor view can measure 0, and a zero-sized bitmap can't be created, so
        // 480 by 800 is the fallback.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The parent folder of the path must exist for the stream to open.
        File file = new File(System.getProperty("screen", "target/screen.png"));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws a RuntimeException for an id not found in the
                // resources.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // An id made at run time has no name.
            }
        }
        // Only non-empty texts are printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(" (hidden)");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level indents two more spaces.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
