package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.AbstractSimplePageView;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Application Starting Point. May be you will need something project specific at first install.
 */
public class Security {
    private static final Logger log = Logger.getLogger(Security.class);

    private static ServletContext context = null;

    /**
     * Add here instructions that are to be executed at Security Layer Initialization.<br> In this place you can
     * initialize some global resources needed in all aplication.
     *
     * @param cnt the servlet context that is available through out the application life cycle
     */
    public static void init(ServletContext cnt) {
        context = cnt;

        // Set application data structures in context, so that they are available through out application
        // lifecycle.
        Security.reload();
    }

    /**
     * Add here code to be executed at server shutdown in order to clean some resources
     */
    public static void close() {
    }

    /**
     * Helper structure for user lookup: users are read through the ACL instead of being stored in the map.
     */
    static class MappedUserData extends HashMap {
        /**
         * Converts the key to an Integer user id and looks up the user.
         *
         * Note: put is not overridden.
         */
        @Override
        public Object get(Object key) {
            Object obj = key;

            // Non-Integer keys, such as request parameter strings, are parsed to an Integer; a key
            // that cannot be parsed yields null with a warning instead of an exception.
            if (!(obj instanceof Integer) && obj != null) {
                try {
                    obj = Integer.valueOf(obj.toString());
                } catch (Throwable ex) {
                    log.warn("Cannot convert <" + obj + ">; " + ex.getMessage());
                    return null;
                }
            }

            // A null key reaches the ACL lookup unchanged.
            return Acl.findUser((Integer) obj);
        }
    }

    public synchronized static void reload() {
        // Each reload replaces the context attribute with a fresh lookup map; init must have set
        // the context first, or this call fails on null.
        context.setAttribute("userData", new MappedUserData());
    }

    public static void printErrorMessage(HttpServletRequest request, HttpServletResponse response, String message)
        throws IOException {

        // Just print the message to the browser
        AbstractSimplePageView av = new AbstractSimplePageView(false) {
            @Override
            protected void renderContent(Map model, PrintWriter out, HttpServletRequest request,
                    HttpServletResponse response) {

                // The message is printed as given, without escaping.
                out.println(message);
            }
        };

        av.render(null, request, response);
    }
}
