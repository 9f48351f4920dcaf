package com.oblavel.codebeamer.text.excel;

import com.google.common.base.Function;
import com.oblavel.codebeamer.controller.importexport.issue.IExportHierarchyProvider;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;

/**
 * Take an existing Excel {@link Cell} and adding indentation to it based on the {@link IExportHierarchyProvider}'s value for an {@link TrackerItemDto}
 *
 */
public class ExcelHierarchyCellDecorator {

	/**
	 * Given a {@link IExportHierarchyProvider} and {@link TrackerItemDto} create an indentation for the {@link Cell} in the excel sheet
	 * 
	 * @param cell not null cell which will be indented
	 * @param hiearchyProvider can be null
	 * @param item can be null
	 */
	public static Cell indentCell(final Cell cell, final IExportHierarchyProvider hiearchyProvider, final TrackerItemDto item) {
		if (hiearchyProvider != null && item != null) {
			final Integer level = hiearchyProvider.getLevel(item);
			if (level != null) {
				return indentCell(cell, level.intValue());
			}
		}
		return cell;
	}

	/**
	 * Indent the {@link Cell} in the excel sheet by the given level
	 * 
	 * @param cell not null cell which will be indented
	 * @param level the indentation level
	 */
	public static Cell indentCell(final Cell cell, final int level) {
		final StyleRegistry reg = StyleRegistry.getInstance(cell);

		// One style name per level, e.g. "ExcelHierarchyCellDecorator_indent2", so cells of the
		// same level share one registered style.
		final String indentStyleName = ExcelHierarchyCellDecorator.class.getSimpleName() + "_indent" + level;
		final CellStyle style = reg.getOrCreateStyleFromClone(indentStyleName, cell, new Function<CellStyle, CellStyle>() {

			@Override
			public CellStyle apply(final CellStyle input) {
				// The level is cast to short; Excel caps indentation, so very deep levels may not
				// show as expected.
				input.setIndention((short) level);
				return input;
			}
		});

		cell.setCellStyle(style);
		return cell;
	}
}
