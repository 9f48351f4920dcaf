package com.oblavel.codebeamer.servlet.webdav.cbprovider;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.apache.naming.resources.Resource;

/**
 * This class implements the {@link javax.naming.Context} interface as a plugin
 * for Catalina in order to access resources. This class is used as the common
 * ancestor of the {@link CbDirContext} class.  
 * 
 */

class CbContext implements Context {
	private static final Logger log = Logger.getLogger(CbContext.class);

	protected String fullPath;
	protected CbAccessor cbAccessor;
	/**
	 * The parser instance is static and shared by every context.
	 */
	protected static CbNameParser nameParser = CbNameParser.getInstance();
	protected Hashtable env;

	/**
	 * Paths are joined by plain string concatenation, with no separator added. For example, "/a"
	 * and "/b" give "/a/b", but "/a" and "b" give "/ab", so the relative path is expected to start
	 * with its own separator.
	 */
	public Name add(String full, String path) throws NamingException {
		return nameParser.parse(full+path);
	}
	

	// --------------------------------------------------------------------------
	//
	// Constructor
	//
	// --------------------------------------------------------------------------

	/**
	 * Constructor.
	 * 
	 * @param path
	 *            CodeBeamer path, from which the resource URIs are calculated.
	 * @param accessor
	 *            An accessor object that can be called to get the resources
	 *            content
	 * @param env
	 *            Hashtable with environment
	 */
	CbContext(String path, CbAccessor accessor, Hashtable env) {
		fullPath = path;
		if(log.isDebugEnabled()) log.debug("CbContext path: <" + path + ">");
		cbAccessor  = accessor;
		this.env    = env;
	}


	// --------------------------------------------------------------------------
	//
	// Context Methods
	//
	// --------------------------------------------------------------------------


	/**
	 * Look up a resource for the given path.
	 * 
	 * @param path
	 *            path to look up
	 * 
	 * @return the looked up object
	 * @throws NamingException
	 */
	public Object lookup(String path) throws NamingException {
		// Containers are returned as new CbDirContext objects rooted at the combined path.
		// Anything else is resolved by the accessor as a resource.
		boolean isDirectory = cbAccessor.isDirectory(add(fullPath, path));
		if(isDirectory){
			if(log.isDebugEnabled()) log.debug("lookup path: <" + path + ">");
			return new CbDirContext(fullPath+path, cbAccessor, env);
		}
		return cbAccessor.lookup(add(fullPath, path));
	}

	/**
	 * Binds the provided path to the provided object.
	 * @param path
	 * @param object
	 * @throws NamingException
	 */
	public void bind(String path, Object object)
			throws NamingException {
		try {
			// Only Resource objects carry content that can be streamed to the accessor; any other
			// type is rejected with a NamingException.
			if(!(object instanceof Resource)) {
				log.error("bind: must be object of type Resource");
				throw new NamingException("bind: must be object of type Resource");
			}

		// An IOException from reading the content is rethrown as a NamingException that keeps only
		// the message, not the cause.
		InputStream stream = ((Resource)object).streamContent();
			cbAccessor.createFile(add(fullPath, path), stream);
			
		} catch (IOException e) {
			log.debug("bind",e);
			throw new NamingException(e.getMessage());
		}
	}


	/**
	 * Binds the provided path to the provided object.
	 * @param path
	 * @param object
	 * @throws NamingException
	 */
	public void rebind(String path, Object object)
			throws NamingException {
		try {
			if(!(object instanceof Resource)) {
				log.error("rebind: must be object of type Resource");
				throw new NamingException("rebind: must be object of type Resource");
			}
		InputStream stream = ((Resource)object).streamContent();

		// rebind replaces an existing file through updateFile, whereas bind always creates one
		// through createFile.
		cbAccessor.updateFile(add(fullPath, path), stream);			
		} catch (IOException e) {
			log.debug("rebind",e);
			throw new NamingException(e.getMessage());
		}
	}


	/**
	 * Removes the path-named artifact from this JNDI Context.
	 * 
	 * @param path  Path to the resource.
	 * 
	 * 
	 * @exception NamingException
	 */	
	public void unbind(String path)
			throws NamingException {
		try {
			// The exception is logged at debug level and rethrown unchanged, so callers still
			// receive the original type.
			cbAccessor.unbind(add(fullPath, path));
		} catch (NamingException e) {
			log.debug("unbind",e);
			throw e;
		}
	}


	/**
	 * Enumerates the contents of an artifact or collection.
	 * 
	 * @param path
	 *            path of an artifact
	 * @return Named enumeration of the contents
	 */
	public NamingEnumeration list(String path)
			throws NamingException {
		try {
			NameClassPair[] ncpairs = cbAccessor.list(add(fullPath, path));
			return new CbNamingEnumeration(ncpairs);
		} catch (NamingException e) {
			log.debug("list",e);
			throw e;
		}
	}
	
	public Context createSubcontext(String path) throws NamingException {
		try {
			cbAccessor.createDirectory(add(fullPath, path));
			// After the directory is created, the new context is obtained by looking the path up
			// again. The cast fails if the accessor does not then report the path as a directory.
			return (CbContext)lookup(path);
		} catch (NamingException e) {
			log.debug("createSubcontext",e);
			throw e;
		}
	}
	
	public void rename (String oldPath, String newPath)
            throws NamingException { 
		// Both names are resolved against this context's path, so a rename cannot target a path
		// outside it through a relative name.
		Name absNameOld = add(fullPath, oldPath);
		Name absNameNew = add(fullPath, newPath);

		try {
			cbAccessor.rename(absNameOld, absNameNew);
		} catch (NamingException e) {
			log.debug("rename",e);
			throw e;
		}
	}

	/**
	 * Returns the name parser which parses the string into {@link Name} objects.
	 * @param name 
	 */
	public NameParser getNameParser (Name name) {
		// The same shared parser is returned whatever name is passed.
		return nameParser;
	}
	
	/**
	 * Returns the name parser which parses the string into {@link Name} objects.
	 * @param path
	 */
	public NameParser getNameParser (String path){
		return nameParser;
	}
	
	/**
     * Retrieves the environment of this context.
     */
	public Hashtable getEnvironment() {
		return env;
	}
	
		
	// --------------------------------------------------------------------------
	//
	// UNSUPPORTED Context methods
	//
	// --------------------------------------------------------------------------

	/**
	 * Not supported! Parameters are ignored.
	 */
	public Object lookup(Name name) {
		// The Name-based overloads do nothing and return null, so callers must use the
		// String-based overloads.
		return null;
	}
	
	/**
	 * Not supported! Parameters are ignored.
	 */
	public void bind(Name name, Object obj) {
	}
	
	/**
	 * Not supported! Parameters are ignored.
	 */
	public void rebind(Name path, Object object) {
	}

	/**
	 * Not supported! Parameters are ignored.
	 */
	public void unbind(Name path){
	}
	
	/**
	 * Not supported! Parameters are ignored.
	 */
	public void rename (Name oldName, Name newName)
            {
	}

	/**
	 * Not supported! Parameters are ignored.
	 */
	public NamingEnumeration list(Name name) {
		return null;
	}
	
	/**
	 * Not supported! Parameters are ignored.
	 */
	public NamingEnumeration listBindings(Name name) {
		return null;
	}
	
	/**
	 * Not supported! Parameters are ignored.
	 */
	public NamingEnumeration listBindings(String name) {
		return null;
	}
	
	/**
	 * Not supported! Parameters are ignored.
	 */
	public void destroySubcontext(Name name) 
	{
	}
	
	/**
	 * Not supported! Parameters are ignored.
	 */
	public void destroySubcontext(String name) {
	}
	
	/**
	 * Not supported! Parameters are ignored.
	 */
	public Context createSubcontext(Name name) {
		return null;
	}


	/**
	 * Not supported! Parameters are ignored.
	 */
	public Object lookupLink(Name name)
    {
		return null;
    }
	
	
	/**
	 * Not supported! Parameters are ignored.
	 */
	public Object lookupLink(String name)
	{
		return null;
	}

	/**
	 * Not supported! Parameters are ignored.
	 */
	public Name composeName(Name name, Name prefix){
		return null;
	}

	/**
	 * Not supported! Parameters are ignored.
	 */
	public String composeName(String name, String prefix){
		return null;
	}

	/**
	 * Not supported! Parameters are ignored.
	 */
	public Object addToEnvironment(String propName, Object propVal) {
		return null;
	}

	/**
	 * Not supported! Parameters are ignored.
	 */
	public Object removeFromEnvironment(String propName) {
		return null;
	}


	public void close() {
	} 

	public String getNameInNamespace() {
		// A null name means callers cannot obtain this context's full path through this method.
		return null;
	}    
}
