package com.oblavel.codebeamer.controller.rest.v2.model.tracker;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Configuration of a tracker, as attached to a tracker reference.
 */
@Schema(name = "TrackerConfiguration", description = "Configuration of a tracker")
public class TrackerConfigurationModel {

	private final TrackerBasicInformationModel basicInformation;
	private final List<TrackerFieldModel> fields;

	/**
	 * Private, so instances come only from the Builder.
	 */
	private TrackerConfigurationModel(TrackerBasicInformationModel basicInformation, List<TrackerFieldModel> fields) {
		this.basicInformation = basicInformation;
		// The list is stored as passed, not copied. Later changes by the caller show through
		// getFields.
		this.fields = fields;
	}

	public TrackerBasicInformationModel getBasicInformation() {
		return basicInformation;
	}

	public List<TrackerFieldModel> getFields() {
		return fields;
	}

	public static class Builder {
		private TrackerBasicInformationModel basicInformation;
		private List<TrackerFieldModel> fields;

		public Builder setBasicInformation(TrackerBasicInformationModel basicInformation) {
			this.basicInformation = basicInformation;
			return this;
		}

		public Builder setFields(List<TrackerFieldModel> fields) {
			this.fields = fields;
			return this;
		}

		/**
		 * Parts never set stay null.
		 */
		public TrackerConfigurationModel build() {
			return new TrackerConfigurationModel(basicInformation, fields);
		}
	}
}
