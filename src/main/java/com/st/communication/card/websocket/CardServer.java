package com.st.communication.card.websocket;

import org.glassfish.tyrus.server.Server;

/**
 * Starts the agent: serves CardEndPoint at ws://localhost:8025/card (the port from the first
 * argument when one is given) until the process is stopped.
 */
public class CardServer {

	public static void main(String[] args) throws Exception {
		// A port argument that is not a number throws NumberFormatException before the server
		// starts.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8025;
		Server server = new Server("localhost", port, "/", null, CardEndPoint.class);
		server.start();
		System.out.println("Serving ws://localhost:" + port + "/card");
		// Keeps main from returning, so the server runs until the process is stopped.
		Thread.currentThread().join();
	}

}
