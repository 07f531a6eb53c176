/*
 * Stand-in for Amazon in-app purchasing (v1): a billing service, not rebuilt. See PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final String userId;
	private final List<Receipt> receipts;
	private final Offset offset;

	PurchaseUpdatesResponse(String userId, List<Receipt> receipts, Offset offset)
	{
		this.userId = userId;
		this.receipts = receipts;
		this.offset = offset;
	}

	/**
	 * This stub always returns SUCCESSFUL; the real store can also report FAILED.
	 */
	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return PurchaseUpdatesRequestStatus.SUCCESSFUL; }
	public String getUserId() { return userId; }
	public List<Receipt> getReceipts() { return receipts; }
	public Set<String> getRevokedSkus() { return Collections.emptySet(); }
	public Offset getOffset() { return offset; }
	public boolean isMore() { return false; }
}
