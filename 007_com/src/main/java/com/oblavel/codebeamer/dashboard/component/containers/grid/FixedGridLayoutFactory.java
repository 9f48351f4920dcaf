/*
 * Creates FixedGridLayout instances that all share the one HTML renderer injected under the
 * qualifier fixedGridLayoutHtmlRenderer. A layout comes either from an explicit id and widget
 * matrix or from a layout type that fixes the column count, and getInjectableValues gives the same
 * renderer to Jackson for deserialized layouts.
 */
package com.oblavel.codebeamer.dashboard.component.containers.grid;

import com.fasterxml.jackson.databind.InjectableValues;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.ContainerFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.LayoutType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Factory for creating fixed grid layout containers.
 */
@Component
public class FixedGridLayoutFactory implements ContainerFactory<FixedGridLayout> {

	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	private final Renderer<FixedGridLayout> htmlRenderer;

	@Autowired
	public FixedGridLayoutFactory(@Qualifier("fixedGridLayoutHtmlRenderer") Renderer<FixedGridLayout> htmlRenderer) {
		Validate.notNull(htmlRenderer, NULL_MESSAGE_FORMAT, "htmlRenderer");
		this.htmlRenderer = htmlRenderer;
	}

	/**
	 * @param id The id of the layout container
	 * @param widgets The list of widgets contained in the layout, in column major order
	 * @return The layout instance
	 */
	public FixedGridLayout createInstance(String id, List<List<Widget>> widgets) {
		Validate.notBlank(id, NULL_MESSAGE_FORMAT, "id");
		Validate.notNull(widgets, NULL_MESSAGE_FORMAT, "widgets");
		// The layout type here is always single_column, whatever number of columns the matrix has.
		// The matrix is stored as passed, not copied, and the constructor removes nulls from each
		// inner list, so the caller's lists change and must be mutable.
		return new FixedGridLayout(id, widgets, LayoutType.single_column, htmlRenderer);
	}

	/**
	 * @return a fixed grid layout with the number of columns of the given layout type
	 */
	public FixedGridLayout createInstance(LayoutType layoutType) {
		Validate.notNull(layoutType, NULL_MESSAGE_FORMAT, "layoutType");

		// Each column must be a mutable list because addWidget, moveWidget and resize change the
		// columns in place; a type with 3 columns yields three empty lists.
		List<List<Widget>> widgets = new ArrayList<List<Widget>>();
		for (int i = 0; i < layoutType.numberOfColumns; i++) {
			widgets.add(new ArrayList<Widget>());
		}

		return new FixedGridLayout(UUID.randomUUID().toString(), widgets, layoutType, htmlRenderer);
	}

	@Override
	public FixedGridLayout createInstance() {
		return createInstance(LayoutType.single_column);
	}

	@Override
	public Class<FixedGridLayout> getType() {
		return FixedGridLayout.class;
	}

	@Override
	public InjectableValues getInjectableValues() {
		// This key must match the name in FixedGridLayout's @JacksonInject, or deserialization
		// cannot supply the renderer the constructor requires to be non-null.
		InjectableValues inject = new InjectableValues.Std().addValue("fixedGridLayoutHtmlRenderer", htmlRenderer);
		return inject;
	}

	@Override
	public String getTypeName() {
		return FixedGridLayout.class.getCanonicalName();
	}

}
