package com.oblavel.codebeamer.text.rtf;

import com.oblavel.codebeamer.utils.images.ImageFormats;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Writes a styled document as RTF, with what {@link WikiReader} and {@link RTFReader} put into
 * it: paragraph styles, character and paragraph attributes, lists, paragraph borders and
 * shading, tables (document property "tableRowsInfo"), pictures (attribute "Image" with the
 * bytes in the document property "ImagesBytes") and hyperlinks (attribute "Link").
 */
class RTFGenerator {

	/** Width of a table in twips; the columns share it evenly. */
	private static final int TABLE_WIDTH = 9000;

	private final Document doc;
	private final Writer out;
	private final RTFReader.RowsInfo rowsInfo;
	private final Hashtable<?, ?> imagesMap;
	private final Map<String, Integer> fonts = new LinkedHashMap<String, Integer>();
	private final Map<Color, Integer> colors = new LinkedHashMap<Color, Integer>();
	private final Map<Style, Integer> styles = new IdentityHashMap<Style, Integer>();
	private final List<Style> styleList = new ArrayList<Style>();
	private final Map<ListTable.List, Integer> lists = new IdentityHashMap<ListTable.List, Integer>();
	private final List<ListTable.List> listList = new ArrayList<ListTable.List>();

	RTFGenerator(Document doc, OutputStream stream) {
		this.doc = doc;
		this.out = new OutputStreamWriter(stream, StandardCharsets.US_ASCII);
		RTFReader.RowsInfo rows = (RTFReader.RowsInfo) doc.getProperty("tableRowsInfo");
		// A document not read by RTFReader has no such properties; empty defaults keep the later
		// lookups free of null checks.
		this.rowsInfo = rows != null ? rows : new RTFReader.RowsInfo();
		Hashtable<?, ?> images = (Hashtable<?, ?>) doc.getProperty("ImagesBytes");
		this.imagesMap = images != null ? images : new Hashtable<Object, Object>();
	}

	public void writeDocument() throws IOException {
		Element root = doc.getDefaultRootElement();
		// Must run before anything is written. The header tables and every \f, \cf, \s and \ls
		// number come from the maps it fills.
		examine(root);
		out.write("{\\rtf1\\ansi\\ansicpg1252\\deff0\\uc1\n{\\fonttbl");
		for (Map.Entry<String, Integer> font : fonts.entrySet()) {
			out.write("{\\f" + font.getValue() + "\\fnil " + escape(font.getKey()) + ";}");
		}
		// The leading ";" leaves color 0 as the automatic color, which is why addColor numbers
		// from 1.
		out.write("}\n{\\colortbl;");
		for (Color color : colors.keySet()) {
			out.write("\\red" + color.getRed() + "\\green" + color.getGreen() + "\\blue" + color.getBlue() + ";");
		}
		out.write("}\n{\\stylesheet");
		for (Style style : styleList) {
			out.write("{\\s" + styles.get(style));
			writeCharacterAttributes(style);
			out.write(" " + escape((String) style.getAttribute(StyleConstants.NameAttribute)) + ";}");
		}
		out.write("}\n");
		writeListTables();

		int count = root.getElementCount();
		for (int i = 0; i < count; i++) {
			Element paragraph = root.getElement(i);
			if (paragraph.getStartOffset() >= doc.getLength()) {
				// the document's own last line end, no paragraph of the text
				break;
			}
			RTFReader.TableRow row = rowsInfo.getParagraphRow(paragraph);
			if (row == null) {
				writeParagraphAttributes(paragraph.getAttributes());
				// The end offset lies past the paragraph's line end, which \par takes the place
				// of.
				writeText(paragraph.getStartOffset(), paragraph.getEndOffset() - 1);
				out.write("\\par\n");
			} else {
				RTFReader.TableRow nextRow = null;
				// A row may cover several paragraphs, such as a cell with line ends. They are all
				// written with the row and skipped here.
				while (i + 1 < count && rowsInfo.getParagraphRow(root.getElement(i + 1)) == row) {
					i++;
				}
				if (i + 1 < count) {
					// The next row decides whether a cell here starts a vertical merge.
					nextRow = rowsInfo.getParagraphRow(root.getElement(i + 1));
				}
				writeRow(row, paragraph.getAttributes(), nextRow);
			}
		}
		out.write("}\n");
		out.flush();
	}

	/**
	 * Numbers the fonts, colors, paragraph styles and lists of the document.
	 */
	private void examine(Element element) {
		AttributeSet attributes = element.getAttributes();
		addFont(attributes);
		addColor((Color) attributes.getAttribute(StyleConstants.Foreground));
		addColor((Color) attributes.getAttribute(StyleConstants.Background));
		addColor((Color) attributes.getAttribute("cbpat"));
		for (Constants.BorderType side : Constants.BorderType.values()) {
			RTFReader.Border border = (RTFReader.Border) attributes.getAttribute(side);
			if (border != null) {
				addColor(border.getColor());
			}
		}
		Style style = findStyle(attributes);
		if (style != null && !styles.containsKey(style)) {
			// Styles are numbered from 1, leaving \s0 to the default style, which findStyle never
			// returns.
			styles.put(style, styleList.size() + 1);
			styleList.add(style);
			addFont(style);
		}
		ListTable.List list = (ListTable.List) attributes.getAttribute("list");
		if (list != null && !lists.containsKey(list)) {
			lists.put(list, listList.size() + 1);
			listList.add(list);
		}
		for (int i = 0; i < element.getElementCount(); i++) {
			examine(element.getElement(i));
		}
	}

	private void addFont(AttributeSet attributes) {
		String family = (String) attributes.getAttribute(StyleConstants.FontFamily);
		if (family != null && !fonts.containsKey(family)) {
			// Fonts are numbered from 0, so the first one found matches \deff0.
			fonts.put(family, fonts.size());
		}
	}

	private void addColor(Color color) {
		if (color != null && !colors.containsKey(color)) {
			colors.put(color, colors.size() + 1);
		}
	}

	/** The named style (other than the default style) the attributes resolve to, if any. */
	private static Style findStyle(AttributeSet attributes) {
		// Walks the resolve parents, so a paragraph gets the style it inherits from.
		for (AttributeSet a = attributes; a != null; a = a.getResolveParent()) {
			if (a instanceof Style && a.getAttribute(StyleConstants.NameAttribute) != null
					&& !StyleContext.DEFAULT_STYLE.equals(a.getAttribute(StyleConstants.NameAttribute))) {
				return (Style) a;
			}
		}
		return null;
	}

	/**
	 * One list per list of the document, with nine levels: numbered ("1.") or bulleted.
	 */
	private void writeListTables() throws IOException {
		if (listList.isEmpty()) {
			return;
		}
		out.write("{\\*\\listtable");
		for (ListTable.List list : listList) {
			// Template id, list id and override number are all the list's index, so "\lsN" in a
			// paragraph points to list N.
			out.write("{\\list\\listtemplateid" + lists.get(list));
			for (int level = 0; level < 9; level++) {
				if (list.isNumbered()) {
					// "\'02" is the level text's length: the level number placeholder "\'0N", then
					// ".". "\levelnumbers\'01" puts the number at position 1. The level stays
					// below 9, so "\'0" plus the level is one hex digit.
					out.write("{\\listlevel\\levelnfc0\\levelstartat1{\\leveltext\\'02\\'0" + level + ".;}{\\levelnumbers\\'01;}");
				} else {
					out.write("{\\listlevel\\levelnfc23\\levelstartat1{\\leveltext\\'01\\u8226 ?;}{\\levelnumbers;}");
				}
				// Text is indented 720 twips per level (720 for level 0, 6480 for level 8), and
				// the first line hangs 360 twips to the left.
				out.write("\\fi-360\\li" + (720 * (level + 1)) + "}");
			}
			out.write("\\listid" + lists.get(list) + "}");
		}
		out.write("}\n{\\*\\listoverridetable");
		for (ListTable.List list : listList) {
			out.write("{\\listoverride\\listid" + lists.get(list) + "\\listoverridecount0\\ls" + lists.get(list) + "}");
		}
		out.write("}\n");
	}

	private void writeParagraphAttributes(AttributeSet attributes) throws IOException {
		out.write("\\pard");
		Style style = findStyle(attributes);
		if (style != null) {
			out.write("\\s" + styles.get(style));
		}
		ListTable.List list = (ListTable.List) attributes.getAttribute("list");
		if (list != null) {
			Integer level = (Integer) attributes.getAttribute(Constants.ListLevel);
			// A paragraph without a level is written as level 0.
			out.write("\\ls" + lists.get(list) + "\\ilvl" + (level != null ? level : 0));
		}
		writeTwips("li", attributes.getAttribute(StyleConstants.LeftIndent));
		writeTwips("ri", attributes.getAttribute(StyleConstants.RightIndent));
		writeTwips("fi", attributes.getAttribute(StyleConstants.FirstLineIndent));
		writeTwips("sb", attributes.getAttribute(StyleConstants.SpaceAbove));
		writeTwips("sa", attributes.getAttribute(StyleConstants.SpaceBelow));
		Object alignment = attributes.getAttribute(StyleConstants.Alignment);
		if (alignment != null) {
			// Indexes follow the StyleConstants alignment values 0 to 3: left, center, right,
			// justified.
			out.write(new String[] { "\\ql", "\\qc", "\\qr", "\\qj" }[((Integer) alignment).intValue()]);
		}
		Color shading = (Color) attributes.getAttribute("cbpat");
		if (shading != null) {
			out.write("\\cbpat" + colors.get(shading));
		}
		for (Constants.BorderType side : Constants.BorderType.values()) {
			RTFReader.Border border = (RTFReader.Border) attributes.getAttribute(side);
			if (border != null) {
				writeBorder(side, border);
			}
		}
		// The space ends the last control word, so text starting with a letter or digit is not
		// read as part of it.
		out.write(" ");
	}

	private void writeTwips(String word, Object points) throws IOException {
		if (points instanceof Float && ((Float) points).floatValue() != 0f) {
			// Points back to twips: 36.0 gives "\li720". Zero is left out.
			out.write("\\" + word + Math.round(((Float) points).floatValue() * 20));
		}
	}

	private void writeBorder(Constants.BorderType side, RTFReader.Border border) throws IOException {
		// The side words "\brdrt", "\brdrb", "\brdrl" and "\brdrr" come from the first letter of
		// the side's name. BOX has its own word.
		out.write(side == Constants.BorderType.BOX ? "\\box" : "\\brdr" + side.name().toLowerCase().charAt(0));
		switch (border.getStyle()) {
		case DOUBLE_THICKNESS: out.write("\\brdrth"); break;
		case SHADOWED: out.write("\\brdrsh"); break;
		case DOUBLE: out.write("\\brdrdb"); break;
		case DOTTED: out.write("\\brdrdot"); break;
		case DASHED: out.write("\\brdrdash"); break;
		case HAIRLINE: out.write("\\brdrhair"); break;
		default: out.write("\\brdrs");
		}
		out.write("\\brdrw" + border.getWidth() + "\\brsp" + border.getSpace());
		if (border.getColor() != null) {
			out.write("\\brdrcf" + colors.get(border.getColor()));
		}
	}

	/**
	 * A table row: its cell definitions, then each cell's text; merged cells are marked for the
	 * cell they are merged with (on the left, or above in the next row).
	 */
	private void writeRow(RTFReader.TableRow row, AttributeSet attributes, RTFReader.TableRow nextRow) throws IOException {
		List<RTFReader.Cell> cells = row.getCells();
		out.write("\\trowd");
		// cells.get(0) needs a row with cells, and getParagraphRow returns only such rows. The
		// first cell's header flag stands for the row, since RTFReader sets it per row.
		if (cells.get(0).isHeader()) {
			out.write("\\trhdr");
		}
		// Integer division. 3 cells get 3000 twips each, with edges at 3000, 6000 and 9000. 7
		// cells get 1285 each, so the last edge is 8995.
		int width = TABLE_WIDTH / cells.size();
		for (int i = 0; i < cells.size(); i++) {
			RTFReader.Cell cell = cells.get(i);
			if (cell.isColSpan()) {
				out.write("\\clmrg");
			} else if (i + 1 < cells.size() && cells.get(i + 1).isColSpan()) {
				out.write("\\clmgf");
			}
			if (cell.isRowSpan()) {
				out.write("\\clvmrg");
			} else if (nextRow != null && i < nextRow.getCells().size() && nextRow.getCells().get(i).isRowSpan()) {
				out.write("\\clvmgf");
			}
			out.write("\\cellx" + (width * (i + 1)));
		}
		out.write("\n\\pard\\intbl ");
		for (RTFReader.Cell cell : cells) {
			if (!cell.isEmpty()) {
				// A cell's end is the offset of its last character, so one is added for the
				// exclusive end. An empty cell writes only \cell.
				writeText(cell.getBegin(), cell.getEnd() + 1);
			}
			out.write("\\cell ");
		}
		out.write("\\row\n");
	}

	/**
	 * The text from start to end (excluded), a group per run; line ends as paragraph ends.
	 */
	private void writeText(int start, int end) throws IOException {
		int position = start;
		while (position < end) {
			// The run may begin before position and go past end, so it is cut to the range.
			Element run = ((javax.swing.text.StyledDocument) doc).getCharacterElement(position);
			int runEnd = Math.min(run.getEndOffset(), end);
			AttributeSet attributes = run.getAttributes();
			RTFImageInfo image = (RTFImageInfo) attributes.getAttribute("Image");
			if (image != null) {
				// The run's "#img#" text is not written; the picture takes its place.
				writePicture(image);
			} else {
				String text;
				try {
					text = doc.getText(position, runEnd - position);
				} catch (BadLocationException ex) {
					throw new IOException(ex);
				}
				String link = (String) attributes.getAttribute("Link");
				if (link != null) {
					// A link split over several runs becomes one field per run.
					out.write("{\\field{\\*\\fldinst HYPERLINK \"" + escape(link) + "\"}{\\fldrslt ");
				}
				out.write("{");
				writeCharacterAttributes(attributes);
				out.write(" ");
				// Escaping comes first so the inserted "\par " stays as it is. Line ends inside a
				// cell become paragraph ends there.
				out.write(escape(text).replace("\n", "\\par "));
				out.write("}");
				if (link != null) {
					out.write("}}");
				}
			}
			position = runEnd;
		}
	}

	private void writeCharacterAttributes(AttributeSet attributes) throws IOException {
		if (attributes.getAttribute(StyleConstants.FontFamily) != null) {
			out.write("\\f" + fonts.get(attributes.getAttribute(StyleConstants.FontFamily)));
		}
		if (attributes.getAttribute(StyleConstants.FontSize) != null) {
			// Half points: 12 pt gives "\fs24".
			out.write("\\fs" + StyleConstants.getFontSize(attributes) * 2);
		}
		if (StyleConstants.isBold(attributes)) {
			out.write("\\b");
		}
		if (StyleConstants.isItalic(attributes)) {
			out.write("\\i");
		}
		if (StyleConstants.isUnderline(attributes)) {
			out.write("\\ul");
		}
		if (StyleConstants.isStrikeThrough(attributes)) {
			out.write("\\strike");
		}
		// Subscript wins when both are set.
		if (StyleConstants.isSubscript(attributes)) {
			out.write("\\sub");
		} else if (StyleConstants.isSuperscript(attributes)) {
			out.write("\\super");
		}
		Color foreground = (Color) attributes.getAttribute(StyleConstants.Foreground);
		if (foreground != null) {
			out.write("\\cf" + colors.get(foreground));
		}
		Color background = (Color) attributes.getAttribute(StyleConstants.Background);
		if (background != null) {
			out.write("\\cb" + colors.get(background));
		}
	}

	/**
	 * A PNG or JPEG picture whose bytes are in the document; others are left out.
	 */
	private void writePicture(RTFImageInfo image) throws IOException {
		// Bytes are looked up by the MD5 key RTFReader stored.
		byte[] bytes = (byte[]) imagesMap.get(image.getMd5Hash());
		String blip = image.getImageFormat() == ImageFormats.ImageFormat.PNG ? "\\pngblip"
				: image.getImageFormat() == ImageFormats.ImageFormat.JPEG ? "\\jpegblip" : null;
		if (bytes == null || blip == null) {
			return;
		}
		out.write("{\\pict" + blip);
		if (image.getPicw() > 0) {
			out.write("\\picw" + image.getPicw() + "\\pich" + image.getPich());
		}
		out.write("\\picscalex" + image.getPicscalex() + "\\picscaley" + image.getPicscaley() + "\n");
		for (int i = 0; i < bytes.length; i++) {
			// The mask is needed because bytes are signed. -1 >> 4 stays -1, and & 0xF gives 15,
			// so 0xFF is written as "ff".
			out.write(Character.forDigit((bytes[i] >> 4) & 0xF, 16));
			out.write(Character.forDigit(bytes[i] & 0xF, 16));
			// A line end after every 64 bytes (128 hex digits); RTFReader ignores line ends in the
			// data.
			if (i % 64 == 63) {
				out.write('\n');
			}
		}
		out.write("}");
	}

	/**
	 * RTF special characters escaped, tabs as "\tab", characters beyond ASCII as "\\uN?".
	 */
	private static String escape(String text) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\\' || ch == '{' || ch == '}') {
				result.append('\\').append(ch);
			} else if (ch == '\t') {
				result.append("\\tab ");
			} else if (ch > 127) {
				result.append("\\u").append((int) (short) ch).append('?');
			} else {
				result.append(ch);
			}
		}
		return result.toString();
	}
}
