/*
 * Outcome of an OB credential check; in CaldarexObServiceImpl only an HTTP 200 answer yields
 * SUCCESS.
 */
package org.caldarex.keycloak.model;

public enum CaldarexObAuthenticationStatus {
	SUCCESS,
	FAILED
}
