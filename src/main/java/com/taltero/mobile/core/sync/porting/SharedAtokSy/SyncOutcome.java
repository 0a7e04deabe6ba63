/*
 * Immutable result of SyncSession.performLogin. It holds the SyncError, the logged-in client (null
 * on failure), and two strings: loginAndSync treats text as the account name to compare and store,
 * and stores detail alongside it.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.sync.porting.remote.SyncClient;

final class SyncOutcome
{
    final SyncError error;

    final SyncClient client;

    final String text;

    final String detail;

    SyncOutcome(SyncError errorCode, SyncClient client, String alert, String detail)
    {
        this.error = errorCode;
        this.client = client;
        this.text = alert;
        this.detail = detail;
    }
}
