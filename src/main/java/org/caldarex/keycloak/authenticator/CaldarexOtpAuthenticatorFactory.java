package org.caldarex.keycloak.authenticator;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.keycloak.Config;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;
import org.caldarex.keycloak.annotations.Generated;
import org.caldarex.keycloak.service.CaldarexTwilioServiceImpl;

public class CaldarexOtpAuthenticatorFactory implements AuthenticatorFactory{
	
	public static final String PROVIDER_ID = "ob-otp-authenticator";
	
	public static final String TWILIO_SID = "twilio-account-sid";
	public static final String TWILIO_TOKEN = "twilio-account-token";
	public static final String TWILIO_MESSAGE_SERVICE_ID = "twilio-from-phone";
	public static final String OTP_EXPIRY = "otp-expiry";
	public static final String OTP_LENGTH = "otp-length";
	public static final String OTP_CHALLENGE_DAYS = "otp-challenge-day";
	public static final String SEND_SMS = "send-sms";

	private Client client;

	@Override
	@Generated
	public Authenticator create(KeycloakSession session) {
        CaldarexTwilioServiceImpl service = new CaldarexTwilioServiceImpl(client);
		return new CaldarexOtpAuthenticator(service);
	}

	@Override
	@Generated
	public void init(Config.Scope config) {
		client = ClientBuilder.newBuilder().build();
	}

	@Override
	@Generated
	public void postInit(KeycloakSessionFactory factory) {}

	@Override
	@Generated
	public void close() {
		client.close();
	}

	@Override
	public String getId() {
		return PROVIDER_ID;
	}

	@Override
	public String getDisplayType() {
		return "Caldarex Twilio OTP Authenticator";
	}

	@Override
	public String getReferenceCategory() {
		return "";
	}

	@Override
	public boolean isConfigurable() {
		return true;
	}

	static final AuthenticationExecutionModel.Requirement[] REQUIREMENT_CHOICES = {AuthenticationExecutionModel.Requirement.REQUIRED};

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
		return properties;
	}
	
	private static final List<ProviderConfigProperty> properties = new ArrayList<>();

    static {
        ProviderConfigProperty twilioSid = new ProviderConfigProperty();
        twilioSid.setType(ProviderConfigProperty.STRING_TYPE);
        twilioSid.setName(TWILIO_SID);
        twilioSid.setLabel("Twilio Account SID");
        properties.add(twilioSid);
        
        ProviderConfigProperty twilioToken = new ProviderConfigProperty();
        twilioToken.setType(ProviderConfigProperty.STRING_TYPE);
        twilioToken.setName(TWILIO_TOKEN);
        twilioToken.setLabel("Twilio Token");
        properties.add(twilioToken);
        
        ProviderConfigProperty twilioMessageServiceId = new ProviderConfigProperty();
        twilioMessageServiceId.setType(ProviderConfigProperty.STRING_TYPE);
        twilioMessageServiceId.setName(TWILIO_MESSAGE_SERVICE_ID);
        twilioMessageServiceId.setLabel("Twilio Messaging Service SID");
        properties.add(twilioMessageServiceId);
        
        ProviderConfigProperty otpLength = new ProviderConfigProperty();
        otpLength.setType(ProviderConfigProperty.STRING_TYPE);
        otpLength.setName(OTP_LENGTH);
        otpLength.setLabel("OTP Length");
        otpLength.setDefaultValue(6);
        properties.add(otpLength);
        
        ProviderConfigProperty otpExpiry = new ProviderConfigProperty();
        otpExpiry.setType(ProviderConfigProperty.STRING_TYPE);
        otpExpiry.setName(OTP_EXPIRY);
        otpExpiry.setLabel("OTP Expiry in seconds");
        otpExpiry.setDefaultValue(300);
        properties.add(otpExpiry);
        
        ProviderConfigProperty otpChallengeDay = new ProviderConfigProperty();
        otpChallengeDay.setType(ProviderConfigProperty.STRING_TYPE);
        otpChallengeDay.setName(OTP_CHALLENGE_DAYS);
        otpChallengeDay.setLabel("Resend OTP challenge in days");
        otpChallengeDay.setDefaultValue(7);
        properties.add(otpChallengeDay);
        
        ProviderConfigProperty sendSms = new ProviderConfigProperty();
        sendSms.setType(ProviderConfigProperty.BOOLEAN_TYPE);
        sendSms.setName(SEND_SMS);
        sendSms.setLabel("Send SMS?");
        sendSms.setDefaultValue(false);
        properties.add(sendSms);
        
        
    }

}
