package com.oblavel.codebeamer.taglib.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.util.HtmlUtils;

/**
 * This class enhances the original c:catch tag to show the exception stack trace, and Logger the message.
 *
 */
public class CatchTag extends org.apache.taglibs.standard.tag.common.core.CatchTag {

    /**
     * Implements the java.jsp.tagext.BodyTag interface.  If we
     * process an exception, we'll want to log a message using Log4J,
     * and print the stack trace to the page output.
     *
     * @param t
     *            the exception
     */
    @Override
    public void doCatch(final Throwable t) {
        // The base tag records the exception first; logging and printing to the page come after
        // it.
        super.doCatch(t);
        getLogger().error("Exception in JSP:", t);

        // The trace goes into the page output, so the error shows wherever the catch tag sits.
        printException(t, pageContext.getOut());
    }

    private void printException(Throwable t, Writer writer) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);

        PrintWriter out = new PrintWriter(writer);
        out.println("<div class='error'>");
        // Message and trace are HTML-escaped so markup inside an exception text is shown as text
        // and not rendered; a null message prints as empty.
        out.println("<h3>Unexpected error happened: " + HtmlUtils.htmlEscape(StringUtils.defaultString(t.getMessage())) + "</h3>");
        out.println("<pre style=\"font-size: 10px;\">" + HtmlUtils.htmlEscape(StringUtils.defaultString(sw.toString())) + "</pre>");
        out.println("</div>");
    }

    protected Logger getLogger() {
        // Passing a null category names the logger after the current JSP include path.
        return LoggerTag.getLogger((HttpServletRequest) pageContext.getRequest(), null);
    }

}
