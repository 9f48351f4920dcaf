/*
 * Collects the pictures of an xlsx worksheet, writes each one to a temporary directory under a
 * content-hash file name, and keeps them in a map sorted by anchor. After loadSheetPictures has
 * filled the map, cell lookups scan the anchors and return either names or files under that
 * directory. remapImagesToLoadedData rewrites or drops anchors so their columns match the loaded
 * data columns. close deletes the whole temporary directory, so any File returned earlier is
 * usable only until then.
 */
package com.oblavel.codebeamer.excelimport.service;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ooxml.POIXMLDocumentPart;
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
	/**
	 * Owned by this object, because close deletes it with all its contents. It is null after the
	 * no-argument constructor, and storing a picture then throws IllegalStateException.
	 */
	private File tmpDir;

	public ExcelImages () {
	}
	public ExcelImages(File importTempDirectory) {
		this.tmpDir = importTempDirectory;
	}

	public void loadSheetPictures(Sheet sheet) throws IOException {
		// A null sheet is a no-op apart from logging the current count; sheets that are not XSSF
		// are rejected with NotSupportedExcelVersion.
		if (sheet != null) {
			logger.info("Loading images from Excel sheet:"+sheet.getSheetName());
			if (sheet instanceof XSSFSheet) {
				loadXSSFSheetPictures((XSSFSheet) sheet);
			} else {
				throw new NotSupportedExcelVersion();
			}
		}
		// Logs the size of the whole map, which includes pictures from sheets loaded earlier.
		logger.info("Images found in Excel sheet:"+size());
	}

	private void loadXSSFSheetPictures(final XSSFSheet sheet) throws IOException {
		// Pictures live in drawing parts related to the sheet; other related parts are ignored.
		for (POIXMLDocumentPart dr : sheet.getRelations()) {
			if (dr instanceof XSSFDrawing) {
				final XSSFDrawing drawing = (XSSFDrawing) dr;
				final List<XSSFShape> shapes = drawing.getShapes();
				for (XSSFShape shape : shapes) {
					// Only picture shapes are loaded; other shape types are skipped.
					if (!(shape instanceof XSSFPicture))
						continue;
					XSSFPicture pic = (XSSFPicture) shape;
					XSSFClientAnchor anchor = pic.getClientAnchor();
					XSSFPictureData pictureData = pic.getPictureData();
					storePictureData(sheet, anchor, pictureData);
				}
			}
		}
	}

	private void storePictureData (Sheet sheet, final ClientAnchor anchor, final PictureData pictureData) throws IOException {
		if (sheet == null || anchor ==  null || pictureData == null) {
			// Check, sometime getClientAnchor() returns null => sometimes may be empty/spurious picture shapes (?)
			if (logger.isDebugEnabled())
				logger.debug("Skip emtpy picture on sheet: <"+sheet+">, anchor:"+anchor+", pictureData:"+pictureData);
			return;
		}

		byte[] data = pictureData.getData();
		final String ext = pictureData.suggestFileExtension();

		// Hashing the bytes gives identical pictures the same file name; two copies of one logo
		// both map to the same hash-named file, which the second store simply overwrites with the
		// same bytes.
		final String md5 = DigestUtils.md5Hex(data);
		final String imageName = md5 + "." + ext;
		logger.info("Found picture:" + imageName + ", size:" + data.length + " at " + anchor.getCol1() + ", " + anchor.getRow1());

		// The check runs only once a real picture is found, so a sheet without pictures loads fine
		// even without a temporary directory.
		if (tmpDir == null)
			throw new IllegalStateException("No temp directory is provided");
		File imageFile = new File(tmpDir, imageName);

		try (FileOutputStream out = new FileOutputStream(imageFile)) {
			IOUtils.copyLarge(new ByteArrayInputStream(data), out);
		}

		// The key is a copy of the anchor plus the sheet name; a key that orders the same as an
		// existing one replaces that entry's file name.
		put(new ClientAnchorData(sheet, anchor), imageName);
	}

	/** Search images in the Excel cell: col, row (0 based). */
	public Map<ClientAnchorData, String> getImageAnchorsInCell(String sheetName, int col, int row) {
		// Linear scan over all anchors; the LinkedHashMap keeps the sorted anchor order in the
		// result.
		Map<ClientAnchorData, String> result = new LinkedHashMap<>();
		for (Map.Entry<ClientAnchorData, String> entry : entrySet()) {
			if (entry.getKey().isInCell(sheetName, col, row)) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

	/**
	 * The names come out in anchor order, each name appearing once.
	 */
	public List<String> getImageNamesInCell(String sheetName, int col, int row) {
		Map<ClientAnchorData, String> imagesWithAnchor = getImageAnchorsInCell(sheetName, col, row);
		List<String> imageNames = new ArrayList<>();
		for (String imageName : imagesWithAnchor.values()) {
			// Remove duplicates. The same image may appear at multiple locations (even in the same Excel cell).
			if (!imageNames.contains(imageName)) {
				imageNames.add(imageName);
			}
		}
		return imageNames;
	}
	@Override
	public List<File> getImagePathsInCell(String sheetName, int row, int col) {
		// Passes the arguments in the col, row order that getImageNamesInCell expects.
		List<String> imageNames = getImageNamesInCell(sheetName, col, row);
		ArrayList<File> result = new ArrayList<>();
		for (String imageName : imageNames) {
			result.add(new File(tmpDir, imageName));
		}
		return result;
	}

	@Override
	public void close() throws IOException {
		// Delete the image temp directory.
		if (tmpDir != null) {
			// deleteQuietly swallows failures, so close does not throw despite its signature.
			FileUtils.deleteQuietly(tmpDir);
		}
	}

	/** Remap col1, col2 of the image-anchors (if the column indices not correspond to the columns to be loaded). */
	public void remapImagesToLoadedData (Set<Integer> columnsLoaded) {
		// Passes the live key set, so anchors are changed in place, and removing a key also
		// removes its map entry.
		ClientAnchorDataUtils.remapImageColumnsToLoadedData(keySet(), columnsLoaded);
	}

}
