// Stand-in for the Huawei overseas pay SDK: checks a payment request and answers unpaid unless a test set paid.
package com.huawei.oversea.pay.api;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.oversea.pay.api.entity.PayResult;

import java.util.Map;

public class HwPayTask {
    /** Only tests set this; otherwise the user leaves the pay screen without paying. */
    public static boolean paid = false;

    public void startPay(Activity activity, Map<String, String> extInfo, final IPayResultCallback callback) {
        final PayResult result = new PayResult();
        if (TextUtils.isEmpty(extInfo.get("requestId")) || TextUtils.isEmpty(extInfo.get("amount"))
                || TextUtils.isEmpty(extInfo.get("sign"))) {
            result.returnCode = "30005";
            result.errMsg = "requestId, amount and sign are required";
        } else if (paid) {
            result.returnCode = "0";
            result.errMsg = "success";
        } else {
            result.returnCode = "30000";
            result.errMsg = "user left without paying";
        }
        Log.i("HwPayTask", "pay " + extInfo.get("requestId") + " " + extInfo.get("amount") + ": " + result.returnCode);
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
