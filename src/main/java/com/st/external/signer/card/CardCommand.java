/*
 * Card operations the signer needs: hex certificates, digest signing, serial number.
 */
package com.st.external.signer.card;

import java.util.List;

public interface CardCommand {
	
	public List<String> getCertificates();
	
	public byte[] sign(byte[] digest, String keyNumber, String pin) throws Exception;
	
	public String getSerialNumber();
	
}
