/*
 * Card connection contract: connect, send hex APDUs, read the serial number, disconnect.
 */
package com.st.middleware.card.manager;

import javax.smartcardio.ResponseAPDU;

public interface CardManager {

	void connect() throws Exception;

	void disconnect() throws Exception;

	String getSerialNumber();

	ResponseAPDU transmit(String apdu) throws Exception;

	
}
