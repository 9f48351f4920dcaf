package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContextFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.DefaultWidgetEditorRenderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.ModelPopulator;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.editor.FormLayoutEditorFooter;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renders the editable fields of the release Gantt chart widget into a form.
 */
@Component
@Qualifier("releaseGanttChartWidgetEditorRenderer")
public class ReleaseGanttChartWidgetEditorRenderer extends DefaultWidgetEditorRenderer<ReleaseGanttChartWidget> {

	/**
	 * Spring supplies all four collaborators, and the bean is resolved by the qualifier
	 * releaseGanttChartWidgetEditorRenderer.
	 */
	@Autowired
	public ReleaseGanttChartWidgetEditorRenderer(ModelPopulator<VelocityContext> modelPopulator, TemplateRenderer templateRenderer,
			FormLayoutEditorFooter formLayoutEditorFooter, RenderingContextFactory renderingContextFactory) {
		super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
	}

	@Override
	protected Map<String, WidgetAttribute> getDescriptor() {
		// The form fields come from the widget's own static descriptor, so editor and widget
		// cannot list different attributes.
		return ReleaseGanttChartWidget.getDescriptor();
	}
}
