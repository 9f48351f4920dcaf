/*
 * Keeps a registry of MyBatis caches backed by Ehcache, plus a table of which named caches to
 * clear when a given mapped statement runs. After Spring injects the CacheManager and
 * SqlSessionFactory, afterPropertiesSet builds that table from result maps whose ids start with
 * the configured namespace and a dot. It also binds each query cache of the MyBatis configuration
 * to its Ehcache by id. Callers then register caches, look them up through getCache, and clear
 * them per statement or all at once. Access to the registry map is synchronized, while the
 * statement table is filled only in afterPropertiesSet and read without locking.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.util.ibatis.EhCacheWrapper;
import com.oblavel.codebeamer.persistence.util.ibatis.TransactionalCacheController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.decorators.LoggingCache;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cache DAO itself and provide method to clear other caches upon execution of
 * certain statements.
 */
public class DaoCacheSupport implements InitializingBean,DisposableBean {
	private static final Logger logger = Logger.getLogger(DaoCacheSupport.class);
	/**
	 * field to access the EhCache wrapped by LoggingCache
	 */
	private static Field LoggingCacheDelegate = null;

	static {
		// The reflective lookup may fail; the field then stays null and resolveEhCache no longer
		// unwraps LoggingCache instances.
		try {
			LoggingCacheDelegate = LoggingCache.class.getDeclaredField("delegate");
			LoggingCacheDelegate.setAccessible(true);
		} catch (Throwable ex) {
			logger.warn("Can not access LoggingCache.delegate field");
		}
	}

	@Autowired(required = true)
	private CacheManager cacheManager;
	@Autowired(required = true)
	private SqlSessionFactory sqlSessionFactory;

	/**
	 * Result maps named "<namespace>.<cacheName>" carry the clear rules; a blank namespace makes
	 * afterPropertiesSet skip building them.
	 */
	private String cacheMapNamespace = "CacheSupport";
	/**
	 * cache name map: Map<cacheId,cacheInstance>
	 */
	private final Map<String, Cache> caches = new HashMap<String, Cache>();
	/**
	 * the caches to clear for the given statement Map<statementId, id-of-caches-to-clear>
	 */
	private final Map<String, Set<String>> clearOnExecute = new HashMap<String, Set<String>>();

	public DaoCacheSupport() {
		super();
	}

	public CacheManager getCacheManager() {
		return cacheManager;
	}

	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	public SqlSessionFactory getSqlSessionFactory() {
		return sqlSessionFactory;
	}

	public void setSqlSessionFactory(SqlSessionFactory sqlSessionFactory) {
		this.sqlSessionFactory = sqlSessionFactory;
	}

	public String getCacheMapNamespace() {
		return cacheMapNamespace;
	}

	public void setCacheMapNamespace(String cacheMapNamespace) {
		this.cacheMapNamespace = cacheMapNamespace;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (StringUtils.isNotBlank(cacheMapNamespace)) {
			Collection<String> resultMapNames = sqlSessionFactory.getConfiguration().getResultMapNames();
			if (resultMapNames != null && resultMapNames.size() > 0) {
				// Example: with namespace "CacheSupport", a result map "CacheSupport.users" whose
				// id mappings have properties "insertUser" and "deleteUser" yields insertUser →
				// {users} and deleteUser → {users}; each id mapping's property is taken as a
				// statement id.
				final String prefix = cacheMapNamespace + ".";
				for (final String resultMapName : resultMapNames) {
					if (StringUtils.startsWith(resultMapName, prefix)) {
						// A failure on one result map is logged and skipped so the remaining maps
						// are still processed.
						try {
							final ResultMap resultMap = sqlSessionFactory.getConfiguration().getResultMap(resultMapName);
							if (resultMap != null && resultMap.getIdResultMappings() != null) {
								final String cacheName = resultMapName.substring(prefix.length());
								for (final ResultMapping mapping : resultMap.getIdResultMappings()) {
									final String statement = mapping.getProperty();
									// Several cache maps may name the same statement, so their
									// cache names are merged into one set, and repeats collapse.
									Set<String> cachesToClear = clearOnExecute.get(statement);
									if (cachesToClear == null) {
										clearOnExecute.put(statement, cachesToClear = new HashSet<String>(4));
									}
									cachesToClear.add(cacheName);
								}
							}
						} catch (Throwable ex) {
							logger.error("Could not process cache map: " + resultMapName);
						}
					}
				}
			}
		}

		// Warnings are off here, so query caches that are not Ehcache wrappers, or have no
		// matching Ehcache, are left as they are without logging.
		final Collection<Cache> queryCaches = sqlSessionFactory.getConfiguration().getCaches();
		if (queryCaches != null && queryCaches.size() > 0) {
			for (Cache queryCache : queryCaches) {
				resolveEhCache(queryCache, false);
			}
		}
	}

	@Override
	public void destroy() throws Exception {
		caches.clear();
		clearOnExecute.clear();
	}

	/**
	 * Returns true only when the cache, after unwrapping one LoggingCache layer, is an
	 * EhCacheWrapper holding an Ehcache; an unbound wrapper is first bound to the CacheManager's
	 * Ehcache with the same id, and any other cache type yields false.
	 */
	protected boolean resolveEhCache(Cache cache, boolean warnIfUnresolved) {
		if (cache instanceof LoggingCache && LoggingCacheDelegate != null) {
			try {
				// If reading the field fails, the cache stays a LoggingCache and the method ends
				// up returning false.
				cache = (Cache) LoggingCacheDelegate.get(cache);
			} catch (Throwable ex) {
				logger.warn("Can not access LoggingCache.delegate field");
			}
		}

		if (cache instanceof EhCacheWrapper) {
			final EhCacheWrapper wrapper = (EhCacheWrapper) cache;
			if (wrapper.getEhcache() == null) {
				final Ehcache ehcache = cacheManager != null ? cacheManager.getEhcache(cache.getId()) : null;
				if (ehcache != null) {
					wrapper.setEhCache(ehcache);
				} else if (warnIfUnresolved) {
					logger.error("Could not resolve Ehcache: " + cache.getId());
				}
			}
			return wrapper.getEhcache() != null;
		}

		return false;
	}


	/**
	 * Stores the cache under its id, replacing any earlier entry with that id, even when it cannot
	 * be bound to an Ehcache; null caches or ids are ignored. When binding succeeds, the MyBatis
	 * namespace cache with the same id is bound too.
	 */
	public void register(Cache cache) {
		if (cache != null && cache.getId() != null) {
			if (resolveEhCache(cache, true)) {
				try {
					resolveEhCache(sqlSessionFactory.getConfiguration().getCache(cache.getId()), true);
				} catch (IllegalArgumentException e) {
					// Ignore this if we could not lookup the Cache instance of the namespace
				}
			}
			synchronized (caches) {
				caches.put(cache.getId(), cache);
			}
		}
	}

	/**
	 * Returns the removed cache, or null when the name is null or was not registered.
	 */
	public Cache unregister(String name) {
		Cache cache = null;
		if (name != null) {
			synchronized (caches) {
				cache = caches.remove(name);
			}
		}

		return cache;
	}

	/**
	 * Returns a read-only snapshot, so later registrations do not show up in it.
	 */
	public Collection<? extends Cache> getCaches() {
		synchronized (caches) {
			if (caches.size() > 0) {
				return Collections.unmodifiableList(new ArrayList<Cache>(caches.values()));
			}
		}

		return Collections.emptyList();
	}

	public void setCaches(Collection<? extends Cache> caches) {
		if (caches != null && caches.size() > 0) {
			for (final Cache cache : caches) {
				register(cache);
			}
		}
	}

	/**
	 * Null Ehcaches and those without a name are skipped; the others are each wrapped and
	 * registered.
	 */
	public void setEhcaches(Collection<? extends Ehcache> ehcaches) {
		if (ehcaches != null && ehcaches.size() > 0) {
			for (final Ehcache ehcache : ehcaches) {
				if (ehcache != null && ehcache.getName() != null) {
					register(new EhCacheWrapper(ehcache));
				}
			}
		}
	}

	/**
	 * Looks in the registry first, then the MyBatis configuration by namespace id, then wraps the
	 * CacheManager's Ehcache of that name; errors from the last two are logged as warnings. Caches
	 * found by the fallbacks are not added to the registry. A null name or no match gives null.
	 */
	public Cache getCache(String name) {
		Cache cache = null;
		if (name != null) {
			synchronized (caches) {
				cache = caches.get(name);
			}
			if (cache == null && sqlSessionFactory != null) {
				try {
					cache = sqlSessionFactory.getConfiguration().getCache(name);
				} catch (Throwable ex) {
					logger.warn("Cache '" + name + "' not found: " + ex.getMessage());
				}
			}
			if (cache == null && cacheManager != null) {
				try {
					final Ehcache ehcache = cacheManager.getEhcache(name);
					if (ehcache != null) {
						cache = new EhCacheWrapper(ehcache);
					}
				} catch (Throwable ex) {
					logger.warn("Cache '" + name + "' not found: " + ex.getMessage());
				}
			}
			if (cache != null) {
				// Callers always receive the object returned by
				// TransactionalCacheController.getController, never the raw cache found above.
				cache = TransactionalCacheController.getController(cache, true);
			}
		}

		return cache;
	}

	/**
	 * Each mapped name goes through getCache, so caches not registered here can still be cleared
	 * through MyBatis or the CacheManager; names found nowhere are skipped silently.
	 */
	public void clearCachesUponExecution(String statement) {
		if (statement != null) {
			final Set<String> cachesToClear = clearOnExecute.get(statement);
			if (cachesToClear != null && cachesToClear.size() > 0) {
				for (final String name : cachesToClear) {
					final Cache cache = getCache(name);
					if (cache != null) {
						cache.clear();
						if (logger.isDebugEnabled()) {
							logger.debug("Cleared '" + name + "' upon '" + statement + "'");
						}
					}
				}
			}
		}
	}

	/**
	 * Only registered caches are cleared, each through its controller, with the registry lock held
	 * throughout.
	 */
	public void clearAllCaches() {
		logger.debug("clearAllCaches()");
		synchronized (caches) {
			for (final Cache cache : caches.values()) {
				TransactionalCacheController.getController(cache, true).clear();
			}
		}
	}
}
