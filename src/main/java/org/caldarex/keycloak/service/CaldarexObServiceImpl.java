/*
 * Checks OB credentials by posting them as a JSON object to the given URL with a bearer token
 * through the injected JAX-RS client, then maps the answer. HTTP 200 gives SUCCESS with the user
 * parsed from the body, and any other status gives FAILED with no user.
 */
package org.caldarex.keycloak.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.util.JsonSerialization;
import org.caldarex.keycloak.model.CaldarexObAuthenticationResult;
import org.caldarex.keycloak.model.CaldarexObAuthenticationStatus;
import org.caldarex.keycloak.model.CaldarexObUser;

public class CaldarexObServiceImpl implements CaldarexObService {

	private static final Logger logger = Logger.getLogger(CaldarexObServiceImpl.class);

	private Client client;

	public CaldarexObServiceImpl(Client client) {
		this.client = client;
	}

	@Override
	public CaldarexObAuthenticationResult authenticate(String oxiToken, String obUrl, String username, String password) {
		// A LinkedHashMap keeps username before password, so the body serializes as a username key
		// followed by a password key.
		Map<String, String> credentials = new LinkedHashMap<>();
		credentials.put("username", username);
		credentials.put("password", password);

		try {
			Response response = client.target(obUrl)
					.request(MediaType.APPLICATION_JSON)
					.header(HttpHeaders.AUTHORIZATION, "Bearer " + oxiToken)
					.post(Entity.entity(JsonSerialization.writeValueAsString(credentials), MediaType.APPLICATION_JSON));
			try {
				// The body is read before the status check so the entity is consumed on both
				// paths, and finally closes the response whether the method returns or throws.
				String body = response.readEntity(String.class);
				// Any status other than 200, 201 included, counts as a failure; only the status
				// and username are logged, never the password.
				if(response.getStatus() != 200) {
					logger.info("OB answered " + response.getStatus() + " for " + username);
					return new CaldarexObAuthenticationResult(CaldarexObAuthenticationStatus.FAILED, null);
				}
				// A 200 whose body is not valid user JSON makes readValue throw, which surfaces as
				// UncheckedIOException rather than FAILED.
				return new CaldarexObAuthenticationResult(CaldarexObAuthenticationStatus.SUCCESS, JsonSerialization.readValue(body, CaldarexObUser.class));
			} finally {
				response.close();
			}
		} catch (IOException e) {
			// Only JSON write and read errors are wrapped here; transport failures from the JAX-RS
			// client are runtime exceptions and pass through unchanged.
			throw new UncheckedIOException(e);
		}
	}

}
