/*
 * Declares the contract for a platform purchase backend and holds the per-tier purchase states
 * that subclasses update. The constructor sets tiers 1 to 3 to NOT_PURCHASED. Each SKU, including
 * the upgrade SKUs, maps to the tier it grants. Asynchronous operations report back through
 * RefreshCallback.
 */
package com.obletra.shatteredpixeldungeon.services.payment;

import java.util.HashMap;

public abstract class PaymentService {

	public static enum PurchaseState {
		NOT_PURCHASED,
		PENDING,
		PURCHASED
	}

	protected static final int HIGHEST_TIER = 3;

	protected static final String SKU_SILV = "donation_silver";
	protected static final String SKU_GOLD = "donation_gold";
	
	protected static final String SKU_GOLD_FROM_SILV = "upgrade_donation_gold_from_silver";
	
	protected static final String SKU_SHATT = "donation_shattered";
	protected static final String SKU_SHATT_FROM_SILV = "upgrade_donation_shattered_from_silver";
	protected static final String SKU_SHATT_FROM_GOLD = "upgrade_donation_shattered_from_gold";

	/**
	 * Upgrade SKUs map to the tier they reach, so two SKUs lead to tier 2 and three lead to tier
	 * 3.
	 */
	protected static final HashMap<String, Integer> skuTiers = new HashMap<>();
	static {
		skuTiers.put(SKU_SILV, 1);
		skuTiers.put(SKU_GOLD, 2);
		skuTiers.put(SKU_GOLD_FROM_SILV, 2);
		skuTiers.put(SKU_SHATT, 3);
		skuTiers.put(SKU_SHATT_FROM_SILV, 3);
		skuTiers.put(SKU_SHATT_FROM_GOLD, 3);
	}
	
	/**
	 * tierStates already exists here, since Java runs field initializers before the constructor
	 * body.
	 */
	public PaymentService(){
		clearTierStates();
	}
	
	protected final HashMap<Integer, PurchaseState> tierStates = new HashMap<>();
	
	protected void clearTierStates(){
		tierStates.put(1, PurchaseState.NOT_PURCHASED);
		tierStates.put(2, PurchaseState.NOT_PURCHASED);
		tierStates.put(3, PurchaseState.NOT_PURCHASED);
	}
	
	/**
	 * Tiers not in the map, such as 0 or 4, report NOT_PURCHASED instead of null.
	 */
	public PurchaseState getPurchaseState(int tier){
		if (!tierStates.containsKey(tier)){
			return PurchaseState.NOT_PURCHASED;
		} else {
			return tierStates.get(tier);
		}
	}
	
	public abstract void updatePurchaseStates(RefreshCallback callback);
	
	public abstract boolean areSKUsLoaded();
	
	public abstract void loadSKUDetails(RefreshCallback callback);

	public abstract boolean supportsIAP();
	
	public abstract String getTierPrice(int tier);

	public abstract void initiatePurchase(int tier, RefreshCallback callback);
	
	public static abstract class RefreshCallback {
		public abstract void onSuccess();
		public abstract void onFail();
	}
	
}
