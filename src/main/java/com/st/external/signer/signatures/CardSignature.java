/*
 * Lets iText sign a PDF with a key held on a card. It reports SHA-256 as the digest algorithm and
 * hashes the bytes iText passes to sign. It then sends that hash, with the key number and PIN
 * given to the constructor, to a new card command on each call. Any failure comes out as a
 * GeneralSecurityException, except a PinException, which is rethrown unchanged.
 */
package com.st.external.signer.signatures;

import com.itextpdf.text.pdf.security.EncryptionAlgorithms;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.st.external.signer.card.CardCommand;
import com.st.external.signer.card.CardCommandImpl;
import com.st.external.signer.card.PinException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * This class delegates the signature of the document in a card
 */
public class CardSignature implements ExternalSignature {

	String keyNumber=null;
	String pin=null;
	
	public CardSignature(String keyNumber, String pin) {
		this.keyNumber = keyNumber;
		this.pin = pin;
	}
	@Override
	public String getEncryptionAlgorithm() {
		return EncryptionAlgorithms.getAlgorithm("1.2.840.113549.1.1.5");
	}

	@Override
	public String getHashAlgorithm() {
		return "SHA-256";
	}

	@Override
	public byte[] sign(byte[] message) throws GeneralSecurityException {
		byte[] result = null;
		CardCommand command = new CardCommandImpl();
		try {
			// The hash is computed here, so the card receives a 32-byte SHA-256 digest instead of
			// the full message.
			MessageDigest digest= MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(message);
			result = command.sign(hash, keyNumber, pin);	
		} catch(Exception e) {
			// A PinException is rethrown as it is, any other failure as a GeneralSecurityException
			if(e instanceof PinException){
				throw (PinException)e;
			}
			throw new GeneralSecurityException(e);
		}
		return result;
	}

}
