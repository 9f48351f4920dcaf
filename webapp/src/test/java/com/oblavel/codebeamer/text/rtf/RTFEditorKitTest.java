package com.oblavel.codebeamer.text.rtf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.Test;

class RTFEditorKitTest {

	private static final String RTF = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}{\\colortbl;\\red0\\green0\\blue255;}"
			+ "{\\stylesheet{\\s1\\b heading 1;}}"
			+ "{\\*\\listtable{\\list{\\listlevel\\levelnfc0{\\leveltext 1.;}}\\listid7}}"
			+ "{\\*\\listoverridetable{\\listoverride\\listid7\\ls1}}{\\info{\\title hidden}}"
			+ "\\pard\\s1 Title\\par"
			+ "\\pard\\ls1\\ilvl1{\\listtext 1.\\tab}caf\\'e9 \\u8364? \\b x\\b0\\par"
			+ "\\trowd\\trhdr\\cellx1\\cellx2\\pard\\intbl A\\cell B\\cell\\row"
			+ "\\trowd\\cellx1\\clmrg\\cellx2\\pard\\intbl c\\cell\\cell\\row"
			+ "\\pard\\box\\brdrdot\\brdrcf1 boxed\\par}";

	private static StyledDocument read(byte[] rtf) throws Exception {
		RTFEditorKit kit = new RTFEditorKit();
		StyledDocument doc = (StyledDocument) kit.createDefaultDocument();
		kit.read(new ByteArrayInputStream(rtf), doc, 0);
		return doc;
	}

	@Test
	void readsTextStylesListsTablesAndBorders() throws Exception {
		assertModel(read(RTF.getBytes(StandardCharsets.ISO_8859_1)));
	}

	@Test
	void writesWhatItReads() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The written bytes are read back and must give the same model as the source.
		new RTFEditorKit().write(out, read(RTF.getBytes(StandardCharsets.ISO_8859_1)), 0, 0);
		assertModel(read(out.toByteArray()));
	}

	private static void assertModel(StyledDocument doc) throws Exception {
		// list texts and the info group are no document text
		assertEquals("Title\ncaf\u00e9 \u20ac x\nAB\nc\nboxed\n", doc.getText(0, doc.getLength()));
		Element root = doc.getDefaultRootElement();

		Element heading = root.getElement(0);
		// The paragraph style is reached through the resolve parent.
		assertEquals("heading 1", heading.getAttributes().getResolveParent().getAttribute(StyleConstants.NameAttribute));

		AttributeSet item = root.getElement(1).getAttributes();
		assertTrue(((ListTable.List) item.getAttribute("list")).isNumbered());
		assertEquals(1, item.getAttribute(Constants.ListLevel));
		AttributeSet bold = doc.getCharacterElement(doc.getText(0, doc.getLength()).indexOf('x')).getAttributes();
		assertTrue(StyleConstants.isBold(bold));
		assertEquals("Arial", StyleConstants.getFontFamily(bold));

		RTFReader.RowsInfo rows = (RTFReader.RowsInfo) doc.getProperty("tableRowsInfo");
		RTFReader.TableRow header = rows.getParagraphRow(root.getElement(2));
		RTFReader.TableRow second = rows.getParagraphRow(root.getElement(3));
		assertEquals(rows.getTableIndex(header), rows.getTableIndex(second));
		assertNull(rows.getParagraphRow(root.getElement(4)));
		// B begins one character into the "AB" paragraph.
		ArrayList<RTFReader.Cell> cellsAtB = rows.getCellBeginPositionsMap().get(root.getElement(2).getStartOffset() + 1);
		assertTrue(cellsAtB.get(0).isHeader());
		RTFReader.Cell merged = rows.getLastParagraphCell(root.getElement(3));
		// The last cell of the second row is the merged one, colspan and empty. The first cell of
		// that row is not.
		assertTrue(merged.isColSpan());
		assertTrue(merged.isEmpty());
		assertFalse(rows.getCellBeginPositionsMap().get(root.getElement(3).getStartOffset()).get(0).isColSpan());

		RTFReader.Border box = (RTFReader.Border) root.getElement(4).getAttributes().getAttribute(Constants.BorderType.BOX);
		assertSame(RTFReader.Border.BorderStyle.DOTTED, box.getStyle());
		// Colour index 1 is 0, 0, 255, which is Color.BLUE.
		assertEquals(Color.BLUE, box.getColor());
	}
}
