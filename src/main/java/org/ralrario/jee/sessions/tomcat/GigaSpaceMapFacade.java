package org.ralrario.jee.sessions.tomcat;

import com.gigaspaces.async.AsyncFuture;
import com.gigaspaces.async.AsyncFutureListener;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ralrario.core.GigaSpace;
import org.ralrario.core.executor.Task;
import org.ralrario.jee.sessions.tomcat.space.SpaceSessionAttribute;

/**
 * This is a Facade class which hides all the 'Space Operation' used by the Map implementation <br>
 * (GigaSpaceBasedSessionMap - extends Map).  This facade hides the exact implementation of how the GigaSpaces API is used to <br>
 * generate the map operations ,thereby allowing to alter the exact behaviour of the system easily.<br>
 *
 * @param <T>
 * Class of objects we wish to manage in the map.
 */
public class GigaSpaceMapFacade <T> {
	protected final Log logger = LogFactory.getLog(GigaSpaceMapFacade.class);
	protected GigaSpace gigaSpace;
	/**
	 * The type passed to readById and takeById, so ids are looked up within this one class.
	 */
	private final Class clazz;
	private final String clazzName; 
	
	public GigaSpaceMapFacade(GigaSpace gigaSpace, Class clazz) {
		this.gigaSpace = gigaSpace;
		this.clazz = clazz;
		this.clazzName = clazz.getName();
	}

	/**
	 * perform a get(readById), local to the GigaSpaces server or remote.<br>
	 * will return null if no session found.
	 */
	public T get(Object id) {
		// The result is null both for a missing id and for a read error.
		T result = null;
		
		try {
			result = (T) gigaSpace.readById(clazz, id);
		} catch(Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("could not read " + clazzName + " with id " + id, e);
			}
		}
		return result;
	}
	
	/**
	 * generic function to wrap all writes.<br>
	 * returns the object previously stored under the id, or null.
	 */
	public T put(String id,	Object value, long lease) {
		// The previous value is read before the write, so the caller gets what was stored just
		// before. This costs one extra space read per put.
		T old = get(id);
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("trying to write object with class: " + value.getClass().getClassLoader().toString());
			}
			gigaSpace.write(value, lease);
		} catch(Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("could not put " + clazzName + " "  + value, e);
			}
		}
		return old;
	}

	public T remove(String id) {
		T result = null;
		
		try {
			// Reads and removes in one operation. The result is null when nothing matched or on
			// error.
			result = (T) gigaSpace.takeById(clazz, id);
		} catch(Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("could not remove " + clazzName + " with id " + id, e);
			}
		}
		return result;
	}

	public void clear(Object clearTemplate) {
		try {
			gigaSpace.clear(clearTemplate);
		} catch(Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("could not clear " + clearTemplate, e);
			}	
		}
	}
	
	/**
	 * this will read all objects from the space which match the template provided.<br>
	 * this template will be of type SessionAttribute obviouly.
	 */
	public Set<String> attrKeyset(SpaceSessionAttribute template) {
		// Unlike the other reads here, errors propagate to the caller.
		SpaceSessionAttribute[] attributes = gigaSpace.readMultiple(template, Integer.MAX_VALUE);
		if ((attributes != null) && (attributes.length > 0)) {
			HashSet<String> keyset = new HashSet<String>(attributes.length);
			for (int i = 0;i < attributes.length ;i++) {
				keyset.add(attributes[i].getKey());
			}
			return keyset;
		}
		
		return new HashSet<String>(0);
	}
	
	public T[] allValues(Object template) {
		T[] results = null;	
		try {
			// The result is null on error. Callers must handle null as well as an empty array.
			results = (T[]) gigaSpace.readMultiple(template, Integer.MAX_VALUE);
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("could not getAllSessions", e);
			}		
		} 	
		return results;
	}

	public int size(Object template) {
		int result = 0;
		
		try {
			// The result is 0 on error.
			result = gigaSpace.count(template);
		} catch(Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("could not count sessions", e);
			}
		}
		return result;
	}

	public boolean contains(Object template) {
		boolean result = false;
		try {
			result = gigaSpace.count(template) > 0;
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("could not perform count with template " + template, e);
			}
		}
		return result;
	}

	
//====================================================ASYNC OPERATIONS=======================================

	
	public Set<String> execute(Task<HashSet<String>> task) {
		try {
			// Blocks until the task finishes. Any failure yields an empty set.
			AsyncFuture<HashSet<String>> future = gigaSpace.execute(task);
			
			return future.get();
			
		} catch( Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("could not execute task " + task, e);
			}
			
			return new HashSet<String>(0);
		}
	}
	
	public void execute(Task<?> task, AsyncFutureListener<?> listener) {
		// Returns at once. The outcome is delivered only to the listener.
		gigaSpace.execute(task, listener);
	}
}
