package com.oblavel.codebeamer.persistence.util;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * This util class provides a simplified alternative API to Hibernate or Spring transaction
 * framework.  You may wrap SQL, Hibernate or Spring statements:
 * <br>
 * <pre>
 *
 * doInTransaction(new TransactionCallback<MyInteger>() {
 * 		@Override
 * 		public MyInteger doInTransaction(TransactionStatus status) {
 * 			HibernateTemplate hibernateTemplate = <your template bean>;
 * 			String sqlDeleteStatusWFs = "DELETE FROM wf_status where status_id = ?";
 * 			MyInteger affected = hibernateTemplate.bulkUpdate(sqlDeleteStatusWFs, new Object[] { statusId });
 * 			SqlUtil.updateStringarray("DELETE FROM wf_status_transition where status_id = ? OR nextstatus_id = ?", new Object[] {
 * 					statusId, statusId });
 * 			SqlUtil.updateIntegerarray("DELETE FROM trackerlayout_statusforfield where status_id = ?", new Object[] { statusId });
 * 			statusMap.remove(statusId);
 * 			return new MyInteger(affected);
 * 		}
 * 	});
 * </pre>
 */
public class TransactionSupport extends TransactionTemplate {

	private static final Logger log = Logger.getLogger(TransactionSupport.class);

	/**
	 * Per-thread stack of the statuses pushed by CallbackWrapper. The top is the innermost running
	 * transaction, which non-nested calls join instead of starting a new one.
	 */
	private static final ThreadLocal<Deque<TransactionStatus>> TransactionStack = new ThreadLocal<Deque<TransactionStatus>>() {
		@Override
		protected Deque<TransactionStatus> initialValue() {
			return new ArrayDeque<TransactionStatus>();
		}
	};

	public TransactionSupport() {
		super();
	}

	public TransactionSupport(final PlatformTransactionManager transactionManager, final TransactionDefinition transactionDefinition) {
		super(transactionManager, transactionDefinition);
	}

	public TransactionSupport(final PlatformTransactionManager transactionManager) {
		super(transactionManager);
	}

	// By default a deadlocked transaction is retried once on MySQL and not retried on other databases
	private int repeatOnDeadlock = DatabaseProviderFactory.isMySqlProvider() ? 1 : 0;

	/**
	 * The value is clamped to 0..3, so -1 becomes 0 and 10 becomes 3.
	 */
	public void setRepeatOnDeadlock(final int repeatOnDeadlock) {
		this.repeatOnDeadlock = Math.min(Math.max(0, repeatOnDeadlock), 3);
	}

	public int getRepeatOnDeadlock() {
		return repeatOnDeadlock;
	}

	/**
	 * @see org.springframework.transaction.support.TransactionTemplate#afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet() {
		// Forces nested propagation, overriding any propagation set through the injected
		// transaction definition.
		setPropagationBehavior(TransactionDefinition.PROPAGATION_NESTED);
		super.afterPropertiesSet();
	}

	/**
	 * @see org.springframework.transaction.support.TransactionTemplate#execute(org.springframework.transaction.support.TransactionCallback)
	 */
	public <T> T doInTransaction(final TransactionCallback<T> action) throws TransactionException {
		return doInTransaction(false, repeatOnDeadlock, action);
	}

	/**
	 * Runs the action in the transaction already active for the current thread, or in a new one.
	 * Checked exceptions of the action are rethrown wrapped into {@link TransactionAborted}.
	 *
	 * @param nested if <code>nested</code> is true, or there is no transaction active for the current thread,
	 * 				 then the action is launched under {@link TransactionTemplate}, otherwise it runs
	 * 				 in the active transaction.
	 * @param repeatsOnDeadlock number of times the action is retried if it failed because of a deadlock
	 * @param action the transaction body
	 * @return the result of the action, or null if there is no action
	 */
	@SuppressWarnings("unchecked")
	public <T> T doInTransaction(final boolean nested, final int repeatsOnDeadlock, final TransactionCallback<T> action) throws TransactionException {
		T result = null;
		if (action != null) {
			final CallbackWrapper<T> wrapper = new CallbackWrapper<T>(action);
			Throwable inner = null;
			int repeatOnDeadlock = repeatsOnDeadlock;
			try {
				// Read once before the loop; a body joined to an outer transaction is never retried.
				final TransactionStatus transaction = TransactionStack.get().peek();
				boolean repeat;
				do {
					repeat = false;
					try {
						// When joining, the body runs directly in the caller's transaction, and
						// nothing is committed or rolled back here.
						if (transaction != null && !nested) {
							result = wrapper.doInTransaction(transaction);
						} else {
							result = execute(wrapper);
						}
					} catch (final Throwable th) {
						// Only deadlocks are retried, only while retries remain, and only outside a
						// joined outer transaction. Each retry sleeps 5s, so 3 retries can block the caller for 15s.
						if (deadlockOccured(th) && repeatOnDeadlock > 0 && (transaction == null || nested)) {
							--repeatOnDeadlock;
							log.warn("Deadlock occured, waiting 5s before retrying transaction", th);
							Thread.sleep(5000L);
							repeat = true;
						} else {
							// Recorded so the outer catch can prefer the original over an
							// exception Spring substituted for it.
							inner = th;
							logTransactionError(th);
							throw th;
						}
					}
				} while (repeat);
			} catch (final Throwable th) {
				// Spring nested transaction managers rethrow or generate Unexpected Rollback exception rather the original one.
				// The inner variable keeps the inner one.
				Throwable exception = th;
				// An exception rethrown from the inner catch equals inner and is not logged twice.
				// An interrupted sleep arrives here with inner null and is rethrown wrapped.
				if (exception != inner) {
					log.error("iBATIS exception", exception);
					if (inner != null) {
						exception = inner;
					}
				}
				reThrow(exception);
			}
		}
		return result;
	}

	/**
	 * @return true if transaction synchronization is active for the current thread, so a
	 * {@link TransactionSynchronization} can be registered at the {@link TransactionSynchronizationManager}
	 */
	public static boolean canAddTransactionSynchronization() {
		return TransactionSynchronizationManager.isSynchronizationActive();
	}

	/**
	 * @param predicate selects the synchronization
	 * @param defaultValue returned if no registered synchronization matches, or synchronization is not active
	 * @return the first synchronization registered for the current thread that matches the predicate
	 */
	public static TransactionSynchronization findTransactionSynchronization(Predicate<? super TransactionSynchronization> predicate, TransactionSynchronization defaultValue) {
		if (predicate != null && canAddTransactionSynchronization()) {
			for (TransactionSynchronization synchronization : TransactionSynchronizationManager.getSynchronizations()) {
				if (predicate.apply(synchronization)) {
					return synchronization;
				}
			}
		}
		return defaultValue;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Throwable> void throwIfCheckedException(final Throwable t, final Class<T> exceptionClass) throws T {
		if (exceptionClass == null) {
			return;
		}

		if (exceptionClass.isInstance(t)) {
			throw exceptionClass.cast(t);
		}
		if (exceptionClass.isInstance(t.getCause())) {
			throw exceptionClass.cast(t.getCause());
		}

	}

	/**
	 * Logs only when a SQLException or DataAccessException appears before any
	 * TransactionException. The walk is bounded at 50 causes to stop on looping cause chains.
	 */
	public static void logTransactionError(final Throwable ex) {
		Throwable e = ex;
		for (int i = 0; e != null && i < 50; e = e.getCause(), ++i) {
			if (e instanceof TransactionException) {
				break;
			} else if ((e instanceof SQLException) || (e instanceof DataAccessException)) {
				log.error("doInTransaction() failed", ex);
				break;
			}
		}
	}

	/**
	 * Errors and runtime exceptions propagate unchanged.
	 */
	public static void reThrow(final Throwable ex) throws RuntimeException {
		if (ex instanceof Error) {
			throw (Error) ex;
		} else if (ex instanceof RuntimeException) {
			throw (RuntimeException) ex;
		}
		// Checked exception must be wrapped - to allow that reusable transaction body doesn't have to declare exceptions.
		throw new TransactionAborted("Transaction aborted", ex);
	}

	/**
	 * Checks the exception itself plus at most 9 causes.
	 */
	public static boolean deadlockOccured(final Throwable th) {
		Throwable ex = th;
		// must look up the nested exceptions i.e. Spring translated or runtime generated unchecked exceptions
		// because the original exception could be a checked kind
		for (int i = 0; i < 10 && ex != null; ++i, ex = ex.getCause()) {
			if (isDeadlock(ex)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only SQLExceptions count, so Spring-translated exceptions are matched through their causes.
	 * Oracle is recognised by the ORA-00060 prefix, and other databases by the message text.
	 */
	private static boolean isDeadlock(final Throwable ex) {
		if (ex instanceof SQLException) {
			if (DatabaseProviderFactory.isOracleProvider()) {
				return StringUtils.startsWith(ex.getMessage(), "ORA-00060");
			} else {
				// we assume deadlock detector has found it and the caller should retry
				return StringUtils.containsIgnoreCase(ex.getMessage(), "deadlock");
			}
		}
		return false;
	}

	/**
	 * Adapts the body to Spring's callback and pushes its status for the call, so nested calls on
	 * this thread can join it.
	 */
	public static class CallbackWrapper<T> implements org.springframework.transaction.support.TransactionCallback<T> {
		private TransactionCallback<T> action;

		public CallbackWrapper(final TransactionCallback<T> action) {
			this.action = action;
		}

		public T doInTransaction(final TransactionStatus transaction) {
			T result = null;
			final Deque<TransactionStatus> stack = TransactionStack.get();
			stack.push(transaction);
			try {
				result = action.doInTransaction(transaction);
			} catch (final Throwable e) {
				// The session cache is dropped whenever the body fails.
				SessionCache.reset();
				TransactionSupport.reThrow(e);
			} finally {
				// Popping in finally keeps the stack balanced even when the body throws.
				stack.pop();
			}

			// A body can mark the transaction rollback-only without throwing; the cache is dropped
			// then too.
			if (transaction.isRollbackOnly()) {
				SessionCache.reset();
			}

			return result;
		}
	}
}
