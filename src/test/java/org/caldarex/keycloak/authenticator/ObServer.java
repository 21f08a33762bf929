/*
 * Runs a JDK HttpServer on a free loopback port whose one handler stores the last request body and
 * Authorization header, records the caller's port, and replies with the status and JSON the test
 * set. By default it replies 200 with alice's record.
 */
package org.caldarex.keycloak.authenticator;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

/**
 * The OB account service's transport for a test: answers what the test sets and keeps the request and the ports it came from.
 */
final class ObServer implements AutoCloseable {

	static final String ALICE = "{\"firstName\":\"Alice\",\"lastName\":\"Reyes\",\"accountNo\":\"0012\",\"custUUID\":\"cu-1\",\"mobile\":\"+15550100001\"}";

	private final HttpServer server;
	private int status = 200;
	private String answer = ALICE;
	String requestBody;
	String authorization;
	/**
	 * Concurrent because the server thread adds ports while the test thread reads them; a reused
	 * connection repeats its port, so the size counts distinct connections.
	 */
	final Set<Integer> clientPorts = ConcurrentHashMap.newKeySet();

	ObServer() throws IOException {
		// Port 0 lets the OS choose a free port, which url() reads back after binding.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			authorization = exchange.getRequestHeaders().getFirst("Authorization");
			clientPorts.add(exchange.getRemoteAddress().getPort());
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			// The length is the byte count of the UTF-8 answer rather than its char count, so the
			// fixed-length header matches what is written.
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}

	void answer(int status, String answer) {
		this.status = status;
		this.answer = answer;
	}

	String url() {
		// The path is only for form, because the context at / answers every path.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/accounts/authenticate";
	}

	@Override
	public void close() {
		// A delay of zero stops at once, dropping any exchange in progress.
		server.stop(0);
	}

}
