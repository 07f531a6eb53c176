/*
 * Stand-in for Amazon in-app purchasing (v1): a billing service, not rebuilt. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

public class Receipt
{
	private final String sku, purchaseToken;
	private final Item.ItemType type;

	Receipt(String sku, Item.ItemType type, String purchaseToken)
	{
		this.sku = sku;
		this.type = type;
		this.purchaseToken = purchaseToken;
	}

	public String getSku() { return sku; }
	public Item.ItemType getItemType() { return type; }
	public String getPurchaseToken() { return purchaseToken; }
}
