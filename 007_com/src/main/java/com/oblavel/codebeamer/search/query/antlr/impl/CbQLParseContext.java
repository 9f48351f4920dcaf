/*
 * Mutable holder shared while a parse runs. It keeps the root criteria, the criterion currently
 * being built, and projection wrappers for the having clause, keyed by name.
 */
package com.oblavel.codebeamer.search.query.antlr.impl;

import com.oblavel.codebeamer.search.query.antlr.CbQLCriteria;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;

import java.util.HashMap;
import java.util.Map;

public class CbQLParseContext {
    private CbQLCriteria rootCriteria;

    private CbQLCriterion criterion;

    /**
     * Starts as an empty map so callers can add entries without a null check; the setter replaces
     * the whole map.
     */
    private Map<String, CbQLProjectionWrapper> havingWrappers = new HashMap<>();

    public CbQLCriteria getRootCriteria() {
        return rootCriteria;
    }

    public void setRootCriteria(CbQLCriteria rootCriteria) {
        this.rootCriteria = rootCriteria;
    }

    public CbQLCriterion getCriterion() {
        return criterion;
    }

    public void setCriterion(CbQLCriterion criterion) {
        this.criterion = criterion;
    }

    public Map<String, CbQLProjectionWrapper> getHavingWrappers() {
        return havingWrappers;
    }

    public void setHavingWrappers(Map<String, CbQLProjectionWrapper> havingWrappers) {
        this.havingWrappers = havingWrappers;
    }
}
