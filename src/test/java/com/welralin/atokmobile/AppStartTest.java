/*
 * Checks that the application Robolectric creates is Atok, that BaseAtok.getContext() returns that
 * same instance, and that Engines.config reads the user word file name and size from the app's
 * resources.
 */
package com.welralin.atokmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.EngineConfig;
import com.taltero.mobile.core.Engines;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsAndReadsTheEngineSettingsFromItsResources() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Atok);
        assertSame(app, BaseAtok.getContext());

        EngineConfig config = Engines.config(app);
        assertEquals("userword.dat", config.getUserWordFile());
        assertEquals(16384, config.getUserWordSize());
    }
}
