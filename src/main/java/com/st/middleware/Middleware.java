/*
 * Card middleware operations: authentication certificates, PIN check and serial number.
 */
package com.st.middleware;

public interface Middleware {

	public String getAuthCertificates() throws Exception;

	public String verifyPin(String pin);

	public String getSerialNumber();
}
