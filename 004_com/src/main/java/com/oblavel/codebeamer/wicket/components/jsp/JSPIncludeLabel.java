/*
 * A label whose text is the rendered output of a JSP page, loaded lazily through a detachable
 * model. When the model loads, every entry of the attributes map is copied into the current
 * servlet request, and then the page named by the wrapped path model is rendered. The output is
 * inserted unescaped as HTML.
 */
package com.oblavel.codebeamer.wicket.components.jsp;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.wicket.CBWicketApplication;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;

public class JSPIncludeLabel extends Label {

    // request attributes set before the JSP is rendered
    private Map<String, Object> attributes = new HashMap<String, Object>();

    public JSPIncludeLabel(String id, IModel<String> model) {
        super(id);
        // The path model is wrapped so that the JSP is rendered only when the label needs its
        // text, and the result is cached until the model detaches.
        setDefaultModel(new LoadJSPModel(model));
        setEscapeModelStrings(false);
    }

    public JSPIncludeLabel(String id, String jspPath) {
        // A convenience constructor that renders a fixed JSP path.
        this(id, new Model(jspPath));
    }

    class LoadJSPModel extends LoadableDetachableModel {
        private IModel<String> jspPageModel;

        public LoadJSPModel(IModel<String> jspPageModel) {
            this.jspPageModel = jspPageModel;
        }

        protected Object load() {
            final HttpServletRequest httpRequest = CBWicketApplication.get().getHttpServletRequest();
            final HttpServletResponse httpResponse = CBWicketApplication.get().getHttpServletResponse();

            Map<String, Object> attrs = getAttributes();
            // The attributes are set before rendering so that the JSP can read them. They also
            // remain on the request afterwards.
            if (attrs != null) {
                for (Map.Entry<String, Object> attr : attrs.entrySet()) {
                    httpRequest.setAttribute(attr.getKey(), attr.getValue());
                }
            }
            String page = jspPageModel.getObject();
            String renderedJSP = ControllerUtils.renderJSP(httpRequest, httpResponse, page);

            return renderedJSP;
        }
    }

    /**
     * This returns the live map. Entries that callers add here take effect the next time the model
     * loads.
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

}
