package com.oblavel.codebeamer.wiki.plugins;

import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractWikiPluginCommand;

/**
 * Parameters of the query plugin: the saved query (id) run when the body holds no CbQL, the
 * fields shown and their order, the order of the rows and the page size.
 */
public class QueryPluginCommand extends AbstractWikiPluginCommand {

	/** the id of the saved query */
	private Integer id;
	/** the fields shown (layout), instead of the query's own */
	private String fields;
	/** the order of the shown columns */
	private String columnOrder;
	/** the order of the rows */
	private String order;
	/**
	 * The number of rows on a page. Like the other fields it is a wrapper type and stays null
	 * until set, so a parameter that was never given can be told apart from 0 or false.
	 */
	private Integer pageSize;
	/** whether fields without value in all rows are shown */
	private Boolean allowEmptyFields;
	/** whether only the group rows of a grouped query are shown */
	private Boolean showOnlyGroups;

	public Integer getId() {
		return id;
	}

	/**
	 * Per the class comment, this saved query is run only when the plugin body holds no CbQL.
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	public String getFields() {
		return fields;
	}

	public void setFields(String fields) {
		this.fields = fields;
	}

	public String getColumnOrder() {
		return columnOrder;
	}

	public void setColumnOrder(String columnOrder) {
		this.columnOrder = columnOrder;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public void setPageSize(Integer pageSize) {
		this.pageSize = pageSize;
	}

	public Boolean getAllowEmptyFields() {
		return allowEmptyFields;
	}

	public void setAllowEmptyFields(Boolean allowEmptyFields) {
		this.allowEmptyFields = allowEmptyFields;
	}

	public Boolean getShowOnlyGroups() {
		return showOnlyGroups;
	}

	public void setShowOnlyGroups(Boolean showOnlyGroups) {
		this.showOnlyGroups = showOnlyGroups;
	}
}
