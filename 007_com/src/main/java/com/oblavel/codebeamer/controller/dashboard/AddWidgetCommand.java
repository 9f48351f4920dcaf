/*
 * Carries the request values for adding a widget: its type, an optional sub type, an incremental
 * render flag and the target column and row. These sit on top of the fields of the
 * AddUpdateWidgetCommand base.
 */
package com.oblavel.codebeamer.controller.dashboard;

public class AddWidgetCommand extends AddUpdateWidgetCommand {

	private String widgetType;
	/**
	 * Column and row start at 0 when the request does not bind them. A setter called with null
	 * still stores null.
	 */
	private Integer columnNumber = 0;
	private Integer rowNumber = 0;
	private String subType;
	private Boolean incrementalRender;

	public String getWidgetType() {
		return widgetType;
	}

	public void setWidgetType(String widgetType) {
		this.widgetType = widgetType;
	}

	public Integer getColumnNumber() {
		return columnNumber;
	}

	public void setColumnNumber(Integer column) {
		this.columnNumber = column;
	}

	public Integer getRowNumber() {
		return rowNumber;
	}
	
	public void setRowNumber(Integer rowNumber) {
		this.rowNumber = rowNumber;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public Boolean getIncrementalRender() {
		return incrementalRender;
	}

	public void setIncrementalRender(Boolean incrementalRender) {
		this.incrementalRender = incrementalRender;
	}
}
