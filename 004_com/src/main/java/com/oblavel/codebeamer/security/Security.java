/*
 * Publishes security data as servlet context attributes and renders plain-text error pages. init
 * stores the context and calls reload. reload clears the Acl cache, exposes each permission name
 * under "PERMISSION_" plus its upper-cased name, and sets "userData" to a map that resolves user
 * ids on lookup.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.AbstractSimplePageView;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class Security {
	private static final Logger log = Logger.getLogger(Security.class);
	private static ServletContext context = null;

	public static void init(ServletContext cnt) {
		context = cnt;
		reload();
	}

	public static void close() {
	}

	@SuppressWarnings("unchecked")
	static class MappedUserData extends HashMap {
		
		@Override
		@SuppressWarnings("rawtypes")
		public Object get( Object key ) {
			
			// Keys other than Integer are parsed from their text, so "42" looks up user 42, while
			// "abc" logs a warning and gives null. A null key goes to findUser unchanged.
			if ( !(key instanceof Integer) && key != null ) {
				try {
					key = Integer.valueOf(key.toString());
				} catch ( Throwable t ) {
					log.warn("Cannot convert <" + key + ">; " + t.getMessage());
					return null;
				}
			}
			return Acl.findUser((Integer)key);
		}
	}

	/**
	 * Needs init to have set the context first. It is synchronized so concurrent reloads do not
	 * interleave cache resets and attribute writes.
	 */
	public static synchronized void reload() {
		Acl.resetCache();
		Collection<PermissionDto> list = Acl.getPermissions();
		for ( PermissionDto permission : list ) {
			String nm = permission.getName();
			String app_perm_name = "PERMISSION_" + nm.toUpperCase();
			context.setAttribute(app_perm_name, permission.getName());
		}
		context.setAttribute("userData", new MappedUserData());
	}

	public static void printErrorMessage( HttpServletRequest request, HttpServletResponse response, final String message )
			throws IOException {

		AbstractSimplePageView errorView = new AbstractSimplePageView(false) {
			@Override
			@SuppressWarnings("rawtypes")
			protected void renderContent(Map model, PrintWriter out, HttpServletRequest request, HttpServletResponse response) {
				out.println(message);
			}
		};
		errorView.render(null, request, response);
	}


}
