/*
 * Holds the result of a cloud login without change after construction: the token string, the ID it
 * was issued for, the server time in seconds, its lifetime in seconds and a renewable flag. Only
 * token and user name have getters in this class.
 */
package com.taltero.mobile.core.cloud;

public final class CloudToken {
    private final String token;
    private final String userName;
    private final long serverTime;
    private final long validSeconds;
    private final boolean renewable;

    public CloudToken() {
        token = "";
        userName = "";
        serverTime = 0;
        validSeconds = 0;
        renewable = false;
    }

    public CloudToken(String token, String userName, long serverTime, long validSeconds, boolean renewable) {
        this.token = token;
        this.userName = userName;
        this.serverTime = serverTime;
        this.validSeconds = validSeconds;
        this.renewable = renewable;
    }

    public String getToken() {
        return token;
    }

    public String getUserName() {
        return userName;
    }
}
