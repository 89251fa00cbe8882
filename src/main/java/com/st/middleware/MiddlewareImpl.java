package com.st.middleware;

import apdu4j.HexUtils;

import com.google.gson.JsonObject;
import com.st.middleware.card.CardCommand;
import com.st.middleware.card.CardCommandImpl;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class MiddlewareImpl implements Middleware {
	
	/**
	 * Null until a getAuthCertificates call has read every certificate from the card; it then holds
	 * them all.
	 */
	List<X509Certificate> certificates = null;
	List<JsonObject> authCertificates = null;
	CardCommand command = new CardCommandImpl();
	
	/**
	 * Converts the received hex string to X509Certificate
	 * @param cert
	 * @throws CertificateException 
	 */
	private X509Certificate convertToX509(String cert) throws CertificateException{
        byte[] certBytes = HexUtils.decodeHexString_imp(cert);
        CertificateFactory fact = CertificateFactory.getInstance("X.509");
        return (X509Certificate)fact.generateCertificate(new ByteArrayInputStream(certBytes));
	}
	
	/**
	 * Get the name and email from the certificate
	 * @param cert
	 * @throws Exception
	 */
	private JsonObject getX500Name(X509Certificate cert) throws Exception{
		X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
		JsonObject json = new JsonObject();
		// A subject without CN or E gives an empty name or email
		RDN[] cn = x500name.getRDNs(BCStyle.CN);
		RDN[] e = x500name.getRDNs(BCStyle.E);
		json.addProperty("name", cn.length > 0 ? cn[0].getFirst().getValue().toString() : "");
		json.addProperty("email", e.length > 0 ? e[0].getFirst().getValue().toString() : "");
		return json;
	}
	
	/**
	 * Prints the organizations of the certificate subject; always returns false
	 * @param cert
	 */
	private boolean isValidCertificate(X509Certificate cert){
		 boolean result = false;
		try {
			X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
			 for(RDN rdn: x500name.getRDNs(BCStyle.O)){
				 System.out.println(rdn.getFirst().getValue().toString());
			 }
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
		 return result;
	}
	
	private void fillCertificates() throws Exception {
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		authCertificates = new ArrayList<JsonObject>();
		List<String> cardCertificates = command.getCertificates();
		for(int i=0;i<cardCertificates.size();i++){
			X509Certificate cert = convertToX509(cardCertificates.get(i));
			// Called only for its printed output; the returned value is ignored.
			isValidCertificate(cert);
			certificates.add(cert);
			List<String> eku = cert.getExtendedKeyUsage();
			// client authentication certificates only
            if(eku != null && eku.contains("1.3.6.1.5.5.7.3.2")){
            	authCertificates.add(getX500Name(cert));
            }
		}
		// set only once every certificate is read, so a failed read is tried again on the next call
		this.certificates = certificates;
	}
	
	/**
	 * This method gets the name and email of the authentication certificates of the card
	 * @throws Exception
	 */
	@Override
	public String getAuthCertificates() throws Exception{
		// The card is read once per instance; later calls return the cached list even if the card
		// changes.
		if(certificates==null){
			fillCertificates();
		}
		return authCertificates.toString();
	}
	
	/**
	 * This method verify the PIN in the card
	 * @param pin
	 */
	@Override
	public String verifyPin(String pin){
		return command.verifyPin(pin);
	}
	
	@Override
	public String getSerialNumber(){
		return command.getSerialNumber();
	}
	
	public static void main(String[] args) throws Exception {
		Middleware middleware = new MiddlewareImpl();
		String serialNumber = middleware.getSerialNumber();
		System.out.println();
		System.out.println("Serial Number="+serialNumber);
	}
	
}
