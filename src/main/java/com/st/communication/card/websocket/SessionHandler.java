package com.st.communication.card.websocket;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

/**
 * The open sessions of the card endpoint.
 */
public class SessionHandler {

	private final Set<Session> sessions = ConcurrentHashMap.newKeySet();

	public void addSession(Session session) {
		sessions.add(session);
	}

	public void removeSession(Session session) {
		sessions.remove(session);
	}

	/**
	 * Sends the text to every open session.
	 */
	public void broadcast(String message) {
		for (Session session : sessions) {
			if (session.isOpen()) {
				try {
					session.getBasicRemote().sendText(message);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
