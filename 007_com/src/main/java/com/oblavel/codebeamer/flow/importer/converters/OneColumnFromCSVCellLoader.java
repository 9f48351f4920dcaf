/*
 * Turns one cell value holding CSV text into a list with the value of one chosen column for each
 * CSV row. The value is rendered as a string and loaded row by row through the inherited
 * CSVLoader. Rows before startAtRow are dropped, and the cell at columnIndex is taken from each
 * remaining row. The four-argument import convert delegates to the one-argument Spring Converter
 * form, so both contracts behave the same.
 */
package com.oblavel.codebeamer.flow.importer.converters;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.oblavel.codebeamer.flow.form.CSVLoader;
import com.oblavel.codebeamer.flow.form.ImportForm;
import com.oblavel.codebeamer.flow.importer.ImportField;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.filters.StringInputStream;
import org.springframework.core.convert.converter.Converter;

/**
 * Imports ONE column from a multi-column CSV cell.
 * 
 */
public class OneColumnFromCSVCellLoader extends CSVLoader implements IImportValueConverter<Object, List<String>>, Serializable,  Converter<Object, List<String>> {

	public OneColumnFromCSVCellLoader() {
		super();
		// Semicolon is the default separator, so a cell such as a;b is read as two columns unless
		// setFieldSeparator is called again.
		setFieldSeparator(';');
	}
	
	@Override
	public String getId() {
		return getClass().getSimpleName();
	}
	
	@Override
	public <Field extends ImportField, Entity> void init(final ImportForm<Field, Entity> importForm, final Integer column, final Field field) {
		// no init necessary
	}

	/**
	 * @return the jsp that configures our importer
	 */
	@JsonIgnore
	@Override
	public String getConfigurationJSP() {
		return "/bugs/importing/conversions/OneColumnFromCSVCellLoader.jsp"; 
	}
	
	@Override
	public boolean isAvailable(final ImportField importField) {
		return true;
	}
	
	
	/**
	 * Zero-based index of the column to take from each CSV row.
	 */
	private int columnIndex = 0;

	public int getColumnIndex() {
		return columnIndex;
	}

	public OneColumnFromCSVCellLoader setColumnIndex(final int columnIndex) {
		this.columnIndex = columnIndex;
		return this;
	}

	/**
	 * Number of leading CSV rows to skip; for example 1 drops a header row.
	 */
	private int startAtRow = 0;
	
	public int getStartAtRow() {
		return startAtRow;
	}
	
	public void setStartAtRow(final int startAtRow) {
		this.startAtRow = startAtRow;
	}

	@Override
	public List<String> convert(final Object source, final ImportField field, final Integer columnMappedToField, final ImportForm<?, ?> importForm) {
		return convert(source);
	}
	

	@Override
	public List<String> convert(final Object source) {
		try {
			if (source==null) {
				return Collections.<String>emptyList();
			}
			
			String sourceAsStr = String.valueOf(source);
			if (StringUtils.isBlank(sourceAsStr)) {
				return Collections.<String>emptyList();
			}
			
			final List<List<String>> csvContent = super.load(new StringInputStream(sourceAsStr), null, null);
			
			final List<String> result = new ArrayList<String>();
				
			if (csvContent!=null) {
				int rowIdx = 0;
				for(final List<String> row : csvContent) {
					if (rowIdx++ >= startAtRow) {
						String value=null;
						// A null row or a row too short for columnIndex still adds a null entry,
						// so the result keeps one entry per kept row; for rows [a,b] and [c] with
						// columnIndex 1 the result is [b, null].
						if (row!=null && columnIndex < row.size()) {
							value = row.get(columnIndex);
						}
						result.add(value);
					}
				}
			}
			
			return result;
        } catch (final Throwable th) {
            // Any failure while loading or reading is rethrown unchecked, wrapped in
            // CodebeamerRuntimeException.
            throw new CodebeamerRuntimeException(th);
        }		
	}
}
