/*
 * Card operations: certificates as strings, PIN verification and serial number.
 */
package com.st.middleware.card;

import java.util.List;

public interface CardCommand {

	public List<String> getCertificates();
	
	public String verifyPin(String pin);

	public String getSerialNumber();
}
