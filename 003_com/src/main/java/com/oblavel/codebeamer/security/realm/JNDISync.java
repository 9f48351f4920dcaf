/*
 * Opens an LDAP directory context when constructed, using a host, an optional port and optional
 * bind credentials. search runs a subtree search and turns each matching entry into a map from
 * attribute ID to one value. close releases the context and is also called from finalize as a
 * fallback. Callers construct, run any number of searches, then close.
 */
package com.oblavel.codebeamer.security.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

public class JNDISync {

    private static final Logger log = Logger.getLogger(JNDISync.class);    
    private String server = null;
    private int port = -1;
    private String adminUser = null;
    private String password = null;
    private InitialDirContext ctx = null;
    
    public JNDISync(String srv, int prt, String user, String pwd) throws NamingException {
	server = srv;
	port = prt;
	adminUser = user;
	password = pwd;	
	
	Hashtable settings = new Hashtable();

	// Bind to the LDAP provider.
	settings.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

	String url = "ldap://" + server.trim();

	if (port > 0) {
	    url += ":" + port;
	}

	log.debug("URL: <" + url + ">");

	settings.put(Context.PROVIDER_URL, url);

	// This principal is used to connect to the directory 
	// so that privileged information is accessible
	if (adminUser != null && adminUser.length() != 0) {
	    settings.put(Context.SECURITY_PRINCIPAL, adminUser);
	}

	// This password is associated with above admin principal.
	// Assumes simple authentication mechanism.
	if (password != null) {
	    settings.put(Context.SECURITY_CREDENTIALS, password);
	}

	// Connection and bind failures surface here as a NamingException from the constructor.
	ctx = new InitialDirContext(settings);
    }
   
    public List search(String searchBase, String searchFilter) throws NamingException {
	SearchControls srch = new SearchControls();
	// Subtree scope matches the base entry and every entry below it.
	srch.setSearchScope(SearchControls.SUBTREE_SCOPE);
	
	// Get the list of entries matching search-filter.
	NamingEnumeration results = ctx.search(searchBase, searchFilter, srch);
	
	List users = new ArrayList();
	
	// Collect the attributes of each matching entry into a map
	while (results.hasMore()) {
	    SearchResult result = (SearchResult)results.next();
	    Attributes attrs = result.getAttributes();
	    // The list holds one map per matching entry, in the order the server returns them.
	    Map keyAttars = new HashMap();
	    users.add(keyAttars);
	    
	    NamingEnumeration e = attrs.getAll();
	    while(e.hasMoreElements()) {
		Attribute attr = (Attribute)e.next();
		String key = attr.getID();
		// Attribute.get() yields a single value, so further values of a multi-valued attribute are
		// not kept in the map.
		Object obj = attr.get();			 				    		    	
		if (log.isDebugEnabled()) {
		    log.debug("id: <" + key + "> value: <" + obj + ">");
		}
		keyAttars.put(key, obj);			 		    
	    }
	}
	
	return users;
	
    }
    
    public void close() {
	if (ctx != null) {
	    try {
		// Errors while closing are ignored, and ctx is then nulled so that a repeated close does
		// nothing.
		ctx.close();
	    } catch(Exception ex) {};
	    
	    ctx = null;
	}
    }
    
    @Override
    protected void finalize() throws Throwable {
	super.finalize();
	
	close();
	
    }
   
 
    public static void main(String[] args) {
	try {
	    // Runs one search against a sample host without a bind principal and prints any exception
	    // to stderr.
	    JNDISync sync = new JNDISync("ldap-host.example", 389, null, "<password>");
	    sync.search("dc=example,dc=org", "uid=*");
	    sync.close();
	    
	    
	} catch(Exception ex) {
	    System.err.println("Exception," + ex);
	}
    }
    
}
