/*
 * Runs a SQL statement typed into a form against the application's database and shows either the
 * affected row count or the returned rows. Each submitted statement is stored in the HTTP session,
 * and showing the form again restores it. A restored SELECT-type statement is re-run, while any
 * other statement is only put back into the form. processCommand sends SELECT-type statements to
 * queryForRowSet and everything else to an AutoCommitCallback, then flushes the data cache.
 * processRowSet turns each row into a map the view renders, and any failure becomes an error on
 * the "command" field.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.IsqlForm;
import com.oblavel.codebeamer.persistence.rdbms.AutoCommitCallback;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;

import java.io.UnsupportedEncodingException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.jdbc.support.rowset.SqlRowSetMetaData;
import org.springframework.validation.BindException;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

public class IsqlController extends SimpleFormController {
	/**
	 * Model keys read by the view: this one holds the list of row maps from processRowSet, and
	 * UPDATED_ROWS holds the callback's update result.
	 */
	public static final String RESULTSET_NAME = "resultSet";
	public static final String UPDATED_ROWS = "updatedRows";

	private static final String ISQL_IN_SESSION = "ISQL_IN_SESSION";

	private DataAccessSupport dataAccessSupport;

	@Override
	protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException errors) throws Exception {
		// The form object is IsqlForm; the command is null on a first visit, because nothing was
		// stored in the session yet.
		IsqlForm iSqlForm = (IsqlForm) errors.getTarget();
		String cmd = (String) request.getSession().getAttribute(ISQL_IN_SESSION);
		iSqlForm.setCommand(cmd);

		// A restored non-select statement is not executed again, so redisplaying the page never
		// repeats an update.
		if (StringUtils.isNotBlank(cmd) && !dataAccessSupport.isSelectCommand(cmd)) {
			return new ModelAndView(getSuccessView(), errors.getModel());
		}
		return processCommand(errors);
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors)
			throws Exception {
		IsqlForm iSqlForm = (IsqlForm) command;
		// Stored before execution, so even a failing statement comes back on the next display.
		request.getSession().setAttribute(ISQL_IN_SESSION, iSqlForm.getCommand());
		return processCommand(errors);
	}

	protected ModelAndView processCommand(BindException errors) {
		IsqlForm iSqlForm = (IsqlForm) errors.getTarget();
		Map model = errors.getModel();
		try {
			String cmd = iSqlForm.getCommand();
			if (StringUtils.isNotBlank(cmd)) {
				// A blank command runs nothing and just returns the view with the unchanged model.
				if (!dataAccessSupport.isSelectCommand(cmd)) {
					AutoCommitCallback callBack = new AutoCommitCallback(cmd);
					dataAccessSupport.getJdbcTemplate().execute(callBack);
					model.put(UPDATED_ROWS, callBack.getUpdateResult());
					// flush data cache after data processing
					dataAccessSupport.flushDataCache();

				} else {
					SqlRowSet rowSet = dataAccessSupport.getJdbcTemplate().queryForRowSet(cmd);
					model.put(RESULTSET_NAME, processRowSet(rowSet));
				}
			}
		} catch (Exception ex) {
			// Any exception message becomes a field error, but the success view is still returned
			// with whatever was already added to the model.
			errors.rejectValue("command", null, ex.getMessage());
		}

		ModelAndView mv = new ModelAndView(getSuccessView(), model);

		return mv;
	}

	protected List<Map> processRowSet(SqlRowSet rowSet) {
		SqlRowSetMetaData metaData = rowSet.getMetaData();
		int columnCount = metaData.getColumnCount();

		// Constructing column style information
		List<String> columnCss = new ArrayList<String>();
		// One CSS class per column, so an INTEGER column gets "numberData" and a VARCHAR column
		// gets "textData"; dates and timestamps are grouped with numbers.
		for (int i = 1; i <= columnCount; i++) {
			int columnType = metaData.getColumnType(i);
			switch (columnType) {
			case Types.TINYINT: // -6
			case Types.SMALLINT: // 5
			case Types.INTEGER: // 4
			case Types.BIGINT: // -5
			case Types.FLOAT: // 6
			case Types.REAL: // 7
			case Types.DOUBLE: // 8
			case Types.NUMERIC: // 2
			case Types.TIMESTAMP: // 93
			case Types.DATE: // 91
				columnCss.add("numberData");
				break;

			default:
				columnCss.add("textData");
			}
		}

		// The same column name and CSS lists are put into every row map rather than built per row.
		List<String> columnNames = Arrays.asList(rowSet.getMetaData().getColumnNames());
		List<Map> data = new ArrayList<Map>();
		while (rowSet.next()) {
			List<String> value = new ArrayList<String>(columnCount);
			for (int i = 1; i <= columnCount; i++) {
				String field = null;
				Object object = rowSet.getObject(i);
				if (object == null) {
					// A literal marker keeps SQL NULL distinct from an empty string.
					field = "[NULL]";

				} else if (object instanceof byte[]) {
					try {
						// Byte array columns are shown as text decoded as UTF-8.
						field = new String((byte[]) object, "UTF-8");

					} catch (UnsupportedEncodingException e) {
					}

				} else {
					field = object.toString();
				}

				value.add(field);
			}

			Map<String, List> row = new HashMap<String, List>();
			row.put("columnName", columnNames);
			row.put("columnCss", columnCss);
			row.put("value", value);

			data.add(row);
		}

		return data;
	}

	@Override
	protected void initBinder(HttpServletRequest request, ServletRequestDataBinder binder) throws Exception {
		super.initBinder(request, binder);
		// Trims bound strings; false keeps an empty input as "" rather than turning it into null.
		binder.registerCustomEditor(String.class, new StringTrimmerEditor(false));
	}

	public void setDataAccessSupport(DataAccessSupport dataAccessSupport) {
		this.dataAccessSupport = dataAccessSupport;
	}

}
