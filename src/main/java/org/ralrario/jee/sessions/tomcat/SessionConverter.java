/*
 * Turns Tomcat sessions into SpaceSession entries that hold the serialized session bytes, and
 * turns such entries back into sessions of the manager's own type, resolving classes through the
 * web application's class loader. It also derives the lease, in milliseconds, for entries written
 * for a session.
 */
package org.ralrario.jee.sessions.tomcat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.catalina.Session;
import org.apache.catalina.session.StandardSession;
import org.apache.catalina.util.CustomObjectInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ralrario.jee.sessions.tomcat.space.SpaceSession;

/**
 * Session conversion utility
 *
 */
public class SessionConverter {
	private static final Log logger = LogFactory.getLog(SessionConverter.class);
	
	public static SpaceSession convertToGigaSession(Session session){
		SpaceSession gigaSession = new SpaceSession();
		
		gigaSession.setId(session.getId());
		gigaSession.setSession(toByteArray(session));
		return gigaSession;

	}

	
	/**
	 * Copying the deserialized state through writeObjectData and readObjectData into a session
	 * from getNewSession makes the result the lazy or eager type the manager currently uses.
	 */
	public static Session convertToSession(SpaceSession gigaSession,GigaSpacesSessionManager gigaSpacesSessionManager) throws Exception{	
		
		//deserialize the stored session and copy its data into a new session of the manager's session type, with the classes of the manager's web application
		ClassLoader classLoader = gigaSpacesSessionManager.getContainer().getLoader().getClassLoader();
		// If the bytes cannot be read, toSession returns null and the next line throws; the
		// callers in GigaSpaceBasedSessionMap catch and log that.
		StandardSession sessionTemplate = (StandardSession)toSession(gigaSession.getSession(), classLoader);
		sessionTemplate.setManager(gigaSpacesSessionManager);
		StandardSession newSession = gigaSpacesSessionManager.getNewSession();
		
    	ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
    	
    	ObjectOutputStream objectStream = new ObjectOutputStream(byteArrayStream);
    	sessionTemplate.writeObjectData(objectStream);
    	objectStream.flush();
    	
    	ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayStream.toByteArray());
    	
    	// CustomObjectInputStream resolves attribute classes with the web application's class
    	// loader.
    	newSession.readObjectData(new CustomObjectInputStream(byteArrayInputStream, classLoader));
    	
    	return newSession;
	}
	
	
	/**
	 * The lease of a session's entries in the space: its timeout in milliseconds, or Long.MAX_VALUE,
	 * a lease that never runs out, for a session that never expires (timeout zero or less).
	 */
	public static long toLease(Session session) {
		// For example, an 1800 second timeout gives 1800 * 1000L = 1,800,000 ms. The long
		// multiplier keeps large timeouts from overflowing int, and a timeout of 0 or -1 gives
		// Long.MAX_VALUE.
		return session.getMaxInactiveInterval() > 0 ? session.getMaxInactiveInterval() * 1000L : Long.MAX_VALUE;
	}
	
	
	public static byte[] toByteArray (Session sessionObject) { 
		byte[] bytes = null; 
				
		ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
		try { 
			ObjectOutputStream oos = new ObjectOutputStream(bos); 
			oos.writeObject(sessionObject);
			oos.flush();
		   	oos.close(); 
			bos.close();
			bytes = bos.toByteArray();
		} catch (IOException e) {
			// Unlike in toSession, a failure here is rethrown unchecked rather than swallowed.
			throw new IllegalStateException("could not convert session to byte[] " + sessionObject, e);
		}
		return bytes;
	} 


	public static Session toSession(byte[] sessionBytes, ClassLoader classLoader) {
		Object obj = null;	 

		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(sessionBytes);
			ObjectInputStream ois = new CustomObjectInputStream(bis, classLoader); 
			obj = ois.readObject();
		} catch (IOException e) {
			if (logger.isErrorEnabled()) {
				logger.error("could not convert session byte[] to session " + sessionBytes, e);
			}
		} catch (ClassNotFoundException e) {
			if (logger.isErrorEnabled()) {
				logger.error("could not convert session byte[] to session " + sessionBytes, e);
			}
		} catch(Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("could not convert session byte[] to session " + sessionBytes, e);
			}
		}
	    // Any read failure is logged and leaves obj null, so the method returns null instead of
	    // throwing.
	    return (Session)obj; 
	}	
}
