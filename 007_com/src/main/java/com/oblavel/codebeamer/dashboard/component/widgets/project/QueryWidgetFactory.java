/*
 * Creates QueryWidget instances, wiring in the HTML and editor renderer beans picked by qualifier
 * name along with a descriptor converter. Like the other widget factories it gives the base class
 * a constructor hook, the default descriptor and the renderer names. It also overrides
 * getAttributes for submitted attribute strings, passing a fresh default descriptor and those
 * strings through the converter so that the showOnlyGroups setting can change the queryColumn
 * entry.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetDescriptorConverter;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class QueryWidgetFactory extends AbstractWidgetFactory<QueryWidget> {

	private static final String HTML_RENDERER_NAME = "queryWidgetHtmlRenderer";
	private static final String EDITOR_RENDERER_NAME = "queryWidgetEditorRenderer";
	
	/**
	 * Set once in the constructor; the qualifier on the constructor parameter selects the
	 * QueryWidgetDescriptorConverter bean.
	 */
	private final WidgetDescriptorConverter widgetDescriptorConverter;

	@Autowired
	public QueryWidgetFactory(@Qualifier(HTML_RENDERER_NAME) final Renderer<QueryWidget> htmlRenderer,
			@Qualifier(EDITOR_RENDERER_NAME) final Renderer<QueryWidget> editorRenderer,
			final WidgetAttributeMapper widgetAttributeMapper,
			@Qualifier("queryWidgetDescriptorConverter") final WidgetDescriptorConverter widgetDescriptorConverter) {

		super(htmlRenderer, editorRenderer, widgetAttributeMapper);
		this.widgetDescriptorConverter = widgetDescriptorConverter;
	}

	@Override
	public Class<QueryWidget> getType() {
		return QueryWidget.class;
	}

	@Override
	protected QueryWidget newInstance(String id, Map<String, WidgetAttribute> descriptor,
			Renderer<QueryWidget> widgetHtmlRenderer, Renderer<QueryWidget> widgetEditorRenderer) {
		return new QueryWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
	}

	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		return QueryWidget.getDescriptor();
	}

	@Override
	protected String getHtmlRendererName() {
		return HTML_RENDERER_NAME;
	}

	@Override
	protected String getEditorRendererName() {
		return EDITOR_RENDERER_NAME;
	}

	/**
	 * Calls the no-argument getAttributes, which builds a new map from QueryWidget.getDescriptor,
	 * so whether the converter copies it or returns it unchanged, no map held elsewhere is
	 * touched. For example, if the showOnlyGroups string converts to Boolean.TRUE the result's
	 * queryColumn entry has its second flag false, while an empty map yields the plain defaults.
	 */
	@Override
	protected Map<String, WidgetAttribute> getAttributes(Map<String, String> attributes) {
		return widgetDescriptorConverter.convert(getAttributes(), attributes);
	}

}
