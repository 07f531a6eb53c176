/*
 * Connects the Amazon Appstore purchasing SDK to RabbitIAPManager. The public methods only start
 * asynchronous PurchasingManager requests; the observer registered in the constructor receives
 * each response and passes it to an AsyncTask, which records products through AddProduct, tracks
 * the user id and reports outcomes to the NotifyFunction as IapNotifyData. Two pieces of state tie
 * the steps together: mUsername, set from the user id response and used to pick the preferences
 * file and to filter purchase updates, and purchaseRequests, which maps request ids to skus
 * between Purchase and its response. SetNotify must be called before item data or purchase update
 * responses arrive, because those paths call notify directly.
 */
package com.privelio.rabbit;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class AmazonIAPManager extends RabbitIAPManager {
	
	private static final String TAG = "Privelio-IAP-Amazon";
	/**
	 * Preferences key for the purchase-updates offset; RefreshPurchases reads it and falls back to
	 * Offset.BEGINNING when it is absent.
	 */
	private static final String OFFSET = "offset";
	
	/**
	 * Amazon user id from the last successful user id response; null until one arrives.
	 */
	private String mUsername = null;
	private Activity rabbitActivity = null;
	/**
	 * Static, so each new manager replaces it; the constructor registers the new instance with
	 * PurchasingManager.
	 */
	private static AmazonObserver amazonObserver = null;

	protected NotifyFunction notify = null;
	
	/**
	 * From registration on, SDK responses are handled by this instance's observer and tasks.
	 */
	public AmazonIAPManager(Activity rabbit) {
		super(rabbit);

		rabbitActivity = rabbit;
		amazonObserver = new AmazonObserver(rabbitActivity);
		
		PurchasingManager.registerObserver(amazonObserver);
	}

	@Override
	public void SetNotify(NotifyFunction fxn) {
		notify = fxn;
	}
	
	/**
	 * Static map from request id to sku, filled by Purchase and emptied entry by entry as purchase
	 * responses arrive.
	 */
	private static Hashtable purchaseRequests = new Hashtable();
	
	@Override
	public void Purchase(String ident) {
		// The id comes back at once; the outcome arrives later through onPurchaseResponse and
		// PurchaseAsyncTask.
		String requestId = PurchasingManager.initiatePurchaseRequest(ident);
		purchaseRequests.put(requestId, ident);
	}

	@Override
	public void RefreshUser() {
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void RefreshPurchase(String ident) {
		// The item data request takes a set of skus, so a one-element set fetches just this item;
		// a successful answer adds the product and sends a refresh notice.
		Set<String> h = new HashSet<String>();
		h.add(ident);
		PurchasingManager.initiateItemDataRequest(h);
	}
	
	@Override
	public void RefreshPurchases() {
		// Resumes from the offset stored for the current user, or from the beginning when none is
		// saved.
		PurchasingManager.initiatePurchaseUpdatesRequest(
				Offset.fromString(getSharedPreferencesForCurrentUser()
								.getString(OFFSET, Offset.BEGINNING.toString())));
	}
	
	public SharedPreferences getSharedPreferencesForCurrentUser() {
		// One preferences file per Amazon user, named by mUsername; mode 0 is MODE_PRIVATE.
		SharedPreferences settings = rabbitActivity.getSharedPreferences(mUsername,0);
		return settings;
	}
	
	/**
	 * Each callback only starts a new AsyncTask, so response handling runs on a background thread
	 * instead of the callback's thread.
	 */
	private class AmazonObserver extends BasePurchasingObserver {
		public AmazonObserver(Activity activity) {
			super(activity);
			rabbitActivity = activity;
		}

		@Override
		public void onSdkAvailable(final boolean isSandboxMode) {
			// Requests the user id as soon as the SDK is ready, so mUsername can be set before
			// purchase updates are compared against it.
			PurchasingManager.initiateGetUserIdRequest();
		}

		@Override
		public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
			new GetUserIdAsyncTask().execute(getUserIdResponse);
		}

		@Override
		public void onItemDataResponse(ItemDataResponse itemDataResponse) {
			new ItemDataAsyncTask().execute(itemDataResponse);
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
			new PurchaseAsyncTask().execute(purchaseResponse);
		}

		@Override
		public void onPurchaseUpdatesResponse(
				PurchaseUpdatesResponse purchaseUpdatesResponse) {
			new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
		}
		
		private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {
			@Override
			protected Boolean doInBackground(GetUserIdResponse... params) {
				Boolean result = false;
				GetUserIdResponse getUserIdResponse = params[0];
				// Only a successful response replaces mUsername; a failed one leaves the previous
				// value in place.
				if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
					result = true;
					mUsername = getUserIdResponse.getUserId();
				}
				return result;
			}
		}
		
		private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {
			@Override
			protected Void doInBackground(ItemDataResponse... params) {
				ItemDataResponse itemDataResponse = params[0];
				switch (itemDataResponse.getItemDataRequestStatus()) {
				// Unavailable skus are only logged; they get neither AddProduct nor a notice.
				case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
					// Skus that you can not purchased through the
					// Appstore will be received here.
					for (String unavailableSku : itemDataResponse.getUnavailableSkus()) {
						Log.v(TAG, "Unavailable SKU:" + unavailableSku);
					}
					break;
				case SUCCESSFUL:
					final Map<String, Item> itemData = itemDataResponse.getItemData();
					for (String sku : itemData.keySet()) {
						Item i = itemData.get(sku);
						// Each returned sku is added to the product list, then announced with
						// refresh set and the sku as ident.
						AddProduct(sku, i.getTitle(), i.getPrice(), i.getDescription());
						IapNotifyData notifyMsg = new IapNotifyData();
						notifyMsg.ident = sku;
						notifyMsg.cancel = false;
						notifyMsg.error = false;
						notifyMsg.refresh = true;
						Log.v(TAG, "ItemDataAsyncTask: SUCCESSFUL " + sku);
						notify.func(notifyMsg);
					}
					break;
				
				default:
					break;
				}
				return null;
			}
		}
		
		private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
			@Override
			protected Boolean doInBackground(PurchaseResponse... params) {
				PurchaseResponse purchaseResponse = params[0];
				String requestSku = null;
				String requestId = purchaseResponse.getRequestId();

				// Removing the mapping keeps the table from growing; an unknown request id leaves
				// requestSku null, which silences the ALREADY_ENTITLED and FAILED notices.
				if (purchaseRequests.containsKey(requestId)) {
					requestSku = (String)purchaseRequests.get(requestId);
					purchaseRequests.remove(requestId);
				}
				IapNotifyData notifyMsg = new IapNotifyData();
				notifyMsg.cancel = false;
				notifyMsg.error = false;
				notifyMsg.refresh = false;
				switch(purchaseResponse.getPurchaseRequestStatus()) {
				case SUCCESSFUL:
					// Grant entitlement to the user and fulfill the purchase. 
					Receipt receipt = purchaseResponse.getReceipt();
					final String sku = receipt.getSku();
					notifyMsg.ident = sku;
					// UTF-8 is a charset every Java platform must support, so the catch is not
					// expected to run; if it did, receipt and store would stay unset.
					try {
						// Receipt blob: two-byte little-endian token length, token bytes, then
						// user id bytes. A 300-byte token gives receiptd[0] = 300 & 0xFF = 44,
						// receiptd[1] = 300 / 256 = 1, the token at 2 to 301 and the user id from
						// 302; only the low 16 bits of the length are kept.
						byte[] tokend = receipt.getPurchaseToken().getBytes("UTF-8");
						byte[] userid = purchaseResponse.getUserId().getBytes("UTF-8");
						final byte[] receiptd = new byte[tokend.length + userid.length + 2];
						receiptd[0] = (byte) (tokend.length & 0xFF);
						receiptd[1] = (byte) (tokend.length / 256);
						System.arraycopy(tokend, 0, receiptd, 2, tokend.length);
						System.arraycopy(userid, 0, receiptd, tokend.length+2, userid.length);
						notifyMsg.receipt = receiptd;
						notifyMsg.store = "amazon";
					} catch(UnsupportedEncodingException e) {
					}
					// Only ENTITLED and CONSUMABLE items notify and return true; any other item
					// type returns false with no notice.
					switch (receipt.getItemType()) {
					case ENTITLED:
					case CONSUMABLE:
						if (notify != null) {
							notify.func(notifyMsg);
						}
						return true;
					default:
						return false;
					}
				// Reported as a success for the sku saved at Purchase time, without a receipt or
				// store.
				case ALREADY_ENTITLED:
					if (notify != null && requestSku != null) {
						notifyMsg.ident = requestSku;
						notify.func(notifyMsg);
					}
					return true;
				// A failure is sent as cancel; statuses not listed here fall through to return
				// false with no notice.
				case FAILED:
					if (notify != null && requestSku != null) {
						Log.v(TAG, "FAILED: " + requestSku);
						notifyMsg.ident = requestSku;
						notifyMsg.cancel = true;
						notify.func(notifyMsg);
					}
					break;
				}
				
				return false;
			}
		}
		
		private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
			@Override
			protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
				Boolean result = false;
				PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
				
				// Verify that the userId contained in the PurchaseUpdates object matches the
				// userId returned in a previous GetUserIdResponse.
				if (!purchaseUpdatesResponse.getUserId().equals(mUsername)) {
					// disregard PurchaseUpdatesResponse
				} else {
					// Handle any skus that have been revoked.
					for (String sku : purchaseUpdatesResponse.getRevokedSkus()) {
						// Revoked skus are only logged; nothing is sent to notify for them.
						Log.v(TAG, "Revoked Sku:" + sku);
					}
				
					switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
					case SUCCESSFUL:
						for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
							String sku = receipt.getSku();
							IapNotifyData notifyMsg = new IapNotifyData();
							notifyMsg.ident = sku;
							notifyMsg.cancel = false;
							notifyMsg.error = false;
							notifyMsg.refresh = false;
							try {
								byte[] tokend = receipt.getPurchaseToken().getBytes("UTF-8");
								byte[] userid = purchaseUpdatesResponse.getUserId().getBytes("UTF-8");
								final byte[] receiptd = new byte[tokend.length + userid.length + 2];
								// Same receipt layout as in PurchaseAsyncTask: two-byte length,
								// token, user id.
								receiptd[0] = (byte) (tokend.length & 0xFF);
								receiptd[1] = (byte) (tokend.length / 256);
								System.arraycopy(tokend, 0, receiptd, 2, tokend.length);
								System.arraycopy(userid, 0, receiptd, tokend.length+2, userid.length);
								notifyMsg.receipt = receiptd;
								notifyMsg.store = "amazon";
							} catch(UnsupportedEncodingException e) {
							}
							switch (receipt.getItemType()) {
							case ENTITLED:
							case CONSUMABLE:
								notify.func(notifyMsg);
								break;
							}
						}
						// While more pages remain, the next one is requested from the returned
						// offset; only the last page ends with a refresh notice whose ident is
						// empty, marking the end of the full list.
						Offset newOffset = purchaseUpdatesResponse.getOffset();
						if (purchaseUpdatesResponse.isMore()) {
							PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
						} else {
							IapNotifyData notifyMsg = new IapNotifyData();
							notifyMsg.ident = "";
							notifyMsg.cancel = false;
							notifyMsg.error = false;
							notifyMsg.refresh = true;
							notify.func(notifyMsg);
						}
						result = true;
						break;
					// A failed request sends cancel and refresh with an empty ident, and result
					// stays false.
					case FAILED:
						IapNotifyData notifyMsg = new IapNotifyData();
						notifyMsg.ident = "";
						notifyMsg.cancel = true;
						notifyMsg.error = false;
						notifyMsg.refresh = true;
						notify.func(notifyMsg);
						break;
					}
				}
				// True only when the status was SUCCESSFUL and the user id matched mUsername.
				return result;
			}
		}
	}
}
