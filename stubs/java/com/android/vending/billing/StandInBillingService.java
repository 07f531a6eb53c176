/*
 * Stand-in for the Google Play billing service: a billing service, not rebuilt. It sells the
 * products its owner lists and answers unpaid: nothing is owned and the purchase screen it hands
 * out (BUY_INTENT) ends cancelled. Only a test's own call to setOwned marks an item owned.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub
{
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	static final int OK = 0, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	private int screens; // a request code for each screen: PendingIntents that differ only in extras are one

	public StandInBillingService(Context context)
	{
		this.context = context;
	}

	/** The store's console: lists a product for sale. */
	public void addProduct(String sku, String title, String price, String description) throws JSONException
	{
		products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
				.put("title", title).put("description", description));
	}

	/** A test's own call: marks the item owned, as if it had been paid for. */
	public void setOwned(String sku) throws JSONException
	{
		owned.put(sku, new JSONObject().put("productId", sku).put("orderId", "order." + UUID.randomUUID())
				.put("purchaseToken", UUID.randomUUID().toString()).put("purchaseState", 0));
	}

	/** The purchase screen that BUY_INTENT opens ends cancelled, unpaid; this is its result's data. */
	public static Intent cancelledScreenResult(Intent screen) throws JSONException
	{
		return new Intent().putExtra("RESPONSE_CODE", 1).putExtra("INAPP_PURCHASE_DATA", new JSONObject()
				.put("productId", screen.getStringExtra("sku")).put("orderId", "").put("purchaseToken", "").toString());
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (products.containsKey(sku))
				details.add(products.get(sku).toString());
		Bundle result = response(OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (owned.containsKey(sku))
			return response(ITEM_ALREADY_OWNED);
		if (!products.containsKey(sku))
			return response(ITEM_UNAVAILABLE);
		Intent screen = new Intent(ACTION_PURCHASE).putExtra("sku", sku);
		Bundle result = response(OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, screens++, screen, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (Map.Entry<String, JSONObject> e : owned.entrySet())
		{
			skus.add(e.getKey());
			data.add(e.getValue().toString());
			signatures.add("");
		}
		Bundle result = response(OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Map.Entry<String, JSONObject> e : owned.entrySet())
			if (e.getValue().optString("purchaseToken").equals(purchaseToken))
			{
				owned.remove(e.getKey());
				return OK;
			}
		return ITEM_NOT_OWNED;
	}

	private static Bundle response(int code)
	{
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
