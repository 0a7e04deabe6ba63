/*
 * Wraps an integer engine handle and a display name. Each operation forwards to a static
 * AtokEngine method with that handle. runSync is guarded by a busy flag: a call that overlaps
 * another returns false at once instead of waiting. registerWord and removeWord reject a null word
 * before reaching the engine.
 */
package com.taltero.mobile.core;

/**
 * Wraps an engine dictionary handle. Every call gives the engine's false, -1 or null result.
 */
public class DictionaryHandle implements AtokEngine.WordRegistrar {
    /**
     * Read and written only while holding this object's monitor.
     */
    private Boolean busy = false;
    private final int handle;
    private final String name;

    public DictionaryHandle(int a_handle, String a_name) {
        // The assert runs only when assertions are enabled; otherwise a null name is stored.
        assert a_name != null;
        handle = a_handle;
        name = a_name;
    }

    public boolean addUserWord(String a_binaryDictionary) {
        boolean rc = false;
        rc = AtokEngine.makeAuxInit(handle, a_binaryDictionary);
        return rc;
    }

    public boolean runSync(String a_userWordFile) {
        boolean rc = false;
        // The check and the set happen under one lock, while the engine call below runs outside
        // it, so other methods on this object are not blocked meanwhile.
        synchronized (this) {
            // 処理中なら何もせずに返す
            if (busy) {
                return rc;
            }
            busy = true;
        }
        try {
            rc = AtokEngine.makeAuxDic(handle, a_userWordFile);
        } finally {
            synchronized (this) {
                busy = false;
            }
        }
        return rc;
    }

    @Override
    public int registerWord(Word a_word) {
        if (a_word == null) {
            throw new IllegalArgumentException("word is null.");
        }
        int index = -1;
        index = AtokEngine.registerAuxWord(handle, a_word);
        return index;
    }

    public boolean removeWord(Word a_word) {
        if (a_word == null) {
            throw new IllegalArgumentException("word is null.");
        }
        boolean rc = false;
        rc = AtokEngine.deleteAuxRegistration(handle, a_word);
        return rc;
    }

    public boolean clearUserDictionary() {
        boolean rc = false;
        // Same engine call as addUserWord, but with null in place of a file path.
        rc = AtokEngine.makeAuxInit(handle, null);
        return rc;
    }

    public Word getWord(int a_index) {
        Word word = null;
        word = AtokEngine.getAuxRegistration(handle, a_index);
        return word;
    }

    public String getName() {
        return name;
    }
}
