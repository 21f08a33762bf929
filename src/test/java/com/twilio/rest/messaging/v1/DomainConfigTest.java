/*
 * Checks that the Twilio SDK's DomainConfig updater and fetcher build the expected Messaging API
 * requests and parse its JSON. The test lives in the SDK's package and routes SDK calls through
 * RecordingTwilioClient, which records each request and answers both calls with the same canned
 * JSON.
 */
package com.twilio.rest.messaging.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import org.caldarex.keycloak.authenticator.RecordingTwilioClient;

import com.twilio.http.HttpMethod;
import com.twilio.http.Request;

class DomainConfigTest {

	private static final String JSON = "{\"domain_sid\":\"DN1\",\"config_sid\":\"ZK1\",\"messaging_service_sids\":[\"MG1\",\"MG2\"],"
			+ "\"fallback_url\":null,\"callback_url\":\"https://example.com/status\",\"date_created\":\"2026-12-01T10:00:00Z\","
			+ "\"date_updated\":\"2026-12-02T10:00:00Z\",\"url\":\"https://messaging.twilio.com/v1/LinkShortening/Domains/DN1/Config\"}";

	@Test
	void updateAndFetchGoThroughTwilioMessagingApi() {
		// install replaces the SDK's global rest client, so both calls below reach the recorder;
		// requests.get(0) is the update and get(1) the fetch, in call order.
		List<Request> requests = RecordingTwilioClient.install("AC1", "twilio-token", 200, JSON).requests;

		DomainConfig updated = DomainConfig.updater("DN1", List.of("MG1", "MG2")).update();
		DomainConfig fetched = DomainConfig.fetcher("DN1").fetch();

		assertEquals(HttpMethod.POST, requests.get(0).getMethod());
		assertEquals("https://messaging.twilio.com/v1/LinkShortening/Domains/DN1/Config", requests.get(0).getUrl());
		// The list of service SIDs is sent as one repeated MessagingServiceSids post parameter.
		assertEquals(List.of("MG1", "MG2"), requests.get(0).getPostParams().get("MessagingServiceSids"));
		assertEquals(HttpMethod.GET, requests.get(1).getMethod());
		// Both objects are parsed from the same JSON, so this assertion relies on DomainConfig
		// comparing by value rather than by identity.
		assertEquals(updated, fetched);
		assertEquals("ZK1", fetched.getConfigSid());
		assertEquals(URI.create("https://example.com/status"), fetched.getCallbackUrl());
		// Compared as instants, so the check does not depend on the zone the parsed date carries.
		assertEquals(ZonedDateTime.parse("2026-12-01T10:00:00Z").toInstant(), fetched.getDateCreated().toInstant());
	}

}
