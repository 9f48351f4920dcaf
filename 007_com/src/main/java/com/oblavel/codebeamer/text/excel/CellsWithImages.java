package com.oblavel.codebeamer.text.excel;

import java.io.File;
import java.util.List;

/**
 * Looks up the image files attached to the cell at the given row and column of a named sheet.
 */
public interface CellsWithImages {
	List<File> getImagePathsInCell(String sheetName, int row, int col);
}
