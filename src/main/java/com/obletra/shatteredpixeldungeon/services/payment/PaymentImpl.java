/*
 * Holds one shared PurchasedGamePayment instance, created when the class loads, and hands it out
 * statically.
 */
package com.obletra.shatteredpixeldungeon.services.payment;

public class PaymentImpl {
	
	private static PaymentService billing =
			new PurchasedGamePayment();
	
	public static PaymentService getPaymentService(){
		return billing;
	}

	public static boolean supportsPayment() {
		return true;
	}

}
