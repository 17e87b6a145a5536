// Stand-in for Google Play billing, which is not here.
package com.common.util;

public class Purchase {
    private final String sku;

    public Purchase(String sku) { this.sku = sku; }
    public String getSku() { return sku; }
}
