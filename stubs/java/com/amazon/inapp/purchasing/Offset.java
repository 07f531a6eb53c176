/*
 * Stand-in for Amazon in-app purchasing (v1): a billing service, not rebuilt. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

public class Offset
{
	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String value;

	private Offset(String value) { this.value = value; }

	public static Offset fromString(String value) { return new Offset(value); }

	@Override
	public String toString() { return value; }
}
