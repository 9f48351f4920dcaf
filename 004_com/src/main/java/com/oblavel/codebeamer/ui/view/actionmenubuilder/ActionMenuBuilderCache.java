/*
 * Per-request cache of built action menus, keyed by subject. Each builder class gets one
 * CacheContent stored as a request attribute named after that class. The cache therefore lasts as
 * long as the request, and two instances of the same class share it. Lookups and stores both hand
 * back a shallow copy, so callers can add or remove items without changing the stored map.
 */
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
 * The cache for the action menu builders
 */
@SuppressWarnings("unchecked")
class ActionMenuBuilderCache<Subject> {
	private static final Logger logger = Logger.getLogger(ActionMenuBuilderCache.class);
	
	private AbstractActionMenuBuilder actionMenuBuilder;

	/**
	 * The hit and call counters are static, so they add up over all builders and requests; they
	 * feed only the trace log line.
	 */
	private static int numCacheHits = 0;
	private static int numCacheCalls = 0;
	/**
	 * Never changed in this class, so every CacheContent created here compares subjects by
	 * identity.
	 */
	private boolean useIdentityCompare = true;

	ActionMenuBuilderCache(final AbstractActionMenuBuilder actionMenuBuilder) {
		this.actionMenuBuilder = actionMenuBuilder;
	}

	static class CacheContent<Subject> implements Serializable {
		private Map<Subject, Map<String, ActionItem>> cachedData;

		public CacheContent(boolean useIdentityCompare) {

			// with identity comparison the subject objects are the same only if they are the same Java object,
			// so their hashCode() and equals() are not called
			if (useIdentityCompare) {
				cachedData = new IdentityHashMap<>();
			} else {
				cachedData = new HashMap<>();
			}
		}
	}

	private CacheContent getCache(final HttpServletRequest request) {
		String cacheAttribute = actionMenuBuilder.getClass().getName() + ".cache";

		CacheContent cache = null;
		// Locking on the request makes the get-or-create step atomic, so concurrent callers on one
		// request end up with the same CacheContent.
		synchronized (request) {
			cache = (CacheContent) request.getAttribute(cacheAttribute);
			if (cache == null) {
				cache = new CacheContent(this.useIdentityCompare);
				request.setAttribute(cacheAttribute, cache);
			}
		}

		return cache;
	}

	private Map<String, ActionItem> shallowCopy(Map<String, ActionItem> actions) {
		if (actions != null) {
			boolean copied = false;
			// An ICloneable map is copied by its own clone(). If cloning is not supported, or the
			// map is not ICloneable, a LinkedHashMap copy keeps the entry order. The ActionItem
			// objects stay shared with the cached map.
			if (actions instanceof ICloneable) {
				try {
					actions = (Map<String, ActionItem>) ((ICloneable)actions).clone();
					copied = true;
				} catch (CloneNotSupportedException e) {
					// just clone it manually
				}
			}
			if (!copied) {
				actions = new LinkedHashMap<String, ActionItem>(actions);
			}
		}

		return actions;
	}

	Map<String, ActionItem> getCachedValue(final HttpServletRequest request, Subject subject) {
		++numCacheCalls;
		CacheContent cache = getCache(request);

		Map<String, ActionItem> cachedValue = (Map<String, ActionItem>) cache.cachedData.get(subject);
		// A null stored by storeCachedValue reads the same as a miss, so that subject is rebuilt
		// on the next call.
		if (cachedValue == null) {
			return null;
		}

		++numCacheHits;

		if (logger.isTraceEnabled()) {
			if(numCacheCalls%100==0){
			}
			logger.trace(String.format("Cache hits: %d of %s (%3.1f%%)", numCacheHits, numCacheCalls, 100f*numCacheHits/numCacheCalls));
		}

		return shallowCopy(cachedValue);
	}

	Map<String, ActionItem> storeCachedValue(final HttpServletRequest request, Subject subject, Map<String, ActionItem> actions) {
		CacheContent cache = getCache(request);
		// The original map is kept and only a copy is returned, so changes made by build()'s
		// caller do not reach later hits.
		cache.cachedData.put(subject, actions);

		return shallowCopy(actions);
	}
}
