/*
 * Lookup of the image files anchored at a sheet cell; note the row-before-column parameter order.
 */
package com.oblavel.codebeamer.excelimport.service;

import java.io.File;
import java.util.List;

public interface CellsWithImages {
	List<File> getImagePathsInCell(String sheetName, int row, int col);
}
