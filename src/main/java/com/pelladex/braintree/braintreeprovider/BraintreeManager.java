/*
 * Turns Braintree transactions settled in a time window into PaymentInfo records, and totals each
 * settlement batch from the gateway. managerFactory builds the one gateway from preferences, and
 * both queries reuse it. The amount helper gives refunds (CREDIT) a negative sign, so that single
 * payments and batch totals agree on signs.
 */
package com.pelladex.braintree.braintreeprovider;

import com.braintreegateway.BraintreeGateway;
import com.braintreegateway.Environment;
import com.braintreegateway.Transaction;
import com.braintreegateway.TransactionSearchRequest;
import com.pelladex.braintree.braintreeprovider.preferences.BraintreePreferences;
import com.pelladex.ebay.data.PaymentInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Lettura dei pagamenti regolati su Braintree e degli importi dei lotti di regolamento. La proprieta' di sistema
 * braintree.url sostituisce l'indirizzo del gateway.
 */
public class BraintreeManager {

	/**
	 * Built once by managerFactory with the merchant id and the key pair; every search goes
	 * through it.
	 */
	private final BraintreeGateway gateway;

	private BraintreeManager(BraintreeGateway gateway) {
		this.gateway = gateway;
	}

	public static BraintreeManager managerFactory() {
		ScopedPreferenceStore p = new BraintreePreferences().getService();
		String url = System.getProperty("braintree.url");
		// When braintree.url is set it wins over the braintree.test.env choice between sandbox and
		// production.
		Environment environment = url != null ? new Environment(url, url, new String[0], "braintree.url")
				: p.getBoolean("braintree.test.env") ? Environment.SANDBOX : Environment.PRODUCTION;
		return new BraintreeManager(new BraintreeGateway(environment, p.getString("braintree.id"),
				p.getString("braintree.publickey"), p.getString("braintree.privatekey")));
	}

	public List<PaymentInfo> getPayments(Calendar start, Calendar due) {
		List<PaymentInfo> payments = new ArrayList<>();
		// The search matches on settlement time, while the date recorded below is the creation
		// time.
		for (Transaction t : gateway.transaction().search(new TransactionSearchRequest().settledAt().between(start, due))) {
			PaymentInfo p = new PaymentInfo();
			p.setSource("BRAINTREE");
			p.setTransactionId(t.getId());
			p.setDate(t.getCreatedAt());
			p.setAmount(amount(t));
			p.setFee(t.getServiceFeeAmount());
			p.setCurrency(t.getCurrencyIsoCode());
			p.setBatchId(t.getSettlementBatchId());
			payments.add(p);
		}
		return payments;
	}

	/**
	 * @return per ogni lotto di regolamento la somma degli importi delle sue transazioni, rimborsi in negativo
	 */
	public Map<String, BigDecimal> getBatchAmounts(List<String> batchIds) {
		// LinkedHashMap keeps the order of batchIds. A repeated id is searched again and
		// overwrites its own entry, and a batch with no transactions maps to zero.
		Map<String, BigDecimal> amounts = new LinkedHashMap<>();
		for (String batchId : batchIds) {
			BigDecimal sum = BigDecimal.ZERO;
			for (Transaction t : gateway.transaction().search(new TransactionSearchRequest().settlementBatchId().is(batchId))) {
				sum = sum.add(amount(t));
			}
			amounts.put(batchId, sum);
		}
		return amounts;
	}

	private static BigDecimal amount(Transaction t) {
		// A refund of 20.00 yields -20.00, and a sale of 20.00 stays 20.00.
		return t.getType() == Transaction.Type.CREDIT ? t.getAmount().negate() : t.getAmount();
	}
}
