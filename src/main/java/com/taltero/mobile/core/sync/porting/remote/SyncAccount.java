/*
 * Pairs a uid and token, stored as the TitledItem title and value, with an optional server
 * location that defaults to an empty string. isValid checks only the token.
 */
package com.taltero.mobile.core.sync.porting.remote;

import com.taltero.mobile.core.net.TitledItem;

import java.util.regex.Pattern;

public final class SyncAccount extends TitledItem
{
    private final String location;
    
    /**
     * Accounts built here have an empty location.
     */
    public SyncAccount(String uid, String token)
    {
        super(uid, token);
        
        this.location = "";
    }

    public SyncAccount(String uid, String token, String location)
    {
        super(uid, token);
        
        this.location = location;
    }

    public final String getLocation()
    {
        return location;
    }

    public boolean isValid()
    {
        // The token must be exactly 32 lowercase hex digits.
        return Pattern.compile("^[0-9a-f]{32}$").matcher(getValue()).matches();
    }
}
