/*
 * Gives the PayPal settings their own configuration-scope store, named by the plug-in qualifier.
 */
package com.pelladex.paypal.paypalprovider.preferences;

import com.pelladex.ebay.utils.ProviderPreferences;

public class PaypalPreferences extends ProviderPreferences {

	public PaypalPreferences() {
		super("com.pelladex.paypal.paypalprovider");
	}
}
