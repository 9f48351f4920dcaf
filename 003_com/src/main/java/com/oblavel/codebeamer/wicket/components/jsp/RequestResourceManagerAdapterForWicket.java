/*
 * Connects a resource manager used by tag renderers to Wicket output. For normal renders, the
 * behaviour gathers scripts in its own manager and writes them straight after the markup of the
 * component it is attached to. ActionMenu passes that manager to its tag renderer. For Ajax
 * requests, the static helper registers an application-wide header listener. On each Ajax render,
 * that listener takes the current request's delayed scripts and puts them into the Ajax response.
 */
package com.oblavel.codebeamer.wicket.components.jsp;

import com.oblavel.codebeamer.taglib.performance.IRequestResourceManager;
import com.oblavel.codebeamer.taglib.performance.NoopRequestResourceManager;
import com.oblavel.codebeamer.taglib.performance.RequestResourceManager;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.RequestCycle;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.AbstractBehavior;
import org.apache.wicket.markup.html.IHeaderContributor;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.protocol.http.WebRequestCycle;

/**
 * Adapter for the custom request resource manager with Wicket behavior
 * 
 * 
 */
@SuppressWarnings("serial")
public class RequestResourceManagerAdapterForWicket extends AbstractBehavior {

    private static final Logger logger = Logger.getLogger(RequestResourceManagerAdapterForWicket.class);

    /**
     * Each behaviour has its own manager; getRequestResourceManager exposes it to renderers such
     * as ActionMenu's tag.
     */
    private NoopRequestResourceManager requestResourceManager = new NoopRequestResourceManager();

    public IRequestResourceManager getRequestResourceManager() {
        return requestResourceManager;
    }    
    
    /**
     * Runs after the component's own markup is written, so whatever scripts the renderer collected
     * while producing that markup are emitted immediately after it.
     */
    @Override
    public void onRendered(Component component) {
        String scripts = requestResourceManager.getScripts();
        if (logger.isDebugEnabled()) {
            logger.debug("Flushing script/resource dependencies of component:" + component + " : <" + scripts + ">");
        }
        component.getResponse().write(scripts);
        super.onRendered(component);
    }
    
    /**
     * Registers a header listener that adds the request's delayed scripts into Ajax responses
     */
    public static void addDelayedScriptFlushForAjaxRequest(final Application app) {

        // The listener is called on every header render. It does anything only when an
        // AjaxRequestTarget is current, so full page renders pass through untouched.
        app.addRenderHeadListener(new IHeaderContributor() {
            @Override
            public void renderHead(IHeaderResponse response) {
                AjaxRequestTarget target = AjaxRequestTarget.get();
                if (target != null) {
                    WebRequestCycle cycle = (WebRequestCycle) RequestCycle.get();
                    HttpServletRequest request = cycle.getWebRequest().getHttpServletRequest();

                    // The manager is looked up from the servlet request, not from any component,
                    // so it holds the scripts registered during this whole request.
                    IRequestResourceManager resManager = RequestResourceManager.getInstance(request);
                    List<String> scripts = resManager.getDelayedScripts();

                    for (String script : scripts) {
                        if (!StringUtils.isEmpty(script)) {
                            // When JavaScript can be extracted, it is rendered as onload script.
                            // Otherwise the raw string is written into the header response. Empty
                            // or null entries are skipped.
                            String js = RequestResourceManager.extractJavascript(script);
                            
                            if (logger.isDebugEnabled()) {
                                logger.debug("Flushing delayed scripts on Ajax response (javascript extracted:" + (js != null) + "):\n" + script);
                            }
                            
                            if (js != null) {
                                response.renderOnLoadJavascript(js);
                            } else {
                                response.renderString(script);
                            }
                        }
                    }
                    // Clearing after the loop, rather than inside it, avoids changing the list
                    // while it is being iterated.
                    resManager.getDelayedScripts().clear();
                }
            }
        });
    }    
    
}
