/*
 * Mutable holder of import metadata: part name, a map of parts, export language, timezone and date
 * pattern, an image lookup for cells, a hidden-column flag and the row where data starts. Each
 * setter returns this, so values can be chained while building it. close() releases the image
 * lookup only when that object is itself Closeable. Fields start as null or false, except parts,
 * which starts as an empty map.
 */
package com.oblavel.codebeamer.flow.importer.dataproviders;

import com.oblavel.codebeamer.text.excel.CellsWithImages;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class DefaultImportMetaData implements IImportMetaData, Closeable {

	private String partName = null;
	
	/**
	 * LinkedHashMap keeps parts in insertion order. setParts replaces the map as a whole and
	 * accepts null, in which case getParts returns null.
	 */
	private Map<String, String> parts = new LinkedHashMap<>();

	private String exportLanguage = null;
	
	private String exportTimezone = null;

	private String exportDateFormatPattern = null;
	
	private CellsWithImages cellsWithImages = null;
	
	private boolean hasHiddenColumns = false;
	
	/**
	 * Integer rather than int so that null can mean no start row was set.
	 */
	private Integer dataStartsAtRow = null;

	
	@Override
	public String getPartName() {
		return partName;
	}

	public DefaultImportMetaData setPartName(String partName) {
		this.partName = partName;
		return this;
	}

	@Override
	public Map<String, String> getParts() {
		return parts;
	}

	public DefaultImportMetaData setParts(Map<String, String> parts) {
		this.parts = parts;
		return this;
	}

	@Override
	public String getExportLanguage() {
		return exportLanguage;
	}

	public DefaultImportMetaData setExportLanguage(String exportLanguage) {
		this.exportLanguage = exportLanguage;
		return this;
	}

	@Override
	public CellsWithImages getCellsWithImages() {
		return cellsWithImages;
	}

	public DefaultImportMetaData setCellsWithImages(CellsWithImages cellsWithImages) {
		this.cellsWithImages = cellsWithImages;
		return this;
	}

	@Override
	public boolean isHasHiddenColumns() {
		return hasHiddenColumns;
	}

	public DefaultImportMetaData setHasHiddenColumns(boolean hasHiddenColumns) {
		this.hasHiddenColumns = hasHiddenColumns;
		return this;
	}

	@Override
	public void close() throws IOException {
		// instanceof is false for null, so close does nothing when no image lookup was set.
		if (cellsWithImages instanceof Closeable) {
			((Closeable)cellsWithImages).close();
		}
	}

	@Override
	public String toString() {
		// Reflection-based, so every field, including the image lookup, appears in the output.
		return ReflectionToStringBuilder.toString(this);
	};

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.flow.importer.dataproviders.IImportMetaData#getDataStartsAtRow()
	 */
	@Override
	public Integer getDataStartsAtRow() {
		return dataStartsAtRow;
	}

	public DefaultImportMetaData setDataStartsAtRow(Integer dataStartsAtRow) {
		this.dataStartsAtRow = dataStartsAtRow;
		return this;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.flow.importer.dataproviders.IImportMetaData#getExportTimezone()
	 */
	@Override
	public String getExportTimezone() {
		return exportTimezone;
	}

	public DefaultImportMetaData setExportTimezone(String exportTimezone) {
		this.exportTimezone = exportTimezone;
		return this;
	}

	@Override
	public String getExportDateFormatPattern() {
		return exportDateFormatPattern;
	}

	public DefaultImportMetaData setExportDateFormatPattern(String exportDateFormatPattern) {
		this.exportDateFormatPattern = exportDateFormatPattern;
		return this;
	}

	
}
