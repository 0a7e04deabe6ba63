/*
 * Reads a properties stream once in the constructor and checks and stores every value in final
 * fields; the getters only return those fields. String keys are required and throw
 * IllegalArgumentException when missing. Numeric keys are optional: a missing one reads as -1, and
 * each size reader replaces an out-of-range value with a default. Numbered aux dictionary entries
 * are parsed into an unmodifiable list.
 */
package com.taltero.mobile.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class PropertiesEngineConfig implements EngineConfig {
    private final String systemDictionary;
    private final List<AuxDictionaryRef> auxDictionaries;
    private final String learningFile;
    private final int learningSize1;
    private final int learningSize2;
    private final int aiLearningSize;
    private final int apLearningSize;
    private final int epLearningSize;
    private final String userWordFile;
    private final int userWordSize;
    private final String syncDictionaryFile;

    public PropertiesEngineConfig(InputStream a_stream) throws IOException {
        Properties properties = new Properties();
        // Load errors surface as IOException; the caller keeps ownership of the stream, which is
        // not closed here.
        properties.load(a_stream);

        // Fields are read in this order, so the first missing required key throws and later keys
        // are never checked.
        systemDictionary = readString(properties, "sysdictionary");
        auxDictionaries = readAuxDictionaries(properties);
        learningFile = readString(properties, "learning.file");
        learningSize1 = readLearningSize1(properties);
        learningSize2 = readLearningSize2(properties);
        aiLearningSize = readAiLearningSize(properties);
        apLearningSize = readApLearningSize(properties);
        epLearningSize = readEpLearningSize(properties);
        userWordFile = readString(properties, "userword.file");
        userWordSize = readUserWordSize(properties);
        syncDictionaryFile = readString(properties, "syncdictionary.file");
    }

    /**
     * Only an absent key fails; an empty value is returned as "".
     */
    private String readString(Properties properties, String key) {
        String value = properties.getProperty(key);
        if (value == null) {
            throw new IllegalArgumentException("\"" + key + "\" property is not set.");
        }
        return value;
    }

    /**
     * -1 for an absent key is below every size reader's lower bound, so it always becomes that
     * reader's default. A present but non-numeric value throws instead.
     */
    private int readInt(Properties properties, String key) {
        int value;
        String strValue = properties.getProperty(key);
        if (strValue == null) {
            value = -1;
        } else {
            try {
                value = Integer.parseInt(strValue);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("A wrong value is set by \"" + key + "\" property.");
            }
        }
        return value;
    }

    /**
     * A missing count makes parseInt(null) throw NumberFormatException, as does a non-numeric one,
     * and both give an empty list. A negative count makes the ArrayList constructor throw
     * IllegalArgumentException. For count 2, both "auxdictionary1" and "auxdictionary2" must
     * exist, or readString throws.
     */
    private List<AuxDictionaryRef> readAuxDictionaries(Properties properties) {
        String strCount = properties.getProperty("auxdictionary.count");
        int count;
        try {
            count = Integer.parseInt(strCount);
        } catch (NumberFormatException e) {
            return Collections.emptyList();
        }

        List<AuxDictionaryRef> list = new ArrayList<AuxDictionaryRef>(count);
        for (int id = 1; id <= count; id++) {
            String value = readString(properties, "auxdictionary" + id);
            // Only the first two fields are used and any after them are ignored. "a.dic,3" gives
            // path "a.dic" and kind 3, while "a.dic," splits to one field and throws.
            String[] fields = value.split(",");
            if (fields.length < 2) {
                throw new IllegalArgumentException("A wrong value is set by " +
                                                   "\"auxdictionary" + id + "\" " + "property.");
            }
            int kind;
            try {
                kind = Integer.parseInt(fields[1]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("A wrong value is set by " +
                                                   "\"auxdictionary" + id + "\" " + "property.");
            }
            AuxDictionaryRef ref = new AuxDictionaryRef(fields[0], kind);
            list.add(ref);
        }
        // Callers cannot add or remove entries after construction.
        return Collections.unmodifiableList(list);
    }

    /**
     * Keeps values from 1024 to 32768 inclusive, otherwise uses 8192. Both 40000 and a missing key
     * give 8192.
     */
    private int readLearningSize1(Properties properties) {
        int value = readInt(properties, "learning1.size");

        // default value
        if (value < 1024 || 32 * 1024 < value) {
            value = 8 * 1024;
        }
        return value;
    }

    /**
     * Same range as learning1.size, but the default is 1024.
     */
    private int readLearningSize2(Properties properties) {
        int value = readInt(properties, "learning2.size");

        // default value
        if (value < 1024 || 32 * 1024 < value) {
            value = 1024;
        }
        return value;
    }

    /**
     * Keeps 4096 to 16384 inclusive, otherwise 8192; 2048 becomes 8192.
     */
    private int readAiLearningSize(Properties properties) {
        int value = readInt(properties, "ailearning.size");

        // default value
        if (value < 4096 || 16384 < value) {
            value = 8 * 1024;
        }
        return value;
    }

    /**
     * Only a lower bound applies, so any value of 1024 or more is kept unchanged.
     */
    private int readApLearningSize(Properties properties) {
        int value = readInt(properties, "aplearning.size");

        // default value
        if (value < 1024) {
            // 16KB
            value = 16384;
        }
        return value;
    }

    /**
     * Same rule as aplearning.size: below 1024, including a missing key, becomes 16384.
     */
    private int readEpLearningSize(Properties properties) {
        int value = readInt(properties, "eplearning.size");

        // default value
        if (value < 1024) {
            // 16KB
            value = 16384;
        }
        return value;
    }

    /**
     * Keeps 1024 to 32768 inclusive, otherwise 16384.
     */
    private int readUserWordSize(Properties properties) {
        int value = readInt(properties, "userword.size");

        // default value
        if (value < 1024 || 32768 < value) {
            value = 16384;
        }
        return value;
    }

    @Override
    public String getSystemDictionary() {
        return systemDictionary;
    }

    @Override
    public String getLearningFile() {
        return learningFile;
    }

    @Override
    public int getLearningSize1() {
        return learningSize1;
    }

    @Override
    public int getLearningSize2() {
        return learningSize2;
    }

    @Override
    public int getAiLearningSize() {
        return aiLearningSize;
    }

    @Override
    public int getApLearningSize() {
        return apLearningSize;
    }

    @Override
    public int getEpLearningSize() {
        return epLearningSize;
    }

    @Override
    public String getUserWordFile() {
        return userWordFile;
    }

    @Override
    public int getUserWordSize() {
        return userWordSize;
    }

    @Override
    public String getSyncDictionaryFile() {
        return syncDictionaryFile;
    }

    /**
     * Returns the interface type, so callers depend only on EngineConfig.
     */
    public static EngineConfig create(InputStream stream)
    throws IOException {
        return new PropertiesEngineConfig(stream);
    }
}
