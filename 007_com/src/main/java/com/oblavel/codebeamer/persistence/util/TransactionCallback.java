package com.oblavel.codebeamer.persistence.util;

import org.springframework.transaction.TransactionStatus;

/**
 * Implement this interface and return result from the transaction body.
 *
 * @param <T> type of the result
 */
public interface TransactionCallback<T> {

	/**
	 * The transaction body.
	 *
	 * @param status transaction status
	 * @return the result of the transaction body
	 */
	T doInTransaction(TransactionStatus status) throws Exception;
}
