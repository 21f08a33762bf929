/*
 * Adds a one-time-code step to a Keycloak authentication flow. The code's SHA-256 hash, its expiry
 * and the time it was issued are stored as user attributes, so the shared instance holds no
 * per-user state. authenticate reads its settings, generates a new code on every call, and then
 * branches. It issues a code and fails with a challenge when no issue time is recorded, when the
 * re-challenge window has passed, when no "totp" form value is sent, or when that value is RESEND;
 * otherwise it hashes the submitted value and checks it against the stored hash and expiry.
 * sendOtp sends or logs the code and then saveOtp records it, so only the latest issued code can
 * match. After a successful check the hash and expiry are removed but the issue time is kept, so
 * later logins inside the window succeed without a code.
 */
package org.caldarex.keycloak.authenticator;

import com.twilio.Twilio;
import com.twilio.rest.api.v2010.account.Message;
import com.twilio.type.PhoneNumber;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Random;

import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

public class OsbOtpAuthenticator implements Authenticator {
    private static final Logger logger = Logger.getLogger(OsbOtpAuthenticator.class);

    // keycloak user attributes
    private static final String ATTRIB_OTP = "otp";
    /**
     * Holds absolute epoch seconds, computed as issue time plus the configured lifetime.
     */
    private static final String ATTRIB_OTP_EXPIRY = "otp-expiry";
    /**
     * Epoch second when the latest code was issued; its presence decides whether a login can skip
     * the code until the window ends.
     */
    private static final String ATTRIB_LAST_OTP = "last-otp";
    /**
     * Written by OsbPasswordAuthenticator from the external login result and used here as the SMS
     * destination.
     */
    private static final String ATTRIB_MOBILE = "mobile";

    // form parameters
    private static final String PARAM_TOTP = "totp";

    // flow error messages
    private static final String MSG_MISSING_OTP = "missing otp";
    /**
     * These texts become error_description in the JSON body built by setOtpChallenge.
     */
    private static final String MSG_WRONG_OTP = "wrong otp";
    private static final String MSG_EXPIRED_OTP = "expired otp";
    private static final String MSG_RESEND_OTP = "otp resent";

    // flow error codes
    private static final String CODE_MISSING_OTP = "4011";
    /**
     * Inserted into the JSON body without quotes, so each must stay a bare number to keep the body
     * valid JSON.
     */
    private static final String CODE_WRONG_OTP = "4012";
    private static final String CODE_EXPIRED_OTP = "4013";
    private static final String CODE_RESEND_OTP = "4014";

    @Override
    public void close() {

    }

    @Override
    public void authenticate(AuthenticationFlowContext context) {
        // parseBoolean yields false for a missing value or anything other than "true" in any
        // letter case, which makes the code go to the log instead of SMS.
        Boolean sendSms = Boolean.parseBoolean(
                context.getAuthenticatorConfig().getConfig().get(OsbOtpAuthenticatorFactory.SEND_SMS));
        // Converts days to seconds, e.g. 7 gives 604800 and 0.5 gives 43200; a missing or
        // non-numeric value throws an unchecked exception out of authenticate.
        Double otpChallengeDay = Double.parseDouble(context.getAuthenticatorConfig().getConfig()
                .get(OsbOtpAuthenticatorFactory.OTP_CHALLENGE_DAYS)) * 86400;
        int otpLength = Integer.parseInt(
                context.getAuthenticatorConfig().getConfig().get(OsbOtpAuthenticatorFactory.OTP_LENGTH));
        String twilioAccount = context.getAuthenticatorConfig().getConfig()
                .get(OsbOtpAuthenticatorFactory.TWILIO_SID);
        String twilioToken = context.getAuthenticatorConfig().getConfig()
                .get(OsbOtpAuthenticatorFactory.TWILIO_TOKEN);
        String twilioMobile = context.getAuthenticatorConfig().getConfig()
                .get(OsbOtpAuthenticatorFactory.TWILIO_MESSAGE_SERVICE_ID);
        String mobile = context.getUser().getFirstAttribute(ATTRIB_MOBILE);
        // Generated on every call, including calls that only verify a submitted code, where it
        // goes unused.
        String otp = this.generateOTP(otpLength);
        Long otpExpirySecondsConfig = Long.parseLong(
                context.getAuthenticatorConfig().getConfig().get(OsbOtpAuthenticatorFactory.OTP_EXPIRY));
        // Both default to 0 when the attribute is absent; an expiry of 0 makes any matched code
        // count as expired.
        Long otpExpirySeconds = 0L;
        Long lastOtp = 0L;

        UserModel localUser = context.getUser();

        // Only the first stored value is parsed, and a non-numeric one throws
        // NumberFormatException.
        if (localUser.getAttributes().containsKey(ATTRIB_LAST_OTP)) {
            lastOtp = Long.parseLong(localUser.getAttributes().get(ATTRIB_LAST_OTP).get(0));
        }

        if (localUser.getAttributes().containsKey(ATTRIB_OTP_EXPIRY)) {
            otpExpirySeconds = Long.parseLong(localUser.getAttributes().get(ATTRIB_OTP_EXPIRY).get(0));
        }

        try {
            // check if ATTRIB_LAST_OTP exists, if not, challage user to input otp
            logger.info("checking if ATTRIB_LAST_OTP exists");
            // First login with this step: there is no issue time yet, so a code is sent and the
            // user is challenged.
            if (!localUser.getAttributes().containsKey(ATTRIB_LAST_OTP)) {
                logger.info("ATTRIB_LAST_OTP does notexists");
                sendOtp(localUser, sendSms, twilioAccount, twilioToken, twilioMobile, mobile, otp,
                        otpExpirySecondsConfig);
                this.setOtpChallenge(context, MSG_MISSING_OTP, CODE_MISSING_OTP);
                return;
            }

            // check if otp is need to send
            logger.info("checking if it will send OTP based on the lastOtp");
            // Example: lastOtp 1000 with 7 days gives nextOtp 605800; from that second on, a new
            // code is issued instead of checking input.
            Long nextOtp = lastOtp + otpChallengeDay.longValue();
            if (Instant.now().getEpochSecond() >= nextOtp) {
                logger.info("need to OTP");
                logger.debug("unixtime now: " + Instant.now().getEpochSecond());
                logger.debug("unixtime for next OTP: " + nextOtp);
                sendOtp(localUser, sendSms, twilioAccount, twilioToken, twilioMobile, mobile, otp,
                        otpExpirySecondsConfig);
                this.setOtpChallenge(context, MSG_MISSING_OTP, CODE_MISSING_OTP);
                return;
            }

            // check the payload and compare the otp
            logger.info("checking if totp payload exists");
            // Each request without a value issues a fresh code, overwriting the stored hash and
            // expiry, so any earlier code stops matching.
            if (context.getHttpRequest().getFormParameters().get(PARAM_TOTP) == null) {
                logger.info("totp payload is missing");
                sendOtp(localUser, sendSms, twilioAccount, twilioToken, twilioMobile, mobile, otp,
                        otpExpirySecondsConfig);
                this.setOtpChallenge(context, MSG_MISSING_OTP, CODE_MISSING_OTP);
                return;
            } else if (context.getHttpRequest().getFormParameters().get(PARAM_TOTP).get(0)
                    .equalsIgnoreCase("RESEND")) {
                // The RESEND match ignores letter case; it replies with 4014 instead of 4011 so a
                // client can tell a resend from a first prompt.
                logger.info("totp payload is RESEND");
                sendOtp(localUser, sendSms, twilioAccount, twilioToken, twilioMobile, mobile, otp,
                        otpExpirySecondsConfig);
                this.setOtpChallenge(context, MSG_RESEND_OTP, CODE_RESEND_OTP);
                return;
            } else {
                // hash the otp from param
                String hashedOtpParam = this
                        .toSha256(context.getHttpRequest().getFormParameters().get(PARAM_TOTP).get(0));

                // get OTP from user object if it is available
                if (localUser.getAttributes().containsKey(ATTRIB_OTP)) {
                    // A hex hash written by saveOtp, never the plain code.
                    String attribOtp = localUser.getAttributes().get(ATTRIB_OTP).get(0);

                    // check if the otp from param is the same as the one stored on user object
                    logger.info("checking ATTRIB_OTP and PARAM_OTP");

                    // A wrong code is reported before expiry is checked and leaves the stored hash
                    // and expiry in place, so the same code can be retried while still valid.
                    if (!hashedOtpParam.equalsIgnoreCase(attribOtp)) {
                        logger.info("ATTRIB_OPT and PARAM_OTP not the same");
                        setOtpChallenge(context, MSG_WRONG_OTP, CODE_WRONG_OTP);
                        return;
                    }

                    logger.info("checking if OTP is expired");
                    // get epoch now
                    Long epochNow = Instant.now().getEpochSecond();

                    logger.debug("unixtime now: " + epochNow);
                    logger.debug("otp expriy unixtime: " + otpExpirySeconds);

                    // Example: issued at 1000 with a 300-second lifetime gives 1300; a correct
                    // code at 1300 passes, while one at 1301 is expired and no new code is sent
                    // until the client posts RESEND or an empty value.
                    if (epochNow > otpExpirySeconds) {
                        logger.info("otp is expired");
                        setOtpChallenge(context, MSG_EXPIRED_OTP, CODE_EXPIRED_OTP);
                        return;
                    }

                    // otp is correct and not expired
                    context.success();

                    // remove ATTRIB_OTP and ATTRIB_OTP_EXPIRY
                    logger.info("removing ATTRIB_OTP and ATTRIB_OTP_EXPIRY");
                    // With the hash gone, later logins inside the window take the else branch
                    // below and succeed directly.
                    localUser.removeAttribute(ATTRIB_OTP);
                    localUser.removeAttribute(ATTRIB_OTP_EXPIRY);

                    logger.info("OTP challenge success");
                } else {
                    // the last-otp set remaining otp challage is within days
                    // authenticate the user
                    context.success();
                    // Reached when an issue time is within the window and no pending hash exists;
                    // any submitted value other than RESEND is accepted.
                    return;
                }
            }
        } catch (NoSuchAlgorithmException ex) {
            // Thrown only by toSha256, directly or through sendOtp and saveOtp.
            logger.error(ex);
        }

    }

    @Override
    public void action(AuthenticationFlowContext context) {

    }

    @Override
    public boolean requiresUser() {
        // authenticate still calls context.getUser(), so an earlier step in the flow has to have
        // set the user.
        return false;
    }

    @Override
    public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user) {
        return false;
    }

    @Override
    public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user) {

    }

    /**
     * The send happens before saveOtp, so an exception from the SMS call leaves the stored
     * attributes as they were.
     */
    private void sendOtp(UserModel user, Boolean sendSms, String twilioAccount, String twilioToken,
            String twilioMobile, String mobile, String otp, Long otpExpirySecconds) throws NoSuchAlgorithmException {
        if (sendSms) {
            logger.info("=======================================");
            logger.info("sending otp to " + mobile);
            logger.info("=======================================");

            // Twilio.init sets process-wide credentials; calling it before each send picks up the
            // current config values.
            Twilio.init(twilioAccount, twilioToken);
            // Arguments are destination, sender, body: the user's mobile, the configured sender
            // number, and the bare digits.
            Message.creator(new PhoneNumber(mobile), new PhoneNumber(twilioMobile), otp).create();
        } else {
            logger.info("=======================================");
            logger.info("Generated OTP for user " + user.getUsername() + ": " + otp);
            logger.info("=======================================");
        }

        // Hashing happens inside saveOtp, so the plain code is never written to the user.
        this.saveOtp(user, otp, otpExpirySecconds);
    }

    /**
     * Builds a 401 body such as {"error":"invalid_otp","error_description":"wrong otp",
     * "error_code":4012} and fails the flow with INVALID_CREDENTIALS.
     */
    private void setOtpChallenge(AuthenticationFlowContext context, String message, String errorCode) {
        logger.info("OTP missing");

        Response challenge = Response.status(Response.Status.UNAUTHORIZED)
                .entity("{" +
                        "\"error\":\"invalid_otp\"," +
                        "\"error_description\":\"" + message + "\"," + " \"error_code\":" + errorCode + "}")
                .header("Content-Type", "application/json").build();

        context.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS, challenge);
    }

    /**
     * Example: a code saved at 1000 with a 300-second lifetime stores otp-expiry 1300 and last-otp
     * 1000.
     */
    private void saveOtp(UserModel user, String otp, Long otpExpirySeconds) throws NoSuchAlgorithmException {
        otp = this.toSha256(otp);
        Long unixtTime = Instant.now().getEpochSecond();

        this.updateAttribute(user, ATTRIB_OTP, otp);
        this.updateAttribute(user, ATTRIB_OTP_EXPIRY, String.valueOf(unixtTime + otpExpirySeconds));
        this.updateAttribute(user, ATTRIB_LAST_OTP, String.valueOf(unixtTime));
    }

    /**
     * Removing first means the attribute ends up with exactly one value even if it held several.
     */
    private void updateAttribute(UserModel user, String name, String value) {
        user.removeAttribute(name);
        user.setSingleAttribute(name, value);
    }

    // Function to generate OTP
    private String generateOTP(int len) {
        // Using numeric values
        String numbers = "0123456789";

        // Using random method
        Random rndm_method = new SecureRandom();

        // Kept as characters so leading zeros survive; a length of 0 yields an empty code and a
        // negative one throws NegativeArraySizeException.
        char[] otp = new char[len];

        for (int i = 0; i < len; i++) {
            // pick a random digit
            otp[i] = numbers.charAt(rndm_method.nextInt(numbers.length()));
        }
        return new String(otp);
    }

    /**
     * Returns 64 lowercase hex characters, two per digest byte.
     */
    private String toSha256(String value) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hexString = new StringBuilder(2 * hash.length);
        for (int i = 0; i < hash.length; i++) {
            // Masking turns the signed byte into 0–255: byte -1 gives "ff", and byte 10 gives "a",
            // which the next check pads to "0a".
            String hex = Integer.toHexString(0xff & hash[i]);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }
}
