/*
 * Gives the GestPay settings their own configuration-scope store, named by the plug-in qualifier.
 */
package com.pelladex.gestpay.gestpayprovider.preferences;

import com.pelladex.ebay.utils.ProviderPreferences;

public class GestpayPreferences extends ProviderPreferences {

	public GestpayPreferences() {
		super("com.pelladex.gestpay.gestpayprovider");
	}
}
