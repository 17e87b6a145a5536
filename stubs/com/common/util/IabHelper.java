// Stand-in for Google Play billing, which is not here: an empty store, unpaid unless a test fills it.
package com.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.*;

public class IabHelper {
    public static final Map<String, String> prices = new HashMap<String, String>();
    public static final Set<String> owned = new HashSet<String>();
    private String purchaseSku;
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public static class IabAsyncInProgressException extends Exception {}

    public IabHelper(Context ctx, String base64PublicKey) {}

    /**
     * Reports success at once on the caller's thread, while the real helper binds the billing
     * service and reports later.
     */
    public void startSetup(OnIabSetupFinishedListener listener) { listener.onIabSetupFinished(new IabResult(true, "Setup successful.")); }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
            QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), new Inventory());
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        owned.remove(purchase.getSku());
        listener.onConsumeFinished(purchase, new IabResult(true, "Consumed."));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
            throws IabAsyncInProgressException {
        purchaseSku = sku;
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        // Starts a plain intent with startActivityForResult; the real helper starts the store's
        // pending intent with startIntentSenderForResult.
        act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE"), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = purchaseListener;
        if (requestCode != purchaseRequestCode || listener == null) return false;
        purchaseListener = null;
        if (resultCode != Activity.RESULT_OK) listener.onIabPurchaseFinished(new IabResult(false, "User canceled."), null);
        else {
            owned.add(purchaseSku);
            listener.onIabPurchaseFinished(new IabResult(true, "Success"), new Purchase(purchaseSku));
        }
        return true;
    }
}
