/*
 * Stores the path and integer kind of one entry. PropertiesEngineConfig builds these from
 * "auxdictionaryN" properties, and the class exposes no getters.
 */
package com.taltero.mobile.core;

public class AuxDictionaryRef {

    //--------------------------------------------------------------------------------
    // 変数定義
    //--------------------------------------------------------------------------------

    private final String path;
    private final int kind;

    //--------------------------------------------------------------------------------
    // 関数定義
    //--------------------------------------------------------------------------------

    public AuxDictionaryRef(String a_path, int a_kind) {
        // Rejects a null path at construction, so a stored path is never null; the kind is
        // accepted unchecked.
        if (a_path == null) {
            throw new NullPointerException("a_path is null.");
        }
        path = a_path;
        kind = a_kind;
    }

}
