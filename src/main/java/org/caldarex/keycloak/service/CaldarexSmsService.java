/*
 * Sends a one-time code as an SMS to a mobile number and returns the HTTP answer.
 */
package org.caldarex.keycloak.service;

import javax.ws.rs.core.Response;

public interface CaldarexSmsService {

	Response post(String accountSid, String token, String messagingServiceSid, String mobile, String otp);

}
