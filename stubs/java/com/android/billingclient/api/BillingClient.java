// Stand-in for Google Play Billing: product details from the stand-in's own product list.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final Map<String, String> PRICES = new HashMap<String, String>();

    static {
        PRICES.put("gems_60", "$0.99");
        PRICES.put("gems_300", "$4.99");
        PRICES.put("gems_980", "$14.99");
        PRICES.put("monthly_card", "$4.99");
    }

    private final Context context;

    public BillingClient(Context context) {
        this.context = context;
    }

    /** Answers code 0 with the known products among productIds, in their order; unknown ids are left out. */
    public void queryProductDetails(List<String> productIds, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> details = new ArrayList<ProductDetails>();
        for (String id : productIds) {
            if (PRICES.containsKey(id)) {
                details.add(new ProductDetails(id, PRICES.get(id)));
            }
        }
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(0, details);
            }
        });
    }
}
