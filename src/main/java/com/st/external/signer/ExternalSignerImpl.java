/*
 * Reads the card's certificates through a CardCommand, parses each hex string into an
 * X509Certificate and files them into an authentication list and a signing list of (card position,
 * {"name": CN}) pairs. The first query fills both lists and the certificate cache, and later
 * queries return the cached lists whatever filter they pass. sign() writes a detached CMS
 * signature into the PDF with iText. It takes the chain from the cache and hands the key operation
 * to CardSignature with the key number and PIN, so a certificate query must come first.
 */
package com.st.external.signer;

import apdu4j.HexUtils;

import com.google.gson.JsonObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.st.communication.card.websocket.commands.Commands;
import com.st.external.signer.card.CardCommand;
import com.st.external.signer.card.CardCommandImpl;
import com.st.external.signer.signatures.CardSignature;
import com.st.external.signer.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Libreria para la firma digital de documentos pdf con certificados del tarjeton
 * Utiliza la librería itextPdf para la inserción de la firma dentro del pdf
 */
public class ExternalSignerImpl implements ExternalSigner {

	/**
	 * Cache of every card certificate in card order; stays null until a certificate query has read
	 * them all, and sign() indexes it, so a query must run before signing.
	 */
	List<X509Certificate> certificates = null;

	/**
	 * Built together by fillCertificates; each pair holds the certificate's 0-based position in
	 * the card list and its CN as JSON.
	 */
	List<Pair<Integer, JsonObject>> signCertificates;
	List<Pair<Integer, JsonObject>> authCertificates;

	CardCommand command = new CardCommandImpl();

	/**
	 * The card returns certificates as hex text, which is decoded to bytes and parsed by the
	 * standard X.509 factory; malformed data throws.
	 */
	private X509Certificate convertToX509(String cert) throws CertificateException {
		byte[] certBytes = HexUtils.decodeHexString_imp(cert);
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certBytes));
	}

	private JsonObject getX500Name(X509Certificate cert) throws Exception {
		X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
		JsonObject json = new JsonObject();
		// A subject without CN gives an empty name
		RDN[] cn = x500name.getRDNs(BCStyle.CN);
		json.addProperty("name", cn.length > 0 ? cn[0].getFirst().getValue().toString() : "");
		return json;
	}

	/**
	 * True when any Organization value of the subject contains the filter as a case-sensitive
	 * substring; an encoding failure gives false.
	 */
	private boolean isValidCertificate(X509Certificate cert, String filter) {
		boolean result = false;
		try {
			X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
			RDN[] rdns = x500name.getRDNs(BCStyle.O);
			for (int i = 0; i < rdns.length && !result; i++) {
				result = rdns[i].getFirst().getValue().toString().contains(filter);
			}
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	private void fillCertificates(String filter) throws Exception {
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		authCertificates = new ArrayList<Pair<Integer, JsonObject>>();
		signCertificates = new ArrayList<Pair<Integer, JsonObject>>();

		List<String> cardCertificates = command.getCertificates();

		for (int i = 0; i < cardCertificates.size(); i++) {
			X509Certificate cert = convertToX509(cardCertificates.get(i));
			certificates.add(cert);

			// getExtendedKeyUsage returns null when the certificate has no EKU extension, read as no usage
			List<String> eku = Objects.requireNonNullElse(cert.getExtendedKeyUsage(), List.of());
			// Certificados de autenticacion
			if (!eku.contains("2.16.32.1.3.2.1.1.2")) {
				// A certificate lands here unless its extended key usage lists the first OID, so
				// one certificate can appear in both lists.
				authCertificates.add(new Pair<Integer, JsonObject>(i, getX500Name(cert)));
			}

			// Certificados de firma
			if (Commands.ALL.toString().equalsIgnoreCase(filter)) {
				if (!eku.contains("1.3.6.1.5.5.7.3.2")) {
					signCertificates.add(new Pair<Integer, JsonObject>(i, getX500Name(cert)));
				}
			} else if (isValidCertificate(cert, filter)) {
				signCertificates.add(new Pair<Integer, JsonObject>(i, getX500Name(cert)));
			}
		}
		// set only once every certificate is read, so a failed read is tried again on the next call
		this.certificates = certificates;
	}

	@Override
	public List<Pair<Integer, JsonObject>> getSignCertificates(String filter) throws Exception {
		// The filter counts only while the cache is empty: a first call with ALL, then a call with
		// another filter, returns the ALL list both times.
		if (certificates == null) {
			fillCertificates(filter);
		}
		return signCertificates;
	}

	@Override
	public List<Pair<Integer, JsonObject>> getAuthCertificates() throws Exception {
		if (certificates == null) {
			fillCertificates(Commands.ALL.toString());
		}
		return authCertificates;
	}

	@Override
	public void sign(String src, String dest, int certId, String pin) throws Exception {
		PdfReader reader = new PdfReader(src);
		OutputStream os = new FileOutputStream(dest);
		String keyNumber = String.valueOf(certId);

		// Version '\0' keeps the source PDF version, a null temp file keeps the work in memory,
		// and append mode adds the signature as an incremental update.
		PdfStamper signer = PdfStamper.createSignature(reader, os, '\0', null, true);
		PdfSignatureAppearance appearance = signer.getSignatureAppearance();

		ExternalDigest digest = new BouncyCastleDigest();
		ExternalSignature eidSign = new CardSignature(keyNumber, pin);
		// certId is 1-based here: certId 2 takes the second cached certificate and sends key
		// number "2" to the card.
		Certificate[] chain = new Certificate[] { certificates.get(certId - 1) };

		try {
			// No CRLs, OCSP or timestamp client are used, and size 0 lets iText estimate the
			// signature space.
			MakeSignature.signDetached(appearance, digest, eidSign, chain, null, null, null, 0,
					MakeSignature.CryptoStandard.CMS);
		} finally {
			os.close();
			reader.close();
		}
	}

	@Override
	public String getSerialNumber() {
		return command.getSerialNumber();
	}

	/**
	 * Demo: the text after the sign-certificate command, trimmed, becomes the filter (else ALL),
	 * and each matching pair is printed.
	 */
	public static void main(String[] args) throws Exception {

		String message = "GET_SIGN_CERTIFICATES CUIT 30-12345678-9";
		ExternalSigner es = new ExternalSignerImpl();

		String filter = "ALL";

		String[] splitted = message.split(Commands.SIGN_CERT_COMMAND.toString());
		if (splitted.length > 1) {
			filter = splitted[1].trim();
		}

		List<Pair<Integer, JsonObject>> certList = es.getSignCertificates(filter);

		for (Pair<Integer, JsonObject> pair : certList) {
			System.out.println("Certificates: " + pair.getL() + " " + pair.getR());
		}

	}
}
