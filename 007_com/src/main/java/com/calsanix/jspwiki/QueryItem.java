package com.calsanix.jspwiki;

/**
 * One word of a page search and how it counts.
 */
public class QueryItem {
	/**
	 * type holds one of these three. REQUESTED is zero, so a new item starts as requested.
	 */
	public static final int REQUIRED = 1;
	public static final int FORBIDDEN = -1;
	public static final int REQUESTED = 0;

	public String word;
	public int type;
}
