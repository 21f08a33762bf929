/*
 * Exercises the OTP authenticator over one mocked user whose attributes behave like a map. Helpers
 * seed a pending code as its SHA-256 hex hash with an expiry and a last-challenge time, run one
 * login with an optional submitted code, and read the resulting challenge body and attributes. SMS
 * cases build the authenticator directly with a JAX-RS client whose filter records the outgoing
 * Twilio request and aborts it with a chosen status, so nothing leaves the process. The error
 * codes checked are 4011 for a code sent, 4012 for wrong, 4013 for expired and 4014 for resent.
 */
package org.caldarex.keycloak.authenticator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.keycloak.models.UserModel;
import org.caldarex.keycloak.service.CaldarexTwilioServiceImpl;

class CaldarexOtpAuthenticatorTest {

	/**
	 * JUnit creates a new instance for each test, so attributes set on this user in one test never
	 * reach another.
	 */
	private final UserModel user = TestFlow.user("alice", "+15550100001");
	private final List<ClientRequestContext> twilioRequests = new ArrayList<>();

	/**
	 * Fixed settings: a six-digit code valid for 300 seconds and a 7-day window in which a recent
	 * challenge lets a login pass without a code; sendSms chooses whether the code goes out by
	 * SMS.
	 */
	private static Map<String, String> config(boolean sendSms) {
		Map<String, String> config = new HashMap<>();
		config.put(CaldarexOtpAuthenticatorFactory.TWILIO_SID, "AC1");
		config.put(CaldarexOtpAuthenticatorFactory.TWILIO_TOKEN, "twilio-token");
		config.put(CaldarexOtpAuthenticatorFactory.TWILIO_MESSAGE_SERVICE_ID, "MG1");
		config.put(CaldarexOtpAuthenticatorFactory.OTP_LENGTH, "6");
		config.put(CaldarexOtpAuthenticatorFactory.OTP_EXPIRY, "300");
		config.put(CaldarexOtpAuthenticatorFactory.OTP_CHALLENGE_DAYS, "7");
		config.put(CaldarexOtpAuthenticatorFactory.SEND_SMS, String.valueOf(sendSms));
		return config;
	}

	private TestFlow login(String totp) {
		// SMS is off here, so these logins never call Twilio.
		TestFlow flow = new TestFlow(config(false), user);
		if(totp != null) {
			// Leaving the field out models a first request that carries no code.
			flow.form.putSingle(CaldarexOtpAuthenticator.PARAM_TOTP, totp);
		}
		new CaldarexOtpAuthenticatorFactory().create(flow.session).authenticate(flow.context);
		return flow;
	}

	private TestFlow loginSendingSms(int twilioStatus) {
		TestFlow flow = new TestFlow(config(true), user);
		// abortWith answers from inside the filter with the given status before anything is sent,
		// and the recorded context still holds the URI, headers and form entity.
		CaldarexTwilioServiceImpl twilio = new CaldarexTwilioServiceImpl(ClientBuilder.newBuilder().register((ClientRequestFilter) request -> {
			twilioRequests.add(request);
			request.abortWith(Response.status(twilioStatus).build());
		}).build());
		new CaldarexOtpAuthenticator(twilio).authenticate(flow.context);
		return flow;
	}

	/**
	 * Seeds the state a previous challenge leaves: the hash of code, an expiry expiresIn seconds
	 * from now, and a last challenge time of now; a negative expiresIn gives a code that has
	 * already expired.
	 */
	private void pendingCode(String code, long expiresIn) throws Exception {
		long now = Instant.now().getEpochSecond();
		user.setSingleAttribute(CaldarexOtpAuthenticator.ATTRIB_OTP, TestFlow.sha256(code));
		user.setSingleAttribute(CaldarexOtpAuthenticator.ATTRIB_OTP_EXPIRY, String.valueOf(now + expiresIn));
		user.setSingleAttribute(CaldarexOtpAuthenticator.ATTRIB_LAST_OTP, String.valueOf(now));
	}

	@Test
	void firstLoginSavesTheHashedCodeWithItsExpiryAndAsksForIt() {
		long now = Instant.now().getEpochSecond();

		TestFlow flow = login(null);

		assertTrue(flow.challenge().contains("\"error_code\":4011"));
		assertTrue(TestFlow.attribute(user, CaldarexOtpAuthenticator.ATTRIB_OTP).matches("[0-9a-f]{64}"));
		long expiry = Long.parseLong(TestFlow.attribute(user, CaldarexOtpAuthenticator.ATTRIB_OTP_EXPIRY));
		// Expiry should be now plus OTP_EXPIRY; the two-second margin allows for the clock ticking
		// between this reading and the one inside the authenticator.
		assertTrue(expiry >= now + 300 && expiry <= now + 302);
		verify(flow.context, never()).success();
	}

	@Test
	void aUserWithoutAMobileIsAskedForTheLoggedCode() {
		// Without a mobile a code must still be generated, stored and asked for.
		user.removeAttribute(CaldarexOtpAuthenticator.ATTRIB_MOBILE);

		assertTrue(login(null).challenge().contains("\"error_code\":4011"));
		assertTrue(TestFlow.attribute(user, CaldarexOtpAuthenticator.ATTRIB_OTP).matches("[0-9a-f]{64}"));
	}

	@Test
	void rightCodeSucceedsAndRemovesThePendingCode() throws Exception {
		pendingCode("123456", 300);

		TestFlow flow = login("123456");

		verify(flow.context).success();
		assertNull(TestFlow.attribute(user, CaldarexOtpAuthenticator.ATTRIB_OTP));
		assertNull(TestFlow.attribute(user, CaldarexOtpAuthenticator.ATTRIB_OTP_EXPIRY));
	}

	@Test
	void wrongExpiredAndResentCodesAnswerTheirErrorCodes() throws Exception {
		pendingCode("123456", 300);
		assertTrue(login("654321").challenge().contains("\"error_description\":\"wrong otp\", \"error_code\":4012"));

		// An expiresIn of -1 puts the expiry one second in the past, so even the right code is
		// refused as expired.
		pendingCode("123456", -1);
		assertTrue(login("123456").challenge().contains("\"error_description\":\"expired otp\", \"error_code\":4013"));

		pendingCode("123456", 300);
		// RESEND in place of a code asks for a new one, and the new hash replaces the stored one.
		assertTrue(login("RESEND").challenge().contains("\"error_description\":\"otp resent\", \"error_code\":4014"));
		assertNotEquals(TestFlow.sha256("123456"), TestFlow.attribute(user, CaldarexOtpAuthenticator.ATTRIB_OTP));
	}

	@Test
	void withinTheChallengeDaysALoginPassesWithoutACode() {
		// A last challenge 6 * 86400 seconds ago is six days back, inside the 7-day window, so no
		// code is asked for.
		user.setSingleAttribute(CaldarexOtpAuthenticator.ATTRIB_LAST_OTP, String.valueOf(Instant.now().getEpochSecond() - 6 * 86400));

		TestFlow flow = login(null);

		verify(flow.context).success();
		verify(flow.context, never()).failureChallenge(any(), any());
	}

	@Test
	void sendSmsPostsTheCodeToTwilio() throws Exception {
		TestFlow flow = loginSendingSms(201);

		ClientRequestContext request = twilioRequests.get(0);
		assertEquals("https://api.twilio.com/2010-04-01/Accounts/AC1/Messages.json", request.getUri().toString());
		assertEquals("Basic " + Base64.getEncoder().encodeToString("AC1:twilio-token".getBytes(StandardCharsets.UTF_8)), request.getHeaderString("Authorization"));
		Map<String, List<String>> form = ((Form) request.getEntity()).asMap();
		assertEquals(List.of("+15550100001"), form.get("To"));
		assertEquals(List.of("MG1"), form.get("MessagingServiceSid"));
		// The SMS body is the plain code while the attribute holds its SHA-256 hash, so the two
		// are compared through sha256.
		assertEquals(TestFlow.sha256(form.get("Body").get(0)), TestFlow.attribute(user, CaldarexOtpAuthenticator.ATTRIB_OTP));
		assertTrue(flow.challenge().contains("\"error_code\":4011"));
	}

	@Test
	void twilioRefusingTheAccountEndsInNoSuccess() {
		// A 401 from Twilio must end the flow with neither success nor a failure challenge, and no
		// code may be kept on the user.
		TestFlow flow = loginSendingSms(401);

		verify(flow.context, never()).success();
		verify(flow.context, never()).failureChallenge(any(), any());
		assertNull(TestFlow.attribute(user, CaldarexOtpAuthenticator.ATTRIB_OTP));
	}

}
