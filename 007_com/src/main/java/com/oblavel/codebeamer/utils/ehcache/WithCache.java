package com.oblavel.codebeamer.utils.ehcache;

import com.google.common.base.Function;
import com.google.common.base.Supplier;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Utility-class for accessing an Ehcache - it handles the dirty details of accessing the cache with the configured timeout.
 */
public class WithCache<Key, Data> {

	private Cache cache;

	private Key _cacheKey;

	private Integer timeToLive = null;

	public WithCache(Cache cache, Key _cacheKey) {
		this.cache = cache;
		this._cacheKey = _cacheKey;
	}

	public Integer getTimeToLive() {
		return timeToLive;
	}

	public WithCache<Key, Data> setTimeToLive(Integer timeToLive) {
		this.timeToLive = timeToLive;
		return this;
	}

	public static <Key, Data> Data call(final Cache cache, final Supplier<Data> cachedDataProducer, final Function<Data, Key[]> keyBuilder) {
		// The key builder also runs on lookup with null data, so it must return the lookup keys
		// without needing the data.
		WithCache<Key, Data> me = new WithCache<Key, Data>(cache, null) {
			@Override
			protected Key[] getCacheKeys(Data data) {
				return keyBuilder.apply(data);
			}
		};

		return me.call(cachedDataProducer);
	}

	public static <Key, Data> Data call(Cache cache, Key cacheKey, final Supplier<Data> cachedDataProducer) {
		WithCache<Key, Data> me = new WithCache<Key, Data>(cache, cacheKey);
		return me.call(cachedDataProducer);
	}

	/**
	 * If the data is found in the cache, it's returned right away. If it's missing, then first the dataProducer is called to produce the data.
	 * Then the result is inserted into the cache and returned.
	 */
	public Data call(final Supplier<Data> cachedDataProducer) {
		return callWithKeySupplier(new Supplier<Pair<Data, Key[]>>() {
			@Override
			public Pair<Data, Key[]> get() {
				// Right side is null, so putToCache falls back to getCacheKeys(data) for the keys.
				return Pair.of(cachedDataProducer.get(), null);
			}
		});
	}

	/**
	 * If the data is found in the cache, it's returned right away. If it's missing, then first the dataProducer is called to produce the data.
	 * The call returnes both the data and the key - this key will be used for caching. Then the result is inserted into the cache and returned.
	 *
	 * @param cachedDataProducer - returns the actual data (left) and alternative keys (right) which can be use to retrieve it from cache later
	 */
	public Data callWithKeySupplier(Supplier<Pair<Data, Key[]>> cachedDataProducer) {
		// A hit skips the producer entirely; keys are tried in order and the first element found
		// wins.
		Data data = getFromCache();
		if (data != null) {
			return data;
		}

		Pair<Data, Key[]> dataAndKey = cachedDataProducer.get();
		if (dataAndKey == null) {
			return null;
		}

		data = dataAndKey.getLeft();

		// Null results are never stored, so a producer returning null runs again on every call.
		if (data != null) {
			putToCache(data, dataAndKey.getRight());
		}

		return data;
	}

	/**
	 * Retrieves the data from the cache.
	 * @return The element or null if not found
	 */
	protected Data getFromCache() {
		if (cache == null) {
			return null;
		}

		// Lookup has no data yet, so overrides of getCacheKeys must accept null.
		Key[] cacheKeys = getCacheKeys(null);
		if (cacheKeys == null) {
			return null;
		}

		for (Key key : cacheKeys) {
			Element el = cache.get(key);
			if (el != null) {
				return convertFromCache(el.getObjectValue());
			}
		}

		return null;
	}

	/**
	 * Puts the entry into the cache. The timeToLive property is applied to all entries.
	 * @param cacheKeys - a list of keys, from which at least one of them will uniquely identify the cached item
	 */
	protected void putToCache(Data data, Key[] cacheKeys) {
		if (cache == null) {
			return;
		}

		if (cacheKeys == null) {
			cacheKeys = getCacheKeys(data);
		}

		// An empty key array means the data is returned but not cached.
		if (cacheKeys == null || cacheKeys.length <= 0) {
			return;
		}

		// Converted once; the same object is stored under every key.
		Object asCached = convertToCache(data);
		for (Key key : cacheKeys) {
			Element cacheElement = createCacheElement(asCached, key);
			cache.put(cacheElement);
		}
	}

	protected Element createCacheElement(Object asCached, Key key) {
		Element cacheElement = new Element(key, asCached);
		// A null timeToLive keeps the cache's own configured lifetime.
		if (timeToLive != null) {
			cacheElement.setTimeToLive(timeToLive.intValue());
		}
		return cacheElement;
	}

	/**
	 * Controls how the cached Object will be converted before returning it.
	 * By default it's an identity function, because the objects are simply stored as-is.
	 *
	 * If you wish to store a special format (ie to have less memory consumption), change this method
	 */
	protected Data convertFromCache(Object cachedObject) {
		return (Data)cachedObject;
	}

	/**
	 * Controls how the data will be converted for caching.
	 * By default it's an identity function, because the objects are simply stored as-is.
	 *
	 * If you wish to store a special format (ie to have less memory consumption), change this method
	 */
	protected Object convertToCache(Data data) {
		return data;
	}

	/**
	 * Returns the keys to be used for caching and retrieval. There keys are checked in the provided order.
	 * Applications can override this method to support serialization or have multiple keys.
	 */
	protected Key[] getCacheKeys(Data data) {
		// The runtime array is Object[], so assigning the result to a concretely typed array
		// throws ClassCastException.
		return (Key[])new Object[] { _cacheKey };
	}
}
