package com.taltero.mobile.core.sync.porting.SharedAtokSy;

/**
 * A result code together with the value a step produced.
 */
final class SyncResult2<T>
{
    final SyncError error;

    final T value;

    SyncResult2(SyncError error, T value)
    {
        this.error = error;
        this.value = value;
    }
}
