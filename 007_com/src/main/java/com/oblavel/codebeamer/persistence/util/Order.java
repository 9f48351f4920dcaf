package com.oblavel.codebeamer.persistence.util;

import java.io.Serializable;

/**
 * One ORDER BY element of a Criteria: an SQL expression and its direction.
 */
public class Order implements Serializable {
	private String expression;
	private boolean asc;

	public Order(String expression, boolean asc) {
		this.expression = expression;
		this.asc = asc;
	}

	/**
	 * e.g. Order.desc("name") prints as "name DESC"; the expression is used as given.
	 */
	public static Order asc(String expression) {
		return new Order(expression, true);
	}

	public static Order desc(String expression) {
		return new Order(expression, false);
	}

	public String getExpression() {
		return expression;
	}

	public boolean isAsc() {
		return asc;
	}

	@Override
	public String toString() {
		return expression + (asc ? " ASC" : " DESC");
	}
}
