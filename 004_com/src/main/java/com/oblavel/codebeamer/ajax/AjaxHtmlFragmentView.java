/*
 * Wraps a stored HTML fragment in an html element as a CDATA section and writes it UTF-8 encoded
 * to the response. The fragment comes from the constructor or the setter, and the model passed to
 * render is ignored.
 */
package com.oblavel.codebeamer.ajax;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

/**
 * Spring's View implementation for rendering simple AJAX snippets in an envelope (HTML frame).
 */
public class AjaxHtmlFragmentView implements View {

    private String htmlFragment;

    public AjaxHtmlFragmentView() {
    }

    public AjaxHtmlFragmentView(String htmlFragment) {
        this.htmlFragment = htmlFragment;
    }

    public String getHtmlFragment() {
        return htmlFragment;
    }

    public void setHtmlFragment(String htmlFragment) {
        this.htmlFragment = htmlFragment;
    }

    public String getContentType() {
        return "text/xml";
    }

    public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The CDATA section keeps the fragment's tags from being read as markup of the envelope
        // itself.
        String envelope = "<html><![CDATA[" + htmlFragment + "]]></html>";
        // Writes bytes to the output stream directly, so the response's character encoding setting
        // plays no part.
        response.getOutputStream().write(envelope.getBytes("UTF-8"));
    }

}
