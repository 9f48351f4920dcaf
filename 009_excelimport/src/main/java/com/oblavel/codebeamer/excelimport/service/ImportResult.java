/*
 * Holds what ExcelLoader extracts from one sheet: the rows of cell values, the visible sheet
 * names, the loaded sheet's name, the hidden-column flag, the first editable row, the pictures and
 * the workbook's export language, timezone and date pattern. Every field has a default or is
 * optional, so an empty instance stands for "nothing loaded".
 */
package com.oblavel.codebeamer.excelimport.service;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportResult {

	private boolean hasHiddenCols;
	/**
	 * One-based row number, or null when no unlocked non-empty cell was seen.
	 */
	private Integer firstEditableRow;
	private String partName;
	private String exportLanguage;
	private String exportTimezone;
	private String exportDateFormatPattern;

	/**
	 * ExcelLoader passes its ExcelImages object here, so that type must be usable as this map.
	 */
	private Map<ClientAnchorData, String> images = new HashMap<>();

	/**
	 * Rows of cell values written to JSON through ExcelColumnListSerializer rather than the
	 * default list serializer.
	 */
	@JsonSerialize(using = ExcelColumnListSerializer.class)
	private List<List<Object>> columns = new ArrayList<>(0);

	/**
	 * When ExcelLoader fills it, this is an insertion-ordered map of each name to itself.
	 */
	private Map<String, String> partNames = new HashMap<>();

	public boolean isHasHiddenCols() {
		return hasHiddenCols;
	}

	public void setHasHiddenCols(boolean hasHiddenCols) {
		this.hasHiddenCols = hasHiddenCols;
	}

	public Integer getFirstEditableRow() {
		return firstEditableRow;
	}

	public void setFirstEditableRow(Integer firstEditableRow) {
		this.firstEditableRow = firstEditableRow;
	}

	public String getPartName() {
		return partName;
	}

	public void setPartName(String partName) {
		this.partName = partName;
	}

	public String getExportLanguage() {
		return exportLanguage;
	}

	public void setExportLanguage(String exportLanguage) {
		this.exportLanguage = exportLanguage;
	}

	public String getExportTimezone() {
		return exportTimezone;
	}

	public void setExportTimezone(String exportTimezone) {
		this.exportTimezone = exportTimezone;
	}

	public String getExportDateFormatPattern() {
		return exportDateFormatPattern;
	}

	public void setExportDateFormatPattern(String exportDateFormatPattern) {
		this.exportDateFormatPattern = exportDateFormatPattern;
	}

	public Map<ClientAnchorData, String> getImages() {
		return images;
	}

	public void setImages(Map<ClientAnchorData, String> images) {
		this.images = images;
	}

	public List<List<Object>> getColumns() {
		return columns;
	}

	public void setColumns(List<List<Object>> columns) {
		this.columns = columns;
	}

	public Map<String, String> getPartNames() {
		return partNames;
	}

	public void setPartNames(Map<String, String> partNames) {
		this.partNames = partNames;
	}

	/**
	 * Pairs a value with the fully qualified name of its runtime class so its type can be
	 * restored.
	 */
	public static class ColumnDto {

		private String className;
		private Object value;

		public ColumnDto() {

		}

		/**
		 * A null value is recorded with the class name of Object.
		 */
		public ColumnDto(Object value) {
			if (value != null) {
				this.className = value.getClass().getName();
				this.value = value;
			} else {
				this.className = Object.class.getName();
				this.value = null;
			}
		}

		public ColumnDto(String className, Object value) {
			super();
			this.className = className;
			this.value = value;
		}

		public String getClassName() {
			return className;
		}

		public void setClassName(String className) {
			this.className = className;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

	}

}
