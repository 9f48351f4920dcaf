/*
 * A Wicket border that renders a JSP and splits the JSP's output around a marker string, so that
 * the border's own Wicket body shows up between the two parts. Before each render it puts the
 * marker into the request through prepareRequest and renders the JSP through renderJSP. It then
 * finds the marker in the result and gives the text before and after it to two labels that do not
 * escape their content. Subclasses supply getJSPPath and may override both hooks, but the marker
 * must still end up in the rendered output.
 */
package com.oblavel.codebeamer.wicket.components.jsp;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.wicket.CBWicketApplication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.border.Border;
import org.apache.wicket.model.Model;

@SuppressWarnings("serial")
public abstract class AbstractJSPWithBodyRenderer extends Border {
    private static final Logger logger = Logger.getLogger(AbstractJSPWithBodyRenderer.class);

    protected static final String REQUEST_ATTR_NAME = "wicketComponent";

    private Label pre_body;

    private Label post_pody;

    protected boolean trim = true;

    public AbstractJSPWithBodyRenderer(String id) {
        super(id);
        // Escaping is turned off on both labels because their text is rendered JSP markup, not
        // plain text.
        pre_body = new Label("pre_body");
        pre_body.setEscapeModelStrings(false);
        add(pre_body);

        post_pody = new Label("post_body");
        post_pody.setEscapeModelStrings(false);
        add(post_pody);
    }

    @Override
    protected void onBeforeRender() {
        HttpServletRequest request = CBWicketApplication.get().getHttpServletRequest();
        HttpServletResponse response = CBWicketApplication.get().getHttpServletResponse();
        // A random suffix keeps the marker from matching ordinary text that the JSP produces.
        final String BODY = "BODY_" + Math.random();
        prepareRequest(request, BODY);
        String renderedJSP = renderJSP(request, response);

        int idx = renderedJSP.indexOf(BODY);

        String pre = "";
        String post = "";
        // With output "<div>MARKER</div>", pre becomes "<div>" and post becomes "</div>", and the
        // border body is rendered between them.
        if (idx != -1) {
            pre = renderedJSP.substring(0, idx);
            post = renderedJSP.substring(idx + BODY.length());
        } else {
            logger.warn("Can not find body in rendered JSP string:" + renderedJSP + ". Please add a ${requestScope.body} to the jsp fragment. Body="+BODY);
            pre = renderedJSP;
            post = "";
        }
        if (trim) {
            pre = pre.trim();
            post = post.trim();
        }

        // The models are replaced on every render, so each render shows freshly rendered JSP
        // output.
        pre_body.setDefaultModel(Model.of(pre));
        post_pody.setDefaultModel(Model.of(post));

        // Calling super last ensures the labels hold their new models before the children render.
        super.onBeforeRender();
    }

    /**
     * Can be overriden to customize rendering of a JSP (different type of JSP arguments or std JSP context).
     * @param request
     * @param response
     * @return
     */
    protected String renderJSP(HttpServletRequest request, HttpServletResponse response) {
        return ControllerUtils.renderJSP(request, response, getJSPPath());
    }

    /**
     * Stores this component and the body marker as request attributes.
     * @param req
     * @param body
     */
    protected void prepareRequest(HttpServletRequest req, String body) {
        // The JSP can reach this component under the wicketComponent attribute and the marker as
        // requestScope.body.
        req.setAttribute(REQUEST_ATTR_NAME, this);
        req.setAttribute("body", body);
    }

    protected abstract String getJSPPath();

    public boolean isTrim() {
        return trim;
    }

    /**
     * If true, then then trim is called on the pre- and the post-body parts.
     * @param trim
     */
    public void setTrim(boolean trim) {
        this.trim = trim;
    }

}
