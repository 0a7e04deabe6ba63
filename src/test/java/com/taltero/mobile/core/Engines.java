package com.taltero.mobile.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.welralin.atokmobile.service.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Test help (not a test): the engine opened as the keyboard service opens it, with the settings of
 * its raw resource, and what it offers for a reading with the dictionaries the service loads.
 */
public final class Engines {

    private Engines() {
    }

    /** The engine settings the program reads from raw/atokengine. */
    public static EngineConfig config(Context context) throws IOException {
        try (InputStream in = context.getResources().openRawResource(R.raw.atokengine)) {
            return PropertiesEngineConfig.create(in);
        }
    }

    /** Opens the engine; returns its open count (1: a full open). */
    public static int open(Context context) throws IOException {
        return AtokEngine.getInstance().open(context, config(context), AtokEngine.getCarrierType());
    }

    /**
     * The conversion candidates of a reading, with the dictionaries the input method loads; the
     * engine, which nothing else holds open, is closed again.
     */
    public static List<String> candidates(Context context, String reading) throws IOException {
        AtokEngine engine = AtokEngine.getInstance();
        assertEquals("a full open", 1, open(context));
        List<String> result;
        int left;
        try {
            engine.loadDictionaries(context);
            engine.inputString(reading);
            engine.convertForward();
            result = Arrays.asList(engine.getCandidateList().getCandidates());
            engine.cancelAllConversion();
            engine.deleteAll();
        } finally {
            left = engine.close();
        }
        assertEquals(0, left);
        return result;
    }
}
