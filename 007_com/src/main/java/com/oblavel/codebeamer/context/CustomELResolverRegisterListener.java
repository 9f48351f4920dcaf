package com.oblavel.codebeamer.context;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspFactory;

/**
 * Registers the custom scoped attribute ELResolver at the JSP application context,
 * so that it is used by all EL expressions.
 */
public class CustomELResolverRegisterListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        JspApplicationContext jspContext = JspFactory.getDefaultFactory().getJspApplicationContext(sce.getServletContext());
        // The resolver is added on servlet context start, before any JSP is evaluated; the JSP API
        // accepts resolvers only before the application serves requests.
        jspContext.addELResolver(new CustomScopedAttributeELResolver());
    }

    /**
     * Nothing to undo; the resolver lives as long as the JSP application context.
     */
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }

}
