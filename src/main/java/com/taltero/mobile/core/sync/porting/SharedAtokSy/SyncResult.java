/*
 * Immutable result of SyncSession.performResume. It holds the SyncError, the client (null on
 * failure) and a token string that resumeSync stores as the session when it is non-empty.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.sync.porting.remote.SyncClient;

final class SyncResult
{
    final SyncError error;

    final SyncClient client;

    final String token;

    SyncResult(SyncError errorCode, SyncClient client, String token)
    {
        this.error = errorCode;
        this.client = client;
        this.token = token;
    }
}
