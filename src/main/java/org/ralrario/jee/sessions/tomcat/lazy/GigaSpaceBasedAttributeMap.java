/*
 * A Map of session attributes backed by a space. Each attribute is stored as a
 * SpaceSessionAttribute entry whose id is the session id followed by the key, and get, put and
 * remove work on one entry at a time through the facade. clear and keySet match entries by a
 * template carrying the session's current id. size, isEmpty, containsKey, containsValue, putAll,
 * values and entrySet throw UnsupportedOperationException.
 */
package org.ralrario.jee.sessions.tomcat.lazy;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.catalina.Session;
import org.ralrario.core.GigaSpace;
import org.ralrario.core.executor.Task;
import org.ralrario.core.executor.TaskGigaSpace;
import org.ralrario.jee.sessions.tomcat.GigaSpaceMapFacade;
import org.ralrario.jee.sessions.tomcat.SessionConverter;
import org.ralrario.jee.sessions.tomcat.space.SpaceSessionAttribute;

public class GigaSpaceBasedAttributeMap implements Map<String,Object>, Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Collects the keys of one session's entries. It carries only the session id taken from the
	 * template, and builds a fresh template when it runs.
	 */
	private static class AttributesKeySetTask implements Task<HashSet<String>> {
		private static final long serialVersionUID = 1L;
		@TaskGigaSpace
		protected transient GigaSpace gigaSpaceProxy; // injected by the container
		
		private String sessionId;
		
		public AttributesKeySetTask(SpaceSessionAttribute template) {
			this.sessionId = template.getSessionId();
		}
		@Override
		public HashSet<String> execute() throws Exception {
			try {
			    SpaceSessionAttribute template = new SpaceSessionAttribute();
			    template.setSessionId(sessionId);
			    // Integer.MAX_VALUE as the limit asks for every matching entry. A null or empty
			    // result gives an empty set rather than null.
			    SpaceSessionAttribute[] readMultiple = gigaSpaceProxy.readMultiple(template,Integer.MAX_VALUE);
				if (readMultiple != null && readMultiple.length > 0) {
					HashSet<String> keyset = new HashSet<String>(readMultiple.length);
					for (int i = 0 ; i < readMultiple.length; i ++) {
						keyset.add(readMultiple[i].getKey());
					}
					return keyset;
				}
				return new HashSet<String>(0);
			} catch (Exception e) {
				// The stack trace is printed and the exception is still rethrown to the caller.
				e.printStackTrace();
				throw e;
			}
		}		
	}
	/**
	 * Transient, so it is not written out when the map is serialized.
	 */
	private transient GigaSpaceMapFacade<SpaceSessionAttribute> facade;
	private final Session parentSession;
	
	public GigaSpaceBasedAttributeMap(Session parentSession,GigaSpaceMapFacade<SpaceSessionAttribute> facade) {
		this.parentSession = parentSession;
		this.facade = facade;
	}
	public boolean containsValue(Object value) {
		throw new UnsupportedOperationException();
	}
	public Object get(Object key) {
		// Looks up the single entry under the combined id, so an absent attribute gives null.
		SpaceSessionAttribute gsAttr = facade.get(this.getAttributeSpaceId(key));
		if (gsAttr != null) {
			return gsAttr.getValue();
		}
		return null;		
	}	
	public Object put(String key, Object value) {		
		SpaceSessionAttribute gsAttr = convertAttrToGsAttr(key,value);		
		// The entry's lease matches the session's inactivity timeout, converted from seconds to
		// milliseconds; e.g. 1800 s gives 1800000 ms. A session that never expires (zero or less)
		// gives entries that never expire.
		SpaceSessionAttribute old = facade.put(gsAttr.getId(),gsAttr,SessionConverter.toLease(parentSession));		
		// Returns the value that was replaced, or null if the key was new, as Map.put requires.
		if (old != null) {
			return old.getValue();
		}
		return null;
	}
	public int size() {
		throw new UnsupportedOperationException();
	}
	public boolean isEmpty() {
		throw new UnsupportedOperationException();
	}
	public boolean containsKey(Object key) {
		throw new UnsupportedOperationException();
	}
	public Object remove(Object key) {
		SpaceSessionAttribute removed = facade.remove(this.getAttributeSpaceId(key));
		if (removed != null) {
			return removed.getValue();
		}
		return null;
	}
	public void putAll(Map<? extends String, ? extends Object> t) {
		throw new UnsupportedOperationException();
	}
	public void clear() {
		facade.clear(getTemplate());
	}
	
	/**
	 * The template is shared by clear and keySet and follows the session's id, which Tomcat changes
	 * on login.
	 */
	private final SpaceSessionAttribute attrTemplate = new SpaceSessionAttribute();
	private SpaceSessionAttribute getTemplate() {
		// Resetting the id on every call keeps clear and keySet aimed at entries stored under the
		// session's current id.
		attrTemplate.setSessionId(parentSession.getId());
		return attrTemplate;
	}
	public Set<String> keySet() {
		return facade.attrKeyset(getTemplate());
	}
	public Collection<Object> values() {
		throw new UnsupportedOperationException();
	}
	public Set<java.util.Map.Entry<String, Object>> entrySet() {
		throw new UnsupportedOperationException();
	}
	private SpaceSessionAttribute convertAttrToGsAttr(String key, Object value) {
		SpaceSessionAttribute gsAttr = new SpaceSessionAttribute();
		gsAttr.setKey(key);
		gsAttr.setValue(value);
		gsAttr.setSessionId(parentSession.getId());
		return gsAttr;
		
	}
	
	/**
	 * The id is the session id followed by the key with no separator; session "abc" and key "user"
	 * give "abcuser". String.valueOf turns a null session id into "null" instead of failing.
	 */
	private String getAttributeSpaceId(Object key) {
		return new StringBuilder(String.valueOf(parentSession.getId())).append(key).toString();
	}
}
