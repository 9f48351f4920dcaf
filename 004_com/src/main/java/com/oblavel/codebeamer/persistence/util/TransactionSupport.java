package com.oblavel.codebeamer.persistence.util;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.SimpleTransactionStatus;

/**
 * The persistence transaction helper for iBATIS.
 */
public class TransactionSupport {
	
	private static final Logger log = Logger.getLogger(TransactionSupport.class);
	
	private DataAccessSupport dataAccessSupport;
	
	/** maximum number of repeats on deadlock **/
	private int repeatOnDeadlock;

	public TransactionSupport() {
		super();
	}

	public void setDataAccessSupport(DataAccessSupport dataAccessSupport) {
		this.dataAccessSupport = dataAccessSupport;
		// Only the mysql provider gets one deadlock retry by default. The other providers keep 0.
		if (dataAccessSupport != null && StringUtils.equals(dataAccessSupport.getDatabaseProvider().getName(), "mysql")) {
			repeatOnDeadlock = 1;
		}
	}

	protected SqlMapClient getSqlMapInstance() {
		return dataAccessSupport.getSqlMapInstance();
	}

	public <T> T doInTransaction(final TransactionCallback<T> callback) {
		return doInTransaction(getSqlMapInstance(), repeatOnDeadlock, callback);
	}

	public <T> T doInTransaction(final int repeatsOnDeadlock, final TransactionCallback<T> callback) {
		return doInTransaction(getSqlMapInstance(), repeatsOnDeadlock, callback);
	}

	/**
	 * Do statements in an iBATIS transaction.
	 * 
	 * @return result of the operation
	 */
	public static <T> T doInTransaction(SqlMapClient sqlMap, final TransactionCallback<T> callback) {
		return doInTransaction(sqlMap, 0, callback);
	}	

	/**
	 * Do statements in an iBATIS transaction.
	 * 
	 * @return result of the operation
	 * @throws PersistenceException if unrecoverable persistence failure happens.
	 */
	public static <T> T doInTransaction(SqlMapClient sqlMap, final int repeatOnDeadlock, final TransactionCallback<T> callback) {
		T result = null;
		
		if (sqlMap == null || callback == null) {
			return result;				// no transaction
		}

		Throwable inner = null;
		try {
			boolean retry = false;
			int repeats = repeatOnDeadlock;
			do {
				retry = false;
				sqlMap.startTransaction();
				final TransactionStatus status = getTransactionStatus(sqlMap);
				boolean rolledBack = false;
				try {
					result = callback.doInTransaction(sqlMap, status);
					// A callback that marks the status rollback-only causes a rollback instead of
					// a commit. No exception is raised, and the result is still returned.
					if (status.isRollbackOnly()) {
						rolledBack = true;
						rollbackTransaction(sqlMap);
					} else {
						sqlMap.commitTransaction();
					}
				} catch (Throwable ex) {
					// Only deadlocks are retried, while the retry budget lasts. Any other failure,
					// or the last deadlock, rolls back and is rethrown.
					if (DataAccessSupport.getInstance().deadlockOccured(ex) && repeats > 0) {
						--repeats;
						log.warn("Deadlock occured, waiting 5s before retrying transaction", ex);
						Thread.sleep(5000L);	// difficult to predict the cause, wait without trying to analyze the failure
						retry = true;
					} else {
						inner = ex;
						logTransactionError(ex);
						// Stops a failing rollback-only rollback from being rolled back a second
						// time.
						if (!rolledBack) {
							try {
								rollbackTransaction(sqlMap);
							} catch (Throwable iex) {
								log.error("rollbackTransaction() failed", iex);
							}
						}
						throw ex;
					}
				} finally {
					// Runs on every attempt, including retries, before the next startTransaction.
					sqlMap.endTransaction();
				}
			} while (retry);
		} catch (Throwable ex) {
			// If a later failure, such as in endTransaction, replaces the callback's exception,
			// the callback's exception is rethrown in preference.
			if (ex != inner) {
				log.error("iBATIS exception", ex);
				if (inner != null) {
					ex = inner;
				}
			}

		    if (ex instanceof Error) {
		      throw ((Error)ex);
		    }

		    if (ex instanceof RuntimeException) {
		      throw ((RuntimeException)ex);
		    }

		    // Checked exceptions are wrapped. Errors and runtime exceptions propagate unchanged.
		    throw new PersistenceException(ex);
		}
		return result;
	}

	/**
	 * If <code>th</code> or its cause is an instance of <code>exceptionClass</code> then throws it.
	 * 
	 * @param th throwable to cast and throw
	 * @param exceptionClass the class to cast <code>th</code>
	 * 
	 * @throws T if the <code>th</code> cast was successful; does nothing if
	 * <code>exceptionClass</code> is <code>null</code>
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Throwable> void throwIfCheckedException(final Throwable th, final Class<T> exceptionClass) throws T {
	    // Only the throwable and its direct cause are checked, not deeper causes.
	    if (exceptionClass == null) {
	    	return;
	    }

	    if (exceptionClass.isInstance(th)) {
	    	throw (T)exceptionClass.cast(th);
	    }

	    if (exceptionClass.isInstance(th.getCause())) {
	    	throw (T)exceptionClass.cast(th.getCause());
	    }
	}

	/**
	 * Logs only when an SQLException appears in the cause chain before any PersistenceException.
	 * The walk is capped at 50 levels to stop on cyclic chains.
	 */
	public static void logTransactionError(final Throwable th) {
		// log if the throwable is not a PersistenceException
		int i = 0;
		for (Throwable ex = th; ex != null && i < 50; ++i) {
			if (ex instanceof PersistenceException) {
				break;
			}
			
			if (ex instanceof SQLException) {
				log.error("doInTransaction() failed", th);
				break;
			}
			
			ex = ex.getCause();
		}
	}

	public static void reThrow(final Throwable th) throws RuntimeException {
	    if (th instanceof Error) {
	      throw (Error)th;
	    }

	    if (th instanceof RuntimeException) {
	      throw (RuntimeException)th;
	    }

	    throw new PersistenceException(th);
	}
	
	
	/**
	 * Only the wrapper provides a status that the callback can mark rollback-only. Other clients
	 * get a fresh SimpleTransactionStatus.
	 */
	private static TransactionStatus getTransactionStatus(SqlMapClient sqlMap) throws TransactionException {
		if (sqlMap instanceof SqlMapClientWrapper) {
			return ((SqlMapClientWrapper)sqlMap).getTransactionStatus();
		}
		return new SimpleTransactionStatus();
	}
	
	private static void rollbackTransaction(SqlMapClient sqlMap) throws SQLException {
		if (sqlMap instanceof SqlMapClientWrapper) {
			((SqlMapClientWrapper)sqlMap).rollbackTransaction();
		}
		// The session cache is cleared after every rollback, so it does not keep state from the
		// rolled-back transaction.
		SessionCache.reset();
	}


}
