/*
 * Bridges a Unity game to in-app billing through IabHelper and to analytics through UMGameAgent
 * and MobclickAgent. onCreate sets up billing. On success it queries the inventory for the fixed
 * product IDs, sends Unity their prices and consumes any purchases still held. pay starts a
 * purchase, whose result comes back through onActivityResult to m_PurchaseFinishedListener, which
 * consumes the item; m_ConsumeFinishedListener then tells Unity the SKU or an empty string. A
 * modal progress dialog stays up from pay until one of the listeners closes it.
 */
package com.norlanex.risingballoon;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.common.util.IabHelper;
import com.common.util.IabResult;
import com.common.util.Inventory;
import com.common.util.Purchase;
import com.common.util.SkuDetails;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends UnityPlayerActivity {
    private static final String bill64key = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    private static String TAG = "ADPlugin";
    private IabHelper iabHelper;
    /**
     * Filled only after billing setup succeeds; the inventory listener reads it to build the price
     * list and to find purchases that still need consuming.
     */
    private ArrayList<String> m_ProductIDArrayList = new ArrayList<String>();
    private ProgressDialog pd;


    /**
     * Built while the activity is constructed, so it runs on that thread. Show and close requests
     * from other threads, such as calls made by Unity, reach the dialog there. What 0 shows it and
     * 1 dismisses it; other values are ignored.
     */
    private Handler tipsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    pd.show();
                    break;

                case 1:
                    pd.dismiss();
                    break;
            }
        }
    };

    /**
     * Each branch ends in a dialog close, either here or later in the consume listener. A
     * successful purchase is consumed at once, so the same SKU can be bought again.
     */
    IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (iabHelper == null) {
                CloseProgressDialog();
                return;
            }

            if (result.isFailure()) {
                CloseProgressDialog();
                return;
            }

            try {
                iabHelper.consumeAsync(purchase, m_ConsumeFinishedListener);

            } catch (IabHelper.IabAsyncInProgressException e) {
                myLog("Error consuming gas. Another async operation in progress.");
            }
        }
    };

    /**
     * Sends Unity's "Platform" object a PayResult carrying the SKU on success and an empty string
     * on failure.
     */
    IabHelper.OnConsumeFinishedListener m_ConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            if (iabHelper == null) {
                CloseProgressDialog();
                return;
            }

            if (result.isSuccess()) {
                CloseProgressDialog();

                myLog("Buy Success!");
                Log.d(TAG, purchase.getSku());
                UnityPlayer.UnitySendMessage("Platform", "PayResult", purchase.getSku());
            }
            else
            {
                CloseProgressDialog();

                myLog("Buy Failed!");
                UnityPlayer.UnitySendMessage("Platform", "PayResult", "");
            }
        }
    };

    /**
     * Runs once after setup. Consuming what the inventory still holds delivers purchases whose
     * consume step never finished.
     */
    IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult iabResult, Inventory inventory) {
            Log.e(TAG, "IabResult===>" + iabResult.getMessage());

            if (iabHelper == null) {
                CloseProgressDialog();
                return;
            }

            if (iabResult.isFailure()) {
                CloseProgressDialog();
                return;
            }

            // Built as "sku;price|" for each product that has details, e.g. "a;$1|b;$2|". Products
            // without details are skipped, so Unity gets "" if none are found.
            String payInfo = "";
            for (int i = 0; i < m_ProductIDArrayList.size(); ++i) {
                String productID = m_ProductIDArrayList.get(i);
                SkuDetails skuDetails = inventory.getSkuDetails(productID);
                if (skuDetails != null) {
                    payInfo += (skuDetails.getSku() + ";" + skuDetails.getPrice() + "|");
                }

                //判断是否存在，若存在就进行消费
                Purchase purchase = inventory.getPurchase(productID);
                if (purchase != null) {
                    try {
                        iabHelper.consumeAsync(inventory.getPurchase(productID), m_ConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        myLog("Error consuming " + productID + ". Another async operation in progress.");
                    }
                }
            }
            // Sent even when some consumes threw, since those exceptions are only logged.
            UnityPlayer.UnitySendMessage("Platform", "PayInfo", payInfo);
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        UMGameAgent.init(this);

        initPayment();
	}

	@Override
	public void onResume() {
		super.onResume();
        MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
        MobclickAgent.onPause(this);
	}

    // 用来在装载一个Activity的结果的分支
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only IabHelper's purchase result is handled here. Any other request code falls through
        // to the superclass.
        if(!iabHelper.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    public void TrackEvent(String eventID)
    {
        UMGameAgent.onEvent(this, eventID);
    }

    /**
     * Parses newline-separated key=value pairs, e.g. "a=1\nb=2" gives {a:1, b:2}. A line without
     * "=" is dropped, and a repeated key keeps its last value.
     */
    public void TrackEvent(String eventID, String eventInfo)
    {
        String[] events = eventInfo.split("\n");

        HashMap<String, String> infoMap = new HashMap<String, String>();

        for(String s : events)
        {
            // The -1 limit keeps trailing empty fields, so "x=" maps x to "". For "d=e=f" only d→e
            // is stored.
            String[] map = s.split("=", -1);

            if(map.length > 1) infoMap.put(map[0], map[1]);
        }

        UMGameAgent.onEvent(this, eventID, infoMap);
    }

    public void LevelStart(String level)
    {
        UMGameAgent.startLevel(level);
    }

    public void LevelFinish(String level)
    {
        UMGameAgent.finishLevel(level);
    }

    private void initPayment()
    {
        // Non-cancelable, so the player can't dismiss it while a purchase is pending; only
        // CloseProgressDialog removes it.
        pd = new ProgressDialog(this);
        pd.setCanceledOnTouchOutside(false);
        pd.setCancelable(false);
        pd.setMessage("Please waiting.....");

        iabHelper = new IabHelper(this, bill64key);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult iabResult) {
                //如果设置失败
                if (!iabResult.isSuccess()) {
                    Log.e(TAG, "iab init failed===>" + iabResult.getMessage());
                }
                //如果商店内设置成功
                else {
                    if (iabHelper != null) {
                        Log.e(TAG, "iab init success===>" + iabResult.getMessage());
                        try {
                            m_ProductIDArrayList.add("com.norlanex.risingballoon199");
                            m_ProductIDArrayList.add("com.norlanex.risingballoon399");
                            m_ProductIDArrayList.add("com.norlanex.risingballoon999");
                            m_ProductIDArrayList.add("com.norlanex.risingballoon1999");

                            // The true argument asks for SKU details as well, which the listener
                            // needs for prices.
                            iabHelper.queryInventoryAsync(true, m_ProductIDArrayList, null, queryInventoryFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            Log.e(TAG, "iab init error===>" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public void ShowProgressDialog()
    {
        tipsHandler.sendEmptyMessage(0);
    }

    public void CloseProgressDialog()
    {
        tipsHandler.sendEmptyMessage(1);
    }

    /**
     * The requestCode 1 passed below is the one IabHelper later matches in onActivityResult. The
     * dialog shown here is closed by the purchase or consume listener.
     */
    public void pay(String paycode)
    {
        ShowProgressDialog();

        try
        {
            iabHelper.launchPurchaseFlow(this, paycode, 1, m_PurchaseFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e)
        {
            e.printStackTrace();
        }
    }

    public void myLog(String msg)
    {
        Log.e(TAG, msg);
    }
}
