/*
 * Picks stored CbQL queries that a dashboard widget editor can offer, based on their group-by
 * clauses. getGroupings turns one query string into the list of its group-by fields by converting
 * it to JSON with the caller's user in the query context; the count-based filter and the count map
 * both rely on it. filterQueries only does a plain text search for "group by".
 * getQueriesGroupedByDate hands the date-grouping check to CbQLManager and merges its results for
 * two lists. Every method is static and keeps no state.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.persistence.dto.CbQLDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLJsonImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

public abstract class StoredQueryEditorUtil {
	private static final Logger LOGGER = Logger.getLogger(StoredQueryEditorUtil.class);

	/**
	 * Keeps only the queries whose text contains "group by" in any letter case, such as "... GROUP
	 * BY status"; text with two spaces between the words is dropped. Null entries and queries with
	 * null text are dropped too. The returned list is a new copy, so the caller's list is left
	 * unchanged.
	 */
	public static List<CbQLDto> filterQueries(UserDto user, List<CbQLDto> allAvaiableQueries) {
		allAvaiableQueries = new ArrayList<CbQLDto>(Collections2.filter(allAvaiableQueries, new Predicate<CbQLDto>() {
			@Override
			public boolean apply(CbQLDto dto) {
				if (dto != null && dto.getQuery() != null) {
					return dto.getQuery().toLowerCase().indexOf("group by") >= 0;
				}
				return false;
			}
		}));
		return allAvaiableQueries;
	}

	/**
	 * Keeps the queries whose group-by field count equals count. getGroupings returns an empty
	 * list when conversion fails, so such a query counts as having zero groupings and is kept only
	 * when count is 0.
	 */
	public static List<CbQLDto> filterQueriesByGroupByCount(List<CbQLDto> allAvaiableQueries, final int count, final UserDto user, final ApplicationContext applicationContext) {
		allAvaiableQueries = new ArrayList<CbQLDto>(Collections2.filter(allAvaiableQueries, new Predicate<CbQLDto>() {
			@Override
			public boolean apply(CbQLDto dto) {
				boolean result = false;
				if (dto != null && dto.getQuery() != null) {
					try {
						return getGroupings(dto.getQuery(), user, applicationContext).size() == count;
					} catch (Exception ex) {
						LOGGER.warn(String.format("Query can not be used, query name: %s", dto.getName()), ex);
						return result;
					}
				}
				return result;
			}
		}));
		return allAvaiableQueries;
	}

	/**
	 * Maps each non-null query to its number of group-by fields. Null entries are skipped, and a
	 * query whose lookup throws is logged and left out of the map.
	 */
	public static Map<CbQLDto, Integer> getQueryGroupByCounts(List<CbQLDto> allAvaiableQueries, UserDto user, ApplicationContext applicationContext) {
		Map<CbQLDto, Integer> result = new HashMap<CbQLDto, Integer>();
		for (CbQLDto dto : allAvaiableQueries) {
			try {
				if (dto != null) {
					result.put(dto, getGroupings(dto.getQuery(), user, applicationContext).size());
				}
			} catch (Exception ex) {
				LOGGER.warn(String.format("Query can not be used, query name: %s", dto.getName()), ex);
			}
		}
		return result;
	}

	/**
	 * Builds the query context with the given user as the USER parameter, so the converter
	 * resolves the query on behalf of that user.
	 */
	public static List<String> getGroupings(String queryString, UserDto user, ApplicationContext applicationContext) {
		List<String> result = new ArrayList<String>();
		QueryContext queryContext = new QueryContext();
		queryContext.addParameter(QueryContext.PARAM_TYPE.USER, user);
		CbQLJsonImpl symbolVisitor = new CbQLJsonImpl(applicationContext, queryContext);
		try {
			// The JSON is expected to hold groupBy.value as an array of objects, each with a
			// "field" entry. For example, [{field:"status"},{field:"assignedTo"}] gives
			// ["status","assignedTo"].
			JsonNode node = symbolVisitor.convertCbQL(queryString);
			JsonNode groupBy = node.get("groupBy");
			if (groupBy != null) {
				JsonNode values = groupBy.get("value");
				for (int i = 0; i < values.size(); i++) {
					result.add(values.get(i).get("field").asText());
				}
			}
		} catch (Exception ex) {
			LOGGER.warn(String.format("Query can not be used, query string: %s", queryString), ex);
		}
		return result;
	}

	/**
	 * Unions the date-grouped queries from both lists. The HashSet drops entries that CbQLDto's
	 * equals and hashCode treat as the same, and the order is not kept.
	 */
	public static Set<CbQLDto> getQueriesGroupedByDate(HttpServletRequest request, UserDto user, List<CbQLDto> availableQueries, List<CbQLDto> ownedQueries, final CbQLManager cbqlManager) {
		Set<CbQLDto> result = new HashSet<CbQLDto>();
		result.addAll(cbqlManager.filterQueriesByDateGroupingField(request, user, availableQueries));
		result.addAll(cbqlManager.filterQueriesByDateGroupingField(request, user, ownedQueries));
		return result;
	}
}
