/*
 * Builds the HTML for a dashboard widget's date range editor field by filling a Velocity context
 * and rendering one template with it. The shared model populator adds the common field values
 * first. render then adds a fresh element id, a localized placeholder, context-relative URLs for
 * the editor's script and style resources, and the current from and to dates.
 * isCapableOfRenderingAttribute lets callers pick this renderer only for DateRangeAttribute
 * instances.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.DateRangeAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.values.DateRange;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.UUID;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renders a date range editor.
 */
@Component
@Qualifier("dateRangeEditorRenderer")
public class DateRangeEditorRenderer implements WidgetEditorFieldRenderer<DateRangeAttribute> {

	/**
	 * Format string for the Validate.notNull checks, where %s receives the name of the argument
	 * that was null, e.g. "The value templateRenderer must not be null."
	 */
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
	private static final String TEMPLATE = "data-range-editor.vm";
	private static final String SELECTOR_UTILS_JS_URL = "/js/selectorUtils.js";
	private static final String DATE_RANGE_EDITOR_JS_URL = "/js/dashboard/dateRangeEditor.js";
	private static final String SELECTOR_UTILS_LESS_URL = "/stylesheet/selectorUtils.less";

	private final TemplateRenderer templateRenderer;
	private final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator;

	/**
	 * Constructor.
	 * 
	 * @param templateRenderer
	 *            TemplateRenderer. Must not be null.
	 * @param modelPopulator
	 *            BasicFieldEditorModelPopulator. Must not be null.
	 */
	@Autowired
	public DateRangeEditorRenderer(final TemplateRenderer templateRenderer,
			@Qualifier("velocityBasicFieldEditorModelPopulator") BasicFieldEditorModelPopulator<VelocityContext> modelPopulator) {
		// Validate.notNull throws NullPointerException with the formatted message, so a missing
		// collaborator fails when the bean is created rather than during a later render.
		Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
		Validate.notNull(modelPopulator, NULL_MESSAGE_FORMAT, "modelPopulator");

		this.templateRenderer = templateRenderer;
		this.modelPopulator = modelPopulator;
	}

	@Override
	public String render(final WidgetEditorFieldRenderingContext renderingContext, final DateRangeAttribute widgetAttribute) {
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

		// Basic attributes go in first, so any key that is put again below replaces the
		// populator's value for that key.
		VelocityContext velocityContext = new VelocityContext();
		modelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);
		DateRange dateRange = widgetAttribute.getValue();

		// A random UUID gives each rendered editor its own input id, and the id differs on every
		// call.
		velocityContext.put("inputFieldId", UUID.randomUUID().toString());
		// The placeholder text is looked up by key for the request's locale, with the literal
		// English text passed along with the key.
		velocityContext.put("initialDateSelectorValue", renderingContext.getLocalizedTextRetriever().getText(renderingContext.getRequest().getLocale(), "widget.editor.dateRange.default", "Select a range."));
		velocityContext.put("selectorUtilsJsUrl", renderingContext.getRequest().getContextPath() + UrlVersioned.buildUrl(SELECTOR_UTILS_JS_URL));
		velocityContext.put("dateRangeEditorJsUrl", renderingContext.getRequest().getContextPath() + UrlVersioned.buildUrl(DATE_RANGE_EDITOR_JS_URL));
		velocityContext.put("selectorUtilsLessUrl", renderingContext.getRequest().getContextPath() + UrlVersioned.buildUrl(SELECTOR_UTILS_LESS_URL));
		// A missing bound becomes an empty string, so the template never receives null here; e.g.
		// a range with only a from date yields existingToDate = "".
		velocityContext.put("existingFromDate", dateRange.getFrom() != null ? dateRange.getFrom() : "");
		velocityContext.put("existingToDate", dateRange.getTo() != null ? dateRange.getTo() : "");

		return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
	}

	@Override
	public boolean isCapableOfRenderingAttribute(WidgetAttribute widgetAttribute) {
		return (widgetAttribute instanceof DateRangeAttribute);
	}
}
