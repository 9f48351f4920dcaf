/*
 * Extends the iBatis LRU cache controller so that, inside an active Spring transaction
 * synchronization, puts, removes and flushes go to a per-transaction session cache bound under the
 * cache model id plus "_cache". Reads check the session first and fall back to the shared LRU
 * cache unless the key was removed or the session flushed. When the transaction ends,
 * afterCompletion copies the session's changes into the shared cache only on commit, then clears
 * and unbinds the session. With no active synchronization or a null model, every call goes
 * straight to the shared cache.
 */
package com.oblavel.codebeamer.persistence.util.ibatis;

import com.ibatis.sqlmap.engine.cache.CacheModel;
import com.ibatis.sqlmap.engine.cache.lru.LruCacheController;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * SynchronizedCacheController, an LRU cache controller with a session cache. Contents of the session cache
 * are stored per transaction and synchronized into the shared cache at commit time.
 *
 */
public class SynchronizedCacheController extends LruCacheController {
	public static final Logger logger = Logger.getLogger(SynchronizedCacheController.class);

	public static final String RESOURCE_KEY_SUFFIX = "_cache";

	/**
	 * Holds pending puts in cache, pending removals in a lazily created removed set, and a flushed
	 * flag meaning the whole shared cache must be flushed at commit.
	 */
	public class SynchronizedSessionCache extends TransactionSynchronizationAdapter {
		private CacheModel model;
		private Map<Object, Object> cache;
		private Set<Object> removed;
		private boolean flushed;

		public SynchronizedSessionCache(CacheModel model) {
			this.model = model;
			cache = new HashMap<Object, Object>();
		}

		public Object put(Object key, Object value) {
			// A later put cancels an earlier removal of the same key, so removed holds only keys
			// whose latest session action was a remove.
			if (removed != null) {
				removed.remove(key);
			}
			return cache.put(key, value);
		}

		public Object get(Object key) {
			return cache.get(key);
		}

		public Object remove(Object key) {
			// After a flush, removals are not recorded, because commit flushes the shared cache
			// and getObject stops reading it.
			if (!flushed) {
				if (removed == null) {
					removed = new HashSet<Object>();
				}
				removed.add(key);
			}

			return cache.remove(key);
		}

		public void clear() {
			cache.clear();
			flushed = true;
			if (removed != null) {
				removed.clear();
				removed = null;
			}
		}

		public boolean isFlushed() {
			return flushed;
		}

		public boolean isRemoved(Object key) {
			return removed != null && removed.contains(key);
		}

		public Set<Object> getRemoved() {
			return removed != null ? removed : Collections.<Object> emptySet();
		}

		public Set<Map.Entry<Object, Object>> entrySet() {
			return cache.entrySet();
		}

		public CacheModel getModel() {
			return model;
		}

		@Override
		public void afterCompletion(int status) {
			try {
				// Any status other than committed, such as a rollback, discards the session
				// changes without touching the shared cache.
				if (status == STATUS_COMMITTED) {
					commit(this);
				}
			} catch (Throwable ex) {
				// The failure is logged instead of rethrown so the finally block still clears and
				// unbinds the session.
				logger.warn(model.getId() + " - afterCompletion(" + status + ") failed", ex);
			} finally {
				clear();
				// Unbinding lets the next transaction on this thread get a fresh session from
				// getSession.
				TransactionSynchronizationManager.unbindResourceIfPossible(model.getId() + RESOURCE_KEY_SUFFIX);
			}
		}
	}

	protected SynchronizedSessionCache getSession(CacheModel cacheModel) {
		SynchronizedSessionCache session = null;

		if (cacheModel != null && TransactionSynchronizationManager.isSynchronizationActive()) {
			String cacheId = cacheModel.getId() + RESOURCE_KEY_SUFFIX;
			Object resource = TransactionSynchronizationManager.getResource(cacheId);
			// The first call in a transaction creates, binds and registers the session; later
			// calls with the same model find the bound one.
			if (resource instanceof SynchronizedSessionCache) {
				session = (SynchronizedSessionCache)resource;
			} else {
				session = new SynchronizedSessionCache(cacheModel);
				TransactionSynchronizationManager.bindResource(cacheId, session);
				TransactionSynchronizationManager.registerSynchronization(session);
			}
		}

		return session;
	}

	@Override
	public void putObject(CacheModel cacheModel, Object key, Object value) {
		// Null keys are ignored, and removeObject and getObject return null for them.
		if (key != null) {
			SynchronizedSessionCache session = getSession(cacheModel);
			if (session != null) {
				session.put(key, value);
			} else {
				super.putObject(cacheModel, key, value);
			}
		}
	}

	@Override
	public Object removeObject(CacheModel cacheModel, Object key) {
		Object result = null;
		if (key != null) {
			SynchronizedSessionCache session = getSession(cacheModel);
			if (session != null) {
				result = session.remove(key);
			} else {
				result = super.removeObject(cacheModel, key);
			}
		}
		return result;
	}

	@Override
	public Object getObject(CacheModel cacheModel, Object key) {
		Object result = null;
		if (key != null) {
			SynchronizedSessionCache session = getSession(cacheModel);
			if (session != null) {
				result = session.get(key);

				// Example: the shared cache holds k mapped to A and the transaction calls
				// removeObject(k); the session now lacks k and lists it as removed, so this
				// returns null instead of A.
				if (result == null && !session.isFlushed() && !session.isRemoved(key)) {
					result = super.getObject(cacheModel, key);
				}
			} else {
				result = super.getObject(cacheModel, key);
			}
		}
		return result;
	}

	@Override
	public void flush(CacheModel cacheModel) {
		SynchronizedSessionCache session = getSession(cacheModel);
		if (session != null) {
			session.clear();
		} else {
			super.flush(cacheModel);
		}
	}

	/**
	 * Synchronized on the controller so commits from concurrent transactions apply their
	 * shared-cache updates one at a time.
	 */
	protected synchronized void commit(SynchronizedSessionCache session) {
		if (session.isFlushed()) {
			// A flushed session flushes the whole shared cache instead of replaying its removals
			// and puts.
			super.flush(session.getModel());
		} else {
			for (Object key : session.getRemoved()) {
				super.removeObject(session.getModel(), key);
			}
			for (Map.Entry<Object, Object> entry : session.entrySet()) {
				super.putObject(session.getModel(), entry.getKey(), entry.getValue());
			}
		}
	}

}
