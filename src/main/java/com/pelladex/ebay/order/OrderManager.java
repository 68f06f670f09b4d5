/*
 * Records provider payments in the PAYMENTS table and settlement batch totals in the BATCH_AMOUNTS
 * table of one library, over JDBC. Each public method opens its own connection through connect,
 * prepares its statements once, reuses them for every item and closes everything on exit.
 * setPaymentInfo returns the batch ids it met, which are the keys setBatchAmount expects.
 */
package com.pelladex.ebay.order;

import com.pelladex.ebay.data.PaymentInfo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registrazione dei pagamenti nel sistema gestionale su AS400. La proprieta' di sistema as400.url sostituisce
 * l'indirizzo JDBC del sistema.
 */
public class OrderManager {

	private final String url;
	private final String user;
	private final String password;
	private final String library;

	public OrderManager(String sysName, String user, String password, String library, String library2) {
		// When as400.url is set it replaces the whole URL; otherwise the URL is built from the
		// system name.
		this.url = System.getProperty("as400.url", "jdbc:as400://" + sysName);
		this.user = user;
		this.password = password;
		// A non-empty library2 takes precedence: library "A" with library2 "B" writes to
		// B.PAYMENTS.
		this.library = library2.isEmpty() ? library : library2;
	}

	private Connection connect() throws SQLException, ClassNotFoundException {
		// Loads the driver class so that DriverManager can find it; fails with
		// ClassNotFoundException when the driver is not on the classpath.
		Class.forName("com.ibm.as400.access.AS400JDBCDriver");
		return DriverManager.getConnection(url, user, password);
	}

	/**
	 * Registra i pagamenti non ancora presenti
	 * 
	 * @return gli id distinti dei lotti di regolamento dei pagamenti, in ordine
	 */
	public List<String> setPaymentInfo(List<PaymentInfo> payments) throws SQLException, ClassNotFoundException {
		List<String> batchIds = new ArrayList<>();
		try (Connection c = connect();
				PreparedStatement find = c.prepareStatement(
						"SELECT 1 FROM " + library + ".PAYMENTS WHERE SOURCE = ? AND TRANSACTION_ID = ?");
				PreparedStatement insert = c.prepareStatement("INSERT INTO " + library
						+ ".PAYMENTS (SOURCE, TRANSACTION_ID, PAYMENT_DATE, AMOUNT, FEE, CURRENCY, BATCH_ID)"
						+ " VALUES (?, ?, ?, ?, ?, ?, ?)")) {
			for (PaymentInfo p : payments) {
				// Batch ids are gathered before the duplicate check, so a payment that is already
				// recorded still reports its batch. Nulls are left out, and each id appears once,
				// in first-seen order.
				if (p.getBatchId() != null && !batchIds.contains(p.getBatchId())) {
					batchIds.add(p.getBatchId());
				}
				find.setString(1, p.getSource());
				find.setString(2, p.getTransactionId());
				try (ResultSet rs = find.executeQuery()) {
					// A row with the same source and transaction id means the payment is already
					// recorded, so it is not inserted again.
					if (rs.next()) {
						continue;
					}
				}
				insert.setString(1, p.getSource());
				insert.setString(2, p.getTransactionId());
				// The date must be set; the timestamp carries its instant.
				insert.setTimestamp(3, new Timestamp(p.getDate().getTimeInMillis()));
				insert.setBigDecimal(4, p.getAmount());
				insert.setBigDecimal(5, p.getFee());
				insert.setString(6, p.getCurrency());
				insert.setString(7, p.getBatchId());
				insert.executeUpdate();
			}
		}
		return batchIds;
	}

	/**
	 * Registra l'importo di ogni lotto di regolamento, aggiornando quello gia' registrato
	 */
	public void setBatchAmount(Map<String, BigDecimal> batchAmounts) throws SQLException, ClassNotFoundException {
		try (Connection c = connect();
				PreparedStatement update = c
						.prepareStatement("UPDATE " + library + ".BATCH_AMOUNTS SET AMOUNT = ? WHERE BATCH_ID = ?");
				PreparedStatement insert = c.prepareStatement(
						"INSERT INTO " + library + ".BATCH_AMOUNTS (AMOUNT, BATCH_ID) VALUES (?, ?)")) {
			for (Map.Entry<String, BigDecimal> e : batchAmounts.entrySet()) {
				update.setBigDecimal(1, e.getValue());
				update.setString(2, e.getKey());
				// Zero updated rows means the batch is new, so it is inserted. A batch that
				// already exists gets the new total instead of a second row.
				if (update.executeUpdate() == 0) {
					insert.setBigDecimal(1, e.getValue());
					insert.setString(2, e.getKey());
					insert.executeUpdate();
				}
			}
		}
	}
}
