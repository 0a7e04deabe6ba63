package com.taltero.mobile.core.sync.porting.SharedAtokSy;

/**
 * A result code together with the value a step produced.
 */
final class SyncValueResult<T>
{
    final SyncError error;

    final T value;

    SyncValueResult(SyncError error, T value)
    {
        this.error = error;
        this.value = value;
    }
}
