package com.calsanix.jspwiki.auth.authorize;

/**
 * A named group of wiki users.
 */
public class Group {

	private final String m_name;

	public Group(String name) {
		// The name is set once here, and Group has no setter.
		m_name = name;
	}

	public String getName() {
		return m_name;
	}
}
