// Stand-in for Google Play Billing: a product's id and formatted price.
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;
    private final String formattedPrice;

    ProductDetails(String productId, String formattedPrice) {
        this.productId = productId;
        this.formattedPrice = formattedPrice;
    }

    public String getProductId() {
        return productId;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }
}
