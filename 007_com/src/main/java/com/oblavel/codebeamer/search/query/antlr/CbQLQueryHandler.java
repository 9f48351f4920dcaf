package com.oblavel.codebeamer.search.query.antlr;

import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongCbQLException;

import javax.servlet.http.HttpServletRequest;

/**
 * Handler for CbQL queries.
 */
public interface CbQLQueryHandler<T extends BaseDto> {

	/**
	 * The clauses of a CbQL query, for code that needs to know which clause it is handling.
	 */
	public static enum CbQLClause {
		SELECT, WHERE, GROUPBY, HAVING, ORDERBY
	}

	/**
	 * Returns list of T based by CbQL query string.
	 * @param cbQL
	 * @param queryContext query context: includes the actual {@link User}, resolved date field params and the hiddern trackerIds
	 * @param pageNo query pageNo
	 * @param pageSize query pageSize
	 * @return
	 * @throws WrongCbQLException
	 */
	public PaginatedDtoList<T> findByCbQL(HttpServletRequest request, String cbQL, QueryContext queryContext, int pageNo, int pageSize) throws WrongCbQLException;

	/**
	 * Returns list of T based by CbQL query string.
	 * @param queryId type int
	 * @param queryContext query context: includes the actual {@link User}, resolved date field params and the hiddern trackerIds
	 * @param pageNo query pageNo
	 * @param pageSize query pageSize
	 * @return
	 * @throws WrongCbQLException
	 */
	public PaginatedDtoList<T> findByCbQL(HttpServletRequest request, Integer queryId, QueryContext queryContext, int pageNo, int pageSize) throws WrongCbQLException;
}
