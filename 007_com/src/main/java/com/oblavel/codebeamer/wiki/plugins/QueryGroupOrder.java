/*
 * Names the two sort directions for grouped query results, each with its text name.
 */
package com.oblavel.codebeamer.wiki.plugins;

import org.apache.commons.lang3.StringUtils;

public enum QueryGroupOrder {
	ASC("ASC"),
	DESC("DESC");

	private String name;

	private QueryGroupOrder(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Matches ignoring case, so "desc" gives DESC; null, blank or unknown input returns null.
	 */
	public static QueryGroupOrder lookup(String nameParameter) {
		QueryGroupOrder result = null;

		if (StringUtils.isNotBlank(nameParameter)) {
			for (QueryGroupOrder item : QueryGroupOrder.values()) {
				if (item.getName().equalsIgnoreCase(nameParameter)) {
					result = item;
					break;
				}
			}
		}
		return result;
	}
}
