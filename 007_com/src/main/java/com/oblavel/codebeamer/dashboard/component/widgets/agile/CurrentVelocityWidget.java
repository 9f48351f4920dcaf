/*
 * Describes the current velocity dashboard widget, which is built like the burn-up chart widget
 * but has four attributes: project, release, team and data source. The nested enum holds each
 * attribute's key and shared default. getDescriptor turns them into an ordered map. The Jackson
 * creator takes the stored id and attributes together with HTML and editor renderers injected by
 * name, and rendering is left to AbstractRenderedWidget.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.agile;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.FixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ReleaseAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TeamAttributeWithNo;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.CurrentVelocityDataSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents a widget of the Current Velocity widget.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic=true)
public class CurrentVelocityWidget extends AbstractRenderedWidget<CurrentVelocityWidget> {

	private static final String VERSION = "1.0.0";

	/**
	 * The attributes of this widget.
	 * <br>Its key attribute and defaultValue value is immutable, thread safe.
	 */
	public enum Attribute implements WidgetAttributeWrapper {

		/**
		 * The first three defaults are built like the burn-up chart's project, release and team
		 * attributes; only the data source choice uses its own enum, defaulting to ITEMS.
		 */
		PROJECT_ID("id", new ProjectListAttribute(new ArrayList<Integer>(0), true, true)),
		RELEASE_ID("releaseId", new ReleaseAttribute(new ArrayList<Integer>(0), true, true)),
		TEAM("team", new TeamAttributeWithNo(new ArrayList<Integer>(0), false, false)),
		SOURCE_DATA("dataSource", new FixedChoiceWidgetAttribute<CurrentVelocityDataSource>(CurrentVelocityDataSource.ITEMS, false, false));
		;

		private String key;
		private WidgetAttribute<?> defaultValue;

		/**
		 * Parameterised ctor of attributes.
		 * @param key the key of a particular attribute of the set.
		 * @param defaultValue the default value of a particular attribute
		 */
		private Attribute(String key, WidgetAttribute<?> defaultValue) {
			this.key = key;
			this.defaultValue = defaultValue;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getKey() {
			return this.key;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public WidgetAttribute<?> getDefaultValue() {
			return this.defaultValue;
		}
	};

	public CurrentVelocityWidget(@JsonProperty("id") String id,
						  @JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
						  @JacksonInject("currentVelocityWidgetHtmlRenderer") Renderer<CurrentVelocityWidget> htmlRenderer,
						  @JacksonInject("currentVelocityWidgetEditorRenderer") Renderer<CurrentVelocityWidget> editorRenderer) {
		super(id, attributes, htmlRenderer, editorRenderer);
		// no NULL guards required
	}

	/**
	 * Creates descriptor of widget in panel.
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		// Insertion order follows Attribute.values(), so the keys come out as id, releaseId, team,
		// dataSource.
		Map<String, WidgetAttribute> result = new LinkedHashMap<String, WidgetAttribute>();

		for (CurrentVelocityWidget.Attribute attribute : CurrentVelocityWidget.Attribute.values()) {
			// The values are the enum's own default objects, so every descriptor built here shares
			// them.
			result.put(attribute.getKey(), attribute.getDefaultValue());
		}

		return result;
	}

	@Override
	protected CurrentVelocityWidget getInstance() {
		// Returns this, giving the generic base class the widget in its concrete type.
		return this;
	}

    @Override
    public String getDefaultTitleKey() {
        return "dashboard.currentVelocity.widget.name";
    }

	@Override
	public String getVersion() {
		return VERSION;
	}
}
