/*
 * Renders the query column picker for query-column-list attributes through the query-column-editor
 * template. After the shared keys from the injected populator, render adds a grouped-mode flag
 * read from the rendering context and the attribute's selected columns. It also adds four URLs
 * built on the request's context path: a versioned script URL and three ajax endpoint URLs. The
 * output is rendered with the request's locale.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextAttribute;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryColumnListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("queryColumnEditorRenderer")
public class QueryColumnEditorRenderer implements WidgetEditorFieldRenderer<QueryColumnListAttribute> {

	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private static final String TEMPLATE = "query-column-editor.vm";

	private static final String QUERY_EDITOR_JS_URL = "/js/dashboard/queryEditor.js";

	private final TemplateRenderer templateRenderer;

	private final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator;

	@Autowired
	public QueryColumnEditorRenderer(final TemplateRenderer templateRenderer, QueryConditionWidgetSupport queryConditionWidgetSupport,
			@Qualifier("velocityBasicFieldEditorModelPopulator") final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator) {
		Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
		Validate.notNull(queryConditionWidgetSupport, NULL_MESSAGE_FORMAT, "queryConditionWidgetSupport");
		Validate.notNull(modelPopulator, NULL_MESSAGE_FORMAT, "modelPopulator");

		this.templateRenderer = templateRenderer;
		this.modelPopulator = modelPopulator;
	}

	@Override
	public String render(final WidgetEditorFieldRenderingContext renderingContext, final QueryColumnListAttribute widgetAttribute) {
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

		VelocityContext velocityContext = new VelocityContext();

		modelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);

		// The context attribute is cast to Boolean, so any other stored type would throw a
		// ClassCastException here.
		Boolean isGrouped = (Boolean) renderingContext.getAttribute(RenderingContextAttribute.GROUPED_RENDERING_MODE);

		// A missing grouped-mode attribute becomes FALSE, so the template always receives a
		// Boolean.
		velocityContext.put("isGrouped", isGrouped != null ? isGrouped : Boolean.FALSE);
		// Every URL is prefixed with the request's context path so it resolves when the
		// application is deployed under a sub-path. Only the script path goes through
		// UrlVersioned.buildUrl.
		velocityContext.put("queryEditorJsUrl", renderingContext.getRequest().getContextPath() + UrlVersioned.buildUrl(QUERY_EDITOR_JS_URL));
		velocityContext.put("queryColumnsUrl", renderingContext.getRequest().getContextPath() + "/ajax/queries/getFields.spr");
		velocityContext.put("queryColumnsByIdUrl", renderingContext.getRequest().getContextPath() + "/ajax/select/getQueryColumnsById.spr");
		// The attribute value is passed to the template as it is, without any conversion.
		velocityContext.put("selectedColumns", widgetAttribute.getValue());
		velocityContext.put("queryCustomColumnsUrl", renderingContext.getRequest().getContextPath() + "/ajax/queryCondition/getQueryStructure.spr");

		return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
	}

	@Override
	public boolean isCapableOfRenderingAttribute(final WidgetAttribute widgetAttribute) {
		// Only QueryColumnListAttribute instances are claimed by this renderer.
		return widgetAttribute instanceof QueryColumnListAttribute;
	}
}
