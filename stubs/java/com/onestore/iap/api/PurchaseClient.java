// Stand-in for the ONE store IAP SDK's client: store and login screens, and the purchases not yet consumed.
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PurchaseClient {
    /** Only tests set this; otherwise the user closes the store screen without paying. */
    public static boolean paid = false;
    /** Purchases not yet consumed, kept for the whole process as the store keeps them per user. */
    private static final List<PurchaseData> unconsumed = new ArrayList<PurchaseData>();

    private final Context context;
    private final String publicKey;
    private final Handler main = new Handler(Looper.getMainLooper());
    private PurchaseFlowListener purchaseListener;
    private String pendingProduct;
    private String pendingPayload;
    private LoginFlowListener loginListener;

    public interface ServiceConnectionListener {
        void onConnected();
        void onDisconnected();
        void onErrorNeedUpdateException();
    }

    public interface ErrorListener {
        void onError(IapResult result);
        void onErrorRemoteException();
        void onErrorSecurityException();
        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener extends ErrorListener {
        void onSuccess();
    }

    public interface QueryPurchaseListener extends ErrorListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    public interface PurchaseFlowListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface ConsumeListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface LoginFlowListener extends ErrorListener {
        void onSuccess();
    }

    public PurchaseClient(Context context, String publicKey) {
        this.context = context;
        this.publicKey = publicKey;
    }

    public void connect(final ServiceConnectionListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnected();
            }
        });
    }

    public void isBillingSupportedAsync(int apiVersion, final BillingSupportedListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }

    public void queryPurchasesAsync(int apiVersion, final String productType, final QueryPurchaseListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(new ArrayList<PurchaseData>(unconsumed), productType);
            }
        });
    }

    public void consumeAsync(int apiVersion, final PurchaseData purchaseData, final ConsumeListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                for (PurchaseData p : unconsumed) {
                    if (p.orderId.equals(purchaseData.orderId)) {
                        unconsumed.remove(p);
                        listener.onSuccess(p);
                        return;
                    }
                }
                listener.onError(new IapResult(8, "purchase not found or already consumed"));
            }
        });
    }

    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
            String productName, String productType, String payload, String gameUserId,
            boolean promotionApplicable, PurchaseFlowListener listener) {
        purchaseListener = listener;
        pendingProduct = productId;
        pendingPayload = payload;
        Log.i("PurchaseClient", "purchase screen for " + productId + " (" + productName + ")");
        activity.startActivityForResult(new Intent("com.onestore.iap.PURCHASE")
                .putExtra("productId", productId).putExtra("payload", payload), requestCode);
    }

    /** Takes the store screen's answer for the pending purchase; false when none is pending. */
    public boolean handlePurchaseData(Intent data) {
        PurchaseFlowListener listener = purchaseListener;
        if (listener == null) {
            return false;
        }
        purchaseListener = null;
        if (!paid) {
            listener.onError(new IapResult(1, "user canceled"));
            return true;
        }
        PurchaseData purchase = new PurchaseData(UUID.randomUUID().toString(), context.getPackageName(),
                pendingProduct, pendingPayload, publicKey);
        unconsumed.add(purchase);
        listener.onSuccess(purchase);
        return true;
    }

    public void launchLoginFlowAsync(int apiVersion, Activity activity, int requestCode, LoginFlowListener listener) {
        loginListener = listener;
        activity.startActivityForResult(new Intent("com.onestore.iap.LOGIN"), requestCode);
    }

    public boolean handleLoginData(Intent data) {
        LoginFlowListener listener = loginListener;
        if (listener == null) {
            return false;
        }
        loginListener = null;
        listener.onSuccess();
        return true;
    }

    public void terminate() {
        // Paid while the app went away: the store keeps the purchase until it is consumed.
        if (purchaseListener != null && paid) {
            unconsumed.add(new PurchaseData(UUID.randomUUID().toString(), context.getPackageName(),
                    pendingProduct, pendingPayload, publicKey));
        }
        purchaseListener = null;
        loginListener = null;
    }

    public static void launchUpdateOrInstallFlow(Activity activity) {
        activity.startActivity(new Intent("com.onestore.iap.UPDATE"));
    }
}
