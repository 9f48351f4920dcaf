/*
 * Holds one SQL condition and whether it joins the next term with AND (the default) or OR.
 * toString prefixes that connector, so Criteria's de-duplication keeps equal expressions that have
 * different connectors.
 */
package com.oblavel.codebeamer.persistence.util;

/**
 * Helper class for use with Criteria.
 */
public class Criterion implements Comparable {
    private boolean and;
    private String expression;

    @Override
    public int compareTo(Object o){
    	// Compares the other object against this one, giving reversed, case-insensitive order.
    	return o.toString().compareToIgnoreCase(toString());
    }
    
    public Criterion(String expression) {
        super();
        this.and = true;
        this.expression = expression;
    }
    
    public String getExpression() {
        return expression;
    }

    public boolean isAnd() {
        return and;
    }
    public void setAnd(boolean and) {
        this.and = and;
    }
    
    @Override
    public String toString() {
    	return (isAnd() ? "AND " : "OR ") + getExpression();
    }
}
