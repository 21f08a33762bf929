/*
 * Immutable pair of an outcome and the OB user behind it; CaldarexObServiceImpl pairs FAILED with
 * a null user and SUCCESS with the parsed user.
 */
package org.caldarex.keycloak.model;

public class CaldarexObAuthenticationResult {

	private CaldarexObAuthenticationStatus status;
	private CaldarexObUser user;

	public CaldarexObAuthenticationResult(CaldarexObAuthenticationStatus status, CaldarexObUser user) {
		this.status = status;
		this.user = user;
	}

	public CaldarexObAuthenticationStatus getStatus() {
		return status;
	}

	public CaldarexObUser getUser() {
		return user;
	}

}
