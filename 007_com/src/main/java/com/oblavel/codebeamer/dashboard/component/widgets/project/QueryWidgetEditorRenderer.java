/*
 * Renders the editor form for a query widget by adding two entries to the rendering context before
 * handing off to the default editor renderer. NO_MANDATORY_INDICATOR gets the labels of the query
 * and query column attributes, and GROUPED_RENDERING_MODE gets the widget's current showOnlyGroups
 * value. Only the derived context is passed to the superclass render, and the form fields come
 * from QueryWidget's descriptor.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextAttribute;
import com.oblavel.codebeamer.dashboard.component.common.RenderingContextFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.DefaultWidgetEditorRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.ModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ShowOnlyGroupsBooleanAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.editor.FormLayoutEditorFooter;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("queryWidgetEditorRenderer")
public class QueryWidgetEditorRenderer extends DefaultWidgetEditorRenderer<QueryWidget> {

	@Autowired
	public QueryWidgetEditorRenderer(final ModelPopulator<VelocityContext> modelPopulator,
			final TemplateRenderer templateRenderer, final FormLayoutEditorFooter formLayoutEditorFooter,
			final RenderingContextFactory renderingContextFactory) {
		super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
	}

	@Override
	public String render(final RenderingContext renderingContext, final QueryWidget widget) {
		// Gathers all extra entries in one map so the factory can derive the expanded context in a
		// single call.
		Map<RenderingContextAttribute, Object> attributes = new HashMap<>();
		// These labels are plain strings, so they must match the labels in QueryWidget.Attribute
		// exactly; the capacity of two just sizes the set for the two labels added.
		Set<String> noMandatoryIndicatorFields = new HashSet<>(2);
		noMandatoryIndicatorFields.add(QueryWidget.Attribute.QUERY_ID.getLabel());
		noMandatoryIndicatorFields.add(QueryWidget.Attribute.QUERY_COLUMN.getLabel());
		attributes.put(RenderingContextAttribute.NO_MANDATORY_INDICATOR, noMandatoryIndicatorFields);

		// The stored attribute is fetched by label and cast, so any other attribute type under
		// that label throws ClassCastException here.
		ShowOnlyGroupsBooleanAttribute showOnlyGroupsBooleanAttribute = (ShowOnlyGroupsBooleanAttribute) widget
				.getAttributes().get(QueryWidget.Attribute.QUERY_SHOW_ONLY_GROUPS.getLabel());

		// A widget whose attribute map has no showOnlyGroups entry renders in ungrouped mode.
		Boolean isGrouped = showOnlyGroupsBooleanAttribute != null ? showOnlyGroupsBooleanAttribute.getValue()
				: Boolean.FALSE;

		attributes.put(RenderingContextAttribute.GROUPED_RENDERING_MODE, isGrouped);

		final RenderingContext expandedRenderingContext = getRenderingContextFactory().createInstance(renderingContext,
				attributes);
		return super.render(expandedRenderingContext, widget);
	}

	@Override
	protected Map<String, WidgetAttribute> getDescriptor() {
		return QueryWidget.getDescriptor();
	}

}
