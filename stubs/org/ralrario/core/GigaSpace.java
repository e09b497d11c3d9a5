/*
 * Stand-in for the space's client: no registry serves it (see README).
 */
package org.ralrario.core;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.ralrario.core.executor.Task;
import org.ralrario.core.executor.TaskGigaSpace;

import com.gigaspaces.async.AsyncFuture;
import com.gigaspaces.async.AsyncFutureListener;
import com.gigaspaces.async.AsyncResult;

/**
 * An in-memory space. Entries are kept under their class and their <code>getId()</code> until
 * their lease runs out; a template matches the live entries of its class whose fields equal each
 * of its non-null fields. Tasks run on daemon threads.
 */
public class GigaSpace {

	/**
	 * Write modifier: update the non-null properties of the live entry with the same id, if any.
	 */
	public static final int PARTIAL_UPDATE = 16;

	private final Map<Class<?>, Map<Object, Leased>> entries = new HashMap<Class<?>, Map<Object, Leased>>();

	private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "space-task");
		thread.setDaemon(true);
		return thread;
	});

	private static class Leased {
		final Object entry;
		final long expires;

		Leased(Object entry, long lease) {
			this.entry = entry;
			long now = System.currentTimeMillis();
			this.expires = lease < Long.MAX_VALUE - now ? now + lease : Long.MAX_VALUE;
		}
	}

	private static class TaskFuture<T extends Serializable> extends FutureTask<T> implements AsyncFuture<T> {
		private final AsyncFutureListener<T> listener;

		TaskFuture(Task<T> task, AsyncFutureListener<T> listener) {
			super(task::execute);
			this.listener = listener;
		}

		@Override
		protected void done() {
			if (listener != null) {
				try {
					listener.onResult(new AsyncResult<T>(get(), null));
				} catch (ExecutionException e) {
					Throwable cause = e.getCause();
					listener.onResult(new AsyncResult<T>(null, cause instanceof Exception ? (Exception) cause : e));
				} catch (InterruptedException e) {
					listener.onResult(new AsyncResult<T>(null, e));
				}
			}
		}
	}

	public synchronized void write(Object entry, long lease) {
		// The stub stores the caller's object itself, and readById returns that same object, so
		// changing a read entry changes the stored one; the real space holds its own copy of what
		// is written.
		live(entry.getClass()).put(idOf(entry), new Leased(entry, lease));
	}

	/**
	 * With {@link #PARTIAL_UPDATE}, the entry's null properties keep their stored values, and
	 * nothing is written when no live entry has its id.
	 */
	public synchronized void write(Object entry, long lease, long timeout, int modifiers) {
		if ((modifiers & PARTIAL_UPDATE) != 0) {
			Leased stored = live(entry.getClass()).get(idOf(entry));
			if (stored == null) {
				return;
			}
			for (Field field : fields(entry)) {
				// Copies stored values into the caller's own object, which the real client leaves
				// unchanged.
				if (get(field, entry) == null) {
					set(field, entry, get(field, stored.entry));
				}
			}
		}
		write(entry, lease);
	}

	public synchronized void writeMultiple(Object[] entries, long lease) {
		for (Object entry : entries) {
			write(entry, lease);
		}
	}

	public synchronized <T> T readById(Class<T> clazz, Object id) {
		Leased leased = live(clazz).get(id);
		return leased == null ? null : clazz.cast(leased.entry);
	}

	public synchronized <T> T takeById(Class<T> clazz, Object id) {
		Leased leased = live(clazz).remove(id);
		return leased == null ? null : clazz.cast(leased.entry);
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> T[] readMultiple(T template, int maxEntries) {
		List<Object> matches = matching(template, false);
		List<Object> found = matches.subList(0, Math.min(maxEntries, matches.size()));
		return found.toArray((T[]) Array.newInstance(template.getClass(), found.size()));
	}

	public synchronized int count(Object template) {
		return matching(template, false).size();
	}

	public synchronized void clear(Object template) {
		matching(template, true);
	}

	public <T extends Serializable> AsyncFuture<T> execute(Task<T> task) {
		return submit(task, null);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void execute(Task<?> task, AsyncFutureListener<?> listener) {
		submit((Task) task, (AsyncFutureListener) listener);
	}

	private <T extends Serializable> AsyncFuture<T> submit(Task<T> task, AsyncFutureListener<T> listener) {
		for (Class<?> clazz = task.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				if (field.isAnnotationPresent(TaskGigaSpace.class)) {
					set(field, task, this);
				}
			}
		}
		TaskFuture<T> future = new TaskFuture<T>(task, listener);
		executor.execute(future);
		return future;
	}

	/**
	 * The live entries of a class, by id; entries whose lease has run out are dropped.
	 */
	private Map<Object, Leased> live(Class<?> clazz) {
		Map<Object, Leased> classEntries = entries.computeIfAbsent(clazz, key -> new LinkedHashMap<Object, Leased>());
		long now = System.currentTimeMillis();
		classEntries.values().removeIf(leased -> leased.expires <= now);
		return classEntries;
	}

	private List<Object> matching(Object template, boolean remove) {
		List<Object> matches = new ArrayList<Object>();
		// Only entries of the template's exact class are matched here; the real space also matches
		// entries of subclasses of the template's class.
		for (Iterator<Leased> it = live(template.getClass()).values().iterator(); it.hasNext();) {
			Object entry = it.next().entry;
			boolean match = true;
			for (Field field : fields(template)) {
				Object value = get(field, template);
				match &= value == null || Objects.deepEquals(value, get(field, entry));
			}
			if (match) {
				matches.add(entry);
				if (remove) {
					it.remove();
				}
			}
		}
		return matches;
	}

	private static Object idOf(Object entry) {
		try {
			return entry.getClass().getMethod("getId").invoke(entry);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("no id for " + entry, e);
		}
	}

	private static List<Field> fields(Object entry) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : entry.getClass().getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				fields.add(field);
			}
		}
		return fields;
	}

	private static Object get(Field field, Object target) {
		try {
			field.setAccessible(true);
			return field.get(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Field field, Object target, Object value) {
		try {
			field.setAccessible(true);
			field.set(target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
