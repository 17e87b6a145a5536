// Stand-in for Google Play billing, which is not here.
package com.common.util;

public class Inventory {
    public SkuDetails getSkuDetails(String sku) {
        return IabHelper.prices.containsKey(sku) ? new SkuDetails(sku, IabHelper.prices.get(sku)) : null;
    }

    public Purchase getPurchase(String sku) { return IabHelper.owned.contains(sku) ? new Purchase(sku) : null; }
}
