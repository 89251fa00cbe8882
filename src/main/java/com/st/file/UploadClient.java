/*
 * Sends one file as a multipart/form-data POST carrying an X-Authentication header, with the
 * procedure id and file id as text parts, and returns only the HTTP status code.
 */
package com.st.file;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class UploadClient {

	/**
	 * Posts the file, the procedure id and the file id as multipart/form-data to the procedures
	 * server.
	 * 
	 * @return the HTTP status code
	 */
	public static int doPost(File file, Long procedureId, String mimeType, String id, String url,
			String xAuthentication) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setHeader("X-Authentication", xAuthentication);
		// A null procedureId goes out as the text "null", because String.valueOf(Object) turns
		// null into that string.
		post.setEntity(MultipartEntityBuilder.create()
				.addBinaryBody("file", file, ContentType.create(mimeType), file.getName())
				.addTextBody("procedureId", String.valueOf(procedureId))
				.addTextBody("id", id)
				.build());
		// Both client and response close on return or exception; the body is never read, only the
		// status line.
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(post)) {
			return response.getStatusLine().getStatusCode();
		}
	}

}
