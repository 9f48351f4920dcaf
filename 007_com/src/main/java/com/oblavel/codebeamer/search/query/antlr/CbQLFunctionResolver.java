package com.oblavel.codebeamer.search.query.antlr;

import com.oblavel.codebeamer.search.query.antlr.model.CbQLFunctionDto;

/**
 * A resolver for a CbQL function.
 * 
 */
public interface CbQLFunctionResolver {

	/**
	 * Returns with true if the CbQL function dto is resolvable by this resolver
	 */
	boolean resolvable(QueryContext queryContext, CbQLFunctionDto dto);

	/**
	 * Resolve the CbQL function and it's children as well
	 * @param queryContext
	 * @param functionDto
	 * @return
	 */
	CbQLCriterion resolve(QueryContext queryContext, CbQLFunctionDto functionDto);
}
