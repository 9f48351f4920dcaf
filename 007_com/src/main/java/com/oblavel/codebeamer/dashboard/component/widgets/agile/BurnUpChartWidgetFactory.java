/*
 * A Spring-managed factory that creates BurnUpChartWidget instances on top of the generic widget
 * factory base. The base class receives the two renderers and an attribute mapper. This subclass
 * supplies the widget class, the constructor call, the attribute descriptor and the bean names of
 * both renderers.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.agile;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractWidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttributeMapper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Represents a widget factory.
 *
 * Note: This class is singleton since its members are immutable.
 */
@Component
public class BurnUpChartWidgetFactory extends AbstractWidgetFactory<BurnUpChartWidget> {
    
	private static final String HTML_RENDERER_NAME = "burnUpChartWidgetHtmlRenderer";
	private static final String EDITOR_RENDERER_NAME = "burnUpChartWidgetEditorRenderer";

	/**
	 * {@inheritDoc}
	 */
	@Autowired
	public BurnUpChartWidgetFactory(@Qualifier(BurnUpChartWidgetFactory.HTML_RENDERER_NAME) Renderer<BurnUpChartWidget> htmlRenderer,
									@Qualifier(BurnUpChartWidgetFactory.EDITOR_RENDERER_NAME) Renderer<BurnUpChartWidget> editorRenderer,
									WidgetAttributeMapper widgetAttributeMapper) {
		super(htmlRenderer, editorRenderer, widgetAttributeMapper);
		// no NULL guards required
	}

    
    /**
     * {@inheritDoc}
     */
    @Override
    public Class<BurnUpChartWidget> getType() {
        return BurnUpChartWidget.class;
    }

	@Override
	protected BurnUpChartWidget newInstance(String id, Map<String, WidgetAttribute> descriptor, Renderer<BurnUpChartWidget> widgetHtmlRenderer, Renderer<BurnUpChartWidget> widgetEditorRenderer) {
		// Creates the widget directly from the given renderers, with the same four arguments
		// Jackson passes when it reads a widget from JSON.
		return new BurnUpChartWidget(id, descriptor, widgetHtmlRenderer, widgetEditorRenderer);
	}

	@Override
	protected Map<String, WidgetAttribute> getAttributes() {
		// The same ordered key-to-default map that the widget and its editor renderer use.
		return BurnUpChartWidget.getDescriptor();
	}

	@Override
	protected String getHtmlRendererName() {
		return BurnUpChartWidgetFactory.HTML_RENDERER_NAME;
	}

	@Override
	protected String getEditorRendererName() {
		return BurnUpChartWidgetFactory.EDITOR_RENDERER_NAME;
	}
}
