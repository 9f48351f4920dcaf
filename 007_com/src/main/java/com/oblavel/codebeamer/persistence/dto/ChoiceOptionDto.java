package com.oblavel.codebeamer.persistence.dto;

import java.util.Map;

/**
 * A choice option stored as an artifact under its field (parent), with its configuration.
 */
public class ChoiceOptionDto extends ArtifactDto {

	private TrackerChoiceOptionDto configuration;

	public ChoiceOptionDto() {
	}

	public ChoiceOptionDto(ChoiceOptionDto option) {
		this(option, null, null);
	}

	public ChoiceOptionDto(ChoiceOptionDto option, ArtifactAdditionalInfoDto additional, Map<String, Object> attributes) {
		super(option, additional, attributes);
		if (option != null) {
			// Shares the configuration object with the source rather than copying it.
			this.configuration = option.getConfiguration();
		}
	}

	public TrackerChoiceOptionDto getConfiguration() {
		return configuration;
	}

	public void setConfiguration(TrackerChoiceOptionDto configuration) {
		this.configuration = configuration;
	}

	@Override
	public ChoiceOptionDto clone() {
		// The cast needs super.clone() to return an instance of this class.
		return (ChoiceOptionDto) super.clone();
	}
}
