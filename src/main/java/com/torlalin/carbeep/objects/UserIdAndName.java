/*
 * Pairs a user id with a user name; the constructor sets both and they are only read afterwards.
 */
package com.torlalin.carbeep.objects;

public class UserIdAndName {
    private String userId;
    private String userName;

    public UserIdAndName(String userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
