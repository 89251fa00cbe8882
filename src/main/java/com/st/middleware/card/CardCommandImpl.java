package com.st.middleware.card;

import apdu4j.HexUtils;

import com.st.middleware.card.manager.CardManager;
import com.st.middleware.card.manager.CardManagerImpl;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.ResponseAPDU;

public class CardCommandImpl implements CardCommand {

	CardManager cardManager = new CardManagerImpl();

	/**
	 * Establishes a connection with the card
	 * 
	 * @throws Exception
	 */
	private void connect() throws Exception {
		cardManager.connect();
		// SELECT FILE
		cardManager.transmit("00A404000CA00000001840000001634200");
	}

	/**
	 * This method gets the certificate of the parameter
	 * 
	 * @param certEF
	 * @throws Exception
	 */
	private String getCertificate(String certEF) throws Exception {
		try {
			connect();
			ResponseAPDU response;
			StringBuilder sb = new StringBuilder();
			// Selects the certificate elementary file by its two-byte identifier.
			cardManager.transmit("00A4000C02" + certEF);

			// READ CERTIFICATE
			response = cardManager.transmit("00B0000000");
			sb.append(HexUtils.encodeHexString_imp(response.getData()));
			response = cardManager.transmit("00B0010000");
			sb.append(HexUtils.encodeHexString_imp(response.getData()));
			response = cardManager.transmit("00B0020000");
			sb.append(HexUtils.encodeHexString_imp(response.getData()));
			response = cardManager.transmit("00B0030000");
			sb.append(HexUtils.encodeHexString_imp(response.getData()));
			response = cardManager.transmit("00B0040000");
			sb.append(HexUtils.encodeHexString_imp(response.getData()));
			response = cardManager.transmit("00B0050000");
			sb.append(HexUtils.encodeHexString_imp(response.getData()));
			response = cardManager.transmit("00B0060000");
			sb.append(HexUtils.encodeHexString_imp(response.getData()));
			response = cardManager.transmit("00B0070000");
			sb.append(HexUtils.encodeHexString_imp(response.getData()));
			response = cardManager.transmit("00B0080000");
			sb.append(HexUtils.encodeHexString_imp(response.getData()));
			response = cardManager.transmit("00B0090000");
			sb.append(HexUtils.encodeHexString_imp(response.getData()));
			return sb.toString();
		} finally {
			cardManager.disconnect();
		}
	}

	/**
	 * This method get all existing certificates from the card
	 */
	@Override
	public List<String> getCertificates() {
		List<String> certList = new ArrayList<String>();
		String certEF = "B00";
		try {
			// Tries files B001 to B008; an exception on any file stops the loop and discards the
			// rest.
			for (int i = 1; i < 9; i++) {
				String cert = getCertificate(certEF + String.valueOf(i));
				if (cert != null && !"".equalsIgnoreCase(cert)) {
					certList.add(cert);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return certList;
	}

	/**
	 * This method adds zeros until the Pin length of 12 bytes
	 * 
	 * @param pin
	 */
	private String rightPad(String pin) {
		// Uses the platform default charset; for example "1234" becomes "31323334", four bytes,
		// padded with eight "00" bytes to twelve.
		String newPinHexa = HexUtils.encodeHexString_imp(pin.getBytes());
		int bytes = newPinHexa.length() / 2;
		// A PIN longer than twelve bytes is not cut, so it no longer matches the Lc of 0C.
		for (int i = bytes; i < 12; i++) {
			newPinHexa += "00";
		}
		return newPinHexa;
	}

	/**
	 * This method verifies the PIN in the card
	 * 
	 * @param pin
	 */
	@Override
	public String verifyPin(String pin) {
		String result = "OK";
		String verifyPin = "002000110C" + rightPad(pin);
		try {
			connect();
			cardManager.transmit("00A404000CA00000001840000001634200");
			ResponseAPDU response = cardManager.transmit(verifyPin);
			if (response.getSW() != 0x9000){
				// A status of the form 63Cx gives the remaining tries in its low nibble, SW2 0xC2
				// gives "ATTEMPS 2"; any other status is an error.
				int attemps = response.getSW2()-0xc0;
				result = (response.getSW() & 0xFFF0) == 0x63C0 ? "ATTEMPS "+attemps : "ERROR";
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "ERROR";
		} finally {
			try {
				cardManager.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				// A failed disconnect overrides any earlier result, including "OK".
				result = "CARD ERROR";
			}
		}

		return result;
	}

	@Override
	public String getSerialNumber(){
		String result = null;
		try {
			connect();
			result = cardManager.getSerialNumber();
		} catch (Exception e) {
			e.printStackTrace();
			result = "ERROR";
		} finally {
			try {
				cardManager.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				// a failed disconnect only replaces an error result
				if ("ERROR".equals(result)) {
					result = "CARD ERROR";
				}
			}
		}

		return result;
	}
}
