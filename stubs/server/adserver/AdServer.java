/*
 * Stand-in for the ad server at www.ads-server.example (not a product part; the real server is not to
 * be had). It answers from its data folder: POST /checkmyad.php with the ad configuration of field
 * 36 (data/ads/<id>.json), gzip-compressed in the 4 + 1 byte framing the SDK strips; POST
 * /myadstatics.php prints each statistics line (fields 34-37 and the city, 23). Also a stand-in for the IP
 * lookup at int.dpool.sina.com.cn: GET /iplookup/iplookup.php answers with one line, the location of the
 * caller's address from the range table data/iplookup.tsv as a JSON object (no object when no range
 * holds it). GET of any other path sends that file.
 * Start: java stubs/server/adserver/AdServer.java [data folder]  (listens on 127.0.0.1:80)
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public final class AdServer {
	/** Every statistics line received, in order. */
	public static final List<String> statics = Collections.synchronizedList(new ArrayList<String>());

	/** The columns of data/iplookup.tsv, the keys of the lookup's JSON object. */
	private static final String[] LOCATION = { "start", "end", "country", "province", "city", "district", "isp", "type", "desc" };

	private static final Pattern VERSION = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]*)\"");

	public static HttpServer start(final File data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/checkmyad.php", exchange -> {
			Map<String, String> form = readForm(exchange);
			File file = new File(data, "ads/" + form.get("36") + ".json");
			String json;
			if (!file.isFile()) {
				json = "{\"version\":\"0\",\"isValid\":\"-1\",\"msg\":\"no ad for id " + form.get("36") + "\"}";
			} else {
				json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				Matcher m = VERSION.matcher(json);
				if (m.find() && m.group(1).equals(form.get("38"))) {
					json = "{\"version\":\"0\"}";
				}
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(new byte[4]);
			GZIPOutputStream gzip = new GZIPOutputStream(body);
			gzip.write(json.getBytes(StandardCharsets.UTF_8));
			gzip.finish();
			body.write(0);
			send(exchange, 200, body.toByteArray());
		});
		server.createContext("/myadstatics.php", exchange -> {
			Map<String, String> form = readForm(exchange);
			String line = "id=" + form.get("34") + " type=" + form.get("35") + " title=" + form.get("36") + " sign="
					+ form.get("37") + " city=" + form.get("23");
			statics.add(line);
			System.out.println("statistics: " + line);
			send(exchange, 200, new byte[0]);
		});
		server.createContext("/iplookup/iplookup.php", exchange -> {
			long caller = ipNumber(exchange.getRemoteAddress().getAddress().getHostAddress());
			String answer = "-1";
			for (String row : Files.readAllLines(new File(data, "iplookup.tsv").toPath(), StandardCharsets.UTF_8)) {
				String[] columns = row.split("\t", -1);
				if (!row.startsWith("#") && columns.length == LOCATION.length && ipNumber(columns[0]) <= caller
						&& caller <= ipNumber(columns[1])) {
					StringBuilder json = new StringBuilder();
					for (int i = 0; i < LOCATION.length; i++) {
						json.append(i == 0 ? "{\"" : ",\"").append(LOCATION[i]).append("\":\"")
								.append(columns[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
					}
					answer = json.append('}').toString();
					break;
				}
			}
			send(exchange, 200, (answer + "\n").getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/", exchange -> {
			File file = new File(data, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, new byte[0]);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** An IPv4 address as a number, for comparing it with the table's ranges. */
	private static long ipNumber(String address) {
		long number = 0;
		for (String part : address.split("\\.")) {
			number = number * 256 + Integer.parseInt(part);
		}
		return number;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		File data = new File(args.length > 0 ? args[0] : "stubs/server/data");
		start(data);
		System.out.println("ad server stand-in on 127.0.0.1:80, data from " + data.getAbsolutePath());
	}
}
