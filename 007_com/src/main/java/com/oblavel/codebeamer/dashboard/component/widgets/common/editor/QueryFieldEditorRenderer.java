/*
 * Builds the editor markup for any query-field attribute by filling a Velocity context and
 * rendering a template. The template renderer and the Velocity basic-field populator are
 * field-injected, and render uses them without null checks. After the shared attributes are added,
 * render chooses two option-loading URLs and may narrow them to non-date fields. It then adds the
 * current value and the script URL before rendering with the request locale.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.common.editor;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetEditorFieldRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetEditorFieldRenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.AbstractQueryFieldAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renderer for {@link AbstractQueryFieldAttribute} fields.
 */
@Component
@Qualifier("queryFieldEditorRenderer")
public class QueryFieldEditorRenderer implements WidgetEditorFieldRenderer<AbstractQueryFieldAttribute> {
	
	private static final String TEMPLATE = "query-field-editor.vm";

	private static final String QUERYFIELD_JS_URL = "/js/dashboard/queryField.js";
	
	/**
	 * Field injection is used here, so both collaborators are set only when the container creates
	 * the bean; an instance built with new has them null.
	 */
	@Autowired
	private TemplateRenderer templateRenderer;
	@Autowired
	@Qualifier("velocityBasicFieldEditorModelPopulator")
	private BasicFieldEditorModelPopulator<VelocityContext> modelPopulator;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String render(WidgetEditorFieldRenderingContext renderingContext, AbstractQueryFieldAttribute widgetAttribute) {
		VelocityContext velocityContext = new VelocityContext();

		modelPopulator.addBasicAttributes(renderingContext, widgetAttribute, velocityContext);

		// These option URLs are stored without the context path, unlike the script URL below.
		String queryIdOptionsUrl = "/ajax/select/getGroupingFields.spr";
		String queryStringOptionsUrl = "/ajax/select/getGroupingFieldsForQuery.spr";
		// When the attribute asks for date fields to be filtered, both option URLs get the same
		// query parameter, so the two lookups return matching field sets.
		if (widgetAttribute.areDateFieldsFiltered()) {
			queryIdOptionsUrl += "?filterDateFields=true";
			queryStringOptionsUrl += "?filterDateFields=true";
		}

		// A missing value and the value -1 both become an empty string; any other value is passed
		// as its toString, so 42 gives "42".
		velocityContext.put("value", widgetAttribute.getValue() != null && !widgetAttribute.getValue().equals(-1) ? widgetAttribute.getValue().toString() : "");		
		velocityContext.put("queryIdOptionsUrl", queryIdOptionsUrl);
		velocityContext.put("queryStringOptionsUrl", queryStringOptionsUrl);
		// The context path is prefixed so the script resolves under a non-root deployment.
		velocityContext.put("queryFieldJsJsUrl", renderingContext.getRequest().getContextPath() + UrlVersioned.buildUrl(QUERYFIELD_JS_URL));
		
		return templateRenderer.renderTemplateOnPath(TEMPLATE, velocityContext, new TemplateRenderer.Parameters(renderingContext.getRequest().getLocale(), false));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isCapableOfRenderingAttribute(WidgetAttribute widgetAttribute) {
		return widgetAttribute instanceof AbstractQueryFieldAttribute;
	}

}
