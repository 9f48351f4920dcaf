package com.oblavel.codebeamer.excelimport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Builds the small spreadsheets and request zips the tests send. */
final class TestFiles {

	/**
	 * The column names the test run import expects; index 7 is RUNNING TIME, which one test
	 * renames to drop it.
	 */
	static final String[] TEST_RUN_COLUMNS = {"TEST CASE", "PRE ACTION", "STEP", "ACTION", "EXPECTED RESULT",
			"ACTUAL RESULT", "RUN RESULT", "RUNNING TIME", "TEST RUN"};

	private TestFiles() {
	}

	/** Sheet "Items": a header and two rows (counts 42 and 3000000000); a 2x2 PNG anchored on C2. */
	static byte[] issueXlsx() throws IOException {
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			XSSFSheet sheet = wb.createSheet("Items");
			row(sheet, 0, "Summary", "Priority", "Picture", "Count");
			// Excel keeps every number as a double. 42 and 3000000000 are whole, and the import
			// reports them as Integer and Long.
			row(sheet, 1, "Login fails", "High", null, null).createCell(3).setCellValue(42);
			row(sheet, 2, "Logo blurry", "Low").createCell(3).setCellValue(3000000000d);
			BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			int picture = wb.addPicture(png.toByteArray(), Workbook.PICTURE_TYPE_PNG);
			// Columns 2 to 2 and rows 1 to 1 with zero offsets: the picture sits on cell C2.
			sheet.createDrawingPatriarch().createPicture(new XSSFClientAnchor(0, 0, 0, 0, 2, 1, 2, 1), picture);
			return bytes(wb);
		}
	}

	static byte[] xls() throws IOException {
		try (HSSFWorkbook wb = new HSSFWorkbook()) {
			row(wb.createSheet("Items"), 0, "Summary");
			return bytes(wb);
		}
	}

	/** The zip that POST /import-excel and the issueImport one-shot mode read. */
	static byte[] requestZip(byte[] spreadsheet) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("import_request.json"));
			// The entry is named .xls even for xlsx content, so the format is told from the bytes,
			// not the name.
			zip.write("{\"selectedImportDataPart\":\"Items\",\"loadHiddenCols\":false}".getBytes());
			zip.putNextEntry(new ZipEntry("excelFile.xls"));
			zip.write(spreadsheet);
		}
		return out.toByteArray();
	}

	/**
	 * Sheet "Run in Excel": run id "TR-42", a blank row, the column names, then test case run 7 with two
	 * steps and its conclusion row; TEST CASE is one merged cell over both steps.
	 */
	static byte[] testRunXlsx(String... columns) throws IOException {
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			testRunSheet(wb, columns);
			return bytes(wb);
		}
	}

	/**
	 * The same run as other spreadsheet writers save it, each text an inline string (SXSSF writes
	 * them so); the actual result of step 1 is the number 3000000000.
	 */
	static byte[] inlineStringTestRunXlsx() throws IOException {
		try (SXSSFWorkbook wb = new SXSSFWorkbook()) {
			// Row 3 is the first step; its cell 5 (ACTUAL RESULT) is replaced by a number.
			testRunSheet(wb, TEST_RUN_COLUMNS).getRow(3).createCell(5).setCellValue(3000000000d);
			return bytes(wb);
		}
	}

	private static Sheet testRunSheet(Workbook wb, String... columns) {
		Sheet sheet = wb.createSheet("Run in Excel");
		row(sheet, 0, "TR-42");
		// Left empty: a blank row between the run id and the column names.
		sheet.createRow(1);
		row(sheet, 2, columns);
		// The running times begin with an apostrophe, which is kept in the cell text.
		row(sheet, 3, "Login", "open app", "1", "type password", "logged in", "logged in", "PASSED", "'00:01", "7");
		row(sheet, 4, null, "open app", "2", "log out", "logged out", "still in", "FAILED", "'00:02", "7");
		row(sheet, 5, null, null, null, null, "Login mostly works", null, null, null, "7");
		// Rows 3 to 4 of column 0: "Login" covers both steps, and row 4 has no cell of its own
		// there.
		sheet.addMergedRegion(new CellRangeAddress(3, 4, 0, 0));
		return sheet;
	}

	private static Row row(Sheet sheet, int index, String... values) {
		Row row = sheet.createRow(index);
		for (int i = 0; i < values.length; i++) {
			// A null leaves the cell absent, not blank.
			if (values[i] != null) {
				row.createCell(i).setCellValue(values[i]);
			}
		}
		return row;
	}

	private static byte[] bytes(Workbook wb) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}
}
