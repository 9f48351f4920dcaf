/*
 * Extracts the text of one column from the rows of the first table in an HTML cell value. convert
 * renders the value as a string and runs a new HtmlTableParser that is limited to the first table.
 * Its visitTableRow override counts data rows, skips those before startAtRow and appends the text
 * of the cell at columnIndex.
 */
package com.oblavel.codebeamer.flow.importer.converters;

import com.oblavel.codebeamer.flow.form.ImportForm;
import com.oblavel.codebeamer.flow.importer.ImportField;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.jsoup.nodes.Node;
import org.springframework.core.convert.converter.Converter;

/**
 * Imports ONE column from the first HTML table.
 * 
 */
public class OneColumnFromHtmlTableCellLoader extends AbstractImportValueConverter<Object, List<String>> implements IImportValueConverter<Object, List<String>>, Serializable,  Converter<Object, List<String>> {
	private int columnIndex = 0;

	public int getColumnIndex() {
		return columnIndex;
	}

	public OneColumnFromHtmlTableCellLoader setColumnIndex(final int value) {
		this.columnIndex = value;
		return this;
	}

	private int startAtRow = 0;
	
	public int getStartAtRow() {
		return startAtRow;
	}
	
	public void setStartAtRow(final int value) {
		this.startAtRow = value;
	}

	@Override
	public List<String> convert(final Object source, final ImportField field, final Integer columnMappedToField, final ImportForm<?, ?> importForm) {
		return convert(source);
	}

	@Override
	public List<String> convert(final Object source) {
		try {
			if (source == null) {
				return Collections.<String>emptyList();
			}

			final String sourceAsStr = String.valueOf(source);
			if (StringUtils.isBlank(sourceAsStr)) {
				return Collections.<String>emptyList();
			}

			final List<String> result = new ArrayList<String>();

			// Parse data from the source HTML
			final HtmlTableParser parser = new HtmlTableParser() {

				// Counts only rows that contain td cells, because the parser does not call
				// visitTableRow for rows made only of th cells; a new parser is made on each call,
				// so the count restarts at zero.
				private int row = 0;

				@Override
				public void visitTableRow(final Node table, final Node tr, final List<Node> tds){
					if (row++ < startAtRow) {
						return;
					}

					// A row with too few cells adds nothing, so the result can be shorter than the
					// number of rows; with columnIndex 2, a row of two td cells is skipped but
					// still counts toward startAtRow.
					if (tds.size() > columnIndex) {
						final Node td = tds.get(columnIndex);
						final String text = getTdText(td);
						result.add(text);
					}
				}
			};

			parser.setOnlyVisitFirst(true);
			parser.parseTablesFromHtml(sourceAsStr);

			return result;
		} catch (final Throwable th) {
			throw new CodebeamerRuntimeException(th);
		}
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
