package org.caldarex.keycloak.authenticator;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;

import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.caldarex.keycloak.annotations.Generated;
import org.caldarex.keycloak.exception.CaldarexTwilioServiceException;
import org.caldarex.keycloak.service.CaldarexSmsService;

public class CaldarexOtpAuthenticator implements Authenticator{
	
	private static final Logger logger = Logger.getLogger(CaldarexOtpAuthenticator.class);
	
	public static final String ATTRIB_OTP = "otp";
	public static final String ATTRIB_OTP_EXPIRY ="otp-expiry";
	public static final String ATTRIB_LAST_OTP ="last-otp";
	public static final String ATTRIB_MOBILE = "mobile";
	
	private static final String CODE_MISSING_OTP = "4011";
	private static final String CODE_WRONG_OTP ="4012";
	private static final String CODE_EXPIRED_OTP ="4013";
	private static final String CODE_RESEND_OTP ="4014";
	
	
	private static final String MSG_MISSING_OTP = "missing otp";
	private static final String MSG_WRONG_OTP ="wrong otp";
	private static final String MSG_EXPIRED_OTP ="expired otp";
	private static final String MSG_RESEND_OTP ="otp resent";
	
	public static final String PARAM_TOTP =  "totp";
	
	private CaldarexSmsService service;
	
	private SecureRandom secureRandom = new SecureRandom();

	@Generated
	public CaldarexOtpAuthenticator(CaldarexSmsService service) {
		this.service = service;
	}

	@Override
	@Generated
	public void close() {}

	@Override
	public void authenticate(AuthenticationFlowContext context) {
		
		Double otpChallengeDay = Double.parseDouble(context.getAuthenticatorConfig().getConfig().get(CaldarexOtpAuthenticatorFactory.OTP_CHALLENGE_DAYS)) * 86400;
		int otpLength = Integer.parseInt(context.getAuthenticatorConfig().getConfig().get(CaldarexOtpAuthenticatorFactory.OTP_LENGTH));

		String otp = generateOTP(otpLength);
		
		Long otpExpirySeconds = 0L;
		Long lastOtp = 0L;
		
		boolean sendOtp = true;
		
		if(context.getUser().getAttributes().containsKey(CaldarexOtpAuthenticator.ATTRIB_LAST_OTP)) {
			lastOtp = Long.parseLong(context.getUser().getAttributes().get(ATTRIB_LAST_OTP).get(0));
		}

		if(context.getUser().getAttributes().containsKey(CaldarexOtpAuthenticator.ATTRIB_OTP_EXPIRY)) {
			otpExpirySeconds = Long.parseLong(context.getUser().getAttributes().get(ATTRIB_OTP_EXPIRY).get(0));
		}
		
		try {
			
			logger.info("checking if ATTRIB_LAST_OTP exists");
			// checking if last otp exists
			if(!context.getUser().getAttributes().containsKey(CaldarexOtpAuthenticator.ATTRIB_LAST_OTP)) {
				logger.info("ATTRIB_LAST_OTP does notexists");
			} else {
				
				logger.info("checking if it will send OTP based on the lastOtp");
				Long nextOtp = lastOtp + otpChallengeDay.longValue();
				Long unixTime = Instant.now().getEpochSecond();

				logger.debug("unixtime now: " + unixTime);
				logger.debug("unixtime for next OTP: " + nextOtp);
				
				if(unixTime >= nextOtp) {
					logger.info("need to OTP");
				} else { 
					sendOtp = false;
					checkOtp(context, otp, sendOtp, otpExpirySeconds);
				}
			}
			
			if(sendOtp) {
				sendOtp(context, otp);
				setOtpChallenge(context, MSG_MISSING_OTP, CODE_MISSING_OTP);
			}

		} catch (NoSuchAlgorithmException | CaldarexTwilioServiceException e) {
			logger.error(e);
		}
		
	}

	@Override
	@Generated
	public void action(AuthenticationFlowContext context) {}

	@Override
	public boolean requiresUser() {
		return false;
	}

	@Override
	public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
		return false;
	}

	@Override
	@Generated
	public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user) {}
	
	private void checkOtp(AuthenticationFlowContext context, String otp, boolean sendOtp, Long otpExpirySeconds) throws NoSuchAlgorithmException, CaldarexTwilioServiceException {
		logger.info("checking if totp payload exists");
		if(context.getHttpRequest().getFormParameters().containsKey(PARAM_TOTP)) {
			
			if(context.getHttpRequest().getFormParameters().get(PARAM_TOTP).get(0).equalsIgnoreCase("RESEND")) {
				logger.info("totp payload is RESEND");
				sendOtp(context, otp);
				setOtpChallenge(context, CaldarexOtpAuthenticator.MSG_RESEND_OTP, CaldarexOtpAuthenticator.CODE_RESEND_OTP);
			} else {
				String hashedOtpParam = toSha256(context.getHttpRequest().getFormParameters().get(PARAM_TOTP).get(0));
				if(context.getUser().getAttributes().containsKey(ATTRIB_OTP)) {
					validateOtp(context, hashedOtpParam, otpExpirySeconds);
				} else {
					context.success();
				}
			}

		} else if(sendOtp) {
			sendOtp(context, otp);
			setOtpChallenge(context, MSG_MISSING_OTP, CODE_MISSING_OTP);
		} else if(context.getUser().getAttributes().containsKey(ATTRIB_OTP)) {
			logger.info("pending OTP has not been submitted");
			setOtpChallenge(context, MSG_MISSING_OTP, CODE_MISSING_OTP);
		} else {
			context.success();
		}
	}
	
	private void validateOtp(AuthenticationFlowContext context, String hashedOtpParam, Long otpExpirySeconds) {
		
		UserModel localUser = context.getUser();
		
		String attribOtp = localUser.getAttributes().get(ATTRIB_OTP).get(0);
		
		logger.info("checking ATTRIB_OTP and PARAM_OTP");
		logger.debug("param otp: " + hashedOtpParam);
		logger.debug("attrib opt: " + attribOtp);
		
		// checking if submitted otp is the same with attrib otp
		// check also expiry 
		if(!hashedOtpParam.equals(attribOtp)){
			logger.info("ATTRIB_OPT and PARAM_OTP not the same");
			setOtpChallenge(context, MSG_WRONG_OTP, CODE_WRONG_OTP);
		} else {
			
			logger.info("checking if OTP is expired");
			Long epochNow = Instant.now().getEpochSecond();
			logger.debug("unixtime now: " + epochNow);
			logger.debug("otp expriy unixtime: " + otpExpirySeconds);
			if(epochNow > otpExpirySeconds) {
				logger.info("otp is expired");
				setOtpChallenge(context, MSG_EXPIRED_OTP, CODE_EXPIRED_OTP);
			} else {
				context.success();
				logger.info("removing ATTRIB_OTP and ATTRIB_OTP_EXPIRY");
				localUser.removeAttribute(ATTRIB_OTP);
				localUser.removeAttribute(ATTRIB_OTP_EXPIRY);
				logger.info("OTP challenge success");
			}
		}
	}

	
	private void sendOtp(AuthenticationFlowContext context, String otp) throws CaldarexTwilioServiceException, NoSuchAlgorithmException {
		String mobile = context.getUser().getFirstAttribute(ATTRIB_MOBILE);
		
		if(Boolean.TRUE.equals(Boolean.parseBoolean(context.getAuthenticatorConfig().getConfig().get(CaldarexOtpAuthenticatorFactory.SEND_SMS)))) {
			
			Response response = service.post(
					context.getAuthenticatorConfig().getConfig().get(CaldarexOtpAuthenticatorFactory.TWILIO_SID),
					context.getAuthenticatorConfig().getConfig().get(CaldarexOtpAuthenticatorFactory.TWILIO_TOKEN),
					context.getAuthenticatorConfig().getConfig().get(CaldarexOtpAuthenticatorFactory.TWILIO_MESSAGE_SERVICE_ID),
					mobile, otp);

			if(response.getStatus() == 201) {
				logger.info("==== otp sent to " + mobile + " ====");
			} else if(response.getStatus() == 401) {
				throw new CaldarexTwilioServiceException("Unauthorized in Twilio");
			} else {
				throw new CaldarexTwilioServiceException("Twilio returned an unexpected response");
			}
			
		} else {
			logger.info("=== Generated OTP for user " + context.getUser().getUsername() +": " + otp + " ===");
		}
		
		saveOtp(context.getUser(), otp, Long.parseLong(context.getAuthenticatorConfig().getConfig().get(CaldarexOtpAuthenticatorFactory.OTP_EXPIRY)));
		
	}
	
	private void setOtpChallenge(AuthenticationFlowContext context, String message, String errorCode) {
		logger.info("OTP missing");
		Response challenge = Response.status(401)
						.entity("{\"error\":\"invalid otp\",\"error_description\":\"" + message +"\", \"error_code\":" + errorCode +"}")
						.header("Content-Type", "application/json")
						.build();
		context.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS, challenge);
	}
	
	private void saveOtp(UserModel user, String otp, Long otpExpirySeconds) throws NoSuchAlgorithmException {
		otp = toSha256(otp);
		Long unixtTime = Instant.now().getEpochSecond();
		updateAttribute(user, ATTRIB_OTP, otp);
		updateAttribute(user, ATTRIB_OTP_EXPIRY, String.valueOf(unixtTime + otpExpirySeconds));
		updateAttribute(user, ATTRIB_LAST_OTP, String.valueOf(unixtTime));
	}
	
	private void updateAttribute(UserModel user, String name, String value) {
        user.removeAttribute(name);
        user.setSingleAttribute(name, value);
	}
	
	private String generateOTP(int len) {
		String numbers = "0123456789";
		char[] otp = new char[len];
		for (int i = 0; i < len; i++) {
			otp[i] = numbers.charAt(secureRandom.nextInt(numbers.length()));
		}

		return new String(otp);
	}
	
	private String toSha256(String value) throws NoSuchAlgorithmException {
		 
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
	    StringBuilder hexString = new StringBuilder(2 * hash.length);
	    for (int i = 0; i < hash.length; i++) {
	        String hex = Integer.toHexString(0xff & hash[i]);
	        if(hex.length() == 1) {
	            hexString.append('0');
	        }
	        hexString.append(hex);
	    }
	    return hexString.toString();
	}
}
