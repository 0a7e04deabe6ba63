/*
 * Pairs a dictionary file name with its integer version code, as stored in the XML index.
 */
package com.taltero.mobile.core.dldic;

public class DicEntry {

    public final String fileName;

    public final int versionCode;

    public DicEntry(String fileName, int versionCode) {
        this.fileName = fileName;
        this.versionCode = versionCode;
    }
}
