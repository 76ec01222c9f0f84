/*
 * Uses one shared instance to ask the billing client for product details. It turns each product
 * into a productId":"price fragment that BeldelinUtil.listToJson can join into a JSON object, and
 * passes the list and the response code to the caller's FinishedListener.
 */
package com.beldelin.platform.android.google;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play product prices.
 */
public class GooglePlaySdk {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final GooglePlaySdk INSTANCE = new GooglePlaySdk();

    public interface FinishedListener<T> {
        void onFinished(int code, String message, T result);
    }

    public static GooglePlaySdk getInstance() {
        return INSTANCE;
    }

    /**
     * Hands back one productId":"price fragment for each product that the store knows.
     */
    public void getSkuDetails(Activity activity, ArrayList<String> productIds,
                              final FinishedListener<ArrayList<String>> listener) {
        // A new BillingClient is made for each query.
        new BillingClient(activity).queryProductDetails(productIds, new ProductDetailsResponseListener() {
            public void onProductDetailsResponse(int code, List<ProductDetails> details) {
                ArrayList<String> prices = new ArrayList<String>();
                for (ProductDetails product : details) {
                    // Product "gold_1" priced "$0.99" gives gold_1":"$0.99, which listToJson turns
                    // into {"gold_1":"$0.99"}; the price is not escaped.
                    prices.add(product.getProductId() + "\":\"" + product.getFormattedPrice());
                }
                // Code 0 is reported as "ok"; the list is passed on failure too and then holds
                // whatever details came back.
                listener.onFinished(code, code == 0 ? "ok" : "query failed", prices);
            }
        });
    }
}
