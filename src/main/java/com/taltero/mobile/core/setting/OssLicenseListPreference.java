/*
 * A plain DialogPreference subclass that has only the constructor used when inflating from XML.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

public class OssLicenseListPreference extends DialogPreference {

	public OssLicenseListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
