package org.caldarex.keycloak.authenticator;

import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.caldarex.keycloak.annotations.Generated;
import org.caldarex.keycloak.model.CaldarexObAuthenticationResult;
import org.caldarex.keycloak.model.CaldarexObAuthenticationStatus;
import org.caldarex.keycloak.model.CaldarexObUser;
import org.caldarex.keycloak.service.CaldarexObService;

public class CaldarexObPasswordAuthenticator implements Authenticator{
	
	private static final Logger logger = Logger.getLogger(CaldarexObPasswordAuthenticator.class);
	
	private CaldarexObService service;
	
	@Generated
	public CaldarexObPasswordAuthenticator(CaldarexObService service) {
		this.service = service;
	}
	
	@Override
	@Generated
	public void close() {}

	@Override
	public void authenticate(AuthenticationFlowContext context) {
		
		String oxiToken = context.getAuthenticatorConfig().getConfig().get(CaldarexObPasswordAuthenticatorFactory.OXI_TOKEN_ADMIN);
		String username = context.getHttpRequest().getFormParameters().get("username").get(0);
		String obAuthUri = context.getAuthenticatorConfig().getConfig().get(CaldarexObPasswordAuthenticatorFactory.OB_URL);
		String password = context.getHttpRequest().getFormParameters().get("password").get(0);
		
		CaldarexObAuthenticationResult authResult = service.authenticate(oxiToken, obAuthUri, username, password);
		CaldarexObUser caldarexObUser = authResult.getUser();
		
		if(authResult.getStatus() == CaldarexObAuthenticationStatus.FAILED) {
			logger.info("invalid credentials");
			Response response = Response.status(401)
					.entity("{ \"error\": \"invalid credentials\", \"error_description\": \"" + "authentication failed in OB" + "\" }")
					.header("Content-Type", "application/json")
					.build();
			context.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS, response);
			return;
		}
		
		if(context.getSession().users().getUserByUsername(context.getRealm(), username) == null) {
			UserModel localUser = context.getSession().users().addUser(context.getRealm(), null, username, false, false);
			if(localUser == null ) {
				logger.info("localUser is null");
			}
			localUser.setEnabled(true);
			context.setUser(localUser);
		} else {
			context.setUser(context.getSession().users().getUserByUsername(context.getRealm(), username));
		}
		
		UserModel localUser = context.getUser();
    	localUser.setFirstName(caldarexObUser.getFirstName());
    	localUser.setLastName(caldarexObUser.getLastName());
    	updateAttribute(localUser, "accountNo", caldarexObUser.getAccountNo());
    	updateAttribute(localUser, "cuuid", caldarexObUser.getCustUUID());
    	updateAttribute(localUser, "mobile", caldarexObUser.getMobile());
    	context.success();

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
	
	private void updateAttribute(UserModel user, String name, String value) {
		logger.info("checking " + name  + " attribute exists");
        user.removeAttribute(name);
        user.setSingleAttribute(name, value);
        logger.info("attribute " + name  + " set");
	}

}
