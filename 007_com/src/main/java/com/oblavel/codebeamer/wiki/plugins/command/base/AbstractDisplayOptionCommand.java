package com.oblavel.codebeamer.wiki.plugins.command.base;

/**
 * Base of the chart plugin commands: the title, the tooltip and the size of the chart in pixels,
 * 400 x 300 unless given (as ChartParameters), or left to the chart (auto width, auto height).
 */
public abstract class AbstractDisplayOptionCommand extends AbstractWikiPluginCommand {

	private String title;

	private String tooltip;

	/**
	 * 400 x 300 holds until set. Width and height are boxed, so they can also be set to null.
	 */
	private Integer width = Integer.valueOf(400);

	private Integer height = Integer.valueOf(300);

	/**
	 * Both auto flags start false, so the fixed size applies unless they are turned on; the set
	 * width and height are kept either way.
	 */
	private boolean autoWidth = false;

	private boolean autoHeight = false;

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
		return autoWidth;
	}

	public boolean isAutoHeight() {
		return autoHeight;
	}

	/**
	 * With auto width the chart takes the width of its container, whatever width is set.
	 */
	public void setAutoWidth(boolean autoWidth) {
		this.autoWidth = autoWidth;
	}

	/**
	 * With auto height the chart sizes its height itself, whatever height is set.
	 */
	public void setAutoHeight(boolean autoHeight) {
		this.autoHeight = autoHeight;
	}

}
