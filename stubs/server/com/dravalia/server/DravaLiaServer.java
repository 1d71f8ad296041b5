/*
 * Replacement for the DravaLia web service, which can't be had here, written from the app's own
 * calls only. It issues and remembers tokens (OAuth2's implicit grant) and stores the articles
 * posted with one of them, in memory. Start it from the project's root with
 *   java stubs/server/com/dravalia/server/DravaLiaServer.java
 * It listens on localhost at the port that src/main/resources/client.properties names.
 */
package com.dravalia.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DravaLiaServer {

	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
	private static final Pattern PART_FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	public final Set<String> tokens = ConcurrentHashMap.newKeySet();
	/**
	 * Each article's multipart fields by name, and a file's name under its field's name + ".filename",
	 * as ISO-8859-1 text so that the photo keeps its bytes.
	 */
	public final List<Map<String, String>> articles = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public DravaLiaServer(URI baseUri, URI apiUri) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", baseUri.getPort()), 0);
		server.createContext(baseUri.getPath() + "oauth2/authenticate", this::authenticate);
		server.createContext(apiUri.getPath() + "me/article/multi", this::postArticle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void authenticate(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		String redirectUri = query.get("redirect_uri");
		if (query.get("client_id") == null || !"token".equals(query.get("response_type")) || redirectUri == null) {
			reply(exchange, 400, "client_id, response_type=token and redirect_uri are required");
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		exchange.getResponseHeaders().set("Location", redirectUri + "#access_token=" + token + "&token_type=bearer&expires_in=3600");
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private void postArticle(HttpExchange exchange) throws IOException {
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		String boundary = "--" + contentType.replaceFirst(".*boundary=([^;]*).*", "$1");
		String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
		Map<String, String> article = new HashMap<>();
		for (String part : body.split(Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(part);
			if (headersEnd > 0 && name.find() && name.start() < headersEnd) {
				// Each part's content ends with the CRLF before the next boundary.
				article.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
				Matcher filename = PART_FILENAME.matcher(part);
				if (filename.find() && filename.start() < headersEnd) {
					article.put(name.group(1) + ".filename", filename.group(1));
				}
			}
		}
		String token = article.get("access_token");
		if (token == null || !tokens.contains(token)) {
			reply(exchange, 401, "Unknown access_token");
			return;
		}
		if (article.get("photo.filename") == null) {
			reply(exchange, 400, "photo is required as a file");
			return;
		}
		articles.add(article);
		reply(exchange, 201, "Article " + articles.size() + ": description=" + article.get("description")
				+ ", publicationMethod=" + article.get("publicationMethod")
				+ ", photo=" + article.get("photo").length() + " bytes");
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(ISO_8859_1);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream("src/main/resources/client.properties")) {
			props.load(in);
		}
		new DravaLiaServer(URI.create(props.getProperty("dravaliaBaseUri")), URI.create(props.getProperty("dravaliaApiUri")));
		System.out.println("DravaLia service replacement serving " + props);
	}
}
