/*
 * Reads the cell values of one table field of a tracker item for export. The table is found
 * through TableFields by the field's id and cached until setIssue switches the item. getValue and
 * getNumRows go through that cache, while getTableColumns builds a table without an item to list
 * its column fields.
 */
package com.oblavel.codebeamer.text.excel;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.trackeritems.TableFields;
import com.oblavel.codebeamer.manager.trackeritems.TableFields.Table;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

public class TableFieldRenderer {
	private static final Logger logger = Logger.getLogger(TableFieldRenderer.class);

	private ApplicationContext context;
	private TrackerItemDto issue;
	private TrackerLayoutLabelDto tableField;
	private TrackerLayoutDto layout;
	private Table table;
	private UserDto user;
	private HttpServletRequest request;

	public TableFieldRenderer(ApplicationContext context, TrackerItemDto item, TrackerLayoutDto layout, TrackerLayoutLabelDto tableField) {
		this.context = context;
		this.issue = item;
		this.tableField = tableField;
		this.layout = layout;
	}

	public TableFieldRenderer(ApplicationContext context, UserDto user, TrackerItemDto item, TrackerLayoutDto layout, TrackerLayoutLabelDto tableField) {
		this(context, item, layout, tableField);
		this.user = user;
	}

	private Table findTable(TrackerItemDto _issue) {
		// The Spring context is taken from the request only when none was given, and request is
		// set only by getValue, so with a null context this must follow a getValue call.
		TableFields tableFields = new TableFields(user, layout, context != null ? context : ControllerUtils.getSpringDispatcherServletContext(request));
		tableFields.setIssue(_issue);
		Table _table = tableFields.getTable(new Predicate<TrackerLayoutLabelDto>() {
			@Override
			public boolean apply(TrackerLayoutLabelDto input) {
				return input.getId().equals(tableField.getId());
			}
		});

		return _table;
	}

	/**
	 * Clears the cached table so the next access rebuilds it for the new item.
	 */
	public void setIssue(TrackerItemDto issue) {
		this.issue = issue;
		this.table = null;
	}

	public Table getTable() {
		if(table == null) {
			table = findTable(issue);
		}
		return table;
	}

	/**
	 * The user and request used for table lookups are taken from req. Any failure while reading is
	 * logged and returned as the string "ERROR: " plus the message, so callers always receive a
	 * value.
	 */
	public Object getValue(UserDto _user, HttpServletRequest req, TrackerLayoutLabelDto label, int rowIdx) {
		this.user = ControllerUtils.getCurrentUser(req);
		this.request = req;
		table = getTable();

		Object value = null;
		try {
			value = getProperty(rowIdx, label);
		} catch(Throwable th) {
			logger.warn("Failed to get table cell value:", th);
			value = "ERROR: " + th.getMessage();
		}
		return value;
	}

	public int getNumRows() {
		return getTable().getNumRows();
	}

	public List<TrackerLayoutLabelDto> getTableColumns() {
		// Built with no item, so only the column layout is used and the cached table is left
		// untouched.
		List<Table.Column> columns = findTable(null).getTableColumns();
		List<TrackerLayoutLabelDto> tableColumns = new ArrayList<TrackerLayoutLabelDto>(columns.size());
		for(Table.Column column : columns) {
			tableColumns.add(column.getColumnField());
		}
		return tableColumns;
	}

	private Object getProperty(int rowIndex, TrackerLayoutLabelDto label) throws Exception {
		final Table _table = getTable();
		Table.Column column = _table.findTableColumn(label);
		// A label that is not a column of this table yields null.
		if(column == null) {
			return null;
		}
		return column.getConvertedValue(rowIndex);
	}
}
