package com.oblavel.codebeamer.ajax.events;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * An EventService for AJAX clients that stores the events to be polled later at the client side.
 *
 * 
 */
public class AjaxEventService {

	private static final Logger logger = Logger.getLogger(AjaxEventService.class);

	private EventMulticaster eventMulticaster;

	/**
	 * A synchronized list; iteration during compaction holds the list's monitor, while the
	 * compacting lock only keeps compaction from running twice at once.
	 */
	private List<EventRecord> events = Collections.synchronizedList(new ArrayList<EventRecord>());

	public static final boolean ENABLED = false;
	// events older than this (in milliseconds) will be removed

	private int retainEvents = 30000;

	class EventRecord {
		/**
		 * The timestamp is taken when the record is created, and the age checks and the since
		 * cursor compare against it.
		 */
		private long time=System.currentTimeMillis();
		private BaseEvent event;

		public  EventRecord(BaseEvent event) {
			this.event = event;
		}

		public long getTime() {
			return time;
		}

		public BaseEvent getEvent() {
			return event;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}

	public void init() {
	}


	/**
	 * Add the event
	 */
	protected void addEvent(BaseEvent event) {
		// Only post events are kept; any other event is ignored.
		if (!event.isPostEvent()) {
			return;
		}

		events.add(new EventRecord(event));
	}


	private Lock compacting = new ReentrantLock();


	/**
	 * Remove very old events
	 */
	private void compactEvents() {
		// If another thread is already compacting, this call skips compaction instead of waiting
		// for it.
		if (!compacting.tryLock()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Compact is already running.");
			}
			return;
		}

		try {

			int numEventsBefore = events.size();

			long now = System.currentTimeMillis();

			synchronized (events) {
			Iterator<EventRecord> iter = events.iterator();

			while (iter.hasNext()) {
				EventRecord event=iter.next();
				long age = now - event.getTime();
				// Removes only events strictly older than the retention period, so an event
				// exactly 30000 ms old survives one more pass.
				if (age > retainEvents) {
					iter.remove();
				}
			}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Compact removed " + (numEventsBefore - events.size()) + " events, " + events.size() + " events left");
			}
		} finally {
			compacting.unlock();
		}

	}


	/**
	 * Find events for given object
	 *
	 * @param groupType the object group type
	 * @param id the ID of the object
	 * @param user curent logged in user
	 * @param since current client side cursor
	 * @return the events published for the given object
	 */
	public List<BaseEvent> findEvents(final int groupType, final int id, final UserDto user, final long since) {

		// remove all very old events
		compactEvents();

		List<BaseEvent> result = new ArrayList<BaseEvent>();

		// iterate over a copy of the events
		for (EventRecord eventRecord : new ArrayList<EventRecord>(events)) {
			// The since value is exclusive: an event stamped exactly at the cursor is not returned
			// again.
			if (eventRecord.getTime()>since) {
				BaseEvent event=eventRecord.getEvent();
				Object source = event.getSource();
				if (source != null && source instanceof IdentifiableDto) {
					Integer objid = ((IdentifiableDto) source).getId();
					// The Integer is unboxed before comparing with the int id, so this compares
					// values rather than object references.
					if (objid != null && objid==id) {
						Integer srcType = GroupTypeClassUtils.objectToGroupType(event.getSource());
						if (srcType != null && (srcType==groupType)) {
							result.add(event);
						}
					}
				}
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("findEvents returns:" + result);
		}

		return result;
	}


	/**
	 * @return the retainEvents
	 */
	public int getRetainEvents() {
		return retainEvents;
	}


	/**
	 * @param retainEvents the retainEvents to set
	 */
	public void setRetainEvents(int retainEvents) {
		this.retainEvents = retainEvents;
	}

	/**
	 * @param eventMulticaster the eventMulticaster to set
	 */
	public void setEventMulticaster(EventMulticaster eventMulticaster) {
		this.eventMulticaster = eventMulticaster;
	}


}
