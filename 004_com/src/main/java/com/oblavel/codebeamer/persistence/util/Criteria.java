package com.oblavel.codebeamer.persistence.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class to build the WHERE and ORDER BY parts of an SQL statement.
 */
public class Criteria implements Serializable{
	/**
	 * Holds Criterion objects, or collections of them added as disjunctions.
	 */
	private List<Object> criterion;
	private List<Order> orderBy;
	private int maxResults;
	private Number userId; // userId for the SQL QUERY security session data
	private boolean onlyReadAble; //should it return non readable element in the query?
	
	public Criteria() {
		this.criterion = new ArrayList<Object>();
		this.orderBy = new ArrayList<Order>();
		// -1 means there is no row limit.
		this.maxResults = -1;
		this.userId = null;
		this.onlyReadAble = true;
	}
	
	/**
	 * Add a new disjunction to criteria.
	 * @param list the terms connected with OR operator.
	 */
	public void addDisjunction(Collection<Criterion> list) {
		if(list == null || list.isEmpty())
			return;
		// Every term of a disjunction is set to OR, which changes the Criterion objects passed in.
		for (Iterator<Criterion> i=list.iterator(); i.hasNext(); )
			i.next().setAnd(false);
		criterion.add(list);
	}
	
	/**
	 * Add a new term to criteria.
	 * @param c the criterion to add.
	 */
	public void add(Criterion c) {
		if(c != null)
			criterion.add(c);
	}
	
	/**
	 * Insert a new criterion at a defined position. 
	 * @param index the position to insert item
	 * @param c the criterion to insert.
	 */
	public void add(int index, Criterion c) {
		if(c != null)
			criterion.add(Math.max(0, Math.min(index, criterion.size()))  , c);
	}
	
	/**
	 * Add a new order by to criteria.
	 * @param order the order to add.
	 */
	public void addOrder(Order order) {
		if(order != null)
			orderBy.add(order);
	}	
	
	public void clear() {
		criterion.clear();
		orderBy.clear();
		this.maxResults = -1;
		this.userId = null;
		this.onlyReadAble = true;
	}
	/**
	 * Get order by criteria
	 * @return the order by criteria list
	 */
	public List<Order> getOrder() {
		return orderBy;
	}
	
	private String listToString(Collection<Criterion> list) {
		
		// Terms are deduplicated by toString, which includes the AND/OR prefix, while their first
		// order is kept. Nothing is sorted.
		list = makeUniqAndSort(list);
		
		StringBuffer buf = new StringBuffer();
		buf.append('(');
	  	for (Iterator iter=list.iterator(); iter.hasNext();) {
	  		Criterion c=(Criterion)iter.next();
	  		buf.append(c.getExpression());
	  		// The connector comes from the term before it, and the last term's flag is ignored.
	  		if(iter.hasNext())
	  			buf.append(c.isAnd()?" AND ":" OR ");
	  	}
	  	buf.append(')');
	  	return buf.toString();		
	}
	
	private <T> Collection<T> makeUniqAndSort(Collection<T> collection) {
		Map<String,T> set = new LinkedHashMap<String,T>();
		for (T t : collection) {
			set.put(t.toString(), t);
		}
		return set.values();		
	}

	public boolean hasCriteria() {
		return criterion != null && criterion.size() > 0;
	}
	/**
	 *  Get WHERE statement for this Criteria instance
	 * @return the WHERE criteria
	 */
	public String getCriteria()
	{
		// Duplicates are dropped by toString. A collection's toString is its elements' text, so
		// equal disjunctions collapse into one.
		Collection<Object> collection = makeUniqAndSort(criterion);
		StringBuffer buf = new StringBuffer();
	  	for (Iterator iter=collection.iterator(); iter.hasNext();)
		{
	  		Object object = iter.next();
	  		// A disjunction is always joined to the next item with AND, whatever its own flags.
	  		if(object instanceof Collection) {
	  			buf.append(listToString((Collection)object));
	  			if(iter.hasNext()) {
	  				buf.append(" AND ");
	  			}
	  		} else {
	  			Criterion c = (Criterion)object;
	  			buf.append(c.getExpression());
	  			if(iter.hasNext())
	  				buf.append(c.isAnd()?" AND ":" OR ");
	  		}
		}
		return buf.toString();
		
	}
	public boolean hasOrderBy() {
		return orderBy != null && orderBy.size() > 0;
	}
	/**
	 * Get order by statement for this criteria.
	 * @return ORDER BY statement
	 */
	public String getOrderBy()
	{

		StringBuffer buf = new StringBuffer();
	  	for (Iterator iter=orderBy.iterator(); iter.hasNext();)
		{
			Order order=(Order)iter.next();
			if(buf.length()!=0)
				buf.append(',');
			buf.append(order.getExpression());
			buf.append(order.isAsc()?" ASC":" DESC");
		}
		return buf.toString();
		
	}
	
	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int max) {
		// Zero or a negative value means no limit and is stored as -1.
		this.maxResults = max <= 0 ? -1 : max;
	}
	
	public String toString() {
		String ord = getOrderBy();
		StringBuffer buf = new StringBuffer(getCriteria());
		if(ord.length() != 0) {
			buf.append(" ORDER BY ");
			buf.append(ord);
		}
		return buf.toString();
	}

	public Number getUserId() {
		return userId;
	}

	public void setUserId(Number userId) {
		this.userId = userId;
	}
	
	public boolean isOnlyReadAble() {
		return onlyReadAble;
	}
	
	public void setOnlyReadAble(boolean onlyReadAble) {
		this.onlyReadAble = onlyReadAble;
	}
}
