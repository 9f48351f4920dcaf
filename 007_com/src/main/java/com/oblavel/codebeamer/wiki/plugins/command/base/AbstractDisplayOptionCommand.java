package com.oblavel.codebeamer.wiki.plugins.command.base;

/**
 * Base of the chart plugin commands: the title, the tooltip and the size of the chart in pixels. A
 * size not given is left to the chart (auto).
 */
public abstract class AbstractDisplayOptionCommand extends AbstractWikiPluginCommand {

	private String title;

	private String tooltip;

	private Integer width;

	private Integer height;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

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

	/**
	 * Auto width drops the width set so far (the chart sizes itself).
	 */
	public void setAutoWidth(boolean autoWidth) {
		if (autoWidth) {
			width = null;
		}
	}

	/**
	 * Auto height drops the height set so far (the chart sizes itself).
	 */
	public void setAutoHeight(boolean autoHeight) {
		if (autoHeight) {
			height = null;
		}
	}

}
