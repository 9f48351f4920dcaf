package com.oblavel.codebeamer.servlet.webdav.cbprovider;

import java.io.InputStream;

import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

import org.apache.naming.resources.Resource;
import org.apache.naming.resources.ResourceAttributes;

/**
 * @see CbDirContext
 */
interface CbAccessor {

	/**
	 * Delete an object.
	 * 
	 * @param name
	 * @throws NamingException
	 */
	void unbind(Name name) throws NamingException;

	/**
	 * List contents of the container at <code>name</code>
	 * @param name Absolute path
	 * @throws NamingException
	 */
	NameClassPair[] list(Name name) throws NamingException;

	/**
	 * Returns true if the given absolute path denotes a container.
	 */
	boolean isDirectory(Name absNameInProject) throws NamingException;

	/**
	 * Returns attributes of a resource in the <code>name</code> container or the container itself.
	 *  
	 * @param name Absolute path.
	 * @throws NamingException
	 */
	ResourceAttributes getAttributes(Name name) throws NamingException;

	/**
	 * @param name Absolute path.
	 * @return Resource found at <code>name</code>
	 * @throws NamingException
	 */
	Resource lookup(Name name) throws NamingException;

	/**
	 * 
	 * @param name Absolute path
	 * @throws NamingException
	 */
	void createDirectory(Name name) throws NamingException;

	/**
	 * 
	 * @param name Absolute path
	 * @param stream Resource's Stream
	 * @throws NamingException
	 */
	void createFile(Name name, InputStream stream) throws NamingException;

	/**
	 * Replace the given attachment.
	 * @param name Path to the attachment
	 * @param stream Resource's Stream
	 * @throws NamingException
	 */
	void updateFile(Name name, InputStream stream) throws NamingException;

	/**
	 * Rename container or resource.
	 * @param oldName Original name.
	 * @param newName New name.
	 * @throws NamingException
	 */
	void rename(Name oldName, Name newName) throws NamingException;

	/**
	 * Searches in contents of the container at <code>searchPath</code> with the given filter.
	 *  
	 * @param searchPath 
	 * @param filter
	 * @param all
	 * @return search result
	 * @throws NamingException
	 */
	SearchResult[] search(Name searchPath, String filter, boolean all) throws NamingException;

}
