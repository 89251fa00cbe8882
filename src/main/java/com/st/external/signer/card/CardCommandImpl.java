/*
 * Talks to the card through a CardManager, opening a connection for each certificate read and for
 * each signature and disconnecting in a finally block. getCertificates reads files B001 to B008
 * and returns the hex content of each non-empty one. sign sends a fixed opening command, checks
 * the PIN, sets the key, sends the digest and returns the data of the last command as the
 * signature.
 */
package com.st.external.signer.card;

import apdu4j.HexUtils;

import com.st.external.signer.card.manager.CardManager;
import com.st.external.signer.card.manager.CardManagerImpl;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.ResponseAPDU;

public class CardCommandImpl implements CardCommand {

	CardManager cardManager = new CardManagerImpl();

	/**
	 * Sends the same fixed opening command as sign, selects the given file, then sends ten fixed
	 * read commands, appending each response's data as hex in order; a file with no data gives an
	 * empty string.
	 */
	private String getCertificate(String certEF) throws Exception {

		try {
			cardManager.connect();
			cardManager
					.transmit("00A404000CA00000001840000001634200");

			StringBuilder sb = new StringBuilder();
			ResponseAPDU response;
			cardManager.transmit("00A4000C02" + certEF);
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

	@Override
	public List<String> getCertificates() {
		List<String> certList = new ArrayList<String>();

		// It only can have a value between 1 and 8;
		String certEF = "B00";
		String cert;

		try {
			// i runs 1 to 8, giving B001 to B008; the first exception ends the loop and the
			// certificates read so far are returned.
			for (int i = 1; i < 9; i++) {
				cert = getCertificate(certEF + String.valueOf(i));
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
	 * Hex-encodes the PIN in the platform charset and pads with zero bytes to 12 bytes, e.g.
	 * "1234" gives 31323334 plus eight 00; longer PINs are neither padded nor cut.
	 */
	private String rightPad(String pin) {
		String newPinHexa = HexUtils.encodeHexString_imp(pin.getBytes());
		int bytes = newPinHexa.length() / 2;
		for (int i = bytes; i < 12; i++) {
			newPinHexa += "00";
		}
		return newPinHexa;
	}

	private void verifyPin(String pin) throws Exception {

		String verifyPin = "002000110C" + rightPad(pin);
		ResponseAPDU response = cardManager.transmit(verifyPin);

		// Any status other than 9000 throws PinException, which stops sign before the key number
		// and digest are sent.
		if (response.getSW() != 0x9000) {
			// Remaining attempts are read as SW2 minus 0xC0, e.g. 63C2 gives 2, from a 63Cx status
			// only.
			int attemps = response.getSW2() - 0xC0;
			throw new PinException((response.getSW() & 0xFFF0) == 0x63C0
					? "ERROR VALIDANDO PIN - QUEDAN " + attemps + " INTENTOS" : "ERROR VALIDANDO PIN");
		}
	}

	private void mseSetDST(String keyNumber) throws Exception {

		// The key number is spliced in as text, so a single digit such as "2" yields the byte 02
		// in the command.
		String mseSetDST = "002241B60684010" + keyNumber + "800142";
		cardManager.transmit(mseSetDST);

	}

	private void psoHash(byte[] digest) throws Exception {
		String psoHash = "002A90A0229020" + HexUtils.encodeHexString_imp(digest);
		cardManager.transmit(psoHash);

	}

	@Override
	public byte[] sign(byte[] digest, String keyNumber, String pin)
			throws Exception {

		try {
			cardManager.connect();

			cardManager
					.transmit("00A404000CA00000001840000001634200");

			verifyPin(pin);

			mseSetDST(keyNumber);

			psoHash(digest);

			String PSOCDS = "002A9E9A00";
			ResponseAPDU response = cardManager.transmit(PSOCDS);

			System.out.println(
					"Signature: " + HexUtils.encodeHexString_imp(response.getData()));

			return response.getData();
		} finally {
			cardManager.disconnect();
		}
	}
	
	@Override
	public String getSerialNumber() {
		return cardManager.getSerialNumber();
	}

}
