/*
 * Gives the name of the current part and a map of named parts.
 */
package com.oblavel.codebeamer.flow.importer.dataproviders;

import java.util.Map;

public interface IMultipartData {

	String getPartName();

	Map<String, String> getParts();
	
}
