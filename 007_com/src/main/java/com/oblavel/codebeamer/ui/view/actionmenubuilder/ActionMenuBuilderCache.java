package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.utils.ICloneable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Cache for storing the menus for subjects for a request. For the duration of the request, the generated
 * menu is cacheable, but afterwards it must be re-generated to reflect the changes, etc.
 *
 * The request-level cache is implemented via request attributes, and synchronized on the request to be
 * thread-safe.
 *
 */
class ActionMenuBuilderCache<Subject> {
    private static final Logger logger = Logger.getLogger(ActionMenuBuilderCache.class);

    private AbstractActionMenuBuilder actionMenuBuilder;

    /**
     * These counters are static, unsynchronized and only used for the trace hit-ratio message, so
     * their values are approximate.
     */
    private static int numCacheHits = 0;
    private static int numCacheCalls = 0;

    /**
     * With identity comparison, a cache hit needs the same subject instance; an equal but distinct
     * object is built again.
     */
    private boolean useIdentityCompare = true;

    ActionMenuBuilderCache(AbstractActionMenuBuilder actionMenuBuilder) {
	this.actionMenuBuilder = actionMenuBuilder;
    }

    static class CacheContent<Subject> implements Serializable {
	/**
	 * Map of Subject to menu for subject.
	 */
	private Map<Subject, Map<String, ActionItem>> cachedData;

	public CacheContent(boolean useIdentityCompare) {
	    if (useIdentityCompare) {
		cachedData = new IdentityHashMap<Subject, Map<String, ActionItem>>();
	    } else {
		cachedData = new HashMap<Subject, Map<String, ActionItem>>();
	    }
	}
    }

    private CacheContent getCache(HttpServletRequest request) {
	// The attribute name is per builder class, so builders sharing a request keep separate caches.
	String cacheAttribute = actionMenuBuilder.getClass().getName() + ".cache";
	CacheContent cache = null;
	// Locking the request makes the check-and-create atomic, so concurrent calls cannot install
	// two caches.
	synchronized (request) {
	    cache = (CacheContent) request.getAttribute(cacheAttribute);
	    if (cache == null) {
		cache = new CacheContent<Subject>(useIdentityCompare);
		request.setAttribute(cacheAttribute, cache);
	    }
	}
	return cache;
    }

    @SuppressWarnings("unchecked")
    private Map<String, ActionItem> shallowCopy(Map<String, ActionItem> actions) {
	if (actions != null) {
	    boolean copied = false;
	    if (actions instanceof ICloneable) {
		try {
		    actions = (Map<String, ActionItem>) ((ICloneable) actions).clone();
		    copied = true;
		} catch (CloneNotSupportedException e) {
		    // Do nothing, will fall back to LinkedHashMap
		}
	    }
	    if (!copied) {
		// Copies only the map; ActionItem objects are shared with the cache, so subclasses must
		// clone actions before changing them.
		actions = new LinkedHashMap<String, ActionItem>(actions);
	    }
	}
	return actions;
    }

    Map<String, ActionItem> getCachedValue(HttpServletRequest request, Subject subject) {
	numCacheCalls++;

	CacheContent cache = getCache(request);

	Map<String, ActionItem> cachedValue = (Map<String, ActionItem>) cache.cachedData.get(subject);
	if (cachedValue == null) {
	    return null;
	}

	numCacheHits++;
	if (logger.isTraceEnabled()) {
	    logger.trace(String.format("Cache hits: %d of %s (%3.1f%%)", numCacheHits, numCacheCalls,
		    100f * numCacheHits / numCacheCalls));
	}

	return shallowCopy(cachedValue);
    }

    Map<String, ActionItem> storeCachedValue(HttpServletRequest request, Subject subject,
	    Map<String, ActionItem> actions) {
	CacheContent cache = getCache(request);
	cache.cachedData.put(subject, actions);
	return shallowCopy(actions);
    }
}
