/*
 * Builds a view where the user ticks which payment providers to read and picks a date range. The
 * export button collects each ticked provider's payments for that range into one list and hands it
 * to the order manager. The two date pickers become calendars covering whole days: the start at
 * midnight and the end at the last millisecond. When Braintree is ticked, the batch ids returned
 * by the order manager go back to Braintree for per-batch amounts, which are then stored as well.
 * Any exception ends the export with an error dialog showing its text.
 */
package com.pelladex.payments.views;

import com.pelladex.braintree.braintreeprovider.BraintreeManager;
import com.pelladex.ebay.data.PaymentInfo;
import com.pelladex.ebay.exception.AEbayException;
import com.pelladex.ebay.main.EbayActivator;
import com.pelladex.ebay.main.ManagerType;
import com.pelladex.ebay.order.OrderManager;
import com.pelladex.gestpay.gestpayprovider.GestpayManager;
import com.pelladex.nexi.nexiprovider.NexiManager;
import com.pelladex.paypal.paypalprovider.PaypalManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.part.ViewPart;

/**
 * Importazione dei dati contabili da vari fornitori di sistemi di pagamento e esportazione verso il sistema
 * gestionale
 */
public class ExportPaymentsView extends ViewPart {
	public static final String ID = "com.pelladex.payments.views.ExportPayments";
	/**
	 * Control that receives focus when the view is activated; it stays null until loadBody has
	 * run, which setFocus checks.
	 */
	private Control dftControl = null;

	public ExportPaymentsView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		// Errors while building the widgets are shown in a dialog instead of propagating, so the
		// view can be left partly built.
		try {
			parent.setLayout(new GridLayout(1, false));
			loadBody(parent);
		} catch (Exception e) {
			MessageDialog.openError(parent.getShell(), "Errore!", e.toString());
		}
	}

	private void loadBody(Composite parent) throws AEbayException {
		Composite comp = new Composite(parent, SWT.NONE);
		// With four columns and each checkbox spanning two, the checkboxes fall into two rows of
		// two. Each label and date pair takes two cells, so both pickers share one row, with the
		// export button below.
		comp.setLayout(new GridLayout(4, false));
		comp.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		Label l = new Label(comp, SWT.NONE);
		l.setText("Esportazione dati pagamenti verso il sistema gestionale");
		GridData gd = new GridData(SWT.CENTER, SWT.NONE, true, false);
		gd.horizontalSpan = 4;
		l.setLayoutData(gd);

		final Button bPaypal = new Button(comp, SWT.CHECK);
		bPaypal.setText("Esportare dati da Paypal");
		bPaypal.setSelection(true);
		gd = new GridData(SWT.LEFT, SWT.NONE, true, false);
		gd.horizontalSpan = 2;
		bPaypal.setLayoutData(gd);

		final Button bGestpay = new Button(comp, SWT.CHECK);
		bGestpay.setText("Esportare dati da Gestpay");
		bGestpay.setSelection(true);
		gd = new GridData(SWT.LEFT, SWT.NONE, true, false);
		gd.horizontalSpan = 2;
		bGestpay.setLayoutData(gd);

		final Button bBraintree = new Button(comp, SWT.CHECK);
		bBraintree.setText("Esportare dati da Braintree");
		bBraintree.setSelection(true);
		gd = new GridData(SWT.LEFT, SWT.NONE, true, false);
		gd.horizontalSpan = 2;
		bBraintree.setLayoutData(gd);

		final Button bNexi = new Button(comp, SWT.CHECK);
		bNexi.setText("Esportare dati da Nexi");
		bNexi.setSelection(true);
		gd = new GridData(SWT.LEFT, SWT.NONE, true, false);
		gd.horizontalSpan = 2;
		bNexi.setLayoutData(gd);

		l = new Label(comp, SWT.NONE);
		l.setText("Da data pagamento");
		final DateTime startDate = new DateTime(comp, SWT.DATE | SWT.MEDIUM);

		l = new Label(comp, SWT.NONE);
		l.setText("A data pagamento");
		final DateTime dueDate = new DateTime(comp, SWT.DATE | SWT.MEDIUM);

		// The start picker defaults to one month before today; run on 15 March, it shows 15
		// February. The end picker keeps its own initial date.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -1);
		startDate.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dftControl = startDate;

		Button bExport = new Button(comp, SWT.PUSH);
		bExport.setText("Esportazione dati");
		bExport.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Widget values are read at click time, so the export uses whatever the user has
				// selected at that moment.
				exportData(buildDate(startDate, true), buildDate(dueDate, false), bPaypal.getSelection(),
						bGestpay.getSelection(), bBraintree.getSelection(), bNexi.getSelection());
			}
		});
	}

	@Override
	public void setFocus() {
		if (dftControl != null) {
			dftControl.setFocus();
		}
	}

	/**
	 * Esegue l'esportazione dei dati
	 * 
	 * @param start data di inizio
	 * @param due   data di fine
	 */
	private void exportData(Calendar start, Calendar due, boolean paypal, boolean gestpay, boolean braintree, boolean nexi) {
		try {
			OrderManager ordMgr = EbayActivator.getDefault().getManager(ManagerType.ORDERS, OrderManager.class);
			// Payments from every ticked provider are appended in a fixed order (Paypal, Gestpay,
			// Braintree, Nexi). With no box ticked, an empty list is still passed on.
			ArrayList<PaymentInfo> payments = new ArrayList<>();
			if (paypal) {
				PaypalManager ppm = PaypalManager.managerFactory();
				payments.addAll(ppm.getPayments(start, due));
			}
			if (gestpay) {
				GestpayManager gpm = GestpayManager.managerFactory();
				payments.addAll(gpm.getPayments(start, due));
			}
			if (braintree) {
				BraintreeManager btm = BraintreeManager.managerFactory();
				payments.addAll(btm.getPayments(start, due));
			}
			if (nexi) {
				NexiManager ntm = NexiManager.managerFactory();
				payments.addAll(ntm.getPayments(start, due));
			}
			// The returned batch ids are used only by the Braintree step below.
			List<String> batchId = ordMgr.setPaymentInfo(payments);
			// This must run after setPaymentInfo because it needs the batch ids that call returns.
			// A fresh Braintree manager is taken from the factory for it.
			if (braintree) {
				BraintreeManager btm = BraintreeManager.managerFactory();
				Map<String, BigDecimal> batchAmounts = btm.getBatchAmounts(batchId);
				ordMgr.setBatchAmount(batchAmounts);
			}
			// Reached only if every step succeeded; any exception above skips this message and
			// shows its text instead.
			MessageDialog.openInformation(getSite().getShell(), "Fine",
					"Importazione dei dati a sistema terminata correttamente");
		} catch (Exception e) {
			MessageDialog.openError(getSite().getShell(), "Errore!", e.toString());
		}
	}

	/**
	 * Builds a calendar object filled with passed date parts
	 * 
	 * @param date  fonte dei dati da convertire
	 * @param start se si tratta di data di inizio
	 * @return calendario costruito
	 */
	private Calendar buildDate(DateTime date, boolean start) {
		// Starts from the current instance, so fields not set here, such as the time zone, come
		// from it. SWT DateTime months are zero-based like Calendar's, so the month is copied
		// unchanged.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, date.getYear());
		c.set(Calendar.MONTH, date.getMonth());
		c.set(Calendar.DAY_OF_MONTH, date.getDay());
		// Start dates get 00:00:00.000 and end dates 23:59:59.999, so a range from 1 to 3 May
		// covers three full days inclusive.
		c.set(Calendar.HOUR_OF_DAY, start ? 0 : 23);
		c.set(Calendar.MINUTE, start ? 0 : 59);
		c.set(Calendar.SECOND, start ? 0 : 59);
		c.set(Calendar.MILLISECOND, start ? 0 : 999);
		return c;
	}
}
