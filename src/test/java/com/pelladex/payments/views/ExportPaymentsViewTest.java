/*
 * Tests the payment export view end to end. Each test builds a fresh PAGAMENTI database and
 * known-good dialog input, then calls export, which starts the program, ticks providers, sets the
 * two date pickers and clicks the export button. Each test then checks the dialogs shown and the
 * rows left in PAGAMENTI.PAYMENTS. GestPay data comes from CSV files written into a temporary
 * folder made for each test, and tests edit the shared input map before calling export.
 */
package com.pelladex.payments.views;

import static com.pelladex.payments.TestSupport.click;
import static com.pelladex.payments.TestSupport.controls;
import static com.pelladex.payments.TestSupport.createDatabase;
import static com.pelladex.payments.TestSupport.goodInput;
import static com.pelladex.payments.TestSupport.openView;
import static com.pelladex.payments.TestSupport.rows;
import static com.pelladex.payments.TestSupport.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportPaymentsViewTest {
	/**
	 * The ORDER BY keeps the rows() comparisons deterministic: sources sort alphabetically, so
	 * NEXI rows come before PAYPAL rows, and each source's rows come in date order.
	 */
	private static final String PAYMENTS = "SELECT SOURCE, TRANSACTION_ID, PAYMENT_DATE, AMOUNT, FEE, CURRENCY, BATCH_ID"
			+ " FROM PAGAMENTI.PAYMENTS ORDER BY SOURCE, PAYMENT_DATE";

	/**
	 * JUnit gives each test a new empty folder, so GestPay files from one test never reach
	 * another; goodInput is handed this folder.
	 */
	@TempDir
	Path gestpayDir;
	/**
	 * export passes this map to start each time, so any entry a test changes must be put before
	 * the export call it should affect.
	 */
	Map<String, String> input;

	@BeforeEach
	void startProgram() throws Exception {
		createDatabase("PAGAMENTI");
		input = goodInput("Sede", gestpayDir);
	}

	/**
	 * Starts the program with the dialog's input, then exports from the ticked providers for the days, from
	 * {year, month, day} to {year, month, day}
	 * 
	 * @return the message dialogs shown
	 */
	private List<String> export(List<String> providers, int[] from, int[] to) throws Exception {
		// Starting must show no dialog; otherwise the export checks would run against a program
		// that failed to start.
		assertEquals(List.of(), start(input));
		Shell shell = openView();
		for (Button b : controls(shell, Button.class)) {
			// Every provider checkbox is set, so providers not listed are unticked; substring(18)
			// drops the 18-character prefix "Esportare dati da " and leaves the provider name.
			if (b.getText().startsWith("Esportare dati da ")) {
				b.setSelection(providers.contains(b.getText().substring(18)));
			}
		}
		List<DateTime> dates = controls(shell, DateTime.class);
		// SWT DateTime months are zero-based, so November (11) is set as 10; the first picker
		// found is taken as the start date and the second as the end date.
		dates.get(0).setDate(from[0], from[1] - 1, from[2]);
		dates.get(1).setDate(to[0], to[1] - 1, to[2]);
		List<String> shown = click(shell, "Esportazione dati");
		// Disposing the shell lets a second export in the same test open a fresh view.
		shell.dispose();
		return shown;
	}

	private static final int[] NOV_1 = { 2026, 11, 1 };
	private static final int[] NOV_30 = { 2026, 11, 30 };
	private static final String DONE = "Fine: Importazione dei dati a sistema terminata correttamente";

	@Test
	void gestpayFilesAreStoredOnceInTheAccountingLibrary() throws Exception {
		input.put("libraryText", "DATI");
		input.put("library2Text", "PAGAMENTI");
		input.put("bGestpayTestEnv", "true");
		// These rows test both day boundaries: 9 November 23:59:59 and 13 November 00:00:00 fall
		// outside the days 10 to 12, while 12 November 23:59:59 is kept, so the whole end day is
		// exported; the blank line is skipped.
		Files.writeString(gestpayDir.resolve("gestpay1.csv"),
				"2026-11-09 23:59:59,GP-1,10.00,EUR\n2026-11-10 00:00:00,GP-2,10.00,EUR\n");
		Files.writeString(gestpayDir.resolve("gestpay2.csv"),
				"2026-11-12 23:59:59,GP-3,33.33,EUR\n\n2026-11-13 00:00:00,GP-4,5.00,EUR\n");
		assertEquals(List.of(DONE), export(List.of("Gestpay"), new int[] { 2026, 11, 10 }, new int[] { 2026, 11, 12 }));
		List<String> stored = List.of("GESTPAY GP-2 2026-11-10 00:00:00 10.00 0.15 EUR null",
				"GESTPAY GP-3 2026-11-12 23:59:59 33.33 0.50 EUR null");
		assertEquals(stored, rows(PAYMENTS));
		// With the test environment on, the imported files stay in the folder.
		assertTrue(Files.exists(gestpayDir.resolve("gestpay1.csv")));

		input.put("bGestpayTestEnv", "false");
		assertEquals(List.of(DONE), export(List.of("Gestpay"), new int[] { 2026, 11, 10 }, new int[] { 2026, 11, 12 }));
		// The same two rows remain after the second run, so transactions already stored are not
		// inserted again; with the test environment off, the files are removed.
		assertEquals(stored, rows(PAYMENTS));
		assertEquals(0, Files.list(gestpayDir).count());
	}

	@Test
	void aWrongGestpayLineStoresNothing() throws Exception {
		// The second line has another date format and only two fields, so the whole import fails:
		// even the valid first line is not stored, and the file is kept.
		Files.writeString(gestpayDir.resolve("gestpay.csv"), "2026-11-10 10:00:00,GP-1,10.00,EUR\n10/11/2026,GP-2\n");
		List<String> shown = export(List.of("Gestpay"), NOV_1, NOV_30);
		assertEquals(1, shown.size());
		assertTrue(shown.get(0).startsWith("Errore!: ") && shown.get(0).contains("Riga GestPay non valida"), shown.get(0));
		assertEquals(List.of(), rows(PAYMENTS));
		assertTrue(Files.exists(gestpayDir.resolve("gestpay.csv")));
	}

	@Test
	void paypalAndNexiPaymentsOfTheDaysAreStored() throws Exception {
		assertEquals(List.of(DONE), export(List.of("Paypal", "Nexi"), NOV_1, NOV_30));
		assertEquals(List.of("NEXI ORD-2026-1101 2026-11-03 14:05:00 49.90 null EUR null",
				"NEXI ORD-2026-1102 2026-11-18 10:30:00 120.00 null EUR null",
				"PAYPAL 5TY05013RG002845M 2026-11-02 09:15:00 25.00 1.20 EUR null",
				"PAYPAL 9RL51256XH314203K 2026-11-20 16:40:12 80.50 3.08 EUR null",
				"PAYPAL 1AB23456CD789012E 2026-11-21 08:00:00 -25.00 -1.20 EUR null"), rows(PAYMENTS));
	}

	@Test
	void wrongCredentialsReachTheErrorDialog() throws Exception {
		input.put("tPaypalSignature", "wrong");
		assertEquals(List.of("Errore!: com.pelladex.ebay.exception.AEbayException: PayPal: Security header is not valid"),
				export(List.of("Paypal"), NOV_1, NOV_30));
		// Resetting the input keeps the wrong PayPal signature from also breaking the Nexi run.
		input = goodInput("Sede", gestpayDir);
		input.put("tNexiKey", "wrong");
		assertEquals(List.of("Errore!: com.pelladex.ebay.exception.AEbayException: Nexi: MAC errato"),
				export(List.of("Nexi"), NOV_1, NOV_30));
		assertEquals(List.of(), rows(PAYMENTS));
	}

	@Test
	void braintreePaymentsAndBatchAmountsAreStored() throws Exception {
		assertEquals(List.of(DONE), export(List.of("Braintree"), NOV_1, NOV_30));
		assertEquals(List.of("BRAINTREE bt1n0v01 2026-11-04 20:00:00 60.00 null EUR 2026-11-04_pelladex_a1",
				"BRAINTREE bt1n0v02 2026-11-04 21:30:00 40.00 null EUR 2026-11-04_pelladex_a1",
				"BRAINTREE bt1n0v03 2026-11-19 18:00:00 99.00 null EUR 2026-11-19_pelladex_b2",
				"BRAINTREE bt1n0v04 2026-11-19 19:00:00 -20.00 null EUR 2026-11-19_pelladex_b2"), rows(PAYMENTS));
		// Batch totals add refunds as negatives: 60.00 + 40.00 = 100.00, and 99.00 − 20.00 =
		// 79.00.
		assertEquals(List.of("2026-11-04_pelladex_a1 100.00", "2026-11-19_pelladex_b2 79.00"),
				rows("SELECT BATCH_ID, AMOUNT FROM PAGAMENTI.BATCH_AMOUNTS ORDER BY BATCH_ID"));
	}
}
