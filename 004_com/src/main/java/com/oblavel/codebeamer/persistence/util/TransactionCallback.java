package com.oblavel.codebeamer.persistence.util;

import com.ibatis.sqlmap.client.SqlMapClient;

import org.springframework.transaction.TransactionStatus;

/**
 * Callback run by TransactionSupport. It may run more than once when a deadlock is retried.
 */
public interface TransactionCallback<T> {

	/**
	 * Do statements in this function within the transaction.
	 * 
	 * @return result of the operation
	 * @throws Exception if any error occurs
	 */
	public abstract T doInTransaction(final SqlMapClient sqlMap, final TransactionStatus status) throws Exception;
	
}
