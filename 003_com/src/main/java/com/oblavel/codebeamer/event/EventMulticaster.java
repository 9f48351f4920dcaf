package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/****************************************************************************
 * 
 * Description: Singleton Event-multicaster class, implements a delegate pattern.
 * 
 ****************************************************************************/
public class EventMulticaster {
	/** Logger for this class instance. */
	protected static final Logger log = Logger.getLogger(EventMulticaster.class);

	/** Pre-notification event type */
	public static final int TT_PRE = 0;

	/** Post-notification event type */
	public static final int TT_POST = 1;

	/**
	 * Base of all dispatchable events; subclasses map the numeric event code onto a concrete
	 * listener method in notify.
	 */
	public static abstract class Event<T extends EventListener> {
		/** The numeric ID of this event */
		private int eventCode;

		/** The type (interface) of the listener */
		private Class<? extends T> listenerType;

		/**
		 * Creates a new event instance.
		 * 
		 * @param eventCode
		 *            The numeric ID of this event
		 * @param listenerType
		 *            If listenerType is not null the listener will be notified
		 *            only if it implements this interface
		 */
		public Event(int eventCode, Class<? extends T> listenerType) {
			this.eventCode = eventCode;
			this.listenerType = listenerType;
		}

		/**
		 * Returns the numeric ID of the event
		 * 
		 * @return numeric ID of the event
		 */
		public int getEventCode() {
			return eventCode;
		}

		/**
		 * Returns the interface of the listener.
		 * 
		 * @see Event(int,Class)
		 * @return the interface of the listener.
		 */
		public Class<? extends T> getListenerType() {
			return listenerType;
		}

		/**
		 * This method is used to send the event to a Listener. The method
		 * implements the <em>delegate pattern</em>. This method must know how
		 * to check if listener is interested in this event.
		 * 
		 * @param listener
		 *            The Listener to be notified (never null)
		 * @param eventData
		 *            the event data
		 * @throws VetoException
		 *             passing vetos to the caller
		 */
		public abstract void notify(T listener, BaseEvent eventData) throws VetoException;

		/**
		 * String representation
		 */
		@Override
		public String toString() {
			// Throws NullPointerException when the listener type is null, for example when an
			// IdentifiableEvent is built for a DTO with no mapped listener interface.
			return listenerType.getSimpleName() + ": " + eventCode;
		}
	}

	/**
	 * The mappings from IdentifiableDto classes to their listener interfaces.
	 */
	private static final Map<Class<? extends IdentifiableDto>, Class<? extends IdentifiableListener>> IdentifiableListenerClasses = new LinkedHashMap<Class<? extends IdentifiableDto>, Class<? extends IdentifiableListener>>();
	static {
		// Lookup walks this map in insertion order and takes the first class the DTO is an
		// instance of, so a subclass must be put before any of its superclasses to get its own
		// listener interface.
		IdentifiableListenerClasses.put(ArtifactDto.class, ArtifactListener.class);
		IdentifiableListenerClasses.put(ArtifactCommentDto.class, ArtifactCommentListener.class);
		IdentifiableListenerClasses.put(AssociationDto.class, AssociationListener.class);
		IdentifiableListenerClasses.put(ForumDto.class, ForumListener.class);
		IdentifiableListenerClasses.put(ForumPostDto.class, ForumPostListener.class);
		IdentifiableListenerClasses.put(ProjectDto.class, ProjectListener.class);
		IdentifiableListenerClasses.put(ScmChangeSetDto.class, ScmListener.class);
		IdentifiableListenerClasses.put(TrackerDto.class, TrackerListener.class);
		IdentifiableListenerClasses.put(TrackerItemDto.class, TrackerItemListener.class);
		IdentifiableListenerClasses.put(TrackerItemAttachmentDto.class, TrackerItemAttachmentListener.class);
		IdentifiableListenerClasses.put(TrackerItemCommentDto.class, TrackerItemCommentListener.class);
		IdentifiableListenerClasses.put(UserDto.class, UserListener.class);
	}

	/**
	 * Returns the listener interface for the specified IdentifiableDto
	 * instance
	 */
	public static Class<? extends IdentifiableListener> getIdentifiableListenerClass(IdentifiableDto dto) {
		// A null DTO, or one matching no key, yields null; getListeners then returns an empty
		// list, so no listener is notified.
		if (dto != null) {
			for (Map.Entry<Class<? extends IdentifiableDto>, Class<? extends IdentifiableListener>> identifiableListener : IdentifiableListenerClasses
					.entrySet()) {
				if (identifiableListener.getKey().isInstance(dto)) {
					return identifiableListener.getValue();
				}
			}
		}

		// not identifiable
		return null;
	}

	/** The singleton instance */
	private static final EventMulticaster instance = new EventMulticaster();

	/**
	 * Returns a singleton instance of this class.
	 * 
	 * @return a singleton instance of this class
	 */
	public static EventMulticaster getInstance() {
		return instance;
	}

	/** All synchronization is done here */
	private ReadWriteLock lock = new ReentrantReadWriteLock();

	/** The list of listeners */
	private List<EventListener> listeners = new ArrayList<EventListener>();

	/** 0, if sending events is enabled. */
	private ThreadLocal<Integer> currentThreadEnabledCounter = new ThreadLocal<Integer>() {
		// Each thread starts with a counter of 0, which means sending is enabled.
		@Override
		protected Integer initialValue() {
			return 0;
		}
	};

	/**
	 * Forces sending back on for this thread whatever the nesting depth; pending silent blocks
	 * then leave the counter at 0 on exit, since it never goes below 0.
	 */
	public void resetEventSending() {
		currentThreadEnabledCounter.set(0);
	}

	public boolean isEventSendingEnabled() {
		Integer value = currentThreadEnabledCounter.get();
		// Only exactly 0 enables sending; the counter never goes below 0.
		return (value == 0);
	}

	private void addToCounter(int delta) {
		Integer oldvalue = currentThreadEnabledCounter.get();
		currentThreadEnabledCounter.set(Math.max(0, oldvalue + delta));
	}

	/**
	 * Runs the block with event sending suppressed on the current thread; nested calls stack, and
	 * the finally block restores the count even when the block throws.
	 */
	public <T> T silent(Callable<T> codeblock) throws Exception {
		try {
			addToCounter(1);

			return codeblock.call();
		} finally {
			addToCounter(-1);
		}
	}

	/**
	 * Chooses at run time whether the block is run silently or with events enabled.
	 */
	public <T> T execute(Callable<T> codeblock, boolean silent) throws Exception {
		if (silent) {
			return silent(codeblock);
		}

		return codeblock.call();
	}

	/**
	 * Reads the content of the configuration file.
	 * 
	 * @param config
	 *            the application configuration
	 */
	public void readConfiguration(Configuration config) {
		Lock write = lock.writeLock();
		write.lock();
		try {
			// Definitions are read as two parallel lists, so the i-th id belongs to the i-th
			// class; differing lengths mean the pairing is lost and the whole load fails.
			List<String> ids = config.getList("listeners.listener[@id]");
			List<String> classes = config.getList("listeners.listener[@class]");
			if (ids.size() != classes.size()) {
				throw new IllegalStateException("Invalid listener definitions");
			}

			Set<String> uniqueId = new HashSet<String>();
			for (int i = 0; i < ids.size(); ++i) {
				try {
					// Ids are trimmed before comparison, so " a" and "a" count as the same
					// listener; a missing id becomes the empty string and is also de-duplicated.
					String listenerId = StringUtils.trimToEmpty(ids.get(i));
					log.trace("Instantiating \"" + classes.get(i) + "\" as \"" + listenerId + "\"...");
					// Only the first definition of an id is loaded; later duplicates are logged
					// and skipped.
					if (uniqueId.contains(listenerId)) {
						log.warn("Skipping already loaded listener (id=\"" + listenerId + "\")");
						continue;
					}

					uniqueId.add(listenerId);

					// instance the listener
					String listenerClassName = classes.get(i);
					// Fails with ClassCastException, which is not caught below, when the class
					// does not implement EventListener; this aborts the rest of the load.
					@SuppressWarnings("unchecked")
					EventListener listener = Class.forName(listenerClassName).asSubclass(EventListener.class)
							.newInstance();
					// Init-params are copied only into listeners that extend Properties; others
					// ignore them.
					if (listener instanceof Properties) {
						// Uses the definition index i, not a count of loaded listeners, so
						// parameters stay aligned with their definition even after a skipped
						// duplicate.
						String prefix = "listeners.listener(" + i + ").init-param.";
						List<String> properties = config.getList(prefix + "param-name");
						List<String> values = config.getList(prefix + "param-value");
						if (properties.size() != values.size()) {
							throw new IllegalStateException("Invalid listener init-param definitions");
						}

						// copy init-parameters to the listener
						for (int j = 0; j < properties.size(); ++j) {
							String name = properties.get(j);
							String value = values.get(j);
							// Parameters with a null name are skipped.
							if (name != null) {
								log.debug("parameter <" + name + "> value <" + value + ">");
								((Properties) listener).setProperty(name, value);
							}
						}
					}

					// add listener
					addListener(listener);
				} catch (ClassNotFoundException ex) {
					// A missing or uninstantiable class is logged and skipped; loading continues
					// with the next definition.
					log.error("Class not found: " + ex.getMessage(), ex);
				} catch (InstantiationException ex) {
					log.error("Unable to instantiate listener class", ex);
				} catch (IllegalAccessException ex) {
					log.error("Unable to instantiate listener class", ex);
				}
			}
		} finally {
			// addListener takes the write lock again inside this block; this works because
			// ReentrantReadWriteLock lets the holding thread reacquire its write lock.
			write.unlock();
		}
	}

	/**
	 * adds the given listener
	 * 
	 * @param listener
	 *            adds the given listener
	 */
	public void addListener(EventListener listener) {
		Lock write = lock.writeLock();
		write.lock();
		try {
			// Duplicates are not checked, so adding the same listener twice notifies it twice.
			listeners.add(listener);
		} finally {
			write.unlock();
		}
	}

	/**
	 * removes the given listener
	 * 
	 * @param listener
	 *            the listener to be removed
	 */
	public void removeListener(EventListener listener) {
		Lock write = lock.writeLock();
		write.lock();
		try {
			// Removes only the first occurrence of an equal listener.
			listeners.remove(listener);
		} finally {
			write.unlock();
		}
	}

	/**
	 * Returns the listener count.
	 * 
	 * @return the listener count.
	 */
	public int getListenerCount() {
		Lock read = lock.readLock();
		read.lock();
		try {
			return listeners.size();
		} finally {
			read.unlock();
		}
	}

	/**
	 * Returns the listeners of the specific type
	 * 
	 * @param type
	 *            The type
	 * @return list of listeners (could be empty)
	 */
	public <T extends EventListener> List<T> getListeners(Class<T> type) {
		// Starts with the shared immutable empty list and allocates a real list only on the first
		// match, so no-match calls allocate nothing; callers must not modify the result.
		List<T> result = Collections.emptyList();
		if (type == null) {
			return result;
		}

		Lock read = lock.readLock();
		read.lock();
		try {
			if (listeners.size() > 0) {
				for (EventListener listener : listeners) {
					// A listener is selected by implemented interface, so one listener object can
					// receive several kinds of events.
					if (type.isInstance(listener)) {
						if (result.isEmpty()) {
							result = new ArrayList<T>(4);
						}
						// Copies the matches while the read lock is held, so listeners are then
						// notified without holding the lock and may add or remove listeners during
						// notification.
						result.add(type.cast(listener));
					}
				}
			}
		} finally {
			read.unlock();
		}

		return result;
	}

	/**
	 * Fires an event of the given type.
	 * 
	 * @param event
	 *            The event to fire (never null)
	 * @param type
	 *            the type of this event, one of TT_PRE or TT_POST
	 * @param user
	 *            The user who initiated the event (may be null)
	 * @param remoteAddress
	 *            The remote ip (may be null)
	 * @param source
	 *            The object sending this event (never null)
	 * @return the error message only when a PRE event was vetoed, otherwise
	 *         null
	 */
	public <T extends EventListener> String fireEvent(Event<T> event, int type, UserDto user, String remoteAddress,
			Object source) {
		return fireEvent(event, type, user, remoteAddress, source, null);
	}

	/**
	 * Fires an event of the given type.
	 * 
	 * @param event
	 *            The event to fire (never null)
	 * @param type
	 *            the type of this event, one of TT_PRE or TT_POST
	 * @param user
	 *            The user who initiated the event (may be null)
	 * @param remoteAddress
	 *            The remote ip (may be null)
	 * @param source
	 *            The object sending this event (never null)
	 * @param secondarySource
	 *            The object sending this event (may be null)
	 * @return the error message only when a PRE event was vetoed, otherwise
	 *         null
	 */
	public <T extends EventListener> String fireEvent(Event<T> event, int type, UserDto user, String remoteAddress,
			Object source, Object secondarySource) {
		return fireEvent(event, type, user, remoteAddress, source, secondarySource, null);
	}

	/**
	 * Fires an event of the given type.
	 * 
	 * @param event
	 *            The event to fire (never null)
	 * @param type
	 *            the type of this event, one of TT_PRE or TT_POST
	 * @param user
	 *            The user who initiated the event (may be null)
	 * @param remoteAddress
	 *            The remote ip (may be null)
	 * @param source
	 *            The object sending this event (never null)
	 * @param secondarySource
	 *            The object sending this event (may be null)
	 * @param eventData
	 *            The event data
	 * @return the error message only when a PRE event was vetoed, otherwise
	 *         null
	 */
	public <T extends EventListener> String fireEvent(Event<T> event, int type, UserDto user, String remoteAddress,
			Object source, Object secondarySource, Object eventData) {
		if (event == null) {
			throw new IllegalArgumentException("Event must not be null");
		}

		// Any type other than 0 (TT_PRE) is treated as a post-event, so vetoes are ignored for it.
		BaseEvent info = new BaseEvent(type == 0, event.getEventCode(), source, secondarySource, user, remoteAddress,
				eventData);
		return fireEvent(event, info);
	}

	/**
	 * Fires the specified event of the given type.
	 * 
	 * @param eventType
	 *            The event to fire (never null)
	 * @param info
	 *            the event generic data
	 * @return the error message only when a PRE event was vetoed, otherwise
	 *         null
	 */
	public <T extends EventListener> String fireEvent(Event<T> eventType, BaseEvent info) {
		String message = null;
		// A null source is rejected with the message "Source must not be null", the same message
		// as for a null info.
		if (eventType == null || info == null || info.getSource() == null) {
			throw new IllegalArgumentException((eventType == null ? "Event" : "Source") + " must not be null");
		}

		// handle sending logic
		if (!isEventSendingEnabled()) {
			if (log.isDebugEnabled()) {
				log.debug("Event sending is disabled, skipping event=" + eventType + ", pre?="
						+ (info.isPreEvent()) + ", remoteAddress=" + info.getRemoteAddress() + ", source="
						+ info.getSource() + ", secondarySource=" + info.getSecondarySource() + ", eventData="
						+ info.getData());
			}

			return message;
		}

		// send to listener
		List<? extends T> eventListeners = getListeners(eventType.getListenerType());
		if (eventListeners.size() > 0) {
			for (T listener : eventListeners) {
				try {
					eventType.notify(listener, info);
				} catch (VetoException ex) {
					if (info.isPreEvent()) {
						// the first veto ends the veto-game
						message = ex.getMessage();
						log.info(info + " vetoed: \"" + message + "\"");
						// Remaining listeners are not notified once a pre-event is vetoed; the
						// veto message is returned, and a null message from the exception is
						// indistinguishable from "not vetoed".
						break;
					}
				}
			}
		}

		return message;
	}

	/**
	 * Fires the specified identifiable event of type pre-created.
	 * 
	 * @param user
	 *            the user fires the event
	 * @param remoteAddress
	 *            the ip address of the user
	 * @param source
	 *            the instance which is created
	 * @return the error message only when a PRE event was vetoed, otherwise
	 *         null
	 */
	public String firePreIdentifiableCreated(UserDto user, String remoteAddress, IdentifiableDto source) {
		// The listener interface comes from the runtime class of the source; an unmapped source
		// notifies no listener.
		return fireEvent(new IdentifiableEvent(IdentifiableEvent.CREATED, getIdentifiableListenerClass(source)),
				TT_PRE, user, remoteAddress, source);
	}

	/**
	 * Fires the specified identifiable event of type post-created.
	 * 
	 * @param user
	 *            the user fires the event
	 * @param remoteAddress
	 *            the ip address of the user
	 * @param source
	 *            the instance which is created
	 */
	public void firePostIdentifiableCreated(UserDto user, String remoteAddress, IdentifiableDto source) {
		fireEvent(new IdentifiableEvent(IdentifiableEvent.CREATED, getIdentifiableListenerClass(source)), TT_POST, user,
				remoteAddress, source);
	}

	/**
	 * Fires the specified identifiable event of type post-created.
	 * 
	 * @param user
	 *            the user fires the event
	 * @param remoteAddress
	 *            the ip address of the user
	 * @param source
	 *            the instance which is created
	 * @param eventData
	 *            The event data
	 */
	public void firePostIdentifiableCreated(UserDto user, String remoteAddress, IdentifiableDto source,
			Object eventData) {
		fireEvent(new IdentifiableEvent(IdentifiableEvent.CREATED, getIdentifiableListenerClass(source)), TT_POST,
				user, remoteAddress, source, null, eventData);
	}

	/**
	 * Fires the specified identifiable event of type pre-updated.
	 * 
	 * @param user
	 *            the user fires the event
	 * @param remoteAddress
	 *            the ip address of the user
	 * @param source
	 *            the instance which has been modified
	 * @param oldState
	 *            The old state of the instance
	 * @return the error message only when a PRE event was vetoed, otherwise
	 *         null
	 */
	public String firePreIdentifiableUpdated(UserDto user, String remoteAddress, IdentifiableDto source,
			IdentifiableDto oldState) {
		// For updates the listener interface is taken from oldState, not from source; a null
		// oldState notifies no listener.
		return fireEvent(new IdentifiableEvent(IdentifiableEvent.UPDATED, getIdentifiableListenerClass(oldState)),
				TT_PRE, user, remoteAddress, source, oldState);
	}

	/**
	 * Fires the specified identifiable event of type post-updated.
	 * 
	 * @param user
	 *            the user fires the event
	 * @param remoteAddress
	 *            the ip address of the user
	 * @param source
	 *            the instance which has been modified
	 * @param oldState
	 *            The old state of the instance
	 */
	public void firePostIdentifiableUpdated(UserDto user, String remoteAddress, IdentifiableDto source,
			IdentifiableDto oldState) {
		fireEvent(new IdentifiableEvent(IdentifiableEvent.UPDATED, getIdentifiableListenerClass(oldState)), TT_POST,
				user, remoteAddress, source, oldState);
	}

	/**
	 * Fires the specified identifiable event of type post-updated.
	 * 
	 * @param user
	 *            the user fires the event
	 * @param remoteAddress
	 *            the ip address of the user
	 * @param source
	 *            the instance which has been modified
	 * @param oldState
	 *            The old state of the instance
	 * @param eventData
	 *            The event data
	 */
	public void firePostIdentifiableUpdated(UserDto user, String remoteAddress, IdentifiableDto source,
			IdentifiableDto oldState, Object eventData) {
		fireEvent(new IdentifiableEvent(IdentifiableEvent.UPDATED, getIdentifiableListenerClass(oldState)), TT_POST,
				user, remoteAddress, source, oldState, eventData);
	}

	/**
	 * Fires the specified identifiable event of type pre-deleted.
	 * 
	 * @param user
	 *            the user fires the event
	 * @param remoteAddress
	 *            the ip address of the user
	 * @param source
	 *            the instance which is deleted
	 * @return the error message only when a PRE event was vetoed, otherwise
	 *         null
	 */
	public String firePreIdentifiableDeleted(UserDto user, String remoteAddress, IdentifiableDto source) {
		return fireEvent(new IdentifiableEvent(IdentifiableEvent.DELETED, getIdentifiableListenerClass(source)),
				TT_PRE, user, remoteAddress, source);
	}

	/**
	 * Fires the specified identifiable event of type post-deleted.
	 * 
	 * @param user
	 *            the user fires the event
	 * @param remoteAddress
	 *            the ip address of the user
	 * @param source
	 *            the instance which is deleted
	 */
	public void firePostIdentifiableDeleted(UserDto user, String remoteAddress, IdentifiableDto source) {
		fireEvent(new IdentifiableEvent(IdentifiableEvent.DELETED, getIdentifiableListenerClass(source)), TT_POST,
				user, remoteAddress, source);
	}

	/**
	 * A general events associated with {@link IdentifiableDto} instances
	 */
	public static class IdentifiableEvent extends Event<IdentifiableListener> {
		/** The identifiable was created */
		public static final int CREATED = 0;

		/** The identifiable was updated */
		public static final int UPDATED = 1;

		/** The identifiable was deleted */
		public static final int DELETED = 2;

		/** The identifiable was removed, listeners are not notified */
		public static final int REMOVED = 3;

		/**
		 * Creates a new event instance.
		 * 
		 * @param eventType
		 *            the ID of this event
		 * @param listenerType
		 *            If listenerType is not null the listener will be notified
		 *            only if it implements this interface
		 */
		public IdentifiableEvent(int eventType, Class<? extends IdentifiableListener> listenerType) {
			super(eventType, listenerType);
		}

		/**
		 * @see Event#notify(EventListener,BaseEvent)
		 */
		@Override
		public void notify(IdentifiableListener listener, BaseEvent eventData) throws VetoException {
			// REMOVED and any unknown code notify nothing.
			switch (getEventCode()) {
			case IdentifiableEvent.CREATED:
				listener.identifiableCreated(eventData);
				break;
			case IdentifiableEvent.UPDATED:
				listener.identifiableUpdated(eventData);
				break;
			case IdentifiableEvent.DELETED:
				listener.identifiableDeleted(eventData);
				break;
			case IdentifiableEvent.REMOVED:
				break;
			}
		}
	}
}
