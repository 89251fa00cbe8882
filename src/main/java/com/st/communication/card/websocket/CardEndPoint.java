/*
 * Serves a WebSocket endpoint that answers smart-card text commands and signs and uploads PDF
 * forms. handleMessage sends one text reply for every incoming message. It checks the message
 * against the known commands first, and treats any other message as a JSON form. For a form, it
 * either builds a PDF from the procedure data or takes the attached file, converting images to
 * PDF. It then signs the file unless mock mode is on, and posts it with UploadClient. Failures in
 * each branch become fixed error strings rather than exceptions sent back to the client.
 */
package com.st.communication.card.websocket;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.st.communication.card.websocket.commands.Commands;
import com.st.external.signer.ExternalSigner;
import com.st.external.signer.ExternalSignerImpl;
import com.st.external.signer.card.PinException;
import com.st.external.signer.util.Pair;
import com.st.file.FileUtils;
import com.st.file.UploadClient;
import com.st.middleware.Middleware;
import com.st.middleware.MiddlewareImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint("/card")
public class CardEndPoint {

	/**
	 * Static, so every endpoint instance registers its sessions with the same handler.
	 */
	private static final SessionHandler sessionHandler = new SessionHandler();
	/**
	 * Read from the system property card.mock; when true, card commands return canned replies and
	 * PDFs are uploaded unsigned.
	 */
	private boolean mock = Boolean.getBoolean("card.mock");

	@OnOpen
	public void open(Session session) {
		// 1024 * 1024 * 1024 = 1073741824 bytes, the same 1 GiB ceiling set for text messages
		// below.
		session.setMaxBinaryMessageBufferSize(1024 * 1024 * 1024);
		sessionHandler.addSession(session);
	}

	@OnClose
	public void close(Session session) {
		sessionHandler.removeSession(session);
	}

	@OnError
	public void onError(Throwable error) {
		error.printStackTrace();
	}

	/**
	 * The long literal keeps the 1 GiB limit as a long; form messages carry whole files as base64
	 * text.
	 */
	@OnMessage(maxMessageSize=1024 * 1024 * 1024l)
    public void handleMessage(String message, Session session) throws IOException {
		
		String command = "WRONG MESSAGE";
		// Checks run in this order: an exact case-insensitive match, then two prefix tests, then a
		// substring test. Anything left over is parsed as a JSON form.
		if(message.equalsIgnoreCase(Commands.AUTH_CERT_COMMAND.toString())){
			if(mock){
				command = "[{\"email\":\"user@mail.example\",\"name\":\"Test User\"}]";
			}else{
				Middleware middleware = new MiddlewareImpl() ;
				try {
					command = middleware.getAuthCertificates();
				} catch (Exception e) {
					e.printStackTrace();
					command = "CERT ERROR";
				}
			}
		}else if(message.startsWith(Commands.SIGN_CERT_COMMAND.toString())){
			if(mock){
				command = "[{\"name\":\"Sign1\"}]";
			}else{
				ExternalSigner es = new ExternalSignerImpl();
				List<Pair<Integer, JsonObject>> certificates;
				try {
					// The filter defaults to ALL; otherwise it is the trimmed text after the
					// command. For example, "<command> x " gives "x". split treats the command
					// text as a regular expression.
					String filter = Commands.ALL.toString();
					String[] splitted = message.split(Commands.SIGN_CERT_COMMAND.toString());
					if(splitted.length >0){
						filter = splitted[1].trim();
					}
					certificates = es.getSignCertificates(filter);
					JsonArray list = new JsonArray();
					// Only the JsonObject half of each pair reaches the client; the Integer half
					// is dropped.
					for (Pair<Integer, JsonObject> cert : certificates) {
						list.add(cert.getR());
					}
					command = list.toString();
				} catch (Exception e) {
					e.printStackTrace();
					command = "CERT ERROR";
				}
			}
		}else if(message.startsWith(Commands.PIN_COMMAND.toString())){
			if(mock){
				if(message.contains("1234")){
					command = "OK";
				} else {
					command ="ATTEMPS 2";
				}
			}else{
				Middleware middleware = new MiddlewareImpl() ;
				try {
					// Every occurrence of the PIN command text is removed, and the remainder is
					// passed as the PIN.
					command = middleware.verifyPin(message.replace(Commands.PIN_COMMAND.toString(), ""));
				} catch (Exception e) {
					e.printStackTrace();
					command = "PIN ERROR";
				}
			}
			
		}else if(message.contains(Commands.SERIAL_COMMAND.toString())){
			if(mock){
				command = "63212F16142D25B0";
			}else{
				Middleware middleware = new MiddlewareImpl() ;
				try {
					command = middleware.getSerialNumber();
				} catch (Exception e) {
					e.printStackTrace();
					command = "GET SERIAL ERROR";
				}
			}
		}else{
			// The message carries the PIN and auth token, so it is not logged
			System.out.println("JSON message received");
			try {
				// Parse errors, missing fields and upload failures all fall to the catch below and
				// produce the ERROR reply.
				JsonObject json = new JsonParser().parse(message).getAsJsonObject();
				FormDto form = new FormDto(json);
				// With no attached file, a PDF is generated from the procedure data; otherwise the
				// attached file is uploaded.
				if(form.file == null) {
					uploadPdf(form);
				}else {
					uploadFile(form.file, form);
				}
				command = "{\"result\":\"OK\"}";
			} catch (Exception e) {
				e.printStackTrace();
				command = "{\"result\":\"ERROR\"}";
			}
		}
		session.getBasicRemote().sendText(command);
    }
	
	/**
	 * Writes /tmp/tramite<procedureId>; for example, id 42 gives /tmp/tramite42, then
	 * /tmp/tramite42_signed.pdf after signing. The upload is sent with file id "-1".
	 */
	private void uploadPdf(FormDto form) throws Exception {
		
		long procedureId = Long.parseLong(form.procedure.get("procedureId").getAsString());
		String filename = "/tmp/tramite" + procedureId;
		createPdf(filename, form);
		if(!mock) {
			signPdf(filename, filename + "_signed.pdf", form);
			filename = filename + "_signed.pdf";
		}
		int status = UploadClient.doPost(
				new File(filename),
				Long.valueOf(form.procedure.get("procedureId").getAsString()),
				"application/pdf",
				"-1",
				form.url,
				form.xAuthentication);
		// Any status other than 200 throws, which handleMessage turns into the ERROR reply.
		if(status != 200) {
			throw new IOException("Upload error");
		}
		
	}
	
	private void uploadFile(JsonObject jsonFile, FormDto form) throws Exception{
		// getName keeps only the last path segment of originalName before the file is persisted.
		String originalName = new File(jsonFile.get("originalName").getAsString()).getName();
		File file = FileUtils.persistFile(jsonFile.get("base64").getAsString(), originalName);

		// Any mimeType other than application/pdf is wrapped as an image in a new PDF named with
		// the current time in milliseconds.
		if(!"application/pdf".equals(jsonFile.get("mimeType").getAsString())) {
			
			String imageFilename = file.getAbsolutePath();
			file = new File("/tmp/imagepdf" + System.currentTimeMillis() + ".pdf");
			createImagePdf(file.getAbsolutePath(), imageFilename, form.procedure);
		}
		if(!mock) {
			// The suffix is appended to the full path, so /tmp/a.pdf becomes
			// /tmp/a.pdf_signed.pdf.
			signPdf(file.getAbsolutePath(), file.getAbsolutePath() + "_signed.pdf", form);
			file = new File(file.getAbsolutePath() + "_signed.pdf");
		}
		int status = UploadClient.doPost(file, 
				Long.valueOf(form.procedure.get("procedureId").getAsString()),
				"application/pdf",
				jsonFile.get("id").getAsString(),
				form.url,
				form.xAuthentication);
		if(status != 200) {
			throw new IOException("Upload error");
		}
			
	}
	
	/**
	 * Fetches the full certificate list, discarding the result, before signing with the form's
	 * certificate index and PIN. A PinException has its message printed and is rethrown to the
	 * caller.
	 */
	private void signPdf(String inputfile, String outputfile, FormDto form) throws Exception {
		ExternalSigner es = new ExternalSignerImpl();
		try {
			es.getSignCertificates(Commands.ALL.toString());
			es.sign(inputfile, outputfile, form.selectedCertificate, form.pin);
		} catch (PinException e) {
			System.out.println(e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Lays out a header row (procedure number left, creation date right), the cover letter, the
	 * file number, the user, the comments and one line per attribute. dateCreated is read as epoch
	 * milliseconds.
	 */
	private void createPdf(String filename, FormDto form) throws FileNotFoundException, DocumentException{
		
		Document document = new Document();

		FileOutputStream fos = new FileOutputStream(filename);
		PdfWriter.getInstance(document, fos);
		document.open();

		PdfPTable table = new PdfPTable(3);
		table.setWidthPercentage(100f);
		// Uses the raw JsonElement, so a numeric id prints as 42, while a string id prints with
		// its quotes as "42".
		table.addCell(getCell("Tramite Nº " + form.procedure.get("procedureId"), PdfPCell.ALIGN_LEFT));
		table.addCell(getCell("", PdfPCell.ALIGN_CENTER));
		table.addCell(getCell(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(form.procedure.get("dateCreated").getAsLong())), PdfPCell.ALIGN_RIGHT));

		document.add(table);
		document.add(Chunk.NEWLINE);
		document.add(new Paragraph(form.procedure.get("coverLetter").getAsString()));
		table = new PdfPTable(3);
		table.setWidthPercentage(100f);
		table.addCell(getCell("", PdfPCell.ALIGN_LEFT));
		table.addCell(getCell("", PdfPCell.ALIGN_CENTER));
		table.addCell(getCell(form.procedure.get("fileNumber").getAsString(), PdfPCell.ALIGN_RIGHT));

		document.add(table);
		JsonObject user = form.procedure.get("user").getAsJsonObject();
		document.add(new Paragraph("Usuario: " + user.get("firstName").getAsString() + " " + user.get("lastName").getAsString()));
		document.add(new Paragraph("Observaciones: " + form.procedure.get("comments").getAsString()));
		document.add(Chunk.NEWLINE);
		JsonArray tramiteAttrs = form.procedure.get("procedureTypeAttrs").getAsJsonArray();
		for(int i = 0; i<tramiteAttrs.size(); i++) {
			JsonObject tramiteAttr = tramiteAttrs.get(i).getAsJsonObject();
			// FILE attributes are skipped. LIST attributes show the valor of the option whose
			// clave equals dataValue, or an empty string if none matches.
			if(!"FILE".equals(tramiteAttr.get("tipo").getAsString())) {
				String value;
				if("LIST".equals(tramiteAttr.get("tipo").getAsString())) {
					value = "";
					JsonArray combo = tramiteAttr.get("proceduretypeAttrAttrList").getAsJsonArray();
					for(int j = 0; j < combo.size(); j++) {
						if(tramiteAttr.get("dataValue").getAsString().equals(combo.get(j).getAsJsonObject().get("proceduretypeAttrList").getAsJsonObject().get("clave").getAsString())) {
							value = combo.get(j).getAsJsonObject().get("proceduretypeAttrList").getAsJsonObject().get("valor").getAsString();
							break;
						}
					}
				}else {
					value = tramiteAttr.get("dataValue").getAsString();
				}
				document.add(new Paragraph(tramiteAttr.get("name").getAsString() + ": " + value));
			}
		}

		// Closing the document completes the PDF written to the file.
		document.close();
	}
	
	/**
	 * Builds a borderless, unpadded cell so the three-column rows read as plain aligned text.
	 */
	private PdfPCell getCell(String text, int alignment) {
        PdfPCell cell = new PdfPCell(new Phrase(text));
        cell.setPadding(0);
        cell.setHorizontalAlignment(alignment);
        cell.setBorder(PdfPCell.NO_BORDER);
        return cell;
    }
	
	/**
	 * Writes the same two header tables as createPdf, followed by the image, with no attribute
	 * lines. The image is loaded before the document is opened.
	 */
	private void createImagePdf(String filename, String imageFilename, JsonObject procedure) throws DocumentException, MalformedURLException, IOException {
		Document document = new Document();

		FileOutputStream fos = new FileOutputStream(filename);
		PdfWriter.getInstance(document, fos);
		Image image = Image.getInstance(imageFilename);
		document.open();

		PdfPTable table = new PdfPTable(3);
		table.setWidthPercentage(100f);
		table.addCell(getCell("Tramite Nº " + procedure.get("procedureId"), PdfPCell.ALIGN_LEFT));
		table.addCell(getCell("", PdfPCell.ALIGN_CENTER));
		table.addCell(getCell(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(procedure.get("dateCreated").getAsLong())), PdfPCell.ALIGN_RIGHT));

		document.add(table);
		document.add(Chunk.NEWLINE);
		document.add(new Paragraph(procedure.get("coverLetter").getAsString()));
		table = new PdfPTable(3);
		table.setWidthPercentage(100f);
		table.addCell(getCell("", PdfPCell.ALIGN_LEFT));
		table.addCell(getCell("", PdfPCell.ALIGN_CENTER));
		table.addCell(getCell(procedure.get("fileNumber").getAsString(), PdfPCell.ALIGN_RIGHT));

		document.add(table);
		document.add(image);

		document.close();
	}


}
