package com.oblavel.codebeamer.dashboard.component.widgets.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextAttribute;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetRenderingException;
import com.oblavel.codebeamer.dashboard.component.exception.WidgetRenderingFailure;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.IntegerAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.RestrictedDimensionAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;

/**
 * A custom widget type, which is able to render it's content, so editable in the browser.
 *
 * @param <T> the actual Widget implementation
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public abstract class AbstractRenderedWidget<T extends Widget> extends AbstractWidget {

    private static final Logger logger = Logger.getLogger(AbstractRenderedWidget.class);

    /** The rendered of the output. */
    protected final Renderer<T> htmlRenderer;
    /** The renderer of the editor mode. */
    protected final Renderer<T> editorRenderer;
    /** The renderer, which renders the error messages. */
    protected final Renderer<Throwable> widgetErrorRenderer;

    /**
     * Constructor to initialize the name and the renderers.
     *
     * @param id an identifier of the widget
     * @param attributes the map of widget's attributes
     * @param htmlRenderer the custom renderer to be used for the widget
     * @param editorRenderer the custom editor renderer to be used for the widget
     */
    public AbstractRenderedWidget(String id, Map<String, WidgetAttribute> attributes, Renderer<T> htmlRenderer, Renderer<T> editorRenderer) {
        super(id, attributes);
        Validate.notNull(htmlRenderer, NULL_MESSAGE_FORMAT, "htmlRenderer");
        Validate.notNull(editorRenderer, NULL_MESSAGE_FORMAT, "editorRenderer");
        this.htmlRenderer = htmlRenderer;
        this.editorRenderer = editorRenderer;
        // The error renderer is always created here and never injected, so every widget renders
        // failures the same way.
        this.widgetErrorRenderer = new WidgetErrorRenderer();

        // Legacy integer height and width attributes are upgraded in the caller's map during
        // construction.
        replaceIntegerAttributeWithDimensionAttribute(CommonChartWidgetAttributes.HEIGHT.getKey(), (RestrictedDimensionAttribute) CommonChartWidgetAttributes.HEIGHT.getDefaultValue(), attributes);
        replaceIntegerAttributeWithDimensionAttribute(CommonChartWidgetAttributes.WIDTH.getKey(), (RestrictedDimensionAttribute) CommonChartWidgetAttributes.WIDTH.getDefaultValue(), attributes);
    }

    @Override
    public String renderEditorToHtml(RenderingContext renderingContext) {
        return editorRenderer.render(renderingContext, getInstance());
    }

    @Override
    public String renderToHtml(RenderingContext renderingContext) {
        try {
            return this.htmlRenderer.render(renderingContext, getInstance());
        } catch (WidgetRenderingFailure ex) {
            // log a warning on the standard log, because this error can occur on production as well
            logger.warn("couldn't render widget <" + this + ">", ex);
            this.throwExceptionInPreview(renderingContext, ex);
            return this.widgetErrorRenderer.render(renderingContext, ex);
        } catch (WidgetRenderingException ex) {
            // log a warning on the standard log, because this error can occur on production as well
            logger.warn("couldn't render widget <" + this + ">", ex);
            this.throwExceptionInPreview(renderingContext, ex);
            // The wrapper itself is unwrapped, so the error view shows the underlying cause.
            return this.widgetErrorRenderer.render(renderingContext, ex.getCause());
        } catch (Exception ex) {
            // log a warning on the standard log, because this error can occur on production as well
            logger.warn("couldn't render widget <" + this + ">", ex);
            this.throwExceptionInPreview(renderingContext, ex);
            return this.widgetErrorRenderer.render(renderingContext, ex);
        }
    }

    /**
     * Returns the actual widget instance. This method is needed, because of the JSON deserialization. An annotation isn't enough to guarantee
     * the actual Bean instance's separate declaration, when the call to the actual widget is made.
     * @return the actual Widget implementation.
     */
    protected abstract T getInstance();

    @Override
    public String getTypeName() {
        return getInstance().getClass().getCanonicalName();
    }

    /**
     * Replace the existing Height integerAttribute into RestrictedDimensionAttribute
     * @param key - attribut key
     * @param defaultValue - default value
     * @param existingAttributes - list of attributes
     */
    protected void replaceIntegerAttributeWithDimensionAttribute(String key, RestrictedDimensionAttribute defaultValue,
                                                                 Map<String, WidgetAttribute> existingAttributes) {
        WidgetAttribute dimension = existingAttributes.get(key);
        // RestrictedDimensionAttribute is itself an IntegerAttribute, so it is excluded to avoid
        // converting an already converted value.
        if (dimension instanceof IntegerAttribute && !(dimension instanceof RestrictedDimensionAttribute)) {
            // remove the old one
            existingAttributes.remove(key);

            if (dimension.getValue() != null) {
                // The stored value and the required and validation flags are carried over; only
                // the attribute type changes.
                WidgetAttribute newValue = new RestrictedDimensionAttribute(((IntegerAttribute) dimension).getValue(), dimension.isRequired(), dimension.isValidationRequired());
                existingAttributes.put(key, newValue);
            } else {
                WidgetAttribute newValue = new RestrictedDimensionAttribute(defaultValue.getValue(), defaultValue.isRequired(), defaultValue.isValidationRequired());
                existingAttributes.put(key, newValue);
            }
        }
    }

    /**
     * Helper method. Throws an exception in Preview mode.
     */
	private void throwExceptionInPreview(RenderingContext renderingContext, Exception ex) throws WidgetRenderingException {
		// Only an explicit Boolean.TRUE under PREVIEW triggers rethrowing; otherwise the caller
		// falls back to the rendered error message.
		if (renderingContext.getAttributes().containsKey(RenderingContextAttribute.PREVIEW)
				&& Boolean.TRUE.equals(renderingContext.getAttributes().get(RenderingContextAttribute.PREVIEW))) {
			if( ex instanceof WidgetRenderingException ) {
				// An existing WidgetRenderingException is rethrown as is, to avoid wrapping it
				// twice.
				throw ((WidgetRenderingException) ex);
			}
			throw new WidgetRenderingException(ex);
		}
	}
}
