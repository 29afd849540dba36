package hr.fer.fepa.commons.communication;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hr.fer.fepa.commons.event.EventEmitter;
import hr.fer.fepa.commons.event.EventListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Loopback HTTP server that receives the browser's redirect after the user signs in. Its listener
 * hears STARTED once it listens and STOPPED once it has stopped.
 */
public class RedirectServer {

	public enum RedirectServerEvent {
		STARTED, STOPPED
	}

	/**
	 * As long as WaitForUserToLoginWindow tells the user.
	 */
	private static final long TIMEOUT_MINUTES = 5;

	private EventEmitter<RedirectServerEvent> emitter = new EventEmitter<>();
	private CompletableFuture<Map<String, String>> redirectQuery = new CompletableFuture<>();
	private HttpServer server;
	private boolean stopped;

	private RedirectServer(EventListener<RedirectServerEvent> listener) {
		if (listener != null) {
			emitter.addListener(listener);
		}
	}

	/**
	 * Listens on a free loopback port.
	 */
	public static RedirectServer start(EventListener<RedirectServerEvent> listener) throws IOException {
		RedirectServer redirectServer = new RedirectServer(listener);
		redirectServer.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		redirectServer.server.createContext("/", redirectServer::handle);
		redirectServer.server.start();
		redirectServer.emitter.emit(RedirectServerEvent.STARTED);
		return redirectServer;
	}

	public String getRedirectUri() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	/**
	 * Waits for the redirect and returns its query parameters: code and state, or error. Throws
	 * when none came within 5 minutes.
	 */
	public Map<String, String> waitForRedirect() throws IOException, InterruptedException {
		try {
			return redirectQuery.get(TIMEOUT_MINUTES, TimeUnit.MINUTES);
		} catch (TimeoutException e) {
			throw new IOException("User did not login in " + TIMEOUT_MINUTES + " minutes", e);
		} catch (ExecutionException e) {
			throw new IOException(e.getCause());
		}
	}

	public synchronized void stop() {
		if (!stopped) {
			stopped = true;
			server.stop(0);
			emitter.emit(RedirectServerEvent.STOPPED);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String answer;
		int status = 200;
		if (query.containsKey("code")) {
			answer = "Login finished. You can close this window and return to FEPA Client.";
		} else if (query.containsKey("error")) {
			answer = "Login failed: " + query.get("error") + ". Return to FEPA Client.";
		} else {
			answer = "Not found";
			status = 404;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		// Completed after the page is sent, so stopping the server does not cut the answer.
		if (status == 200) {
			redirectQuery.complete(query);
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return query;
	}
}
