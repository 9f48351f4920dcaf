package com.oblavel.codebeamer.controller.agile;

/**
 * Settings of the release bubble chart: the release (task_id), the fields shown on the x and y
 * axes and as bubble size, and whether closed items are shown.
 */
public class BubbleChartForm {

	private Integer task_id;
	private Integer xAxisFieldId;
	private Integer yAxisFieldId;
	private Integer bubbleSizeFieldId;
	private Boolean showClosed;

	public Integer getTask_id() {
		return task_id;
	}

	public void setTask_id(Integer task_id) {
		this.task_id = task_id;
	}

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
		// showClosed may be null; null and false both read as false, so only an explicit true
		// shows closed items.
		return Boolean.TRUE.equals(showClosed);
	}

	public void setShowClosed(Boolean showClosed) {
		this.showClosed = showClosed;
	}

	/**
	 * @return true if all three dimensions (x axis, y axis and bubble size) are set
	 */
	public boolean hasDimensionIds() {
		// Each id is checked for null only; any non-null value, zero included, counts as set.
		return xAxisFieldId != null && yAxisFieldId != null && bubbleSizeFieldId != null;
	}
}
