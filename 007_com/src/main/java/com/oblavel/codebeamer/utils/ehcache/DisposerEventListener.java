/*
 * Calls dispose() on cached values that implement Disposable when Ehcache reports an entry
 * expired, evicted or removed; all three callbacks share one helper. Clearing the whole cache
 * disposes nothing here. Disposal errors are logged and swallowed.
 */
package com.oblavel.codebeamer.utils.ehcache;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.CacheEventListenerAdapter;

import org.apache.log4j.Logger;

/**
 * Handles removal of {@link Disposable} element from the cache.
 * <br/><tt>dispose()</tt> will be called when the entry is removed, evicted or expired.
 */
public class DisposerEventListener extends CacheEventListenerAdapter implements CacheEventListener {

	private static final Logger logger = Logger.getLogger(DisposerEventListener.class);
	
	@Override
	public void notifyElementExpired(Ehcache cache, Element element) {
		disposeElements(element);
	}

	@Override
	public void notifyElementEvicted(Ehcache cache, Element element) {
		disposeElements(element);
	}

	@Override
	public void notifyElementRemoved(Ehcache cache, Element element)
			throws CacheException {
		disposeElements(element);
	}

	@Override
	public void notifyRemoveAll(Ehcache cache) {
	}
	
	private void disposeElements(Element element) {
		// Declared outside the try so the log line can name the value; it stays null if reading
		// the value itself failed.
		Object disposed = null;

		try {
			disposed = element.getObjectValue();

			// A null value or one that is not Disposable fails instanceof and is skipped.
			if (disposed instanceof Disposable) {
				((Disposable) disposed).dispose();
			}
		} catch (Throwable th) {
			// Catching Throwable keeps a failing dispose() from escaping into the cache's event
			// notification.
			logger.info("Error disposing " + disposed, th);
		}
	}
}
