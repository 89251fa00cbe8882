/*
 * Drives the card endpoint end to end. Class setup starts a virtual card and waits for it in the
 * PC/SC reader, starts an HTTP upload receiver saving into a temp folder, then starts the
 * WebSocket server on a free port and opens one client session. Each test sends text through ask
 * and takes the next reply from a shared queue, so the tests rely on one reply per message, in
 * order. The upload tests then open the saved files and check their PDF signatures.
 */
package com.st.communication.card.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.security.Security;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.smartcardio.TerminalFactory;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.UploadServer;
import stubs.VirtualCard;

/**
 * Every job of the card endpoint, against the virtual card of stubs/card.properties in the vpcd
 * reader (pcscd must run) and the upload stand-in.
 */
public class CardEndPointTest {

	private static final String PIN = "7391";
	private static final String TOKEN = "test-token";
	private static final String OK = "{\"result\":\"OK\"}";
	private static final String ERROR = "{\"result\":\"ERROR\"}";
	/**
	 * The main session's handler fills this queue and ask polls it, so a reply left over from an
	 * earlier call would be read as the next answer.
	 */
	private static final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
	private static Server server;
	private static Session session;
	private static File uploads;
	private static String uploadUrl;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Registers Bouncy Castle before any certificate or signature work in the tests.
		Security.addProvider(new BouncyCastleProvider());
		// VirtualCard.main loops forever, so it runs on its own thread; as a daemon thread it does
		// not keep the JVM alive after the tests.
		Thread card = new Thread(() -> {
			try {
				VirtualCard.main(new String[] { "stubs/card.properties" });
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		card.setDaemon(true);
		card.start();
		// Setup fails if no card shows up in the reader within 60 seconds.
		assertTrue("no card in the vpcd reader",
				TerminalFactory.getDefault().terminals().getTerminal("Virtual PCD 00 00")
						.waitForCardPresent(60000));

		uploads = Files.createTempDirectory("uploads").toFile();
		int uploadPort = freePort();
		UploadServer.main(new String[] { String.valueOf(uploadPort), TOKEN, uploads.getPath() });
		uploadUrl = "http://localhost:" + uploadPort + "/procedures/upload";

		port = freePort();
		server = new Server("localhost", port, "/", null, CardEndPoint.class);
		server.start();
		// This one session serves every test; its replies land in answers.
		session = connect(answers);
	}

	@AfterClass
	public static void stop() throws Exception {
		// The client closes before the server stops.
		session.close();
		server.stop();
	}

	@Test
	public void authCertificatesGiveNameAndEmailOfTheAuthenticationCertificatesOnly() throws Exception {
		// slot 4 has no email
		assertEquals("[{\"name\":\"Lucia Fernandez\",\"email\":\"lucia.fernandez@correo.example\"}, "
				+ "{\"name\":\"Lucia Fernandez Autenticacion\",\"email\":\"\"}]", ask("GET_AUTH_CERTIFICATES"));
	}

	@Test
	public void signCertificatesAreFilteredByOrganization() throws Exception {
		// slot 5 has no extended key usage
		assertEquals("[{\"name\":\"Lucia Fernandez Firma Empresa\"},{\"name\":\"Lucia Fernandez Firma Personal\"},"
				+ "{\"name\":\"Lucia Fernandez Firma Simple\"}]", ask("GET_SIGN_CERTIFICATES"));
		// The trailing CUIT argument narrows the three certificates to one.
		assertEquals("[{\"name\":\"Lucia Fernandez Firma Empresa\"}]", ask("GET_SIGN_CERTIFICATES CUIT 30-12345678-9"));
	}

	@Test
	public void pinIsVerifiedOnTheCard() throws Exception {
		// A second, silent session shows that replies are not broadcast.
		BlockingQueue<String> othersAnswers = new LinkedBlockingQueue<>();
		Session other = connect(othersAnswers);
		assertEquals("OK", ask("VERIFY_PIN " + PIN));
		// A wrong PIN costs one card try and reports what is left: 3 - 1 = 2. Each wrong PIN here
		// is followed by the right one, which resets the count, so the card never blocks across
		// tests.
		assertEquals("ATTEMPS 2", ask("VERIFY_PIN 0000"));
		// the right PIN restores the tries
		assertEquals("OK", ask("VERIFY_PIN " + PIN));
		// Waits one second; null means the other session received nothing.
		assertNull("the answers go to the asking session only", othersAnswers.poll(1, TimeUnit.SECONDS));
		other.close();
	}

	@Test
	public void serialNumberComesFromTheCard() throws Exception {
		assertEquals("0A1B2C3D4E5F6071", ask("GET_SERIAL_NUMBER"));
	}

	@Test
	public void formBecomesASignedPdfWithTheProcedureFields() throws Exception {
		// A wrong PIN and then a wrong token must each give ERROR before the valid request
		// succeeds.
		assertEquals(ERROR, ask(form(TOKEN, "0000", "")));
		assertEquals(ERROR, ask(form("other-token", PIN, "")));
		assertEquals(OK, ask(form(TOKEN, PIN, "")));
		// With no file part, the upload is saved under procedure 41 and id -1, giving this name.
		PdfReader pdf = assertSignedWithCertificate2(new File(uploads, "41_-1_tramite41_signed.pdf"));
		String text = PdfTextExtractor.getTextFromPage(pdf, 1);
		assertTrue(text, text.contains("Tramite Nº 41") && text.contains("EXP-2026-0041")
				&& text.contains("Usuario: Lucia Fernandez") && text.contains("Domicilio: Calle Falsa 123")
				&& text.contains("Rubro: Farmacia"));
		// Attributes of type FILE add no text to the PDF.
		assertFalse("FILE attributes are left out", text.contains("Plano"));
	}

	@Test
	public void attachedImageIsWrappedSignedAndUploadedAsPdfWithItsId() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8x8 PNG built in memory, so no fixture file is needed.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		// A base64 data URL. The trailing comma lets the fragment fill the %s slot in form just
		// before the "procedure" key.
		String file = "\"file\":{\"id\":\"7\",\"originalName\":\"plano.png\",\"mimeType\":\"image/png\","
				+ "\"base64\":\"data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"},";
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Captures the upload receiver's log line; the finally block restores System.out even if
		// the assert fails.
		System.setOut(new PrintStream(printed, true));
		try {
			assertEquals(OK, ask(form(TOKEN, PIN, file)));
		} finally {
			System.setOut(out);
		}
		// The image went up as application/pdf with its own id 7.
		assertTrue(printed.toString().contains("procedureId=41 id=7 mimeType=application/pdf"));
		File[] uploaded = uploads.listFiles((folder, name) -> name.startsWith("41_7_imagepdf"));
		assertEquals(1, uploaded.length);
		assertSignedWithCertificate2(uploaded[0]);

		// A bad token also fails the file upload.
		assertEquals(ERROR, ask(form("other-token", PIN, file)));
	}

	/**
	 * Opens the PDF and checks that its first signature covers the whole document and verifies. It
	 * also checks that the signer's CN is that of the certificate in slot 2.
	 */
	private static PdfReader assertSignedWithCertificate2(File file) throws Exception {
		PdfReader pdf = new PdfReader(file.getPath());
		AcroFields fields = pdf.getAcroFields();
		String name = fields.getSignatureNames().get(0);
		PdfPKCS7 signature = fields.verifySignature(name);
		assertTrue(fields.signatureCoversWholeDocument(name) && signature.verify());
		assertTrue(signature.getSigningCertificate().getSubjectDN().getName()
				.contains("CN=Lucia Fernandez Firma Empresa"));
		return pdf;
	}

	/**
	 * Builds the request JSON by plain text substitution, so the arguments must hold no quotes or
	 * backslashes. The file argument must be empty or end with a comma.
	 */
	private static String form(String token, String pin, String file) {
		return """
				{"url":"%s","xAuthentication":"%s","selectedCertificate":2,"pin":"%s",%s
				"procedure":{"procedureId":41,"dateCreated":1765526400000,"coverLetter":"Solicito la habilitacion",
				"fileNumber":"EXP-2026-0041","user":{"firstName":"Lucia","lastName":"Fernandez"},"comments":"Ninguna",
				"procedureTypeAttrs":[{"tipo":"TEXT","name":"Domicilio","dataValue":"Calle Falsa 123"},
				{"tipo":"LIST","name":"Rubro","dataValue":"2","proceduretypeAttrAttrList":[
				{"proceduretypeAttrList":{"clave":"1","valor":"Almacen"}},{"proceduretypeAttrList":{"clave":"2","valor":"Farmacia"}}]},
				{"tipo":"FILE","name":"Plano","dataValue":""}]}}""".formatted(uploadUrl, token, pin, file);
	}

	private static Session connect(BlockingQueue<String> queue) throws Exception {
		return ClientManager.createClient().connectToServer(new Endpoint() {
			@Override
			public void onOpen(Session session, EndpointConfig config) {
				// The handler is attached in onOpen, so every text reply to this session goes into
				// the queue.
				session.addMessageHandler(String.class, queue::add);
			}
		}, ClientEndpointConfig.Builder.create().build(), URI.create("ws://localhost:" + port + "/card"));
	}

	private static String ask(String message) throws Exception {
		session.getBasicRemote().sendText(message);
		// Returns null after 60 seconds with no reply, which then fails the caller's assertEquals.
		return answers.poll(60, TimeUnit.SECONDS);
	}

	private static int freePort() throws Exception {
		// Binding to port 0 lets the OS pick a port; the socket is closed so a server can take it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

}
