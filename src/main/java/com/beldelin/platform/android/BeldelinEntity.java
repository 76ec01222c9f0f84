/*
 * Holds the user id, name and token returned by one login as an immutable value; a later login
 * does not change an entity already handed out.
 */
package com.beldelin.platform.android;

/**
 * The logged-in user, handed to login listeners.
 */
public class BeldelinEntity {
    private final String userId;
    private final String uname;
    private final String token;

    public BeldelinEntity(String userId, String uname, String token) {
        this.userId = userId;
        this.uname = uname;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getUname() {
        return uname;
    }

    public String getToken() {
        return token;
    }
}
