/*
 * Wraps an optional PaymentService behind static calls. With no service installed, queries return
 * false, 0 or null, and calls that take a callback invoke its onFail instead, so callers need no
 * null checks of their own.
 */
package com.obletra.shatteredpixeldungeon.services.payment;

public class Payment {

	public static PaymentService service = null;

	public static boolean supportsPayment(){
		return service != null;
	}

	public static boolean isTierPending( int tier ){
		if (!supportsPayment()) return false;
		return service.getPurchaseState(tier) == PaymentService.PurchaseState.PENDING;
	}

	public static boolean isTierUnlocked( int tier ){
		if (!supportsPayment()) return false;
		return service.getPurchaseState(tier) == PaymentService.PurchaseState.PURCHASED;
	}

	/**
	 * Checks tiers 3, 2 and 1 in that order and returns the first one purchased, which is the
	 * highest. For example, with tiers 1 and 2 purchased it returns 2; with none purchased it
	 * returns 0.
	 */
	public static int getHighestTierUnlocked(){
		for (int i = 3; i > 0; i--)
			if (isTierUnlocked(i))
				return i;
		return 0;
	}

	/**
	 * Without a service, a non-null callback fails at once; otherwise only the callback is passed
	 * to the service.
	 */
	public static void updatePurchaseStates( boolean canUseNetwork, PaymentService.RefreshCallback callback ){
		if (!supportsPayment()){
			if (callback != null) {
				callback.onFail();
			}
		} else {
			service.updatePurchaseStates(callback);
		}

	}

	public static boolean areSKUsLoaded(){
		if (!supportsPayment()){
			return false;
		} else {
			return service.areSKUsLoaded();
		}
	}

	public static void loadSKUDetails( PaymentService.RefreshCallback callback ){
		if (!supportsPayment()){
			if (callback != null) {
				callback.onFail();
			}
		} else {
			service.loadSKUDetails(callback);
		}

	}

	public static boolean isIAPSupported(){
		return supportsPayment() && service.supportsIAP();
	}

	/**
	 * Returns null until SKU details have been loaded, so callers must handle a missing price.
	 */
	public static String getTierPrice( int tier ){
		if (!supportsPayment() || !areSKUsLoaded()) {
			return null;
		}
		return service.getTierPrice(tier);
	}

	public static void initiatePurchase( int tier, PaymentService.RefreshCallback callback ){
		if (!supportsPayment()){
			if (callback != null) {
				callback.onFail();
			}
		} else {
			service.initiatePurchase(tier, callback);
		}
	}

}
