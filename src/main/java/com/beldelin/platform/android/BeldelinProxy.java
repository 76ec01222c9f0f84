/*
 * Holds the SDK's shared application context, the cached manifest meta-data and the purchase
 * listener, all in one process-wide instance. init stores the context, and getMetaData loads the
 * meta-data lazily from it. BeldelinConf.getParam reads all settings through it. doLogin joins
 * Google's last sign-in to Beldelin.thirdPartyLogin.
 */
package com.beldelin.platform.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;
import java.util.List;

public class BeldelinProxy {
    private static final BeldelinProxy INSTANCE = new BeldelinProxy();

    /**
     * Gets the end of every purchase (Beldelin.purchaseClose).
     */
    public Beldelin.DialogListener purchaseListener;

    /**
     * Package-visible so Beldelin can build its tracker from the same application context.
     */
    Context context;
    private Bundle metaData;

    public static BeldelinProxy getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        // Cleared so the next getMetaData reads the manifest again through the new context.
        metaData = null;
    }

    /**
     * The application's meta-data; empty before init.
     */
    public Bundle getMetaData() {
        if (metaData == null) {
            if (context == null) {
                // Before init a fresh empty bundle is returned and not cached, so a later init
                // still loads the real meta-data.
                return new Bundle();
            }
            try {
                metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException e) {
                BeldelinUtil.logd("BeldelinProxy", e.getMessage());
            }
            // Covers an app with no meta-data as well as a failed lookup; the empty bundle is
            // cached, so the lookup is not retried.
            if (metaData == null) {
                metaData = new Bundle();
            }
        }
        return metaData;
    }

    /**
     * Google sign-in, then the platform login as the third party "google".
     */
    public void doLogin(Activity activity, final Beldelin.LoginListener listener) {
        // Only reuses an account that is already signed in; nothing here starts Google's sign-in
        // screen, so without one the listener gets -101.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null) {
            listener.onComplete(-101, "google sign-in failed", null);
            return;
        }
        List<String> auth = new ArrayList<String>();
        auth.add("uid\":\"" + account.getId());
        auth.add("access_token\":\"" + account.getIdToken());
        Beldelin.thirdPartyLogin(activity, BeldelinUtil.listToJson(auth), "google", Beldelin.isDebug(),
                new Beldelin.RegistListener() {
                    public void onComplete(int code, String msg, BeldelinEntity entity) {
                        listener.onComplete(code, msg, entity);
                    }
                });
    }
}
