/*
 * Connects to the Play Store billing service and turns its purchase flows into IapNotifyData
 * messages for the NotifyFunction set through SetNotify. Start binds the service, and
 * onServiceConnected stores the binder in mService, which each store method then calls. Purchase
 * launches the buy flow under a request code registered on the activity. GoogleIAPPurchaseResults
 * reports the outcome and keeps each purchase token in mKeyTokenMap so FinishPurchase can consume
 * it. RefreshPurchase and RefreshPurchases query product details and owned items and send one
 * message per item, each receipt holding a two-byte token length, the token and the order id.
 */
package com.privelio.rabbit;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIAPManager extends RabbitIAPManager
{
	private static final String TAG = "Privelio-IAP-Google";
	/**
	 * Request code passed to both registerActivityResult and startIntentSenderForResult, so the
	 * activity routes the buy flow's result to mGoogleIAPPurchaseResults.
	 */
	private static final int mGoogleIAPActivityID = 0x0BADF00D;
    /**
     * Billing API version sent with every service call.
     */
    private static final int mGoogleIAPVersion = 3;

    /**
     * Null until onServiceConnected runs and again after a disconnect; the store methods call it
     * directly, so they need the service connected first.
     */
    private IInAppBillingService mService;
    /**
     * Purchase token per product id exactly as the store returns it, filled by resultOk and read
     * by FinishPurchase; a later purchase of the same product overwrites the token.
     */
    HashMap<String, String> mKeyTokenMap = new HashMap<String, String>();

    private RabbitActivity rabbitActivity;
    private Handler mHandler;
    private GoogleIAPPurchaseResults mGoogleIAPPurchaseResults = null;


	/**
	 * Binds the billing service at once, but binding completes asynchronously, so mService stays
	 * null until onServiceConnected runs.
	 */
	public GoogleIAPManager(RabbitActivity a)
    {
		super(a);
	    Start(a);
	}

    /**
     * Code the billing service and the buy flow use to report success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Turns the activity result of the buy flow started by Purchase into a notification.
     */
    private class GoogleIAPPurchaseResults implements RabbitActivity.RabbitResultCallbackIF
    {
        @Override
        public boolean resultOk(Intent data) {
            // A missing RESPONSE_CODE extra reads as 0, which counts as success.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (responseCode == BILLING_RESPONSE_RESULT_OK)
            {
                try
                {
                    // purchaseData is the purchase as JSON; a parse failure or a missing field
                    // skips the notification entirely.
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String orderId = jo.getString("orderId");
                    String purchaseToken = jo.getString("purchaseToken");
                    if(purchaseToken != null) mKeyTokenMap.put(sku, purchaseToken);

                    IapNotifyData notifyMsg = new IapNotifyData();
                    // Identifiers go to the caller upper-cased, while Purchase sends them to the
                    // store lower-cased.
                    notifyMsg.ident = sku.toUpperCase();
                    notifyMsg.cancel = false;
                    notifyMsg.error = false;
                    notifyMsg.refresh = false;

                    try
                    {
                        byte[] tokend = purchaseToken.getBytes("UTF-8");
                        byte[] purchaseid = orderId.getBytes("UTF-8");
                        // Receipt layout is two length bytes, low byte first, then the token bytes
                        // and the order id bytes with no separator; a 300-byte token gives length
                        // bytes 44 and 1.
                        byte[] receiptd = new byte[tokend.length+purchaseid.length+2];
                        receiptd[0] =  (byte)(tokend.length & 0xff);
                        receiptd[1] =  (byte)(tokend.length / 256);
                        System.arraycopy(tokend, 0, receiptd, 2, tokend.length);
                        System.arraycopy(purchaseid, 0, receiptd, 2+tokend.length, purchaseid.length);

                        notifyMsg.receipt = receiptd;
                        notifyMsg.store = "google";
                    }
                    catch (java.io.UnsupportedEncodingException e) {}
                    catch (Exception e) {}

                    // Sent even if building the receipt threw, in which case receipt and store are
                    // never assigned.
                    notify.func(notifyMsg);
                }
                catch (JSONException e) { }
            }

            // Returns true whatever the response code; a non-OK code simply sends no notification.
            return true;
        }
        @Override
        public boolean resultCancel(Intent data) {
            IapNotifyData notifyMsg = new IapNotifyData();
            notifyMsg.ident = "";
            notifyMsg.cancel = true;
            notifyMsg.error = false;
            notifyMsg.refresh = false;

            if (data != null)
            {
                try
                {
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    if (purchaseData != null)
                    {
                        JSONObject jo = new JSONObject(purchaseData);
                        if (jo != null)
                        {
                            String sku = jo.getString("productId");
                            if (sku != null)
                            {
                                String orderId = jo.getString("orderId");
                                String purchaseToken = jo.getString("purchaseToken");
                                notifyMsg.ident = sku.toUpperCase();
                            }
                        }
                    }
                }
                catch (JSONException e) {}
            }

            notify.func(notifyMsg);

            return true;
        }
    }


    /**
     * Tracks the binding made in Start: sets mService on connect and clears it when the connection
     * to the service is lost.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, 
            IBinder service) {
           mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Stores the activity, binds the store's billing service and creates the result handler used
     * by Purchase; with a null activity nothing is bound and the handler stays null.
     */
    public  void Start(RabbitActivity a)
    {
        rabbitActivity = a;
        if (rabbitActivity != null)
        {
            Intent it = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Restricting the intent to the store package keeps the bind from resolving to another
            // app's service.
            it.setPackage("com.android.vending");
            rabbitActivity.bindService(it, mServiceConn, Context.BIND_AUTO_CREATE);
            mGoogleIAPPurchaseResults = new GoogleIAPPurchaseResults();
        }
    }

    /**
     * Unbinds the connection made in Start; any exception, such as unbinding a service that was
     * never bound, is ignored.
     */
    public  void Shutdown()
    {
        if (mServiceConn != null && rabbitActivity != null)
        {
            try { rabbitActivity.unbindService(mServiceConn); } catch (Exception e) {}
        }
    }
    
    /**
     * The Runnable is invoked directly, so this runs on the calling thread. It asks for a buy
     * intent for the lower-cased key and launches it; when no pending intent comes back it falls
     * back to RefreshPurchases, so the caller still gets the owned items and a refresh message.
     */
    public void Purchase(final String key)
    {
        Runnable r = new Runnable() {
            public void run() {
                try {
                    Bundle buyIntentBundle = mService.getBuyIntent(mGoogleIAPVersion, rabbitActivity.getPackageName(), key.toLowerCase(), "inapp", "");
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                   	if (pendingIntent == null) RefreshPurchases();
                   	else
                   	{
                        // Registration must come before the launch so the result for this request
                        // code reaches GoogleIAPPurchaseResults.
                        rabbitActivity.registerActivityResult(mGoogleIAPActivityID, mGoogleIAPPurchaseResults);
                        try
                        {
                            // The three zeros are the fill-in flag mask, flag values and extra
                            // flags, so the pending intent is sent unchanged.
                            rabbitActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                               mGoogleIAPActivityID, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                               Integer.valueOf(0));
                        }
                        catch(IntentSender.SendIntentException e) { }
                        catch(Exception e) { }
                   	}
                } catch (RemoteException e) {
                }
            }
        };
        r.run();
    }

    /**
     * Consumes the purchase recorded for key so the product can be bought again; nothing happens
     * if resultOk stored no token under that key, and remote errors are ignored.
     */
    public void FinishPurchase(final String key)
    {
        Runnable r = new Runnable() {
            public void run() {
                try {
                    if (mKeyTokenMap.get(key) != null)
                        mService.consumePurchase(mGoogleIAPVersion, rabbitActivity.getPackageName(), mKeyTokenMap.get(key));
                } catch (RemoteException e) {
                }
            }
        };
        r.run();
    }
    
    public void RefreshUser()
    {
        // nothing to do
    }

    /**
     * Queries store details for one product, registers it through AddProduct and sends a
     * notification per returned entry. A remote error or non-OK code sends nothing, and a JSON
     * error stops the rest of the list because the catch sits outside the loop.
     */
    public void RefreshPurchase(final String key)
    {
        Runnable r = new Runnable() {
            public void run() {

                    ArrayList<String> skuList = new ArrayList<String>() ;
                    // The store is queried with the lower-cased key, as in Purchase.
                    skuList.add(key.toLowerCase());
                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                    try {
                        Bundle skuDetails = mService.getSkuDetails(mGoogleIAPVersion,rabbitActivity.getPackageName(), "inapp", querySkus);
                        int response = skuDetails.getInt("RESPONSE_CODE");
                        if (response == BILLING_RESPONSE_RESULT_OK)
                        {
                            ArrayList<String>  responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                            try
                            {
                                for (String thisResponse : responseList)
                                {
                                    JSONObject object = new JSONObject(thisResponse);
                                    String sku = object.getString("productId");
                                    String price = object.getString("price");
                                    String title = object.getString("title");
                                    String description = object.getString("description");
                                    // AddProduct runs before the order fields are read, so the
                                    // product is registered even when those fields are absent and
                                    // the JSON error ends the loop.
                                    AddProduct(sku.toUpperCase(), title, price, description);
                                    String orderId = object.getString("orderId");
                                    String purchaseToken = object.getString("purchaseToken");

                                    IapNotifyData notifyMsg = new IapNotifyData();
                                    notifyMsg.ident = sku.toUpperCase();
                                    notifyMsg.cancel = false;
                                    notifyMsg.error = false;
                                    notifyMsg.refresh = false;

                                    try
                                    {
                                        byte[] tokend = purchaseToken.getBytes("UTF-8");
                                        byte[] purchaseid = orderId.getBytes("UTF-8");
                                        // Same receipt layout as in resultOk: two length bytes low
                                        // byte first, then token, then order id.
                                        byte[] receiptd = new byte[tokend.length+purchaseid.length+2];
                                        receiptd[0] =  (byte)(tokend.length & 0xff);
                                        receiptd[1] =  (byte)(tokend.length / 256);
                                        System.arraycopy(tokend, 0, receiptd, 2, tokend.length);
                                        System.arraycopy(purchaseid, 0, receiptd, 2+tokend.length, purchaseid.length);

                                        notifyMsg.receipt = receiptd;
                                        notifyMsg.store = "google";
                                    }
                                    catch (java.io.UnsupportedEncodingException e) {}

                                    notify.func(notifyMsg);
                                }
                            }
                            catch (JSONException e) { }
                        }
                    } catch (RemoteException e) {
                    }

            }
        };
        r.run();
    }

    /**
     * Walks every page of owned in-app items, sending one notification per purchase, then a final
     * message with refresh set and an empty ident to mark the end of the list.
     */
    public void RefreshPurchases()
    {
        Runnable r = new Runnable() {
            public void run() {
                // Null requests the first page; the service returns a continuation token while
                // more pages remain.
                String continuationToken = null;
                do
                {
                    // request the page following the previous one
                    String requestToken = continuationToken;
                    // Cleared before the call so a remote error or non-OK response ends the loop
                    // instead of requesting the same page again.
                    continuationToken = null;
                    try {
                        Bundle ownedItems = mService.getPurchases(mGoogleIAPVersion, rabbitActivity.getPackageName(), "inapp", requestToken);
                        int response = ownedItems.getInt("RESPONSE_CODE");
                        if (response == BILLING_RESPONSE_RESULT_OK)
                        {
                            ArrayList<String>  ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                            // The JSON catch is inside the loop, so a bad entry is skipped while
                            // the rest of the page still goes out.
                            for (int i = 0; i < purchaseDataList.size(); ++i)
                            {
                                String purchaseData = purchaseDataList.get(i);

                                try
                                {
                                    JSONObject jo = new JSONObject(purchaseData);
                                    String sku = jo.getString("productId");
                                    String orderId = jo.getString("orderId");
                                    String purchaseToken = jo.getString("purchaseToken");

                                    IapNotifyData notifyMsg = new IapNotifyData();
                                    notifyMsg.ident = sku.toUpperCase();
                                    notifyMsg.cancel = false;
                                    notifyMsg.error = false;
                                    notifyMsg.refresh = false;

                                    try
                                    {
                                        byte[] tokend = purchaseToken.getBytes("UTF-8");
                                        byte[] purchaseid = orderId.getBytes("UTF-8");
                                        byte[] receiptd = new byte[tokend.length+purchaseid.length+2];
                                        receiptd[0] =  (byte)(tokend.length & 0xff);
                                        receiptd[1] =  (byte)(tokend.length / 256);
                                        System.arraycopy(tokend, 0, receiptd, 2, tokend.length);
                                        System.arraycopy(purchaseid, 0, receiptd, 2+tokend.length, purchaseid.length);

                                        notifyMsg.receipt = receiptd;
                                        notifyMsg.store = "google";
                                    }
                                    catch (java.io.UnsupportedEncodingException e) {}

                                    notify.func(notifyMsg);
                                }
                                catch (JSONException e) { }
                            }
                        }
                    } catch (RemoteException e) {
                    }
                }
                while (continuationToken != null);

                // Sent even when every page failed, so the caller learns the refresh is over in
                // all cases.
                IapNotifyData notifyMsg = new IapNotifyData();
                notifyMsg.ident = "";
                notifyMsg.refresh = true;
                notifyMsg.error = false;
                notify.func(notifyMsg);
            }
        };
        r.run();
    }

	/**
	 * Must be set before any result arrives or any refresh runs, since every notification path
	 * calls it directly.
	 */
	private NotifyFunction notify = null;
    public void SetNotify(NotifyFunction fxn)
    {
		notify = fxn;
    }

}
