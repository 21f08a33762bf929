/*
 * Checks the username and password from the form against an external service through
 * CaldarexObService, using a token and URL taken from the authenticator config. A FAILED result
 * ends the step with a 401 JSON challenge. Otherwise the result's names, account number, customer
 * id and mobile are copied onto the Keycloak user. The mobile attribute written here is the one
 * OsbOtpAuthenticator sends codes to, so a flow placing this step before the OTP step gives it a
 * destination.
 */
package org.caldarex.keycloak.authenticator;

import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.caldarex.keycloak.model.CaldarexObAuthenticationResult;
import org.caldarex.keycloak.model.CaldarexObAuthenticationStatus;
import org.caldarex.keycloak.service.CaldarexObService;

public class OsbPasswordAuthenticator implements Authenticator {
    private static final Logger logger = Logger.getLogger(OsbPasswordAuthenticator.class);
    /**
     * Supplied through the constructor; the class never creates one itself.
     */
    private CaldarexObService service;

    public OsbPasswordAuthenticator(CaldarexObService service) {
        this.service = service;
    }

    @Override
    public void close() {

    }

    @Override
    public void authenticate(AuthenticationFlowContext context) {
        // These config keys appear only as literals here and are not declared as constants in the
        // shown factory.
        String oxiToken = context.getAuthenticatorConfig().getConfig().get("oxi-token-admin");
        String username = context.getHttpRequest().getFormParameters().getFirst("username");
        String osbAuthUri = context.getAuthenticatorConfig().getConfig().get("osb-auth-url");
        // Form values are passed as read, so a missing field arrives as null.
        CaldarexObAuthenticationResult authResult = service.authenticate(oxiToken, osbAuthUri, username,
                context.getHttpRequest().getFormParameters().getFirst("password"));

        // Only FAILED counts as a failure; any other status goes on to update the user.
        if (authResult.getStatus() == CaldarexObAuthenticationStatus.FAILED) {
            logger.info("invalid credentials");
            Response response = Response.status(Response.Status.UNAUTHORIZED)
                    .entity("{ \"error\": \"invalid_credentials\", \"error_description\": \"authentication failed in OSB\" }")
                    .header("Content-Type", "application/json").build();
            context.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS, response);
            return;
        }

        // Depends on an earlier step having set the user on the context.
        UserModel localUser = context.getUser();
        if (localUser.getFirstName() != authResult.getUser().getFirstName()) {
            localUser.setFirstName(authResult.getUser().getFirstName());
        }
        if (localUser.getLastName() != authResult.getUser().getLastName()) {
            localUser.setLastName(authResult.getUser().getLastName());
        }

        // Attribute names must match what other steps read; "mobile" is read by
        // OsbOtpAuthenticator as the SMS number.
        updateAttribute(localUser, "accountNo", authResult.getUser().getAccountNo());
        updateAttribute(localUser, "cuuid", authResult.getUser().getCustUUID());
        updateAttribute(localUser, "mobile", authResult.getUser().getMobile());

        context.success();
    }

    @Override
    public void action(AuthenticationFlowContext context) {

    }

    @Override
    public boolean requiresUser() {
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
     * Ends with setSingleAttribute, so the attribute holds exactly the new value afterwards
     * whether or not the removal ran.
     */
    private void updateAttribute(UserModel user, String name, String value) {
        logger.info("checking " + name + " attribute exists");
        if (user.getAttributes().containsKey(name)) {
            logger.info("checking " + name + " attribute if has the same value as input");
            if (user.getAttributes().get(name).get(0) != value) {
                logger.info("removing " + name + " attribute");
                user.removeAttribute(name);
            }
        }

        user.setSingleAttribute(name, value);
        logger.info("attribute " + name + " set");
    }
}
