/*
 * Serves as the base for MyBatis DAOs built on Spring's SqlSessionDaoSupport, wrapping
 * mapped-statement calls with logging, timing and cache invalidation. Write helpers run a
 * statement and then ask DaoCacheSupport to clear the caches tied to that statement id. Read
 * helpers log parameters, time the query against a slow-query threshold, and page either through a
 * provider-built LIMIT string or MyBatis RowBounds. Batch helpers open their own BATCH session,
 * flush in chunks and report failed row indexes so batchAll can resume after them. Cached reads
 * combine the configured Cache with per-key locking, including a static lock map shared by every
 * DAO instance.
 */
package com.oblavel.codebeamer.persistence.dao;

import com.google.common.base.Function;
import com.oblavel.codebeamer.persistence.dao.impl.DaoCacheSupport;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.rdbms.UnsupportedRdbmsFeatureException;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.persistence.util.ibatis.BatchExecutorExceptionWithFailedRows;
import com.oblavel.codebeamer.persistence.util.ibatis.EhCacheWrapper;
import com.oblavel.codebeamer.persistence.util.ibatis.TransactionalCacheController;

import java.sql.BatchUpdateException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.sf.ehcache.Ehcache;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.BatchExecutorException;
import org.apache.ibatis.executor.BatchResult;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;
import org.mybatis.spring.support.SqlSessionDaoSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

public abstract class AbstractDao extends SqlSessionDaoSupport {

	private static final Logger logger = Logger.getLogger(AbstractDao.class);

	/**
	 * Separate logger category so slow-query messages can be routed apart from the per-DAO log.
	 */
	private static final Logger performanceLogger = Logger.getLogger("com.oblavel.codebeamer.persistence.dao.SlowQueries");

	/**
	 * Holds one ReentrantLock per CacheKey currently being built, shared across all subclasses;
	 * every access synchronizes on this map.
	 */
	private static final Map<CacheKey, ReentrantLock> cacheKeyLock = new HashMap<CacheKey, ReentrantLock>();

	/**
	 * INSERT, UPDATE and DELETE select which SqlSession call batch() makes for each item.
	 */
	public static final int INSERT = 1;

	public static final int UPDATE = 2;

	public static final int DELETE = 3;

	/**
	 * Maximum milliseconds lockCacheKey waits for another thread's key lock before giving up.
	 */
	public static final long KEY_LOCK_DEADLINE = 30000l;

	/**
	 * NumberUtils.toInt falls back to 3000 ms when the system property is missing or not a number.
	 */
	public static int slowQueryInMs = NumberUtils.toInt(System.getProperty("CB-SLOW-QUERY-IV"), 3 * 1000);

	/**
	 * Optional global hook that receives each slow-query message after it has been logged.
	 */
	public static Function<String, Void> onSlowQuery = null;

	@Autowired(required = true)
	private DaoCacheSupport daoCacheSupport;

	@Autowired(required = true)
	private TransactionSupport transactionSupport;

	/**
	 * Raw cache, either injected directly or an EhCacheWrapper; callers get it through getCache().
	 */
	private Cache cache;

	/**
	 * Pairs an item from a batch with the BatchUpdateException raised by the chunk it failed in.
	 */
	public static class ItemBatchUpdateException<T> {
		private T item;
		private BatchUpdateException exception;

		public ItemBatchUpdateException(T item, BatchUpdateException exception) {
			this.item = item;
			this.exception = exception;
		}

		public T getItem() {
			return item;
		}

		public BatchUpdateException getException() {
			return exception;
		}

		/**
		 * Identity rests on the item alone, so two wrappers holding the same item but different
		 * exceptions are equal.
		 */
		@Override
		public int hashCode() {
			return item != null ? item.hashCode() : 0;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (obj instanceof ItemBatchUpdateException) {
				ItemBatchUpdateException<?> other = (ItemBatchUpdateException<?>) obj;
				return item == null ? other.getItem() == null : item.equals(other.getItem());
			}
			// A wrapper also compares equal to its bare item, which lets callers look up failures
			// by item.
			return item == null ? obj == null : item.equals(obj);
		}

		@Override
		public String toString() {
			return String.valueOf(item) + ": " + String.valueOf(exception);
		}

		/**
		 * Maps the failed row indexes of a batch exception back to items of the list, all sharing
		 * the one BatchUpdateException; null or empty input gives an immutable empty list.
		 */
		public static <T> List<ItemBatchUpdateException<T>> getItemExceptions(List<T> list, BatchExecutorExceptionWithFailedRows exception) {
			List<ItemBatchUpdateException<T>> result = Collections.<ItemBatchUpdateException<T>> emptyList();
			if (list != null && list.size() > 0 && exception != null) {
				int[] failedIdx = exception.getFailedIdx();
				if (failedIdx != null && failedIdx.length > 0) {
					result = new ArrayList<ItemBatchUpdateException<T>>(failedIdx.length);
					for (int i : failedIdx) {
						// Indexes past the end of the list are dropped rather than raising
						// IndexOutOfBoundsException.
						if (i < list.size()) {
							result.add(new ItemBatchUpdateException<T>(list.get(i), exception.getBatchUpdateException()));
						}
					}
				}
			}
			return result;
		}

		/**
		 * Unwraps the items in iteration order, skipping null wrappers; returns an immutable empty
		 * list for null or empty input.
		 */
		public static <T> List<T> getItems(Collection<? extends ItemBatchUpdateException<T>> itemExceptions) {
			List<T> result = Collections.emptyList();
			if (itemExceptions != null && itemExceptions.size() > 0) {
				result = new ArrayList<T>(itemExceptions.size());
				for (ItemBatchUpdateException<T> itemException : itemExceptions) {
					if (itemException != null) {
						result.add(itemException.getItem());
					}
				}
			}
			return result;
		}
	}

	public AbstractDao() {
	}

	public DaoCacheSupport getDaoCacheSupport() {
		return daoCacheSupport;
	}

	public void setDaoCacheSupport(DaoCacheSupport daoCacheSupport) {
		this.daoCacheSupport = daoCacheSupport;
	}

	public void setTransactionSupport(TransactionSupport transactionSupport) {
		this.transactionSupport = transactionSupport;
	}

	public TransactionSupport getTransactionSupport() {
		return transactionSupport;
	}

	public DatabaseProvider getDatabaseProvider() {
		return DatabaseProviderFactory.getProvider();
	}

	protected String getInClause(String column, Collection<?> values) {
		return getDatabaseProvider().getInClause(column, values, false);
	}

	protected String getInStringClause(String column, Collection<String> values) {
		return getDatabaseProvider().getInClause(column, values, true);
	}

	protected List<String> getInClauses(String column, Collection<?> values) {
		return getDatabaseProvider().getInClauses(column, values, false);
	}

	protected List<String> getInStringClauses(String column, Collection<String> values) {
		return getDatabaseProvider().getInClauses(column, values, true);
	}

	/**
	 * Returns the TransactionalCacheController for the configured cache, or null when no cache is
	 * set, which makes findCachedList query directly.
	 */
	public Cache getCache() {
		return cache != null ? TransactionalCacheController.getController(cache, true) : null;
	}

	public void setCache(Cache cache) {
		this.cache = cache;
	}

	/**
	 * Wraps the Ehcache so it can be used as a MyBatis Cache; getEhcache can later unwrap it to
	 * reach key-level locks.
	 */
	public void setEhcache(Ehcache ehcache) {
		this.cache = ehcache != null ? new EhCacheWrapper(ehcache) : null;
	}

	/**
	 * Yields null when the cache was set through setCache with a non-wrapper, which sends
	 * findCachedList down its ReadWriteLock path.
	 */
	public Ehcache getEhcache() {
		return cache instanceof EhCacheWrapper ? ((EhCacheWrapper) cache).getEhcache() : null;
	}

	/**
	 * Runs after Spring has injected the fields, so daoCacheSupport is available to register this
	 * DAO's cache.
	 */
	@Override
	protected void initDao() throws Exception {
		super.initDao();
		daoCacheSupport.register(cache);
	}

	protected final void clearCachesUponExecution(String statement) {
		daoCacheSupport.clearCachesUponExecution(statement);
	}

	/**
	 * Clears both the registered caches and the SqlSession's local cache, so no stale rows survive
	 * in either layer.
	 */
	protected final void clearAllCaches() {
		daoCacheSupport.clearAllCaches();
		getSqlSession().clearCache();
	}

	protected int create(String sqlId, Object dto) {
		getLogger().info(sqlId);
		int result = getSqlSession().insert(sqlId, dto);
		clearCachesUponExecution(sqlId);
		return result;
	}

	protected int execute(String sqlId, Object parameters) {
		logQueryParameters(sqlId, parameters);
		int result = getSqlSession().update(sqlId, parameters);
		clearCachesUponExecution(sqlId);
		return result;
	}

	protected int update(String sqlId, IdentifiableDto dto) {
		getLogger().info(sqlId + " id: " + dto.getId());
		int result = getSqlSession().update(sqlId, dto);
		clearCachesUponExecution(sqlId);
		return result;
	}

	/**
	 * Null or empty ids return 0 without touching the database.
	 */
	protected int updateByIds(String sqlId, Collection<?> ids) {
		if (ids != null && ids.size() > 0) {
			ids = PersistenceUtils.grabIds(ids);
			// A Collection is not an IdentifiableDto, so this resolves to the update(String,
			// Object) overload.
			return update(sqlId, ids);
		}
		return 0;
	}

	protected int update(String sqlId, Object parameterObject) {
		getLogger().info(sqlId + " parameter: " + parameterObject);
		int result = getSqlSession().update(sqlId, parameterObject);
		clearCachesUponExecution(sqlId);
		return result;
	}

	protected int delete(String sqlId, Object id) {
		getLogger().info(sqlId + " id: " + id);
		int result = getSqlSession().delete(sqlId, id);
		clearCachesUponExecution(sqlId);
		return result;
	}

	/**
	 * Runs the id-keyed statement through SqlSession.update, not delete, and returns the affected
	 * row count.
	 */
	protected int remove(String sqlId, Integer id) {
		getLogger().info(sqlId + " id: " + id);
		int result = getSqlSession().update(sqlId, id);
		clearCachesUponExecution(sqlId);
		return result;
	}

	/**
	 * Uses a chunk size of 100 statements per flush.
	 */
	protected int batch(final int batchType, final String sqlId, final Collection<?> list) {
		return batch(batchType, 100, sqlId, list);
	}

	/**
	 * Runs the chunked batch inside a transaction from TransactionSupport; a null or empty list
	 * returns 0 without opening one.
	 */
	protected int batch(final int batchType, final int batchSize, final String sqlId, final Collection<?> list) {
		int result = 0;
		if (list != null && list.size() > 0) {
			result = doInTransaction(new TransactionCallback<Integer>() {
				@Override
				public Integer doInTransaction(TransactionStatus transaction) throws Exception {
					return batch(transaction, batchType, batchSize, sqlId, list);
				}
			});
		}
		return result;
	}

	/**
	 * Queues one statement per item and flushes them in chunks, returning the summed row counts; a
	 * failing flush throws BatchExecutorExceptionWithFailedRows carrying where to resume and which
	 * rows failed.
	 */
	protected int batch(TransactionStatus transaction, int batchType, int batchSize, String sqlId, Collection<?> list) {
		int result = 0;
		if (list != null && list.size() > 0) {
			// A separate BATCH-executor session is needed because the default session executes
			// each statement immediately; it is closed in finally even when a flush fails.
			SqlSession batchSession = daoCacheSupport.getSqlSessionFactory().openSession(ExecutorType.BATCH);
			getLogger().info(sqlId + " batch for " + list.size() + " items");
			try {
				int pos = 0;
				int cnt = 0;
				int off = 0;
				int last = list.size() - 1;
				for (Iterator<?> it = list.iterator(); it.hasNext();) {
					Object item = it.next();
					if (batchType == INSERT) {
						batchSession.insert(sqlId, item);
						cnt++;
					} else if (batchType == DELETE) {
						batchSession.delete(sqlId, item);
						cnt++;
					} else if (batchType == UPDATE) {
						batchSession.update(sqlId, item);
						cnt++;
					}

					// With batchSize 100 and 250 items, flushes happen at pos 100 (101 items,
					// positions 0 through 100), pos 200 (100 items) and pos 249 (49 items).
					if (pos == last || (pos >= batchSize && pos % batchSize == 0)) {
						try {
							List<BatchResult> results = batchSession.flushStatements();
							int rows = getDatabaseProvider().getBatchCount(results);
							// When the provider reports Statement.SUCCESS_NO_INFO the driver gave
							// no row counts, so the number of statements queued in this chunk is
							// counted instead.
							result += (rows == Statement.SUCCESS_NO_INFO) ? cnt : rows;
						} catch (BatchExecutorException ex) {
							BatchUpdateException cause = ex.getBatchUpdateException();
							int[] counts = cause.getUpdateCounts();
							int[] failIdx = getDatabaseProvider().getFailedRows(cause, cnt, off);
							// Resume index example: off 101, cnt 100 and 5 update counts give 101
							// + 6 = 107, skipping the row at 106 that stopped the driver; without
							// counts only one row past off is treated as processed.
							int nextIdx = off + (counts != null ? (counts.length < cnt ? counts.length + 1 : cnt) : 1);
							throw new BatchExecutorExceptionWithFailedRows(ex, nextIdx, failIdx);
						}
						off += cnt;
						// After the final flush cnt is kept rather than reset, so the last chunk's
						// size stays in cnt.
						cnt = pos < last ? 0 : cnt;
					}
					pos++;
				}
			} finally {
				batchSession.close();
			}

			// Reached only when every flush succeeded, because a failed flush throws out of the
			// loop before this line.
			clearCachesUponExecution(sqlId);
		}
		return result;
	}

	/**
	 * Repeats batch() on the unprocessed tail after each failure, collecting the failed items
	 * instead of aborting; other exceptions still propagate.
	 */
	protected <T> List<ItemBatchUpdateException<T>> batchAll(TransactionStatus transaction, int batchType, int batchSize, String sqlId, List<T> list) {
		List<ItemBatchUpdateException<T>> result = Collections.<ItemBatchUpdateException<T>> emptyList();
		if (list != null && list.size() > 0) {
			boolean repeat;
			do {
				repeat = false;
				try {
					batch(transaction, batchType, batchSize, sqlId, list);
				} catch (BatchExecutorExceptionWithFailedRows ex) {
					int processed = ex.getProcessed();
					int[] failedIdx = ex.getFailedIdx();
					if (failedIdx != null && failedIdx.length > 0) {
						if (result.isEmpty()) {
							result = new ArrayList<ItemBatchUpdateException<T>>(failedIdx.length);
						}
						for (int i : failedIdx) {
							// Failed indexes are looked up in the current list, which after a
							// retry is the shortened sublist.
							result.add(new ItemBatchUpdateException<T>(list.get(i), ex.getBatchUpdateException()));
						}
					}
					if (processed < list.size()) {
						// Retries from the resume index; when processed reaches the list size the
						// loop ends.
						list = list.subList(processed, list.size());
						repeat = true;
					}
				}
			} while (repeat);
		}
		return result;
	}

	protected <T> T findObject(String sqlId) {
		return findObject(sqlId, null);
	}

	protected <T> T findObject(String sqlId, Object parameters) {
		logQueryParameters(sqlId, parameters);
		long beginTime = System.currentTimeMillis();
		T result = getSqlSession().selectOne(sqlId, parameters);
		long endTime = System.currentTimeMillis();
		logIfQueryIsSlow(endTime - beginTime, sqlId, parameters, null);
		return result;
	}

	/**
	 * Only queries slower than slowQueryInMs are reported; the row count appears only when a
	 * result collection is passed.
	 */
	protected void logIfQueryIsSlow(long time, String sqlId, Object parameters, Collection result) {
		if (time > slowQueryInMs) {
			NumberFormat fmt = NumberFormat.getInstance();
			String msg = sqlId + " took " + fmt.format(time) + " ms. fetched " + ((result != null) ? fmt.format(result.size()) + " rows," : "") + ", parameters: " + parameters;
			performanceLogger.info(msg);
			if (onSlowQuery != null) {
				onSlowQuery.apply(msg);
			}
		}
	}

	/**
	 * Fetches at most the first 100 rows and returns the first one or null; params must be a
	 * non-null mutable map because paging adds a LIMIT entry.
	 */
	protected <T> T findFirstObject(String sqlId, Map<String, Object> params) {
		List<T> values = findList(sqlId, params, 0, 100);
		return values.isEmpty() ? null : values.get(0);
	}

	protected <T> List<T> findList(String sqlId) {
		return findList(sqlId, null);
	}

	protected <T> List<T> findList(String sqlId, Map<String, Object> parameters) {
		return findList(sqlId, parameters, 0, -1);
	}

	/**
	 * A pageSize of zero or less disables paging and uses RowBounds.DEFAULT.
	 */
	protected <T> List<T> findList(String sqlId, Map<String, Object> parameters, int page, int pageSize) {
		RowBounds rowBounds = RowBounds.DEFAULT;
		if (pageSize > 0) {
			// parameters has to be non-null
			try {
				String limit = getDatabaseProvider().getQueryLimitString(page, pageSize);
				parameters.put("LIMIT", limit);
			} catch (UnsupportedRdbmsFeatureException e) {
				// Fallback paging in memory: page 2 with pageSize 50 gives offset 100 and limit
				// 50, and a negative page is treated as 0.
				rowBounds = new RowBounds(Math.max(0, page) * pageSize, pageSize);
			}
		}

		logQueryParameters(sqlId, parameters);
		long beginTime = System.currentTimeMillis();
		List<T> result = getSqlSession().selectList(sqlId, parameters, rowBounds);
		long endTime = System.currentTimeMillis();
		logIfQueryIsSlow(endTime - beginTime, sqlId, parameters, result);
		// Throws when the result holds more rows than the RowBounds limit allows.
		if (rowBounds != null && result.size() > rowBounds.getLimit()) {
			throw new RuntimeException("Too many results; " + result.size() + " were fetched intead of " + rowBounds.getLimit());
		}
		if (getLogger().isTraceEnabled()) {
			getLogger().trace(sqlId + " fetched " + result.size() + " records");
		}
		return result;
	}

	/**
	 * Returns the cached list for the statement and parameters, running findList and storing its
	 * result on a miss; without a cache it simply queries.
	 */
	protected <T> List<T> findCachedList(String query, Map<String, Object> params) {
		List<T> result = null;

		Cache controller = getCache();
		if (controller != null) {
			CacheKey key = getCacheKey(query, params);
			Ehcache ehcache = getEhcache();
			if (ehcache != null) {
				ehcache.acquireReadLockOnKey(key);
				try {
					result = (List<T>) controller.getObject(key);
				} finally {
					ehcache.releaseReadLockOnKey(key);
				}
				// Re-reading under the write lock lets only the first waiting thread run the
				// query; the others find its stored list.
				if (result == null) {
					ehcache.acquireWriteLockOnKey(key);
					try {
						if ((result = (List<T>) controller.getObject(key)) == null) {
							controller.putObject(key, result = findList(query, params));
						}
					} finally {
						ehcache.releaseWriteLockOnKey(key);
					}
				}
			} else {
				// Without Ehcache, the same double check uses the cache's own ReadWriteLock, which
				// blocks all keys while one query runs.
				Lock read = controller.getReadWriteLock().readLock();
				read.lock();
				try {
					result = (List<T>) controller.getObject(key);
				} finally {
					read.unlock();
				}
				if (result == null) {
					Lock write = controller.getReadWriteLock().writeLock();
					write.lock();
					try {
						if ((result = (List<T>) controller.getObject(key)) == null) {
							controller.putObject(key, result = findList(query, params));
						}
					} finally {
						write.unlock();
					}
				}
			}
		} else {
			result = findList(query, params);
		}

		return result;
	}

	protected <T extends IdentifiableDto> T findDtoById(String sqlId, Integer id) {
		getLogger().info(sqlId + " id: " + id);
		return getSqlSession().selectOne(sqlId, id);
	}

	protected <T> List<T> findListById(String sqlId, Integer id) {
		getLogger().info(sqlId + " id: " + id);
		List<T> result = getSqlSession().selectList(sqlId, id);
		if (getLogger().isTraceEnabled()) {
			getLogger().trace(sqlId + " fetched " + result.size() + " records");
		}
		return result;
	}

	protected <T> List<T> findListByIds(final String sqlId, Collection<?> ids) {
		ids = PersistenceUtils.grabIds(ids);
		if (ids == null || ids.isEmpty()) {
			return Collections.<T> emptyList();
		}
		getLogger().info(sqlId + " ids: " + ids);
		List<T> result = getSqlSession().selectList(sqlId, ids);
		if (getLogger().isTraceEnabled()) {
			getLogger().trace(sqlId + " fetched " + result.size() + " records");
		}
		return result;
	}

	protected <T extends IdentifiableDto> T findDtoByCriteria(String sqlId, Criteria criteria) {
		getLogger().info(sqlId + " <" + criteria + ">");
		return getSqlSession().selectOne(sqlId, criteria);
	}

	protected <T> List<T> findListByCriteria(String sqlId, Criteria criteria) {
		getLogger().info(sqlId + " <" + criteria + ">");
		List<T> result = getSqlSession().selectList(sqlId, criteria);
		if (getLogger().isTraceEnabled()) {
			getLogger().trace(sqlId + " fetched " + result.size() + " records");
		}
		return result;
	}

	/**
	 * Builds the key from the statement id and, if present, the parameter object, so equal
	 * parameters share an entry.
	 */
	protected CacheKey getCacheKey(String sqlId, Object parameters) {
		CacheKey cacheKey = new CacheKey();
		cacheKey.update(sqlId);
		if (parameters != null) {
			cacheKey.update(parameters);
		}
		return cacheKey;
	}

	/**
	 * Returns the held per-key lock, or null when cacheKey is null or the lock could not be taken
	 * within KEY_LOCK_DEADLINE.
	 */
	protected ReentrantLock lockCacheKey(CacheKey cacheKey) {
		ReentrantLock lock = null;
		boolean locked = false;
		if (cacheKey != null) {
			synchronized (cacheKeyLock) {
				// The first caller for a key creates and locks the lock while holding the map
				// monitor, so no other thread can take it first.
				if ((lock = cacheKeyLock.get(cacheKey)) == null) {
					cacheKeyLock.put(cacheKey, lock = new ReentrantLock());
					lock.lock();
					locked = true;
				}
			}
			if (!locked) {
				long deadline = System.currentTimeMillis() + KEY_LOCK_DEADLINE;
				boolean interrupted;
				do {
					interrupted = false;
					try {
						// An interrupt only retries with the remaining time until the deadline
						// passes.
						locked = lock.tryLock(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
					} catch (InterruptedException ex) {
						interrupted = true;
					}
				} while (interrupted && System.currentTimeMillis() < deadline);

				if (!locked) {
					getLogger().warn(new StringBuilder()
						.append("Could not acquire cacheKey lock for [").append(cacheKey).append("] within ").append(KEY_LOCK_DEADLINE / 1000l).append("s. ")
						.toString());
				}
			}
		}
		return locked ? lock : null;
	}

	/**
	 * Releases the lock and, when no thread holds or awaits it, removes the map entry so the map
	 * does not keep a lock per key ever used.
	 */
	protected void unlockCacheKey(CacheKey cacheKey, ReentrantLock lock) {
		if (cacheKey != null && lock != null) {
			try {
				// unlock throws when the current thread does not hold the lock; that is logged and
				// cleanup still runs.
				lock.unlock();
			} catch (Throwable ex) {
				getLogger().error("Exception during unlockCacheKey(" + cacheKey + ")", ex);
			}
			synchronized (cacheKeyLock) {
				ReentrantLock cached = cacheKeyLock.get(cacheKey);
				// The entry is removed only if it is still this exact lock, not one created later
				// for the same key.
				if (lock == cached) {
					try {
						if (!lock.isLocked() && !lock.hasQueuedThreads()) {
							cacheKeyLock.remove(cacheKey);
						}
					} catch (Throwable ex) {
						getLogger().warn("unlockCacheKey(" + cacheKey + "): isLocked() failed", ex);
						cacheKeyLock.remove(cacheKey);
					}
				} else if (getLogger().isDebugEnabled()) {
					getLogger().debug("unlockCacheKey(" + cacheKey + "): Lock not in cache");
				}
			}
		}
	}

	/**
	 * Returns the cached object for the key or builds and stores it via the builder; null
	 * controller or key returns null, and a null builder just reads.
	 */
	protected <T> T getOrBuildCacheEntry(Cache controller, CacheKey cacheKey, CacheEntryBuilder<T> builder) {
		T result = null;
		if (controller != null && cacheKey != null) {
			result = (T) controller.getObject(cacheKey);
			if (result == null && builder != null) {
				// A TransactionalCacheController entry is built without the key lock, so
				// concurrent callers may each build it.
				if (controller instanceof TransactionalCacheController) {
					controller.putObject(cacheKey, result = builder.build());
					if (builder instanceof TwoPhaseCacheEntryBuilder) {
						((TwoPhaseCacheEntryBuilder<T>) builder).finish(result);
					}
				} else {
					// If the lock timed out, locked is null and the entry is still built;
					// unlockCacheKey ignores the null.
					ReentrantLock locked = lockCacheKey(cacheKey);
					try {
						if ((result = (T) controller.getObject(cacheKey)) == null) {
							controller.putObject(cacheKey, result = builder.build());
							// finish runs after the entry is already in the cache, still under the
							// key lock.
							if (builder instanceof TwoPhaseCacheEntryBuilder) {
								((TwoPhaseCacheEntryBuilder<T>) builder).finish(result);
							}
						}
					} finally {
						unlockCacheKey(cacheKey, locked);
					}
				}
			}
		}
		return result;
	}

	protected Logger getLogger() {
		return logger;
	}

	public <T> T doInTransaction(TransactionCallback<T> action)  {
		return transactionSupport.doInTransaction(action);
	}

	public <T> T doInTransaction(boolean nested, int repeatOnDeadlock, TransactionCallback<T> action) {
		return transactionSupport.doInTransaction(nested, repeatOnDeadlock, action);
	}

	public void logQueryParameters(String sqlId, Object parameters) {
		if (getLogger().isInfoEnabled()) {
			if (parameters == null) {
				getLogger().info(sqlId + " without parameters");
			} else {
				getLogger().info(sqlId + " parameters: " + parameters);
			}
		}
	}

	/**
	 * Supplies the value stored by getOrBuildCacheEntry on a cache miss.
	 */
	public static interface CacheEntryBuilder<T> {

		public T build();
	}

	/**
	 * Adds a second step that getOrBuildCacheEntry calls with the built value once it has been put
	 * in the cache.
	 */
	public static interface TwoPhaseCacheEntryBuilder<T> extends CacheEntryBuilder<T> {

		public void finish(T result);
	}

	/**
	 * ID list padded with NULL_ID (-1) entries up to a fixed length.
	 */
	protected static class ExtendedList extends ArrayList<Integer> {

		public static final Integer NULL_ID = -1;

		/**
		 * A longer input list is kept whole, not truncated; [3, 7] with maxSize 4 becomes [3, 7,
		 * -1, -1].
		 */
		public ExtendedList(List<Integer> list, int maxSize) {
			super(maxSize);
			if (list != null) {
				addAll(list);
			}
			while (size() < maxSize) {
				add(NULL_ID);
			}
		}

		@Override
		public String toString() {
			// Omits trailing NULL_ID padding, so [3, 7, -1, -1] prints as "[3, 7]".
			int sizeWithoutNullsAtEnd = size();
			while (sizeWithoutNullsAtEnd > 0 && NULL_ID.equals(get(sizeWithoutNullsAtEnd - 1))) {
				sizeWithoutNullsAtEnd--;
			}
			StringBuilder sb = new StringBuilder(sizeWithoutNullsAtEnd * 5);
			sb.append("[");
			for (int i = 0; i < sizeWithoutNullsAtEnd; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(get(i));
			}
			sb.append("]");
			return sb.toString();
		}
	}

	/**
	 * Extends an ID list with NULL_ID entries to be maxSize long
	 */
	public static List<Integer> extendIntegerList(List<Integer> list, int maxSize) {
		return new ExtendedList(list, maxSize);
	}
}
