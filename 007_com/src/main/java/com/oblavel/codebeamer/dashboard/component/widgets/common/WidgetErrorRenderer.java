/*
 * Renders a widget error as HTML by filling a Velocity context and rendering the "widget-error.vm"
 * template with the request's locale. The two-argument render delegates to the three-argument form
 * with no error list. createContext is the protected hook that decides what the template receives,
 * and subclasses can extend it. A WidgetRenderingFailure has its own message shown alone, while
 * any other throwable is passed to the template as the exception object.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.ErrorRenderer;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetRenderingFailure;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.List;

import org.apache.velocity.VelocityContext;

public class WidgetErrorRenderer implements Renderer<Throwable>, ErrorRenderer<Throwable> {

    private static final String TEMPLATE = "widget-error.vm";

    @Override
    public String render(RenderingContext renderingContext, Throwable object) {
        // A null error list leaves "errorList" null in the template context.
        return render(renderingContext, object, null);
    }

    @Override
    public String render(RenderingContext renderingContext, Throwable ex, List<String> errorList) {
        VelocityContext velocityContext = createContext(renderingContext, ex, errorList);
        TemplateRenderer templateRenderer = TemplateRenderer.getInstance();
        // The same request locale is used here and in createContext for the localized message, so
        // the page text and the message share one language.
        return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
    }

    protected VelocityContext createContext(RenderingContext renderingContext, Throwable ex, List<String> errorList) {
        VelocityContext result = new VelocityContext();
        result.put("classes", "error");
        // The message key and its default text go to the retriever together with the request
        // locale.
        result.put("errorMessage", renderingContext.getLocalizedTextRetriever().getText(renderingContext.getRequest().getLocale(), "dashboard.widget.render.error",
                "Could not render the widget"));
        // Only a WidgetRenderingFailure adds "exceptionMessage" and sets renderMessageOnly to
        // true; any other throwable, and also null because instanceof is false for null, sets it
        // to false.
        if (ex instanceof WidgetRenderingFailure) {
            result.put("exceptionMessage", ex.getMessage());
            result.put("renderMessageOnly", Boolean.TRUE);
        } else {
            result.put("renderMessageOnly", Boolean.FALSE);
        }
        result.put("exception", ex);
        result.put("errorList", errorList);
        return result;
    }
}
