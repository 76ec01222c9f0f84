// Stand-in for Google Sign-In: signs in the device's account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class GoogleSignIn {

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new GoogleSignInAccount("g" + (androidId == null ? "0" : androidId),
                UUID.randomUUID().toString());
    }
}
