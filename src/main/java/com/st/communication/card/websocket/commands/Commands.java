package com.st.communication.card.websocket.commands;

/**
 * The messages that the card endpoint answers; toString() gives each one's text.
 */
public enum Commands {

	AUTH_CERT_COMMAND("GET_AUTH_CERTIFICATES"),
	SIGN_CERT_COMMAND("GET_SIGN_CERTIFICATES"),
	// The PIN follows the trailing space
	PIN_COMMAND("VERIFY_PIN "),
	SERIAL_COMMAND("GET_SERIAL_NUMBER"),
	ALL("ALL");

	private final String text;

	Commands(String text) {
		this.text = text;
	}

	/**
	 * The text differs from name(), so incoming messages must be matched against toString().
	 */
	@Override
	public String toString() {
		return text;
	}

}
