/*
 * Builds the error context for widget previews by taking the parent's context and overwriting the
 * message and exception entries. The message is localized preview text followed by a "Show
 * details" link with class widget-error-details-link. The exception entry holds the cause's
 * message when the cause is a PluginException, and the full stack trace otherwise.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;

import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.velocity.VelocityContext;

public class WidgetPreviewErrorRenderer extends WidgetErrorRenderer {

    @Override
    protected VelocityContext createContext(RenderingContext renderingContext, Throwable ex, List<String> errorList) {
        // renderMessageOnly, exceptionMessage and errorList come from the parent and are left as
        // they are.
        VelocityContext result = super.createContext(renderingContext, ex, errorList);
        result.put("classes", "error");
        StringBuilder sb = new StringBuilder();
        sb.append(renderingContext.getLocalizedTextRetriever().getText(renderingContext.getRequest().getLocale(), "dashboard.widget.preview.render.error",
                "Widget preview is not available for this configuration."));
        sb.append(' ');
        sb.append("<a class='widget-error-details-link'>");
        sb.append(renderingContext.getLocalizedTextRetriever().getText(renderingContext.getRequest().getLocale(), "dashboard.widget.preview.render.link.error",
                "Show details"));
        sb.append("</a>");
        result.put("errorMessage", sb.toString());
        try {
            // A PluginException cause shows only its message and also adds extraErrorClass; any
            // other cause, or no cause, stores the stack trace text from ExceptionUtils.
            if (ex.getCause() != null && ex.getCause() instanceof PluginException) {
                result.put("exception", ex.getCause().getMessage());
                result.put("extraErrorClass", "simple-widget-rendering-exception");
            } else {
                result.put("exception", ExceptionUtils.getStackTrace(ex));
            }
        } catch (NullPointerException exp) {
            result.put("exception", ex);
        }

        return result;
    }

}
