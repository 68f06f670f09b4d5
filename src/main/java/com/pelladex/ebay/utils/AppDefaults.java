/*
 * Holds the shared amount format: thousands grouping and two decimals with Italian symbols, so
 * 1234.5 prints as 1.234,50.
 */
package com.pelladex.ebay.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class AppDefaults {
	/**
	 * Formato degli importi: italiano, due decimali
	 */
	public static final DecimalFormat PRICE_FORMATTER = new DecimalFormat("#,##0.00",
			DecimalFormatSymbols.getInstance(Locale.ITALY));

	private AppDefaults() {
	}
}
