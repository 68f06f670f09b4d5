/*
 * Checked exception carrying the operator-facing message, optionally wrapping the cause; managers
 * throw it for unreadable input or provider errors.
 */
package com.pelladex.ebay.exception;

/**
 * Errore applicativo, con il messaggio da mostrare all'operatore
 */
public class AEbayException extends Exception {
	private static final long serialVersionUID = 1L;

	public AEbayException(String message) {
		super(message);
	}

	public AEbayException(String message, Throwable cause) {
		super(message, cause);
	}
}
