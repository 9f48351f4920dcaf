/*
 * Presents one table captured from a Word document to the importer as a list of rows, each a list
 * of cell strings. setData fills both the row list that the list methods are forwarded to and the
 * captured table, which answers image lookups for cells and is closed by close.
 */
package com.oblavel.codebeamer.flow.form;

import com.google.common.collect.ForwardingList;
import com.oblavel.codebeamer.flow.importer.dataproviders.DefaultImportMetaData;
import com.oblavel.codebeamer.flow.importer.dataproviders.IImportData;
import com.oblavel.codebeamer.text.docx.AttachmentReferences;
import com.oblavel.codebeamer.text.docx.DocxImages;
import com.oblavel.codebeamer.text.docx.TableCapturingNodeVisitor;
import com.oblavel.codebeamer.text.excel.CellsWithImages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class WordTableData extends ForwardingList<List<String>> implements IImportData, CellsWithImages {

	private TableCapturingNodeVisitor.TableData tableData;

	private DefaultImportMetaData metaData = new DefaultImportMetaData();

	private List<List<String>> data;

	public WordTableData() {
		// Registers this object as the import metadata's source of cell images.
		this.metaData.setCellsWithImages(this);
	}

	@Override
	protected List<List<String>> delegate() {
		return data;
	}

	public TableCapturingNodeVisitor.TableData getTableData() {
		return tableData;
	}

	public void setData(TableCapturingNodeVisitor.TableData tableWithData) {
		this.tableData = tableWithData;
		// A null table gives an empty row list and no cell images.
		this.data = tableWithData == null
				? Collections.<List<String>>emptyList()
				: tableWithData.getAsListOfList();
	}

	@Override
	public DefaultImportMetaData getImportMetaData() {
		return metaData;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	@Override
	public List<File> getImagePathsInCell(String sheetName, int row, int col) {
		List<File> result = new ArrayList<File>(5);
		if (tableData == null) {
			return result;
		}
		AttachmentReferences attachments = tableData.getCellAttachments(row, col);
		if (attachments == null) {
			return result;
		}

		for (AttachmentReferences.AttachmentReference ref : attachments.getReferences()) {
			DocxImages.Image image = ref.getImage();
			result.add(image.getImageFile());
		}
		return result;
	}

	@Override
	public void close() throws IOException {
		// Nothing to close when setData was never given a table.
		if (this.tableData != null) {
			this.tableData.close();
		}
	}
}
