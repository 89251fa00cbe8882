/*
 * Stand-in for the user's smart card (a device): a virtual card that plugs into the real PC/SC
 * stack through Debian's vsmartcard-vpcd driver, whose reader "Virtual PCD 00 00" waits for a
 * card on localhost:35963. It answers the APDUs that com.st.middleware and
 * com.st.external.signer send, with the PIN, serial and certificates of the properties file that
 * its first argument names (stubs/card.properties); each certificate is self-signed on a new RSA
 * key made at start.
 */
package stubs;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Date;
import java.util.HexFormat;
import java.util.Properties;

import jdk.net.ExtendedSocketOptions;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class VirtualCard {

	static final int VPCD_PORT = 35963;
	static final byte[] ATR = { 0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01 };
	static final String AID = "A00000001840000001634200";
	static final HexFormat HEX = HexFormat.of().withUpperCase();

	final byte[] pin = new byte[12];
	final byte[] serial;
	final byte[][] certificates = new byte[9][];
	final PrivateKey[] keys = new PrivateKey[9];

	// Tries left, kept across resets
	int tries = 3;
	// Forgotten at power off and reset
	boolean verified;
	int selectedFile;
	int selectedKey;
	byte[] hash;

	VirtualCard(String file) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		byte[] pinBytes = properties.getProperty("pin").getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(pinBytes, 0, pin, 0, pinBytes.length);
		serial = HEX.parseHex(properties.getProperty("serial"));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		for (int n = 1; n < certificates.length; n++) {
			String certificate = properties.getProperty("cert." + n);
			if (certificate == null) {
				continue;
			}
			String[] parts = certificate.split("\\|");
			String[] oids = parts.length > 1 ? parts[1].split(",") : new String[0];
			KeyPurposeId[] usages = new KeyPurposeId[oids.length];
			for (int i = 0; i < oids.length; i++) {
				usages[i] = KeyPurposeId.getInstance(new ASN1ObjectIdentifier(oids[i].trim()));
			}
			KeyPair pair = generator.generateKeyPair();
			X500Name subject = new X500Name(parts[0]);
			Date now = new Date();
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(n),
					now, new Date(now.getTime() + 365L * 24 * 3600 * 1000), subject, pair.getPublic());
			if (usages.length > 0) {
				builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(usages));
			}
			certificates[n] = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()))
					.getEncoded();
			keys[n] = pair.getPrivate();
		}
	}

	public static void main(String[] args) throws Exception {
		VirtualCard card = new VirtualCard(args[0]);
		System.out.println("Virtual card: plugging into vpcd on localhost:" + VPCD_PORT);
		while (true) {
			try (Socket socket = new Socket("localhost", VPCD_PORT)) {
				card.serve(socket);
			} catch (Exception e) {
				// vpcd is not listening yet, or dropped the card: plug in again
				Thread.sleep(1000);
			}
		}
	}

	/**
	 * Every message, both ways, is a 2-byte big-endian length and that many bytes.
	 */
	void serve(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		while (true) {
			// vpcd writes the length and the message apart: acknowledge at once, not after 40 ms
			socket.setOption(ExtendedSocketOptions.TCP_QUICKACK, true);
			byte[] message = new byte[in.readUnsignedShort()];
			in.readFully(message);
			byte[] answer = message.length == 1 ? control(message[0]) : process(message);
			if (answer != null) {
				out.writeShort(answer.length);
				out.write(answer);
				out.flush();
			}
		}
	}

	/**
	 * 0 power off, 1 power on, 2 reset, 4 asks for the ATR.
	 */
	byte[] control(byte code) {
		if (code == 4) {
			return ATR;
		}
		if (code == 0 || code == 2) {
			verified = false;
			selectedFile = 0;
			selectedKey = 0;
			hash = null;
		}
		return null;
	}

	byte[] process(byte[] apdu) throws Exception {
		String header = HEX.formatHex(apdu, 0, 4);
		byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
		switch (header) {
		case "00A40400":
			return status(AID.equals(HEX.formatHex(data)) ? 0x9000 : 0x6A82);
		case "00A4000C":
			int slot = data.length == 2 && data[0] == (byte) 0xB0 ? data[1] : 0;
			selectedFile = slot > 0 && slot < certificates.length && certificates[slot] != null ? slot : 0;
			return status(selectedFile > 0 ? 0x9000 : 0x6A82);
		case "00200011":
			if (tries == 0) {
				return status(0x6983);
			}
			verified = Arrays.equals(pin, data);
			tries = verified ? 3 : tries - 1;
			return status(verified ? 0x9000 : 0x63C0 | tries);
		case "002241B6":
			int key = data.length == 6 ? data[2] : 0;
			selectedKey = key > 0 && key < keys.length && keys[key] != null ? key : 0;
			return status(selectedKey > 0 ? 0x9000 : 0x6A88);
		case "002A90A0":
			hash = Arrays.copyOfRange(data, 2, data.length);
			return status(0x9000);
		case "002A9E9A":
			return sign();
		case "80CA9F7F":
			byte[] cplc = new byte[3 + 42];
			cplc[0] = (byte) 0x9F;
			cplc[1] = 0x7F;
			cplc[2] = 42;
			System.arraycopy(serial, 0, cplc, 3 + 10, 8);
			return answer(cplc, 0x9000);
		}
		if (header.startsWith("00B0")) {
			return readBinary(((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF), apdu.length > 4 ? apdu[4] & 0xFF : 0);
		}
		return status(0x6D00);
	}

	/**
	 * READ BINARY of the selected certificate from the offset, up to le bytes (0 means 256).
	 */
	byte[] readBinary(int offset, int le) {
		if (selectedFile == 0) {
			return status(0x6986);
		}
		byte[] file = certificates[selectedFile];
		if (offset >= file.length) {
			return status(0x6B00);
		}
		return answer(Arrays.copyOfRange(file, offset, Math.min(file.length, offset + (le == 0 ? 256 : le))), 0x9000);
	}

	/**
	 * PSO COMPUTE DIGITAL SIGNATURE: PKCS#1 v1.5 of DigestInfo(SHA-256, hash) with the selected
	 * key.
	 */
	byte[] sign() throws Exception {
		if (!verified) {
			return status(0x6982);
		}
		if (selectedKey == 0 || hash == null) {
			return status(0x6985);
		}
		Signature signature = Signature.getInstance("NONEwithRSA");
		signature.initSign(keys[selectedKey]);
		signature.update(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
				hash).getEncoded());
		return answer(signature.sign(), 0x9000);
	}

	static byte[] status(int sw) {
		return answer(new byte[0], sw);
	}

	static byte[] answer(byte[] data, int sw) {
		byte[] answer = Arrays.copyOf(data, data.length + 2);
		answer[data.length] = (byte) (sw >> 8);
		answer[data.length + 1] = (byte) sw;
		return answer;
	}

}
