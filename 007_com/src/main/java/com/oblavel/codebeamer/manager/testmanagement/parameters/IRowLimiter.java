package com.oblavel.codebeamer.manager.testmanagement.parameters;

import java.util.Collection;

/**
 * Picks which rows survive when more rows match than a configured limit allows.
 */
public interface IRowLimiter<T> {

	/**
	 * Select N rows from the params. Semantics depend on the implementation.
	 *
	 * @param maxSize
	 *            Desired maximum size of the size of list to be returned.
	 * @param rowsToLimit
	 *            Rows to limit
	 * @return Returns <code>rowsToLimit</code> instance if size of the list is less than <code>maxSize</code> or a shorter list.
	 */
	public Collection<T> limitNumberOfRows(int maxSize, Collection<T> rowsToLimit);
}
