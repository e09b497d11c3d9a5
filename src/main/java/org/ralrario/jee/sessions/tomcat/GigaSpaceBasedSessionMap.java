package org.ralrario.jee.sessions.tomcat;

import com.gigaspaces.annotation.pojo.SpaceRouting;
import com.gigaspaces.async.AsyncFutureListener;
import com.gigaspaces.async.AsyncResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.catalina.Session;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ralrario.core.GigaSpace;
import org.ralrario.core.executor.Task;
import org.ralrario.core.executor.TaskGigaSpace;
import org.ralrario.jee.sessions.tomcat.eager.EagerGigaSpaceSession;
import org.ralrario.jee.sessions.tomcat.lazy.LazyGigaSpaceSession;
import org.ralrario.jee.sessions.tomcat.space.SpaceSession;
import org.ralrario.jee.sessions.tomcat.space.SpaceSessionAttribute;

/**
 * This Class functions as a dictionary of sessions.It holds the standard Java.Util.Map operations of put/get/etc... with a key of SessionId, value of Session<br>
 * Object.<br>
 * All operations are delegated to GigaSpaces space objects.<br>
 * Static operations are deletigated into GigaSpaces space (put/get/remove/size/isEmpty etc...).<br>
 * Async operations are executed as Tasks on the space, local to the space.
 */
public class GigaSpaceBasedSessionMap implements Map<String, Session>{

	//====================================== ASYNC TASKS =======================================

	private static abstract class AbstractSessionAsyncUpdateTask implements Task<Boolean> {
		private static final long serialVersionUID = 1L;

		/**
		 * Id of the session this task updates, also used as the routing key.
		 */
		protected String gigaSessionId;
		
		/**
		 * Local proxy, will be initialized by the gigaspaces infra according to the space annotation. 
		 */
		@TaskGigaSpace
		protected transient GigaSpace gigaSpaceProxy;
		
		/**
		 * lease time until written objects expire; Long.MAX_VALUE (never) for a session that never expires
		 */
		protected long newLease;
		
		/**
		 * The serialized session as its request left it, so that its access time is renewed with its lease
		 */
		protected byte[] sessionBytes;
		/**
		 * Snapshots the session when the request ends. Only the id, the bytes and the lease travel
		 * with the task. The transient proxy is injected where the task runs.
		 */
		public AbstractSessionAsyncUpdateTask(SpaceSession gigaSession, ClassLoader classLoader) {
			gigaSessionId = gigaSession.getId();
			sessionBytes = gigaSession.getSession();
			// The lease is computed here, by deserializing with the web application class loader,
			// because the space side may not be able to load the session's classes. For example, a
			// 1800 second timeout gives 1800000 ms.
			newLease = SessionConverter.toLease(SessionConverter.toSession(gigaSession.getSession(), classLoader));
		}
		/**
		 * This is a method that will be used mainly to read the routing key for the task
		 */
		@SpaceRouting
		public String getGigaSessionId() {
			return gigaSessionId;
		}
		
		/**
		 * The template holds only the id and the bytes taken at request end.
		 */
		protected SpaceSession createTemplate() {
			SpaceSession template = new SpaceSession(gigaSessionId);
			template.setSession(sessionBytes);
			return template;
		}
		
		@Override
		public abstract Boolean execute() throws Exception;
	}
	
	/**
	 * This is a Remote task that is run on the gigaSpaces server local to the session object it wishes to update.<br>
	 * It is executed asynchronously; any errors will be logged to logger and that is it. 
	 *
	 */
	private static class AsyncLazySessionUpdateTask extends AbstractSessionAsyncUpdateTask {
		private static final long serialVersionUID = 1L;

		public AsyncLazySessionUpdateTask(SpaceSession gigaSession, ClassLoader classLoader) {
			super(gigaSession, classLoader);
		}
		
		
		/**
		 * {@link Task}
		 * Updates all attributes which belong to the gigaSession (same ID). re-writes the session object with new lease time.
		 */
		@Override
		public Boolean execute() throws Exception {
			
			try {
				//get all attributes for the session and re-write them with new lease
				SpaceSessionAttribute template = new SpaceSessionAttribute();
				template.setSessionId(gigaSessionId);
				
				// Attributes are matched by session id alone. Integer.MAX_VALUE places no
				// practical limit on how many are read.
				SpaceSessionAttribute[] attributes = gigaSpaceProxy.readMultiple(template, Integer.MAX_VALUE);
				// A session with no attributes skips the bulk write but still has its own entry
				// rewritten.
				if ((attributes != null)&&(attributes.length > 0)) {
					gigaSpaceProxy.writeMultiple(attributes, newLease);				
				}	
				//if everything went ok try to rewrite the parent session object
				gigaSpaceProxy.write(createTemplate(), newLease, 3000, GigaSpace.PARTIAL_UPDATE);

				return true;
				
			} catch(Exception e) {
				// Failures are caught and reported as false, so they never reach the async
				// listener.
				if (logger.isErrorEnabled()) {
					logger.error("async execution of AsyncLazySessionUpdateTask failed", e);
				}
				return false;
			}
		}
	}
	
	/**
	 * This is a Remote task that is run on the gigaSpaces server local to the session object it wishes to update.<br>
	 * It is executed asynchronously; any errors will be logged to logger and that is it. 
	 *
	 */
	private static class AsyncStandardSessionUpdateTask extends AbstractSessionAsyncUpdateTask {
		private static final long serialVersionUID = 1L;

		public AsyncStandardSessionUpdateTask(SpaceSession gigaSession, ClassLoader classLoader) {
			super(gigaSession, classLoader);
		}
		
		/**
		 * {@link Task}
		 * re-write the gigaSession object (with a new lease)
		 */
		@Override
		public Boolean execute() throws Exception {
			try {
				gigaSpaceProxy.write(createTemplate(), newLease, 3000, GigaSpace.PARTIAL_UPDATE);
				return true;
				
			} catch(Exception e) {
				if (logger.isErrorEnabled()) {
					logger.error("async execution of AsyncStandardSessionUpdateTask failed", e);
				}
				return false;
			}
		}
	}
	
	/**
	 * Collects session ids inside the space, so only the ids come back to the caller. An empty
	 * space gives an empty set, never null.
	 */
	private static class SessionKeySetTask implements Task<HashSet<String>> {
		private static final long serialVersionUID = 1L;
		@TaskGigaSpace
		protected transient GigaSpace gigaSpaceProxy;
		
		@Override
		public HashSet<String> execute() throws Exception {
			SpaceSession[] readMultiple = gigaSpaceProxy.readMultiple(TEMPLATE, Integer.MAX_VALUE);
			if ((readMultiple != null) && (readMultiple.length > 0)) {
				HashSet<String> keyset = new HashSet<String>(readMultiple.length);
				for (int i = 0;i < readMultiple.length;i++) {
					keyset.add(readMultiple[i].getId());
				}
				return keyset;
			}

			return new HashSet<String>(0);
		}
	}
	
	//======================================================================================
	
	
	
	/**
	 * default template used for match operations between sessions and session attributes
	 */
	private static final SpaceSession TEMPLATE = new SpaceSession();
	
	private static final long serialVersionUID = 1L;
	private static final Log logger = LogFactory.getLog(GigaSpaceBasedSessionMap.class);
	
	/**
	 * GigaSpaces facade instance, will handle all local/remote SpaceOperations of Sessions.
	 */
	private transient GigaSpaceMapFacade<SpaceSession> facade;
	
	/**
	 * GigaSpacesSessionManager that will handle the returned GigaSpaceSession objects from the GigaSpaces space (convert them into real sessions)
	 */
	private final GigaSpacesSessionManager manager;
	
	public GigaSpaceBasedSessionMap(GigaSpacesSessionManager manager, GigaSpaceMapFacade<SpaceSession> facade){
		super();
		
		this.manager = manager;
		this.facade = facade;
	}

	@Override
	public boolean containsKey(Object key) {
		// Only the id is set, so the match is by id. A key that is not a String fails the cast.
		SpaceSession template = new SpaceSession();
		template.setId((String)key);
		return facade.contains(template);
	}
	
	@Override
	public boolean containsValue(Object value) {
		throw new UnsupportedOperationException();
	}	
	
	@Override
	public Session get(Object key) {
		// The result is null both when no session is stored and when conversion fails. The failure
		// is only logged.
		Session session = null;

		SpaceSession gigaSession = facade.get(key);
		try {
			if (gigaSession != null) {
				session = SessionConverter.convertToSession(gigaSession, manager);
				session.setManager(manager);
			}
		} catch(Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("could not convert gigaSpaceSession to session ,id " + key, e);
			}
		}
		return session;
	}

	@Override
	public Session put(String key, Session value) {
		Session oldSession = null;
		
		try {
			SpaceSession gigaSession = SessionConverter.convertToGigaSession(value);
			// The lease follows this session's own timeout. Any failure is logged and reported as
			// null, the same as "no previous session".
			SpaceSession oldGigaSession = facade.put(key, gigaSession, SessionConverter.toLease(value));
			if (oldGigaSession != null) {
				oldSession = SessionConverter.convertToSession(oldGigaSession, manager);
				oldSession.setManager(manager); 
			}
		} catch(Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("could not write Session " + value, e);
			}
		}
		
		return oldSession;
	}

	@Override
	public Session remove(Object key) {
		Session removedSession = null;
		
		// The entry is taken before conversion. A conversion failure therefore still leaves it
		// removed, and null is returned.
		SpaceSession removedGigaSession = facade.remove((String)key);
		try {
			if (removedGigaSession != null) {
				removedSession = SessionConverter.convertToSession(removedGigaSession, manager);
				removedSession.setManager(manager); 
				// Lazy attributes are separate space entries, so taking the session entry alone
				// does not remove them.
				if (removedSession instanceof LazyGigaSpaceSession) {
		    		// remove all session attributes we might have	    	
		    		((LazyGigaSpaceSession)removedSession).clearAttributes();   	
		    	} 
			}
		} catch(Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("could not convert gigaSpaceSession to session ,id " + key, e);
			}
		}
	    return removedSession;
	}

	@Override
	public void putAll(Map<? extends String, ? extends Session> t) {
		throw new UnsupportedOperationException("putAll is not supported");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("clear is not supported");		
	}

	@Override
	public Set<String> keySet() {
		// A failed task gives an empty set, not an exception.
		return facade.execute(new SessionKeySetTask());
	}

	@Override
	public Collection<Session> values() {
		// Sessions that fail to convert are skipped, so this may return fewer than size().
		SpaceSession[] allValues = facade.allValues(TEMPLATE);

		if ((allValues != null) && (allValues.length > 0)) {

			Collection<Session> allSessions = new ArrayList<Session>(allValues.length);
			for (int i = 0;i < allValues.length;i++) {
				try {
					Session curr = SessionConverter.convertToSession(allValues[i], manager);
					curr.setManager(manager);
					allSessions.add(curr);
				} catch (Exception e) {
					if (logger.isErrorEnabled()) {
						logger.error("could not getAllSessions", e);
					}
				}
			}

			return allSessions;
		}

		return new ArrayList<Session>(0);
	}

	@Override
	public Set<java.util.Map.Entry<String, Session>> entrySet() {
		throw new UnsupportedOperationException("entrySet is not supported");
	}

	@Override
	public int size() {
		// An error counts as 0, so isEmpty() then reports true.
		return facade.size(TEMPLATE);
	}

	@Override
	public boolean isEmpty() {
		if (size() == 0) {
			return true;
		}
		return false;
	}
	
	
//=======================================SPACE SPECIFIC OPERATIONS========================================
	
	public void updateSession(AbstractGigaSpaceSession gigaSession) {
		// A session that is neither eager nor lazy is never written back.
		if (gigaSession instanceof EagerGigaSpaceSession) {
			updateStandardSession((EagerGigaSpaceSession)gigaSession);
		} else if (gigaSession instanceof LazyGigaSpaceSession) {
			updateLazySession((LazyGigaSpaceSession)gigaSession);
		}
	}
	
	private void updateLazySession(LazyGigaSpaceSession gigaLazySession) {
		//create gigaSpace object without attributes
		SpaceSession gigaSpaceSession = SessionConverter.convertToGigaSession(gigaLazySession);
		
		//prepare the task that will update all of the attributes
		Task<Boolean> task = new AsyncLazySessionUpdateTask(gigaSpaceSession, manager.getContainer().getLoader().getClassLoader());
		
		//Execute the task
		facade.execute(task, new LogErrorAsyncFutureListener(task));
		
		return;
	}
	
	private void updateStandardSession(EagerGigaSpaceSession gigaStandardSession) {
		//if the session is dirty, we need to rewrite the entire session (attributes might have changed). Otherwise a task re-writes the session with a new lease, if it is still in the space
		if (gigaStandardSession.isDirty()) {
			// A dirty session is written in full and synchronously, replacing the stored bytes and
			// lease.
			put(gigaStandardSession.getId(), gigaStandardSession);
			
		} else {
			SpaceSession gigaSpaceSession = SessionConverter.convertToGigaSession(gigaStandardSession);
			
			//prepare the task that will re-write the session with a new lease
			Task<Boolean> task = new AsyncStandardSessionUpdateTask(gigaSpaceSession, manager.getContainer().getLoader().getClassLoader());
			
			//Execute the task
			facade.execute(task, new LogErrorAsyncFutureListener(task));
		}
		return;
	}
	
	/**
	 * Only logs. Because the tasks catch their own exceptions, this sees only failures that escape
	 * a task's execute.
	 */
	protected static class LogErrorAsyncFutureListener implements AsyncFutureListener {
		private final String taskName;

		public LogErrorAsyncFutureListener(Task<?> task) {
			taskName = task.getClass().getSimpleName();
		}

		public void onResult(AsyncResult result) {
			Exception exception = result.getException();
			if (exception != null) {
				if (logger.isErrorEnabled()) {
					logger.error("async execution of " + taskName + " failed", exception);
				}
			}
		}
	}
}
