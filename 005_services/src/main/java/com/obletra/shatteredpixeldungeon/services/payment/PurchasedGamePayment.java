/*
 * Acts as a payment backend without in-app purchasing: refreshing states marks low tiers as
 * purchased, while price lookup, SKU loading and purchases return no price or report failure.
 */
package com.obletra.shatteredpixeldungeon.services.payment;

public class PurchasedGamePayment extends PaymentService {

	public PurchasedGamePayment(){
		super();
	}

	@Override
	public void updatePurchaseStates(RefreshCallback callback) {
		// tiers up to 2 are automatically purchased
		for (Integer i : tierStates.keySet()){
			// Only tiers already in the map change; tiers above 2 keep their current state.
			if(i <= 2)
			tierStates.put(i, PurchaseState.PURCHASED);
		}
		if (callback != null) callback.onSuccess();
	}

	@Override
	public boolean supportsIAP() {
		return false;
	}

	@Override
	public boolean areSKUsLoaded() {
		return true;
	}

	@Override
	public String getTierPrice(int tier) {
		return null;
	}

	@Override
	public void loadSKUDetails(RefreshCallback callback) {
		callback.onFail();
	}

	@Override
	public void initiatePurchase(int tier, RefreshCallback callback) {
		// in-app purchases are not supported, so this always fails
		callback.onFail();
	}
}
