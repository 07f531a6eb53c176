/*
 * Stand-in for Amazon in-app purchasing (v1): a billing service, not rebuilt. It answers each
 * request asynchronously on the main thread, as the store does: SDK available, then a user id;
 * item data from the products its owner lists (unknown skus unavailable); a purchase of an
 * unowned item FAILED (unpaid); purchase updates list owned items only. Only a test's own call to
 * setOwned marks an item owned.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager
{
	private static BasePurchasingObserver observer;
	private static final String userId = "user." + UUID.randomUUID();
	private static final Map<String, Item> products = new LinkedHashMap<String, Item>();
	private static final Map<String, Receipt> owned = new LinkedHashMap<String, Receipt>();

	/** The store's console: lists a product for sale. */
	public static void addProduct(String sku, Item.ItemType type, String title, String price, String description)
	{
		products.put(sku, new Item(type, price, title, description));
	}

	/** A test's own call: marks the item owned, as if it had been paid for. */
	public static void setOwned(String sku)
	{
		owned.put(sku, new Receipt(sku, products.get(sku).getItemType(), UUID.randomUUID().toString()));
	}

	private static String answer(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
		return UUID.randomUUID().toString();
	}

	public static void registerObserver(final BasePurchasingObserver o)
	{
		observer = o;
		answer(new Runnable() { public void run() { o.onSdkAvailable(true); } });
	}

	public static String initiateGetUserIdRequest()
	{
		return answer(new Runnable() { public void run() {
			observer.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId));
		} });
	}

	public static String initiateItemDataRequest(final Set<String> skus)
	{
		return answer(new Runnable() { public void run() {
			Map<String, Item> data = new HashMap<String, Item>();
			Set<String> unavailable = new HashSet<String>();
			for (String sku : skus)
				if (products.containsKey(sku))
					data.put(sku, products.get(sku));
				else
					unavailable.add(sku);
			observer.onItemDataResponse(new ItemDataResponse(unavailable.isEmpty() ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
					: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, data, unavailable));
		} });
	}

	public static String initiatePurchaseRequest(final String sku)
	{
		final String requestId = UUID.randomUUID().toString();
		new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
			observer.onPurchaseResponse(new PurchaseResponse(requestId, userId, owned.containsKey(sku)
					? PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED : PurchaseResponse.PurchaseRequestStatus.FAILED));
		} });
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset)
	{
		return answer(new Runnable() { public void run() {
			List<Receipt> receipts = new ArrayList<Receipt>(owned.values());
			observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(userId, receipts, Offset.fromString("receipts." + receipts.size())));
		} });
	}
}
