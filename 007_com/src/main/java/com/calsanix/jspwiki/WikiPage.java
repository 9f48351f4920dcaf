/*
 * Holds the metadata of one wiki page version: an engine reference and name fixed at construction,
 * settable version, author, date and size, and a string-keyed attribute map; setters store values
 * unchecked.
 */
package com.calsanix.jspwiki;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A page (one version of it) of the wiki: its name, version, author, date and attributes.
 */
public class WikiPage implements Cloneable {

	private final WikiEngine m_engine;
	private String m_name;
	/**
	 * Stays -1 until setVersion is called, as m_fileSize does until setSize.
	 */
	private int m_version = -1;
	private String m_author;
	private Date m_lastModified;
	private long m_fileSize = -1;
	private final Map<String, Object> m_attributes = new HashMap<String, Object>();

	public WikiPage(WikiEngine engine, String name) {
		m_engine = engine;
		m_name = name;
	}

	public WikiEngine getEngine() {
		return m_engine;
	}

	public String getName() {
		return m_name;
	}

	public int getVersion() {
		return m_version;
	}

	public void setVersion(int version) {
		m_version = version;
	}

	public String getAuthor() {
		return m_author;
	}

	public void setAuthor(String author) {
		m_author = author;
	}

	public Date getLastModified() {
		return m_lastModified;
	}

	public void setLastModified(Date date) {
		m_lastModified = date;
	}

	public long getSize() {
		return m_fileSize;
	}

	public void setSize(long size) {
		m_fileSize = size;
	}

	public Object getAttribute(String key) {
		return m_attributes.get(key);
	}

	public void setAttribute(String key, Object value) {
		m_attributes.put(key, value);
	}

	/**
	 * Returns the live map, not a copy, so callers' changes alter this page's attributes.
	 */
	public Map<String, Object> getAttributes() {
		return m_attributes;
	}

	@Override
	public String toString() {
		// For name Main at version 3 this yields WikiPage [Main,version=3].
		return "WikiPage [" + m_name + ",version=" + m_version + "]";
	}
}
