/*
 * Builds a GlyphChecker off the UI thread: it measures emoji support for one table type through
 * EmojiHelper, gives that map and a fresh cache from the factory to EmojiSupportChecker, and
 * returns that checker's info as the task result.
 */
package com.taltero.mobile.core.emoji;

import android.os.AsyncTask;

import com.taltero.mobile.core.common.EmojiHelper;

import java.util.Map;

public class EmojiCacheLoadTask extends AsyncTask {

    private final EmojiCacheFactory factory;
    private final EmojiCache.GlyphTableType glyphType;

    protected EmojiCacheLoadTask(EmojiCacheFactory factory, EmojiCache.GlyphTableType glyphType) {
        this.factory = factory;
        this.glyphType = glyphType;
    }

    /**
     * Raw AsyncTask, so the GlyphChecker reaches callers typed as Object.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return loadChecker(params);
    }

    protected GlyphChecker loadChecker(Object[] params) {
        final Map<String, Boolean> information = EmojiHelper.measureEmojiSupport(glyphType);
        final EmojiSupportChecker checker = new EmojiSupportChecker(factory.createCache());
        checker.isAllowedFor(glyphType, information);

        return checker.getInfo(glyphType);
    }

}
