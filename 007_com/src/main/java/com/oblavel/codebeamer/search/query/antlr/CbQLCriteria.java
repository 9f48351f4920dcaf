/*
 * Extends the persistence Criteria with state that CbQL translation fills in: the tracker and
 * project ids the query touches, and a set of criterion fragments (select, join, group by, having,
 * outer select, plus their group and having variants) kept for building grouped SQL. Each fragment
 * is a plain setter and getter pair with no checks. The is-has methods report only whether the
 * main select, group-by or having fragment was set. getOrderBy replaces the base rendering so that
 * null placement is explicit on each database. Group-by aliases and grouping functions are created
 * on first access, so callers can add to them without setting them first.
 */
package com.oblavel.codebeamer.search.query.antlr;

import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLPredefinedComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * CbQL criteria.
 */
public class CbQLCriteria extends Criteria {
	/**
	 * May stay null; the getter then substitutes an empty set.
	 */
	private Set<Integer> usedTrackerIds;
	private Set<Integer> usedProjectIds;

	// Support for group by
	private CbQLCriterion selectClause;
	private CbQLCriterion groupByClause;
	private CbQLCriterion havingClause;
	private CbQLCriterion join;
	private List<String> groupByAliases;
	private Map<String, CbQLProjectionWrapper> wrappersByAlias;
	private Map<String, CbQLGroupingFunction> groupingFunctionsByAlias;


	/**
	 * These fragments, the comparators and the aggregate flag are only stored and returned by this
	 * class; nothing here reads them.
	 */
	private CbQLCriterion outerSelect;
	private CbQLCriterion groupingSelection;
	private boolean aggregateOrder;

	private CbQLCriterion groupGroupingSelection;
	private CbQLCriterion groupHavingClause;
	private CbQLCriterion groupGroupByClause;
	private CbQLCriterion groupJoin;
	private CbQLCriterion groupOuterSelect;
	private CbQLCriterion groupSelectClause;
	private CbQLCriterion havingJoin;
	private CbQLCriterion havingInnerSelectProjection;
	private CbQLCriterion havingGroupItemJoin;
	private CbQLCriterion havingSelectResult;

	private CbQLPredefinedComparator predefinedGroupComparator;
	private Comparator<Integer> predefinedNoGroupComparator;

	public CbQLCriteria(Criterion... criterions) {
		super(criterions);
	}

	public Set<Integer> getUsedTrackerIds() {
		// Returns the stored set itself, so a caller's changes alter this criteria; the empty
		// fallback from Collections.emptySet is immutable and throws UnsupportedOperationException
		// on add.
		return usedTrackerIds == null ? Collections.<Integer>emptySet() : usedTrackerIds;
	}

	public void setUsedTrackerIds(Set<Integer> usedTrackerIds) {
		this.usedTrackerIds = usedTrackerIds;
	}

	public Set<Integer> getUsedProjectIds() {
		return usedProjectIds == null ? Collections.<Integer>emptySet() : usedProjectIds;
	}

	public void setUsedProjectIds(Set<Integer> usedProjectIds) {
		this.usedProjectIds = usedProjectIds;
	}

	public CbQLCriterion getGroupByClause() {
		return groupByClause;
	}

	public void setGroupByClause(CbQLCriterion groupByClause) {
		this.groupByClause = groupByClause;
	}

	public CbQLCriterion getHavingClause() {
		return havingClause;
	}

	public void setHavingClause(CbQLCriterion havingClause) {
		this.havingClause = havingClause;
	}

	public CbQLCriterion getSelectClause() {
		return this.selectClause;
	}

	public void setSelectClause(CbQLCriterion selectClause) {
		this.selectClause = selectClause;
	}

	public CbQLCriterion getJoin() {
		return join;
	}

	public void setJoin(CbQLCriterion join) {
		this.join = join;
	}

	/**
	 * True only for a non-null setGroupByClause value; the group-specific fragments such as
	 * groupGroupByClause are not considered.
	 */
	public boolean isHasGroupByClause(){
		return this.groupByClause != null;
	}

	public boolean isHasHavingClause(){
		return this.havingClause != null;
	}

	public boolean isHasSelectClause(){
		return this.selectClause != null;
	}

	/**
	 * Works before any list was set, because the getter creates one.
	 */
	public void addGroupByAlias(String alias){
		getGroupByAliases().add(alias);
	}

	public List<String> getGroupByAliases(){
		// The list is created lazily and kept, so later calls return and fill the same instance;
		// setting null makes the next call start a fresh list.
		if (this.groupByAliases == null) {
			this.groupByAliases = new ArrayList<>();
		}
		return this.groupByAliases;
	}

	public void setGroupByAliases(List<String> groupByAliases){
		this.groupByAliases = groupByAliases;
	}

	public Map<String, CbQLGroupingFunction> getGroupingFunctionsByAlias(){
		// Same lazy creation as the alias list, so a null set here is replaced by a new empty map
		// on the next read.
		if (groupingFunctionsByAlias == null) {
			groupingFunctionsByAlias = new HashMap<String, CbQLGroupingFunction>();
		}
		return this.groupingFunctionsByAlias;
	}

	public void setGroupingFunctionsByAlias(Map<String, CbQLGroupingFunction> groupingFunctionsByAlias) {
		this.groupingFunctionsByAlias = groupingFunctionsByAlias;
	}

	public Criteria addOrders(List<Order> orders) {
		// Appends to the inherited orderBy list, which must already exist; a null argument leaves
		// it unchanged.
		if (orders != null) {
			this.orderBy.addAll(orders);
		}
		return this;
	}

	public void setOrders(List<Order> orders) {
		// Stores the given list itself, so a later addOrders writes into the caller's list.
		this.orderBy = orders;
	}

	public void setWrappersByAlias(Map<String, CbQLProjectionWrapper> wrappersByAlias) {
		this.wrappersByAlias = wrappersByAlias;
	}

	public Map<String, CbQLProjectionWrapper> getWrappersByAlias() {
		return this.wrappersByAlias;
	}

	@Override
	public String getOrderBy() {
		StringBuilder buf = null;
		if (orderBy != null && orderBy.size() > 0) {
			for (Order order : orderBy) {
				String expr = (order != null) ? order.getExpression() : null;
				if (StringUtils.isNotBlank(expr)) {
					if (buf == null) {
						buf = new StringBuilder(Math.max(expr.length() + 5, 16));
					}
					else {
						buf.append(", ");
					}

					// Oracle and Derby take explicit null placement, so nulls sort as the largest
					// value: ascending "t.name" becomes "t.name ASC NULLS LAST " and descending
					// becomes "t.name DESC NULLS FIRST ", each with a trailing space.
					if (DatabaseProviderFactory.isOracleProvider() || DatabaseProviderFactory.isDerbyProvider()) {
						buf.append(expr);
						buf.append(order.isAsc() ? " ASC" : " DESC");
						// nulls sort as the largest values
						if (order.isAsc()) {
							buf.append(" NULLS LAST ");
						}
						else {
							buf.append(" NULLS FIRST ");
						}
					}
					// MySQL has no NULLS LAST option. Workaround is to sort by ISNULL first
					else if (DatabaseProviderFactory.isMySqlProvider() || DatabaseProviderFactory.isMariaDBProvider()) {
						// ISNULL(expr) is 1 for null and 0 otherwise, so sorting it in the same
						// direction first puts nulls last on ASC and first on DESC: descending
						// "t.name" gives " ISNULL(t.name) DESC,t.name DESC".
						buf.append(" ISNULL(").append(expr).append(")").append(order.isAsc() ? " ASC" : " DESC").append(",").append(expr).append(order.isAsc() ? " ASC" : " DESC");
					}
					else {
						// Other databases get only the direction, so null placement follows that
						// database's default.
						buf.append(expr);
						buf.append(order.isAsc() ? " ASC" : " DESC");
					}
				}
			}
		}
		// Null here means there is no ORDER BY body to append.
		return buf != null ? buf.toString() : null;
	}

	public void setOuterSelect(CbQLCriterion outerSelect) {
		this.outerSelect = outerSelect;
	}

	public CbQLCriterion getOuterSelect() {
		return this.outerSelect;
	}

	public void setGroupingSelection(CbQLCriterion groupingSelection) {
		this.groupingSelection = groupingSelection;
	}

	public CbQLCriterion getGroupingSelection() {
		return this.groupingSelection;
	}

	public boolean isAggregateOrder() {
		return aggregateOrder;
	}

	public void setAggregateOrder(boolean aggregateOrder) {
		this.aggregateOrder = aggregateOrder;
	}

	public CbQLCriterion getGroupGroupingSelection() {
		return groupGroupingSelection;
	}

	public void setGroupGroupingSelection(CbQLCriterion groupGroupingSelection) {
		this.groupGroupingSelection = groupGroupingSelection;
	}

	public CbQLCriterion getGroupHavingClause() {
		return groupHavingClause;
	}

	public void setGroupHavingClause(CbQLCriterion groupHavingClause) {
		this.groupHavingClause = groupHavingClause;
	}

	public CbQLCriterion getGroupGroupByClause() {
		return groupGroupByClause;
	}

	public void setGroupGroupByClause(CbQLCriterion groupGroupByClause) {
		this.groupGroupByClause = groupGroupByClause;
	}

	public CbQLCriterion getGroupJoin() {
		return groupJoin;
	}

	public void setGroupJoin(CbQLCriterion groupJoin) {
		this.groupJoin = groupJoin;
	}

	public CbQLCriterion getGroupOuterSelect() {
		return groupOuterSelect;
	}

	public void setGroupOuterSelect(CbQLCriterion groupOuterSelect) {
		this.groupOuterSelect = groupOuterSelect;
	}

	public CbQLCriterion getGroupSelectClause() {
		return groupSelectClause;
	}

	public void setGroupSelectClause(CbQLCriterion groupSelectClause) {
		this.groupSelectClause = groupSelectClause;
	}

	/**
	 * Returns with the predefined group comparator
	 * @return
	 */
	public CbQLPredefinedComparator getPredefinedGroupComparator() {
		return predefinedGroupComparator;
	}

	/**
	 * Sets the predefined group comparator
	 * @param predefinedGroupComparator
	 */
	public void setPredefinedGroupComparator(CbQLPredefinedComparator predefinedGroupComparator) {
		this.predefinedGroupComparator = predefinedGroupComparator;
	}

	/**
	 * Returns with the predefined comparator
	 * @return
	 */
	public Comparator<Integer> getPredefinedNoGroupComparator() {
		return predefinedNoGroupComparator;
	}

	/**
	 * Sets the predefined comparator
	 * @param predefinedNoGroupComparator
	 */
	public void setPredefinedNoGroupComparator(Comparator<Integer> predefinedNoGroupComparator) {
		this.predefinedNoGroupComparator = predefinedNoGroupComparator;
	}

	public void setHavingJoin(CbQLCriterion havingJoin) {
		this.havingJoin = havingJoin;
	}

	public CbQLCriterion getHavingJoin() {
		return havingJoin;
	}

	public void setHavingInnerSelectProjection(CbQLCriterion havingInnerSelectProjection) {
		this.havingInnerSelectProjection = havingInnerSelectProjection;
	}

	public CbQLCriterion getHavingInnerSelectProjection() {
		return havingInnerSelectProjection;
	}

	public void setHavingGroupItemJoin(CbQLCriterion havingGroupItemJoin) {
		this.havingGroupItemJoin = havingGroupItemJoin;
	}

	public CbQLCriterion getHavingGroupItemJoin() {
		return havingGroupItemJoin;
	}

	public void setHavingSelectResult(CbQLCriterion havingSelectResult) {
		this.havingSelectResult = havingSelectResult;
	}

	public CbQLCriterion getHavingSelectResult() {
		return havingSelectResult;
	}

}
