/*
 * Fetches the orders of a date range from the Nexi XPay back-office report API and turns the
 * settled ones into PaymentInfo records. managerFactory picks the test or production host and
 * reads the alias and the secret key. getPayments signs a JSON request with a SHA-1 MAC, posts it,
 * checks the outcome and maps each report row.
 */
package com.pelladex.nexi.nexiprovider;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.fasterxml.jackson.jr.ob.JSON;
import com.pelladex.ebay.data.PaymentInfo;
import com.pelladex.ebay.exception.AEbayException;
import com.pelladex.nexi.nexiprovider.preferences.NexiPreferences;

import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Lettura degli ordini pagati tramite l'API di back office di Nexi XPay (reportOrdini). La proprieta' di sistema
 * nexi.url sostituisce l'indirizzo dell'API.
 */
public class NexiManager {

	private final String url;
	private final String apiKey;
	private final String secretKey;

	private NexiManager(String url, String apiKey, String secretKey) {
		this.url = url;
		this.apiKey = apiKey;
		this.secretKey = secretKey;
	}

	public static NexiManager managerFactory() {
		ScopedPreferenceStore p = new NexiPreferences().getService();
		String host = p.getBoolean("nexi.test.env") ? "https://int-ecommerce.nexi.it" : "https://ecommerce.nexi.it";
		return new NexiManager(System.getProperty("nexi.url", host + "/ecomm/api/bo/reportOrdini"), p.getString("nexi.id"),
				p.getString("nexi.key"));
	}

	public List<PaymentInfo> getPayments(Calendar start, Calendar due) throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
		// Only the days of start and due are sent and the hours are dropped, so the range covers
		// whole days, written as "dd/MM/yyyy - dd/MM/yyyy".
		String period = day.format(start.getTime()) + " - " + day.format(due.getTime());
		String timeStamp = Long.toString(System.currentTimeMillis());
		// The MAC is the hex SHA-1 of the parameters as name=value pairs in this fixed order,
		// including the empty transaction code, followed by the secret key. The same timeStamp and
		// period go into the body, so that the body matches the MAC.
		String mac = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(("apiKey=" + apiKey
				+ "codiceTransazione=" + "periodo=" + period + "canale=All" + "timeStamp=" + timeStamp + secretKey)
				.getBytes(UTF_8)));
		// Map.of rejects null values, so a null apiKey fails here before any request is sent.
		String body = JSON.std.asString(Map.of("apiKey", apiKey, "codiceTransazione", "", "periodo", period, "canale",
				"All", "timeStamp", timeStamp, "mac", mac));
		HttpResponse<String> response = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
						.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
		Map<String, Object> answer = JSON.std.mapFrom(response.body());
		// Any esito other than "OK" aborts. The message is errore.messaggio when the answer
		// carries it, and the esito itself otherwise.
		if (!"OK".equals(answer.get("esito"))) {
			Map<?, ?> error = (Map<?, ?>) answer.get("errore");
			throw new AEbayException("Nexi: " + (error != null ? error.get("messaggio") : answer.get("esito")));
		}
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		List<PaymentInfo> payments = new ArrayList<>();
		for (Object o : (List<?>) answer.get("report")) {
			Map<?, ?> order = (Map<?, ?>) o;
			// Only rows in state "Contabilizzato" become payments; their fee and batch id are left
			// unset.
			if (!"Contabilizzato".equals(order.get("stato"))) {
				continue;
			}
			PaymentInfo p = new PaymentInfo();
			p.setSource("NEXI");
			p.setTransactionId((String) order.get("codiceTransazione"));
			Calendar date = Calendar.getInstance();
			date.setTime(format.parse((String) order.get("dataTransazione")));
			p.setDate(date);
			// importo in centesimi
			p.setAmount(new BigDecimal(order.get("importo").toString()).movePointLeft(2));
			p.setCurrency((String) order.get("divisa"));
			payments.add(p);
		}
		return payments;
	}
}
