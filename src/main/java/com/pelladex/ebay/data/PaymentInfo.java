/*
 * Plain holder for one payment from any provider, carried from the provider managers to
 * OrderManager. Every field starts null and stays so unless a manager sets it. For example, fee is
 * left null for Nexi payments, and batchId is set only for Braintree ones.
 */
package com.pelladex.ebay.data;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Pagamento letto da un fornitore, da registrare nel sistema gestionale
 */
public class PaymentInfo {

	/**
	 * A provider tag such as "BRAINTREE"; together with transactionId it forms the key
	 * OrderManager uses to skip payments already recorded.
	 */
	private String source = null;
	private String transactionId = null;
	private Calendar date = null;
	private BigDecimal amount = null;
	private BigDecimal fee = null;
	private String currency = null;
	private String batchId = null;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public Calendar getDate() {
		return date;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getFee() {
		return fee;
	}

	public void setFee(BigDecimal fee) {
		this.fee = fee;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}
}
