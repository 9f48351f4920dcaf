/*
 * Defines the resourcing extraction dashboard widget, a value that Jackson can deserialize. Its
 * attributes select projects, releases, teams and user groups, a date range, and three display
 * toggles. The Attribute enum pairs each JSON key with a default attribute object, and
 * getDescriptor returns those defaults in a fixed order for the factory and editor. The
 * constructor passes everything to AbstractRenderedWidget, then rewrites a groupIds entry that
 * arrived as a plain StringAttribute into a UserGroupListAttribute, so later code finds the list
 * type there.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.Renderer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.AbstractRenderedWidget;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.BooleanAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.DateRangeAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ProjectListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.ReleaseListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.StringAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TeamListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.UserGroupListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.values.DateRange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Representation of resourcing widget component.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class ResourcingExtractionWidget extends AbstractRenderedWidget<ResourcingExtractionWidget> {

	/**
	 * The current version of this widget.
	 */
	private static final String VERSION = "1.0.0";

	/**
	 * The possible attributes which can appear in this widget.
	 */
	public enum Attribute implements WidgetAttributeWrapper {
		/**
		 * PROJECT_IDS is the only constant whose first flag is true, and the editor renderer
		 * suppresses the mandatory indicator for exactly this key. All list defaults start empty.
		 */
		PROJECT_IDS("projectIds", new ProjectListAttribute(new ArrayList<Integer>(0), true, true)),
		RELEASE_IDS("releaseIds", new ReleaseListAttribute(new ArrayList<Integer>(0), false, true)),
		TEAM_IDS("teamIds", new TeamListAttribute(new ArrayList<Integer>(0), false, true)),
		/**
		 * The three display toggles default to Boolean.FALSE with both flags false.
		 */
		DISPLAY_GROUPS("displayGroups", new BooleanAttribute(Boolean.FALSE, false, false)),
		DISPLAY_TEAMS("displayTeams", new BooleanAttribute(Boolean.FALSE, false, false)),
		DISPLAY_RELEASES("displayReleases", new BooleanAttribute(Boolean.FALSE, false, false)),
		DATE_RANGE("dateRange", new DateRangeAttribute(new DateRange("", ""), false, false)),
		/**
		 * GROUP_IDS must stay a UserGroupListAttribute, because the constructor casts this default
		 * to that type to convert older stored values.
		 */
		GROUP_IDS("groupIds", new UserGroupListAttribute(new ArrayList<Integer>(0), false, true));

		private String key;
		private WidgetAttribute<?> defaultValue;

		Attribute(String key, WidgetAttribute<?> defaultValue) {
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
	 * Returns the default values for this widget.
	 *
	 * @return the default values
	 */
	public static Map<String, WidgetAttribute> getDescriptor() {
		// Insertion order differs from the enum order: groupIds comes second and the date range
		// precedes the display toggles. LinkedHashMap keeps this order for anyone iterating the
		// descriptor.
		final Map<String, WidgetAttribute> result = new LinkedHashMap<>();
		result.put(Attribute.PROJECT_IDS.getKey(), Attribute.PROJECT_IDS.getDefaultValue());
		result.put(Attribute.GROUP_IDS.getKey(), Attribute.GROUP_IDS.getDefaultValue());
		result.put(Attribute.RELEASE_IDS.getKey(), Attribute.RELEASE_IDS.getDefaultValue());
		result.put(Attribute.TEAM_IDS.getKey(), Attribute.TEAM_IDS.getDefaultValue());
		result.put(Attribute.DATE_RANGE.getKey(), Attribute.DATE_RANGE.getDefaultValue());
		result.put(Attribute.DISPLAY_GROUPS.getKey(), Attribute.DISPLAY_GROUPS.getDefaultValue());
		result.put(Attribute.DISPLAY_TEAMS.getKey(), Attribute.DISPLAY_TEAMS.getDefaultValue());
		result.put(Attribute.DISPLAY_RELEASES.getKey(), Attribute.DISPLAY_RELEASES.getDefaultValue());

		return result;
	}

	public ResourcingExtractionWidget(
		@JsonProperty("id") String id,
		@JsonProperty("attributes") Map<String, WidgetAttribute> attributes,
		@JacksonInject("resourcingExtractionWidgetHtmlRenderer") Renderer<ResourcingExtractionWidget> htmlRenderer,
		@JacksonInject("resourcingExtractionWidgetEditorRenderer") Renderer<ResourcingExtractionWidget> editorRenderer) {

		// The conversion below edits the caller's attributes map after super has received it.
		super(id, attributes, htmlRenderer, editorRenderer);

		/*
		 * For backward compatibility: when the stored widget data has no typed
		 * 		Attribute.GROUP_IDS value, it may be deserialized as a StringAttribute
		 * 		instead of a UserGroupListAttribute.
		 * Hence we need to manually convert it.
		 */
		WidgetAttribute groupdIds = attributes.get(Attribute.GROUP_IDS.getKey());
		// The default supplies both the converter and the flags copied in the null branch.
		UserGroupListAttribute defaultValue = (UserGroupListAttribute)Attribute.GROUP_IDS.getDefaultValue();

		// instanceof is false for null, so a missing groupIds key, or one already typed as a list,
		// leaves the map unchanged.
		if ( groupdIds instanceof StringAttribute) {
			// Removing first and then putting keeps exactly one groupIds entry, whichever branch
			// runs.
			attributes.remove(Attribute.GROUP_IDS.getKey());

			if(groupdIds.getValue()!=null) {
				// A non-null string value is parsed by the default's convert method, and its
				// result replaces the entry.
				WidgetAttribute<?> newValue = defaultValue.convert((String) groupdIds.getValue());
				attributes.put(Attribute.GROUP_IDS.getKey(), newValue);
			} else {
				// A StringAttribute holding null becomes a new UserGroupListAttribute built from
				// the default's value and its required and validation flags, which for GROUP_IDS
				// are false and true.
				attributes.put(Attribute.GROUP_IDS.getKey(), new UserGroupListAttribute((List) defaultValue.getValue(), defaultValue.isRequired(), defaultValue.isValidationRequired()));
			}

		}
	}

	@Override
	protected ResourcingExtractionWidget getInstance() {
		return this;
	}

	@Override
	public String getDefaultTitleKey() {
		return "dashboard.resourcing.extraction.widget.name";
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

}
