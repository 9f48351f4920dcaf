/*
 * Declares the test-runs-by-configuration dashboard widget, which has the same project, test-run
 * tracker and display attributes as the by-assignee widget but no inactive-user switch. The enum
 * holds the keys and defaults, getDescriptor turns them into an ordered template, and the Jackson
 * constructor rebuilds stored widgets. On rebuild it takes the id and attribute map from JSON and
 * injects the HTML and editor renderers by name. Rendering and editing then go through
 * AbstractRenderedWidget.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.FixedChoiceWidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TypedTrackerListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Display;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extra JSON properties are skipped on read, and output properties are ordered alphabetically.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class TestRunByConfigurationWidget extends AbstractRenderedWidget<TestRunByConfigurationWidget> {

	/**
	 * Reported by getVersion.
	 */
	private static final String VERSION = "1.0.0";

	/**
	 * Maps each stored attribute key to its default attribute instance.
	 */
	public enum Attribute implements WidgetAttributeWrapper {

		PROJECT_ID("projectId", new ProjectAttribute(new ArrayList<>(0), true, true)),
		/**
		 * Only trackers of the TESTRUN type id are offered, and the list starts with no selection.
		 */
		TEST_RUN_TRACKER_ID("testRunTrackerId", new TypedTrackerListAttribute(new ArrayList<>(0), Arrays.asList(TrackerTypeDto.TESTRUN.getId()), false, false, false)),
		/**
		 * The display choice defaults to CHART.
		 */
		DISPLAY("display", new FixedChoiceWidgetAttribute<>(Display.CHART, false, false));

		private String key;

		/**
		 * One instance per constant, shared by every map that getDescriptor returns.
		 */
		private WidgetAttribute<?> defaultValue;

		private Attribute(String key, WidgetAttribute<?> defaultValue) {
			this.key = key;
			this.defaultValue = defaultValue;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public WidgetAttribute<?> getDefaultValue() {
			return defaultValue;
		}
	}

	/**
	 * Each call returns a new LinkedHashMap holding projectId, testRunTrackerId and display in
	 * that order, with the shared enum defaults as values.
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		Map<String, WidgetAttribute> result = new LinkedHashMap<>();
		result.put(Attribute.PROJECT_ID.getKey(), Attribute.PROJECT_ID.getDefaultValue());
		result.put(Attribute.TEST_RUN_TRACKER_ID.getKey(), Attribute.TEST_RUN_TRACKER_ID.getDefaultValue());
		result.put(Attribute.DISPLAY.getKey(), Attribute.DISPLAY.getDefaultValue());
		return result;
	}

	/**
	 * The injected renderer names must equal the qualifiers of the configuration widget's renderer
	 * components, or deserialization has no renderer to inject.
	 */
	public TestRunByConfigurationWidget(@JsonProperty("id") String id,
                                        @JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
                                        @JacksonInject("testRunByConfigurationWidgetHtmlRenderer") Renderer<TestRunByConfigurationWidget> htmlRenderer,
                                        @JacksonInject("testRunByConfigurationWidgetEditorRenderer") Renderer<TestRunByConfigurationWidget> editorRenderer) {
		super(id, attributes, htmlRenderer, editorRenderer);
	}

	/**
	 * Returns this object as the concrete type the self-typed base class expects.
	 */
	@Override
	protected TestRunByConfigurationWidget getInstance() {
		return this;
	}

	/**
	 * Message key used as the title when the user has not set one.
	 */
	@Override
	public String getDefaultTitleKey() {
		return "dashboard.test.run.configuration.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

}
