// Stand-in for the OB account service, which can't be had here. Run: java stubs/ObAccountStub.java <port> <oxi-token> <users-file>
// POST <any path> with the JSON body {"username":..,"password":..} and "Authorization: Bearer <oxi-token>":
// 200 with the user's JSON when token and password match the users file, else 401.
// The users file has one user a line: username,password,firstName,lastName,accountNo,custUUID,mobile (# starts a comment).

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ObAccountStub {

	private static final String[] FIELDS = {"firstName", "lastName", "accountNo", "custUUID", "mobile"};

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		String oxiToken = args[1];
		Map<String, String[]> users = new HashMap<>();
		for(String line : Files.readAllLines(Path.of(args[2]), StandardCharsets.UTF_8)) {
			if(!line.isBlank() && !line.startsWith("#")) {
				String[] user = line.split(",", -1);
				users.put(user[0], user);
			}
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String username = jsonString(body, "username");
			String[] user = users.get(username);
			boolean tokenOk = ("Bearer " + oxiToken).equals(exchange.getRequestHeaders().getFirst("Authorization"));
			if(!"POST".equals(exchange.getRequestMethod()) || !tokenOk || user == null || !user[1].equals(jsonString(body, "password"))) {
				System.out.println("OB login refused for " + username + (tokenOk ? "" : " (wrong token)"));
				send(exchange, 401, "{\"error\":\"unauthorized\"}");
				return;
			}
			StringBuilder json = new StringBuilder("{");
			for(int i = 0; i < FIELDS.length; i++) {
				json.append(i == 0 ? "" : ",").append(quote(FIELDS[i])).append(':').append(quote(user[i + 2]));
			}
			System.out.println("OB login accepted for " + username);
			send(exchange, 200, json.append('}').toString());
		});
		server.start();
		System.out.println("OB account stand-in on http://127.0.0.1:" + port + "/ with " + users.size() + " users");
	}

	private static String jsonString(String json, String name) {
		Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

}
