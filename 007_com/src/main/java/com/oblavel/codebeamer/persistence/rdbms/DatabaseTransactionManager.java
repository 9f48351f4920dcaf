/*
 * Extends Spring's DataSource transaction manager so that savepoint-based nested transactions keep
 * their own transaction synchronizations. Every transaction object the base manager creates is
 * wrapped in a TransactionHandler. The overrides unwrap it before delegating, and Spring uses it
 * as the savepoint manager. A thread-bound stack of SynchronizationSavepoint entries is rooted by
 * doBegin. Each createSavepoint pushes an entry that takes over the synchronizations registered
 * since the previous push and empties the thread's registry. Rolling back to a savepoint fires and
 * discards everything registered after it; releasing one fires NestedTransactionBound
 * synchronizations and returns the rest to the registry; committing the physical transaction first
 * folds the whole stack back into the registry.
 */
package com.oblavel.codebeamer.persistence.rdbms;

import com.oblavel.codebeamer.persistence.util.ResourceCache;
import com.oblavel.codebeamer.utils.IdentityArrayList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.SavepointManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.support.AbstractTransactionStatus;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.SmartTransactionObject;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionSynchronizationUtils;

/**
 * Transaction manager which supports nested transactions and synchronizations by utilizing savepoints.
 *
 */
public class DatabaseTransactionManager extends DataSourceTransactionManager {
	public static final Logger logger = Logger.getLogger(DataSourceTransactionManager.class);

	/**
	 * Recursive synchronization savepoint.
	 */
	public static class SynchronizationSavepoint extends ResourceCache {
		/**
		 * Identity of the database savepoint this entry was pushed for, which pop compares with
		 * ==; null for the stack root and for temporary head entries.
		 */
		private Object savepoint;
		/**
		 * Starts as the shared immutable empty list and is replaced by a fresh list on the first
		 * add, so adding code must swap in a new list first, as addSynchronization does.
		 */
		private List<TransactionSynchronization> synchronizations = Collections.emptyList();

		/**
		 * Used for the stack root: captures nothing and leaves the thread's registry untouched.
		 */
		public SynchronizationSavepoint() {
		}

		/**
		 * Takes over the synchronizations currently registered on the thread and resets the
		 * registry to an empty active one, so later registrations stay apart from those captured
		 * here. With a null savepoint this makes a temporary head entry holding whatever was
		 * registered since the newest push.
		 */
		public SynchronizationSavepoint(Object savepoint) {
			this.savepoint = savepoint;
			// The assignment inside the condition runs only when synchronization is active; if the
			// registry is empty, the field keeps the returned empty list and the registry is not
			// reset.
			if (TransactionSynchronizationManager.isSynchronizationActive() &&
			    (synchronizations = TransactionSynchronizationManager.getSynchronizations()).size() > 0) {
				TransactionSynchronizationManager.clearSynchronization();
				TransactionSynchronizationManager.initSynchronization();
				// Copied into a list this entry owns, because the list the registry returns is
				// read-only.
				synchronizations = new IdentityArrayList<TransactionSynchronization>(synchronizations);
			}
		}

		/** @return transaction savepoint */
		public Object getSavepoint() {
			return savepoint;
		}

		/**
		 * @return unmodifiable list of synchronizations
		 */
		public List<TransactionSynchronization> getSynchronizations() {
			// Empty lists are returned as they are; non-empty ones are wrapped read-only, so
			// callers must change the list through add and remove.
			return synchronizations.size() > 0 ? Collections.unmodifiableList(synchronizations)
											   : synchronizations;
		}

		/**
		 * Adds given transaction synchronization.
		 *
		 * @param synchronization to add
		 */
		public void addSynchronization(TransactionSynchronization synchronization) {
			// Null and entries already present are ignored.
			if (synchronization != null && !synchronizations.contains(synchronization)) {
				if (synchronizations.isEmpty()) {
					synchronizations = new IdentityArrayList<TransactionSynchronization>();
				}
				synchronizations.add(synchronization);
			}
		}

		/**
		 * Removes given transaction synchronization.
		 *
		 * @param synchronization to remove
		 */
		public void removeSynchronization(TransactionSynchronization synchronization) {
			if (synchronization != null && synchronizations.size() > 0) {
				synchronizations.remove(synchronization);
			}
		}

		protected void suspend() {
			// Entries hold their synchronizations outside the thread's registry, so the base
			// manager's suspend does not reach them. Failures are swallowed so that one callback
			// cannot stop the rest.
			for (TransactionSynchronization synchronization : synchronizations) {
				try {
					synchronization.suspend();
				} catch (Throwable ignored) {
                    /* ignored */
				}
			}
		}

		protected void resume() {
			for (TransactionSynchronization synchronization : synchronizations) {
				try {
					synchronization.resume();
				} catch (Throwable ignored) {
                    /* ignored */
				}
			}
		}

		protected void triggerBeforeCompletion(int status) {
			for (TransactionSynchronization synchronization : synchronizations) {
				// On rollback every synchronization is notified; on a release only
				// NestedTransactionBound ones are, and plain ones wait for the outer commit.
				if (status == TransactionSynchronization.STATUS_ROLLED_BACK ||       synchronization instanceof NestedTransactionBound) { // do not trigger if committing
					try {
						synchronization.beforeCompletion();
					} catch (Throwable ignored) {
                        /* ignored */
					}
				}
			}
		}

		protected void triggerAfterCompletion(int status) {
			for (Iterator<TransactionSynchronization> it=synchronizations.iterator(); it.hasNext(); ) {
				TransactionSynchronization synchronization = it.next();
				if (status == TransactionSynchronization.STATUS_ROLLED_BACK ||       synchronization instanceof NestedTransactionBound) { // do not trigger if committing
					try {
						synchronization.afterCompletion(status);
					} catch (Throwable ignored) {
                        /* ignored */
					}
					// Removing through the iterator keeps the loop valid. After a rollback the
					// entry is empty; after a release only plain synchronizations remain for
					// commit to merge.
					it.remove();
				}
			}
		}

		/**
		 * Only NestedTransactionBound synchronizations get beforeCommit at release time; plain
		 * ones get it at the physical commit, after they are re-registered.
		 */
		protected void triggerBeforeCommit(boolean readOnly) {
			for (TransactionSynchronization synchronization : synchronizations) {
				if (synchronization instanceof NestedTransactionBound) {
					try {
						synchronization.beforeCommit(readOnly);
					} catch (Throwable ignored) {
                        /* ignored */
					}
				}
			}
		}

		protected void triggerAfterCommit() {
			for (TransactionSynchronization synchronization : synchronizations) {
				if (synchronization instanceof NestedTransactionBound) {
					try {
						synchronization.afterCommit();
					} catch (Throwable ignored) {
                        /* ignored */
					}
				}
			}
		}

		/**
		 * Moves this entry's synchronizations into to, or back into the thread's registry when to
		 * is null, and leaves this entry empty. Example: this holds [s1, s2] and to holds [s0,
		 * s2], so to ends as [s0, s2, s1]; if to is empty, the two lists are simply swapped.
		 */
		protected void commit(SynchronizationSavepoint to) {
			if (synchronizations.size() > 0) {
				if (to != null) {
					List<TransactionSynchronization> merged = to.synchronizations;
					if (merged.isEmpty()) {
						to.synchronizations = synchronizations;
						synchronizations = merged;
					}
					else {
						for (TransactionSynchronization synchronization : synchronizations) {
							if (!merged.contains(synchronization)) {
								merged.add(synchronization);
							}
						}
					}
				}
				else if (TransactionSynchronizationManager.isSynchronizationActive()) {
					// Re-registering needs active synchronization; without it the synchronizations
					// are dropped by the clear below.
					for (TransactionSynchronization synchronization : synchronizations) {
						TransactionSynchronizationManager.registerSynchronization(synchronization);
					}
				}
				// After a swap, this clears the empty list taken from to, not the list that was
				// moved.
				synchronizations.clear();
			}
		}
	}

	/**
	 * Nested transactions and synchronizations handler.
	 */
	public static class TransactionHandler implements SavepointManager, SmartTransactionObject {
		/**
		 * Transaction object created by the base manager; every super call gets it in place of
		 * this handler.
		 */
		private Object transaction;
		/**
		 * Set by isExistingTransaction when this handler joined a running transaction and cleared
		 * by doBegin; a nested handler does not unbind the stack on cleanup.
		 */
		private boolean nested;

		public TransactionHandler(Object transaction) {
			this.transaction = transaction;
		}

		/** @return transaction manager's transaction root */
		public Object getTransaction() {
			return transaction;
		}

		/** @return true if started on a nested transaction */
		public boolean isNested() {
			return nested;
		}

		/** @param value to set if started on a nested transaction */
		public void setNested(boolean value) {
			nested = value;
		}

		@Override
		public boolean isRollbackOnly() {
			// Delegates so that the base status's global rollback-only check sees the wrapped
			// transaction's flag.
			if (transaction instanceof SmartTransactionObject) {
				return ((SmartTransactionObject) transaction).isRollbackOnly();
			}
			return false;
		}

		@Override
		public void flush() {
			if (transaction instanceof SmartTransactionObject) {
				((SmartTransactionObject) transaction).flush();
			}
		}

		@Override
		public Object createSavepoint() throws TransactionException {
			// Stays null when the wrapped object cannot make savepoints; push then records
			// nothing.
			Object savepoint = null;
			if (transaction instanceof SavepointManager) {
				savepoint = ((SavepointManager) transaction).createSavepoint();
			}
			// Pushed after the savepoint exists, so the new entry captures the synchronizations
			// registered before it.
			push(savepoint);
			return savepoint;
		}

		@Override
		public void rollbackToSavepoint(Object savepoint) throws TransactionException {
			// Exclusive pop removes the entries above the savepoint's entry and returns them
			// newest first. The entry itself holds what was registered before the savepoint, and
			// it stays so a later release of the same savepoint still finds it.
			List<SynchronizationSavepoint> syncPoints = pop(savepoint, false);
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				// Synchronizations registered since the newest push are still on the thread, so
				// they are notified through the standard utility before the popped entries.
				TransactionSynchronizationUtils.triggerBeforeCompletion();
			}
			triggerBeforeCompletion(syncPoints, TransactionSynchronization.STATUS_ROLLED_BACK);
			if (transaction instanceof SavepointManager) {
				((SavepointManager) transaction).rollbackToSavepoint(savepoint);
			}
			// Captures and removes from the thread whatever was registered after the newest
			// savepoint. Firing after-completion with ROLLED_BACK then empties it, so those
			// synchronizations are discarded.
			SynchronizationSavepoint headSync = new SynchronizationSavepoint(null);
			headSync.triggerAfterCompletion(TransactionSynchronization.STATUS_ROLLED_BACK);
			triggerAfterCompletion(syncPoints, TransactionSynchronization.STATUS_ROLLED_BACK);
		}

		@Override
		public void releaseSavepoint(Object savepoint) throws TransactionException {
			SynchronizationSavepoint thisPoint = null;
			// Inclusive pop, so the last element is the released savepoint's own entry. Example:
			// for stack [root, A, B, C], releasing B returns [C, B], so thisPoint is B, syncPoints
			// is [C] and the stack is left as [root, A].
			List<SynchronizationSavepoint> syncPoints = pop(savepoint, true);
			if (syncPoints.size() > 0) {
				thisPoint = syncPoints.get(syncPoints.size() - 1);
				syncPoints = syncPoints.subList(0, syncPoints.size() - 1);
			}
			// Mirrors a commit for the thread's NestedTransactionBound synchronizations before the
			// savepoint is released; plain ones are left for the outer commit.
			if (TransactionSynchronizationManager.isSynchronizationActive()) {
				for (TransactionSynchronization synchronization :
					 TransactionSynchronizationManager.getSynchronizations()) {
					if (synchronization instanceof NestedTransactionBound) {
						try {
							synchronization.beforeCommit(false);
							synchronization.beforeCompletion();
						} catch (Throwable ignored) {
                            /* ignored */
						}
					}
				}
			}
			triggerBeforeCommit(syncPoints, false);
			triggerBeforeCompletion(syncPoints, TransactionSynchronization.STATUS_COMMITTED);
			if (transaction instanceof SavepointManager) {
				((SavepointManager) transaction).releaseSavepoint(savepoint);
			}
			// Created after the release, so it takes the thread's current registrations; only its
			// NestedTransactionBound members get after-commit and after-completion and are
			// removed.
			SynchronizationSavepoint headSync = new SynchronizationSavepoint(null);
			headSync.triggerAfterCommit();
			headSync.triggerAfterCompletion(TransactionSynchronization.STATUS_COMMITTED);
			triggerAfterCommit(syncPoints);
			triggerAfterCompletion(syncPoints, TransactionSynchronization.STATUS_COMMITTED);
			if (syncPoints.size() > 0) {
				if (syncPoints.size() > 1) {
					// Popped order is newest first; reversing restores push order, so
					// synchronizations merge into thisPoint in the order they were registered.
					Collections.reverse(syncPoints);
				}
				for (SynchronizationSavepoint syncPoint : syncPoints) {
					syncPoint.commit(thisPoint);
				}
			}
			// Head synchronizations are the newest, so they are merged last.
			headSync.commit(thisPoint);
			if (thisPoint != null) {
				// Returns the merged plain synchronizations, together with those registered before
				// the released savepoint, to the thread's registry, where the next push or the
				// outer commit picks them up.
				thisPoint.commit(null);
			}
		}

		/**
		 * Pushes onto nested transactions and synchronizations stack.
		 *
		 * @param savepoint to push
		 */
		protected void push(Object savepoint) {
			List<SynchronizationSavepoint> stack = getInternalTransactionStack();
			// Nothing is recorded without a savepoint or when no stack is bound on the thread.
			if (savepoint != null && stack != null) {
				stack.add(new SynchronizationSavepoint(savepoint));
			}
		}

		/**
		 * Pops the synchronizations stack.
		 *
		 * @param savepoint reference to keep
		 * @param inclusive true if since the given savepoint
		 * @return a stack of synchronization savepoints to release
		 */
		protected List<SynchronizationSavepoint> pop(Object savepoint, boolean inclusive) {
			List<SynchronizationSavepoint> popped = Collections.emptyList();
			List<SynchronizationSavepoint> stack = getInternalTransactionStack();
			// Index 0 is the root, which has no savepoint, so a match needs at least two entries
			// and the root is never popped.
			if (savepoint != null && stack != null && stack.size() > 1) {
				for (int i = stack.size() - 1; i > 0; i--) {
					// Searches from the top for the identical savepoint object; if none matches,
					// the stack is untouched and an empty immutable list is returned.
					if (stack.get(i).getSavepoint() == savepoint) {
						popped = new ArrayList<SynchronizationSavepoint>(stack.size() - i);
						for (int x = stack.size() - 1; x >= i; x--) {
							// Removing from the top keeps lower indexes valid, and the matched
							// entry at i goes only when inclusive. Example: in a stack of 4 with a
							// match at i = 2, an exclusive pop removes only index 3.
							if (x > i || inclusive) {
								popped.add(stack.remove(x));
							}
						}
						break;
					}
				}
			}
			return popped;
		}

		/**
		 * Pops all transactions and synchronizations from the stack and commits
		 * them to the original transaction root.
		 */
		protected void popStack() {
			// Folds every savepoint entry and the thread's current registrations into the root,
			// then returns them all to the thread's registry so the base manager's commit
			// callbacks reach them; afterwards the stack holds only the root.
			List<SynchronizationSavepoint> stack = getInternalTransactionStack();
			if (stack != null && stack.size() > 1) {
				// Created before the merges, so it captures only what was registered since the
				// newest push.
				SynchronizationSavepoint headSync = new SynchronizationSavepoint(null);
				SynchronizationSavepoint transSync = stack.get(0);
				// A view of the stack above the root, so clearing it removes those entries from
				// the stack itself.
				List<SynchronizationSavepoint> syncPoints = stack.subList(1, stack.size());
				for (SynchronizationSavepoint syncPoint : syncPoints) {
					syncPoint.commit(transSync);
				}
				syncPoints.clear();
				headSync.commit(transSync);
				transSync.commit(null);
			}
		}

		/**
		 * Trigger merged before transaction completion.
		 *
		 * @param syncPoints to handle
		 * @param status of the completion
		 */
		protected void triggerBeforeCompletion(List<SynchronizationSavepoint> syncPoints, int status) {
			for (SynchronizationSavepoint syncPoint : syncPoints) {
				syncPoint.triggerBeforeCompletion(status);
			}
		}

		/**
		 * Trigger merged after transaction completion.
		 *
		 * @param syncPoints to handle
		 * @param status of the completion
		 */
		protected void triggerAfterCompletion(List<SynchronizationSavepoint> syncPoints, int status) {
			for (SynchronizationSavepoint syncPoint : syncPoints) {
				syncPoint.triggerAfterCompletion(status);
			}
		}

		/**
		 * Trigger merged before transaction commit.
		 *
		 * @param syncPoints to handle
		 * @param readOnly defines read-only transaction
		 */
		protected void triggerBeforeCommit(List<SynchronizationSavepoint> syncPoints, boolean readOnly) {
			for (SynchronizationSavepoint syncPoint : syncPoints) {
				syncPoint.triggerBeforeCommit(readOnly);
			}
		}

		/**
		 * Trigger merged after transaction commit.
		 *
		 * @param syncPoints to handle
		 */
		protected void triggerAfterCommit(List<SynchronizationSavepoint> syncPoints) {
			for (SynchronizationSavepoint syncPoint : syncPoints) {
				syncPoint.triggerAfterCommit();
			}
		}
	}

	/**
	 * Copy of a transaction status bound to the handler's underlying transaction.
	 */
	public static class DataSourceTransactionStatus extends DefaultTransactionStatus {
		/**
		 * Private savepoint field of Spring's AbstractTransactionStatus, made accessible once; it
		 * stays null if the lookup fails.
		 */
		private static Field savepointField;

		static {
			try {
				savepointField = AbstractTransactionStatus.class.getDeclaredField("savepoint");
				savepointField.setAccessible(true);
			} catch (Throwable ignored) {
				/* ignored */
			}
		}

		public DataSourceTransactionStatus(Object transaction, DefaultTransactionStatus status) {
			// Rebuilds the status around the wrapped transaction object, so the base manager's
			// commit, rollback and rollback-only code sees its own transaction object instead of
			// the handler.
			super(
				transaction,
					status.isNewTransaction(),
					status.isNewSynchronization(),
					status.isReadOnly(),
					status.isDebug(),
					status.getSuspendedResources()
			);
			// Flags the constructor does not take are copied afterwards.
			if (status.isRollbackOnly()) {
				setRollbackOnly();
			}
			if (status.isCompleted()) {
				setCompleted();
			}
			if (status.hasSavepoint()) {
				try {
					// The source status offers no accessible getter for its savepoint, so it is
					// read reflectively. Any failure, including a null field, leaves the copy
					// without a savepoint.
					setSavepoint(savepointField.get(status));
				} catch (Throwable ignored) {
					/* ignored */
				}
			}
		}
	}

	/**
	 * Key under which the savepoint stack is bound as a thread resource.
	 */
	public static final String SAVEPOINT_STACK_RESOURCE = DataSourceTransactionManager.class.getName() + "#synchronizationSavepointStack";

	/** @return synchronization savepoints stack */
	@SuppressWarnings("unchecked")
	protected static List<SynchronizationSavepoint> getInternalTransactionStack() {
		// Null when no stack is bound on the current thread.
		return (List<SynchronizationSavepoint>) TransactionSynchronizationManager.getResource(SAVEPOINT_STACK_RESOURCE);
	}

	/**
	 * Gets transaction synchronizations stack.
	 *
	 * @return a copy of the synchronizations stack
	 */
	public static SynchronizationSavepoint[] getSynchronizationSavepointStack() {
		List<SynchronizationSavepoint> transactionStack = getInternalTransactionStack();
		// The array is a snapshot, but its entries are shared with the live stack.
		return transactionStack != null ? transactionStack.toArray(
			new SynchronizationSavepoint[transactionStack.size()])
										: null;
	}

	/** @return transaction stack level */
	public static int getTransactionLevel() {
		List<SynchronizationSavepoint> transactionStack = getInternalTransactionStack();
		// The root counts as one, so a plain transaction gives 1 and each open savepoint adds 1; 0
		// means no stack is bound.
		return transactionStack != null ? transactionStack.size() : 0;
	}

	public DatabaseTransactionManager() {
		super();
	}

	public DatabaseTransactionManager(DataSource dataSource) {
		super(dataSource);
	}

	protected TransactionHandler getHandler(Object transaction) {
		TransactionHandler handler = null;
		// Returns null for anything that is not a handler, and callers then pass the object to the
		// base manager unchanged.
		if (transaction instanceof TransactionHandler) {
			handler = (TransactionHandler) transaction;
		}
		return handler;
	}

	protected DefaultTransactionStatus getDataSourceTransactionStatus(DefaultTransactionStatus status) {
		// Returns the original status when its transaction is not a handler.
		TransactionHandler handler = getHandler(status.getTransaction());
		if (handler != null) {
			return new DataSourceTransactionStatus(handler.getTransaction(), status);
		}
		return status;
	}

	/**
	 * Nested transaction transaction bound interface.
	 *
	 * Implemented by those transaction synchronizations which should be
	 * triggered upon both releasing and commiting the transaction. Plain
	 * synchronizations are only triggered upon commit.
	 */
	public static interface NestedTransactionBound {
	}

	@Override
	protected Object doGetTransaction() {
		Object transaction = super.doGetTransaction();
		// Every transaction object is wrapped, so for nested propagation Spring uses the handler
		// as the savepoint manager.
		return new TransactionHandler(transaction);
	}

	@Override
	protected boolean isExistingTransaction(Object transaction) {
		TransactionHandler handler = getHandler(transaction);
		boolean existing = super.isExistingTransaction(handler != null ? handler.getTransaction() : transaction);
		if (handler != null) {
			// The nested flag is updated on every check and is true when this handler joins an
			// existing transaction.
			handler.setNested(existing);
		}
		return existing;
	}

	@Override
	protected void doBegin(Object transaction, TransactionDefinition definition) {
		TransactionHandler handler = getHandler(transaction);
		super.doBegin(handler != null ? handler.getTransaction() : transaction, definition);
		// Every begin starts a new physical transaction, which owns and binds a new stack. Its root
		// entry has no savepoint.
		if (handler != null) {
			handler.setNested(false);
			List<SynchronizationSavepoint> savepoints = new IdentityArrayList<SynchronizationSavepoint>();
			savepoints.add(new SynchronizationSavepoint());
			// bindResource fails if a stack is still bound, so an outer stack must already have
			// been unbound by doSuspend.
			TransactionSynchronizationManager.bindResource(SAVEPOINT_STACK_RESOURCE, savepoints);
		}
	}

	@Override
	protected Object doSuspend(Object transaction) {
		TransactionHandler handler = getHandler(transaction);
		// The stack, if any, is unbound before the base suspend. Each entry's synchronizations are
		// suspended here because the base manager only suspends those in the thread's registry.
		List<SynchronizationSavepoint> syncPoints = (List<SynchronizationSavepoint>) TransactionSynchronizationManager.unbindResourceIfPossible(
			SAVEPOINT_STACK_RESOURCE);
		if (syncPoints != null && syncPoints.size() > 0) {
			for (SynchronizationSavepoint syncPoint : syncPoints) {
				syncPoint.suspend();
			}
		}
		// The suspended resources form a two-element array, base resources then the stack
		// (possibly null), and doResume relies on this layout.
		return new Object[] {
			super.doSuspend(handler != null ? handler.getTransaction() : transaction),
			syncPoints
		};
	}

	@Override
	protected void doResume(Object transaction, Object suspendedResources) {
		Object[] suspended = (Object[]) suspendedResources;
		TransactionHandler handler = getHandler(transaction);
		super.doResume(handler != null ? handler.getTransaction() : transaction, suspended[0]);
		List<SynchronizationSavepoint> syncPoints = (List<SynchronizationSavepoint>) suspended[1];
		if (syncPoints != null && syncPoints.size() > 0) {
			// An empty or missing stack is not rebound.
			TransactionSynchronizationManager.bindResource(SAVEPOINT_STACK_RESOURCE, syncPoints);
			for (SynchronizationSavepoint syncPoint : syncPoints) {
				syncPoint.resume();
			}
		}
	}

	@Override
	protected void prepareForCommit(DefaultTransactionStatus status) {
		// Only the handler that began the physical transaction folds the stack; a participating
		// one leaves it for the outer commit.
		if (status.isNewTransaction()) {
			TransactionHandler handler = getHandler(status.getTransaction());
			if (handler != null) {
				handler.popStack();
			}
		}
		super.prepareForCommit(getDataSourceTransactionStatus(status));
	}

	@Override
	protected void doCommit(DefaultTransactionStatus status) {
		super.doCommit(getDataSourceTransactionStatus(status));
	}

	@Override
	protected void doRollback(DefaultTransactionStatus status) {
		TransactionHandler handler = getHandler(status.getTransaction());
		List<SynchronizationSavepoint> syncStack = getInternalTransactionStack();
		// Entries above the root hold synchronizations the thread's registry does not, so they are
		// notified around the physical rollback here; the root is skipped.
		List<SynchronizationSavepoint> syncPoints =
			syncStack != null && syncStack.size() > 1 ? syncStack.subList(1, syncStack.size())
													  : Collections.<SynchronizationSavepoint>emptyList();
		if (status.isNewTransaction() && handler != null && syncPoints.size() > 0) {
			handler.triggerBeforeCompletion(syncPoints, TransactionSynchronization.STATUS_ROLLED_BACK);
		}
		super.doRollback(getDataSourceTransactionStatus(status));
		if (status.isNewTransaction() && handler != null && syncPoints.size() > 0) {
			handler.triggerAfterCompletion(syncPoints, TransactionSynchronization.STATUS_ROLLED_BACK);
			// Clearing the view removes those entries from the stack.
			syncPoints.clear();
		}
	}

	@Override
	protected void doSetRollbackOnly(DefaultTransactionStatus status) {
		super.doSetRollbackOnly(getDataSourceTransactionStatus(status));
	}

	@Override
	protected void doCleanupAfterCompletion(Object transaction) {
		TransactionHandler handler = getHandler(transaction);
		// Only a handler that did not join an existing transaction owns the stack and unbinds it;
		// a nested participant leaves it for the outer transaction.
		if (handler != null && !handler.isNested()) {
			TransactionSynchronizationManager.unbindResourceIfPossible(SAVEPOINT_STACK_RESOURCE);
		}
		super.doCleanupAfterCompletion(handler != null ? handler.getTransaction() : transaction);
	}
}
