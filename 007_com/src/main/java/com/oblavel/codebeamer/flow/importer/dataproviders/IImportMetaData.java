package com.oblavel.codebeamer.flow.importer.dataproviders;

import com.oblavel.codebeamer.text.excel.CellsWithImages;

import java.io.Serializable;

/**
 * Metadata of one import; the timezone, date pattern and start row may be null when not set.
 */
public interface IImportMetaData extends Serializable, IMultipartData {
	
	String getExportLanguage();

	/**
	 * @return Timezone of the export (like 'Europe/Budapest') or null if none is set
	 */
	String getExportTimezone();
	
	/**
	 * @return Date format pattern of the export (like 'yyyy.MM.dd') or null if none is set
	 */
	String getExportDateFormatPattern();

	CellsWithImages getCellsWithImages();

	boolean isHasHiddenColumns();
	
	/**
	 * Boxed so that null can mean no start row is known.
	 */
	Integer getDataStartsAtRow();
}
