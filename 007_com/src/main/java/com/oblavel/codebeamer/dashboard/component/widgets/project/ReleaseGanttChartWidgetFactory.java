/*
 * Spring-managed factory that builds ReleaseGanttChartWidget instances for AbstractWidgetFactory.
 * The constructor receives the two renderers selected by qualifier plus the attribute mapper and
 * passes all three up. The base class then works through the overridden hooks: getAttributes
 * supplies default attributes, newInstance constructs widgets, and the two name hooks report the
 * renderer bean names.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Factory for Gantt chart widget components.
 */
@Component
public class ReleaseGanttChartWidgetFactory extends AbstractWidgetFactory<ReleaseGanttChartWidget> {

	private static final String HTML_RENDERER_NAME = "releaseGanttChartWidgetHtmlRenderer";
	private static final String EDITOR_RENDERER_NAME = "releaseGanttChartWidgetEditorRenderer";

	@Autowired
	public ReleaseGanttChartWidgetFactory(@Qualifier("releaseGanttChartWidgetHtmlRenderer") Renderer<ReleaseGanttChartWidget> htmlRenderer,
										  @Qualifier("releaseGanttChartWidgetEditorRenderer") Renderer<ReleaseGanttChartWidget> editorRenderer,
										  WidgetAttributeMapper widgetAttributeMapper) {
		super(htmlRenderer, editorRenderer, widgetAttributeMapper);
	}

	@Override
	public Class<ReleaseGanttChartWidget> getType() {
		return ReleaseGanttChartWidget.class;
	}

	@Override
	protected ReleaseGanttChartWidget newInstance(String id,
			Map<String, WidgetAttribute> descriptor,
			Renderer<ReleaseGanttChartWidget> widgetHtmlRenderer,
			Renderer<ReleaseGanttChartWidget> widgetEditorRenderer) {
		// Uses the same constructor as deserialization, so the height conversion in the widget
		// constructor also runs for widgets built here.
		return new ReleaseGanttChartWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
	}

	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		// Each call returns a newly built map holding the widget's shared default attribute
		// objects, in projectId, releaseIds, height order.
		return ReleaseGanttChartWidget.getDescriptor();
	}

	@Override
	protected String getHtmlRendererName() {
		return HTML_RENDERER_NAME;
	}

	@Override
	protected String getEditorRendererName() {
		return EDITOR_RENDERER_NAME;
	}

}
