/*
 * A single constant naming the manager kind that getManager hands out.
 */
package com.pelladex.ebay.main;

/**
 * Tipi di gestore forniti da {@link EbayActivator#getManager(ManagerType, Class)}
 */
public enum ManagerType {
	ORDERS
}
