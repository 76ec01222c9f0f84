// Stand-in for the ONE store IAP SDK: one purchase, as JSON with a signature over it.
package com.onestore.iap.api;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PurchaseData {
    final String orderId;
    private final String packageName;
    private final String productId;
    private final String developerPayload;
    private final long purchaseTime = System.currentTimeMillis();
    private final String signature;

    PurchaseData(String orderId, String packageName, String productId, String developerPayload, String key) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.productId = productId;
        this.developerPayload = developerPayload;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((getPurchaseData() + key).getBytes(StandardCharsets.UTF_8));
            signature = Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getPurchaseData() {
        try {
            return new JSONObject().put("orderId", orderId).put("packageName", packageName)
                    .put("productId", productId).put("purchaseTime", purchaseTime)
                    .put("purchaseState", getPurchaseState())
                    .put("developerPayload", developerPayload).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSignature() {
        return signature;
    }

    public String getProductId() {
        return productId;
    }

    /** 0: purchased. Canceled purchases never become PurchaseData here. */
    public int getPurchaseState() {
        return 0;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "PurchaseData" + getPurchaseData() + " signature=" + signature;
    }
}
