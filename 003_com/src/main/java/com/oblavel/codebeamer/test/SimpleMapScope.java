package com.oblavel.codebeamer.test;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.Scope;

/**
 * A bean scope kept in a plain map, standing in for the session scope when tests run without
 * a web request.
 */
public class SimpleMapScope implements Scope {

	private final Map<String, Object> objects = new HashMap<String, Object>();

	private final Map<String, Runnable> destructionCallbacks = new HashMap<String, Runnable>();

	/**
	 * Synchronized, so concurrent gets for one name create only one object; the factory runs while
	 * the lock is held.
	 */
	public synchronized Object get(String name, ObjectFactory<?> objectFactory) {
		Object object = objects.get(name);
		// A null from the factory is not kept, so the factory is asked again next time.
		if (object == null) {
			object = objectFactory.getObject();
			objects.put(name, object);
		}
		return object;
	}

	/**
	 * The destruction callback is dropped without being run.
	 */
	public synchronized Object remove(String name) {
		destructionCallbacks.remove(name);
		return objects.remove(name);
	}

	public synchronized void registerDestructionCallback(String name, Runnable callback) {
		destructionCallbacks.put(name, callback);
	}

	/**
	 * This scope has no contextual objects and no conversation id.
	 */
	public Object resolveContextualObject(String key) {
		return null;
	}

	public String getConversationId() {
		return null;
	}
}
