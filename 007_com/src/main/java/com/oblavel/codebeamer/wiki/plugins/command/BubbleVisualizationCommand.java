package com.oblavel.codebeamer.wiki.plugins.command;

import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractDisplayOptionCommand;

/**
 * Parameters of the bubble chart of a release (BubbleChartController's markup): the release, the fields of the x and y
 * axes and of the bubble size (field ids), whether closed items are shown, and the axes' labels.
 */
public class BubbleVisualizationCommand extends AbstractDisplayOptionCommand {

	private Integer releaseId;
	/**
	 * Field ids are looked up on each item; an item lacking a value in any of the three fields
	 * gets no bubble.
	 */
	private Integer xAxisFieldId;
	private Integer yAxisFieldId;
	private Integer bubbleSizeFieldId;
	/**
	 * A primitive, so it is false when absent and closed items are left out.
	 */
	private boolean showClosed;
	/**
	 * The labels can be null; the renderer passes them to the axis titles as they are.
	 */
	private String xAxisLabel;
	private String yAxisLabel;

	public Integer getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(Integer releaseId) {
		this.releaseId = releaseId;
	}

	/**
	 * The lowercase x after "get" makes the JavaBeans property name xAxisFieldId. Renaming this to
	 * getXAxisFieldId would change the property to XAxisFieldId and break binding, and the same
	 * applies to the y getter and setter.
	 */
	public Integer getxAxisFieldId() {
		return xAxisFieldId;
	}

	public void setxAxisFieldId(Integer xAxisFieldId) {
		this.xAxisFieldId = xAxisFieldId;
	}

	public Integer getyAxisFieldId() {
		return yAxisFieldId;
	}

	public void setyAxisFieldId(Integer yAxisFieldId) {
		this.yAxisFieldId = yAxisFieldId;
	}

	public Integer getBubbleSizeFieldId() {
		return bubbleSizeFieldId;
	}

	public void setBubbleSizeFieldId(Integer bubbleSizeFieldId) {
		this.bubbleSizeFieldId = bubbleSizeFieldId;
	}

	public boolean isShowClosed() {
		return showClosed;
	}

	public void setShowClosed(boolean showClosed) {
		this.showClosed = showClosed;
	}

	public String getxAxisLabel() {
		return xAxisLabel;
	}

	public void setxAxisLabel(String xAxisLabel) {
		this.xAxisLabel = xAxisLabel;
	}

	public String getyAxisLabel() {
		return yAxisLabel;
	}

	public void setyAxisLabel(String yAxisLabel) {
		this.yAxisLabel = yAxisLabel;
	}
}
