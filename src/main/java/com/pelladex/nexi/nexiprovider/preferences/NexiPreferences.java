/*
 * Gives the Nexi settings their own configuration-scope store, named by the plug-in qualifier.
 */
package com.pelladex.nexi.nexiprovider.preferences;

import com.pelladex.ebay.utils.ProviderPreferences;

public class NexiPreferences extends ProviderPreferences {

	public NexiPreferences() {
		super("com.pelladex.nexi.nexiprovider");
	}
}
