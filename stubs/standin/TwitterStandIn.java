/*
 * Runs one shared HTTP server on a free loopback port; every request goes through the synchronized
 * serve, which merges query, form-body and Authorization parameters, numbers the request, and
 * answers by path, keeping callbacks and verifiers per request token between calls.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of Twitter's and TwitPic's servers on the loopback address, for runs and tests: request
 * token, the authorization page that sends the browser on to the callback with a verifier, access
 * token, the TwitPic upload and the status update. It keeps what was uploaded and tweeted.
 */
public class TwitterStandIn {

	public static final String SCREEN_NAME = "standin_user";
	private static final Pattern PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static TwitterStandIn sInstance;

	public final List<byte[]> uploads = Collections.synchronizedList(new ArrayList<byte[]>());
	public final List<String> tweets = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer mServer;
	private final Map<String, String> mCallbacks = new HashMap<String, String>();
	private final Map<String, String> mVerifiers = new HashMap<String, String>();
	private int mNext;

	public static synchronized TwitterStandIn get() throws IOException {
		if (sInstance == null) {
			sInstance = new TwitterStandIn();
		}
		return sInstance;
	}

	private TwitterStandIn() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		mServer.start();
	}

	public String address() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	private synchronized void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Map<String, byte[]> parts = type.startsWith("multipart/form-data")
				? multipart(body, type.substring(type.indexOf("boundary=") + 9))
				: new HashMap<String, byte[]>();
		Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
		if (type.startsWith("application/x-www-form-urlencoded")) {
			params.putAll(form(new String(body, StandardCharsets.UTF_8)));
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		// Only the Authorization parameters are read; unlike Twitter, no oauth_signature, consumer
		// key or timestamp is ever checked.
		Matcher m = PARAMETER.matcher(authorization == null ? "" : authorization);
		while (m.find()) {
			params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		}
		int id = ++mNext;

		if (path.equals("/oauth/request_token")) {
			String token = "request-" + id;
			mCallbacks.put(token, params.get("oauth_callback"));
			reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=secret-" + id
					+ "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize") && mCallbacks.containsKey(params.get("oauth_token"))) {
			String token = params.get("oauth_token");
			String verifier = "verifier-" + id;
			mVerifiers.put(token, verifier);
			exchange.getResponseHeaders().set("Location",
					mCallbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
			reply(exchange, 302, "");
		} else if (path.equals("/oauth/access_token")) {
			String verifier = mVerifiers.remove(params.get("oauth_token"));
			if (verifier == null || !verifier.equals(params.get("oauth_verifier"))) {
				reply(exchange, 401, "Invalid verifier");
			} else {
				reply(exchange, 200, "oauth_token=" + id + "-access&oauth_token_secret=secret-" + id
						+ "&user_id=" + id + "&screen_name=" + SCREEN_NAME);
			}
		} else if (path.equals("/twitpic/api/2/upload.json") && parts.containsKey("media")
				&& exchange.getRequestHeaders().containsKey("X-Verify-Credentials-Authorization")) {
			uploads.add(parts.get("media"));
			reply(exchange, 200, "{\"id\":\"" + id + "\",\"url\":\"http://twitpic.com/" + id + "\"}");
		} else if (path.equals("/1.1/statuses/update.json") && params.containsKey("status")) {
			tweets.add(params.get("status"));
			reply(exchange, 200, "{\"id\":" + id + ",\"text\":\"" + params.get("status").replace("\"", "\\\"")
					+ "\",\"created_at\":\"Tue Dec 15 00:00:00 +0000 2026\"}");
		} else {
			reply(exchange, 404, "Not found");
		}
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (text != null) {
			for (String pair : text.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
							URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	/** The parts of a multipart/form-data body by name; ISO-8859-1 keeps every byte as it is. */
	private static Map<String, byte[]> multipart(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote("--" + boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (headerEnd > 0 && name.find() && name.start() < headerEnd && part.endsWith("\r\n")) {
				parts.put(name.group(1), part.substring(headerEnd + 4, part.length() - 2)
						.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
