/*
 * Checks a username and password against the OB service at obUrl, authorizing the call with the
 * given bearer token.
 */
package org.caldarex.keycloak.service;

import org.caldarex.keycloak.model.CaldarexObAuthenticationResult;

public interface CaldarexObService {

	CaldarexObAuthenticationResult authenticate(String oxiToken, String obUrl, String username, String password);

}
