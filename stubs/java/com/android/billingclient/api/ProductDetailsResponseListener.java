// Stand-in for Google Play Billing: receives product details.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(int responseCode, List<ProductDetails> productDetailsList);
}
