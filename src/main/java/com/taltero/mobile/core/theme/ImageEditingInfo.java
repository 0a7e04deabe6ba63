/*
 * Carries the settings of one image edit across a Parcel: a rotation, horizontal and vertical
 * flips, an x/y offset, a name, and source, preview and result URIs. Instances come from CREATOR,
 * which rebuilds them through the private constructor, and writeToParcel emits the same fields.
 */
package com.taltero.mobile.core.theme;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

class ImageEditingInfo implements Parcelable {

	/* ---------- Parcelable ---------- */

	public static final Parcelable.Creator<ImageEditingInfo> CREATOR =
		new Parcelable.Creator<ImageEditingInfo>() {

		@Override
		public ImageEditingInfo createFromParcel(Parcel in) {
			return new ImageEditingInfo(in);
		}

		@Override
		public ImageEditingInfo[] newArray(int size) {
			return new ImageEditingInfo[size];
		}
	};

	/**
	 * Reads must follow writeToParcel's order exactly: rotation, the two flags, both offsets, the
	 * name, then the three URIs.
	 */
	private ImageEditingInfo(Parcel in) {
		rotation = in.readInt();
		// The flips travel as one two-element array, with horizontal first.
		final boolean[] boolArray = new boolean[2];
		in.readBooleanArray(boolArray);
		flipHorizontal = boolArray[0];
		flipVertical = boolArray[1];
		offsetX = in.readInt();
		offsetY = in.readInt();
		name = in.readString();
		final ClassLoader loader = getClass().getClassLoader();
		sourceUri = in.readParcelable(loader);
		previewUri = in.readParcelable(loader);
		resultUri = in.readParcelable(loader);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(rotation);
		dest.writeBooleanArray(
			new boolean[] { flipHorizontal, flipVertical }
		);
		dest.writeInt(offsetX);
		dest.writeInt(offsetY);
		dest.writeString(name);
		dest.writeParcelable(sourceUri, flags);
		dest.writeParcelable(previewUri, flags);
		dest.writeParcelable(resultUri, flags);
	}

	/**
	 * These initializers run before the constructor body, so parceled values replace them.
	 */
	private int rotation = 0;
	private boolean flipHorizontal = false;
	private boolean flipVertical = false;
	private int offsetX = 0;
	private int offsetY = 0;

	private final String name;

	private Uri sourceUri = null;
	private Uri previewUri = null;
	private Uri resultUri = null;
}
