// Stand-in for Google Play billing, which is not here.
package com.common.util;

public class SkuDetails {
    private final String sku, price;

    public SkuDetails(String sku, String price) { this.sku = sku; this.price = price; }
    public String getSku() { return sku; }
    public String getPrice() { return price; }
}
