/*
 * Provides static setup plus helpers that let tests drive the start dialog and the export view,
 * read provider preferences and query the in-memory database that OrderManager writes to. The
 * static block must run before any code under test, because managers read their URL system
 * properties when they are built. Tests trigger it by touching DISPLAY or calling any helper.
 * Dialog helpers find fields by reflection and buttons by their text. click keeps a timer running
 * that records and closes each message dialog.
 */
package com.pelladex.payments;

import com.pelladex.ebay.main.EbayActivator;
import com.pelladex.payments.dialogs.EnviromentDialog;
import com.pelladex.payments.views.ExportPaymentsView;
import com.pelladex.stubs.ProviderStub;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.eclipse.core.internal.preferences.PreferencesService;
import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewSite;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Runs the program's parts on surefire's plain classpath, under Xvfb: the start dialog and the export view on one
 * Display, the platform's preferences service (which only OSGi registers), the providers' stand-in of stubs/ and
 * the AS400's stand-in, an in-memory H2 database made from the schema that ships with the plug-in.
 */
public final class TestSupport {
	/**
	 * One Display serves all tests, since SWT allows a single Display per thread.
	 */
	public static final Display DISPLAY = Display.getDefault();
	public static final Properties CREDENTIALS = new Properties();
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so its tables last
	 * from createDatabase through the code under test to rows.
	 */
	private static final String DB_URL = "jdbc:h2:mem:as400;DB_CLOSE_DELAY=-1";

	static {
		// A UTC default makes the managers' date parsing and formatting give the same instants on
		// every machine.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try (FileReader r = new FileReader("stubs/credentials.properties")) {
			CREDENTIALS.load(r);
			// A BundleContext whose every method returns null, enough to construct the
			// ServiceTracker below.
			BundleContext none = (BundleContext) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
					new Class<?>[] { BundleContext.class }, (p, m, a) -> null);
			// The platform looks up its preferences service through this tracker. Replacing the
			// tracker with one that returns the default service lets ConfigurationScope work
			// without an OSGi framework.
			Field tracker = InternalPlatform.class.getDeclaredField("preferencesTracker");
			tracker.setAccessible(true);
			tracker.set(InternalPlatform.getDefault(),
					new ServiceTracker<>(none, FrameworkUtil.createFilter("(objectClass=*)"), null) {
						@Override
						public IPreferencesService getService() {
							return PreferencesService.getDefault();
						}
					});
			// Port 0 lets the system choose a free port, and the URLs below are built from the
			// port it picked.
			int port = ProviderStub.start(0, Path.of("stubs")).getAddress().getPort();
			System.setProperty("paypal.url", "http://localhost:" + port + "/nvp");
			System.setProperty("nexi.url", "http://localhost:" + port + "/ecomm/api/bo/reportOrdini");
			System.setProperty("braintree.url", "http://localhost:" + port);
			// OrderManager takes this URL in place of a jdbc:as400 one, so its writes go to the H2
			// database.
			System.setProperty("as400.url", DB_URL);
			// The constructor sets EbayActivator's static instance, which getDefault returns.
			new EbayActivator();
		} catch (Exception e) {
			// Any setup failure becomes an initializer error, which fails every test that touches
			// this class.
			throw new ExceptionInInitializerError(e);
		}
	}

	private TestSupport() {
	}

	/** Good values for the start dialog's fields, by field name; booleans are check boxes */
	public static Map<String, String> goodInput(String description, Path gestpayDir) {
		// Insertion order is kept, so fill always sets the fields in this order.
		Map<String, String> m = new LinkedHashMap<>();
		m.put("descriptionText", description);
		m.put("tGestpayDirectory", gestpayDir.toString());
		// The decimal separator is an Italian comma.
		m.put("tGestpayFee", "1,50");
		m.put("bGestpayTestEnv", "false");
		m.put("tPaypalUser", CREDENTIALS.getProperty("paypal.user"));
		m.put("tPaypalPassword", CREDENTIALS.getProperty("paypal.password"));
		m.put("tPaypalSignature", CREDENTIALS.getProperty("paypal.signature"));
		m.put("tBraintreeId", CREDENTIALS.getProperty("braintree.id"));
		m.put("tBraintreePublicKey", CREDENTIALS.getProperty("braintree.publickey"));
		m.put("tBraintreePrivateKey", CREDENTIALS.getProperty("braintree.privatekey"));
		m.put("tNexiId", CREDENTIALS.getProperty("nexi.id"));
		m.put("tNexiKey", CREDENTIALS.getProperty("nexi.key"));
		m.put("sysNameText", "AS400PROD");
		m.put("userIdText", "PELLA");
		m.put("passwordText", "SEGRETA");
		m.put("libraryText", "PAGAMENTI");
		// Left empty so that libraryText is the library used.
		m.put("library2Text", "");
		return m;
	}

	public static EnviromentDialog openDialog() {
		EnviromentDialog dialog = new EnviromentDialog(null);
		// A non-blocking open returns at once, so the test can fill fields and click while the
		// dialog is up.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	public static Object widget(Object owner, String name) {
		try {
			// Looks only at fields declared on the dialog's own class, not at inherited ones. An
			// unknown name becomes an IllegalArgumentException carrying that name.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	public static void fill(EnviromentDialog dialog, Map<String, String> values) {
		values.forEach((name, value) -> {
			Object w = widget(dialog, name);
			// A check box value is parsed as a boolean, so anything but "true" clears it. A widget
			// that is neither Button nor Text is taken for a Combo, and any other kind throws
			// ClassCastException.
			if (w instanceof Button) {
				((Button) w).setSelection(Boolean.parseBoolean(value));
			} else if (w instanceof Text) {
				((Text) w).setText(value);
			} else {
				((Combo) w).setText(value);
			}
		});
	}

	/** Fills the start dialog with the values and presses "Avvia", as at the program's start */
	public static List<String> start(Map<String, String> values) {
		EnviromentDialog dialog = openDialog();
		fill(dialog, values);
		List<String> messages = click(dialog.getShell(), "&Avvia");
		// After a refused start the dialog stays open and is closed here; after an accepted one
		// its shell is already gone.
		if (dialog.getShell() != null) {
			dialog.close();
		}
		return messages;
	}

	/**
	 * Clicks the button with that text, closing each message dialog that the click opens
	 * 
	 * @return title and text of each message dialog
	 */
	public static List<String> click(Composite root, String text) {
		List<String> messages = new ArrayList<>();
		boolean[] done = { false };
		// The timer fires inside the nested event loop that a modal message dialog runs. Closing
		// the dialog from there is what lets notifyListeners below return.
		Runnable closer = new Runnable() {
			@Override
			public void run() {
				if (done[0]) {
					return;
				}
				// Message dialogs are recognised by the dialog object stored as their shell's
				// data. Each one is recorded as "title: label texts" before it is closed.
				for (Shell s : DISPLAY.getShells()) {
					if (s.getData() instanceof MessageDialog) {
						messages.add(s.getText() + ": " + labels(s));
						((MessageDialog) s.getData()).close();
					}
				}
				// Re-arms itself every 20 ms until done is set.
				DISPLAY.timerExec(20, this);
			}
		};
		// Armed before the click, because a dialog opened by the click blocks until the closer
		// dismisses it.
		DISPLAY.timerExec(20, closer);
		// The text must match exactly, mnemonic ampersand included, as in "&Avvia"; no match
		// throws NoSuchElementException.
		controls(root, Button.class).stream().filter(b -> b.getText().equals(text)).findFirst().orElseThrow()
				.notifyListeners(SWT.Selection, null);
		// Stops the closer at its next tick, so dialogs opened after this point are no longer
		// closed.
		done[0] = true;
		return messages;
	}

	private static String labels(Composite c) {
		StringBuilder s = new StringBuilder();
		// Label texts are joined with nothing between them.
		controls(c, Label.class).forEach(l -> s.append(l.getText()));
		return s.toString();
	}

	/**
	 * Walks the tree depth-first: each control comes before its own descendants, in child order.
	 */
	public static <T extends Control> List<T> controls(Composite root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control c : root.getChildren()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Composite) {
				found.addAll(controls((Composite) c, type));
			}
		}
		return found;
	}

	/** The export view as the workbench shows it, on a shell of its own */
	public static Shell openView() throws Exception {
		Shell shell = new Shell(DISPLAY);
		ExportPaymentsView view = new ExportPaymentsView();
		// The site answers getShell with the test shell and returns null from every other method,
		// so the view may use no other site service here.
		view.init((IViewSite) Proxy.newProxyInstance(TestSupport.class.getClassLoader(),
				new Class<?>[] { IViewSite.class }, (p, m, a) -> m.getName().equals("getShell") ? shell : null));
		view.createPartControl(shell);
		return shell;
	}

	/** Makes the AS400's stand-in anew, with the given library and the plug-in's schema */
	public static void createDatabase(String library) throws Exception {
		// Drops everything first, so each call starts from an empty database holding only the
		// schema script's tables under the given library.
		sql("DROP ALL OBJECTS; CREATE SCHEMA " + library + "; SET SCHEMA " + library
				+ "; RUNSCRIPT FROM 'classpath:/sql/as400.sql'");
	}

	public static List<String> rows(String query) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(DB_URL, "PELLA", "SEGRETA");
				Statement s = c.createStatement();
				ResultSet rs = s.executeQuery(query)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// Columns are joined by single spaces. An SQL NULL shows as the text null,
					// because getString returns null and append writes it that way.
					row.append(i > 1 ? " " : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	private static void sql(String statements) throws Exception {
		try (Connection c = DriverManager.getConnection(DB_URL, "PELLA", "SEGRETA");
				Statement s = c.createStatement()) {
			// H2 runs the semicolon-separated statements of the one string in order.
			s.execute(statements);
		}
	}
}
