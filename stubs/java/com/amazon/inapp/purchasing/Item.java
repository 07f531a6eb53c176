/*
 * Stand-in for Amazon in-app purchasing (v1): a billing service, not rebuilt. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

public class Item
{
	public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

	private final String sku, price, title, description;
	private final ItemType type;

	Item(String sku, ItemType type, String price, String title, String description)
	{
		this.sku = sku;
		this.type = type;
		this.price = price;
		this.title = title;
		this.description = description;
	}

	public ItemType getItemType() { return type; }
	public String getPrice() { return price; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
}
