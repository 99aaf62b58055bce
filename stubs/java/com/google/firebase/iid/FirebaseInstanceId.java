/*
 * Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid), which gets the app's push
 * token from Google's push server. That server can't be had here: the token is made up once per
 * run and the same for every sender and scope.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private final String mToken = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        return mToken;
    }
}
