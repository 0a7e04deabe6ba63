package com.taltero.mobile.core.dldic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a provider puts under "dldic" in the Bundle of IDicProvider.getDictionary: the details
 * archive (payload), the dictionary file (signature) and whether a dictionary is present
 * (compressed), as DicBlob names them.
 */
public final class DicParcelable implements Parcelable {
    private final DicBlob blob;

    public DicParcelable(byte[] payload, byte[] signature, boolean compressed) {
        blob = new DicBlob(payload, signature, compressed);
    }

    public DicBlob getDicBlob() {
        return blob;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(blob.payload);
        dest.writeByteArray(blob.signature);
        dest.writeInt(blob.compressed ? 1 : 0);
    }

    public static final Parcelable.Creator<DicParcelable> CREATOR = new Parcelable.Creator<DicParcelable>() {
        @Override
        public DicParcelable createFromParcel(Parcel source) {
            byte[] payload = source.createByteArray();
            byte[] signature = source.createByteArray();
            return new DicParcelable(payload, signature, source.readInt() != 0);
        }

        @Override
        public DicParcelable[] newArray(int size) {
            return new DicParcelable[size];
        }
    };
}
