/*
 * Wraps javax.smartcardio for one reader, keeping the card, its GlobalPlatform object and the data
 * from getCPLC in static fields shared by every instance. connect must run before transmit or
 * getSerialNumber. The serial number is bytes 13 to 20 of the data read at the last connect,
 * hex-encoded.
 */
package com.st.external.signer.card.manager;

import apdu4j.HexUtils;
import apdu4j.LoggingCardTerminal;
import apdu4j.TerminalManager;

import java.util.Arrays;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import pro.javacard.gp.GlobalPlatform;

public class CardManagerImpl implements CardManager {

	static GlobalPlatform gp;
	static Card card;
	static byte[] info;


	@Override
	public void connect() throws Exception {
		CardTerminal terminal = TerminalManager.getTheReader(null);
		terminal = LoggingCardTerminal.getInstance(terminal);

		card = terminal.connect("*");
	    gp = new GlobalPlatform(card.getBasicChannel());
	    info = gp.getCPLC();
	   
	}

	@Override
	public void disconnect() throws Exception {
		 // true resets the card on disconnect.
		 card.disconnect(true);
	}

	
	@Override
	public String getSerialNumber() {
		return HexUtils.encodeHexString_imp(Arrays.copyOfRange(info, 13, 21));
	}
	
	@Override
	public ResponseAPDU transmit(String APDU) throws Exception {
		CardChannel channel = card.getBasicChannel();
		return channel.transmit(new CommandAPDU(HexUtils.decodeHexString_imp(APDU)));
	}

}
