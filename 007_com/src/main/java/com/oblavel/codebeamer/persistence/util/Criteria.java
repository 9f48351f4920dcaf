/*
 * Collects SQL condition fragments and ORDER BY entries and renders them as text. getCriteria
 * joins the conditions, toString appends the ORDER BY clause, and the max-results limit, user id
 * and read-permission flag are carried along for whoever runs the query. Each stored condition is
 * either a single Criterion or a whole collection added by addDisjunction. Before rendering,
 * entries with equal toString text are collapsed into one.
 */
package com.oblavel.codebeamer.persistence.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A helper class to build query criteria.
 * 
 */
public class Criteria implements Serializable {
	/**
	 * Holds Criterion objects and Collection<Criterion> groups side by side; getCriteria tells
	 * them apart with instanceof.
	 */
	private List<Object> criterion = new ArrayList<Object>();
	protected List<Order> orderBy = new ArrayList<Order>();
	/**
	 * -1 means no limit was set; setMaxResults maps every non-positive value to it.
	 */
	private int maxResults = -1;
	/**
	 * The user who is executing the query.
	 */
	private Number userId = null;
	/**
	 * <code>true</code> if result rows must be checked for read permissions.
	 */
	private boolean onlyReadAble = true;

	public Criteria() {
	}

	/**
	 * Starts with the given restrictions, joined by their own AND/OR flags; nulls are skipped.
	 */
	public Criteria(Criterion... restrictions) {
		for (Criterion c : restrictions) {
			add(c);
		}
	}
	
	public void addDisjunction(Collection<Criterion> list) {
		if (list!= null && !list.isEmpty()){
			for(Criterion c :list) {
				// Clearing the AND flag on every member makes listToString join the group with OR;
				// this changes the caller's own Criterion objects.
				c.setAnd(false);
			}
			// The collection is stored as one element, so it renders as a single parenthesised
			// group.
			criterion.add(list);
		}
	}

	public void add(Criterion c) {
		// an empty plain criterion (e.g. of an empty filter) adds nothing
		if (c != null && !(c.getClass() == Criterion.class && StringUtils.isEmpty(c.getExpression()))) {
			criterion.add(c);
		}
	}

	public void add(int index, Criterion c) {
		if (c != null) {
			// The index is clamped into range: -3 inserts at 0, and 99 on a list of size 2 inserts
			// at 2. Unlike add(Criterion), this does not filter out an empty plain criterion.
			criterion.add(Math.max(0, Math.min(index, criterion.size())), c);
		}
	}

	public void addOrder(Order order) {
		if (order != null) {
			orderBy.add(order);
		}
	}

	/**
	 * Resets every field to the values a new Criteria starts with.
	 */
	public void clear() {
		criterion.clear();
		orderBy.clear();
		maxResults = -1;
		userId = null;
		onlyReadAble = true;
	}

	public List<Order> getOrder() {
		// Returns the live list, so a caller adding to it changes this criteria's ordering.
		return orderBy;
	}

	private String listToString(Collection<Criterion> list) {
		list = makeUniqAndSort(list);
		StringBuffer buf = new StringBuffer();
		buf.append('(');
		for (Iterator<Criterion> cit = list.iterator(); cit.hasNext();) {
			Criterion c=cit.next();
			buf.append(c.getExpression());
			if (cit.hasNext()) {
				buf.append(c.isAnd() ? " AND " : " OR ");
			}
		}
		buf.append(')');
		return buf.toString();
	}
	
	private<T> Collection<T> makeUniqAndSort(Collection<T> collection)
	{
		// Entries are keyed by toString text. A duplicate keeps the position of its first
		// occurrence but holds the last value put; otherwise insertion order is kept.
		Map<String,T> set=new LinkedHashMap<String,T>();
		for (T o:collection)
			set.put(o.toString(),o);
		
		return set.values();
	}
	
	public boolean hasCriteria() {
		return criterion != null && criterion.size() > 0;
	}

	public String getCriteria() {
		Collection<Object> collection = makeUniqAndSort(criterion);
		StringBuffer buf=new StringBuffer();
		// Each element's own AND flag decides the joiner after it, and a group is always followed
		// by AND. For example, a (AND), group [b, c], d gives "a AND (b OR c) AND d".
		for (Iterator<Object> it = collection.iterator(); it.hasNext();) {
			Object object = it.next();
			if (object instanceof Collection) {
				buf.append(listToString((Collection<Criterion>) object));
				if (it.hasNext()) {
					buf.append(" AND ");
				}				
			}
			else {
				Criterion c=(Criterion) object;
				buf.append(c.getExpression());
				if (it.hasNext()) {
					buf.append(c.isAnd() ? " AND " : " OR ");
				}
			}
		}
		return buf.toString();
	}

	public boolean hasOrderBy() {
		return orderBy != null && orderBy.size() > 0;
	}

	public String getOrderBy() {
		StringBuilder buf=new StringBuilder();
		for (Iterator<Order> it = orderBy.iterator(); it.hasNext();) {
			Order order=it.next();
			if (buf.length() != 0) {
				buf.append(',');
			}
			buf.append(order.getExpression());
			buf.append(order.isAsc() ? " ASC" : " DESC");
		}
		// Returns null rather than an empty string when no order was added; toString checks with
		// isNotBlank and then adds no ORDER BY.
		return (buf.length() > 0 ? buf.toString() : null);
	}

	/**
	 * @return the maxResults
	 */
	public int getMaxResults() {
		return maxResults;
	}

	/**
	 * @param max the maxResults to set
	 */
	public void setMaxResults(int max) {
		// For example, 0 or -5 become -1, while 20 stays 20.
		this.maxResults = (max <= 0 ? -1 : max);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(getCriteria());
		String ord = getOrderBy();
		if (StringUtils.isNotBlank(ord)) {
			buf.append(" ORDER BY ");
			buf.append(ord);
		}
		return buf.toString();
	}

	/**
	 * @return the userId
	 */
	public Number getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(Number userId) {
		this.userId = userId;
	}

	/**
	 * @return the onlyReadAble
	 */
	public boolean isOnlyReadAble() {
		return onlyReadAble;
	}

	/**
	 * @param onlyReadAble the onlyReadAble to set
	 */
	public void setOnlyReadAble(boolean onlyReadAble) {
		this.onlyReadAble = onlyReadAble;
	}
}
