/*
 * Stand-in for the outside licence server that LicenseChecker asks. The real server cannot be had
 * here; this stand-in ALWAYS refuses: every request is answered NOT_LICENSED, whatever it carries.
 */
package com.taltero.mobile.core.license;

public final class LicenseServer {

    /** The answer for a user without a licence. */
    public static final int NOT_LICENSED = 0x0231;

    private LicenseServer() {
    }

    /** Answers a licence request for the given package and version: always NOT_LICENSED. */
    public static int check(String packageName, int versionCode) {
        return NOT_LICENSED;
    }
}
