/*
 * Renders the editor form for MyCurrentIssuesWidget by reusing the generic
 * DefaultWidgetEditorRenderer. The two overrides supply only the widget-specific parts: the
 * attribute descriptor to edit and the footer content. The footer comes from the injected
 * MyCurrentIssuesWidgetEditorFooter, which is handed the base class's template renderer. The
 * qualifier matches the editor renderer name used by the factory and by JSON injection.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.personal;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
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
 * Renders the editor of a {@link MyCurrentIssuesWidget} instance.
 *
 */
@Component
@Qualifier("myCurrentIssuesWidgetEditorRenderer")
public class MyCurrentIssuesWidgetEditorRenderer extends DefaultWidgetEditorRenderer<MyCurrentIssuesWidget> {

	private final MyCurrentIssuesWidgetEditorFooter myCurrentIssuesWidgetEditorFooter;

	@Autowired
	public MyCurrentIssuesWidgetEditorRenderer(ModelPopulator<VelocityContext> modelPopulator,
			TemplateRenderer templateRenderer,
			FormLayoutEditorFooter formLayoutEditorFooter,
			MyCurrentIssuesWidgetEditorFooter myCurrentIssuesWidgetEditorFooter,
			RenderingContextFactory renderingContextFactory) {
		// The shared collaborators go to the base class; only the widget-specific footer is kept
		// here.
		super(modelPopulator, templateRenderer, formLayoutEditorFooter, renderingContextFactory);
		this.myCurrentIssuesWidgetEditorFooter = myCurrentIssuesWidgetEditorFooter;
	}

	@Override
	protected Map<String, WidgetAttribute> getDescriptor() {
		// Builds a fresh descriptor from the Attribute enum on each call.
		return MyCurrentIssuesWidget.getDescriptor();
	}

	@Override
	protected String getWidgetEditorFooter(RenderingContext renderingContext, MyCurrentIssuesWidget widget) {
		// Passes the base class's template renderer, so the footer is rendered by the same
		// renderer as the rest of the editor.
		return myCurrentIssuesWidgetEditorFooter.renderFooter(renderingContext, getTemplateRenderer());
	}

}
