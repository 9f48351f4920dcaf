/*
 * Forwards every metadata getter to the wrapped instance, so a subclass can override one getter
 * and inherit the rest. The wrapped instance is protected and not final, so overriding code can
 * reach it; TableColumnGrouper uses this to remap image lookups. A null wrapped instance fails on
 * the first getter call.
 */
package com.oblavel.codebeamer.flow.importer.dataproviders;

import com.oblavel.codebeamer.text.excel.CellsWithImages;

import java.util.Map;

public class ImportMetaDataDecorator implements IImportMetaData {

	protected IImportMetaData /*not-final*/ decorated;

	public ImportMetaDataDecorator(IImportMetaData decorated) {
		super();
		this.decorated = decorated;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.flow.importer.dataproviders.IMultipartData#getPartName()
	 */
	@Override
	public String getPartName() {
		return decorated.getPartName();
	}

	@Override
	public Map<String, String> getParts() {
		return decorated.getParts();
	}
	
	@Override
	public String getExportLanguage() {
		return decorated.getExportLanguage();
	}

	@Override
	public CellsWithImages getCellsWithImages() {
		return decorated.getCellsWithImages();
	}

	@Override
	public boolean isHasHiddenColumns() {
		return decorated.isHasHiddenColumns();
	}

	@Override
	public Integer getDataStartsAtRow() {
		return decorated.getDataStartsAtRow();
	}

	@Override
	public String getExportTimezone() {
		return decorated.getExportTimezone();
	}

	@Override
	public String getExportDateFormatPattern() {
		return decorated.getExportDateFormatPattern();
	}

	
}
