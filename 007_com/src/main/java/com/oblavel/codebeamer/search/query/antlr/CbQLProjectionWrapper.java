/*
 * Holds, for one field of a CbQL grouping, what is needed to project it: the field string, an
 * optional resolver, projection, join and selection criteria, and an alias, all set after
 * construction. Nothing is validated and each member is a plain accessor, so any of these except
 * the field may be null until a caller fills it.
 */
package com.oblavel.codebeamer.search.query.antlr;

/**
 * Wraps a projection.
 */
public class CbQLProjectionWrapper {
	private CbQLCriterion projection;
	private CbQLCriterion joinCriterion;
	private String alias;
	private String field;
	private com.oblavel.codebeamer.search.query.antlr.CbQLResolver resolver;
	private CbQLCriterion selection;

	/**
	 * Leaves the resolver null; use the two-argument constructor or setResolver when one is
	 * needed.
	 */
	public CbQLProjectionWrapper(String field) {
		this.field = field;
	}

	public CbQLProjectionWrapper(String field, com.oblavel.codebeamer.search.query.antlr.CbQLResolver resolver) {
		this.field = field;
		this.resolver = resolver;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public CbQLCriterion getJoinCriterion() {
		return joinCriterion;
	}

	public void setJoinCriterion(CbQLCriterion joinCriterion) {
		this.joinCriterion = joinCriterion;
	}

	public CbQLCriterion getProjection() {
		return projection;
	}

	public void setProjection(CbQLCriterion projection) {
		this.projection = projection;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public com.oblavel.codebeamer.search.query.antlr.CbQLResolver getResolver() {
		return resolver;
	}

	public void setResolver(com.oblavel.codebeamer.search.query.antlr.CbQLResolver resolver) {
		this.resolver = resolver;
	}

	public void setSelection(CbQLCriterion selection) {
		this.selection = selection;
	}

	public CbQLCriterion getSelection() {
		return this.selection;
	}

}
