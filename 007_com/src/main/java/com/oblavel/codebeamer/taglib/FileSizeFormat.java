/*
 * Prints a file size in readable form, or stores it in a page attribute when var is set. Without a
 * value it shows "--". The request locale drives the formatting. Settings reset after each use.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.utils.Common;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This tag outputs the formatted "normalized" size of a file.
 *
 * @see Common
 */
public class FileSizeFormat extends TagSupport {

    private String varName = null;
    private Long value = null;

    public FileSizeFormat() {
        init();
    }

    public void setValue(Long v) {
        value = v;
    }

    /**
     * Text that is null or not a valid long is ignored, and value keeps its previous state.
     */
    public void setValue(String text) {
        try {
            value = Long.valueOf(text.trim());
        } catch (Exception ex) {
            // do nothing
        }
    }

    public void setVar(String name) {
        varName = name;
    }

    /**
     * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
     */
    @Override
    public int doStartTag() throws JspException {
        try {
            // Example: no value gives "--". Otherwise Common.byteCountToDisplaySize formats the
            // count for the request locale.
            String fileSize = value == null ? 
            		"--" : Common.byteCountToDisplaySize(value, pageContext.getRequest().getLocale());

            if (varName != null) {
                pageContext.setAttribute(varName, fileSize);
            } else {
                pageContext.getOut().print(fileSize);
            }
        } catch (Exception ex) {
            throw new JspException("Error: " + ex.getMessage());
        } finally {
            // Clears both fields even on failure, so a reused handler starts empty.
            init();
        }

        return SKIP_BODY;
    }

    private void init() {
        varName = null;
        value = null;
    }
}
