package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The game server's receipt API for the billing tests, on this machine only: each request gets the
 * next queued reply, and its path and body are kept.
 */
final class ReceiptServer implements AutoCloseable {
	final Queue<String> replies = new ConcurrentLinkedQueue<String>();
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	ReceiptServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath() + "?" + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			String reply = replies.poll();
			byte[] body = (reply != null ? reply : "{}").getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	/** The reply the server gives when it answered one receipt with the code. */
	static String result(String notificationId, int code) {
		return "{\"receipt_result\":[{\"notification_id\":\"" + notificationId + "\",\"result_code\":" + code + "}]}";
	}

	String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
