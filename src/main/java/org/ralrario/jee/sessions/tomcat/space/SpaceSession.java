package org.ralrario.jee.sessions.tomcat.space;

import java.io.Serializable;

/**
 * Space entry for one session, kept under the session id, holding the serialized session.
 */
public class SpaceSession implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	/**
	 * The serialized session (see SessionConverter)
	 */
	private byte[] session;

	public SpaceSession() {
	}

	public SpaceSession(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public byte[] getSession() {
		return session;
	}

	public void setSession(byte[] session) {
		this.session = session;
	}
}
