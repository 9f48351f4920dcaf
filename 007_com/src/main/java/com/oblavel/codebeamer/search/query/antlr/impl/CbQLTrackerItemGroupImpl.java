/*
 * Runs a CbQL group-by query in two passes. The group query returns one row of aggregate values
 * per group, with each value resolved to a named DTO through its alias wrapper. When a page is
 * requested and groups exist, an item query returns rows that are matched to those groups by a key
 * built from the group-by values. Groups whose values differ only in case share a key and are
 * merged according to their grouping functions. Groups that no item row claims are appended after
 * the item rows. Finally, internal aliases are renamed back to the caller's names using the
 * context's ORIGINAL_ALIASES map.
 */
package com.oblavel.codebeamer.search.query.antlr.impl;

import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriteria;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.CbQLQueryHandler;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedClauseException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongCbQLException;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLAbstractResolver;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;
import com.oblavel.codebeamer.utils.CaseInsensitiveHashMap;
import com.oblavel.codebeamer.utils.Common;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Handle group by results
 */
@Component("TRACKER_ITEM_GROUP")
public class CbQLTrackerItemGroupImpl extends AbstractCbQLQueryHandler<CbQLGroupByResultDto> {

	private static final Logger logger = Logger.getLogger(CbQLTrackerItemGroupImpl.class);
	/**
	 * Suffix added to an original alias to form the row key that holds the name of that alias's
	 * grouping function, for example "totalCBQL_GROUPING_FUNCTION".
	 */
	public static final String CBQL_GROUPING_FUNCTION = "CBQL_GROUPING_FUNCTION";

	/** {@inheritDoc} */
	@Override
	public PaginatedDtoList<CbQLGroupByResultDto> findByCbQL(HttpServletRequest request, String cbQL, QueryContext context, int pageNumber, int pageSize) throws WrongCbQLException {
		try {

			UserDto user = (UserDto) context.getParameter(QueryContext.PARAM_TYPE.USER);

			CbQlToCriteriaImpl symbolVisitor = new CbQlToCriteriaImpl(appContext, context, request);
			// The first conversion keeps the group-by parts, and this criteria drives the group
			// query.
			CbQLCriteria groupCriteria = symbolVisitor.convertCbQL(cbQL);

			List<String> groupByAliases = groupCriteria.getGroupByAliases();

			Map<String, CbQLGroupingFunction> groupingFunctionsByAlias = groupCriteria.getGroupingFunctionsByAlias();

			// Rejects a query that has no select clause, or one whose group-by clause yields no
			// aliases.
			if (!groupCriteria.isHasSelectClause() || (groupCriteria.isHasGroupByClause() && groupByAliases.isEmpty())) {
				throw new UnsupportedClauseException(Arrays.asList(CbQLQueryHandler.CbQLClause.GROUPBY, CbQLQueryHandler.CbQLClause.SELECT));
			}

			Object hiddenTrackersParam = context.getParameter(QueryContext.PARAM_TYPE.HIDDEN_TRACKERS);

			boolean hiddenTrackers = false;

			// A missing or non-Boolean parameter leaves hiddenTrackers false.
			if(hiddenTrackersParam != null && hiddenTrackersParam instanceof Boolean) {
				hiddenTrackers = ((Boolean) hiddenTrackersParam).booleanValue();
			}

			Map<String, Object> parameters = trackerItemDao.collectCbQLGroupParameters(user, groupCriteria, EnumSet.of(TrackerItemDto.Flag.Deleted), getTrackerTypes(hiddenTrackers), hiddenTrackers? null : Boolean.TRUE,
					context.getBooleanParameter(QueryContext.PARAM_TYPE.FULL_TEXT_SEARCH),
					context.getBooleanParameter(QueryContext.PARAM_TYPE.SHOW_BRANCH_ITEMS),
					context.getBooleanParameter(QueryContext.PARAM_TYPE.ONLY_BRANCH_ITEMS));

			// A null parameter map ends the search with an empty page, so neither query runs.
			if (parameters == null) {
				return new PaginatedDtoList<>(pageNumber, pageSize, Collections.emptyList(), 0);
			}

			// Copies the plain group parts into their group-specific slots. The same copies are
			// made onto the item criteria below.
			groupCriteria.setGroupGroupingSelection(groupCriteria.getGroupingSelection());
			groupCriteria.setGroupGroupByClause(groupCriteria.getGroupByClause());
			groupCriteria.setGroupJoin(groupCriteria.getJoin());
			groupCriteria.setGroupOuterSelect(groupCriteria.getOuterSelect());
			groupCriteria.setGroupSelectClause(groupCriteria.getSelectClause());

			List<LinkedHashMap<String, Serializable>> groupResult = trackerItemDao.findGroupsBasedOnTrackerItemByCbQlCriteria(groupCriteria, parameters);

			// Case-insensitive, so result column names match aliases whatever case the database
			// returns them in.
			Map<String, CbQLProjectionWrapper> aliasWrappers = new CaseInsensitiveHashMap<>(groupCriteria.getWrappersByAlias());

			// Keyed by group key. Insertion order is kept, so leftover groups are appended in the
			// order the group query returned them.
			Map<String, Map<String, NamedDto>> groupResultMap = new LinkedHashMap<>();

			// Holds the last group that lacks a column for some alias. It is used to fill
			// null-group placeholders in the ordering expressions.
			Map<String, Serializable> possibleNullGroup = null;

			for (Map<String, Serializable> currentGroup : groupResult) {
				Map<String, NamedDto> resolvedGroup = new CaseInsensitiveHashMap<>();

				if (currentGroup != null) {

					for (Entry<String, Serializable> entry : currentGroup.entrySet()) {
						CbQLProjectionWrapper wrapper = aliasWrappers.get(entry.getKey());
						if (wrapper != null && wrapper.getResolver() != null) {
							resolvedGroup.put(entry.getKey(), wrapper.getResolver().resolveGroupValue(context, wrapper, entry.getValue()));
							// Also records the wrapper's field under "cbQLVariable[alias]" next to
							// the resolved value.
							resolvedGroup.put("cbQLVariable[" + entry.getKey() + "]", new NamedDto(1, wrapper.getField()));
						} else {
							resolvedGroup.put(entry.getKey(), new CbQLAbstractResolver.StringNamedDto(entry.getValue().toString()));
						}
					}

					//remember a group that lacks a value for one of the aliases
					for (String currentAlias : aliasWrappers.keySet()) {
						boolean found = false;
						// Keys are compared ignoring case because the wrapper map and the row map
						// may spell an alias differently.
						for (String currentGroupElementKey : currentGroup.keySet()) {
							if (currentAlias.equalsIgnoreCase(currentGroupElementKey)) {
								found = true;
								break;
							}
						}

						if (!found) {
							possibleNullGroup = currentGroup;
							break;
						}
					}

				}

				// Only group-by aliases that match in upper case count. For example, {count=3,
				// priority=high, status=Open} with aliases [PRIORITY, STATUS] gives
				// "PRIORITY@@@HIGH***STATUS@@@OPEN***", and a null row gives "EMPTY_KEY".
				String groupKey = CbQLStringUtil.generateGroupKey(currentGroup, groupByAliases);
				if (groupResultMap.containsKey(groupKey)) {
					Map<String, NamedDto> existedGroup = groupResultMap.get(groupKey);
					// Reaching here means the group-by values equal an earlier group's values
					// ignoring case, so their aggregates are combined into the earlier group.
					mergeCaseIntensiveGroups(existedGroup, resolvedGroup, groupingFunctionsByAlias, (Map<String, String>)context.getParameter(QueryContext.PARAM_TYPE.ORIGINAL_ALIASES));
				} else {
					groupResultMap.put(groupKey, resolvedGroup);
				}
			}

			// When every group had all aliases, a copy of the first group with each value set to 0
			// stands in for the null group.
			if (possibleNullGroup == null && groupResult != null && !groupResult.isEmpty()) {
				possibleNullGroup = new HashMap<>(groupResult.get(0));

				for (Entry<String, Serializable> currentEntry : possibleNullGroup.entrySet()) {
					currentEntry.setValue(0);
				}
			}

			PaginatedDtoList<CbQLGroupByResultDto> trackerItemsToGroups = new PaginatedDtoList<>(pageNumber, 1, new ArrayList<>(), 0);

			// With pageSize 0 the item query is skipped and the result holds only the groups.
			if (pageSize != 0 && groupResult != null && !groupResult.isEmpty()) {

				context = context.clone();
				// The CbQL is converted again with REMOVE_GROUP_BY_PARTS set on a cloned context.
				// Later reads of context in this method use the clone.
				context.addParameter(QueryContext.PARAM_TYPE.REMOVE_GROUP_BY_PARTS, Boolean.TRUE);

				symbolVisitor = new CbQlToCriteriaImpl(appContext, context, request);
				CbQLCriteria trackerItemCriteria = symbolVisitor.convertCbQL(cbQL);

				trackerItemCriteria.setGroupGroupingSelection(groupCriteria.getGroupingSelection());
				trackerItemCriteria.setGroupGroupByClause(groupCriteria.getGroupByClause());
				trackerItemCriteria.setGroupJoin(groupCriteria.getJoin());
				trackerItemCriteria.setGroupOuterSelect(groupCriteria.getOuterSelect());
				trackerItemCriteria.setGroupSelectClause(groupCriteria.getSelectClause());

				// The having parts come from the group criteria, so the item query filters by the
				// same group conditions.
				trackerItemCriteria.setHavingClause(groupCriteria.getHavingClause());
				trackerItemCriteria.setHavingGroupItemJoin(groupCriteria.getHavingGroupItemJoin());
				trackerItemCriteria.setHavingInnerSelectProjection(groupCriteria.getHavingInnerSelectProjection());
				trackerItemCriteria.setHavingJoin(groupCriteria.getHavingJoin());
				trackerItemCriteria.setHavingSelectResult(groupCriteria.getHavingSelectResult());
				trackerItemCriteria.setGroupHavingClause(groupCriteria.getGroupHavingClause());

				if (trackerItemCriteria.isAggregateOrder() && possibleNullGroup != null) {
					List<Order> orders = trackerItemCriteria.getOrder();

					ListIterator<Order> it = orders.listIterator();

					while (it.hasNext()) {
						Order currentOrder = it.next();
						String expression = currentOrder.getExpression();

						for (Entry<String, Serializable> currentGroupEntry : possibleNullGroup.entrySet()) {
							// Placeholders are "NULL_GROUP_VALUE_HOLDER" followed by the
							// upper-cased alias. For example, with a null group of {status=0},
							// "NULL_GROUP_VALUE_HOLDERSTATUS" becomes "0".
							expression = expression.replace("NULL_GROUP_VALUE_HOLDER" + currentGroupEntry.getKey().toUpperCase(), currentGroupEntry.getValue().toString());
						}

						it.set(new Order(expression, currentOrder.isAsc()));
					}
					trackerItemCriteria.setOrders(orders);
				}

				trackerItemsToGroups = trackerItemDao.findByGroupAndCbQlCriteria(user, trackerItemCriteria, EnumSet.of(TrackerItemDto.Flag.Deleted), pageNumber, pageSize, parameters,
						prepareFields((List<Integer>) context.getParameter(QueryContext.PARAM_TYPE.RESULT_FIELDS)), context);

				for (CbQLGroupByResultDto currentRow : trackerItemsToGroups.getList()) {
					String key = CbQLStringUtil.generateGroupKey(currentRow.getRowData(), groupByAliases);
					// Removing the group from the map makes sure it is not appended again as a
					// leftover below.
					currentRow.setRowData(new CaseInsensitiveHashMap<Serializable>(groupResultMap.remove(key)));
				}

			}

			// Copied into an ArrayList so that the add calls below work on whatever list the DAO
			// returned.
			trackerItemsToGroups.setList(new ArrayList<>(trackerItemsToGroups.getList()));

			// Groups that no item row claimed become their own result rows.
			for (Map<String, NamedDto> currentRow : groupResultMap.values()) {
				trackerItemsToGroups.getList().add(new CbQLGroupByResultDto(new CaseInsensitiveHashMap<Serializable>(currentRow)));
			}

			replaceAliasesAndAddGroupingFunctions(trackerItemsToGroups, (Map<String, String>) context.getParameter(QueryContext.PARAM_TYPE.ORIGINAL_ALIASES), groupingFunctionsByAlias);

			return trackerItemsToGroups;
		} catch (RuntimeException e) {
			logger.warn("Error while execute the following query : " + cbQL + " " + e.getMessage(), e);
			throw e;
		}

	}


	/**
	 * Merges the grouping function values of a group whose key only differs in case into the existing group.
	 */
	private void mergeCaseIntensiveGroups(Map<String, NamedDto> existedGroup, Map<String, NamedDto> resolvedGroup, Map<String, CbQLGroupingFunction> groupingFunctionsByAlias, Map<String, String> originalAliasMap) {

		// Maps each row key to its grouping function and to the pair of existing and incoming
		// values.
		Map<String, Pair<CbQLGroupingFunction, Pair<NamedDto, NamedDto>>> functionsValues = new HashMap<>();
		// Stays empty unless a COUNT alias is found. If several keys use COUNT, the last one
		// iterated wins.
		String countKey = "";

		for (Entry<String, NamedDto> existedGroupData : existedGroup.entrySet()) {
			// Row keys are mapped back to original aliases because groupingFunctionsByAlias is
			// keyed by those.
			String originalAlias = originalAliasMap.get(existedGroupData.getKey());

			CbQLGroupingFunction groupingFunction = groupingFunctionsByAlias.get(originalAlias);

			if (groupingFunction != null) {
				NamedDto resolvedValue = resolvedGroup.get(existedGroupData.getKey());
				NamedDto existedValue = existedGroupData.getValue();

				functionsValues.put(existedGroupData.getKey(), Pair.of(groupingFunction, Pair.of(existedValue, resolvedValue)));

				if (groupingFunction == CbQLGroupingFunction.COUNT) {
					countKey = existedGroupData.getKey();
				}
			}
		}

		// Every merged value is computed from the snapshot collected above. This lets AVG read the
		// pre-merge counts even if the COUNT entry in existedGroup was already overwritten.
		for (Entry<String, Pair<CbQLGroupingFunction, Pair<NamedDto, NamedDto>>> currentKey : functionsValues.entrySet()) {
			NamedDto newValue;
			switch (currentKey.getValue().getKey()) {
			// Example: averages 2 over 3 rows and 4 over 1 row give (6+4)/4 = 2.5. An average
			// needs a COUNT alias in the same query, and a result with a non-terminating decimal
			// expansion is rounded to DECIMAL128 precision.
			case AVG: //weighted by the count values of the two groups
					Pair<CbQLGroupingFunction, Pair<NamedDto, NamedDto>> countValues = functionsValues.get(countKey);
					int countLeft = Common.parseInt(countValues.getValue().getLeft().getName());
					int countRight = Common.parseInt(countValues.getValue().getRight().getName());

					BigDecimal left = new BigDecimal(currentKey.getValue().getValue().getLeft().getName()).multiply(new BigDecimal(countLeft));
					BigDecimal right = new BigDecimal(currentKey.getValue().getValue().getRight().getName()).multiply(new BigDecimal(countRight));

					BigDecimal result = left.add(right).divide(new BigDecimal(countLeft+countRight), MathContext.DECIMAL128);

					newValue = new CbQLAbstractResolver.StringNamedDto(result.toString());

					break;
			case COUNT:
			case SUM:
					// Values are parsed as decimals, so sums with decimals or beyond int range are
					// kept exact.
					BigDecimal left1 = new BigDecimal(currentKey.getValue().getValue().getLeft().getName());
					BigDecimal right1 = new BigDecimal(currentKey.getValue().getValue().getRight().getName());
					newValue = new CbQLAbstractResolver.StringNamedDto(left1.add(right1).toString());
					break;
			case MAX:
					BigDecimal left2 = new BigDecimal(currentKey.getValue().getValue().getLeft().getName());
					BigDecimal right2 = new BigDecimal(currentKey.getValue().getValue().getRight().getName());
					// Ties return the incoming text. For example, "2.0" against "2" compares equal
					// and yields "2".
					newValue = new CbQLAbstractResolver.StringNamedDto(left2.compareTo(right2) > 0 ? left2.toString() : right2.toString());
					break;
			case MIN:
					BigDecimal left3 = new BigDecimal(currentKey.getValue().getValue().getLeft().getName());
					BigDecimal right3 = new BigDecimal(currentKey.getValue().getValue().getRight().getName());
					// Ties keep the existing text.
					newValue = new CbQLAbstractResolver.StringNamedDto(left3.compareTo(right3) > 0 ? right3.toString() : left3.toString());
					break;
			// Values under any other function keep the existing group's value.
			default: newValue = currentKey.getValue().getValue().getLeft();
			}

			// Only keys already in existedGroup are written, so the merge adds no new entries.
			existedGroup.put(currentKey.getKey(), newValue);
		}

	}

	/**
	 * Renames internal row keys to the caller's original aliases in every row. It also moves the
	 * matching cbQLVariable entries and adds the grouping-function marker.
	 */
	private void replaceAliasesAndAddGroupingFunctions(PaginatedDtoList<CbQLGroupByResultDto> trackerItemsToGroups, Map<String, String> aliases, Map<String, CbQLGroupingFunction> groupingFunctionsByAlias) {
		// Nothing is renamed when no alias mapping is given.
		if (trackerItemsToGroups != null && trackerItemsToGroups.getList() != null && aliases != null && !aliases.isEmpty()) {
			for (CbQLGroupByResultDto cbQLGroupByResultDto : trackerItemsToGroups.getList()) {
				Map<String, Serializable> rowData = (Map<String, Serializable>) cbQLGroupByResultDto.getRowData();
				if (rowData != null) {
					for (Entry<String, String> currentOriginalAlias : aliases.entrySet()) {
						if (rowData.containsKey(currentOriginalAlias.getKey())) {
							// Renaming is done by removing the old key and putting its value under
							// the original alias.
							rowData.put(currentOriginalAlias.getValue(), rowData.remove(currentOriginalAlias.getKey()));
							String cbQLVariableKey = "cbQLVariable[" + currentOriginalAlias.getKey() + "]";
							if (rowData.containsKey(cbQLVariableKey)) {
								rowData.put("cbQLVariable[" + currentOriginalAlias.getValue() + "]", rowData.remove(cbQLVariableKey));
							}

							// For example, with the mapping x to total and total mapped to SUM,
							// the row gains "totalCBQL_GROUPING_FUNCTION" holding "SUM".
							if (groupingFunctionsByAlias.containsKey( currentOriginalAlias.getValue() )) {
								rowData.put(currentOriginalAlias.getValue() + CBQL_GROUPING_FUNCTION, new CbQLAbstractResolver.StringNamedDto(groupingFunctionsByAlias.get( currentOriginalAlias.getValue() ).name()));
							}
						}
					}
				}
			}
		}
	}
}
