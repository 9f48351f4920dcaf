package com.oblavel.codebeamer.persistence.util;

import com.google.common.base.Predicate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A lazily created, name-keyed map of resources. It is not synchronized. A null name is ignored by
 * every method.
 */
public class ResourceCache {

	/** The resources we have allocated. */
	private Map<String, Object> resources;

	/** Add a given resource using its name, and return the previous resource we replaced (returns null if no such name was cached). */
	public Object addResource(String name, Object resource) {
		Object oldResource = null;
		if (name != null) {
			// Passing a null resource acts as a removal and returns the removed value.
			if (resource != null) {
				if (this.resources == null) {
					this.resources = new HashMap<String, Object>();
				}

				oldResource = this.resources.put(name, resource);
			}
			else if (this.resources != null) {
				oldResource = this.resources.remove(name);
			}
		}

		return oldResource;
	}

	/** Remove a named resource from this context and return that resource if it was present. Return null otherwise. */
	public Object removeResource(String name) {
		Object oldResource = null;

		if (name != null && this.resources != null) {
			oldResource = this.resources.remove(name);
		}

		return oldResource;
	}

	/** Removes all the resources matching the given predicate. */
	public void removeResources(Predicate<Map.Entry<String, Object>> predicate) {
		if (predicate != null && this.resources != null && this.resources.size() > 0) {
			// Entries are removed through the iterator, because removing them through the map
			// during iteration would throw ConcurrentModificationException.
			final Iterator<Map.Entry<String, Object>> resourceIterator = this.resources.entrySet().iterator();

			while (resourceIterator.hasNext()) {
				final Map.Entry<String, Object> nameValuePair = resourceIterator.next();
				if (predicate.apply(nameValuePair)) {
					resourceIterator.remove();
				}
			}
		}
	}

	/** Checks if the resource with the given name has already been added to the current context. */
	public boolean hasResource(String name) {
		if (name != null && this.resources != null) {
			return this.resources.containsKey(name);
		}

		return false;
	}

	/** Get the resource from the current context or {@literal null} if the resource with the given name was not added to this context. */
	public Object getResource(String name) {
		Object resource = null;

		if (name != null && this.resources != null) {
			resource = this.resources.get(name);
		}

		return resource;
	}

	/** Get the resource of the given type, or {@literal null} if the resource with the given name was not added to this context or is not of the given type. */
	public <T> T getResource(String name, Class<T> type) {
		final Object resource = this.getResource(name);
		// A resource of the wrong type gives null, the same result as a missing one.
		if (resource != null && type != null && type.isInstance(resource)) {
			return type.cast(resource);
		}

		return null;
	}

	public void clear() {
		if (this.resources != null) {
			this.resources.clear();
		}
	}

	public void close() {
		this.clear();
		// Dropping the map means the next addResource allocates a fresh one.
		this.resources = null;
	}

	@Override
	protected void finalize() throws Throwable {
		this.close();

		super.finalize();
	}
}
