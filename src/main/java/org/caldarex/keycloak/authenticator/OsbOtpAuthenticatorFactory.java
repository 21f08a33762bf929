/*
 * Registers the OTP authenticator with Keycloak under its provider id and declares the admin
 * settings it reads. The setting keys are public constants, and OsbOtpAuthenticator looks up its
 * config values with them. create hands out one shared instance for every session; that works
 * because the authenticator has only static fields and keeps per-user data in user attributes. The
 * settings list is built once when the class loads.
 */
package org.caldarex.keycloak.authenticator;

import java.util.ArrayList;
import java.util.List;

import org.keycloak.Config;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;

public class OsbOtpAuthenticatorFactory implements AuthenticatorFactory {
    /**
     * One instance serves all sessions and threads, so the authenticator must not gain per-login
     * instance fields.
     */
    public final static OsbOtpAuthenticator SINGLETON = new OsbOtpAuthenticator();
    public final static String PROVIDER_ID = "osb-otp-authenticator";

    // config name
    public final static String TWILIO_SID = "twilio-account-sid";
    public final static String TWILIO_TOKEN = "twilio-account-token";
    /**
     * The value is used as the sender PhoneNumber in sendOtp.
     */
    public final static String TWILIO_MESSAGE_SERVICE_ID = "twilio-from-phone";
    public final static String OTP_EXPIRY = "otp-expiry";
    public final static String OTP_LENGTH = "otp-length";
    /**
     * Parsed as a decimal number of days and multiplied by 86400 in authenticate.
     */
    public final static String OTP_CHALLENGE_DAYS = "otp-challenge-day";
    public final static String SEND_SMS = "send-sms";

    @Override
    public Authenticator create(KeycloakSession session) {
        return SINGLETON;
    }

    @Override
    public void init(Config.Scope config) {
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
    }

    @Override
    public void close() {

    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getDisplayType() {
        return "OSB OTP Authenticator";
    }

    @Override
    public String getReferenceCategory() {
        return "";
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }

    /**
     * REQUIRED is the only requirement this step can be given in a flow.
     */
    static final AuthenticationExecutionModel.Requirement[] REQUIREMENT_CHOICES = {
            AuthenticationExecutionModel.Requirement.REQUIRED,
    };

    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        return REQUIREMENT_CHOICES;
    }

    @Override
    public boolean isUserSetupAllowed() {
        return false;
    }

    @Override
    public String getHelpText() {
        return "";
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        return configProperties;
    }

    /**
     * Static initializers run in text order, so this list exists before the block below fills it.
     */
    private static final List<ProviderConfigProperty> configProperties = new ArrayList<ProviderConfigProperty>();

    static {
        ProviderConfigProperty property;

        property = new ProviderConfigProperty();
        // Numeric settings are plain strings; authenticate parses them and throws if one is not a
        // number.
        property.setType(ProviderConfigProperty.STRING_TYPE);
        property.setName(TWILIO_SID);
        property.setLabel("Twilio Account SID");
        configProperties.add(property);

        property = new ProviderConfigProperty();
        property.setType(ProviderConfigProperty.STRING_TYPE);
        property.setName(TWILIO_TOKEN);
        property.setLabel("Twilio Token");
        configProperties.add(property);

        property = new ProviderConfigProperty();
        property.setType(ProviderConfigProperty.STRING_TYPE);
        property.setName(TWILIO_MESSAGE_SERVICE_ID);
        property.setLabel("Twilio Messaging Service SID");
        configProperties.add(property);

        property = new ProviderConfigProperty();
        property.setType(ProviderConfigProperty.STRING_TYPE);
        property.setName(OTP_LENGTH);
        property.setLabel("OTP Length");
        // Six digits by default, each drawn separately from 0–9.
        property.setDefaultValue(6);
        configProperties.add(property);

        property = new ProviderConfigProperty();
        property.setType(ProviderConfigProperty.STRING_TYPE);
        property.setName(OTP_EXPIRY);
        property.setLabel("OTP Expiry in seconds");
        // Default lifetime of 300 seconds after the code is issued.
        property.setDefaultValue(300);
        configProperties.add(property);

        property = new ProviderConfigProperty();
        property.setType(ProviderConfigProperty.STRING_TYPE);
        property.setName(OTP_CHALLENGE_DAYS);
        property.setLabel("Resend OTP challenge in days");
        // The default of 7 days is 604800 seconds between forced challenges.
        property.setDefaultValue(7);
        configProperties.add(property);

        property = new ProviderConfigProperty();
        // When false, the code is written to the log instead of being sent by SMS.
        property.setType(ProviderConfigProperty.BOOLEAN_TYPE);
        property.setName(SEND_SMS);
        property.setLabel("Send SMS?");
        property.setDefaultValue(false);
        configProperties.add(property);
    }

}
