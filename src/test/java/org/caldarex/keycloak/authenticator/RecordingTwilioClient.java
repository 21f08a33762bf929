package org.caldarex.keycloak.authenticator;

import java.util.ArrayList;
import java.util.List;

import com.twilio.Twilio;
import com.twilio.http.HttpClient;
import com.twilio.http.Request;
import com.twilio.http.Response;
import com.twilio.http.TwilioRestClient;

/**
 * The Twilio SDK's transport for a test: keeps each request and answers what the test sets.
 */
public final class RecordingTwilioClient extends HttpClient {

	public final List<Request> requests = new ArrayList<>();
	private final int status;
	private final String json;

	private RecordingTwilioClient(int status, String json) {
		this.status = status;
		this.json = json;
	}

	/** Twilio.init with the account that the code will init with, then this transport under it. */
	public static RecordingTwilioClient install(String accountSid, String token, int status, String json) {
		Twilio.init(accountSid, token);
		RecordingTwilioClient client = new RecordingTwilioClient(status, json);
		Twilio.setRestClient(new TwilioRestClient.Builder(accountSid, token).httpClient(client).build());
		return client;
	}

	@Override
	public Response makeRequest(Request request) {
		requests.add(request);
		return new Response(json, status);
	}

}
