/*
 * Starts the game's Unity player activity and hooks up the platform services. onCreate publishes
 * this activity to three static fields, starts the platform SDK and, when the pay channel is
 * "onestore", initialises that store's billing. The same channel check later forwards activity
 * results to the store and releases it in onDestroy. The remaining two public methods are small
 * helpers for checking a permission and logging a Firebase select-content event.
 */
package com.beldelin.mobpal;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import com.beldelin.mobpal.Util.PushService;
import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.onestore.OnestoreIAP;
import com.beldelin.spark.SparkTools;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's launcher activity: Unity's player, with the platform SDK started.
 */
public class MobpalActivity extends UnityPlayerActivity {
    /**
     * Kept static so code that has no reference to this activity can reach it; it is set in
     * onCreate and never cleared.
     */
    public static Activity currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These static references are set before Beldelin.init so that anything it starts can
        // already reach the activity.
        currentActivity = this;
        MobpalUtil.m_Activity = this;
        PushService.m_Activity = this;
        Beldelin.init(this);
        // The channel is read again on each call, so onCreate, onActivityResult and onDestroy all
        // take the same branch for one installed build.
        if (isOnestore()) {
            OnestoreIAP.getInstance(this).initOnestore(new OnestoreIAP.InitCallback() {
                @Override
                public void onComplete(int code, String msg) {
                    Log.d("MobpalActivity", "initOnestore:" + code + ":" + msg);
                }
            });
        }
    }

    public boolean HasPermissions(String permission) {
        // Checks this process's own pid and uid, so the answer is whether the app itself holds the
        // permission.
        return checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public void FirebaseAnalytics(String itemId, String itemName, String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        // Logged as the standard SELECT_CONTENT event, with the three arguments as its item id,
        // item name and content type parameters.
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isOnestore()) {
            // The store's purchase screens report back through this activity's results, so they
            // must be passed on here after super has handled them.
            OnestoreIAP.getInstance(this).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (isOnestore()) {
            // Releases the store's connection before the activity is torn down by super.
            OnestoreIAP.getInstance(this).onDestroy();
        }
        super.onDestroy();
    }

    private static boolean isOnestore() {
        return "onestore".equals(SparkTools.GetPackageMetaData("Beldelin.payChannel"));
    }
}
