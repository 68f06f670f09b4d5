/*
 * Base class for each provider's settings: a subclass passes its plug-in qualifier, and getService
 * hands back a configuration-scope store for it. Each new instance opens a fresh store over that
 * node.
 */
package com.pelladex.ebay.utils;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Preferenze persistenti di un fornitore di pagamenti, qualificate dal nome del suo plug-in
 */
public class ProviderPreferences {
	private final ScopedPreferenceStore service;

	protected ProviderPreferences(String qualifier) {
		this.service = new ScopedPreferenceStore(ConfigurationScope.INSTANCE, qualifier);
	}

	public ScopedPreferenceStore getService() {
		return service;
	}
}
