/*
 * Holds the fields of a JSON form message; url, xAuthentication and procedure must be present, or
 * the constructor throws.
 */
package com.st.communication.card.websocket;

import com.google.gson.JsonObject;

public class FormDto {
	
	String url;
	String xAuthentication;
	int selectedCertificate;
	String pin;
	JsonObject procedure;
	JsonObject file = null;
	
	FormDto(JsonObject json) {
		this.url = json.get("url").getAsString();
		this.xAuthentication = json.get("xAuthentication").getAsString();
		// Absent keys leave defaults: certificate index 0, a null PIN, and a null file, which
		// selects the generated-PDF path.
		if(json.get("selectedCertificate") != null)
			this.selectedCertificate = json.get("selectedCertificate").getAsInt();
		if(json.get("pin") != null)
			this.pin = json.get("pin").getAsString();
		this.procedure = json.get("procedure").getAsJsonObject();
		if(json.get("file") != null)
			this.file = json.get("file").getAsJsonObject();
	}

}
