/*
 * Mutable bean of five strings, filled through its setters when the OB answer is parsed and read
 * back through its getters; any key the JSON leaves out stays null.
 */
package org.caldarex.keycloak.model;

/**
 * The customer that the OB account service answers with: Jackson reads it from that JSON.
 */
public class CaldarexObUser {

	private String firstName;
	private String lastName;
	private String accountNo;
	/**
	 * The JSON key is custUUID, and the password tests expect its value stored on the Keycloak
	 * user under the attribute name cuuid.
	 */
	private String custUUID;
	private String mobile;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getAccountNo() {
		return accountNo;
	}

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	public String getCustUUID() {
		return custUUID;
	}

	public void setCustUUID(String custUUID) {
		this.custUUID = custUUID;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

}
