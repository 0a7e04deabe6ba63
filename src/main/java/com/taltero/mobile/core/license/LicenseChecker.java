package com.taltero.mobile.core.license;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Asks the licence server whether this installation may be used.
 */
public class LicenseChecker {

    /** The licence server's answer for a licensed user; every other answer refuses. */
    static final int LICENSED = 0x0100;

    public LicenseChecker() {
    }

    /**
     * Sends the package name and version code to the licence server. Only its LICENSED answer
     * counts; any other answer, or a package that cannot be looked up, refuses.
     */
    public boolean isLicensed(Context context) {
        String packageName = context.getPackageName();
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return LicenseServer.check(packageName, versionCode) == LICENSED;
    }
}
