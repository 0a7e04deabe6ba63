/*
 * Drives the word registration activity through Robolectric, either plain or started with extras,
 * and checks three things: what its dialog stores in the user dictionary, which message it shows
 * for an empty field, and what it uploads to StandInServers when the send box is ticked. Each test
 * goes through start, which builds the activity and keeps its controller so the @After method can
 * tear it down.
 */
package com.taltero.mobile.core.dictionary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.taltero.mobile.core.Screens;
import com.taltero.mobile.core.Word;
import com.welralin.atokmobile.service.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import stubs.server.StandInServers;

/** The word registration screen as the keyboard's -72 key (no extras) or a caller with extras starts it. */
@RunWith(RobolectricTestRunner.class)
public class WordRegisterTest {

    /**
     * The Robolectric application, used to build intents, read string resources and list the
     * stored words.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<WordRegister> controller;

    /** The intent of BaseAtokInputMethodService.launchActivity(WordRegister.class). */
    private WordRegister start(Bundle extras) {
        Intent intent = new Intent(app, WordRegister.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() runs create, start and resume. Idling the main looper afterwards lets work
        // posted during those callbacks, such as showing the dialog, run before the test looks for
        // it.
        controller = Robolectric.buildActivity(WordRegister.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    @After
    public void close() {
        // Every test here calls start, so controller is set by the time this runs. Pausing,
        // stopping and destroying releases the activity between tests.
        controller.pause().stop().destroy();
    }

    @Test
    public void registersTheTypedWordAndCloses() {
        WordRegister screen = start(null);
        // The stored third field is one more than the number passed to submit: 4 here comes back
        // as 5, and 1 in the next test comes back as 2.
        UserWords.submit(UserWords.dialog(screen), "ほし", "星", 4);
        assertEquals(Arrays.asList(new Word("ほし", "星", 5)), UserWords.list(app));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void modifiesTheWordGivenByTheExtras() {
        UserWords.add(app, new Word("そら", "空", 1));

        Bundle extras = new Bundle();
        // Index 0 names the single existing entry, so the submit below replaces it instead of
        // adding a word; the list afterwards holds only the changed word.
        extras.putInt("extra_modify_index", 0);
        extras.putString("extra_text", "空");
        extras.putString("extra_reading", "そら");
        extras.putInt("extra_part_of_speech", 0);
        AlertDialog dialog = UserWords.dialog(start(extras));
        assertEquals("そら", ((EditText) dialog.findViewById(R.id.TextRead)).getText().toString());
        assertEquals("空", ((EditText) dialog.findViewById(R.id.TextWord)).getText().toString());
        UserWords.submit(dialog, "そら", "宙", 1);
        assertEquals(Arrays.asList(new Word("そら", "宙", 2)), UserWords.list(app));
    }

    @Test
    public void anEmptyReadingOrWordGetsItsMessageAndTheDialogStays() {
        WordRegister screen = start(null);
        AlertDialog dialog = UserWords.dialog(screen);
        // Each submit with an empty field opens a new message dialog. The registration dialog
        // underneath stays open, the activity keeps running and nothing is stored.
        UserWords.submit(dialog, "", "星", 0);
        assertEquals(app.getString(R.string.word_reg_error_empty_reading), Screens.message(ShadowDialog.getLatestDialog()));
        UserWords.submit(dialog, "ほし", "", 0);
        assertEquals(app.getString(R.string.word_reg_error_empty_text), Screens.message(ShadowDialog.getLatestDialog()));
        assertTrue(dialog.isShowing());
        assertFalse(screen.isFinishing());
        assertTrue(UserWords.list(app).isEmpty());
    }

    @Test
    public void theTickedWordIsUploadedToTheServerTheSettingPointsAt() throws Exception {
        StandInServers servers = StandInServers.start();
        try {
            // pointAt makes the app's setting target these servers, so the upload lands where
            // wordUpload() records it.
            servers.pointAt(app);
            AlertDialog dialog = UserWords.dialog(start(null));
            ((CheckBox) dialog.findViewById(R.id.SendResistWordCheck)).setChecked(true);
            // The cooperation request is shown only once the main looper runs what the tick
            // posted.
            ShadowLooper.idleMainLooper();
            // The first tick shows the request for cooperation once.
            assertEquals(app.getString(R.string.request_cooperation),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
            UserWords.submit(dialog, "ほし", "星", 1);
            // The upload has not finished when submit returns, so the test polls until the server
            // has recorded a request.
            Screens.waitFor(() -> !servers.wordUpload().received().isEmpty());
            String[] received = servers.wordUpload().received().get(0);
            // The received fields are the word, the reading, the part-of-speech name for index 1
            // and a fixed fourth string.
            assertArrayEquals(new String[] {"星", "ほし", "サ変名詞", "ATOKAndroid01"}, received);
        } finally {
            // Stopping the servers in finally frees them even when an assertion above fails.
            servers.stop();
        }
    }
}
