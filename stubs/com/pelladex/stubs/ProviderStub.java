/*
 * Stand-in for the payment providers' APIs (PayPal NVP TransactionSearch, Nexi XPay back-office reportOrdini,
 * Braintree gateway transaction search), for runs and tests on this machine. It answers each manager's real
 * request from transactions.csv, filtered by the request's dates, batch or ids, and refuses credentials other
 * than those of credentials.properties the way each API does.
 * Start: java stubs/com/pelladex/stubs/ProviderStub.java [port] (from the project's root; port 8089 by default).
 */
package com.pelladex.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ProviderStub {
	/** provider, id, date, amount, fee, currency, settlement batch, kind */
	private final List<String[]> rows = new ArrayList<>();
	private final Properties credentials = new Properties();

	private ProviderStub(Path folder) throws IOException {
		for (String line : Files.readAllLines(folder.resolve("transactions.csv"))) {
			if (!line.isBlank() && !line.startsWith("#")) {
				rows.add(line.split(",", -1));
			}
		}
		try (Reader r = Files.newBufferedReader(folder.resolve("credentials.properties"))) {
			credentials.load(r);
		}
	}

	public static HttpServer start(int port, Path folder) throws IOException {
		ProviderStub stub = new ProviderStub(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/nvp", ex -> stub.answer(ex, stub::paypal));
		server.createContext("/ecomm/api/bo/reportOrdini", ex -> stub.answer(ex, stub::nexi));
		server.createContext("/merchants/", ex -> stub.answer(ex, stub::braintree));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, Path.of("stubs"));
		System.out.println("Providers' stand-in on http://localhost:" + server.getAddress().getPort());
	}

	private interface Handler {
		String handle(HttpExchange ex, String body) throws Exception;
	}

	private void answer(HttpExchange ex, Handler handler) throws IOException {
		try (ex) {
			String reply = handler.handle(ex, new String(ex.getRequestBody().readAllBytes(), UTF_8));
			byte[] bytes = reply == null ? new byte[0] : reply.getBytes(UTF_8);
			ex.sendResponseHeaders(reply == null ? 401 : 200, bytes.length == 0 ? -1 : bytes.length);
			ex.getResponseBody().write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private List<String[]> rows(String provider, Predicate<String[]> filter) {
		return rows.stream().filter(r -> r[0].equals(provider) && filter.test(r)).collect(Collectors.toList());
	}

	private static boolean between(String date, Instant from, Instant to) {
		Instant d = Instant.parse(date);
		return !d.isBefore(from) && !d.isAfter(to);
	}

	/**
	 * Every request is answered as a TransactionSearch whatever its METHOD parameter, while the
	 * PayPal NVP API chooses the operation by METHOD.
	 */
	private String paypal(HttpExchange ex, String body) {
		Map<String, String> q = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], URLDecoder.decode(kv[1], UTF_8));
		}
		if (!q.get("USER").equals(credentials.get("paypal.user")) || !q.get("PWD").equals(credentials.get("paypal.password"))
				|| !q.get("SIGNATURE").equals(credentials.get("paypal.signature"))) {
			return "ACK=Failure&L_ERRORCODE0=10002&L_SHORTMESSAGE0=Security+error"
					+ "&L_LONGMESSAGE0=Security+header+is+not+valid&L_SEVERITYCODE0=Error";
		}
		Instant from = Instant.parse(q.get("STARTDATE"));
		Instant to = Instant.parse(q.get("ENDDATE"));
		StringBuilder out = new StringBuilder("ACK=Success&VERSION=" + q.get("VERSION"));
		int i = 0;
		for (String[] r : rows("paypal", r -> between(r[2], from, to))) {
			// Each row is reported with L_STATUS Completed whatever it holds, whereas PayPal gives
			// each transaction's own status.
			String[][] fields = { { "L_TIMESTAMP", r[2] }, { "L_TYPE", r[7] }, { "L_TRANSACTIONID", r[1] },
					{ "L_STATUS", "Completed" }, { "L_AMT", r[3] }, { "L_FEEAMT", new BigDecimal(r[4]).negate().toString() },
					{ "L_CURRENCYCODE", r[5] } };
			for (String[] f : fields) {
				out.append('&').append(f[0]).append(i).append('=').append(URLEncoder.encode(f[1], UTF_8));
			}
			i++;
		}
		return out.toString();
	}

	private String nexi(HttpExchange ex, String body) throws Exception {
		Map<String, String> q = new HashMap<>();
		Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
		while (m.find()) {
			q.put(m.group(1), m.group(2));
		}
		String mac = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(("apiKey=" + q.get("apiKey")
				+ "codiceTransazione=" + q.get("codiceTransazione") + "periodo=" + q.get("periodo") + "canale="
				+ q.get("canale") + "timeStamp=" + q.get("timeStamp") + credentials.get("nexi.key")).getBytes(UTF_8)));
		String head = "{\"idOperazione\":\"" + System.nanoTime() + "\",\"timeStamp\":" + System.currentTimeMillis();
		if (!q.get("apiKey").equals(credentials.get("nexi.id")) || !mac.equals(q.get("mac"))) {
			return head + ",\"esito\":\"KO\",\"errore\":{\"codice\":3,\"messaggio\":\"MAC errato\"}}";
		}
		DateTimeFormatter day = DateTimeFormatter.ofPattern("dd/MM/yyyy");
		String[] period = q.get("periodo").split(" - ");
		ZoneId zone = ZoneId.systemDefault();
		Instant from = LocalDate.parse(period[0], day).atStartOfDay(zone).toInstant();
		Instant to = LocalDate.parse(period[1], day).plusDays(1).atStartOfDay(zone).toInstant().minusMillis(1);
		DateTimeFormatter time = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").withZone(zone);
		return head + ",\"esito\":\"OK\",\"report\":[" + rows("nexi", r -> between(r[2], from, to)).stream()
				.map(r -> "{\"codiceTransazione\":\"" + r[1] + "\",\"dataTransazione\":\""
						+ time.format(Instant.parse(r[2])) + "\",\"importo\":"
						+ new BigDecimal(r[3]).movePointRight(2).intValueExact() + ",\"divisa\":\"" + r[5]
						+ "\",\"stato\":\"" + r[7] + "\"}")
				.collect(Collectors.joining(",")) + "]}";
	}

	private String braintree(HttpExchange ex, String body) throws Exception {
		String keys = credentials.get("braintree.publickey") + ":" + credentials.get("braintree.privatekey");
		String path = ex.getRequestURI().getPath();
		if (!("Basic " + Base64.getEncoder().encodeToString(keys.getBytes(UTF_8)))
				.equals(ex.getRequestHeaders().getFirst("Authorization"))
				|| !path.startsWith("/merchants/" + credentials.get("braintree.id") + "/transactions/")) {
			return null;
		}
		Document search = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(body)));
		String min = text(search, "settled_at", "min");
		String max = text(search, "settled_at", "max");
		String batch = text(search, "settlement_batch_id", "is");
		NodeList items = search.getElementsByTagName("item");
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < items.getLength(); i++) {
			ids.add(items.item(i).getTextContent());
		}
		// Only the settled_at range, the settlement batch and the id list are honoured; any other
		// criterion in the search body is ignored here, unlike Braintree, which applies them.
		List<String[]> found = rows("braintree", r -> (min == null || between(r[2], Instant.parse(min), Instant.parse(max)))
				&& (batch == null || batch.equals(r[6])) && (ids.isEmpty() || ids.contains(r[1])));
		if (path.endsWith("/advanced_search_ids")) {
			return "<search-results><page-size>50</page-size><ids type=\"array\">"
					+ found.stream().map(r -> "<item>" + r[1] + "</item>").collect(Collectors.joining())
					+ "</ids></search-results>";
		}
		// Every transaction is reported with status settled, while Braintree returns each
		// transaction's own status.
		return "<credit-card-transactions type=\"collection\">" + found.stream()
				.map(r -> "<transaction><id>" + r[1] + "</id><type>" + r[7] + "</type><status>settled</status><amount>"
						+ r[3] + "</amount><currency-iso-code>" + r[5] + "</currency-iso-code><created-at type=\"datetime\">"
						+ r[2] + "</created-at><settlement-batch-id>" + r[6] + "</settlement-batch-id></transaction>")
				.collect(Collectors.joining()) + "</credit-card-transactions>";
	}

	private static String text(Document doc, String parent, String child) {
		if (doc.getElementsByTagName(parent).getLength() == 0) {
			return null;
		}
		Element e = (Element) doc.getElementsByTagName(parent).item(0);
		return e.getElementsByTagName(child).item(0).getTextContent();
	}
}
