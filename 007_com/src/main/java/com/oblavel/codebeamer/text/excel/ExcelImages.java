/*
 * Collects the pictures placed on an Excel sheet, whether .xls through HSSF or .xlsx through XSSF.
 * It writes each picture's bytes into a temporary directory and records an anchor-to-file-name
 * entry in this map, which is itself a TreeMap keyed by ClientAnchorData. Cell lookups scan those
 * entries for anchors inside the given cell, drop duplicate names and resolve them to files in the
 * directory. loadSheetPictures must run before any lookup, and close deletes the directory with
 * every file written so far.
 */
package com.oblavel.codebeamer.text.excel;

import com.Ostermiller.util.MD5;
import com.oblavel.codebeamer.utils.Common;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.poi.POIXMLDocumentPart;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFPictureData;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class ExcelImages extends TreeMap<ClientAnchorData, String> implements Closeable, CellsWithImages {
	private static final Logger logger = Logger.getLogger(ExcelImages.class);

	public void loadSheetPictures(Sheet sheet) throws IOException {
		if (sheet != null) {
			logger.info("Loading images from Excel sheet:" + sheet.getSheetName());
			if (sheet instanceof HSSFSheet) {
				loadHSSFImages((HSSFSheet) sheet);
			} else {
				// Any sheet that is not an HSSFSheet is cast to XSSFSheet.
				loadXSSFSheetPictrues((XSSFSheet) sheet);
			}
		}
		// size() counts every entry in this map, so after loading several sheets it is a running
		// total, and it is logged even when the sheet is null.
		logger.info("Images found in Excel sheet:" + size());
	}

	private void loadHSSFImages(HSSFSheet sheet) throws IOException {
		HSSFWorkbook workbook = sheet.getWorkbook();
		List<HSSFPictureData> pictures = workbook.getAllPictures();

		if (pictures.isEmpty()) {
			return; // no images in the workbook
		}

		HSSFPatriarch patriarch = sheet.getDrawingPatriarch();
		if (patriarch == null) {
			return; // no drawings on this sheet
		}

		for (HSSFShape shape : patriarch.getChildren()) {

			// The anchor is read for every shape but only used for pictures.
			HSSFClientAnchor anchor = (HSSFClientAnchor) shape.getAnchor();
			if (shape instanceof HSSFPicture) {
				HSSFPicture pic = (HSSFPicture) shape;
				// HSSF picture indexes start at 1 while the workbook list starts at 0, so index 1
				// maps to element 0.
				int pictureIndex = pic.getPictureIndex() - 1;

				HSSFPictureData pictureData = pictures.get(pictureIndex);
				storePictureData(sheet, anchor, pictureData);
			}
		}

	}

	/**
	 * Load all XSSF picture from sheet
	 */
	private void loadXSSFSheetPictrues(XSSFSheet sheet) throws IOException {
		// XSSF pictures live in drawing parts related to the sheet, not in the sheet itself.
		for (POIXMLDocumentPart dr : sheet.getRelations()) {
			if (dr instanceof XSSFDrawing) {
				XSSFDrawing drawing = (XSSFDrawing) dr;

				List<XSSFShape> shapes = drawing.getShapes();
				for (XSSFShape shape : shapes) {
					if (!(shape instanceof XSSFPicture)) {
						continue; // charts, text boxes and other non-picture shapes
					}
					XSSFPicture pic = (XSSFPicture) shape;
					XSSFClientAnchor anchor = pic.getClientAnchor();

					XSSFPictureData pictureData = pic.getPictureData();

					storePictureData(sheet, anchor, pictureData);
				}
			}
		}
	}

	/**
	 * Created on the first stored picture and then shared by every sheet loaded into this instance
	 * until close resets it.
	 */
	private File tmpDir = null;

	/**
	 * Copy picture to temporary directory and store it to the images dictionary
	 */
	private void storePictureData(Sheet sheet, ClientAnchor anchor, PictureData pictureData) throws IOException {
		// A missing sheet, anchor or picture data skips the picture and leaves the map unchanged.
		if ((sheet == null) || (anchor == null) || (pictureData == null)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Skip emtpy picture on sheet: <" + sheet + ">, anchor:" + anchor + ", pictureData:" + pictureData);
			}
			return;
		};

		byte[] data = pictureData.getData();
		String ext = pictureData.suggestFileExtension();
		// The name is the MD5 hex of the bytes plus the suggested extension, so identical pictures
		// share one file.
		String md5 = MD5.getHashString(data);
		String imageName = md5 + "." + ext;

		logger.info("Found picture:" + imageName + ", size:" + data.length + " at " + anchor.getCol1() + ", "
				+ anchor.getRow1());

		if (tmpDir == null) {
			tmpDir = Common.createTempDirectory("cbExcelImages", "tmp");
		}

		// There should be no issue with overwriting, md5 proves the identity
		File imageFile = new File(tmpDir, imageName);
		Common.copyStream(new ByteArrayInputStream(data), new FileOutputStream(imageFile));
		// An entry whose key compares equal to an existing one replaces that entry's name.
		put(new ClientAnchorData(sheet, anchor), imageName);
	}

	/**
	 * A linear scan over all entries; the LinkedHashMap keeps the TreeMap's key order.
	 */
	public Map<ClientAnchorData, String> getImageAnchorsInCell(String sheetName, int col, int row) {
		Map<ClientAnchorData, String> result = new LinkedHashMap<>();

		for (Map.Entry<ClientAnchorData, String> entry : entrySet()) {
			if (entry.getKey().isInCell(sheetName, col, row)) {
				result.put(entry.getKey(), entry.getValue());
			}
		}

		return result;
	}

	/**
	 * Get all distinct image names in the cell
	 */
	public List<String> getImageNamesInCell(String sheetName, int col, int row) {
		Map<ClientAnchorData, String> imagesWithAnchor = getImageAnchorsInCell(sheetName, col, row);

		List<String> imageNames = new ArrayList<>();

		// List.contains keeps the first-seen order and lists a picture anchored twice in the cell
		// only once.
		for (String imageName : imagesWithAnchor.values()) {
			if (!imageNames.contains(imageName)) {
				imageNames.add(imageName);
			}
		}

		return imageNames;
	}

	@Override
	public List<File> getImagePathsInCell(String sheetName, int row, int col) {
		// This method takes (row, col), but the helper takes (col, row), hence the swapped
		// arguments.
		List<String> imageNames = getImageNamesInCell(sheetName, col, row);
		ArrayList<File> result = new ArrayList<>();

		for (String imageName : imageNames) {
			result.add(new File(tmpDir, imageName));
		}

		return result;
	}

	@Override
	public void close() throws IOException {
		if (tmpDir != null) {
			FileUtils.deleteQuietly(tmpDir);
			tmpDir = null;
		}
	}
}
