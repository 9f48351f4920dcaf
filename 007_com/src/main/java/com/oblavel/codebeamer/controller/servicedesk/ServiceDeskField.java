package com.oblavel.codebeamer.controller.servicedesk;

/**
 * Service desk settings of one tracker field: the label and description shown for the field on
 * the service desk form (null means the field's own). Stored as JSON in the tracker's service
 * desk settings.
 */
public class ServiceDeskField {

	private Integer id;
	private String label;
	private String description;

	/**
	 * Needed to read the settings back from JSON, after which the setters fill the properties.
	 */
	public ServiceDeskField() {
	}

	public ServiceDeskField(Integer id, String label, String description) {
		this.id = id;
		this.label = label;
		this.description = description;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
