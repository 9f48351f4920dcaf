/*
 * Stand-in for Tomcat 7's org.apache.naming.resources.ResourceAttributes (removed in Tomcat 8): the attributes
 * of a directory context entry (name, collection or not, dates, length) under their WebDAV property names.
 * Only the members the web application uses.
 */
package org.apache.naming.resources;

import java.util.Date;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

@SuppressWarnings("serial")
public class ResourceAttributes extends BasicAttributes {

	public static final String CREATION_DATE = "creationdate";
	public static final String LAST_MODIFIED = "getlastmodified";
	public static final String NAME = "displayname";
	public static final String TYPE = "resourcetype";
	public static final String CONTENT_LENGTH = "getcontentlength";
	public static final String COLLECTION_TYPE = "<collection/>";

	public ResourceAttributes() {
	}

	public ResourceAttributes(Attributes attributes) {
		try {
			for (NamingEnumeration<? extends Attribute> all = attributes.getAll(); all.hasMore();) {
				put(all.next());
			}
		} catch (NamingException ex) {
			// the attributes read so far are kept
		}
	}

	public boolean isCollection() {
		return COLLECTION_TYPE.equals(value(TYPE));
	}

	public void setCollection(boolean collection) {
		if (collection) {
			put(TYPE, COLLECTION_TYPE);
		} else {
			remove(TYPE);
		}
	}

	public void setName(String name) {
		put(NAME, name);
	}

	/**
	 * @return the content length, or -1 if not known
	 */
	public long getContentLength() {
		Object length = value(CONTENT_LENGTH);
		return length instanceof Number ? ((Number) length).longValue() : -1L;
	}

	public void setContentLength(long contentLength) {
		put(CONTENT_LENGTH, Long.valueOf(contentLength));
	}

	public Date getCreationDate() {
		Object date = value(CREATION_DATE);
		return date instanceof Date ? (Date) date : null;
	}

	public void setCreationDate(Date creationDate) {
		put(CREATION_DATE, creationDate);
	}

	public Date getLastModifiedDate() {
		Object date = value(LAST_MODIFIED);
		return date instanceof Date ? (Date) date : null;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		put(LAST_MODIFIED, lastModifiedDate);
	}

	private Object value(String id) {
		Attribute attribute = get(id);
		try {
			return attribute != null ? attribute.get() : null;
		} catch (NamingException ex) {
			return null;
		}
	}
}
