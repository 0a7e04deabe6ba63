package com.taltero.mobile.core;

import com.taltero.mobile.core.common.InputHistory;
import com.taltero.mobile.core.feed.FeedWordStore;
import com.taltero.mobile.core.feed.contents.FeedStore;
import com.taltero.mobile.core.mycolle.MycolleStore;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.taltero.mobile.core.theme.SkinLoader;
import com.taltero.mobile.core.theme.ThemeManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test help (not a test). Each test runs as a new process with new app folders, but the classes
 * stay loaded: the program's singletons that keep an earlier test's files, database, lists or
 * service are let go, as a new process starts without them. Only while the engine is closed.
 */
public final class Singletons {

    private Singletons() {
    }

    public static void forgetEarlierTests() {
        forget(FeedWordStore.class, "mainFile", "backupFile");
        forget(FeedStore.class, "instance");
        // The engine's sync dictionary handle and its files.
        forget(AtokEngine.class, "dictionary", "dicPath", "tempDicPath");
        forget(MycolleStore.class, "instance");
        forget(InputHistory.class, "instance");
        forget(ThemeManager.class, "instance");
        forget(SkinLoader.class, "skinDir");
        forget(BaseAtokInputMethodService.class, "instance");
    }

    private static void forget(Class<?> type, String... fields) {
        for (String field : fields) {
            ReflectionHelpers.setStaticField(type, field, null);
        }
    }
}
