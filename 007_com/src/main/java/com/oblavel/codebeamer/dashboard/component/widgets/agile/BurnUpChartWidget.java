/*
 * Describes the burn-up chart dashboard widget and the attributes it can be configured with. A
 * nested enum lists its eight attributes, each with a map key and a default value, and
 * getDescriptor turns them into an ordered key-to-default map used by the editor renderer and the
 * factory. The constructor is the Jackson creator: it takes the stored id and attributes and has
 * the HTML and editor renderers injected by name. The widget holds no rendering logic of its own
 * and passes everything to AbstractRenderedWidget.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.agile;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.CommonChartWidgetAttributes;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.BooleanAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.FixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ReleaseAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TeamAttributeWithNo;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.BurnDownDataSource;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.TestRun;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents a widget of the Burn Up Chart widget.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic=true)
public class BurnUpChartWidget extends AbstractRenderedWidget<BurnUpChartWidget> {

	private static final String VERSION = "1.0.0";
	/**
	 * Represents the set of attributes of this widget.
	 * <br>Its key attribute and values are immutable, thread safe.
	 */
	public enum Attribute implements WidgetAttributeWrapper {

		/**
		 * Each constant pairs an attributes-map key with one default instance, created once when
		 * the enum is loaded and shared by every descriptor built from it.
		 */
		PROJECT_ID("id", new ProjectListAttribute(new ArrayList<Integer>(0), true, true)),
		RELEASE_ID("releaseId", new ReleaseAttribute(new ArrayList<Integer>(0), true, true)),
		TEST_RUN("trackerTypes", new FixedChoiceWidgetAttribute<TestRun>(TestRun.SHOW_ALL, false, false)),
		TEAM("team", new TeamAttributeWithNo(new ArrayList<Integer>(0), false, false)),
		APPLY_PROJECT_CALENDAR("applyProjectCalendar", new BooleanAttribute(Boolean.FALSE, false, false)),
		SOURCE_DATA("dataSource", new FixedChoiceWidgetAttribute<BurnDownDataSource>(BurnDownDataSource.ITEMS, false, false)),
		/**
		 * Width and height reuse the default attribute instances defined for common charts instead
		 * of creating new ones.
		 */
		WIDTH("width", CommonChartWidgetAttributes.WIDTH.getDefaultValue()),
        HEIGHT("height", CommonChartWidgetAttributes.HEIGHT.getDefaultValue());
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

    /**
     * @return the descriptor of this widget.
     */
	public static Map<String, WidgetAttribute> getDescriptor() {
		// LinkedHashMap keeps insertion order, so the map lists project, release, test run, team,
		// calendar, data source, width and height in enum declaration order.
		Map<String, WidgetAttribute> result = new LinkedHashMap<String, WidgetAttribute>();

		for (BurnUpChartWidget.Attribute attribute : BurnUpChartWidget.Attribute.values()) {
			// A new map is built on each call, but its values are the enum's own default objects,
			// so a change made to one of them shows up in every later descriptor.
			result.put(attribute.getKey(), attribute.getDefaultValue());
		}

		return result;
	}

	public BurnUpChartWidget(@JsonProperty("id") String id,
			 		   @JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
			           @JacksonInject("burnUpChartWidgetHtmlRenderer") Renderer<BurnUpChartWidget> htmlRenderer,
			           @JacksonInject("burnUpChartWidgetEditorRenderer") Renderer<BurnUpChartWidget> editorRenderer) {
		super(id, attributes, htmlRenderer, editorRenderer);
		// no NULL guards required
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	@Override
	protected BurnUpChartWidget getInstance() {
		// Returns this so the generic base class gets the widget with its concrete type.
		return this;
	}

    @Override
    public String getDefaultTitleKey() {
        // The same message key that BurnUpChartWidgetInformation returns as the widget name.
        return "dashboard.burnUpChart.widget.name";
    }

}
