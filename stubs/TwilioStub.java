// Stand-in for Twilio's REST API (api.twilio.com and messaging.twilio.com), which can't be reached here.
// Run: java stubs/TwilioStub.java <port> <keystore.p12> <storepass> <account-sid> <auth-token>
// An HTTPS server on 127.0.0.1 serving only what the project calls, with HTTP basic auth <account-sid>:<auth-token>:
//   POST /2010-04-01/Accounts/{sid}/Messages.json              sends no SMS: it prints "SMS to <To>: <Body>"
//   GET, POST /v1/LinkShortening/Domains/{DomainSid}/Config    the domain configs, kept in memory
// The JVM of its callers reaches it through -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore (see keycloak/start.sh).

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class TwilioStub {

	private static final Pattern MESSAGES = Pattern.compile("/2010-04-01/Accounts/([^/]+)/Messages\\.json");
	private static final Pattern DOMAIN_CONFIG = Pattern.compile("/v1/LinkShortening/Domains/([^/]+)/Config");
	private static final DateTimeFormatter RFC_2822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).withZone(ZoneOffset.UTC);

	private static final Map<String, String> domainConfigs = new ConcurrentHashMap<>();

	private static String accountSid;
	private static String authToken;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		accountSid = args[3];
		authToken = args[4];

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream(args[1])) {
			keyStore.load(in, args[2].toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, args[2].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch(RuntimeException e) {
				e.printStackTrace();
				error(exchange, 500, "internal error");
			}
		});
		server.start();
		System.out.println("Twilio stand-in on https://127.0.0.1:" + port + "/ for account " + accountSid);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Map<String, List<String>> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Matcher messages = MESSAGES.matcher(path);
		Matcher domainConfig = DOMAIN_CONFIG.matcher(path);

		if(!authorized(exchange) || (messages.matches() && !messages.group(1).equals(accountSid))) {
			error(exchange, 401, "Authenticate");
		} else if(messages.matches() && "POST".equals(method)) {
			createMessage(exchange, form);
		} else if(domainConfig.matches() && "POST".equals(method)) {
			domainConfigs.put(domainConfig.group(1), domainConfigJson(domainConfig.group(1), form, domainConfigs.get(domainConfig.group(1))));
			send(exchange, 200, domainConfigs.get(domainConfig.group(1)));
		} else if(domainConfig.matches() && "GET".equals(method) && domainConfigs.containsKey(domainConfig.group(1))) {
			send(exchange, 200, domainConfigs.get(domainConfig.group(1)));
		} else {
			error(exchange, 404, "The requested resource " + path + " was not found");
		}
	}

	private static boolean authorized(HttpExchange exchange) {
		String expected = Base64.getEncoder().encodeToString((accountSid + ":" + authToken).getBytes(StandardCharsets.UTF_8));
		return ("Basic " + expected).equals(exchange.getRequestHeaders().getFirst("Authorization"));
	}

	private static void createMessage(HttpExchange exchange, Map<String, List<String>> form) throws IOException {
		String to = first(form, "To");
		String body = first(form, "Body");
		String from = first(form, "From");
		String messagingServiceSid = first(form, "MessagingServiceSid");
		if(to == null || body == null || (from == null && messagingServiceSid == null)) {
			error(exchange, 400, "To, Body and one of From or MessagingServiceSid are required");
			return;
		}
		String sid = "SM" + UUID.randomUUID().toString().replace("-", "");
		String now = RFC_2822.format(Instant.now());
		System.out.println("SMS to " + to + ": " + body);
		// num_segments is fixed at 1 here, while Twilio counts the segments the body actually
		// needs.
		send(exchange, 201, "{\"sid\":" + quote(sid) + ",\"account_sid\":" + quote(accountSid)
				+ ",\"to\":" + quote(to) + ",\"from\":" + quote(from) + ",\"messaging_service_sid\":" + quote(messagingServiceSid)
				+ ",\"body\":" + quote(body) + ",\"status\":\"queued\",\"direction\":\"outbound-api\",\"num_segments\":\"1\""
				+ ",\"date_created\":" + quote(now) + ",\"date_updated\":" + quote(now) + ",\"date_sent\":null"
				+ ",\"uri\":" + quote("/2010-04-01/Accounts/" + accountSid + "/Messages/" + sid + ".json") + "}");
	}

	private static String domainConfigJson(String domainSid, Map<String, List<String>> form, String previous) {
		String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
		String created = previous == null ? now : jsonValue(previous, "date_created");
		String configSid = previous == null ? "ZK" + UUID.randomUUID().toString().replace("-", "") : jsonValue(previous, "config_sid");
		String sids = form.getOrDefault("MessagingServiceSids", List.of()).stream().map(TwilioStub::quote).collect(Collectors.joining(","));
		return "{\"domain_sid\":" + quote(domainSid) + ",\"config_sid\":" + quote(configSid) + ",\"messaging_service_sids\":[" + sids + "]"
				+ ",\"fallback_url\":" + quote(first(form, "FallbackUrl")) + ",\"callback_url\":" + quote(first(form, "CallbackUrl"))
				+ ",\"date_created\":" + quote(created) + ",\"date_updated\":" + quote(now)
				+ ",\"url\":" + quote("https://messaging.twilio.com/v1/LinkShortening/Domains/" + domainSid + "/Config") + "}";
	}

	private static String jsonValue(String json, String name) {
		Matcher matcher = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static Map<String, List<String>> parseForm(String body) {
		Map<String, List<String>> form = new HashMap<>();
		for(String pair : body.split("&")) {
			if(!pair.isEmpty()) {
				String[] nameValue = pair.split("=", 2);
				form.computeIfAbsent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), name -> new ArrayList<>())
						.add(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return form;
	}

	private static String first(Map<String, List<String>> form, String name) {
		return form.containsKey(name) ? form.get(name).get(0) : null;
	}

	private static String quote(String value) {
		return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private static void error(HttpExchange exchange, int status, String message) throws IOException {
		// code carries the HTTP status here, whereas Twilio answers with its own error numbers,
		// such as 20003 for failed authentication and 20404 for an unknown resource.
		send(exchange, status, "{\"code\":" + status + ",\"message\":" + quote(message) + ",\"more_info\":null,\"status\":" + status + "}");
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
