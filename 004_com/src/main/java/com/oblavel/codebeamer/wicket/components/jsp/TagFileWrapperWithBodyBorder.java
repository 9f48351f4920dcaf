package com.oblavel.codebeamer.wicket.components.jsp;

import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * base class of JSP components that can have Wicket inside their body (AjaxLink etc)
 * and the body must be passed as a parameter to JSP tag file.
 */
@SuppressWarnings("serial")
public class TagFileWrapperWithBodyBorder<T extends TagFileWrapperBean> extends AbstractJSPWithBodyRenderer {
    private T tagFileWrapper;

    private String body;

    public TagFileWrapperWithBodyBorder(String id) {
        super(id);
    }

    public TagFileWrapperWithBodyBorder(String id, T tagFileWrapper) {
        super(id);
        this.tagFileWrapper = tagFileWrapper;
    }

    public T getArguments() {
        return tagFileWrapper;
    }

    public void setTagFileWrapper(T tagFileWrapper) {
        this.tagFileWrapper = tagFileWrapper;
    }

    @Override
    protected String getJSPPath() {
        return tagFileWrapper.getJSPWrapper();
    }

    @Override
    protected void prepareRequest(HttpServletRequest req, String _body) {
        // we will defer setting of attributes to overridden {@link #renderJSP} method
        this.body = _body;
    }

    @Override
    protected String renderJSP(HttpServletRequest request, HttpServletResponse response) {
        // Either constructor can leave the wrapper null; rendering fails fast in that case.
        if (tagFileWrapper == null) {
            throw new IllegalArgumentException("Missing tagFileWrapper.");
        }
        tagFileWrapper.setJspbody(body);
        return tagFileWrapper.render(request);
    }
}
