/*
 * Connects to the card in the reader through apdu4j's LoggingCardTerminal, reads the CPLC data
 * with GlobalPlatform at connect time, and sends hex APDUs on the basic channel. The card, the
 * GlobalPlatform object and the CPLC bytes are static, so all instances share the latest
 * connection. Connect must therefore run before transmit or getSerialNumber.
 */
package com.st.middleware.card.manager;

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
		card.disconnect(true);
	}
	
	@Override
	public String getSerialNumber(){
		// Takes bytes 13 to 20 of the CPLC data read at connect time: eight bytes, giving 16 hex
		// characters.
		return HexUtils.encodeHexString_imp(Arrays.copyOfRange(info, 13, 21));
	}

	@Override
	public ResponseAPDU transmit(String APDU) throws Exception{
		CardChannel channel = card.getBasicChannel();
		return channel.transmit(new CommandAPDU(HexUtils.decodeHexString_imp(APDU)));
	}
}
