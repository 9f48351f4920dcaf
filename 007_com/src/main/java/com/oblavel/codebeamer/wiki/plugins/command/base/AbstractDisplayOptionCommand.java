package com.oblavel.codebeamer.wiki.plugins.command.base;

/**
 * Base of the chart plugin commands: the size of the chart in pixels. A size not given is left
 * to the chart (auto).
 */
public abstract class AbstractDisplayOptionCommand extends AbstractWikiPluginCommand {

	private Integer width;

	private Integer height;

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public boolean isAutoWidth() {
		return width == null;
	}

	public boolean isAutoHeight() {
		return height == null;
	}

}
