/*
 * Lets the user pick or enter a named working environment that bundles settings for several
 * payment providers and an AS400 connection, then persists it. The constructor loads every saved
 * environment from configuration-scope preferences into savedParms and remembers the last one
 * used, and createDialogArea builds the form and fills the description combo from that map.
 * Choosing a description in the combo copies its saved values into the fields. Every button press
 * snapshots the fields into a new EnviromentParms and stores it under its description; on OK or
 * Cancel the whole map is rewritten to preferences, and OK then validates the snapshot and pushes
 * it into each provider's own preference store before closing.
 */
package com.pelladex.payments.dialogs;

import com.pelladex.braintree.braintreeprovider.preferences.BraintreePreferences;
import com.pelladex.ebay.utils.AppDefaults;
import com.pelladex.gestpay.gestpayprovider.preferences.GestpayPreferences;
import com.pelladex.nexi.nexiprovider.preferences.NexiPreferences;
import com.pelladex.paypal.paypalprovider.preferences.PaypalPreferences;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class EnviromentDialog extends Dialog {

	/**
	 * Editable combo whose text is the key into savedParms: matching an existing description
	 * reloads its values, while a new description becomes a new entry on the next button press.
	 */
	private Combo descriptionText;

	// gestpay
	private Button bGestpayTestEnv = null;
	private Text tGestpayDirectory = null;
	private Text tGestpayFee = null;

	// paypal
	private Button bPaypalTestEnv = null;
	private Text tPaypalUser = null;
	private Text tPaypalPassword = null;
	private Text tPaypalSignature = null;

	// braintree
	private Button bBraintreeTestEnv = null;
	private Text tBraintreeId = null;
	private Text tBraintreePublicKey = null;
	private Text tBraintreePrivateKey = null;

	// nexi
	private Button bNexiTestEnv = null;
	private Text tNexiId = null;
	private Text tNexiKey = null;

	// AS400
	private Text sysNameText = null;
	private Text userIdText = null;
	private Text passwordText = null;
	private Text libraryText = null;
	private Text library2Text = null;
	private Text typeText = null;

	/**
	 * Environment built from the fields by the latest buttonPressed, or, before any press, the one
	 * recorded as last used; null when nothing matched that name, a case createDialogArea handles.
	 */
	private EnviromentParms enviromentParms;
	/**
	 * Every known environment keyed by its description; the combo items and the saved preference
	 * children are derived from this map, so reusing a description always overwrites the single
	 * entry stored under it.
	 */
	private HashMap<String, EnviromentParms> savedParms = new HashMap<String, EnviromentDialog.EnviromentParms>();

	/**
	 * Keys under the node shared by saveDescriptors and loadDescriptors: one child node per
	 * environment plus the name of the last one used.
	 */
	private static final String SAVED = "saved.parms"; //$NON-NLS-1$
	private static final String LAST_CONNECTION = "prefs.last.parms";
	/**
	 * Short keys used only by setPreferences inside the per-description connection node it writes
	 * under SAVED_AS.
	 */
	private static final String USER = "user";
	private static final String PASSWORD = "password";
	private static final String SYSNAME = "sysname";
	private static final String LIBRARY = "library";
	private static final String LIBRARY2 = "library2";
	private static final String TYPE = "type";

	/**
	 * Child and last-used keys under the separate node that setPreferences writes; nothing in this
	 * class reads them back.
	 */
	private static final String SAVED_AS = "saved.connections";
	private static final String LAST_CONNECTION_AS = "prefs.last.connection";

	/**
	 * Per-environment keys written by saveDescriptors and read by loadDescriptors; both sides must
	 * use the same constant for a value to round-trip.
	 */
	private static final String GESTPAY_TEST = "gestpay.test";
	private static final String GESTPAY_DIR = "gestpay.dir";
	private static final String GESTPAY_FEE = "gestpay.fee";

	private static final String PAYPAL_TEST = "paypal.test";
	private static final String PAYPAL_USER = "paypal.user";
	private static final String PAYPAL_PASSWORD = "paypal.password";
	private static final String PAYPAL_SIGNATURE = "paypal.signature";

	private static final String BRAINTREE_TEST_ENV = "bt.test.env";
	private static final String BRAINTREE_ID = "bt.id";
	private static final String BRAINTREE_PUBLIC_KEY = "bt.publickey";
	private static final String BRAINTREE_PRIVATE_KEY = "bt.privatekey";

	private static final String NEXI_TEST_ENV = "nexi.test.env";
	private static final String NEXI_ID = "nexi.id";
	private static final String NEXI_KEY = "nexi.key";

	private static final String AS400_USER = "as400.user";
	private static final String AS400_PASSWORD = "as400.password";
	private static final String AS400_LIBRARY = "as400.library";
	private static final String AS400_LIBRARY2 = "as400.library2";
	private static final String AS400_TYPE = "as400.type";
	private static final String AS400_SYSTEM_NAME = "as400.systemname";

	/**
	 * Loads saved environments before any widget exists, so savedParms and enviromentParms are
	 * ready when createDialogArea runs.
	 */
	public EnviromentDialog(Shell parentShell) {
		super(parentShell);
		loadDescriptors();
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Selezione ambiente di lavoro");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Three-column grid: a right-aligned label in the first column and the input spanning the
		// other two, except the directory row, where the third column holds the Cerca button.
		Composite composite = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout(3, false);
		composite.setLayout(layout);

		// descrizione
		Label l = new Label(composite, SWT.NONE);
		l.setText("Parametri:");
		l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		l = new Label(composite, SWT.NONE);
		l.setText("&Descrizione:");
		l.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		this.descriptionText = new Combo(composite, SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		gridData.widthHint = convertHeightInCharsToPixels(20);
		this.descriptionText.setLayoutData(gridData);
		// Modify fires both when the user types and when an item is picked from the list, so the
		// fields follow the combo text as it changes.
		this.descriptionText.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Lookup is by exact text: a description not in the map leaves the fields
				// untouched, so while a new name is typed the values of the previously shown
				// environment stay on screen and become the new entry's starting values.
				EnviromentParms d = savedParms.get(descriptionText.getText());
				if (d != null) {
					bGestpayTestEnv.setSelection(d.isGestpayTestEnv());
					tGestpayDirectory.setText(d.getGestpayDirectory());
					// The fee is a BigDecimal in the model and is shown through the shared price
					// formatter, the same one buttonPressed uses to parse it back.
					tGestpayFee.setText(AppDefaults.PRICE_FORMATTER.format(d.getGestpayFee()));
					bPaypalTestEnv.setSelection(d.isPaypalTestEnv());
					tPaypalUser.setText(d.getPaypalUser());
					tPaypalPassword.setText(d.getPaypalPassword());
					tPaypalSignature.setText(d.getPaypalSignature());
					sysNameText.setText(d.getSysName());
					userIdText.setText(d.getUserId());
					passwordText.setText(d.getPassword());
					libraryText.setText(d.getLibrary());
					library2Text.setText(d.getLibrary2());
					// Type is the only value guarded here, since loadDescriptors and buttonPressed
					// always set the other strings to non-null text.
					typeText.setText(d.getType() != null ? d.getType() : "");
					bBraintreeTestEnv.setSelection(d.isBraintreeTestEnv());
					tBraintreeId.setText(d.getBraintreeId());
					tBraintreePrivateKey.setText(d.getBraintreePrivateKey());
					tBraintreePublicKey.setText(d.getBraintreePublicKey());
					bNexiTestEnv.setSelection(d.isNexiTestEnv());
					tNexiId.setText(d.getNexiId());
					tNexiKey.setText(d.getNexiKey());
				}
			}
		});

		// gestpay
		l = new Label(composite, SWT.NONE);
		l.setText("GestPay:");
		l.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		l = new Label(composite, SWT.NONE);
		l.setText("Mantenere i files GestPay dopo l'importazione:");
		l.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		this.bGestpayTestEnv = new Button(composite, SWT.CHECK);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		this.bGestpayTestEnv.setLayoutData(gridData);
		l = new Label(composite, SWT.NONE);
		l.setText("Directory contenente i files GestPay:");
		l.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		this.tGestpayDirectory = new Text(composite, SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		this.tGestpayDirectory.setLayoutData(gridData);
		Button search = new Button(composite, SWT.PUSH);
		search.setText("Cerca");
		search.setToolTipText("Ricerca la directory da utilizzare");
		// Opens a native folder chooser; open returns null when the user cancels, and the current
		// path is then kept.
		search.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				DirectoryDialog dd = new DirectoryDialog(getShell());
				String dir = dd.open();
				if (dir != null) {
					tGestpayDirectory.setText(dir);
				}

			}
		});
		gridData = new GridData(SWT.NONE, SWT.FILL, false, false);
		search.setLayoutData(gridData);
		l = new Label(composite, SWT.NONE);
		l.setText("% commissione GestPay:");
		l.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		this.tGestpayFee = new Text(composite, SWT.BORDER | SWT.RIGHT);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		this.tGestpayFee.setLayoutData(gridData);

		// paypal
		l = new Label(composite, SWT.NONE);
		l.setText("PayPal:");
		l.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		l = new Label(composite, SWT.NONE);
		l.setText("Attivare ambiente PayPal di test:");
		l.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		this.bPaypalTestEnv = new Button(composite, SWT.CHECK);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		this.bPaypalTestEnv.setLayoutData(gridData);
		l = new Label(composite, SWT.NONE);
		l.setText("Utente PayPal:");
		l.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		this.tPaypalUser = new Text(composite, SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		this.tPaypalUser.setLayoutData(gridData);
		l = new Label(composite, SWT.NONE);
		l.setText("Password PayPal:");
		l.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		this.tPaypalPassword = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		this.tPaypalPassword.setLayoutData(gridData);
		l = new Label(composite, SWT.NONE);
		l.setText("Firma PayPal:");
		l.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		this.tPaypalSignature = new Text(composite, SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		this.tPaypalSignature.setLayoutData(gridData);

		// braintree
		l = new Label(composite, SWT.NONE);
		l.setText("BrainTree:");
		l.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		l = new Label(composite, SWT.NONE);
		l.setText("Attivare ambiente BrainTree di test:");
		l.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		this.bBraintreeTestEnv = new Button(composite, SWT.CHECK);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		this.bBraintreeTestEnv.setLayoutData(gridData);
		l = new Label(composite, SWT.NONE);
		l.setText("Merchant Id Braintree:");
		l.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		this.tBraintreeId = new Text(composite, SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		this.tBraintreeId.setLayoutData(gridData);
		l = new Label(composite, SWT.NONE);
		l.setText("Chiave pubblica BrainTree:");
		l.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		this.tBraintreePublicKey = new Text(composite, SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		this.tBraintreePublicKey.setLayoutData(gridData);
		l = new Label(composite, SWT.NONE);
		l.setText("Chiave Privata BrainTree:");
		l.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		this.tBraintreePrivateKey = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		this.tBraintreePrivateKey.setLayoutData(gridData);
		
		l = new Label(composite, SWT.NONE);
		l.setText("Sistema AS400:");
		l.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));

		// nexi
		l = new Label(composite, SWT.NONE);
		l.setText("Nexi:");
		l.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		l = new Label(composite, SWT.NONE);
		l.setText("Attivare ambiente Nexi di test:");
		l.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		this.bNexiTestEnv = new Button(composite, SWT.CHECK);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		this.bNexiTestEnv.setLayoutData(gridData);
		l = new Label(composite, SWT.NONE);
		l.setText("Api key Nexi:");
		l.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		this.tNexiId = new Text(composite, SWT.BORDER);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		this.tNexiId.setLayoutData(gridData);
		l = new Label(composite, SWT.NONE);
		l.setText("Chiave Segreta Nexi:");
		l.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		this.tNexiKey = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		this.tNexiKey.setLayoutData(gridData);
		
		// SYSNAME
		l = new Label(composite, SWT.NONE);
		l.setText("Sistema AS400:");
		l.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		Label sysNameLabel = new Label(composite, SWT.NONE);
		sysNameLabel.setText("&Sistema:");
		sysNameLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		this.sysNameText = new Text(composite, SWT.BORDER);
		this.sysNameText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		// USER
		Label userIdLabel = new Label(composite, SWT.NONE);
		userIdLabel.setText("&Utente:");
		userIdLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		this.userIdText = new Text(composite, SWT.BORDER);
		this.userIdText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		this.userIdText.setTextLimit(10);

		// PASS
		Label passwordLabel = new Label(composite, SWT.NONE);
		passwordLabel.setText("&Password:");
		passwordLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		this.passwordText = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		this.passwordText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		this.passwordText.setTextLimit(10);

		// LIBRARY
		Label libraryLabel = new Label(composite, SWT.NONE);
		libraryLabel.setText("&Libreria:");
		libraryLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		this.libraryText = new Text(composite, SWT.BORDER);
		this.libraryText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		libraryText.setTextLimit(10);

		// LIBRARY2
		Label library2Label = new Label(composite, SWT.NONE);
		library2Label.setText("&Libreria cont. (opz):");
		library2Label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		this.library2Text = new Text(composite, SWT.BORDER);
		this.library2Text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		library2Text.setTextLimit(10);

		// TYPE
		Label typeLabel = new Label(composite, SWT.NONE);
		typeLabel.setText("&Tipologia (opz):");
		typeLabel.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false));
		this.typeText = new Text(composite, SWT.BORDER);
		this.typeText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		this.typeText.setTextLimit(1);

		// When no last-used environment was found, "none" is passed; unless a saved description is
		// literally that, indexOf returns -1 and initializeConnections falls back to the first
		// item.
		String lastDescription = "none";
		if (this.enviromentParms != null) {
			lastDescription = this.enviromentParms.getDescription();
		}
		// prendere i parms da registro
		initializeConnections(lastDescription);
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// JFace's createButton has already registered a listener that calls buttonPressed, and SWT
		// calls listeners in the order they were added. On a click, buttonPressed therefore first
		// stores a snapshot under the current description, and this listener then removes that
		// key. The removal only changes the in-memory map; the saved child node disappears when
		// saveDescriptors next runs on OK or Cancel.
		Button removeCurrentUser = createButton(parent, IDialogConstants.CLIENT_ID, "&Rimuovi connessione", false);
		removeCurrentUser.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				savedParms.remove(descriptionText.getText());
				// An empty default matches no item, so the combo falls back to the first remaining
				// description.
				initializeConnections("");
			}
		});
		createButton(parent, IDialogConstants.OK_ID, "&Avvia", true);
		// cancel
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Resets every field to empty or unchecked and rebuilds the combo items from savedParms, then
	 * selects defaultDescription or, if it is absent, index 0. Item order follows HashMap
	 * iteration, so it is neither alphabetical nor the order of creation. With an empty map,
	 * select(0) is out of range, which SWT ignores.
	 */
	protected void initializeConnections(String defaultDescription) {
		// Clearing first stops values from a previously shown environment from lingering when the
		// default matches nothing.
		this.descriptionText.removeAll();
		this.bGestpayTestEnv.setSelection(false);
		this.tGestpayDirectory.setText("");
		this.tGestpayFee.setText("");
		this.bPaypalTestEnv.setSelection(false);
		this.tPaypalUser.setText("");
		this.tPaypalPassword.setText("");
		this.tPaypalSignature.setText("");
		this.sysNameText.setText("");
		this.userIdText.setText("");
		this.passwordText.setText("");
		this.libraryText.setText("");
		this.library2Text.setText("");
		this.typeText.setText("");
		this.tBraintreeId.setText("");
		this.tBraintreePrivateKey.setText("");
		this.tBraintreePublicKey.setText("");
		this.bBraintreeTestEnv.setSelection(false);
		this.tNexiId.setText("");
		this.tNexiKey.setText("");
		this.bNexiTestEnv.setSelection(false);
		for (String string : savedParms.keySet()) {
			this.descriptionText.add(string);
		}
		// Example: with items [A, B] and default "C", indexOf gives -1, Math.max turns it into 0,
		// and A is selected.
		int index = Math.max(descriptionText.indexOf(defaultDescription), 0);
		this.descriptionText.select(index);
	}

	@Override
	protected void okPressed() {
		// Reads the snapshot that buttonPressed builds just before dispatching here; by this point
		// saveDescriptors has already persisted it, so an entry that fails these checks is still
		// kept in preferences.
		if (enviromentParms.getDescription().isEmpty()) {
			MessageDialog.openError(getShell(), "Descrizione non valida",
					"Occorre indicare una descrizione della connessione");
			this.descriptionText.setFocus();
			return;
		}
		// Each check stops at the first failure: it shows an error, moves focus to the matching
		// field and returns, so the dialog stays open and the later checks do not run.
		if (this.enviromentParms.getGestpayDirectory().isEmpty()) {
			MessageDialog.openError(getShell(), "Directory non valida", "Occorre indicare una directory per GestPay");
			this.tGestpayDirectory.setFocus();
			return;
		}
		// The path must exist and be a directory when OK is pressed; a missing path or a plain
		// file is refused.
		File f = new File(this.enviromentParms.getGestpayDirectory());
		if (!f.exists() || !f.isDirectory()) {
			MessageDialog.openError(getShell(), "Directory non valida",
					MessageFormat.format("La directory indicata {0} non esiste o non è accessibile",
							this.enviromentParms.getGestpayDirectory()));
			this.tGestpayDirectory.setFocus();
			return;
		}
		if (this.enviromentParms.getPaypalUser().isEmpty()) {
			MessageDialog.openError(getShell(), "Utente non indicato", "Occorre indicare un utente per PayPay");
			this.tPaypalUser.setFocus();
			return;
		}
		if (this.enviromentParms.getPaypalPassword().isEmpty()) {
			MessageDialog.openError(getShell(), "Password non indicata", "Occorre indicare una password per PayPay");
			this.tPaypalPassword.setFocus();
			return;
		}
		if (this.enviromentParms.getPaypalSignature().isEmpty()) {
			MessageDialog.openError(getShell(), "Firma non indicata", "Occorre indicare una firma per PayPay");
			this.tPaypalSignature.setFocus();
			return;
		}
		if (this.enviromentParms.getBraintreeId().isEmpty()) {
			MessageDialog.openError(getShell(), "Id non indicato", "Occorre indicare il merchant id di BrainTree");
			this.tBraintreeId.setFocus();
			return;
		}
		if (this.enviromentParms.getBraintreePrivateKey().isEmpty()) {
			MessageDialog.openError(getShell(), "Chiave non indicata", "Occorre indicare la chiave privata di BrainTree");
			this.tBraintreePrivateKey.setFocus();
			return;
		}
		if (this.enviromentParms.getBraintreePublicKey().isEmpty()) {
			MessageDialog.openError(getShell(), "Chiave non indicata", "Occorre indicare la chiave pubblica di BrainTree");
			this.tBraintreePublicKey.setFocus();
			return;
		}
		// The AS400 block requires system, user, password and primary library; the second library
		// and the type are optional, and neither the Nexi values nor the GestPay fee is checked.
		if (this.enviromentParms.getSysName().isEmpty()) {
			MessageDialog.openError(getShell(), "Nome sistema non valido", "Occorre indicare il sistema a cui connettersi");
			this.sysNameText.setFocus();
			return;
		}
		if (this.enviromentParms.getUserId().isEmpty()) {
			MessageDialog.openError(getShell(), "Utente non valido", "Occorre indicare un utente per connettersi");
			this.userIdText.setFocus();
			return;
		}
		if (this.enviromentParms.getPassword().isEmpty()) {
			MessageDialog.openError(getShell(), "Password non valida", "Indicare la password di connessione");
			this.passwordText.setFocus();
			return;
		}
		if (this.enviromentParms.getLibrary().isEmpty()) {
			MessageDialog.openError(getShell(), "Libreria non valida", "Indicare la libreria contenente i dati");
			this.libraryText.setFocus();
			return;
		}
		// setPreferences has already shown its own error when it fails, so the dialog just stays
		// open.
		if (!setPreferences()) {
			return;
		}
		super.okPressed();
	}

	/**
	 * Copies the environment into each provider's preference service and saves it, then records
	 * the AS400 connection under the description in a separate configuration node and flushes that
	 * node. Returns true only when every save and the final flush succeed. It stops at the first
	 * failure, so providers written before that point keep their new values.
	 */
	private boolean setPreferences() {
		PaypalPreferences pp = new PaypalPreferences();
		// These key strings are the provider stores' own names and differ from the constants used
		// for this dialog's saved environments.
		pp.getService().setValue("paypal.password", this.enviromentParms.getPaypalPassword());
		pp.getService().setValue("paypal.signature", this.enviromentParms.getPaypalSignature());
		pp.getService().setValue("paypal.user", this.enviromentParms.getPaypalUser());
		pp.getService().setValue("paypal.test.env", this.enviromentParms.isPaypalTestEnv());
		try {
			pp.getService().save();
		} catch (IOException e) {
			MessageDialog.openError(getShell(), "Errore", "Errore impostando le preferenze");
			e.printStackTrace();
			return false;
		}

		GestpayPreferences gp = new GestpayPreferences();
		gp.getService().setValue("gestpay.directory", this.enviromentParms.getGestpayDirectory());
		// The fee is stored through BigDecimal.toString, so for example 1.5 becomes "1.5".
		gp.getService().setValue("gestpay.fee", this.enviromentParms.getGestpayFee().toString());
		gp.getService().setValue("gestpay.test.env", this.enviromentParms.isGestpayTestEnv());
		try {
			gp.getService().save();
		} catch (IOException e) {
			MessageDialog.openError(getShell(), "Errore", "Errore impostando le preferenze");
			e.printStackTrace();
			return false;
		}
		
		BraintreePreferences bp=new BraintreePreferences();
		bp.getService().setValue("braintree.id", this.enviromentParms.getBraintreeId());
		bp.getService().setValue("braintree.privatekey", this.enviromentParms.getBraintreePrivateKey());
		bp.getService().setValue("braintree.publickey", this.enviromentParms.getBraintreePublicKey());
		bp.getService().setValue("braintree.test.env", this.enviromentParms.isBraintreeTestEnv());
		try {
			bp.getService().save();
		} catch (IOException e) {
			MessageDialog.openError(getShell(), "Errore", "Errore impostando le preferenze");
			e.printStackTrace();
			return false;
		}
		
		NexiPreferences np=new NexiPreferences();
		np.getService().setValue("nexi.id", this.enviromentParms.getNexiId());
		np.getService().setValue("nexi.key", this.enviromentParms.getNexiKey());
		np.getService().setValue("nexi.test.env", this.enviromentParms.isNexiTestEnv());
		try {
			np.getService().save();
		} catch (IOException e) {
			MessageDialog.openError(getShell(), "Errore", "Errore impostando le preferenze");
			e.printStackTrace();
			return false;
		}


		// The AS400 values go to a node separate from the one saveDescriptors uses, in a child
		// keyed by the raw description, and LAST_CONNECTION_AS names that description as the
		// active connection.
		IScopeContext cs = ConfigurationScope.INSTANCE;
		Preferences p = cs.getNode("com.pelladex.ebay.main");
		p.put(LAST_CONNECTION_AS, this.enviromentParms.getDescription());
		Preferences connections = p.node(SAVED_AS);
		Preferences connection = connections.node(this.enviromentParms.getDescription());
		connection.put(SYSNAME, this.enviromentParms.getSysName());
		connection.put(USER, this.enviromentParms.getUserId());
		connection.put(PASSWORD, this.enviromentParms.getPassword());
		connection.put(LIBRARY, this.enviromentParms.getLibrary());
		connection.put(LIBRARY2, this.enviromentParms.getLibrary2());
		connection.put(TYPE, this.enviromentParms.getType());
		try {
			// flush persists the put calls above; without it the values may stay in memory only.
			p.flush();
			return true;
		} catch (BackingStoreException e) {
			MessageDialog.openError(getShell(), "Errore", "Errore impostando le preferenze");
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		String s = this.tGestpayFee.getText();
		if (!s.isEmpty()) {
			try {
				// Round-trips through the formatter so that the displayed formatted input becomes
				// plain decimal text for BigDecimal; an empty field counts as 0.
				s = AppDefaults.PRICE_FORMATTER.parse(s).toString();
			} catch (Exception e) {
				MessageDialog.openError(getShell(), "Numero non corretto",
						MessageFormat.format("Il valore {0} non è un numero corretto", s));
				tGestpayFee.setFocus();
				return;
			}
		} else {
			s = "0";
		}

		// A fresh object on each press, so an entry already in savedParms is replaced rather than
		// edited in place.
		EnviromentParms ep = new EnviromentParms();
		ep.setDescription(this.descriptionText.getText());
		ep.setGestpayDirectory(this.tGestpayDirectory.getText());
		ep.setGestpayFee(new BigDecimal(s));
		ep.setGestpayTestEnv(this.bGestpayTestEnv.getSelection());
		ep.setPaypalPassword(this.tPaypalPassword.getText());
		ep.setPaypalSignature(this.tPaypalSignature.getText());
		ep.setPaypalTestEnv(this.bPaypalTestEnv.getSelection());
		ep.setPaypalUser(this.tPaypalUser.getText());

		ep.setUserId(this.userIdText.getText());
		ep.setPassword(this.passwordText.getText());
		ep.setLibrary(this.libraryText.getText());
		ep.setLibrary2(this.library2Text.getText());
		ep.setType(this.typeText.getText());
		ep.setSysName(this.sysNameText.getText());
		ep.setBraintreeId(this.tBraintreeId.getText());
		ep.setBraintreePrivateKey(this.tBraintreePrivateKey.getText());
		ep.setBraintreePublicKey(this.tBraintreePublicKey.getText());
		ep.setBraintreeTestEnv(this.bBraintreeTestEnv.getSelection());
		ep.setNexiId(this.tNexiId.getText());
		ep.setNexiKey(this.tNexiKey.getText());
		ep.setNexiTestEnv(this.bNexiTestEnv.getSelection());

		// From here on enviromentParms is this snapshot, which okPressed validates and
		// setPreferences writes.
		this.enviromentParms = ep;
		// The put happens on every press, so even Cancel records the current fields under their
		// description, and an empty description is stored under the empty key.
		this.savedParms.put(ep.getDescription(), ep);
		// Only OK and Cancel persist the map; a removal made with the other button is written out
		// here on the next OK or Cancel.
		if (buttonId == IDialogConstants.OK_ID || buttonId == IDialogConstants.CANCEL_ID) {
			saveDescriptors();
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * Writes the last-used description and one child node per entry in savedParms, then deletes
	 * child nodes whose decoded name is no longer in the map, and flushes. Failures in removal or
	 * flush are only printed, so callers cannot tell whether the save succeeded.
	 */
	public void saveDescriptors() {
		IScopeContext cs = ConfigurationScope.INSTANCE;
		Preferences p = cs.getNode("com.pelladex.ebay.video");
		p.put(LAST_CONNECTION, this.enviromentParms.getDescription());
		Preferences connections = p.node(SAVED);
		for (String name : this.savedParms.keySet()) {
			EnviromentParms d = this.savedParms.get(name);
			// Preference paths use "/" as their separator, so it is encoded to keep a description
			// such as "a/b" as a single child named "a%2Fb"; loadDescriptors and the cleanup loop
			// below decode it back.
			Preferences connection = connections.node(name.replace("/", "%2F"));
			connection.put(GESTPAY_DIR, d.getGestpayDirectory());
			// Needs a non-null fee; every EnviromentParms built by this class has one, set from
			// "0" or from parsed text.
			connection.put(GESTPAY_FEE, d.getGestpayFee().toString());
			connection.put(GESTPAY_TEST, Boolean.toString(d.isGestpayTestEnv()));
			connection.put(PAYPAL_PASSWORD, d.getPaypalPassword());
			connection.put(PAYPAL_SIGNATURE, d.getPaypalSignature());
			connection.put(PAYPAL_TEST, Boolean.toString(d.isPaypalTestEnv()));
			connection.put(PAYPAL_USER, d.getPaypalUser());
			connection.put(AS400_USER, d.getUserId());
			connection.put(AS400_PASSWORD, d.getPassword());
			connection.put(AS400_LIBRARY, d.getLibrary());
			connection.put(AS400_LIBRARY2, d.getLibrary2());
			connection.put(AS400_TYPE, d.getType() != null ? d.getType() : "");
			connection.put(AS400_SYSTEM_NAME, d.getSysName());
			connection.put(BRAINTREE_ID, d.getBraintreeId());
			connection.put(BRAINTREE_PRIVATE_KEY, d.getBraintreePrivateKey());
			connection.put(BRAINTREE_PUBLIC_KEY, d.getBraintreePublicKey());
			connection.put(BRAINTREE_TEST_ENV, Boolean.toString(d.isBraintreeTestEnv()));
			connection.put(NEXI_ID, d.getNexiId());
			connection.put(NEXI_KEY, d.getNexiKey());
			connection.put(NEXI_TEST_ENV, Boolean.toString(d.isNexiTestEnv()));
		}
		try {
			// Example: with children [A, B] and a map holding only A after a removal, B's decoded
			// name is missing, so node B is removed.
			for (String name : connections.childrenNames()) {
				if (!this.savedParms.containsKey(name.replace("%2F", "/"))) {
					connections.node(name).removeNode();
				}
			}
			p.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds savedParms from the child nodes written by saveDescriptors, using defaults for
	 * missing keys (empty text, fee 0, flags false), so every string field of a loaded entry is
	 * non-null. It then picks the last-used entry by name; enviromentParms stays null if none was
	 * recorded or that entry no longer exists.
	 */
	private void loadDescriptors() {
		try {
			IScopeContext cs = ConfigurationScope.INSTANCE;
			Preferences p = cs.getNode("com.pelladex.ebay.video");
			Preferences connections = p.node(SAVED);
			String[] descriptions = connections.childrenNames();
			for (String description : descriptions) {
				Preferences node = connections.node(description);
				EnviromentParms ep = new EnviromentParms();
				// Decodes the "%2F" written by saveDescriptors, so the map key matches the
				// description shown in the combo.
				ep.setDescription(description.replace("%2F", "/"));
				ep.setGestpayDirectory(node.get(GESTPAY_DIR, ""));
				// The fee text is what saveDescriptors wrote with BigDecimal.toString, so it
				// parses back to the same value; the default "0" covers entries saved without one.
				ep.setGestpayFee(new BigDecimal(node.get(GESTPAY_FEE, "0")));
				ep.setGestpayTestEnv(Boolean.parseBoolean(node.get(GESTPAY_TEST, "false")));
				ep.setPaypalPassword(node.get(PAYPAL_PASSWORD, ""));
				ep.setPaypalSignature(node.get(PAYPAL_SIGNATURE, ""));
				ep.setPaypalTestEnv(Boolean.parseBoolean(node.get(PAYPAL_TEST, "false")));
				ep.setPaypalUser(node.get(PAYPAL_USER, ""));
				ep.setUserId(node.get(AS400_USER, ""));
				ep.setPassword(node.get(AS400_PASSWORD, ""));
				ep.setLibrary(node.get(AS400_LIBRARY, ""));
				ep.setLibrary2(node.get(AS400_LIBRARY2, ""));
				ep.setType(node.get(AS400_TYPE, ""));
				ep.setSysName(node.get(AS400_SYSTEM_NAME, ""));
				ep.setBraintreeId(node.get(BRAINTREE_ID, ""));
				ep.setBraintreePrivateKey(node.get(BRAINTREE_PRIVATE_KEY, ""));
				ep.setBraintreePublicKey(node.get(BRAINTREE_PUBLIC_KEY, ""));
				ep.setBraintreeTestEnv(Boolean.parseBoolean(node.get(BRAINTREE_TEST_ENV, "false")));
				ep.setNexiId(node.get(NEXI_ID, ""));
				ep.setNexiKey(node.get(NEXI_KEY, ""));
				ep.setNexiTestEnv(Boolean.parseBoolean(node.get(NEXI_TEST_ENV, "false")));
				
				this.savedParms.put(ep.getDescription(), ep);
			}
			this.enviromentParms = this.savedParms.get(p.get(LAST_CONNECTION, ""));
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mutable holder for one environment; fields start as null or false and are filled completely
	 * by buttonPressed or loadDescriptors, which is why callers mostly skip null checks. As a
	 * non-static inner class, each instance is tied to the dialog that created it.
	 */
	private class EnviromentParms {

		private boolean braintreeTestEnv = false;
		private String braintreeId = null;
		private String braintreePublicKey = null;
		private String braintreePrivateKey = null;

		private String description = null;

		private boolean nexiTestEnv = false;
		private String nexiId = null;
		private String nexiKey = null;
		
		
		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public boolean isGestpayTestEnv() {
			return gestpayTestEnv;
		}

		public void setGestpayTestEnv(boolean gestpayTestEnv) {
			this.gestpayTestEnv = gestpayTestEnv;
		}

		public String getGestpayDirectory() {
			return gestpayDirectory;
		}

		public void setGestpayDirectory(String gestpayDirectory) {
			this.gestpayDirectory = gestpayDirectory;
		}

		public BigDecimal getGestpayFee() {
			return gestpayFee;
		}

		public void setGestpayFee(BigDecimal gestpayFee) {
			this.gestpayFee = gestpayFee;
		}

		public boolean isPaypalTestEnv() {
			return paypalTestEnv;
		}

		public void setPaypalTestEnv(boolean paypalTestEnv) {
			this.paypalTestEnv = paypalTestEnv;
		}

		public String getPaypalUser() {
			return paypalUser;
		}

		public void setPaypalUser(String paypalUser) {
			this.paypalUser = paypalUser;
		}

		public String getPaypalPassword() {
			return paypalPassword;
		}

		public void setPaypalPassword(String paypalPassword) {
			this.paypalPassword = paypalPassword;
		}

		public String getPaypalSignature() {
			return paypalSignature;
		}

		public void setPaypalSignature(String paypalSignature) {
			this.paypalSignature = paypalSignature;
		}

		private boolean gestpayTestEnv = false;
		private String gestpayDirectory = null;
		private BigDecimal gestpayFee = null;

		private boolean paypalTestEnv = false;
		private String paypalUser = null;
		private String paypalPassword = null;
		private String paypalSignature = null;

		private String sysName = null;
		private String userId = null;
		private String password = null;
		private String library = null;
		private String library2 = null;
		private String type = null;

		public String getSysName() {
			return sysName;
		}

		public void setSysName(String sysName) {
			this.sysName = sysName;
		}

		public String getUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getLibrary() {
			return library;
		}

		public void setLibrary(String library) {
			this.library = library;
		}

		public String getLibrary2() {
			return library2;
		}

		public void setLibrary2(String library2) {
			this.library2 = library2;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public boolean isBraintreeTestEnv() {
			return braintreeTestEnv;
		}

		public void setBraintreeTestEnv(boolean braintreeTestEnv) {
			this.braintreeTestEnv = braintreeTestEnv;
		}

		public String getBraintreeId() {
			return braintreeId;
		}

		public void setBraintreeId(String braintreeId) {
			this.braintreeId = braintreeId;
		}

		public String getBraintreePublicKey() {
			return braintreePublicKey;
		}

		public void setBraintreePublicKey(String braintreePublicKey) {
			this.braintreePublicKey = braintreePublicKey;
		}

		public String getBraintreePrivateKey() {
			return braintreePrivateKey;
		}

		public void setBraintreePrivateKey(String braintreePrivateKey) {
			this.braintreePrivateKey = braintreePrivateKey;
		}

		public boolean isNexiTestEnv() {
			return nexiTestEnv;
		}

		public void setNexiTestEnv(boolean nexiTestEnv) {
			this.nexiTestEnv = nexiTestEnv;
		}

		public String getNexiId() {
			return nexiId;
		}

		public void setNexiId(String nexiId) {
			this.nexiId = nexiId;
		}

		public String getNexiKey() {
			return nexiKey;
		}

		public void setNexiKey(String nexiKey) {
			this.nexiKey = nexiKey;
		}

	}
}
