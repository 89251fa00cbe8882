/*
 * Runs the signer against a real card. It prints each signing certificate pair and the card serial
 * number, then signs test1.pdf into test2.pdf, passing 2 and a PIN.
 */
package com.st.external.signer.test;

import com.google.gson.JsonObject;
import com.st.communication.card.websocket.commands.Commands;
import com.st.external.signer.ExternalSigner;
import com.st.external.signer.ExternalSignerImpl;
import com.st.external.signer.util.Pair;

import java.util.List;

import org.junit.Test;

public class ExternalSignerTest {

	@Test
	public void testSignDocument() throws Exception {
		ExternalSigner es = new ExternalSignerImpl();
		List<Pair<Integer,JsonObject>> certs = es.getSignCertificates(Commands.ALL.toString());
		for(Pair<Integer,JsonObject> cert:certs){
			System.out.println(cert.getL());
			System.out.println(cert.getR());
		}
		System.out.println("SN: "+es.getSerialNumber());
		// Both PDFs are resolved against this fixed Windows directory, so the test needs it to
		// exist.
		String path = "C:\\CIPE\\firma\\";
		es.sign(path+"test1.pdf", path+"test2.pdf", 2,"PIN_PLACEHOLDER");
	}

}
