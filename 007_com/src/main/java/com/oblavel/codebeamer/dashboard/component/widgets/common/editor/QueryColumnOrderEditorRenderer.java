/*
 * Builds the editor markup for a query column order attribute by filling a Velocity context and
 * rendering a template. The constructor requires a template renderer and the Velocity basic-field
 * populator. render lets the populator add the shared field attributes first, then adds the column
 * list as a bracketed string and the versioned script URL, and renders with the request locale.
 * isCapableOfRenderingAttribute selects this renderer by the attribute's runtime type.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryColumnOrderAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renders {@link QueryColumnOrderAttribute}.
 */
@Component
@Qualifier("queryColumnOrderEditorRenderer")
public class QueryColumnOrderEditorRenderer implements WidgetEditorFieldRenderer<QueryColumnOrderAttribute> {

	/**
	 * Message pattern for the Validate checks; the %s receives the name of the parameter that was
	 * null.
	 */
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	/**
	 * Path of the editor script, relative to the web application; render versions it and prefixes
	 * the context path.
	 */
	private static final String QUERY_COLUM_ORDER_EDITOR_JS_URL = "/js/dashboard/queryColumnOrderEditor.js";
	
	private static final String TEMPLATE = "query-column-order-editor.vm";

	private final TemplateRenderer templateRenderer;

	private final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator;

	@Autowired
	public QueryColumnOrderEditorRenderer(TemplateRenderer templateRenderer, @Qualifier("velocityBasicFieldEditorModelPopulator") BasicFieldEditorModelPopulator<VelocityContext> modelPopulator) {
		// Both collaborators are checked here so a missing bean fails when the object is
		// constructed, not later during render.
		Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
		Validate.notNull(modelPopulator, NULL_MESSAGE_FORMAT, "modelPopulator");

		this.templateRenderer = templateRenderer;
		this.modelPopulator = modelPopulator;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String render(WidgetEditorFieldRenderingContext renderingContext, QueryColumnOrderAttribute widgetAttribute) {
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

		VelocityContext velocityContext = new VelocityContext();

		// The shared attributes go in first, so if the populator sets a key with one of the names
		// put below, the later put replaces it.
		modelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);
		// The column names are wrapped in brackets as they are, with no quotes added; values a and
		// b give [a,b].
		velocityContext.put("value", createJson(widgetAttribute.getValue()));		
		// The context path is prefixed so the script URL resolves when the application runs under
		// a non-root path.
		velocityContext.put("queryColumnOrderEditorJsUrl", renderingContext.getRequest().getContextPath() + UrlVersioned.buildUrl(QUERY_COLUM_ORDER_EDITOR_JS_URL));

		return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCapableOfRenderingAttribute(WidgetAttribute widgetAttribute) {
		return widgetAttribute instanceof QueryColumnOrderAttribute;
	}

	/**
	 * Joins the values with commas between brackets; an empty list gives [].
	 */
	private String createJson(List<String> values) {
		StringBuilder result = new StringBuilder();
		result.append("[");
		result.append(StringUtils.join(values, ","));
		result.append("]");

		return result.toString();
	}
	
}
