/*
 * A label whose text is the rendered output of a JSP, with the JSP path taken from a model. The
 * path model is wrapped in a detachable model that renders the JSP against the current servlet
 * request when the text is first needed. Model escaping is turned off, so the JSP's markup is
 * written as-is.
 */
package com.oblavel.codebeamer.wicket.components.jsp;

import com.oblavel.codebeamer.controller.ControllerUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.wicket.RequestCycle;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.protocol.http.WebRequestCycle;

/**
 * A Wicket label with a string model. The string supplied as a model will be then loaded as a JSP file<br/>
 * 
 */
public class JSPIncludeLabel extends Label {

    public JSPIncludeLabel(String id, IModel<String> model) {
        super(id, new LoadJSPModel(model));
        this.setEscapeModelStrings(false);
    }

    public JSPIncludeLabel(String id, String jspPath) {
        this(id, new Model(jspPath));
    }

    /**
     * LoadableDetachableModel keeps the result of load until detach, so the JSP is rendered at
     * most once per request cycle.
     */
    static class LoadJSPModel extends LoadableDetachableModel {

        private IModel<String> jspPageModel;

        public LoadJSPModel(IModel<String> jspPageModel) {
            this.jspPageModel = jspPageModel;
        }

        @Override
        protected Object load() {
            // The cast assumes the current cycle is a WebRequestCycle.
            WebRequestCycle cycle = (WebRequestCycle) RequestCycle.get();
            HttpServletRequest httpRequest = cycle.getWebRequest().getHttpServletRequest();

            String page = jspPageModel.getObject();
            String renderedJSP = ControllerUtils.renderJSP(httpRequest, page);

            return renderedJSP;
        }

    }
}
