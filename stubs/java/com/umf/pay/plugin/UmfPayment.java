// Stand-in for the UMF pay SDK's plugin: answers a payment unpaid (unless a test set paid) through the activity's result.
package com.umf.pay.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.umf.pay.sdk.UmfRequest;

import java.lang.reflect.Method;

public class UmfPayment {
    public static final int REQUEST_CODE = 6568;
    /** Only tests set this; otherwise the user leaves the pay screen without paying. */
    public static boolean paid = false;
    private static boolean debug;
    private static Application application;

    public static void setDebug(boolean debugMode) {
        debug = debugMode;
    }

    public static void init(Application app) {
        application = app;
    }

    public static void pay(final Activity activity, UmfRequest request) {
        final Intent answer = new Intent();
        if (application == null || TextUtils.isEmpty(request.merId) || TextUtils.isEmpty(request.tradeNo)
                || TextUtils.isEmpty(request.amount) || TextUtils.isEmpty(request.sign)) {
            answer.putExtra("code", "1002").putExtra("msg", "not initialized or invalid request");
        } else if (paid) {
            answer.putExtra("code", "0000").putExtra("msg", "success");
        } else {
            answer.putExtra("code", "1001").putExtra("msg", "payment not completed");
        }
        Log.i("UmfPayment", (debug ? "pay " + request : "pay " + request.tradeNo) + ": " + answer.getStringExtra("code")
                + ", answered to onActivityResult(" + REQUEST_CODE + ") of " + activity.getClass().getName());
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, REQUEST_CODE, Activity.RESULT_OK, answer);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
