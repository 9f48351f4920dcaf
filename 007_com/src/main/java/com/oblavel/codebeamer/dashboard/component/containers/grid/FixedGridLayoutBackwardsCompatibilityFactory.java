/*
 * Builds content for older dashboards: createDefaultWidget wraps a piece of wiki markup text in a
 * new wiki markup widget, and createDefaultLayout puts a given widget into a fresh container from
 * the fixed grid layout factory. The widget returned by the first can be passed to the second.
 */
package com.oblavel.codebeamer.dashboard.component.containers.grid;

import com.oblavel.codebeamer.dashboard.component.common.Position;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.LayoutBackwardsCompatibilityFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetContainer;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.widgets.wiki.WikiMarkupWidget;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * {@link LayoutBackwardsCompatibilityFactory} implementation placing wiki markup into wiki markup widget
 * in a single-column fixed layout.
 */
@Component
public class FixedGridLayoutBackwardsCompatibilityFactory implements LayoutBackwardsCompatibilityFactory {
	private final WidgetFactory<WikiMarkupWidget> wikiMarkupWidgetFactory;

	private final FixedGridLayoutFactory fixedGridLayoutFactory;

	@Autowired
	public FixedGridLayoutBackwardsCompatibilityFactory(WidgetFactory<WikiMarkupWidget> wikiMarkupWidgetFactory, FixedGridLayoutFactory fixedGridLayoutFactory) {
		super();
		this.wikiMarkupWidgetFactory = wikiMarkupWidgetFactory;
		this.fixedGridLayoutFactory = fixedGridLayoutFactory;
	}

	@Override
	public WidgetContainer createDefaultLayout(Widget widget) {
		// The no-argument createInstance gives a single_column layout with one empty list per
		// column, so the widget at row 0 of column 0 is simply appended to that empty column; a
		// layout type with no columns would make addWidget throw IllegalArgumentException.
		WidgetContainer container = fixedGridLayoutFactory.createInstance();
		container.addWidget(widget, new Position(0, 0));
		return container;
	}

	/**
	 * Create a default wiki markup widget
	 * @param content The widget text
	 * @return the new widget instance
	 */
	@Override
	public Widget createDefaultWidget(String content) {
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("markup", content);
		// A random UUID gives each widget its own id, which FixedGridLayout's lookups compare with
		// equals.
		Widget wikiMarkupWidget = wikiMarkupWidgetFactory.createInstance(UUID.randomUUID().toString(), attributes);
		wikiMarkupWidget.setTitle("");
		return wikiMarkupWidget;
	}

}
