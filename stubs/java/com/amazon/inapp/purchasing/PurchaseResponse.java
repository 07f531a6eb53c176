/*
 * Stand-in for Amazon in-app purchasing (v1): a billing service, not rebuilt. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse
{
	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

	private final String requestId;
	private final String userId;
	private final PurchaseRequestStatus status;

	PurchaseResponse(String requestId, String userId, PurchaseRequestStatus status)
	{
		this.requestId = requestId;
		this.userId = userId;
		this.status = status;
	}

	public String getRequestId() { return requestId; }
	public String getUserId() { return userId; }
	public PurchaseRequestStatus getPurchaseRequestStatus() { return status; }
	/** The stand-in never sells, so no purchase carries a receipt. */
	public Receipt getReceipt() { return null; }
}
