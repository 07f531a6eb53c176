/*
 * Keeps a local catalogue of in-app products keyed by identifier and returns their title, price or
 * description. The store operations (start, shutdown, purchase, refresh, notify) only log and
 * change no state.
 */
package com.privelio.rabbit;

import android.app.Activity;
import android.util.Log;

import java.util.Hashtable;

public class RabbitIAPManager
{
	private static final String TAG = "Examplesoft-IAP";

	public static class IapNotifyData
	{
		boolean refresh;
		boolean error;
		boolean cancel;
		String store;
		String ident;
		byte[] receipt;
	};

	public interface NotifyFunction
	{
		public void func(IapNotifyData data);
	};

	public enum Elements
	{
		TITLE,
		PRICE,
		DESC
	};
	
	private class IapProduct
	{
		public String title;
		public String price;
		public String description;
	};

	/**
	 * Maps identifier to IapProduct; entries are added only through AddProduct.
	 */
	private Hashtable products;
	private String lookupURL;

    public RabbitIAPManager(Activity activity)
    {
		super();
		products = new Hashtable();
		lookupURL = null;
    }

    public void Start(RabbitActivity activity)
    {
		Log.v(TAG, "Start.");
    }

    public void Shutdown()
    {
		Log.v(TAG, "Shutdown.");
    }

	public boolean HasProduct(String ident)
	{
		return products.containsKey(ident);
	}

	public void AddProduct(String ident, String title, String price, String description)
	{
		// An identifier already present keeps its first entry; a repeated AddProduct is ignored.
		if (!HasProduct(ident))
		{
			IapProduct p = new IapProduct();
			p.title = title;
			p.price = price;
			p.description = description;
			products.put(ident, p);
		}
	}

	public void RemoveProduct(String ident)
	{
		if (HasProduct(ident))
		{
			products.remove(ident);
		}
	}

	public String GetElement(String ident, Elements elem)
	{
		String r = null;
		// A null or empty identifier returns null without lookup; an unknown one requests a
		// refresh, which only logs, and also returns null.
		if (ident != null && ident.length() != 0)
		{
			if (HasProduct(ident))
			{
				switch (elem)
				{
				case TITLE:
					r = ((IapProduct)products.get((Object)ident)).title;
					break;
				case PRICE:
					r = ((IapProduct)products.get((Object)ident)).price;
					break;
				case DESC:
					r = ((IapProduct)products.get((Object)ident)).description;
					break;
				}
			}
			else
			{
				RefreshPurchase(ident);
			}
		}

		return r;
	}

	public void Purchase(String ident)
	{
		Log.v(TAG, "Purchase: " + ident);
	}

	public void RefreshUser()
	{
		Log.v(TAG, "RefreshUser: ");
	}

	public void RefreshPurchase(String ident)
	{
		Log.v(TAG, "RefreshPurchase: " + ident);
	}

	public void RefreshPurchases()
	{
		Log.v(TAG, "RefreshPurchases: ");
	}

	public void SetNotify(NotifyFunction fxn)
	{
		// The callback is not stored, so it is never invoked.
		Log.v(TAG, "SetNotify: ");
	}

	public void SetLookUpURL(String url)
	{
		// Only stored here and returned by LookUpURL.
		this.lookupURL = url;
	}

	public String LookUpURL()
	{
		return this.lookupURL;
	}
};
