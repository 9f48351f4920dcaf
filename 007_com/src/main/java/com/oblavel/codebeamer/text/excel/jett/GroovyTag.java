package com.oblavel.codebeamer.text.excel.jett;

/**
 * Groovy scripting through JETT.<br>
 * This tag is just a shortcut for the groovy script engine.<br>
 *
 */
public class GroovyTag extends ScriptTag {
	/**
	 * Creates a new instance GroovyTag.
	 */
	public GroovyTag() {
		// The script type is fixed here, so a groovy tag needs no type attribute.
		setType("groovy");
	}

	@Override
	public String getName() {
		return "groovy";
	}
}
