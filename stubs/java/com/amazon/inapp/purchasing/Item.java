/*
 * Stand-in for Amazon in-app purchasing (v1): a billing service, not rebuilt. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

public class Item
{
	public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

	private final String price, title, description;
	private final ItemType type;

	Item(ItemType type, String price, String title, String description)
	{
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
