package com.oblavel.codebeamer.persistence.util.ibatis;

import org.apache.ibatis.executor.BatchExecutorException;

/**
 * A failed batch flush, telling which rows of the batch failed and where processing of the
 * list can resume.
 */
@SuppressWarnings("serial")
public class BatchExecutorExceptionWithFailedRows extends BatchExecutorException {

	private final BatchExecutorException failure;
	private final int processed;
	private final int[] failedIdx;

	/**
	 * @param cause the failure of the flush
	 * @param processed the number of list items handled so far, failed ones included
	 * @param failedIdx the list indexes of the failed items
	 */
	public BatchExecutorExceptionWithFailedRows(BatchExecutorException cause, int processed, int[] failedIdx) {
		// The last argument is the batch result, which is left null. The failing statement methods
		// below therefore read it from the wrapped exception.
		super(cause.getMessage(), cause.getBatchUpdateException(), cause.getSuccessfulBatchResults(), null);
		this.failure = cause;
		this.processed = processed;
		// The array is kept as given, not copied.
		this.failedIdx = failedIdx;
	}

	public int getProcessed() {
		return processed;
	}

	public int[] getFailedIdx() {
		return failedIdx;
	}

	/**
	 * These take the failing statement from the wrapped exception, because the batch result passed
	 * to the superclass is null.
	 */
	@Override
	public String getFailingSqlStatement() {
		return failure.getFailingSqlStatement();
	}

	@Override
	public String getFailingStatementId() {
		return failure.getFailingStatementId();
	}
}
