package com.oblavel.codebeamer.event;

import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.utils.IdentityArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStartedEvent;
import org.springframework.context.event.ContextStoppedEvent;

/**
 * Multicasts events to the registered {@link EventListener}
 */
public class EventMulticaster implements ApplicationListener<ApplicationContextEvent>, BeanPostProcessor {

	protected static final Logger log = Logger.getLogger(EventMulticaster.class);

	private static final EventMulticaster instance = new EventMulticaster();

	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Listener membership is by identity, so two equal but distinct listener objects can both be
	 * registered.
	 */
	private final List<EventListener> listeners = new IdentityArrayList<EventListener>();

	protected SilentBlock silentBlock = new SilentBlock();

	public static EventMulticaster getInstance() {
		return instance;
	}

	/**
	 * Resets the {@link EventMulticaster} sending enabled/disabled counter to zero.
	 */
	public void resetEventSending() {
		silentBlock.reset();
	}

	/**
	 * Returns true if event sending is enabled for the current thread.
	 */
	public boolean isEventSendingEnabled() {
		return silentBlock.isEnabled();
	}

	/**
	 * Executes the codeblock and sets no event sending enabled block around it.
	 */
	public <T> T silent(Callable<T> codeblock) throws Exception {
		return silentBlock.silent(codeblock);
	}

	/**
	 * Executes the codeblock and sets no event sending enabled block around it if the silent is true. If silent false, just execute the codeblock.
	 */
	public <T> T execute(Callable<T> codeblock, boolean silent) throws Exception {
		return silentBlock.execute(codeblock, silent);
	}

	public void addListener(EventListener listener) {
		addListeners(Arrays.asList(listener));
	}

	public void addListeners(Collection<EventListener> add) {
		if (log.isDebugEnabled()) {
			log.debug("Adding EventListeners:" + add);
		}

		Lock write = lock.writeLock();
		write.lock();
		try {
			for (EventListener listener : add) {
				// Skips listeners already present, so a bean registered by
				// postProcessAfterInitialization and again on context refresh is notified only
				// once.
				if (!listeners.contains(listener)) {
					listeners.add(listener);
				}
			}
		} finally {
			write.unlock();
		}
	}

	public void removeListener(EventListener listener) {
		removeListeners(Arrays.asList(listener));
	}

	public void removeListeners(Collection<EventListener> remove) {
		if (log.isDebugEnabled()) {
			log.debug("Removing EventListeners:" + remove);
		}

		Lock write = lock.writeLock();
		write.lock();
		try {
			for (EventListener listener : remove) {
				listeners.remove(listener);
			}
		} finally {
			write.unlock();
		}
	}

	/**
	 * Event handler listens for all local application event (from the spring stack)
	 */
	@Override
	public void onApplicationEvent(ApplicationContextEvent event) {
		ApplicationContext ctx = event.getApplicationContext();
		// a context that is closed already (e.g. a child context closed with its refreshed parent, whose event
		// comes late) has no beans to ask for
		if (ctx instanceof ConfigurableApplicationContext && !((ConfigurableApplicationContext) ctx).isActive()) {
			return;
		}
		// Looks up every EventListener bean in the context that raised the event, so a start or
		// refresh adds them all and a stop or close removes the same set.
		Collection<EventListener> listenersInContext = ctx.getBeansOfType(EventListener.class).values();

		if (event instanceof ContextStartedEvent || event instanceof ContextRefreshedEvent) {
			// automatic spring registration
			addListeners(listenersInContext);
		} else if (event instanceof ContextStoppedEvent || event instanceof ContextClosedEvent) {
			// automatic spring un-registration
			removeListeners(listenersInContext);
		}
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		if (bean instanceof EventListener) {
			addListener((EventListener)bean);
		}

		return bean;
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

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
	 * Returns the list of listener is implementing the listener type.
	 *
	 * @param <T> interface type of {@link EventListener}
	 * @param type class type of {@link EventListener}
	 * @return List of {@link EventListener}
	 */
	@SuppressWarnings("unchecked")
	public <T extends EventListener> List<T> getListeners(Class<T> type) {
		// The shared empty list is returned when nothing matches; callers must not add to it, and
		// a fresh list is made only on the first match.
		List<T> result = Collections.emptyList();

		if (type != null) {
			Lock read = lock.readLock();
			read.lock();
			try {
				// The read lock is held for the whole scan, and the caller iterates a copy, so
				// listeners added or removed during fire do not disturb notification.
				if (listeners.size() > 0) {
					for (EventListener listener : listeners) {
						if (type.isInstance(listener)) {
							if (result.isEmpty()) {
								// create when we find the first one.
								result = new ArrayList<T>(4);
							}
							result.add(type.cast(listener));
						}
					}
				}
			} finally {
				read.unlock();
			}
		}

		return result;
	}

	public <T extends EventListener, E extends BaseEvent> String fire(Event<T, E> type, E event) {
		String message = null;

		if (type == null || event == null || event.getSource() == null) {
			// A null event or a null source both report "Source", so the message only tells a null
			// type apart.
			throw new IllegalArgumentException((type == null ? "Event" : "Source") + " must not be null");
		}

		// The silent check is per thread, so events raised inside a silent block on one thread are
		// still delivered on other threads.
		if (isEventSendingEnabled()) {
			List<? extends T> eventListeners = getListeners(type.getListenerType());

			if (eventListeners.size() > 0) {

				/*
				 * Iterate over the listeners
				 */
				for (T listener : eventListeners) {
					try {
						type.notify(listener, event);
					} catch (VetoException ex) {
						// only pre-events can be vetoed
						if (event.isPreEvent()) {
							// The first veto stops notification of the later listeners; its
							// message is what fire returns, and null means nothing vetoed.
							message = ex.getMessage();
							log.info(event + " vetoed: \"" + message + "\"");
							break;
						}
					} catch (LinkageError ex) {
						// A listener compiled against an incompatible event class is logged and
						// skipped so the other listeners still run.
						log.error("Listener class " + listener.getClass() + " incompatible with " + type, ex);
					}
				}
			}
		} else if (log.isDebugEnabled()) {
			log.debug("Event sending is disabled, skipping event=" + type + ", pre?=" + event.isPreEvent() + ", remoteAddress=" + event.getRemoteAddress() + ", source=" + event.getSource() + ", secondarySource=" + event.getSecondarySource() + ", eventData=" + event.getData());
		}

		return message;
	}

}
