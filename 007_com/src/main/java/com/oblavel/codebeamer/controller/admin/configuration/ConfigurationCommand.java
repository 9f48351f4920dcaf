package com.oblavel.codebeamer.controller.admin.configuration;

import org.apache.commons.lang3.StringUtils;

/**
 * An application configuration being edited: its version and its content.
 */
public class ConfigurationCommand {

	private Integer version;
	private String content;

	/**
	 * Both fields stay null until set.
	 */
	public ConfigurationCommand() {
	}

	public ConfigurationCommand(Integer version, String content) {
		this.version = version;
		this.content = content;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @return true if there is no content to save
	 */
	public boolean isEmpty() {
		// Null, empty and whitespace-only content all count as empty, e.g. "  " gives true.
		return StringUtils.isBlank(content);
	}
}
