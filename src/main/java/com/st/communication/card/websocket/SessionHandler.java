/*
 * Tracks open WebSocket sessions in a concurrent set; adding a session twice keeps one entry, and
 * removing an absent one does nothing.
 */
package com.st.communication.card.websocket;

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

}
