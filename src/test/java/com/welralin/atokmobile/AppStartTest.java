package com.welralin.atokmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.EngineConfig;
import com.taltero.mobile.core.PropertiesEngineConfig;
import com.welralin.atokmobile.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsAndReadsTheEngineSettingsFromItsResources() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Atok);
        assertSame(app, BaseAtok.getContext());

        EngineConfig config;
        try (InputStream stream = app.getResources().openRawResource(R.raw.atokengine)) {
            config = PropertiesEngineConfig.create(stream);
        }
        assertEquals("userword.dat", config.getUserWordFile());
        assertEquals(16384, config.getUserWordSize());
    }
}
