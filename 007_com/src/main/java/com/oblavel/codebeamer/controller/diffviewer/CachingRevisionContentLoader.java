/*
 * Wraps another IRevisionContentLoader and remembers loaded content per content id and revision in
 * a 300-entry least-recently-used map. Each lookup is timed for debug logging. The delegate is set
 * through setDelegate and must be present before the first cache miss. Because the delegate is
 * transient, cached entries survive deserialization but the delegate does not.
 */
package com.oblavel.codebeamer.controller.diffviewer;

import com.oblavel.codebeamer.utils.SafeStopWatch;
import com.oblavel.codebeamer.utils.diff.IRevisionContentLoader;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;
import org.apache.log4j.Logger;

/**
 * Caches revision loading results in an LRU.
 *
 *
 */
public class CachingRevisionContentLoader implements IRevisionContentLoader, Serializable {
	private static final Logger logger = Logger.getLogger(CachingRevisionContentLoader.class);
	private transient IRevisionContentLoader delegate;

	/**
	 * Holds at most 300 entries; adding one more evicts the least recently used entry.
	 */
	private final Map<String, String> cache = new LRUMap(300);
	@Override
	public String loadRevisionContent(String contentId, String revision) throws Exception {
		SafeStopWatch stopWatch = new SafeStopWatch();
		stopWatch.start("Loading content for a revision");
		try {
			// Content id 12 and revision "3" give the key "12-3".
			String key = contentId + "-" + revision;
			String cached = cache.get(key);
			// A null result from the delegate is stored, but it reads back as a miss, so it is
			// loaded again next time.
			if (cached != null) {
				logger.debug("Cache hit for contentId=<" + contentId + ">, revision=<" + revision + ">");
				return cached;
			}
			logger.debug("Cache miss for contentId=<" + contentId + ">, revision=<" + revision + ">");

			String fresh = delegate.loadRevisionContent(contentId, revision);
			cache .put(key, fresh);
			return fresh;
		} finally {
			stopWatch.stop();
			if (logger.isDebugEnabled())
				logger.debug("Content loading stopwatch:"+stopWatch.prettyPrint());
		}
	}

	public void setDelegate(IRevisionContentLoader delegate) {
		this.delegate = delegate;
	}
}
