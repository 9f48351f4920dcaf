package com.oblavel.codebeamer.utils.ehcache;

/**
 * A cached object that frees its resources when it is removed from the cache.
 *
 * @see DisposerEventListener
 */
public interface Disposable {

	/**
	 * Frees the resources of this object.
	 */
	void dispose();
}
