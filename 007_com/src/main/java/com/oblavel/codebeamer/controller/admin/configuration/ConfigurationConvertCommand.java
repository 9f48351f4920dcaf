package com.oblavel.codebeamer.controller.admin.configuration;

/**
 * Input and output of the configuration converter: the (old) XML configuration and the JSON
 * configuration it converts to.
 */
public class ConfigurationConvertCommand {

	private String xmlContent;
	/**
	 * Null unless set by the constructor or the setter; this class does not derive it from
	 * xmlContent.
	 */
	private String jsonContent;

	/**
	 * Both contents stay null.
	 */
	public ConfigurationConvertCommand() {
	}

	public ConfigurationConvertCommand(String xmlContent, String jsonContent) {
		this.xmlContent = xmlContent;
		this.jsonContent = jsonContent;
	}

	public String getXmlContent() {
		return xmlContent;
	}

	public void setXmlContent(String xmlContent) {
		this.xmlContent = xmlContent;
	}

	public String getJsonContent() {
		return jsonContent;
	}

	public void setJsonContent(String jsonContent) {
		this.jsonContent = jsonContent;
	}
}
