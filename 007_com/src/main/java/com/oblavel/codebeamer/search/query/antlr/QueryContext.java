/*
 * Per-query bag of settings keyed by PARAM_TYPE, plus a stack of the CbQL functions being
 * resolved. Values are stored as Object and cast on read, so reading with the wrong type fails
 * with ClassCastException where the value is used. Predefined orders live in one map stored under
 * PREDEFINED_ORDER.
 */
package com.oblavel.codebeamer.search.query.antlr;

import com.oblavel.codebeamer.search.query.antlr.model.CbQLFunctionDto;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Context for a CBQL query.
 */
public class QueryContext {

	/**
	 * The resolver added settings types
	 */
	public static enum PARAM_TYPE {
		USER, RESOLVED_DATE, HIDDEN_TRACKERS, REMOVE_GROUP_BY_PARTS, ORIGINAL_ALIASES, LOCALE, TRACKER_ID_TO_EXTRA_INFO, RESULT_FIELDS, AGGREGATE_ORDER, FULL_TEXT_SEARCH, SHOW_BRANCH_ITEMS, ONLY_BRANCH_ITEMS, EXTERNAL_ITEM_ID_FILTER, PREDEFINED_ORDER, BACKLOG_PROJECT, IS_HAVING_PHASE, RESULT_TRACKER_IDS, SERVLET_REQUEST, CURRENT_PROJECT
	}

	private final Map<PARAM_TYPE, Object> parameters = new HashMap<PARAM_TYPE, Object>();

	private final Stack<CbQLFunctionDto> cbQLFunctionStack = new Stack<CbQLFunctionDto>();

	public void addParameter(PARAM_TYPE type, Object parameter) {
		parameters.put(type, parameter);
	}

	/**
	 * Unchecked cast whose type comes from the assignment target; an absent key gives null.
	 */
	public <T> T getParameter(PARAM_TYPE type) {
		return (T) parameters.get(type);
	}


	public boolean getBooleanParameter(PARAM_TYPE type){
		// A missing entry gives false; a non-Boolean value throws ClassCastException.
		Boolean b = (Boolean) parameters.get(type);
		return b == null ? false : b;
	}

	public void removeParameter(PARAM_TYPE param) {
		parameters.remove(param);
	}

	@Override
	public QueryContext clone(){
		QueryContext ret = new QueryContext();
		ret.parameters.putAll(this.parameters);
		return ret;
	}

	public CbQLFunctionDto popCbQLFunction() {
		// Throws EmptyStackException on an empty stack, unlike peekCbQLFunction, which returns
		// null.
		return cbQLFunctionStack.pop();
	}

	public CbQLFunctionDto peekCbQLFunction() {
		return getStackSize() > 0 ? cbQLFunctionStack.peek() : null;
	}

	public void pushCbQLFunction(CbQLFunctionDto item) {
		cbQLFunctionStack.push(item);
	}

	/**
	 * Returns with the current stack size
	 * @return
	 */
	public int getStackSize() {
		return cbQLFunctionStack.size();
	}

	/**
	 * Adds cbQL predefined order to context
	 * @param variable
	 * @param orderParam
	 */
	public void addPredefinedOrder(String variable, Object orderParam) {
		Map<String, Object> orders = getParameter(PARAM_TYPE.PREDEFINED_ORDER);
		// The map is created on first use and stored, so later calls add to it.
		if (orders == null) {
			addParameter(PARAM_TYPE.PREDEFINED_ORDER, orders = new HashMap<String, Object>());
		}
		orders.put(variable, orderParam);
	}

	public Object getPredefinedOrder(String cbQLVariable) {
		Map<String, Object> orders = getParameter(PARAM_TYPE.PREDEFINED_ORDER);
		if (orders != null) {
			return orders.get(cbQLVariable);
		}
		return null;
	}
}
