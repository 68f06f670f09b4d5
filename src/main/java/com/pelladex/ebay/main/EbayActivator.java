/*
 * UI plug-in activator that remembers its single instance and registers the find icon. It also
 * builds the order manager from the last AS400 connection saved in configuration-scope
 * preferences.
 */
package com.pelladex.ebay.main;

import com.pelladex.ebay.exception.AEbayException;
import com.pelladex.ebay.order.OrderManager;
import com.pelladex.payments.video.ISharedImages;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.service.prefs.Preferences;

public class EbayActivator extends AbstractUIPlugin {

	/**
	 * Set by the constructor, so getDefault returns null until the platform or a test creates the
	 * activator.
	 */
	private static EbayActivator plugin;

	public EbayActivator() {
		plugin = this;
	}

	public static EbayActivator getDefault() {
		return plugin;
	}

	@Override
	protected void initializeImageRegistry(ImageRegistry reg) {
		reg.put(ISharedImages.IMG_FIND_ID,
				ImageDescriptor.createFromFile(EbayActivator.class, "/" + ISharedImages.IMG_FIND_PATH));
	}

	/**
	 * Restituisce il gestore del tipo indicato per l'ultima connessione AS400 salvata dalla selezione
	 * dell'ambiente di lavoro; ORDERS e' l'unico tipo.
	 */
	public <T> T getManager(ManagerType type, Class<T> managerClass) throws AEbayException {
		Preferences p = ConfigurationScope.INSTANCE.getNode("com.pelladex.ebay.main");
		String last = p.get("prefs.last.connection", "");
		Preferences c = p.node("saved.connections").node(last);
		// Refuses when no connection was ever chosen, or when the chosen one has no saved system
		// name.
		if (last.isEmpty() || c.get("sysname", null) == null) {
			throw new AEbayException("Nessuna connessione AS400 salvata");
		}
		// The type argument is not consulted and the result is always an OrderManager, so
		// managerClass must accept one or cast throws ClassCastException.
		return managerClass.cast(new OrderManager(c.get("sysname", ""), c.get("user", ""), c.get("password", ""),
				c.get("library", ""), c.get("library2", "")));
	}
}
