package com.oblavel.codebeamer.wiki.plugins;

import org.apache.commons.lang.builder.ToStringBuilder;

import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractWikiPluginCommand;

/**
 * Parameters of the plugin showing an element exported from Enterprise Architect (its notes are the
 * plugin's body): the element's name, shown as the title.
 */
public class EAObjectCommand extends AbstractWikiPluginCommand {

	private String name;
	private String title;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String toString() {
		// Reflection lists every field of the runtime class and its superclasses, so subclass
		// fields such as guid are included.
		return ToStringBuilder.reflectionToString(this);
	}
}
