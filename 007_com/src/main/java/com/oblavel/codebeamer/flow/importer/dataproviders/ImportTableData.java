/*
 * Table of rows, each a list of cells, exposed as a List through Guava's ForwardingList, so list
 * calls act directly on the wrapped rows. It also carries metadata that it creates itself. close()
 * closes that metadata, which closes a Closeable image lookup.
 */
package com.oblavel.codebeamer.flow.importer.dataproviders;

import com.google.common.collect.ForwardingList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

public class ImportTableData<T> extends ForwardingList<List<T>> implements IImportData {

	private List<List<T>> /*not-final*/ data;
	
	private DefaultImportMetaData /*not-final*/ metaData = new DefaultImportMetaData();

	/**
	 * The given list is used as is, so changes through this table reach the caller's list.
	 */
	public ImportTableData(List<List<T>> data) {
		super();
		this.data = data;
	}

	/**
	 * Arrays.asList gives fixed-size rows backed by the arrays: set writes through to the array,
	 * while add or remove on a row throws.
	 */
	public ImportTableData(T[][] data) {
		super();
		this.data = new ArrayList<>();
		for (T[] rows: data) {
			this.data.add(Arrays.asList(rows));
		}
	}

	/* (non-Javadoc)
	 * @see com.google.common.collect.ForwardingList#delegate()
	 */
	@Override
	protected List<List<T>> delegate() {
		return data;
	}

	/**
	 * Returns the concrete type so callers can chain its setters.
	 */
	@Override
	public DefaultImportMetaData getImportMetaData() {
		return metaData;
	}

	@Override
	public void close() throws IOException {
		if (metaData != null) {
			metaData.close();
		}
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	};

}
