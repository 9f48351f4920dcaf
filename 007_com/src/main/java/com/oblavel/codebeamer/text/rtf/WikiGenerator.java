/*
 * Converts a Swing text Document, whose default root holds one element per paragraph, into wiki
 * markup written to a Writer. writeDocument first scans the element tree to number colours, fonts
 * and styles, matches the document's images against previously stored ones and uploads new images
 * as attachments, then walks the paragraphs in order. For each paragraph, handleParagraphEnd
 * closes the blocks of the previous one and turns the pending paragraph count into line breaks,
 * and writeParagraphElement opens tables, headings, lists, boxes and quotes before writing the
 * text through writeText, handlePureText and the styling and escaping helpers. writeRawString is
 * the single sink for all output and tracks the character position, consecutive line breaks and a
 * pending space. Conversion state such as the open row, list, heading, box and preformatted flag
 * lives in fields that writeDocument never resets, so each instance converts one document.
 */
package com.oblavel.codebeamer.text.rtf;

import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.utils.images.ImageFormats;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Besides writing markup, an instance records where headings start and end in the output and which
 * image links fall under each heading, for callers to read through the getters after writeDocument
 * returns.
 */
class WikiGenerator {

	public static final Logger logger = Logger.getLogger(WikiGenerator.class);

	/**
	 * Each distinct colour gets an index in order of first sight; the constructor reserves index 0
	 * for defaultColor, which is why colorCount starts at 1 there.
	 */
	private Dictionary<Color,Integer> colorTable = new Hashtable<Color,Integer>();
	private int colorCount = 0;

	/**
	 * Font families are numbered from 0 in order of first sight; elements without a family are
	 * counted under defaultFontFamily.
	 */
	private Dictionary<String,Integer> fontTable = new Hashtable<String,Integer>();
	private int fontCount = 0;

	/**
	 * Each Style met on an attribute resolve chain is numbered from 1 upward by tallyStyles;
	 * findStyleNumber maps a set to its number and findStyle maps a number back to its set.
	 */
	private Hashtable<AttributeSet, Integer> styleTable = new Hashtable<AttributeSet, Integer>();
	private int styleCount;

	private static final Integer zero = Integer.valueOf(0);

	private Writer writer;

	/**
	 * 0 means no heading is open; otherwise it holds the open heading level from 1 to 5 and
	 * suppresses list markers and text styling until finishHeading resets it.
	 */
	private int currentHeadingSize = 0;
	/**
	 * When set, handleNormalParagraphEnd ends a single paragraph with a plain newline instead of a
	 * forced break; it is cleared after each use.
	 */
	private boolean nextTimeSimpleLineBreak = false;
	/**
	 * Set by putForcedLineBreak and cleared by putSimpleLineBreak, so keywords that must start a
	 * line (comment, heading, list) first get a plain newline when the previous paragraph ended
	 * with a forced break.
	 */
	private boolean lastParagraphForcedLineBreak = false;

	/**
	 * Running attribute set describing what has been written so far; attrDiff keeps it in step
	 * with each element, and the bold, italic, subscript and superscript keywords are chosen from
	 * it.
	 */
	private MutableAttributeSet outputAttributes = new SimpleAttributeSet();

	private Segment workingSegment = new Segment();
	/**
	 * Filled by skipEmptyParagraths; writeParagraphElement and writeTextElement return at once for
	 * any element in this list.
	 */
	private ArrayList<Element> skippedElements = new ArrayList<Element>();

	/**
	 * Paragraph ends not yet turned into line breaks; incremented once per paragraph in
	 * writeDocument and once more for paragraphs with space below, and consumed by
	 * handleParagraphEnd.
	 */
	private int paragraphsCounter = 0;
	/**
	 * Set after a CSS style is closed; writeRawString then puts one space before the next output
	 * unless that output starts with punctuation or whitespace.
	 */
	private boolean pendingSpace = false;
	private boolean preFormattedText = false;
	private boolean commentLine = false;
	/**
	 * Updated by every writeRawString call; writeStringWithEscaping consults it when deciding
	 * whether a line-beginning keyword at the start of the text needs escaping.
	 */
	private boolean afterNewLineChar = false;
	private ListTable.List currentList = null;
	/**
	 * Replaced in writeDocument by the document's table row information, or by an empty instance
	 * when the document has none.
	 */
	private RTFReader.RowsInfo rowsInfo = new RTFReader.RowsInfo();
	private RTFReader.TableRow currentRow;
	/**
	 * Name of the CSS box block currently open, or null when no box is open.
	 */
	private String cssBox = null;
	private int quoteLevel = 0;
	/**
	 * True while a plugin start literal has been written but its end literal has not; the state
	 * carries over between handlePureText calls.
	 */
	private boolean writingPlugin;
	private RTFReader.Cell currentCell;
	/**
	 * Keyword that ended the text last written by writeStringWithEscaping; putKeyword writes a
	 * space before repeating that keyword, and any writeRawString call clears it.
	 */
	private WikiKeyword lastEscapedKeyword;

	public static final Color defaultColor = Color.black;
	public static final Color defaultBgColor = Color.white;
	public static final String defaultFontFamily = "Helvetica";

	/**
	 * Sentinel default passed to attrDiff so that removing an attribute can be told apart from a
	 * null result meaning no change.
	 */
	private static final Object MagicToken = new Object();
	
	/**
	 * writeRawString compares every string against this literal to count consecutive simple line
	 * breaks.
	 */
	private static final String LINE_BREAK_LITERAL = "\r\n";
	
	private static final String MESSAGE_UNSUPPORTED_FORMAT = "The format of the attached image '%s' is not supported. Please use jpeg, gif, png or bmp images instead.";

	//Images 
	private Hashtable<String, byte[]> imagesMap = new Hashtable<String, byte[]>();
	/**
	 * Image descriptions taken from the document; refreshImageStatusesAndLinks may append entries
	 * for images that were stored before but are no longer present.
	 */
	private ArrayList<RTFImageInfo> imageInfoList = new ArrayList<RTFImageInfo>();

	/**	Wiki document context. */
	private CodeBeamerWikiContext wikiContext;
	
	/**
	 * Number of simple line breaks written since the last other output; any other string written
	 * resets it to 0.
	 */
	private int newLinesWritten = 0;
	/**
	 * Count of characters written to the writer, including inserted spaces; heading start and end
	 * values are taken from it.
	 */
	private int position = 0;
	private List<HeadingPosition> headingsList = new ArrayList<WikiGenerator.HeadingPosition>();
	/**
	 * Heading currently open, or null; it moves to headingsList when the heading ends.
	 */
	private HeadingPosition headingPosition = null;
	/**
	 * Images met while a heading is open; their links are written after the heading ends, or at
	 * the end of the document.
	 */
	private List<RTFImageInfo> pendingImages = new ArrayList<RTFImageInfo>();

	/**
	 * Putting defaultColor at index 0 before any scan means examineElement never assigns black a
	 * new index.
	 */
	public WikiGenerator(Writer to, CodeBeamerWikiContext wikiContext) {
		colorTable.put(defaultColor, zero);
		colorCount = 1;
		writer = to;
		this.wikiContext = wikiContext;
	}

	/**
	 * The image steps run before any paragraph is written because writeText and putImageLink read
	 * each image's link, which refreshImageStatusesAndLinks and callImageHandlers set.
	 */
	public void writeDocument(Document doc) throws IOException {
		Element root = doc.getDefaultRootElement();
		// Must run before writing so that styleTable is filled; findStyleNumber returns only
		// styles numbered here.
		examineElement(root);

		// The document properties read here and below are optional; each missing one is replaced
		// by an empty collection.
		imagesMap = (Hashtable<String, byte[]>) doc.getProperty("ImagesBytes");
		if (imagesMap == null) {
			imagesMap = new Hashtable<String, byte[]>();
		}
			
		imageInfoList = (ArrayList<RTFImageInfo>) doc.getProperty("ImagesInfo");
		if (imageInfoList == null) {
			imageInfoList = new ArrayList<RTFImageInfo>();
		}

		//Images
		refreshImageStatusesAndLinks(doc);
		callImageHandlers();

		RTFReader.RowsInfo docRowsInfo = (RTFReader.RowsInfo) doc.getProperty("tableRowsInfo");
		if (docRowsInfo != null) {
			setRowsInfo(docRowsInfo);
		} else {
			setRowsInfo(new RTFReader.RowsInfo());
		}

		// Marks trailing empty paragraphs and zero-length elements so the loops below can ignore
		// them.
		skipEmptyParagraths(root, false);

		// Index of the last root child not skipped. For five children whose last two hold only
		// newlines it is 2; if every child is skipped it stays 0, and the first child is still
		// passed through, where writeParagraphElement returns at once.
		int lastElementNum = 0;
		int max = root.getElementCount();
		for (int i = 0; i < max; i++) {
			if (!skippedElements.contains(root.getElement(i))) {
				lastElementNum = i;
			}
		}
		
		for (int i = 0; i < lastElementNum + 1; i++) {
			// handleParagraphEnd runs before paragraph i is written, so it closes the previous
			// paragraph's blocks; the counter is raised after it, so when paragraph i+1 arrives
			// the count already includes paragraph i. Empty paragraphs are counted but not
			// written, except those that end a table cell, which still need their cell markup.
			boolean emptyParagraph = isEmptyParagraph(root.getElement(i));

			handleParagraphEnd(root.getElement(i));
			paragraphsCounter++;

			if (!emptyParagraph || (rowsInfo.getLastParagraphCell(root.getElement(i)) != null)) {
				writeParagraphElement(root.getElement(i));
			}
		}
		
		// A heading still open at the end of the document ends at the final output position.
		if(headingPosition != null) {
			headingPosition.setEnd(position);
			headingsList.add(headingPosition);
		}
		
		if (!pendingImages.isEmpty()) {
			putSimpleLineBreak();
			for (RTFImageInfo img : pendingImages) {
				putImageLink(img);
			}
			pendingImages.clear();
		}
		
		// Blocks still open after the last paragraph are closed here, each on a fresh line.
		if (preFormattedText) {
			putSimpleLineBreak();
			putKeyword(WikiKeyword.PREFORMATTED_END);
		}

		if (cssBox != null) {
			putSimpleLineBreak();
			putKeyword(WikiKeyword.CSS_STYLED);
		}
		
		if (currentRow != null) {
			putSimpleLineBreak();
			putSimpleLineBreak();
			writeRawString("}]");
		}
	}

	/**
	 * Images are grouped by MD5 hash: the first image with a given hash decides the link and later
	 * ones copy it. Status 0 images get a generated link and, when a wiki context exists, are
	 * uploaded; a successful upload replaces the link with the "!" form around the new id. Status
	 * 2 images are passed to onRemovedWikiAttacment, and other statuses keep the link
	 * refreshImageStatusesAndLinks gave them.
	 */
	private void callImageHandlers() {
		Hashtable<String, String> processedHashes = new Hashtable<String, String>();
		for (RTFImageInfo imgInfo : imageInfoList) {
			String hash = imgInfo.getMd5Hash();
			if (processedHashes.containsKey(hash)) {
				imgInfo.setOriginalLink(processedHashes.get(hash));
				continue;
			}

			switch (imgInfo.getStatus()) {
			case 0:
				imgInfo.generateLink();
				if (wikiContext != null) {
					ArtifactDto artifact = onNewWikiAttacment(imagesMap.get(imgInfo.getMd5Hash()), imgInfo);
					if (artifact != null && artifact.getId() != null) {
						imgInfo.setOriginalLink("!"+artifact.getId()+"!");
					} else {
						logger.error("Image uploading failed - new comment doesn't exists");
					}
				}
				break;
			case 2:
				onRemovedWikiAttacment(imgInfo);
				break;
			default:
				break;
			}

			// Recorded after handling, so a duplicate reuses even the generated link left in place
			// when the upload fails.
			processedHashes.put(imgInfo.getMd5Hash(), imgInfo.getOriginalLink());
		}
	}

	/**
	 * imagesMap must hold bytes for the image's hash, since their length is read before the try.
	 * Any failure of the DAO call is logged and turns the result into null, which
	 * callImageHandlers reports as a failed upload.
	 */
	private ArtifactDto onNewWikiAttacment(byte[] imageBytes, RTFImageInfo imgInfo) {
		ArtifactDto attachment = new ArtifactDto();
		attachment.setTypeId(13);
		attachment.setParent(wikiContext.getOwnerAsWikiPage());
		attachment.setDescription("Image added in Word");
		attachment.setDescriptionFormat("");
		attachment.setName(imgInfo.getFileName());
		attachment.setFileSize((long) imageBytes.length);
		attachment.setOwner(wikiContext.getUser());

		try {
			ArtifactDaoImpl.getInstance().create( attachment, BinaryStreamDtoHelper.createFromBytes(imageBytes));
		} catch (Exception ex) {
			logger.error(ex);
			attachment = null;
		}

		return attachment;
	}

	private void onRemovedWikiAttacment(RTFImageInfo imgInfo) {
	}

	private void setRowsInfo(RTFReader.RowsInfo rowsInfo) {
		this.rowsInfo = rowsInfo;
	}

	/**
	 * A null element and an element whose text is only newlines both count as empty, so "\n" is
	 * empty while " \n" is not. If the text cannot be read, the error is logged and the empty
	 * segment makes the paragraph count as empty.
	 */
	private boolean isEmptyParagraph(Element element) {
		if (element == null) {
			return true;
		}

		Segment segment = new Segment();

		try {
			element.getDocument().getText(element.getStartOffset(), element.getEndOffset() - element.getStartOffset(),
					segment);
		} catch (BadLocationException e) {
			logger.error(e.getStackTrace());
		}

		String str = segment.toString().replace("\n", "");
		return str.length() == 0;
	}

	/**
	 * Walks the children from last to first; the null check lets the loop start at the count
	 * itself. Zero-length elements are always skipped, while newline-only ones are skipped only
	 * until the first element with text is found. For paragraphs "a\n", "\n", "b\n", "\n" only the
	 * last is skipped; the inner "\n" is kept. Children of elements with text are scanned with
	 * foundLast already true.
	 */
	private void skipEmptyParagraths(Element parentElement, boolean lastParagraphFound) {
		boolean foundLast = lastParagraphFound;
		
		int max = parentElement.getElementCount();

		for (int idx = max; idx >= 0; idx--) {
			Element el = parentElement.getElement(idx);

			if (el != null) {
				int startOffset = el.getStartOffset();
				int endOffset = el.getEndOffset();
				int elLength = endOffset - startOffset;

				Segment text = new Segment();
				Document doc = el.getDocument();
				try {
					doc.getText(startOffset, elLength, text);
					String s = text.toString();
					
					if (s.length() == 0 || (s.replace("\n", "").length() == 0 && !foundLast)) {
						skippedElements.add(el);
					} else {
						foundLast = true;
						skipEmptyParagraths(el, foundLast);
					}
				} catch (BadLocationException ble) {
					throw new RuntimeException(ble);
				}
			}
		}
	}

	/**
	 * Recursive pass over the whole tree; it only fills the colour, font and style tables and
	 * writes nothing.
	 */
	private void examineElement(Element el) {
		AttributeSet a = el.getAttributes();
		tallyStyles(a);

		if (a != null) {
			Color foregroundColor = StyleConstants.getForeground(a);
			if (foregroundColor != null && colorTable.get(foregroundColor) == null) {
				colorTable.put(foregroundColor, colorCount);
				colorCount++;
			}

			Color backgroundColor = (Color) a.getAttribute(StyleConstants.Background);
			if (backgroundColor != null && colorTable.get(backgroundColor) == null) {
				colorTable.put(backgroundColor, colorCount);
				colorCount++;
			}

			String fontName = StyleConstants.getFontFamily(a);
			if (fontName == null) {
				// Because of this default, every element with attributes adds a font entry, either
				// its own family or the default one.
				fontName = defaultFontFamily; // use default font name instead
			}

			if (fontName != null && fontTable.get(fontName) == null) {
				fontTable.put(fontName, fontCount);
				fontCount++;
			}
		}

		int el_count = el.getElementCount();
		for (int el_idx = 0; el_idx < el_count; el_idx++) { // traverse sub elements
			Element sub_el = el.getElement(el_idx);
			examineElement(sub_el); // inspect for styles
		}
	}

	/**
	 * Follows the resolve-parent chain so that parent styles also get numbers; the first unseen
	 * Style gets 1, the next 2, and so on.
	 */
	private void tallyStyles(AttributeSet a) {
		while (a != null) {
			if (a instanceof Style) {
				Integer aNum = styleTable.get(a);
				if (aNum == null) {
					styleCount++;
					aNum = Integer.valueOf(styleCount);
					styleTable.put(a, aNum);
				}
			}
			a = a.getResolveParent();
		}
	}

	/**
	 * Returns the number of the nearest numbered Style in the resolve chain whose "style:type"
	 * attribute equals the domain; a null domain accepts any numbered style. Null means no such
	 * style.
	 */
	private Integer findStyleNumber(AttributeSet a, String domain) {
		while (a != null) {
			if (a instanceof Style) {
				Integer aNum = styleTable.get(a);
				if (aNum != null) {
					if (domain == null || domain.equals(a.getAttribute("style:type"))) {
						return aNum;
					}
				}
			}
			a = a.getResolveParent();
		}
		return null;
	}

	/**
	 * Brings oldAttrs in line with newAttrs for one key and reports the change: null when nothing
	 * changed, dfl when the key was removed (or null if the old value already equalled dfl),
	 * otherwise the new value. For example, old bold true and new bold absent removes bold and
	 * returns MagicToken.
	 */
	private Object attrDiff(MutableAttributeSet oldAttrs, AttributeSet newAttrs, Object key, Object dfl) {
		Object oldValue = oldAttrs.getAttribute(key);
		Object newValue = newAttrs.getAttribute(key);

		if (newValue == oldValue) {
			return null;
		}
		if (newValue == null) {
			oldAttrs.removeAttribute(key);
			if (dfl != null && dfl.equals(oldValue)) {
				return null;
			}
			return dfl;
		}
		if (oldValue != null) {
			if (equalArraysOK(oldValue, newValue)) {
				return null;
			}
		}
		oldAttrs.addAttribute(key, newValue);
		return newValue;
	}

	/**
	 * Equal by identity or equals; two object arrays are also equal when they have the same length
	 * and each pair of elements is equal under this same rule, checked recursively.
	 */
	private boolean equalArraysOK(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		if (a.equals(b)) {
			return true;
		}
		boolean aArr = a.getClass().isArray();
		boolean bArr = b.getClass().isArray();
		if (aArr && bArr) {
			Object[] aa = (Object[]) a;
			Object[] ab = (Object[]) b;
			if (aa.length != ab.length) {
				return false;
			}
			for (int i = 0, l = aa.length; i < l; i++) {
				if (!equalArraysOK(aa[i], ab[i])) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * The effect of this method is the update attrDiff makes to currentAttributes; the sentinel
	 * returned for a removed attribute is mapped to null in the local variable only.
	 */
	private void checkControlWord(MutableAttributeSet currentAttributes, AttributeSet newAttributes,
			RTFAttribute word) {
		Object parm = attrDiff(currentAttributes, newAttributes, word.swingName(), MagicToken);
		if (parm != null) {
			if (parm == MagicToken) {
				parm = null;
			}
		}
	}

	/**
	 * Updates the current attribute set with the control words of the given domain.
	 * 
	 * @param currentAttributes
	 *            the current state of the attribute set
	 * @param newAttributes
	 *            the new set of attributes to check
	 * @param words
	 *            the set of possible control words to check
	 * @param domain
	 *            the type property of the control words to consider
	 * @see AttributeSet
	 */
	private void checkControlWords(MutableAttributeSet currentAttributes, AttributeSet newAttributes,
			RTFAttribute[] words, int domain) {
		// Callers pass domain 1 for paragraph words and domain 0 for character words.
		int wordCount = words.length;
		for (int wordIndex = 0; wordIndex < wordCount; wordIndex++) {
			RTFAttribute attr = words[wordIndex];
			if (attr.domain() == domain) {
				checkControlWord(currentAttributes, newAttributes, attr);
			}
		}
	}

	/**
	 * Style number, tabs and list are compared by identity. A change of style or of tabs first
	 * resets all paragraph attributes, and leaving a list resets them too, before the new style
	 * number is recorded and the paragraph control words are compared.
	 */
	private void updateParagraphAttributes(MutableAttributeSet current, AttributeSet newAttributes,
			boolean emitStyleChanges) {
		// paragraph styles are special cased by this driver
		Object oldStyle;
		Object newStyle;
		if (emitStyleChanges) {
			oldStyle = current.getAttribute("paragraphStyle");
			newStyle = findStyleNumber(newAttributes, "paragraph");
			if (oldStyle != newStyle) {
				// reset the paragraph attributes before changing to the new style
				if (oldStyle != null) {
					resetParagraphAttributes(current);
					oldStyle = null;
				}
			}
		} else {
			oldStyle = null;
			newStyle = null;
		}

		// paragraph tabs are special cased by this driver
		Object oldTabs = current.getAttribute("tabs");
		Object newTabs = newAttributes.getAttribute("tabs");
		if (oldTabs != newTabs) {
			// Reset paragraph attributes before changing to the new tab style for
			// the paragraph.
			if (oldTabs != null) {
				resetParagraphAttributes(current);
				oldTabs = null;
				oldStyle = null;
			}
		}

		// lists are special cased by this driver
		Object oldList = current.getAttribute("list");
		Object newList = newAttributes.getAttribute("list");
		if (oldList != newList) {
			// Reset paragraph attributes before changing to the new list state
			// for the paragraph.
			if (newList != null) {
				current.addAttribute("list", newList);
			} else if (oldList != null) {
				resetParagraphAttributes(current);
				current.removeAttribute("list");
				oldStyle = null;
			}
		}

		// Perform the style change.
		if (oldStyle != newStyle) {
			if (newStyle != null) {
				current.addAttribute("paragraphStyle", newStyle);
			}
		}

		// Iterate through the paragraph control words and update their values.
		checkControlWords(current, newAttributes, RTFAttributes.attributes, 1);
	}

	/**
	 * Entering the first table row opens the table markup followed by two newlines; moving to
	 * another row adds one newline. Both clear currentCell so the next text starts from a new
	 * cell.
	 */
	private void writeParagraphElement(Element el) throws IOException {
		if (skippedElements.contains(el)) {
			return;
		}

		RTFReader.TableRow newRow = rowsInfo.getParagraphRow(el);
		if (currentRow == null && newRow != null) {
			writeRawString("[{Table");
			putSimpleLineBreak();
			putSimpleLineBreak();
			currentCell = null;
		} else if (currentRow != null && currentRow != newRow && newRow != null) {
			putSimpleLineBreak();
			currentCell = null;
		}

		currentRow = newRow;

		updateParagraphAttributes(outputAttributes, el.getAttributes(), true);

		// Headings, lists, boxes, quotes and comments are not opened for paragraphs inside table
		// rows.
		if (currentRow == null) {
			checkParagraphStyle(el.getAttributes());
		}
		int sub_count = el.getElementCount();
		for (int idx = 0; idx < sub_count; idx++) {
			// traverse sub elements
			writeTextElement(el.getElement(idx), idx == 0);
		}

		// Need to emit newline for the paragraph if it's not the last paragraph in the row.
		if (!rowsInfo.lastParagraphInRow(el) && rowsInfo.getLastParagraphCell(el) != null) {
			// An empty paragraph inside a cell gets a space before its forced break.
			if (isEmptyParagraph(el)) {
				writeRawString(" ");
			}
			putForcedLineBreak();
		}

		// A positive space below outside preformatted text, tables and lists counts as one more
		// paragraph end, so the next handleParagraphEnd sees 2 and writes a blank line instead of
		// one break.
		Float spaceAfter = (Float) outputAttributes.getAttribute(StyleConstants.SpaceBelow);
		el.getAttributes().getAttribute(StyleConstants.SpaceBelow);
		if (spaceAfter != null && spaceAfter > 0 && !preFormattedText && currentRow == null && currentList == null) {
			paragraphsCounter++;
		}
	}

	/**
	 * Opens the blocks the paragraph's attributes call for, in a fixed order: preformatted,
	 * comment, CSS box, heading, quote, then list. Headings and lists are not opened inside
	 * preformatted text, and a list marker is not written while a heading is open.
	 */
	private void checkParagraphStyle(AttributeSet attrs) throws IOException {
		Integer styleNum = (Integer) outputAttributes.getAttribute("paragraphStyle");
		AttributeSet currentStyle = findStyle(styleNum);

		ParagraphAttributes paragraphBorder = new ParagraphAttributes(attrs);

		if (isPreFormatted(attrs) && !preFormattedText) {
			preFormattedText = true;
			putKeyword(WikiKeyword.PREFORMATTED_START);
			putSimpleLineBreak();
		}

		if (paragraphBorder.isCommentParagraph()) {
			commentLine = true;
			if (lastParagraphForcedLineBreak) {
				putSimpleLineBreak();
			}
			putKeyword(WikiKeyword.COMMENT);
		}

		String boxName = paragraphBorder.getBoxStyleName();
		if (boxName != null && cssBox == null) {
			cssBox = boxName;
			putKeyword(WikiKeyword.CSS_STYLED);
			writeRawString(boxName);
			putSimpleLineBreak();
		}

		if (!preFormattedText) {
			int headingSize;
			// A new heading is started only when none is open; headingStarted runs before the
			// keyword is written, so the recorded start is the position of the heading markup.
			if (currentHeadingSize == 0) {
				headingSize = checkHeadingSize(currentStyle);
				if (headingSize != 0) {
					currentHeadingSize = headingSize;
					headingStarted(headingSize);
					if (lastParagraphForcedLineBreak) {
						putSimpleLineBreak();
					}
					
					if (headingSize == 1) {
						putKeyword(WikiKeyword.HEADING1);
					} else if (headingSize == 2) {
						putKeyword(WikiKeyword.HEADING2);
					} else if (headingSize == 3) {
						putKeyword(WikiKeyword.HEADING3);
					} else if (headingSize == 4) {
						putKeyword(WikiKeyword.HEADING4);
					} else if (headingSize == 5) {
						putKeyword(WikiKeyword.HEADING5);
					}
				}
			}

			// The quote keyword is repeated once per level on every quoted paragraph.
			int newQuoteLevel = paragraphBorder.getQuoteLevel();
			if (newQuoteLevel > 0) {
				quoteLevel = newQuoteLevel;
				putKeyword(WikiKeyword.QUOTE, quoteLevel);
			}
			
			ListTable.List list = (ListTable.List) outputAttributes.getAttribute("list");
			Integer ilvl = (Integer) outputAttributes.getAttribute(Constants.ListLevel);
			// The list level starts at 0 and defaults to 0 when absent, so level 1 writes two list
			// markers.
			if (list != null && currentHeadingSize == 0) {
				if (ilvl == null) {
					ilvl = zero;
				}

				if (lastParagraphForcedLineBreak) {
					putSimpleLineBreak();
				}
				if (list.isNumbered()) {

					putKeyword(WikiKeyword.NUMBERED_LIST, ilvl + 1);	
				} else {
					
					putKeyword(WikiKeyword.BULLETED_LIST, ilvl + 1);	
				}

				currentList = list;
			}
		}

	}

	/**
	 * Holds a heading's start and end as output character positions and its level from 1 to 5;
	 * imageHashes collects the images whose links are written while this is the newest finished
	 * heading.
	 */
	public static class HeadingPosition {
		private int start;
		private int end;
		private int size;

		private List<RTFImageInfo> imageHashes = new ArrayList<RTFImageInfo>();

		public HeadingPosition() {};
		
		public int getStart() {
			return start;
		}

		public void setStart(int start) {
			this.start = start;
		}

		public int getEnd() {
			return end;
		}

		public void setEnd(int end) {
			this.end = end;
		}

		public int getSize() {
			return size;
		}

		public void setSize(int size) {
			this.size = size;
		}

		public List<RTFImageInfo> getImageHashes() {
			return imageHashes;
		};
	}

	/**
	 * Only the start is recorded here; headingEnded or writeDocument fills in the end.
	 */
	private void headingStarted(int headingSize) {
		headingPosition = new HeadingPosition();
		headingPosition.setStart(position);
		headingPosition.setSize(headingSize);

	}

	/**
	 * A call with no open heading does nothing.
	 */
	private void headingEnded() {
		if(headingPosition == null)
			return;

		headingPosition.setEnd(position);
		headingsList.add(headingPosition);
		headingPosition = null;
	}
	
	/**
	 * A paragraph is preformatted when its style name is "Preformatted block" or when all four
	 * borders are dotted with one shared colour.
	 */
	public static boolean isPreFormatted(AttributeSet style) {
		return hasPreFormattedStyle(style) || new ParagraphAttributes(style).hasDottedBox();
	}
	
	private static boolean hasPreFormattedStyle(AttributeSet style) {
		if (style == null)
			return false;
		
		String styleName=(String)style.getAttribute(StyleConstants.NameAttribute);
		if (styleName != null && styleName.equals("Preformatted block")) {
			return true;
		}
		
		return false;
	} 

	/**
	 * Returns the heading level (1-5) of the given style, based on its name starting with one
	 * of the heading style aliases, or 0 if it is not a heading.
	 */
	private int checkHeadingSize(AttributeSet currentStyle) {
		// The style name is lowercased and matched against each alias as a prefix; only the first
		// character after trimming is parsed. With an alias a, "a 3" gives 3, "a 12" gives 1, "a
		// 7" gives 0 and "a x" gives 0 through the NumberFormatException.
		String styleName;
		int headingSize = 0;
		
		styleName = (String)currentStyle.getAttribute(StyleConstants.NameAttribute);
		if (styleName == null)
			return 0;
		styleName = styleName.toLowerCase();
		
		for(String headingAlias : RTFReader.HEADING_STYLE_ALIASES) {
			if(styleName.startsWith(headingAlias)) {
				String headingSizeStr = styleName.substring(headingAlias.length()).trim();
				if(headingSizeStr.length() > 1)
					headingSizeStr=headingSizeStr.substring(0,1);
				
				try {
					headingSize = Integer.parseInt(headingSizeStr);
					
					if(headingSize < 1 || headingSize > 5)
						headingSize = 0;
					
					return headingSize;
				} catch (NumberFormatException nfe) {
					return 0;
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Find the style associated with the given style number.
	 */
	private AttributeSet findStyle(Integer styleNum) {
		// Linear search over styleTable; when no entry matches, an empty set is returned, so
		// callers such as checkHeadingSize never get null.
		for (AttributeSet attr : styleTable.keySet()) {
			if (styleTable.get(attr) == styleNum) {
				return attr;
			}
		}
		return new SimpleAttributeSet();
	}

	/**
	 * Runs before each paragraph is written: it closes blocks the next paragraph does not continue
	 * and turns the paragraphsCounter count of paragraph ends into line breaks. Many branches
	 * return early; those that continue usually leave the counter at 0 for the next call.
	 */
	private void handleParagraphEnd(Element nextParagraph) throws IOException {
		if (!preFormattedText && isPreFormatted(nextParagraph.getAttributes())) {
			// nothing;
		} else if (!isPreFormatted(nextParagraph.getAttributes()) && preFormattedText) {
			preFormattedText = false;
			putSimpleLineBreak();
			putKeyword(WikiKeyword.PREFORMATTED_END);
			
			if(newLinesWritten == 0)
				putSimpleLineBreak();
			
			// One pending paragraph end is consumed by the break already written, and a single
			// remaining one becomes a newline.
			if (paragraphsCounter > 0) {
				paragraphsCounter--;
			}
			
			if (paragraphsCounter == 1) {
				putSimpleLineBreak();
				paragraphsCounter = 0;
			}
		}

		ParagraphAttributes paragraphBorder = new ParagraphAttributes(nextParagraph.getAttributes());
		String nextBox = paragraphBorder.getBoxStyleName();
		
		// An open CSS box closes when the next paragraph has no box or a differently named one.
		if (cssBox != null && (nextBox == null || !nextBox.equals(cssBox))) {
			cssBox = null;
			putSimpleLineBreak();
			putKeyword(WikiKeyword.CSS_STYLED);
			
			if(paragraphsCounter == 1) {
				putSimpleLineBreak();
				paragraphsCounter = 0;
			}
		}

		// Empty paragraphs leave the counter growing, so their breaks are written at the next
		// non-empty paragraph. For "a", "", "b" the counter reaches 2 when "b" arrives.
		if (isEmptyParagraph(nextParagraph)) {
			return;
		}
		
		// A counter of 0 means nothing has been written yet that needs ending.
		if (paragraphsCounter == 0) {
			return;
		}

		if (commentLine) {
			commentLine = false;
			putSimpleLineBreak();
			return;
		}
		
		if (!commentLine && paragraphBorder.isCommentParagraph()) {
			putSimpleLineBreak();
			return;
		}

		// Inside preformatted text each pending paragraph end becomes one plain newline.
		if (preFormattedText && isPreFormatted(nextParagraph.getAttributes())) {
			for (int i=0; i < paragraphsCounter; i++) {
				putSimpleLineBreak();
			}
			
			paragraphsCounter=0;
		}
		
		// Inside a plugin each pending paragraph end also becomes one newline, so the plugin body
		// keeps its lines.
		if (writingPlugin) {
			while (paragraphsCounter > 0) {
				putSimpleLineBreak();
				paragraphsCounter--;
			}
		}

		// && binds tighter than ||: the first branch covers a next paragraph that ends a cell of
		// the same table, and also any case with no row open. Only a row that is open while the
		// next paragraph is outside that table reaches the else branch, which closes the table.
		if (rowsInfo.getLastParagraphCell(nextParagraph) != null && nextParagraphSameTable(nextParagraph) || currentRow == null) {
			// Cells of the same table bring their own markup, so pending paragraph ends between
			// them are dropped.
			if (rowsInfo.getLastParagraphCell(nextParagraph) != null && currentRow != null) {
				paragraphsCounter = 0;
				return;
			}
		} else {
			putSimpleLineBreak();
			putSimpleLineBreak();
			writeRawString("}]");

			if (paragraphsCounter <= 1) {
				putSimpleLineBreak();
				paragraphsCounter = 0;
			} else {
				handleNormalParagraphEnd(nextParagraph);
			}

			currentRow = null;
		}

		// A following paragraph with the same heading style continues the heading after a forced
		// break; otherwise the heading ends and its pending images are written.
		if (currentHeadingSize > 0) {
			if (hasSameHeading(nextParagraph)) {
				putForcedLineBreak();
			} else {
				finishHeading();
			}

			paragraphsCounter = 0;
			nextTimeSimpleLineBreak = false;
		}

		// While the list continues further down, the same list ends the paragraph with a newline;
		// a different paragraph in between turns each pending end into a forced break. When the
		// list does not continue, the list is closed and the next end uses a plain newline.
		if (currentList != null) {
			if (documentHasMoreListElements(nextParagraph)) {
				if (hasSameList(nextParagraph)) {
					putSimpleLineBreak();
					paragraphsCounter--;
				} else {
					while (paragraphsCounter > 0) {
						putForcedLineBreak();
						paragraphsCounter--;
					}
				}
			} else {
				currentList = null;
				nextTimeSimpleLineBreak = true;
			}

			handleNormalParagraphEnd(nextParagraph);
		}

		// Before a new CSS box, a single pending end becomes a newline; more ends are handled as
		// normal paragraph ends.
		if (cssBox == null && nextBox != null) {
			if (paragraphsCounter > 0 && paragraphsCounter <= 1) {
				putSimpleLineBreak();
				paragraphsCounter = 0;
			} else {
				handleNormalParagraphEnd(nextParagraph);
			}
		}

		// A table starting after ordinary text needs to begin on a fresh line.
		if (rowsInfo.getLastParagraphCell(nextParagraph) != null && currentRow == null) {
			if(newLinesWritten == 0 )
				putSimpleLineBreak();
			paragraphsCounter = 0;
			return;
		}

		if (!preFormattedText && isPreFormatted(nextParagraph.getAttributes())) {
			nextTimeSimpleLineBreak = true;
		}

		// A list starting after non-list text is separated with plain newlines, so its marker
		// starts a line.
		if (currentList == null && nextParagraph.getAttributes().getAttribute("list") != null) {
			nextTimeSimpleLineBreak = true;
			handleNormalParagraphEnd(nextParagraph);
			return;
		}
		
		// Quoted paragraphs, and the paragraph before the first quote, end with one plain newline.
		if (quoteLevel > 0 || (quoteLevel == 0 && paragraphBorder.getQuoteLevel() > 0)) {
			putSimpleLineBreak();
			return;
		}

		handleNormalParagraphEnd(nextParagraph);
		newLinesWritten = 0;
	}

	/**
	 * Pending images are written after the closing newline and after the heading joins
	 * headingsList, so putImageLink records them under this heading.
	 */
	private void finishHeading() throws IOException {
		putSimpleLineBreak();
		currentHeadingSize = 0;
		headingEnded();
		for (RTFImageInfo img : pendingImages) {
			putImageLink(img);
		}
		pendingImages.clear();
	}

	/**
	 * True only when both rows exist and belong to the same table index.
	 */
	private boolean nextParagraphSameTable(Element nextParagraph) {
		RTFReader.TableRow nextRow = rowsInfo.getParagraphRow(nextParagraph);

		if (nextRow != null && currentRow != null) {
			if (rowsInfo.getTableIndex(currentRow) == rowsInfo.getTableIndex(nextRow)) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * One pending end becomes a plain newline when flagged, when the next paragraph starts with
	 * ';', or when an odd number of plain newlines was just written; otherwise it becomes a forced
	 * break. More ends give paragraphsCounter / 2 pairs of newlines, so 3 gives one pair and 4
	 * gives two pairs.
	 */
	private void handleNormalParagraphEnd(Element nextParagraph) throws IOException {
		if (paragraphsCounter == 1) {
			// put line break
			if (nextTimeSimpleLineBreak || startsWithSemicolon(nextParagraph) || newLinesWritten % 2 == 1) {
				putSimpleLineBreak();
			} else {
				putForcedLineBreak();	
			}
		} else if (paragraphsCounter > 1) {
			for (int i = 0; i < paragraphsCounter / 2; i++) {
				putSimpleLineBreak();
				putSimpleLineBreak();
			}
		}
		paragraphsCounter = 0;
		nextTimeSimpleLineBreak = false;
	}

	/**
	 * Reads only the first character of the paragraph; a read error is logged and counts as no
	 * semicolon.
	 */
	private boolean startsWithSemicolon(Element nextParagraph) {
		if (nextParagraph == null) {
			return false;
		}
		String par = null;
		Document doc = nextParagraph.getDocument();
		try {
			par = doc.getText(nextParagraph.getStartOffset(), 1);
		} catch (BadLocationException e) {
			logger.warn(e.getMessage(), e);
		}

		if (par != null && par.length() > 0 && par.startsWith(";")) {
			return true;
		}

		return false;
	}

	/**
	 * Scans forward from the next paragraph: a heading or a different list ends the search with
	 * false, the current list gives true. Paragraphs outside any list are passed over for a
	 * numbered list but stop a bulleted one, so numbered, plain, numbered keeps one numbered list.
	 */
	private boolean documentHasMoreListElements(Element nextParagraph) {
		if (currentList == null) {
			return false;
		}

		Document doc = nextParagraph.getDocument();
		Element root = doc.getDefaultRootElement();

		int nextParagraphPosition = root.getElementIndex(nextParagraph.getStartOffset());

		int max = root.getElementCount();

		for (int i = nextParagraphPosition; i < max; i++) {
			ListTable.List list = (ListTable.List) root.getElement(i).getAttributes().getAttribute("list");
			
			if (checkHeadingSize(root.getElement(i).getAttributes()) > 0) {
				return false;
			}

			if (list != null && list == currentList) {
				return true;
			}

			if (list != null && list != currentList) {
				return false;
			}

			if (list == null) {
				if (currentList.isNumbered()) {
					continue;
				}

				return false;
			}
		}

		return false;
	}

	/**
	 * A heading paragraph never continues a list, even if it carries the same list attribute.
	 */
	private boolean hasSameList(Element paragraph) {
		if (paragraph == null) {
			return false;
		}

		if (currentList == null) {
			return false;
		}

		if (checkHeadingSize(paragraph.getAttributes()) > 0) {
			return false;
		}

		ListTable.List nextList = (ListTable.List) paragraph.getAttributes().getAttribute("list");

		return nextList == currentList;
	}

	/**
	 * Empty paragraphs and those with "pard" set to true end the heading. With no recorded style,
	 * or an unchanged style number, the heading continues; otherwise it continues only if the new
	 * style has the same heading level.
	 */
	private boolean hasSameHeading(Element paragraph) {
		if (isEmptyParagraph(paragraph) || paragraph.getAttributes().containsAttribute("pard", Boolean.TRUE)) {
			return false;
		}

		Object oldStyleNumber = outputAttributes.getAttribute("paragraphStyle");
		Object newStyleNumber = findStyleNumber(paragraph.getAttributes(), "paragraph");

		if (oldStyleNumber != newStyleNumber && oldStyleNumber != null) {
			AttributeSet nextStyle = paragraph.getAttributes();
			return checkHeadingSize(nextStyle) == this.currentHeadingSize;
		}
		return true;
	}

	private void putSimpleLineBreak() throws IOException {
		writeRawString(LINE_BREAK_LITERAL);
		lastParagraphForcedLineBreak = false;
		newLinesWritten++;
	}

	private void putForcedLineBreak() throws IOException {
		// A forced break is two backslashes and keeps the text on the same logical line, unlike
		// the plain newline.
		writeRawString("\\\\");
		lastParagraphForcedLineBreak = true;
	}

	/**
	 * Alignment is set to 0 and every paragraph-domain word gets its default; the style number and
	 * tabs are removed here because no RTFAttribute resets them.
	 */
	private void resetParagraphAttributes(MutableAttributeSet currentAttributes) {
		currentAttributes.addAttribute(StyleConstants.Alignment, zero);
		int wordCount = RTFAttributes.attributes.length;
		for (int wordIndex = 0; wordIndex < wordCount; wordIndex++) {
			RTFAttribute attr = RTFAttributes.attributes[wordIndex];
			if (attr.domain() == 1) {
				attr.setDefault(currentAttributes);
			}
		}
		// these properties are not handled by the RTFAttribute implementations
		currentAttributes.removeAttribute("paragraphStyle");
		currentAttributes.removeAttribute("tabs");
	}

	private void updateCharacterAttributes(MutableAttributeSet current, AttributeSet newAttributes,
			boolean updateStyleChanges) {
		// A change of character style resets all character attributes before the new style number
		// is stored or removed, so attributes of the old style do not carry over.
		if (updateStyleChanges) {
			Object oldStyle = current.getAttribute("characterStyle");
			Object newStyle = findStyleNumber(newAttributes, "character");
			if (oldStyle != newStyle) {
				if (oldStyle != null) {
					resetCharacterAttributes(current);
				}
				if (newStyle != null) {
					current.addAttribute("characterStyle", newStyle);
				} else {
					current.removeAttribute("characterStyle");
				}
			}
		}

		checkControlWords(current, newAttributes, RTFAttributes.attributes, 0);
	}

	private void resetCharacterAttributes(MutableAttributeSet currentAttributes) {
		int wordCount = RTFAttributes.attributes.length;
		for (int wordIndex = 0; wordIndex < wordCount; wordIndex++) {
			RTFAttribute attr = RTFAttributes.attributes[wordIndex];
			if (attr.domain() == 0) {
				attr.setDefault(currentAttributes);
			}
		}

		// we have to specially handle foreground, background and font-size.
		StyleConstants.setFontFamily(currentAttributes, defaultFontFamily);
		currentAttributes.removeAttribute(StyleConstants.FontSize);

		currentAttributes.removeAttribute(StyleConstants.Background);
		currentAttributes.removeAttribute(StyleConstants.Foreground);
		currentAttributes.removeAttribute(StyleConstants.LineSpacing);

		// character styles are specially handled by this driver.
		currentAttributes.removeAttribute("characterStyle");
	}

	/**
	 * Leaf text is read into the shared workingSegment; only the first child of a paragraph is
	 * written with left trimming, and nested children never are.
	 */
	private void writeTextElement(Element el, boolean firstParagraphElement) throws IOException {
		if (skippedElements.contains(el)) {
			return;
		}

		updateCharacterAttributes(outputAttributes, el.getAttributes(), true);

		if (el.isLeaf()) {
			try {
				el.getDocument().getText(el.getStartOffset(), el.getEndOffset() - el.getStartOffset(), workingSegment);
			} catch (BadLocationException ble) {
				throw new RuntimeException(ble);
			}
			writeText(workingSegment, el.getAttributes(), firstParagraphElement);
		} else {
			int sub_count = el.getElementCount();
			for (int idx = 0; idx < sub_count; idx++) {
				// traverse sub elements
				writeTextElement(el.getElement(idx), false);
			}
		}
	}

	/**
	 * Links and images are written whole and return early. Other text is copied character by
	 * character into a buffer that is flushed at each cell start and after the last character;
	 * newlines are dropped, and leading spaces are trimmed outside preformatted text and tables.
	 */
	private void writeText(Segment s, AttributeSet attributeSet, boolean trimLeft) throws IOException {
		Hashtable<Integer, ArrayList<RTFReader.Cell>> cellPositionsMap = rowsInfo.getCellBeginPositionsMap();
		String segmentStr = s.toString();
		StringBuilder sb = new StringBuilder();

		String linkValue = (String) attributeSet.getAttribute("Link");
		if (linkValue != null && linkValue.length() > 0) {
			putLink(linkValue, s, cellPositionsMap);
			return;
		}

		// The image - write its link; inside a heading it is written after the heading ends.
		RTFImageInfo imgInfo = (RTFImageInfo) attributeSet.getAttribute("Image");
		if (imgInfo != null) {
			if (imgInfo.getOriginalLink() != null) {
				RTFReader.Cell cell = null;
				// Cell starts queued at the image's offset are written before the image link, but
				// only for images that have a link.
				while ( (cell = getNextCellForOffset(cellPositionsMap, s.offset)) != null) {
					writeCellMarkup(cell);
				}
			}

			if(currentHeadingSize != 0) {
				pendingImages.add(imgInfo);
			} else {
				putImageLink(imgInfo);
			}
			
			return;
		}

		int segmentLen = segmentStr.length();

		// The loop runs one step past the end so the last buffer is flushed with the current
		// attributes.
		for (int i = 0; i <= segmentLen; i++) {
			RTFReader.Cell cell = null;

			if (i == segmentLen) {
				handleBuffer(currentCell, sb, attributeSet);
				sb = new StringBuilder();
			} else if ((cell = getNextCellForOffset(cellPositionsMap, i + s.getBeginIndex())) != null) {
				// New cell here, write
				handleBuffer(currentCell, sb, attributeSet);
				sb = new StringBuilder();

				currentCell = cell;
				writeCellMarkup(cell);
				char nextCh = segmentStr.charAt(i);
				// '<' and '^' right after cell markup would be read as span markers, which
				// writeCellMarkup itself writes, so a space is put in front.
				if (nextCh == '<' || nextCh == '^') {
					sb.append(" ");
				}
				// We need to reprocess the character
				i--;
			} else if (segmentStr.charAt(i) == '\n') {
				// ignore the new line char

			} else {
				// If we are at the beginning of the line, and found space, ignore it.
				// Table cells are exception
				if (!(trimLeft && sb.length() == 0 && segmentStr.charAt(i) == ' ' && !preFormattedText && currentRow == null)) {
					sb.append(segmentStr.charAt(i));
				}
			}
		}
	}

	/**
	 * Cell starts queued at the link's offset are written first; the link text is written raw,
	 * without escaping or styling.
	 */
	private void putLink(String linkValue, Segment s, Hashtable<Integer, ArrayList<RTFReader.Cell>> cellPositionsMap) throws IOException {
		RTFReader.Cell cell = null;
		String segmentStr = s.toString();

		while ((cell = getNextCellForOffset(cellPositionsMap, s.offset)) != null) {
			writeCellMarkup(cell);
		}

		putKeyword(WikiKeyword.LINK_START);

		writeRawString(segmentStr);

		String lowerLink = linkValue.toLowerCase();
		// && binds tighter than ||: the pipe and link are written when the text differs from the
		// link, or when an image extension appears inside a link that does not end with it and
		// does not start with "!". A link ending in .jpg, .gif or .png, in any case, gets a
		// trailing "#".
		if ((!linkValue.equals(segmentStr)) || 
				((linkValue.contains(".png") && !linkValue.endsWith(".png")) || 
				(linkValue.contains(".bmp") && !linkValue.endsWith(".bmp")) || 
				(linkValue.contains(".jpg") && !linkValue.endsWith(".jpg"))) && 
				!linkValue.startsWith("!")) {
			// Title and link are not identical, or the link is not a plain image name
			writeRawString("|"); 

			writeRawString(linkValue);
			if (lowerLink.endsWith(".jpg") || lowerLink.endsWith(".gif") || lowerLink.endsWith(".png")) {
				writeRawString("#");
			}
		}

		putKeyword(WikiKeyword.LINK_END);
	}

	/**
	 * Images are recorded under the newest finished heading, if any. A blank or null link writes
	 * nothing; an unidentified format writes a warning block naming the file instead of a link.
	 */
	private void putImageLink(RTFImageInfo imgInfo) throws IOException {
		// add image hash to current heading
		if(!headingsList.isEmpty()) {
			headingsList.get(headingsList.size()-1).getImageHashes().add(imgInfo);
		}
		
		String originalLink = StringUtils.trimToNull(imgInfo.getOriginalLink());
		if (originalLink != null) {
			if (imgInfo.getImageFormat() == ImageFormats.ImageFormat.NOT_IDENTIFIED) {
				writeRawString("%%warning ");
				writeRawString(String.format(MESSAGE_UNSUPPORTED_FORMAT, imgInfo.getFileName()));
				writeRawString("%%\n");
			} else {
				putKeyword(WikiKeyword.LINK_START);
				writeRawString(originalLink);
				putKeyword(WikiKeyword.LINK_END);
			}
		}
	}

	private void handleBuffer(RTFReader.Cell cell, StringBuilder sb, AttributeSet attributeSet) throws IOException {
		if ((cell != null) && (sb.length() > 0) && (sb.charAt(0) == '(')) { // Avoid misinterpreting '(' at start of
																			// cell as command
			sb.insert(0, ' ');
		}

		// For header cells bold is removed from a copy of the running attributes, so the text gets
		// no bold keywords; the copy remains the running set afterwards.
		if ((cell != null) && cell.isHeader()) {
			MutableAttributeSet ms = new SimpleAttributeSet(outputAttributes);
			ms.removeAttribute(StyleConstants.Bold);
			outputAttributes = ms;
		}
		
		// The attributes of the leaf, not of the cell, decide the CSS colours and monospace style.
		handlePureText(sb.toString(), attributeSet);
	}

	private void writeCellMarkup(RTFReader.Cell cell) throws IOException {
		if (cell.isHeader()) {
			putKeyword(WikiKeyword.TABLE_HEAD);
		} else {
			putKeyword(WikiKeyword.TABLE_CELL);	
		}

		// Text intended for a cell that has been merged
		if (cell.isColSpan()) {
			writeRawString("<");
		} else if (cell.isRowSpan()) {
			writeRawString("^");
		} else if (cell.isEmpty()) {
			writeRawString(" ");
		}
	}

	/**
	 * Removes the returned cell from the shared map, so each cell start is written only once even
	 * when the same offset is met again.
	 */
	private RTFReader.Cell getNextCellForOffset(Hashtable<Integer, ArrayList<RTFReader.Cell>> cellPositionsMap, Integer pos) {
		ArrayList<RTFReader.Cell> arr = cellPositionsMap.get(pos);

		if (arr != null && arr.size() > 0) {
			RTFReader.Cell cell = arr.get(0);
			arr.remove(0);
			return cell;
		}

		return null;
	}

	/**
	 * Preformatted text is written raw. Otherwise the text is split around plugin literals, whose
	 * start and end are assumed to be two characters long by the +2 and -2 offsets. For "ab", a
	 * plugin body "x" and "c", "ab" is styled and escaped, "x" is written raw between the plugin
	 * keywords, and "c" is handled on the next pass.
	 */
	private void handlePureText(String str, AttributeSet attributeSet) throws IOException {
		if (str == null || str.length() == 0) {
			return;
		}

		if (preFormattedText) {
			writeRawString(str);
			return;
		}

		while (str.length() > 0) {
			String pluginString = null;
			String tmp = null;
			int pluginBegin = str.indexOf(WikiKeyword.PLUGIN_START.getLiteral());

			// A plugin left open by an earlier call continues from the first character, so no new
			// start keyword is written for it.
			if (writingPlugin) {
				// if there was something else in a fragment of plugin, that was intended for well formated text should have
				// been written earlier. so we can attach it at the end of plugin string.
				pluginBegin = 0;
			} else if (pluginBegin != -1) {
				pluginBegin += 2;
			}

			int pluginEnd = str.indexOf(WikiKeyword.PLUGIN_END.getLiteral(), pluginBegin);

			if (pluginBegin != -1) {
				writingPlugin = true;
				if (pluginBegin == 0) {
					tmp = "";
				} else {
					tmp = str.substring(0, pluginBegin - 2);
				}
				// Without an end literal the rest of the text belongs to the plugin and
				// writingPlugin stays true for the next call.
				if (pluginEnd != -1) {
					writingPlugin = false;
					pluginString = str.substring(pluginBegin, pluginEnd);
					str = str.substring(pluginEnd + 2);
				} else {
					pluginString = str.substring(pluginBegin, str.length());
					str = "";
				}
			} else {
				tmp = str;
				pluginString = null;
				str = "";
			}

			if (tmp.length() != 0) {

				// Heading text is escaped but gets no bold, italic, monospace or CSS markup.
				if (currentHeadingSize == 0) {
					writeStylingCharsBefore(attributeSet, tmp);
					writeStringWithEscaping(tmp);
					writeStylingCharsAfter(attributeSet, tmp);
				} else {
					writeStringWithEscaping(tmp);
				}
			}

			if (pluginString != null) {
				if (pluginBegin != 0) {
					putKeyword(WikiKeyword.PLUGIN_START);
				}

				writeRawString(pluginString);

				if (!writingPlugin) {
					putKeyword(WikiKeyword.PLUGIN_END);
				}
			}
		}
	}

	/**
	 * Repeatedly finds the keyword literal nearest to the search index, leaving out plugin, CSS
	 * and link-end literals, and escapes it. Line-beginning keywords count only at the start of
	 * text written after a newline, and table cell literals only inside a table. A link start
	 * followed by '!' is left alone.
	 */
	private void writeStringWithEscaping(String str) throws IOException {
		StringBuilder res = new StringBuilder(str);
		int nextKeywordIndex = 0;
		WikiKeyword keywordFound = null;
		WikiKeyword lastKeyword = null;

		do {
			keywordFound = null;
			int minPos = -1;

			for (WikiKeyword keyword : WikiKeyword.values()) {
				if (keyword != WikiKeyword.PLUGIN_START && keyword != WikiKeyword.PLUGIN_END && keyword != WikiKeyword.CSS_STYLED && keyword != WikiKeyword.LINK_END) {
					int pos = res.indexOf(keyword.getLiteral(), nextKeywordIndex);

					if ((!keyword.isLineBeginingKeyword() && (keyword != WikiKeyword.TABLE_CELL || currentRow != null)) 
							|| (pos == 0 && (afterNewLineChar || (pos != 0)))) { // One of following conditions:
																				 // 1. Non line begining keyword,
																				 // 2. Table cell and in the middle of
																				 // table
																				 // 3. Keyword at 0 position at the
																				 // beginning of new text and after
																				 // newline char.
						if ((keyword != WikiKeyword.LINK_START || pos >= (res.length() - 1) || res.charAt(pos + 1) != '!') 
								&& (pos != -1 && (minPos == -1 || minPos > pos))) {
							minPos = pos;
							keywordFound = keyword;
						}
					}
				}
			}

			if (minPos != -1) {
				// Checked before any insertion, so lastKeyword is the keyword that ended the
				// original text.
				if ((minPos + keywordFound.getLiteral().length()) == res.length()) {
					lastKeyword = keywordFound;
				}

				// A link start not followed by a digit is doubled rather than escaped. The escape
				// literal itself is escaped only when a keyword's first character follows it, and
				// a space is put between a preceding '~' and the inserted escape.
				if (keywordFound == WikiKeyword.LINK_START && (minPos + 1) < res.length() && !Character.isDigit(res.charAt(minPos + 1))) {
					res.insert(minPos, WikiKeyword.LINK_START.getLiteral());
				} else if (keywordFound != WikiKeyword.ESCAPING || ((minPos + 1) < res.length() && WikiKeyword.isKeywordBeginingChar(res.charAt(minPos + 1)))) {
					res.insert(minPos, WikiKeyword.ESCAPING.getLiteral());
					if (minPos > 0 && res.charAt(minPos - 1) == '~') {
						res.insert(minPos, " ");
						minPos++;										
					}
				}

				// Moves the search past the keyword just handled so it is not found again.
				nextKeywordIndex = minPos + keywordFound.getLiteral().length() + 1;
			}
		} while (keywordFound != null);

		writeRawString(res.toString());

		// If string ends with keyword with size 1, and we are currently not in line begining position, we dont have to escape
		// equivalents (~|)
		// after this string. But only if the equivalent is exactly the same (or not beginning of link)
		lastEscapedKeyword = lastKeyword;
	}

	/**
	 * Case-insensitive substring test for "courier" or "monospace"; a null family counts as not
	 * monospaced.
	 */
	private boolean isMonoSpaceFont(String fontFamily) {

		fontFamily = fontFamily == null ? "" : fontFamily.toLowerCase();

		boolean isMonospaced = fontFamily.indexOf("courier") != -1 || fontFamily.indexOf("monospace") != -1;

		if (logger.isDebugEnabled()) {
			logger.debug("Font <" + fontFamily + "> monospaced: " + isMonospaced);
		}

		return isMonospaced;
	}

	/**
	 * Writes opening keywords in a fixed order: bold, italic, subscript, superscript, monospace,
	 * then CSS colours; writeStylingCharsAfter closes them. Monospaced text starting with a single
	 * '{' gets an escape keyword, unless a CSS style was written.
	 */
	private void writeStylingCharsBefore(AttributeSet attributeSet, String text) throws IOException {
		String fontFamily = StyleConstants.getFontFamily(attributeSet);

		if (text == null || text.length() == 0) {
			return;
		}

		boolean putTilde = false;
		boolean isMonospaced = isMonoSpaceFont(fontFamily);

		if (StyleConstants.isBold(outputAttributes)) {
			putKeyword(WikiKeyword.BOLD);

		}
		if (StyleConstants.isItalic(outputAttributes)) {					
			putKeyword(WikiKeyword.ITALIC);
		}
		if (StyleConstants.isSubscript(outputAttributes)) {
			putKeyword(WikiKeyword.SUBSCRIPT);
		}
		if (StyleConstants.isSuperscript(outputAttributes)) {
			putKeyword(WikiKeyword.SUPERSCRIPT);
		}
		if (isMonospaced && !commentLine) {			
			putKeyword(WikiKeyword.MONOSPACED_START);
			if (text.charAt(0) == '{' && !text.startsWith("{{")) {
				putTilde = true;
			}
		}

		if (!commentLine) {
			String cssStyles = buildCSSStylesString(attributeSet);

			if (cssStyles.length() != 0) {
				putTilde = false;
				putKeyword(WikiKeyword.CSS_STYLED);
				writeRawString('(' + cssStyles + ')');
			}
		}

		if ((putTilde)) {
			putKeyword(WikiKeyword.ESCAPING);		
		}
	}

	/**
	 * Closes the CSS style and sets pendingSpace, then closes monospace, italic, bold, subscript
	 * and superscript. Monospaced text ending with a single '}' gets a space before the closing
	 * keyword.
	 */
	private void writeStylingCharsAfter(AttributeSet attributeSet, String text) throws IOException {
		String fontFamily = StyleConstants.getFontFamily(attributeSet);
		boolean isMonospaced = isMonoSpaceFont(fontFamily);

		boolean keywordWritten = false;

		if (!commentLine) {
			String cssStyles = buildCSSStylesString(attributeSet);
			if (cssStyles.length() != 0) {
				putKeyword(WikiKeyword.CSS_STYLED);
				pendingSpace = true;
			}
		}

		if (isMonospaced && !commentLine) {
			if (text.endsWith("}") && (!text.endsWith("}}") && !keywordWritten)) {
				writeRawString(" ");
			}

			putKeyword(WikiKeyword.MONOSPACED_END);
		}

		if (StyleConstants.isItalic(outputAttributes)) {
			putKeyword(WikiKeyword.ITALIC);
		}
		if (StyleConstants.isBold(outputAttributes)) {
			putKeyword(WikiKeyword.BOLD);
		}
		if (StyleConstants.isSubscript(outputAttributes)) {
			putKeyword(WikiKeyword.SUBSCRIPT);
		}
		if (StyleConstants.isSuperscript(outputAttributes)) {
			putKeyword(WikiKeyword.SUPERSCRIPT);
		}
	}

	/**
	 * Only explicitly set colours that differ from the defaults are written. A red foreground with
	 * no background gives "color:" plus the CSS form of red; an empty result means no CSS style is
	 * needed.
	 */
	private String buildCSSStylesString(AttributeSet attributeSet) {
		StringBuilder res = new StringBuilder();
		Color foregroundColor = StyleConstants.getForeground(attributeSet);
		Color backgroundColor = StyleConstants.getBackground(attributeSet);

		if (attributeSet.getAttribute(StyleConstants.Background) == null) {
			backgroundColor = defaultBgColor;
		}
		if (attributeSet.getAttribute(StyleConstants.Foreground) == null) {
			foregroundColor = defaultColor;
		}

		if (foregroundColor != null && !foregroundColor.equals(defaultColor)) {
			if (res.length() != 0) {
				res.append(';');
			}

			res.append("color:" + ColorResolver.colorToCSSString(foregroundColor));
		}

		if (backgroundColor != null && !backgroundColor.equals(defaultBgColor)) {
			if (res.length() != 0) {
				res.append(';');
			}

			res.append("background-color:" + ColorResolver.colorToCSSString(backgroundColor));
		}

		return res.toString();
	}

	/**
	 * Every string except the line break literal resets the break count, even an empty one,
	 * because the reset comes before the length check.
	 */
	private void writeRawString(String str) throws IOException {
		if (!str.equals(LINE_BREAK_LITERAL)) {
			newLinesWritten = 0;
		}
		if (str == null || str.length() == 0) {
			return;
		}

		// The pending space is skipped when the output starts with whitespace, a line break or
		// punctuation, and is cleared either way.
		if (pendingSpace && " !@#$%^&*()_+-=~`'\"\\|[]{};:,.<>/?\r\n".indexOf(str.charAt(0)) == -1) {
			writer.write(" ");
			position++;
		}
		pendingSpace = false;

		writer.write(str);
		position += str.length();
		afterNewLineChar = str.endsWith("\n");
		lastEscapedKeyword = null;
	}

	/**
	 * The space keeps a keyword written right after escaped text ending in the same keyword from
	 * being read together with it; since writeRawString clears lastEscapedKeyword, this applies
	 * only right after escaped text.
	 */
	private void putKeyword(WikiKeyword keyword) throws IOException {
		if (lastEscapedKeyword == keyword) {
			writeRawString(" ");
		}
		writeRawString(keyword.getLiteral());
	}

	/**
	 * The space check runs once; the copies that follow never add spaces, because the first write
	 * clears lastEscapedKeyword. A count of 0 writes at most the space.
	 */
	private void putKeyword(WikiKeyword keyword, int charsNum) throws IOException {
		if (lastEscapedKeyword == keyword) {
			writeRawString(" ");
		}

		for (int i = 0; i < charsNum; i++) {
			putKeyword(keyword);
		}
	}

	/**
	 *  This method compares the new and old ImageInfo datasets. Images found in the old list keep their link
	 *  and are marked as unchanged (attached or embedded), all other new images are marked as new attachments.
	 *  Old images not present anymore are added to the new list with removed status.
	 * @param doc
	 */
	private void refreshImageStatusesAndLinks(Document doc) {
		// Images are matched by MD5 hash in both directions. A match takes the old link and gets
		// status 3 when the old image was external, 1 otherwise, on both entries; unmatched new
		// images get 0. Old images with no match get 2 and are appended to imageInfoList after the
		// first loop, so they never take part in the matching.
		ArrayList<RTFImageInfo> oldList = null;

		// Read the saved information about the images.
		@SuppressWarnings("unchecked")
		Hashtable<String, Object> storedObjects = (Hashtable<String, Object>) doc.getProperty("StoredObjects");
		// Read the list of the said images
		if (storedObjects == null) {
			oldList = new ArrayList<RTFImageInfo>();
		} else {
			oldList = (ArrayList<RTFImageInfo>) storedObjects.get("ImagesInfo");
		}

		if (oldList == null) {
			oldList = new ArrayList<RTFImageInfo>();
		}

		// Look through new images and see if a match is found in the old list
		for (RTFImageInfo imgInfo : imageInfoList) {

			boolean statusSet = false;
			// find if the image match was found
			for (RTFImageInfo oldInfo : oldList) {
				if (oldInfo.getMd5Hash().equals(imgInfo.getMd5Hash())) {
					// Found match, so link remains the same
					imgInfo.setOriginalLink(oldInfo.getOriginalLink());
					// see if it was linked to actual file, or image was present in the document
					if (oldInfo.isExternalImage()) {
						// Image was connected to actual file, so it was present
						oldInfo.setStatus(3);
						imgInfo.setStatus(3);
					} else {
						oldInfo.setStatus(1);
						imgInfo.setStatus(1);
					}
					statusSet = true;
					break;
				}
			}

			// Image was not present, so status is not set, so set it to new image
			if (!statusSet) {
				imgInfo.setStatus(0);
			}
		}

		// Try to find new image for old list entries, if there were any these images were deleted and must be
		// marked as deleted.
		for (RTFImageInfo oldInfo : oldList) {
			boolean imgFound = false;
			// Try to find match for old image in new ones
			for (RTFImageInfo imgInfo : imageInfoList) {
				if (oldInfo.getMd5Hash().equals(imgInfo.getMd5Hash())) {
					imgFound = true;
					break;
				}
			}

			if (!imgFound) {
				oldInfo.setStatus(2);
				imageInfoList.add(oldInfo);
			}
		}
	}

	/**
	 * Returns the live list, filled while writeDocument runs.
	 */
	public List<HeadingPosition> getHeadingsList() {
		return headingsList;
	}

	public void setHeadingsList(List<HeadingPosition> headingsList) {
		this.headingsList = headingsList;
	}
	
	/**
	 * Returns the map taken from the document, or an empty one when the document had none.
	 */
	public Hashtable<String, byte[]> getImagesMap() {
		return imagesMap;
	}
	
	public ArrayList<RTFImageInfo> getImageInfoList() {
		return imageInfoList;
	}

	/**
	 * Reads the four paragraph borders and the left indent; the box border is read last and
	 * overrides every side when present.
	 */
	private static class ParagraphAttributes {

		private static class BorderAttributes<T> {
			public T left;
			public T right;
			public T top;
			public T bottom;

			public void setAll(T value) {
				left = value;
				right = value;
				top = value;
				bottom = value;
			}
		}

		private BorderAttributes<Color> borderColors = new BorderAttributes<Color>();
		private BorderAttributes<RTFReader.Border.BorderStyle> borderStyles = new BorderAttributes<RTFReader.Border.BorderStyle>();
		private int leftIndent = 0;
		
		
		@SuppressWarnings("deprecation")
		public ParagraphAttributes(AttributeSet attributeSet) {
			if (attributeSet == null)
				return;

			RTFReader.Border border;
			
			border = (RTFReader.Border) attributeSet.getAttribute(Constants.BorderType.TOP);
			borderStyles.top = border != null ? border.getStyle() : null;
			borderColors.top = border != null ? border.getColor() : null;

			border = (RTFReader.Border) attributeSet.getAttribute(Constants.BorderType.BOTTOM);
			borderStyles.bottom = border != null ? border.getStyle() : null;
			borderColors.bottom = border != null ? border.getColor() : null;

			border = (RTFReader.Border) attributeSet.getAttribute(Constants.BorderType.LEFT);
			borderStyles.left = border != null ? border.getStyle() : null;
			borderColors.left = border != null ? border.getColor() : null;

			border = (RTFReader.Border) attributeSet.getAttribute(Constants.BorderType.RIGHT);
			borderStyles.right = border != null ? border.getStyle() : null;
			borderColors.right = border != null ? border.getColor() : null;

			border = (RTFReader.Border) attributeSet.getAttribute(Constants.BorderType.BOX);
			if (border != null) {
				borderStyles.setAll(border.getStyle());
				borderColors.setAll(border.getColor());
			}
			
			Float indent = (Float) attributeSet.getAttribute(StyleConstants.LeftIndent);
			leftIndent = (indent != null ? indent.intValue() : 0);
		}

		/**
		 * True when all four borders are dotted with one shared non-null colour.
		 */
		public boolean hasDottedBox() {
			return getBorderColor(RTFReader.Border.BorderStyle.DOTTED) != null;
		}

		/**
		 * Needs four single-thickness borders of one colour; that colour, matched against each
		 * WikiReader default or a plain colour, picks the box name, and any other colour gives
		 * null.
		 */
		public String getBoxStyleName() {
			Color boxBorderColor = getBorderColor(RTFReader.Border.BorderStyle.SINGLE_THICKNESS);
			
			if (boxBorderColor == null)
				return null;
			
			if (boxBorderColor.equals(WikiReader.defaultInfoBoxColor) || boxBorderColor.equals(Color.blue)) {
				return "information";
			} else if (boxBorderColor.equals(WikiReader.defaultWarningBoxColor) || boxBorderColor.equals(Color.yellow)) {
				return "warning";	
			} else if (boxBorderColor.equals(WikiReader.defaultErrorBoxColor) || boxBorderColor.equals(Color.red)) {
				return "error";	
			} else if (boxBorderColor.equals(WikiReader.defaultCommentBoxColor) || boxBorderColor.equals(Color.gray)) {
				return "commentbox";
			}
			
			return null;
		}

		/**
		 * Colours are compared by identity, and the left colour must be non-null.
		 */
		private boolean allBordersEqualColor() {
			if (borderColors.left != null && (borderColors.left == borderColors.right 
					&& borderColors.right == borderColors.top 
					&& borderColors.top  == borderColors.bottom)) {
				return true;
			}

			return false;
		}
		
		/**
		 * Also true when no side has a border style at all.
		 */
		private boolean allBordersSameStyle() {
			if (borderStyles.left == borderStyles.right
					&& borderStyles.right == borderStyles.top
					&& borderStyles.top  == borderStyles.bottom) {
				return true;
			}
			return false;
		}
		
		private Color getBorderColor(RTFReader.Border.BorderStyle expectedBorderStyle) {
			if (allBordersEqualColor() && allBordersSameStyle() && borderStyles.bottom == expectedBorderStyle) {
				return borderColors.left;
			}

			return null;
		}
		
		/**
		 * Applies only when the left border alone is single thickness. The level is the smallest i
		 * from 1 to 4 with quoteSingleIndent * i + quoteIndentGap greater than the left indent,
		 * else 5; an indent below quoteSingleIndent + quoteIndentGap gives 1.
		 */
		public int getQuoteLevel() {
			if (borderStyles.left != RTFReader.Border.BorderStyle.SINGLE_THICKNESS || 
				borderStyles.right != null ||
				borderStyles.top != null ||
				borderStyles.bottom != null) {
				return 0;
			}
			
			int maxQuoteLevel = 5;
			
			for(int i=1; i < maxQuoteLevel; i++) {
				if (Constants.quoteSingleIndent * i + Constants.quoteIndentGap > leftIndent)
					return i;
			}
			
			return maxQuoteLevel;
		}
		
		/**
		 * allBordersEqualColor guarantees a non-null left colour, so the equals call has a value;
		 * a comment paragraph has four matching borders coloured white.
		 */
		public boolean isCommentParagraph() {
			if (allBordersSameStyle() && allBordersEqualColor()) {
				return borderColors.left.equals(Color.WHITE);
			}
			
			return false;
		};
	}
}
