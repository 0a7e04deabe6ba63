/*
 * Immutable pair of user id and password, as returned by SyncPreferences.getJustAccount().
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

class SyncCredentials
{
    final String userId;

    final String password;

    SyncCredentials(String userId, String password)
    {
        this.userId = userId;
        this.password = password;
    }
}
