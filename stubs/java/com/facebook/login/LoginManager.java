// Stand-in for the Facebook SDK's login: logs in the device's account with a fresh token.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logIn(Activity activity, Collection<String> permissions, final FacebookCallback<LoginResult> callback) {
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        final AccessToken token = new AccessToken("fb" + (androidId == null ? "0" : androidId),
                UUID.randomUUID().toString());
        Log.i("LoginManager", "logIn " + permissions + ": " + token.getUserId());
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(new LoginResult(token));
            }
        });
    }
}
