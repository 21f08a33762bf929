/*
 * Covers the OSB variants. The OTP authenticator sends its code through the Twilio SDK, with
 * RecordingTwilioClient capturing the SDK request. The password authenticator is checked against a
 * local ObServer with a user already in the flow. The first OTP case runs two flows over one user:
 * one sends a code and the next submits it.
 */
package org.caldarex.keycloak.authenticator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.verify;

import java.util.List;
import java.util.Map;

import javax.ws.rs.client.ClientBuilder;

import org.junit.jupiter.api.Test;
import org.keycloak.models.UserModel;
import org.caldarex.keycloak.service.CaldarexObServiceImpl;

import com.twilio.http.HttpMethod;
import com.twilio.http.Request;

class OsbAuthenticatorsTest {

	@Test
	void osbOtpSendsTheCodeThroughTheTwilioSdkThenAcceptsIt() {
		// Installing the recorder replaces the SDK's global client, so the SMS never leaves the
		// process; the SDK parses the canned 201 JSON as the sent message.
		RecordingTwilioClient twilio = RecordingTwilioClient.install("AC1", "twilio-token", 201, "{\"sid\":\"SM1\",\"status\":\"queued\"}");
		UserModel user = TestFlow.user("bob", "+15550100002");
		Map<String, String> config = Map.of(OsbOtpAuthenticatorFactory.TWILIO_SID, "AC1", OsbOtpAuthenticatorFactory.TWILIO_TOKEN, "twilio-token",
				OsbOtpAuthenticatorFactory.TWILIO_MESSAGE_SERVICE_ID, "MG1", OsbOtpAuthenticatorFactory.OTP_LENGTH, "6",
				OsbOtpAuthenticatorFactory.OTP_EXPIRY, "300", OsbOtpAuthenticatorFactory.OTP_CHALLENGE_DAYS, "7", OsbOtpAuthenticatorFactory.SEND_SMS, "true");

		TestFlow first = new TestFlow(config, user);
		new OsbOtpAuthenticatorFactory().create(first.session).authenticate(first.context);

		assertTrue(first.challenge().contains("\"error_code\":4011"));
		Request sms = twilio.requests.get(0);
		assertEquals(HttpMethod.POST, sms.getMethod());
		assertTrue(sms.getUrl().endsWith("/2010-04-01/Accounts/AC1/Messages.json"));
		assertEquals(List.of("+15550100002"), sms.getPostParams().get("To"));
		// Here the messaging service id goes out as the From parameter, whereas
		// CaldarexTwilioServiceImpl sends it as MessagingServiceSid.
		assertEquals(List.of("MG1"), sms.getPostParams().get("From"));

		TestFlow second = new TestFlow(config, user);
		// The second flow submits the code taken from the recorded SMS body; the first flow stored
		// its hash on the shared user, so this login succeeds.
		second.form.putSingle("totp", sms.getPostParams().get("Body").get(0));
		new OsbOtpAuthenticatorFactory().create(second.session).authenticate(second.context);

		verify(second.context).success();
	}

	@Test
	void osbOtpAsksAUserWithoutAMobileForTheLoggedCode() {
		UserModel user = TestFlow.user("carol", null);
		// With no Twilio settings and SMS off, a code is still generated and its hash stored in
		// the otp attribute.
		TestFlow flow = new TestFlow(Map.of(OsbOtpAuthenticatorFactory.OTP_LENGTH, "6", OsbOtpAuthenticatorFactory.OTP_EXPIRY, "300",
				OsbOtpAuthenticatorFactory.OTP_CHALLENGE_DAYS, "7", OsbOtpAuthenticatorFactory.SEND_SMS, "false"), user);

		new OsbOtpAuthenticatorFactory().create(flow.session).authenticate(flow.context);

		assertTrue(flow.challenge().contains("\"error_code\":4011"));
		assertTrue(TestFlow.attribute(user, "otp").matches("[0-9a-f]{64}"));
	}

	@Test
	void osbPasswordCheckUpdatesTheUserAlreadyInTheFlow() throws Exception {
		try(ObServer ob = new ObServer()) {
			UserModel user = TestFlow.user("alice", null);
			// The OSB password authenticator reads its URL and token under these two config keys.
			TestFlow flow = new TestFlow(Map.of("osb-auth-url", ob.url(), "oxi-token-admin", "oxi-token"), user);
			flow.form.putSingle("username", "alice");
			flow.form.putSingle("password", "alice-pass");

			// Built directly with a new JAX-RS client rather than through a factory; because the
			// flow already holds a user, the OB details go onto that user.
			new OsbPasswordAuthenticator(new CaldarexObServiceImpl(ClientBuilder.newClient())).authenticate(flow.context);

			assertEquals("Bearer oxi-token", ob.authorization);
			verify(user).setFirstName("Alice");
			verify(user).setLastName("Reyes");
			assertEquals(Map.of("accountNo", List.of("0012"), "cuuid", List.of("cu-1"), "mobile", List.of("+15550100001")), user.getAttributes());
			verify(flow.context).success();
		}
	}

}
