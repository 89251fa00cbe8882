/*
 * Stand-in for the GlobalPlatformPro library, which no registry here serves: only the members
 * that this project calls, written from its callers.
 */
package pro.javacard.gp;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class GlobalPlatform {

	private final CardChannel channel;

	public GlobalPlatform(CardChannel channel) {
		this.channel = channel;
	}

	/**
	 * GET DATA for the CPLC (80 CA 9F 7F 00).
	 * 
	 * @return the response data: tag 9F7F, its length and the CPLC bytes
	 * @throws CardException when the card does not answer 9000
	 */
	public byte[] getCPLC() throws CardException {
		ResponseAPDU response = channel.transmit(new CommandAPDU(0x80, 0xCA, 0x9F, 0x7F, 256));
		if (response.getSW() != 0x9000) {
			throw new CardException("GET DATA CPLC failed: " + Integer.toHexString(response.getSW()));
		}
		return response.getData();
	}

}
