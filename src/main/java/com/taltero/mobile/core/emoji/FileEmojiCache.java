/*
 * Persists glyph maps as Properties files in the app cache directory: one data file per
 * GlyphTableType, named by its SDK number, plus one shared version file. saveGlyphs writes the
 * table, then stamps the version with SDK_INT and EmojiHelper's version; createChecker and
 * getVersion read them back and return null when a file is missing or unreadable. All file access
 * goes through BaseAtok.getContext().
 */
package com.taltero.mobile.core.emoji;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.EmojiHelper;
import com.taltero.mobile.core.common.LogGuard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FileEmojiCache implements EmojiCache {

    /**
     * DEFAULT maps to EmojiCacheData0.tmp and SDK27 to EmojiCacheData27.tmp.
     */
    private String dataFileName(final int sdkVersion) {
        return "EmojiCacheData" + sdkVersion + ".tmp";
    }

    private String versionFileName() {
        return "EmojiCacheVersion.tmp";
    }

    @Override
    public EmojiCacheVersion getVersion() {
        EmojiCacheVersion version = readVersion();
        return version;
    }

    /**
     * A null result tells the caller no readable table is stored for this type.
     */
    @Override
    public GlyphChecker createChecker(final GlyphTableType glyphTableType) {
        Map<String, Boolean> glyphs = loadGlyphs(glyphTableType);
        if (glyphs != null) {
            return new GlyphCacheView(glyphs);
        }
        return null;
    }

    /**
     * Tries the data file of every table type, then the version file. Files that do not exist
     * count as success; after the first failed delete the loop skips the rest, so some files may
     * remain while false is returned.
     */
    @Override
    public boolean clearCache() {
        boolean success = true;
        List<String> files = new ArrayList<String>();
        for (GlyphTableType type : GlyphTableType.values()) {
            files.add(dataFileName(type.getSdkVersion()));
        }
        files.add(versionFileName());
        for (String fileName : files) {
            if (success) {
                File file = new File(BaseAtok.getContext().getCacheDir(), fileName);
                if (file.exists() == true && file.delete() != true) {
                    success = false;
                    LogGuard.checkObjectDebug(this, "clearTable Error filePath: " + fileName);
                }
            }
        }
        return success;
    }

    /**
     * The version is written only after the table write succeeds, so a failed write leaves the
     * previous version file; a successful save of either table replaces the shared version.
     */
    @Override
    public boolean saveGlyphs(final GlyphTableType glyphTableType,
            final Map<String, Boolean> emojiMap) {
        boolean success = writeGlyphs(glyphTableType, emojiMap);
        if (success) {
            success = writeVersion(new EmojiCacheVersion(android.os.Build.VERSION.SDK_INT,
                    EmojiHelper.getVersion()));
        }
        return success;
    }
    
    /**
     * Checks only that the data file exists; its content and the version file are not examined.
     */
    @Override
    public boolean isCached(GlyphTableType glyphTableType) {
        return fileExists(dataFileName(glyphTableType.getSdkVersion()));
    }

    /**
     * Booleans are stored as the strings true or false.
     */
    private boolean writeGlyphs(final GlyphTableType type, final Map<String, Boolean> emojiMap) {
        Properties props = new Properties();
        for (Map.Entry<String, Boolean> e : emojiMap.entrySet()) {
            props.put(e.getKey(), "" + e.getValue());
        }
        return writeProperties(props, dataFileName(type.getSdkVersion()));
    }

    /**
     * Boolean.parseBoolean turns any value other than true, in any case, into false. A cast
     * failure on a non-String entry is caught and treated like a missing file.
     */
    private Map<String, Boolean> loadGlyphs(final GlyphTableType type) {
        Properties props = readProperties(dataFileName(type.getSdkVersion()));
        if (props != null) {
            try {
                Map<String, Boolean> emojiMap = new HashMap<String, Boolean>();
                for (Map.Entry e : props.entrySet()) {
                    emojiMap.put(((String) e.getKey()), Boolean.parseBoolean((String) e.getValue()));
                }
                return emojiMap;
            } catch (Exception e1) {
                LogGuard.checkObjectDebug(this, "loadEmojiCachedData Error");
            }
        }
        return null;
    }

    /**
     * String concatenation stores a null emoji version as the text null.
     */
    private boolean writeVersion(final EmojiCacheVersion version) {
        Properties props = new Properties();
        props.put("osVersion", "" + version.getOsVersion());
        props.put("emojiVersion", "" + version.getEmojiVersion());
        return writeProperties(props, versionFileName());
    }

    /**
     * A missing osVersion makes parseInt(null) throw NumberFormatException, so an incomplete file
     * yields null too; a missing emojiVersion comes back as null.
     */
    private EmojiCacheVersion readVersion() {
        Properties props = readProperties(versionFileName());
        if (props != null) {
            try {
                int osVersion = Integer.parseInt(props.getProperty("osVersion"));
                String emojiVersion = props.getProperty("emojiVersion");
                return new EmojiCacheVersion(osVersion, emojiVersion);
            } catch (NumberFormatException e) {
                LogGuard.checkObjectDebug(this, "loadEmojiCachedVersion parseInt Error");
            }
        }
        return null;
    }

    /**
     * Opens the file without append, so an existing file is replaced. Returns false on any
     * exception; both streams are closed in finally either way, and close failures are ignored.
     */
    private boolean writeProperties(Properties props, String filePath) {
        boolean success = true;
        File file = new File(BaseAtok.getContext().getCacheDir(), filePath);
        FileOutputStream fos = null;
        OutputStreamWriter writer = null;
        try {
            fos = new FileOutputStream(file);
            writer = new OutputStreamWriter(fos, "UTF-8");
            props.store(writer, "");
            writer.flush();
        } catch (Exception e) {
            success = false;
            LogGuard.checkObjectDebug(this, "saveProperties Error filePath: " + filePath);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return success;
    }

    /**
     * Returns null both when the file is absent and when opening or loading fails, so callers
     * cannot tell the two apart; props is returned only after a complete load.
     */
    private Properties readProperties(String filePath) {
        File file = new File(BaseAtok.getContext().getCacheDir(), filePath);
        if (file.exists()) {
            Properties props = new Properties();
            FileInputStream fis = null;
            InputStreamReader reader = null;
            try {
                fis = new FileInputStream(file);
                reader = new InputStreamReader(fis, "UTF-8");
                props.load(reader);
                return props;
            } catch (Exception e) {
                LogGuard.checkObjectDebug(this, "loadProperties Error filePath: " + filePath);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return null;
    }
    
    private boolean fileExists(String filePath) {
        return new File(BaseAtok.getContext().getCacheDir(), filePath).exists();
    }
}
