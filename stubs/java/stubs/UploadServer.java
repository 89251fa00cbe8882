/*
 * Stand-in for the procedures server that receives the uploads of com.st.file.UploadClient: not
 * the real server. Arguments: port, token, folder. It takes a multipart/form-data POST, answers
 * 401 when X-Authentication is not the token, 400 when the file part or procedureId is missing,
 * else saves the file part as <procedureId>_<id>_<file name> in the folder and answers 200.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UploadServer {

	static final Pattern NAME = Pattern.compile("; name=\"([^\"]*)\"");
	static final Pattern FILE_NAME = Pattern.compile("; filename=\"([^\"]*)\"");
	static final Pattern TYPE = Pattern.compile("Content-Type: *([^\r\n]+)", Pattern.CASE_INSENSITIVE);

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		String token = args[1];
		File folder = new File(args[2]);
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(receive(exchange, token, folder), -1);
			exchange.close();
		});
		server.start();
		System.out.println("Upload server on http://localhost:" + port + "/ saving into " + folder);
	}

	static int receive(HttpExchange exchange, String token, File folder) throws IOException {
		if (!token.equals(exchange.getRequestHeaders().getFirst("X-Authentication"))) {
			return 401;
		}
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int at = type.indexOf("boundary=");
		if (at < 0) {
			return 400;
		}
		String boundary = "--" + type.substring(at + 9).split(";")[0].replace("\"", "");
		// ISO-8859-1 keeps every byte as one char, so the file part comes back unchanged
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<>();
		String fileName = null;
		String mimeType = null;
		for (String part : body.split(Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			String headers = end < 0 ? "" : part.substring(0, end);
			Matcher name = NAME.matcher(headers);
			if (!name.find()) {
				continue;
			}
			fields.put(name.group(1), part.substring(end + 4, part.length() - 2));
			Matcher file = FILE_NAME.matcher(headers);
			if ("file".equals(name.group(1)) && file.find()) {
				fileName = new File(file.group(1)).getName();
				Matcher mime = TYPE.matcher(headers);
				mimeType = mime.find() ? mime.group(1).trim() : null;
			}
		}
		String procedureId = fields.get("procedureId");
		if (fileName == null || procedureId == null) {
			return 400;
		}
		byte[] data = fields.get("file").getBytes(StandardCharsets.ISO_8859_1);
		String id = fields.get("id");
		Files.write(new File(folder, procedureId + "_" + id + "_" + fileName).toPath(), data);
		System.out.println("Upload: procedureId=" + procedureId + " id=" + id + " mimeType=" + mimeType
				+ " file=" + fileName + " size=" + data.length);
		return 200;
	}

}
