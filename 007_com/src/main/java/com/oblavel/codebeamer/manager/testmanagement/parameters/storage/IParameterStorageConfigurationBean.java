package com.oblavel.codebeamer.manager.testmanagement.parameters.storage;

/**
 * Configuration of a parameter storage, rendered by its own configuration page.
 */
public interface IParameterStorageConfigurationBean {

	/**
	 * Return with the JSP page rendering this configuration.
	 */
	public String getConfigurationJSPPage();

	/**
	 * True when there is no usable parameter source to render or save.
	 */
	boolean isEmpty();
}
