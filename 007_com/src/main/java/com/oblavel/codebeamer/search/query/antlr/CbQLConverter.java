package com.oblavel.codebeamer.search.query.antlr;

import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongCbQLException;

/**
 * Implementations turn a CbQL string into a target object of type T, throwing WrongCbQLException
 * when the text cannot be converted.
 */
public interface CbQLConverter<T>
{
	/**
	 * Convert the given CbQL to an object (to be returned by the class implementing the interface).
	 * @param cbQL
	 * @return
	 * @throws WrongCbQLException
	 */
	public T convertCbQL(String cbQL) throws WrongCbQLException;
}
