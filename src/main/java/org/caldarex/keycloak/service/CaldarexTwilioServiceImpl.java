/*
 * Sends a one-time code as an SMS by posting a form to Twilio's Messages endpoint through the
 * injected JAX-RS client, using HTTP basic auth built from the account SID and token.
 */
package org.caldarex.keycloak.service;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class CaldarexTwilioServiceImpl implements CaldarexSmsService {

	/**
	 * resolveTemplate in post fills the accountSid placeholder, so SID AC1 gives the path
	 * /2010-04-01/Accounts/AC1/Messages.json.
	 */
	public static final String MESSAGES_URL = "https://api.twilio.com/2010-04-01/Accounts/{accountSid}/Messages.json";

	private Client client;

	public CaldarexTwilioServiceImpl(Client client) {
		this.client = client;
	}

	@Override
	public Response post(String accountSid, String token, String messagingServiceSid, String mobile, String otp) {
		// The code alone is the whole message body, and the sender is named by the messaging
		// service SID rather than by a From number.
		Form form = new Form()
				.param("To", mobile)
				.param("MessagingServiceSid", messagingServiceSid)
				.param("Body", otp);
		// Basic auth is the base64 of sid, a colon and the token, encoded as UTF-8.
		String basic = Base64.getEncoder().encodeToString((accountSid + ":" + token).getBytes(StandardCharsets.UTF_8));
		Response response = client.target(MESSAGES_URL)
				.resolveTemplate("accountSid", accountSid)
				.request(MediaType.APPLICATION_JSON)
				.header(HttpHeaders.AUTHORIZATION, "Basic " + basic)
				.post(Entity.form(form));
		// The response is closed before it is returned, so callers can read its status but not its
		// entity; no status is checked here, so a 401 from Twilio comes back as a normal return.
		response.close();
		return response;
	}

}
