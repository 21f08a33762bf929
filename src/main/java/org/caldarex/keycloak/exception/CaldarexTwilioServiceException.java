/*
 * Checked exception that carries only a message and no cause.
 */
package org.caldarex.keycloak.exception;

public class CaldarexTwilioServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public CaldarexTwilioServiceException(String message) {
		super(message);
	}

}
