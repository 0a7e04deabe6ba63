/*
 * Callback pair: a Handler getter and a receiver for a SyncError result.
 */
package com.taltero.mobile.core.sync;

import android.os.Handler;

import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;

interface SyncCallback {
    Handler getHandler();
    void onSyncResult(SyncError error);
}
