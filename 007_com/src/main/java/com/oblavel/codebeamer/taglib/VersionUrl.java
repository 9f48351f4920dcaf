/*
 * Builds a URL for a specific revision with VersionUrlBuilder and then either prints it or stores
 * it in a page attribute. Values arrive through setters that reject null. doStartTag checks the
 * two values it cannot work without, builds the URL, and in a finally block clears the per-use
 * values so a pooled instance starts empty.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.controller.support.VersionUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;

/**
 * Append Version parameters on URL.
 */
public class VersionUrl extends TagSupport {

    private String var = null;
    private String contextPath = null;
    private String urlLink = null;
    private Integer revisionNumber = null;
    private String requestParametersUrlFragment = null;
    /**
     * Passed to the VersionUrlBuilder constructor. Unlike the other attributes it is not cleared
     * after rendering, so it keeps its last set value.
     */
    private boolean appendRequestParameters = false;

    public String getVar() {
        return var;
    }

    public void setVar(String var) {
        this.var = var;
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(final String contextPath) {
        // Validate.notNull throws IllegalArgumentException with the given message when the value
        // is null.
        Validate.notNull(contextPath, "contextPath should not be null");
        this.contextPath = contextPath;
    }

    public String getUrlLink() {
        return urlLink;
    }

    public void setUrlLink(final String urlLink) {
        Validate.notNull(urlLink, "urlLink should not be null");
        this.urlLink = urlLink;
    }

    public Integer getRevisionNumber() {
        return revisionNumber;
    }

    public void setRevisionNumber(final Integer revisionNumber) {
        Validate.notNull(revisionNumber, "revisionNumber should not be null");
        this.revisionNumber = revisionNumber;
    }

    public String getRequestParametersUrlFragment() {
        return requestParametersUrlFragment;
    }

    public void setRequestParametersUrlFragment(final String requestParametersUrlFragment) {
        Validate.notNull(requestParametersUrlFragment, "requestParametersUrlFragment should not be null");
        this.requestParametersUrlFragment = requestParametersUrlFragment;
    }

    public boolean isAppendRequestParameters() {
        return appendRequestParameters;
    }

    public void setAppendRequestParameters(final boolean appendRequestParameters) {
        this.appendRequestParameters = appendRequestParameters;
    }

    @Override
    public int doStartTag() throws JspException {

        // Only urlLink and revisionNumber are required at this point. contextPath and the
        // parameter fragment stay null when their setters were never called.
        Validate.notNull(this.urlLink, "urlLink should not be null");
        Validate.notNull(this.revisionNumber, "revisionNumber should not be null");

        VersionUrlBuilder versionUrlBuilder = new VersionUrlBuilder(this.appendRequestParameters);
        String url = versionUrlBuilder.buildVersionUrl(this.contextPath, this.urlLink, this.revisionNumber, this.requestParametersUrlFragment);

        try {
            // A non-empty var stores the URL as a page-scope attribute under that name instead of
            // writing it, so var="" prints the URL.
            if (!StringUtils.isEmpty(var)) {
                pageContext.setAttribute(var, url);
            } else {
                JspWriter writer = pageContext.getOut();
                writer.print(url);
            }
        } catch (Exception ex) {
            // Only the message of the original exception is carried into the JspException.
            throw new JspException("Error: " + ex.getMessage());
        } finally {
            this.var = null;
            this.contextPath = null;
            this.urlLink = null;
            this.revisionNumber = null;
            this.requestParametersUrlFragment = null;
        }

        return SKIP_BODY;
    }
}
