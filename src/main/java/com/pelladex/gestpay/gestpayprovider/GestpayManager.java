/*
 * Reads GestPay payments from comma-separated files in a configured directory, keeps those timed
 * within the requested range and adds a percentage fee. The fee rate, the directory and the keep
 * flag are read from preferences at managerFactory time. getPayments reads every regular file in
 * the directory and deletes them all afterwards, unless keepFiles is set.
 */
package com.pelladex.gestpay.gestpayprovider;

import com.pelladex.ebay.data.PaymentInfo;
import com.pelladex.ebay.exception.AEbayException;
import com.pelladex.gestpay.gestpayprovider.preferences.GestpayPreferences;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Lettura dei pagamenti dai files di GestPay: una transazione per riga, "data ora,id transazione,importo,divisa"
 * con data nel formato yyyy-MM-dd HH:mm:ss
 */
public class GestpayManager {

	private final File directory;
	/**
	 * A percentage, e.g. 1.5 for 1.5%.
	 */
	private final BigDecimal fee;
	private final boolean keepFiles;

	private GestpayManager(File directory, BigDecimal fee, boolean keepFiles) {
		this.directory = directory;
		this.fee = fee;
		this.keepFiles = keepFiles;
	}

	public static GestpayManager managerFactory() {
		ScopedPreferenceStore p = new GestpayPreferences().getService();
		// keepFiles is taken from gestpay.test.env. A blank or non-numeric gestpay.fee makes the
		// BigDecimal constructor throw.
		return new GestpayManager(new File(p.getString("gestpay.directory")), new BigDecimal(p.getString("gestpay.fee")),
				p.getBoolean("gestpay.test.env"));
	}

	public List<PaymentInfo> getPayments(Calendar start, Calendar due) throws AEbayException {
		// Lists only regular files, not subdirectories; the result is null when the directory is
		// missing or unreadable.
		File[] files = directory.listFiles(File::isFile);
		if (files == null) {
			throw new AEbayException("Directory GestPay non leggibile: " + directory);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<PaymentInfo> payments = new ArrayList<>();
		for (File file : files) {
			List<String> lines;
			try {
				lines = Files.readAllLines(file.toPath());
			} catch (IOException e) {
				throw new AEbayException("File GestPay non leggibile: " + file, e);
			}
			for (String line : lines) {
				if (line.isBlank()) {
					continue;
				}
				PaymentInfo p = new PaymentInfo();
				try {
					// A line with fewer than four fields, or with a bad date or amount, lands in
					// the catch and aborts the whole read.
					String[] v = line.split(",");
					Calendar date = Calendar.getInstance();
					date.setTime(format.parse(v[0]));
					p.setDate(date);
					p.setTransactionId(v[1].trim());
					p.setAmount(new BigDecimal(v[2].trim()));
					p.setCurrency(v[3].trim());
				} catch (Exception e) {
					throw new AEbayException("Riga GestPay non valida nel file " + file + ": " + line, e);
				}
				// Both ends are inclusive, so a payment timed exactly at start or at due is kept.
				if (!p.getDate().before(start) && !p.getDate().after(due)) {
					p.setSource("GESTPAY");
					// Fee = amount × rate / 100, rounded half-up to cents. At rate 1.5, 200.00
					// gives 3.00, and 10.33 gives 0.15 (from 0.15495).
					p.setFee(p.getAmount().multiply(fee).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP));
					payments.add(p);
				}
			}
		}
		// Deletion runs only after every file has been parsed, so an error leaves all files in
		// place. Files whose lines all fell outside the range are deleted too.
		if (!keepFiles) {
			for (File file : files) {
				file.delete();
			}
		}
		return payments;
	}
}
