/*
 * Holds one dictionary's bytes, a separate signature byte array and a flag that marks the payload
 * as compressed; only code in this package can create one.
 */
package com.taltero.mobile.core.dldic;

public final class DicBlob {

    public final byte[] payload;

    public final byte[] signature;

    public final boolean compressed;

    DicBlob(byte[] payload, byte[] signature, boolean compressed) {
        this.payload = payload;
        this.signature = signature;
        this.compressed = compressed;
    }
}
