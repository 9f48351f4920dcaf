package com.oblavel.codebeamer.search.query.antlr;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLPredefinedComparator;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLOrderbyResolver;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFieldType;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFunctionDto;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * A->> DFS -> CbQLTree
 * B->> CbQLTree (BFS) -->> CbQL resolver --> CbQLCriteria
 * The Resolver can resolve a CbQL parameter (or from project tracker field) into a {@link Criterion}.
 */
public interface CbQLResolver {

	/**
	 * Tests if the resolver is able to resolve the CbQL parameter.
	 * @param queryContext
	 * @param parameter
	 * @return
	 */
	public boolean resolvable(QueryContext queryContext, String parameter);
	
	/**
	 * Overload that tests resolvability for a field id instead of a named parameter.
	 */
	public boolean resolvable(QueryContext queryContext, Integer fieldId);

	/**
	 * Returns the priority of this resolver.
	 * 
	 * @return
	 */
	int getPriority();

	/**
	 * Resolve the CbQL parameter to a {@link Criterion} what can be used in a Persistence Layer query.
	 * @param field
	 * @param operator
	 * @return
	 */
	public CbQLCriterion resolve(QueryContext queryContext, String field, String operator, List<String> values);

	/**
	 * Returns the CbQL projection criterion wrapper for CbQL "GROUP BY" part
	 * @param field
	 * @param groupingFunction
	 * @return
	 */
	public CbQLProjectionWrapper getProjectionCriteria(String field, String groupingFunction);

	/**
	 * Resolve and get the value for group by by objectId
	 * @param queryContext
	 * @param wrapper
	 * @param objectId
	 * @return
	 */
	public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable objectId);

	/**
	 * Resolve and return the order by criterions
	 * @param direction the sorting direction
	 * @param queryContext the query context
	 * @param field the field of the item
	 * @return the order
	 */
	public Order resolveOrder(String field, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction);

	/**
	 * Retrun the current resolver's field type
	 * @return
	 */
	CbQLFieldType getTypeOfValue();

	/**
	 * Return the tracker layout field identified by the arguments.
	 * @param projectId
	 * @param trackerId
	 * @param fieldName
	 * @param fieldId
	 * @param queryContext
	 * @return
	 */
	CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String fieldName, Integer fieldId, QueryContext queryContext);

	/**
	 * Resolve and return the order by criterions. We can specify by the alias as well the direction.
	 * @param projectionWrapper the alias of the projection component
	 * @param queryContext the query context
	 * @param direction the sorting direction
	 * @return the order
	 */
	public Order resolveOrderByAlias(CbQLProjectionWrapper projectionWrapper, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction);

	/**
	 * Builds a HAVING sub query criteria to select the trackeritem Id-s, which can be used in main query
	 * @param queryContext
	 * @param alias
	 * @param originalCbQLVariable
	 * @param cbQLOperator
	 * @param cbQLValues
	 * @param function
	 * @return
	 */
	public CbQLCriterion buildHavingClause(QueryContext queryContext, String alias, String originalCbQLVariable, String cbQLOperator, List<String> cbQLValues, CbQLFunctionDto function);

	/**
	 * Returns with TRUE if the field is a date field
	 * @param field
	 * @return
	 */
	public boolean isDateField(String field, QueryContext queryContext);

	/**
	 * It's normal (sort field) group comparator if no predefined group comparator was determined (queryContext and/or field found as appropriate).
	 * The predefined group comparator will be useful in case of example: OS, Owner fields
	 * In this case, the value of the group will be calculated base oon this method.
	 * @param wrapper
	 * @param queryContext
	 * @param groupAlias
	 * @param specialOrderByFilters
	 * @return
	 */
	CbQLPredefinedComparator getGroupPredefinedComparator(CbQLProjectionWrapper wrapper, QueryContext queryContext, String groupAlias, Set<CbQLOrderbyResolver.SPECIAL_ORDER_BY_FILTER> specialOrderByFilters);

}
