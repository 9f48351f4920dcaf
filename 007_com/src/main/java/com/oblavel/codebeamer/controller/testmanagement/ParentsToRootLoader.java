package com.oblavel.codebeamer.controller.testmanagement;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Loads and caches the parents of items up to the root, using {@link #getParent(Object)} for each item.
 */
public abstract class ParentsToRootLoader<T> {

	/** Cache of loaded parents. */
	private Map<T, T> parents = new HashMap<>();

	/**
	 * Gets the parents of item from the cache to root. The list doesn't start with It. The first is the direct parent.
	 */
	public List<T> getParentsToRoot(UserDto user, T it) {
		List<T> parentsToRoot = new ArrayList<>();
		// A cache miss triggers loading of the item's whole chain up to the root before the walk
		// starts.
		if (it != null && !parents.containsKey(it)) {
			// not cached yet, load
			loadParentsToRoot(user, Arrays.asList(it));
		}
		T parent = it;
		// The walk follows the cached parent links until it reaches a null parent, meaning the
		// root or an unloaded link; a cycle in the parent links would never end.
		while (parent != null) {
			parent = parents.get(parent);
			if (parent != null) {
				parentsToRoot.add(parent);
			}
		}
		return parentsToRoot;
	}

	/**
	 * Flood filling for each item.
	 */
	public ParentsToRootLoader loadParentsToRoot(UserDto user, Collection<T> items) {
		// nothing to load?
		if (CollectionUtils.isEmpty(items)) {
			return this;
		}

		// record the parent of each item
		for (T it : items) {
			if (it != null) {
				T parent = getParent(it);
				// A null parent is also recorded, which marks the item as a root and stops the
				// walk.
				parents.put(it, parent);
			}
		}
		// Only parents that are not yet cache keys are loaded, so each level is fetched once per
		// call; the recursion stops when no parent is left to load.
		Set<T> toLoad = new HashSet<>(parents.values());
		toLoad.remove(null);
		toLoad.removeAll(parents.keySet());
		if (!toLoad.isEmpty()) {
			// load missing parents and their parents...
			Collection<T> loadedParents = load(user, toLoad);
			loadParentsToRoot(user, loadedParents);
		}
		return this;
	}

	/**
	 * Gets the parent of the item.
	 */
	protected abstract T getParent(T it);

	/**
	 * Loads missing items.
	 * @return loaded parent items.
	 */
	protected abstract Collection<T> load(UserDto user, Collection<T> toLoad);

}
