/*
 * Decodes a Base64 upload and writes it to a file under /tmp.
 */
package com.st.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

public class FileUtils {

	public static File persistFile(String fileData, String originalName) throws FileNotFoundException, IOException {
		// Only the text after the first comma, up to any second comma, is decoded. Input without a
		// comma throws.
		byte[] data = Base64.getDecoder().decode(fileData.split(",")[1]);
		// keep only the last path element so the file stays inside /tmp
		String fileName = originalName == null ? null : new File(originalName).getName();
		OutputStream stream = new FileOutputStream("/tmp/"+fileName);
		try {
		    stream.write(data);
		} finally {
		    stream.close();
		}
		return new File("/tmp/"+fileName);
	}

}
