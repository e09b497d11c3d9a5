package org.ralrario.jee.sessions.tomcat.space;

import java.io.Serializable;

/**
 * Space entry for one attribute of a lazy session, kept under the session id followed by the key.
 */
public class SpaceSessionAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sessionId;

	private String key;

	private Object value;

	public String getId() {
		return sessionId + key;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
