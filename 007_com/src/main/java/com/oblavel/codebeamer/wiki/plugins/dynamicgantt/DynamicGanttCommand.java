package com.oblavel.codebeamer.wiki.plugins.dynamicgantt;

/**
 * Parameters of the DynamicGantt plugin: how the body gives the data, "json" or wiki tables ("table", the default).
 */
public class DynamicGanttCommand {

	/**
	 * Stays "table" when no inputType parameter is bound.
	 */
	private String inputType = "table";

	public String getInputType() {
		return inputType;
	}

	public void setInputType(String inputType) {
		this.inputType = inputType;
	}
}
