/*
 * Adds a workbook-level sheet listener that auto-sizes the columns covered by this tag's block
 * once its sheet has finished processing, then transforms the block's contents as usual. The
 * resize is deferred, so widths are measured after the transformed content is in place.
 */
package com.oblavel.codebeamer.text.excel.jett;

import com.oblavel.codebeamer.text.excel.POIExcelUtils;

import net.sf.jett.event.SheetEvent;
import net.sf.jett.event.SheetListener;
import net.sf.jett.model.Block;
import net.sf.jett.tag.BaseTag;
import net.sf.jett.tag.TagContext;
import net.sf.jett.transform.BlockTransformer;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Tag to resize columns automatically.
 * 
 */
public class AutoSizeTag extends BaseTag {
	private static final Logger logger = Logger.getLogger(AutoSizeTag.class);
	
	@Override
	public String getName() {
		return "autosize";
	}
	
	/**
	 * @param sheet sheet to resize the columns on
	 * @param block block whose columns are resized
	 */
	private void autoResizeColumn(Sheet sheet, Block block) {
		if (sheet == null || block == null) {
			return;
		}
		
		logger.info("Auto resizing columns on sheet <" + sheet + ">, columns:" + block.getLeftColNum() + "->" + block.getRightColNum());
		// The column count is inclusive of both ends: a block spanning columns 2 to 4 resizes 4 +
		// 1 - 2 = 3 columns, starting at column 2.
		POIExcelUtils.autoSizeColumns(sheet, block.getLeftColNum(), block.getRightColNum() + 1 - block.getLeftColNum());
	}


	/**
	 * @see net.sf.jett.tag.BaseTag#process()
	 */
         @Override
	public boolean process() {
		final TagContext context = getContext();
		final Sheet sheet = context.getSheet();

		// process the contents
		Block block = context.getBlock();
		final Block fblock = block;
		
		getWorkbookContext().getSheetListeners().add(new SheetListener() {
			@Override
			public boolean beforeSheetProcessed(SheetEvent event) {
				// Returning true lets processing of every sheet go ahead unchanged.
				return true;
			}

			@Override
			public void sheetProcessed(SheetEvent event) {
				// The listener is registered for the whole workbook and fires for every sheet, so
				// only this tag's own sheet is resized.
				if (event.getSheet().equals(sheet)) {
					autoResizeColumn(sheet, fblock);
				}
			}
		});
		
		BlockTransformer transformer = new BlockTransformer();
		transformer.transform(context, getWorkbookContext());
		return true;
	}
}
