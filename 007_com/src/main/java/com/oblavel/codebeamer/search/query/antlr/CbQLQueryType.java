/*
 * Kinds of CbQL query; tracker items is the only kind defined.
 */
package com.oblavel.codebeamer.search.query.antlr;

public enum CbQLQueryType {
	TRACKER_ITEM
}
