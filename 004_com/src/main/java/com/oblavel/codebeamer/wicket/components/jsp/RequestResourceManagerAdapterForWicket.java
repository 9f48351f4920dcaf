/*
 * A Wicket behavior that writes the scripts held by its request resource manager into the response
 * right after the component it is attached to has rendered. The static method registers a
 * render-head listener on the application. During Ajax requests, that listener takes the delayed
 * scripts from the RequestResourceManager bound to the current servlet request, emits them into
 * the Ajax response and then clears them. The two paths are independent: the behavior uses its own
 * manager field, while the listener looks the manager up per request.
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
 * Flushes the collected scripts to the output after the component is rendered.
 * Delayed scripts of Ajax requests are flushed by the listener registered with {@link #addDelayedScriptFlushForAjaxRequest}.
 */
public class RequestResourceManagerAdapterForWicket extends AbstractBehavior {
    private static final Logger logger = Logger.getLogger(RequestResourceManagerAdapterForWicket.class);

    private NoopRequestResourceManager requestResourceManager = new NoopRequestResourceManager();

    public IRequestResourceManager getRequestResourceManager() {
        return requestResourceManager;
    }

    @Override
    public void onRendered(Component component) {
        // onRendered runs after the component's markup is written, so the scripts follow that
        // markup in the response.
        String scripts = requestResourceManager.getScripts();
		if(logger.isDebugEnabled()) {
			logger.debug("Flushing script/resource dependencies of component:" + component + " : <" + scripts + ">");
		}
        component.getResponse().write(scripts);
        super.onRendered(component);
    }

    /**
     * Call this when setting up the application. Each call registers one more listener.
     */
    public static void addDelayedScriptFlushForAjaxRequest(Application app) {
        app.addRenderHeadListener(new IHeaderContributor() {

            @Override
            public void renderHead(IHeaderResponse response) {
                AjaxRequestTarget target = AjaxRequestTarget.get();
                // The target is null on ordinary page requests, so only Ajax responses are
                // processed here.
                if (target != null) {
                    WebRequestCycle cycle = (WebRequestCycle) RequestCycle.get();
                    HttpServletRequest request = cycle.getWebRequest().getHttpServletRequest();
                    IRequestResourceManager resManager = RequestResourceManager.getInstance(request);
                    List<String> scripts = resManager.getDelayedScripts();
                    for (String script : scripts) {
                        // Null and empty entries are skipped, because StringUtils.isEmpty treats
                        // both as empty.
                        if (!StringUtils.isEmpty(script)) {
                            String js = RequestResourceManager.extractJavascript(script);
                            if (logger.isDebugEnabled()) {
                                logger.debug("Flushing delayed scripts on Ajax response (javascript extracted:"+ (js != null) + "):\n"+ script);
                            }
                            // When JavaScript can be extracted, it is run on load after the Ajax
                            // update. Otherwise the script text is written as is into the header
                            // response.
                            if (js != null) {
                                response.renderOnLoadJavascript(js);
                            } else {
                                response.renderString(script);
                            }
                        }
                    }
                    // Clearing the list prevents the same scripts from being emitted again later
                    // in the same request.
                    resManager.clearDelayedScripts();
                }

            }
        });
    }





}
