package com.oblavel.codebeamer.wicket.pages.diffviewer;

import com.oblavel.codebeamer.utils.SafeStopWatch;
import com.oblavel.codebeamer.utils.diff.IRevisionContentLoader;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;
import org.apache.log4j.Logger;

/**
 * A revision content loader, which keeps an LRU cache in front of a delegate doing the real content loading.
 * 
 * The delegate is transient, so it is not serialized with this loader.
 */
public class CachingRevisionContentLoader implements IRevisionContentLoader, Serializable {

	private static final Logger logger = Logger.getLogger(CachingRevisionContentLoader.class);

	/**
	 * After deserialization the delegate is null until setDelegate is called again; a cache miss
	 * before that would fail.
	 */
	private transient IRevisionContentLoader delegate;

	/** Maps "contentId-revision" keys to the revision content */
	private final Map<String, String> cache = new LRUMap(300);

	public String loadRevisionContent(String contentId, String revision) throws Exception {
		SafeStopWatch stopWatch = new SafeStopWatch();
		stopWatch.start("Loading content for a revision");
		try {
			// The key joins the parts with "-", so ids that contain a dash can collide, for
			// example "a-b" with "1" and "a" with "b-1".
			String key = contentId + "-" + revision;
			String cached = cache.get(key);
			// Null content is never treated as a hit, so a delegate returning null is asked again
			// every time.
			if (cached != null) {
				logger.debug("Cache hit for contentId=<" + contentId + ">, revision=<" + revision + ">");
				return cached;
			} else {
				logger.debug("Cache miss for contentId=<" + contentId + ">, revision=<" + revision + ">");
				String fresh = delegate.loadRevisionContent(contentId, revision);
				cache.put(key, fresh);
				return fresh;
			}
		} finally {
			stopWatch.stop();
			if (logger.isDebugEnabled()) {
				logger.debug("Content loading stopwatch:" + stopWatch.prettyPrint());
			}
		}
	}

	public void setDelegate(IRevisionContentLoader delegate) {
		this.delegate = delegate;
	}

}
