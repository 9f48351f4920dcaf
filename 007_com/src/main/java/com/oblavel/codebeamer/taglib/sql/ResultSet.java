/*
 * Turns a list of beans into a table with one row map per bean. The columns come from the first
 * bean's class, and the column names are run through Row.convertName while row keys keep the raw
 * property names.
 */
package com.oblavel.codebeamer.taglib.sql;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;

/**
 * A collection of rows, each row being a {@link Map} of column names to values
 *
 */
public class ResultSet extends ArrayList<Map<String, Object>> {

	private List<String> columnNames = new ArrayList<String>();

	public ResultSet(List<String> columns) {
		super(10);
		for (String k : columns) {
			columnNames.add(Row.convertName(k));
		}
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public static ResultSet convertBeansToResultSet(List<Object> beans) {
		if (beans == null || beans.isEmpty()) {
			// Null or empty input yields a result with no columns and no rows.
			return new ResultSet(Collections.EMPTY_LIST);
		} else {
			PropertyDescriptor[] descriptors = BeanUtils.getPropertyDescriptors(beans.get(0).getClass());
			List<String> props = new ArrayList<>();

			for (PropertyDescriptor desc : descriptors) {
				props.add(desc.getName());
			}

			ResultSet resultSet = new ResultSet(props);

			for (Object bean : beans) {
				Map<String, Object> row = new HashMap<>();

				for (PropertyDescriptor desc : descriptors) {
					try {
						// A property whose read throws is left out of that row instead of aborting
						// the conversion. This covers a property with no read method and a bean
						// that is not an instance of the getter's class.
						Object value = desc.getReadMethod().invoke(bean);
						row.put(desc.getName(), value);
					} catch (Exception e) {
					}
				}

				resultSet.add(row);
			}

			return resultSet;
		}

	}

}
