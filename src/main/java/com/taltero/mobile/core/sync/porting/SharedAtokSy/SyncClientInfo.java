/*
 * Immutable bundle of device id, protocol version, platform, extra text and app name. SyncSession
 * builds it for each login or resume and copies its fields into a GroupEntry.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

final class SyncClientInfo
{
    public final String deviceId;

    public final int protocolVersion;

    public final String platform;

    public final String extra;

    public final String appName;

    SyncClientInfo(String deviceId, int protocolVersion, String platform, String extra,
            String appName)
    {
        this.deviceId = deviceId;
        this.protocolVersion = protocolVersion;
        this.platform = platform;
        this.extra = extra;
        this.appName = appName;
    }
}
