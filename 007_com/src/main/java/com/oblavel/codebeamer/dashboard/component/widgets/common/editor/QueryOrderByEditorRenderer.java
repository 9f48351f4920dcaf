/*
 * Builds the editor markup for a query order-by list attribute by filling a Velocity context and
 * rendering a template. The constructor checks three collaborators and keeps the template renderer
 * and the Velocity basic-field populator. render adds the shared field attributes, then the
 * versioned editor script URL, the URL for loading query fields, and only the first entry of the
 * attribute's value list. It then renders with the request locale.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.QueryOrderByListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renders {@link QueryOrderByListAttribute}.
 */
@Component
@Qualifier("queryOrderByEditorRenderer")
public class QueryOrderByEditorRenderer implements WidgetEditorFieldRenderer<QueryOrderByListAttribute> {

	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private static final String TEMPLATE = "query-order-editor.vm";

	private static final String QUERY_EDITOR_JS_URL = "/js/dashboard/queryEditor.js";

	private final TemplateRenderer templateRenderer;

	private final BasicFieldEditorModelPopulator<VelocityContext> modelPopulator;

	@Autowired
	public QueryOrderByEditorRenderer(TemplateRenderer templateRenderer, QueryConditionWidgetSupport queryConditionWidgetSupport, @Qualifier("velocityBasicFieldEditorModelPopulator") BasicFieldEditorModelPopulator<VelocityContext> modelPopulator) {
		// Each constructor argument is checked so a missing bean fails at construction time with
		// its name in the message.
		Validate.notNull(templateRenderer, NULL_MESSAGE_FORMAT, "templateRenderer");
		Validate.notNull(queryConditionWidgetSupport, NULL_MESSAGE_FORMAT, "queryConditionWidgetSupport");
		Validate.notNull(modelPopulator, NULL_MESSAGE_FORMAT, "modelPopulator");

		this.templateRenderer = templateRenderer;
		this.modelPopulator = modelPopulator;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String render(WidgetEditorFieldRenderingContext renderingContext, QueryOrderByListAttribute widgetAttribute) {
		// Both arguments are required; a null fails here with the parameter name rather than
		// deeper inside the populator.
		Validate.notNull(renderingContext, NULL_MESSAGE_FORMAT, "renderingContext");
		Validate.notNull(widgetAttribute, NULL_MESSAGE_FORMAT, "widgetAttribute");

		VelocityContext velocityContext = new VelocityContext();

		// The shared attributes are added before the specific keys, so these later puts replace
		// any same-named key the populator sets.
		modelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);

		velocityContext.put("queryEditorJsUrl", renderingContext.getRequest().getContextPath() + UrlVersioned.buildUrl(QUERY_EDITOR_JS_URL));
		// The fields URL gets the context path prefix, so it resolves when the application runs
		// under a non-root path.
		velocityContext.put("queryColumnsUrl", renderingContext.getRequest().getContextPath() + "/ajax/queries/getFields.spr");
		// Only the first order-by entry reaches the template; a value of [x, y] yields x. A null
		// or empty list yields an empty string, because CollectionUtils.isNotEmpty treats null as
		// empty.
		velocityContext.put("value", CollectionUtils.isNotEmpty((Collection) widgetAttribute.getValue()) ? ((List) widgetAttribute.getValue()).get(0) : "");

		return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCapableOfRenderingAttribute(WidgetAttribute widgetAttribute) {
		return widgetAttribute instanceof QueryOrderByListAttribute;
	}

}
