package com.oblavel.codebeamer.controller.reportablerest.model.report;

/**
 * A column of a report: the name and label of a field.
 */
public class Column {

	/**
	 * Rows hold their values by position in column order, not looked up by this name.
	 */
	private String name;
	private String label;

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
}
