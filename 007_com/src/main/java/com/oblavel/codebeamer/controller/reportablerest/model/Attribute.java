package com.oblavel.codebeamer.controller.reportablerest.model;

/**
 * One field value of a work item as given to the report engine: the field name, label, input
 * type and the formatted value.
 */
public class Attribute {

	private String name;
	private String label;
	private String type;
	/**
	 * Text whatever the field type, so numbers and dates arrive already formatted; type only says
	 * which input the field uses.
	 */
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
