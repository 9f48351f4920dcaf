/*
 * Serializable, closeable import payload that carries its import metadata.
 */
package com.oblavel.codebeamer.flow.importer.dataproviders;

import java.io.Closeable;
import java.io.Serializable;

public interface IImportData extends Serializable, Closeable {
	
	IImportMetaData getImportMetaData();
}
