/*
 * Directory context for the project provider that turns names relative to its fullPath into full
 * names and forwards attribute lookups and searches to the CbAccessor it was built with. Its
 * remaining DirContext methods do nothing and return null, apart from createSubcontext(String,
 * Attributes), which returns this context.
 */
package com.oblavel.codebeamer.servlet.webdav.cbprovider;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

class CbDirContext extends CbContext implements DirContext {
	private static final Logger log = Logger.getLogger(CbDirContext.class);

	CbDirContext(String path, CbAccessor accessor, Hashtable env) {
		super(path, accessor, env);
	}

	public Attributes getAttributes(String path) throws NamingException {
		try {
			// Lookup failures are logged at debug level and rethrown unchanged, so callers still
			// receive the original NamingException.
			return cbAccessor.getAttributes(add(fullPath, path));
		} catch (NamingException e) {
			log.debug("getAttributes", e);
			throw e;
		}
	}

	/**
	 * Reads two optional attributes. The "pattern" string becomes null when absent, and
	 * "recursive" counts only when its value equals the string "true", so a Boolean.TRUE value
	 * leaves the search non-recursive. The results are wrapped in a CbNamingEnumeration.
	 */
	public NamingEnumeration search(String path, Attributes searchAttributes) throws NamingException {
		Attribute searchPattern = searchAttributes.get("pattern");
		String pattern = null;
		if (searchPattern != null) {
			pattern = (String)searchPattern.get();
		}
		boolean searchRecursive = false;
		Attribute recursive = searchAttributes.get("recursive");
		if (recursive != null && "true".equals(recursive.get())) {
			searchRecursive = true;
		}
		SearchResult[] searchResult = cbAccessor.search(add(fullPath, path), pattern, searchRecursive);
		return new CbNamingEnumeration(searchResult);
	}

	// -- unsupported --
	public void bind(String name, Object obj, Attributes attrs) {
	}

	public void bind(Name name, Object obj, Attributes attrs) {
	}

	public DirContext createSubcontext(Name name, Attributes attrs) {
		return null;
	}

	/**
	 * Returns this same context, so no new subcontext object is created for the name.
	 */
	public DirContext createSubcontext(String name, Attributes attrs) {
		return this;
	}

	public Attributes getAttributes(Name name, String[] attrIds) {
		return null;
	}

	public Attributes getAttributes(Name name) {
		return null;
	}

	public Attributes getAttributes(String name, String[] attrIds) {
		return null;
	}

	public DirContext getSchema(Name name) {
		return null;
	}

	public DirContext getSchema(String name) {
		return null;
	}

	public DirContext getSchemaClassDefinition(Name name) {
		return null;
	}

	public DirContext getSchemaClassDefinition(String name) {
		return null;
	}

	public void modifyAttributes(Name name, int modOp, Attributes attrs) {
	}

	public void modifyAttributes(Name name, ModificationItem[] mods) {
	}

	public void modifyAttributes(String name, int modOp, Attributes attrs) {
	}

	public void modifyAttributes(String name, ModificationItem[] mods) {
	}

	public void rebind(Name name, Object obj, Attributes attrs) {
	}

	public void rebind(String name, Object obj, Attributes attrs) {
	}

	public NamingEnumeration search(Name name, Attributes attrs, String[] attrIds) {
		return null;
	}

	public NamingEnumeration search(Name name, Attributes attrs) {
		return null;
	}

	public NamingEnumeration search(Name name, String filter, Object[] filterArgs, SearchControls controls) {
		return null;
	}

	public NamingEnumeration search(Name name, String filter, SearchControls controls) {
		return null;
	}

	public NamingEnumeration search(String name, Attributes attrs, String[] attrIds) {
		return null;
	}

	public NamingEnumeration search(String name, String filter, Object[] filterArgs, SearchControls controls) {
		return null;
	}

	public NamingEnumeration search(String name, String filter, SearchControls controls) {
		return null;
	}
}
