/*
 * Gives the Braintree settings their own configuration-scope store, named by the plug-in
 * qualifier.
 */
package com.pelladex.braintree.braintreeprovider.preferences;

import com.pelladex.ebay.utils.ProviderPreferences;

public class BraintreePreferences extends ProviderPreferences {

	public BraintreePreferences() {
		super("com.pelladex.braintree.braintreeprovider");
	}
}
