/*
 * Keeps the servlet context in a static field and, on each reload, clears the Acl cache, publishes
 * every permission as an application attribute, and installs a user lookup map under "userData".
 * init must run before reload, because reload writes into the stored context. printErrorMessage is
 * independent and only writes a small HTML page.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.taglib.UrlVersioned;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Manages server side caches for user and permission information
 *
 */
public class Security implements Serializable {

    private static final Logger log = Logger.getLogger(Security.class);

    private static ServletContext context = null;

    /**
     * Stores the servlet context and loads user and permission data
     */
    public static void init(ServletContext servletContext) {
        context = servletContext;
        reload();
    }

    /**
     * Does nothing.
     */
    public static void close() {
    }

    /**
     * A map that looks up users by their id
     */
    static class MappedUserData extends HashMap {
        @Override
       public Object get(Object key) {
            // A non-Integer key such as the string "42" is parsed to 42; a key that cannot be
            // parsed is logged and yields null, while a null key goes on to Acl.findUser
            // unchanged.
            if (!(key instanceof Integer) && key != null) {
                try {
                    key = new Integer(key.toString());
                } catch (Throwable ex) {
                    log.warn("Cannot convert <" + key + ">; " + ex.getMessage());
                    return null;
                }
            }

            // Nothing is ever put into this map, so each get is a live lookup through Acl rather
            // than a stored entry.
            return Acl.findUser((Integer) key);
        }
    }

    /**
     * Loads user and permission data
     */
    public static synchronized void reload() {
    	Acl.resetCache();

        // load permissions
        Collection permissions = Acl.getPermissions();

        for (Iterator iterator = permissions.iterator(); iterator.hasNext();) {
			PermissionDto permission = (PermissionDto) iterator.next();
			String permissionName = permission.getName();

			// For example, a permission named "issue_view" becomes the attribute
			// "PERMISSION_ISSUE_VIEW", whose value is the original name.
			String appPermName = ("PERMISSION_" + permissionName.toUpperCase());
			context.setAttribute(appPermName, permission.getName());
		}

        // A fresh map replaces the previous one on each reload.
        context.setAttribute("userData", new MappedUserData());
    }

    /**
     * Prints HTML which contains passed message
     */
    public static void printErrorMessage(HttpServletRequest request, HttpServletResponse response, String message) throws IOException {
        response.setContentType(Config.getContentType());
        PrintWriter out = response.getWriter();
        out.println("<HTML>");
        out.println("<HEAD>");
        out.println("<TITLE>CodeBeamer Projects</TITLE>");
        out.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"" + UrlVersioned.buildUrl(request, "/stylesheet/CB-Style.css") + "\" TITLE=\"Style\">");
        out.println("</HEAD>");
        out.println("<BODY>");
        out.println(message);
        out.println("</BODY>");
        out.println("</HTML>");
        // Closing the writer ends the response body, so nothing more can be written afterwards.
        out.close();
    }
}
