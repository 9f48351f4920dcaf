package com.oblavel.codebeamer.wicket.components.jsp;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.wicket.CBWicketApplication;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.border.Border;
import org.apache.wicket.model.Model;

/**
 * A JSP renderer for Wicket components. <br/>
 * Subclasses must implement {@link #getJSPPath()} to supply the path of the JSP file. <br/>
 * JSP will get 'wicketComponent' request scoped attribute <br/>
 * 
 */
public abstract class AbstractJSPWithBodyRenderer extends Border {

    private static final Logger logger = Logger.getLogger(AbstractJSPWithBodyRenderer.class);

    /**
     * The name of the request attribute to hold a reference to this Wicket component
     */
    protected static final String REQUEST_ATTR_NAME = "wicketComponent";

    private Label pre_body;

    private Label post_pody;

    protected boolean trim = true;

    public AbstractJSPWithBodyRenderer(String id) {
        super(id);
        pre_body = new Label("pre_body");
        pre_body.setEscapeModelStrings(false);
        add(new Component[]{pre_body});
        post_pody = new Label("post_body");
        post_pody.setEscapeModelStrings(false);
        add(new Component[]{post_pody});
    }

    @Override
    protected void onBeforeRender() {
        HttpServletRequest req = CBWicketApplication.get().getHTTPServletRequest();
        // Set the variable of this inner JSP and store them in the request object
        prepareRequest(req);
        // A random marker stands in for the body; the JSP prints it via ${requestScope.body} and
        // the output is split around it.
        String BODY = "BODY_" + Math.random();
        req.setAttribute("body", BODY);

        String renderedJSP = ControllerUtils.renderJSP(req, getJSPPath());
        int idx = renderedJSP.indexOf(BODY);
        String pre = "";
        String post = "";
        // Only the first occurrence of the marker is used; any text after it, including a repeated
        // marker, goes into post.
        if (idx != -1) {
            // split the pre and post body to separate labels
            pre = renderedJSP.substring(0, idx);
            post = renderedJSP.substring(idx + BODY.length());
        } else {
            logger.warn("Can not find body in rendered JSP string:" + renderedJSP + ". Please add a ${requestScope.body} to the jsp fragment. Body=" + BODY);
            // Without the marker the whole JSP output goes before the body and nothing after it.
            pre = renderedJSP;
            post = "";
        }

        if (trim) {
            pre = pre.trim();
            post = post.trim();
        }

        // The labels do not escape, because the values are raw HTML from the JSP.
        pre_body.setDefaultModel(Model.of(pre));
        post_pody.setDefaultModel(Model.of(post));

        // The labels' models are set before the parent call so children render with this request's
        // JSP output.
        super.onBeforeRender();
    }

    /**
     * Set the required attributes on the HTTP request. By default only this component is stored under
     * {@link #REQUEST_ATTR_NAME}.
     */
    protected void prepareRequest(HttpServletRequest req) {
        // Subclasses may store a different object under this name, as UserSelector does.
        req.setAttribute(REQUEST_ATTR_NAME, this);
    }

    /**
     * @return the path to the JSP file
     */
    protected abstract String getJSPPath();

    public boolean isTrim() {
        return trim;
    }

    public void setTrim(boolean trim) {
        this.trim = trim;
    }

}
