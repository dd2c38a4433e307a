/*
 * Payment backend with no in-app purchases: a refresh marks tiers 1 and 2 purchased, price lookups
 * return null, and SKU loading and purchases fail at once.
 */
package com.obletra.shatteredpixeldungeon.services.payment;

public class PurchasedGamePayment extends PaymentService {

	@Override
	public void updatePurchaseStates(RefreshCallback callback) {
		// Tier 3 keeps whatever state it had. The callback may be null here, unlike in the two
		// methods below that call it unconditionally.
		for (int tier : tierStates.keySet()){
			if (tier <= 2){
				tierStates.put(tier, PurchaseState.PURCHASED);
			}
		}
		if (callback != null) callback.onSuccess();
	}

	@Override
	public boolean areSKUsLoaded() {
		return true;
	}

	@Override
	public void loadSKUDetails(RefreshCallback callback) {
		//services don't support IAP. Fail!
		callback.onFail();
	}

	@Override
	public boolean supportsIAP() {
		return false;
	}
	
	@Override
	public String getTierPrice(int tier) {
		return null;
	}

	@Override
	public void initiatePurchase(int tier, final RefreshCallback callback) {
		//services don't support IAP. Fail!
		callback.onFail();
	}
	
}
