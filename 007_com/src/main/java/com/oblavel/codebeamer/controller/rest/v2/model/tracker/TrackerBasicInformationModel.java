package com.oblavel.codebeamer.controller.rest.v2.model.tracker;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Basic information of a tracker: id, name, key, description and type.
 */
@Schema(name = "TrackerBasicInformation", description = "Basic information of a tracker")
public record TrackerBasicInformationModel(Integer id, String name, String keyName, String description, Integer typeId) {

	/**
	 * Builds a copy of a model with some values changed.
	 */
	public static class Builder {
		private Integer id;
		private String name;
		private String keyName;
		private String description;
		private Integer typeId;

		/**
		 * Copies every component, so build() returns the same values except those changed through
		 * a setter. A null model throws NullPointerException.
		 */
		public Builder(TrackerBasicInformationModel model) {
			this.id = model.id();
			this.name = model.name();
			this.keyName = model.keyName();
			this.description = model.description();
			this.typeId = model.typeId();
		}

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public TrackerBasicInformationModel build() {
			// Always a new record; the model given to the constructor is left unchanged.
			return new TrackerBasicInformationModel(id, name, keyName, description, typeId);
		}
	}
}
