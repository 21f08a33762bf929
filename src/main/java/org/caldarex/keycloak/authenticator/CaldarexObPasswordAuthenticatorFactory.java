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
import org.caldarex.keycloak.service.CaldarexObServiceImpl;

public class CaldarexObPasswordAuthenticatorFactory implements AuthenticatorFactory {
	
	public static final String OB_URL = "ob-url";
	public static final String OXI_TOKEN_ADMIN = "oxi-token-admin";

	
	public static final String PROVIDER_ID = "ob-password-validator";
	
	private Client client;

	@Override
	@Generated
	public Authenticator create(KeycloakSession session) {
        CaldarexObServiceImpl service = new CaldarexObServiceImpl(client);
        return new CaldarexObPasswordAuthenticator(service);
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
		return "Caldarex OB Password Validation";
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
		return configProperties;
	}
	
	private static final List<ProviderConfigProperty> configProperties = new ArrayList<>();

    static {
        ProviderConfigProperty obUrl = new ProviderConfigProperty();
        obUrl.setType(ProviderConfigProperty.STRING_TYPE);
        obUrl.setName(OB_URL);
        obUrl.setLabel("OB AccountServiceReceiver Endpoint");
        configProperties.add(obUrl);
        
        ProviderConfigProperty oxiTokenAdmin = new ProviderConfigProperty();
        oxiTokenAdmin.setType(ProviderConfigProperty.STRING_TYPE);
        oxiTokenAdmin.setName(OXI_TOKEN_ADMIN);
        oxiTokenAdmin.setLabel("OXI Admin Token");
        configProperties.add(oxiTokenAdmin);

    }

}
