/*
 * Drives the start dialog through TestSupport and checks what it saves and what it refuses. The
 * tests cover saved environments and their reload, one refusal message per missing or bad field,
 * the values Avvia writes into each provider store and into the saved AS400 connection, and
 * removal of an environment. Each test gets a fresh GestPay directory and starts with no saved
 * environments.
 */
package com.pelladex.payments.dialogs;

import static com.pelladex.payments.TestSupport.click;
import static com.pelladex.payments.TestSupport.fill;
import static com.pelladex.payments.TestSupport.goodInput;
import static com.pelladex.payments.TestSupport.openDialog;
import static com.pelladex.payments.TestSupport.start;
import static com.pelladex.payments.TestSupport.widget;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelladex.braintree.braintreeprovider.preferences.BraintreePreferences;
import com.pelladex.gestpay.gestpayprovider.preferences.GestpayPreferences;
import com.pelladex.nexi.nexiprovider.preferences.NexiPreferences;
import com.pelladex.paypal.paypalprovider.preferences.PaypalPreferences;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.prefs.Preferences;

class EnviromentDialogTest {
	@TempDir
	Path gestpayDir;

	@BeforeEach
	void forgetEnvironments() throws Exception {
		// Removes the environments saved by earlier tests, so each test sees only the ones it
		// saves itself.
		ConfigurationScope.INSTANCE.getNode("com.pelladex.ebay.video").removeNode();
	}

	/**
	 * Closing with Cancel still leaves the environment saved, as the listing in the next test
	 * shows.
	 */
	private void saveEnvironment(String description) {
		EnviromentDialog dialog = openDialog();
		fill(dialog, goodInput(description, gestpayDir));
		click(dialog.getShell(), "Cancel");
	}

	@Test
	void savedEnvironmentsAreListedWithTheLastOneUsedFilledIn() {
		saveEnvironment("Filiale");
		saveEnvironment("Negozio/Online");
		Map<String, String> sede = goodInput("Sede", gestpayDir);
		// These values differ from the other two environments, so the reload can be traced to this
		// one.
		sede.put("tPaypalUser", "sede_api1.example.com");
		sede.put("bGestpayTestEnv", "true");
		EnviromentDialog dialog = openDialog();
		fill(dialog, sede);
		click(dialog.getShell(), "Cancel");

		dialog = openDialog();
		Combo description = (Combo) widget(dialog, "descriptionText");
		// The items are sorted before comparing, so the combo's own order is not part of the
		// check.
		assertEquals(List.of("Filiale", "Negozio/Online", "Sede"), List.of(description.getItems()).stream().sorted().toList());
		// The last environment saved is preselected, with its own values.
		assertEquals("Sede", description.getText());
		assertEquals("sede_api1.example.com", ((Text) widget(dialog, "tPaypalUser")).getText());
		assertEquals("1,50", ((Text) widget(dialog, "tGestpayFee")).getText());
		assertTrue(((Button) widget(dialog, "bGestpayTestEnv")).getSelection());

		// Selecting another description refills the fields with that environment's values.
		description.select(description.indexOf("Filiale"));
		assertEquals(goodInput("Filiale", gestpayDir).get("tPaypalUser"), ((Text) widget(dialog, "tPaypalUser")).getText());
		dialog.close();
	}

	@Test
	void missingOrWrongFieldsAreRefused() {
		// Each field's expected text is matched as a substring of the one message shown.
		Map<String, String> refusals = Map.ofEntries(Map.entry("descriptionText", "Descrizione non valida"),
				Map.entry("tGestpayDirectory", "Occorre indicare una directory per GestPay"),
				Map.entry("tPaypalUser", "Utente non indicato"), Map.entry("tPaypalPassword", "Password non indicata"),
				Map.entry("tPaypalSignature", "Firma non indicata"), Map.entry("tBraintreeId", "Id non indicato"),
				Map.entry("tBraintreePrivateKey", "la chiave privata di BrainTree"),
				Map.entry("tBraintreePublicKey", "la chiave pubblica di BrainTree"),
				Map.entry("sysNameText", "Nome sistema non valido"), Map.entry("userIdText", "Utente non valido"),
				Map.entry("passwordText", "Password non valida"), Map.entry("libraryText", "Libreria non valida"));
		EnviromentDialog dialog = openDialog();
		// Every round refills all fields from goodInput, so only the blanked field is wrong,
		// whatever order Map.ofEntries iterates in.
		refusals.forEach((field, message) -> {
			Map<String, String> input = goodInput("Sede", gestpayDir);
			input.put(field, "");
			fill(dialog, input);
			List<String> shown = click(dialog.getShell(), "&Avvia");
			// A refusal shows exactly one message and leaves the dialog open for the next round.
			assertEquals(1, shown.size(), field);
			assertTrue(shown.get(0).contains(message), shown.get(0));
		});
		// A directory path that does not exist is refused with its own message.
		Map<String, String> input = goodInput("Sede", gestpayDir.resolve("manca"));
		fill(dialog, input);
		assertTrue(click(dialog.getShell(), "&Avvia").get(0).contains("non esiste o non è accessibile"));
		input = goodInput("Sede", gestpayDir);
		// A fee that is not a number.
		input.put("tGestpayFee", "uno");
		fill(dialog, input);
		assertTrue(click(dialog.getShell(), "&Avvia").get(0).startsWith("Numero non corretto"));
		dialog.close();
	}

	@Test
	void avviaWritesEachProviderStoreAndTheConnection() {
		Map<String, String> input = goodInput("Sede", gestpayDir);
		input.put("tNexiId", "ALIAS_NEXI");
		input.put("bNexiTestEnv", "true");
		input.put("library2Text", "CONTAB");
		// An accepted start shows no message dialogs.
		assertEquals(List.of(), start(input));

		assertEquals(input.get("tPaypalSignature"), new PaypalPreferences().getService().getString("paypal.signature"));
		assertEquals(gestpayDir.toString(), new GestpayPreferences().getService().getString("gestpay.directory"));
		// The fee entered as 1,50 is stored as the plain decimal 1.5.
		assertEquals("1.5", new GestpayPreferences().getService().getString("gestpay.fee"));
		assertEquals(input.get("tBraintreePrivateKey"), new BraintreePreferences().getService().getString("braintree.privatekey"));
		assertEquals("ALIAS_NEXI", new NexiPreferences().getService().getString("nexi.id"));
		assertTrue(new NexiPreferences().getService().getBoolean("nexi.test.env"));
		// A key set only for Nexi reads as an empty string from the Braintree store, which shows
		// that the stores are kept apart.
		assertEquals("", new BraintreePreferences().getService().getString("nexi.id"));
		Preferences main = ConfigurationScope.INSTANCE.getNode("com.pelladex.ebay.main");
		// The description becomes the last connection, which EbayActivator.getManager reads.
		assertEquals("Sede", main.get("prefs.last.connection", null));
		Preferences connection = main.node("saved.connections/Sede");
		// Both libraries are saved as entered, with library2 alongside library.
		assertEquals("AS400PROD PELLA SEGRETA PAGAMENTI CONTAB", String.join(" ", connection.get("sysname", null),
				connection.get("user", null), connection.get("password", null), connection.get("library", null),
				connection.get("library2", null)));
	}

	@Test
	void aRemovedEnvironmentIsGoneFromWhatIsSaved() throws Exception {
		saveEnvironment("Filiale");
		saveEnvironment("Sede");
		EnviromentDialog dialog = openDialog();
		Combo description = (Combo) widget(dialog, "descriptionText");
		description.select(description.indexOf("Filiale"));
		// The button removes the selected description from the combo at once.
		click(dialog.getShell(), "&Rimuovi connessione");
		assertEquals(-1, description.indexOf("Filiale"));
		click(dialog.getShell(), "Cancel");

		Preferences saved = ConfigurationScope.INSTANCE.getNode("com.pelladex.ebay.video").node("saved.parms");
		// After Cancel only Sede remains among the saved nodes, and a new dialog lists only Sede.
		assertArrayEquals(new String[] { "Sede" }, saved.childrenNames());
		dialog = openDialog();
		assertArrayEquals(new String[] { "Sede" }, ((Combo) widget(dialog, "descriptionText")).getItems());
		dialog.close();
	}
}
