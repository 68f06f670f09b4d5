/*
 * Fetches PayPal transactions in a time range through the NVP TransactionSearch call and maps them
 * to PaymentInfo records. managerFactory picks the sandbox or live endpoint and reads the API
 * credentials. getPayments form-encodes the request, posts it, decodes the name=value answer into
 * a map and reads the numbered L_ fields from index 0 upwards.
 */
package com.pelladex.paypal.paypalprovider;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.pelladex.ebay.data.PaymentInfo;
import com.pelladex.ebay.exception.AEbayException;
import com.pelladex.paypal.paypalprovider.preferences.PaypalPreferences;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Lettura dei pagamenti tramite l'API NVP di PayPal (TransactionSearch). La proprieta' di sistema paypal.url
 * sostituisce l'indirizzo dell'API.
 */
public class PaypalManager {

	private final String url;
	private final String user;
	private final String password;
	private final String signature;

	private PaypalManager(String url, String user, String password, String signature) {
		this.url = url;
		this.user = user;
		this.password = password;
		this.signature = signature;
	}

	public static PaypalManager managerFactory() {
		ScopedPreferenceStore p = new PaypalPreferences().getService();
		String endpoint = p.getBoolean("paypal.test.env") ? "https://api-3t.sandbox.paypal.com/nvp"
				: "https://api-3t.paypal.com/nvp";
		return new PaypalManager(System.getProperty("paypal.url", endpoint), p.getString("paypal.user"),
				p.getString("paypal.password"), p.getString("paypal.signature"));
	}

	public List<PaymentInfo> getPayments(Calendar start, Calendar due)
			throws AEbayException, IOException, InterruptedException {
		Map<String, String> request = Map.of("METHOD", "TransactionSearch", "VERSION", "204", "USER", user, "PWD",
				password, "SIGNATURE", signature, "STARTDATE", iso(start), "ENDDATE", iso(due));
		// Only the values are URL-encoded, since the keys are plain names. The order of Map.of is
		// unspecified, which a form body allows.
		String body = request.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), UTF_8))
				.collect(Collectors.joining("&"));
		HttpResponse<String> response = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
						.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
		Map<String, String> answer = new HashMap<>();
		for (String pair : response.body().split("&")) {
			// Limit 2 keeps any further "=" inside the value, and a pair without "=" maps its key
			// to an empty string.
			String[] kv = pair.split("=", 2);
			answer.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
		// Any ACK other than "Success", a missing one included, aborts with the first long error
		// message.
		if (!"Success".equals(answer.get("ACK"))) {
			throw new AEbayException("PayPal: " + answer.get("L_LONGMESSAGE0"));
		}
		List<PaymentInfo> payments = new ArrayList<>();
		// Rows are numbered from 0, and the loop stops at the first missing L_TRANSACTIONID, so a
		// gap ends the list.
		for (int i = 0; answer.containsKey("L_TRANSACTIONID" + i); i++) {
			PaymentInfo p = new PaymentInfo();
			p.setSource("PAYPAL");
			p.setTransactionId(answer.get("L_TRANSACTIONID" + i));
			// The timestamp must be a full ISO date-time with an offset, or parse throws.
			p.setDate(GregorianCalendar.from(ZonedDateTime.parse(answer.get("L_TIMESTAMP" + i))));
			p.setAmount(new BigDecimal(answer.get("L_AMT" + i)));
			// PayPal indica la commissione addebitata con segno negativo
			p.setFee(new BigDecimal(answer.getOrDefault("L_FEEAMT" + i, "0")).negate());
			p.setCurrency(answer.get("L_CURRENCYCODE" + i));
			payments.add(p);
		}
		return payments;
	}

	private static String iso(Calendar c) {
		// Sends UTC instants without fractions, so a time ending in T10:15:30.250Z is sent as
		// T10:15:30Z.
		return c.toInstant().truncatedTo(ChronoUnit.SECONDS).toString();
	}
}
