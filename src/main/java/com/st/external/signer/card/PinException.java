/*
 * Unchecked error raised when the card rejects the PIN during signing.
 */
package com.st.external.signer.card;

public class PinException extends RuntimeException {
	private static final long serialVersionUID = -5250005743929965629L;

	public PinException(String string) {
		super(string);
	}

}
