package com.oblavel.codebeamer.text.rtf;

import com.oblavel.codebeamer.utils.StreamDigester;
import com.oblavel.codebeamer.utils.images.ImageFormats;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleContext;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.log4j.Logger;

/**
 * Reads an RTF document into a styled document: text with its character and paragraph
 * attributes, the style sheet (paragraph styles named e.g. "heading 1"), lists (paragraph
 * attributes "list" and {@link Constants#ListLevel}), paragraph borders ({@link Constants.BorderType}),
 * tables (document property "tableRowsInfo", see {@link RowsInfo}) and PNG/JPEG/BMP/GIF/TIFF
 * pictures (text "#img#" with the attribute "Image", document properties "ImagesBytes" and
 * "ImagesInfo") and hyperlinks (attribute "Link"), as {@link WikiReader} puts them for wiki markup.
 */
class RTFReader {

	private static final Logger logger = Logger.getLogger(RTFReader.class);

	/** Style names that mark headings: the name goes on with the heading level, e.g. "heading 2". */
	static final String[] HEADING_STYLE_ALIASES = { "heading" };

	/** Groups whose content is no document text. */
	private static final Set<String> SKIPPED_DESTINATIONS = new HashSet<String>(Arrays.asList(
			"info", "pntext", "listtext", "pn", "nonshppict", "header", "headerl", "headerr", "headerf", "footer", "footerl",
			"footerr", "footerf", "footnote", "filetbl", "revtbl", "rsidtbl", "xmlnstbl", "objdata", "themedata",
			"colorschememapping", "latentstyles", "datastore", "generator", "bkmkstart", "bkmkend"));

	/** Groups read even when marked ignorable ("\*"). */
	private static final Set<String> KNOWN_DESTINATIONS = new HashSet<String>(Arrays.asList(
			"shppict", "fonttbl", "colortbl", "stylesheet", "listtable", "listoverridetable", "pict", "fldinst", "fldrslt"));

	/**
	 * SKIP drops a whole group. Each group copies its state, so groups nested inside stay SKIP
	 * until that group ends.
	 */
	private enum Destination {
		TEXT, FONTTBL, COLORTBL, STYLESHEET, LISTTABLE, LISTOVERRIDETABLE, PICT, FLDINST, SKIP
	}

	/** What a group changes; a group end restores the enclosing state. */
	private static class State {
		Destination destination = Destination.TEXT;
		MutableAttributeSet characterAttributes = new SimpleAttributeSet();
		MutableAttributeSet paragraphAttributes = new SimpleAttributeSet();
		int unicodeSkip = 1;
		Border border;
		boolean inTable;
		String link;

		/**
		 * Changes inside a group do not leak out, but the border and link objects are shared with
		 * the enclosing state.
		 */
		State copy() {
			State result = new State();
			result.destination = destination;
			result.characterAttributes = new SimpleAttributeSet(characterAttributes);
			result.paragraphAttributes = new SimpleAttributeSet(paragraphAttributes);
			// The copy keeps the paragraph style as its resolve parent.
			result.paragraphAttributes.setResolveParent(paragraphAttributes.getResolveParent());
			result.unicodeSkip = unicodeSkip;
			result.border = border;
			result.inTable = inTable;
			result.link = link;
			return result;
		}
	}

	private final StyledDocument target;
	private final Dictionary<String, RTFAttribute> straightforwardAttributes = RTFAttributes.attributesByKeyword();
	private Reader in;
	private int pushedBack = -1;
	/**
	 * Stays windows-1252 until \ansicpg names another code page.
	 */
	private Charset charset = Charset.forName("windows-1252");

	private State state = new State();
	private final Deque<State> stateStack = new ArrayDeque<State>();
	private boolean ignorableDestination;
	private int skipChars;
	private final StringBuilder text = new StringBuilder();
	/**
	 * Attributes of the text collected so far, taken from the state at the run's first character.
	 */
	private MutableAttributeSet textAttributes;

	private final Map<Integer, String> fonts = new HashMap<Integer, String>();
	private int defaultFont = 0;
	private final ArrayList<Color> colors = new ArrayList<Color>();
	private final StringBuilder tableEntry = new StringBuilder();
	private Integer entryNumber;
	private int red;
	private int green;
	private int blue;
	private final Map<Integer, Style> styles = new HashMap<Integer, Style>();
	private MutableAttributeSet styleAttributes;

	private final ListTable listTable = new ListTable();
	private final Map<Integer, Boolean> numberedByListId = new HashMap<Integer, Boolean>();
	private final Map<Integer, Integer> listIdByOverride = new HashMap<Integer, Integer>();
	private final Map<Integer, ListTable.List> listsByOverride = new HashMap<Integer, ListTable.List>();
	private Integer listId;
	private Boolean listNumbered;

	private final RowsInfo rowsInfo = new RowsInfo();
	/**
	 * Cells of the current row, up to \row.
	 */
	private ArrayList<Cell> pendingCells = new ArrayList<Cell>();
	private Cell currentCell;
	/**
	 * One entry per \cellx of the current row definition: {merged with left, merged with above}.
	 */
	private final ArrayList<boolean[]> cellDefinitions = new ArrayList<boolean[]>();
	private boolean mergedWithLeft;
	private boolean mergedWithAbove;
	private boolean headerRow;
	/**
	 * True from \row until a paragraph outside the table, so a following row continues the same
	 * table.
	 */
	private boolean afterRow;

	private final ByteArrayOutputStream pictureBytes = new ByteArrayOutputStream();
	/**
	 * -1 while no half byte is pending.
	 */
	private int pictureNibble = -1;
	private RTFImageInfo pictureInfo;
	private final Hashtable<String, byte[]> imagesMap = new Hashtable<String, byte[]>();
	private final ArrayList<RTFImageInfo> imageInfoList = new ArrayList<RTFImageInfo>();

	RTFReader(StyledDocument target) {
		this.target = target;
		// Paragraphs without a style resolve to the document's default style.
		state.paragraphAttributes.setResolveParent(target.getStyle(StyleContext.DEFAULT_STYLE));
	}

	public void readFromStream(InputStream stream) throws IOException {
		// ISO-8859-1 maps each byte to the char of the same value, so \bin data and hex escapes
		// pass through unchanged. Text is decoded with the code page only at "\'hh".
		readFromReader(new InputStreamReader(stream, StandardCharsets.ISO_8859_1));
	}

	/**
	 * Reads the RTF and puts its lists, tables and pictures into the document properties.
	 */
	public void readFromReader(Reader reader) throws IOException {
		this.in = reader;
		int ch;
		while ((ch = read()) != -1) {
			if (ch == '{') {
				// Pending text is flushed first so it keeps the attributes in force when it was
				// read.
				flushText();
				stateStack.push(state);
				state = state.copy();
				// Every group opened inside the style sheet is a new style entry.
				if (state.destination == Destination.STYLESHEET) {
					styleAttributes = new SimpleAttributeSet();
					entryNumber = null;
					tableEntry.setLength(0);
				}
			} else if (ch == '}') {
				flushText();
				endGroup();
			} else if (ch == '\\') {
				readControl();
			} else if (ch != '\r' && ch != '\n') {
				handleChar((char) ch);
			}
		}
		flushText();
		// An unclosed last row is still recorded.
		if (pendingCells.size() > 0) {
			finishRow();
		}
		// Runs after all rows are in, since it indexes every one of them.
		rowsInfo.prepareSpans();
		target.putProperty("listtable", listTable);
		target.putProperty("tableRowsInfo", rowsInfo);
		target.putProperty("ImagesBytes", imagesMap);
		target.putProperty("ImagesInfo", imageInfoList);
	}

	private int read() throws IOException {
		// One character of lookahead: the delimiter read after a control word.
		if (pushedBack != -1) {
			int result = pushedBack;
			pushedBack = -1;
			return result;
		}
		return in.read();
	}

	private void endGroup() {
		// An unmatched "}" is ignored.
		if (stateStack.isEmpty()) {
			return;
		}
		Destination ended = state.destination;
		Destination outer = stateStack.peek().destination;
		// Only the outermost picture group ends the picture; groups nested in it do not.
		if (ended == Destination.PICT && outer != Destination.PICT) {
			endPicture();
		} else if (ended == Destination.STYLESHEET && outer == Destination.STYLESHEET) {
			addStyle();
		} else if (ended == Destination.FLDINST && outer != Destination.FLDINST) {
			String instruction = tableEntry.toString().trim();
			tableEntry.setLength(0);
			if (instruction.startsWith("HYPERLINK")) {
				// A quoted target is the text between the first two quotes; otherwise the target
				// runs up to the first space.
				String target = instruction.substring("HYPERLINK".length()).trim();
				int quote = target.indexOf('"');
				if (quote >= 0 && target.indexOf('"', quote + 1) > quote) {
					target = target.substring(quote + 1, target.indexOf('"', quote + 1));
				} else if (target.indexOf(' ') > 0) {
					target = target.substring(0, target.indexOf(' '));
				}
				// Stored on the enclosing field group, so the following fldrslt group inherits it
				// when its state is copied. The link ends with the field group.
				stateStack.peek().link = target;
			}
		} else if (ended == Destination.LISTTABLE && outer == Destination.LISTTABLE && listId != null) {
			// A list without any \levelnfc counts as numbered.
			numberedByListId.put(listId, listNumbered == null || listNumbered.booleanValue());
			listId = null;
			listNumbered = null;
		}
		state = stateStack.pop();
	}

	private void readControl() throws IOException {
		int ch = read();
		if (ch == -1) {
			return;
		}
		// A non-letter after "\" is a control symbol, such as "\'" or "\{".
		if (!Character.isLetter(ch)) {
			readControlSymbol((char) ch);
			return;
		}
		StringBuilder word = new StringBuilder();
		while (ch != -1 && Character.isLetter(ch)) {
			word.append((char) ch);
			ch = read();
		}
		Integer parameter = null;
		boolean negative = false;
		// "\fi-360" reads as word "fi" with parameter -360.
		if (ch == '-') {
			negative = true;
			ch = read();
		}
		if (ch != -1 && Character.isDigit(ch)) {
			int value = 0;
			while (ch != -1 && Character.isDigit(ch)) {
				value = value * 10 + (ch - '0');
				ch = read();
			}
			parameter = Integer.valueOf(negative ? -value : value);
		}
		// One space after a control word is its delimiter and is dropped. Any other character is
		// read again: in "\b0\i" the second "\" is pushed back.
		if (ch != ' ' && ch != -1) {
			pushedBack = ch;
		}
		// Text before the word keeps the attributes it was read with.
		flushText();
		handleControlWord(word.toString(), parameter);
	}

	private void readControlSymbol(char symbol) throws IOException {
		switch (symbol) {
		case '*':
			// Marks only the next control word's destination as ignorable; handleControlWord
			// clears the mark.
			ignorableDestination = true;
			break;
		case '\'': {
			// Two hex digits form one byte, decoded with the current code page.
			int value = Character.digit(read(), 16) * 16 + Character.digit(read(), 16);
			// In other destinations the character is dropped.
			if (state.destination == Destination.TEXT || state.destination == Destination.FONTTBL || state.destination == Destination.STYLESHEET) {
				handleChar(new String(new byte[] { (byte) value }, charset).charAt(0));
			}
		} break;
		case '~':
			// Non-breaking space.
			handleChar('\u00a0');
			break;
		case '_':
			// A non-breaking hyphen is kept as a plain hyphen.
			handleChar('-');
			break;
		case '\n':
		case '\r':
			flushText();
			handleControlWord("par", null);
			break;
		case '-':
			// An optional hyphen is dropped.
			break;
		default:
			// "\\", "\{" and "\}" stand for the character itself.
			handleChar(symbol);
		}
	}

	private void handleChar(char ch) {
		if (skipChars > 0) {
			skipChars--;
			return;
		}
		switch (state.destination) {
		case TEXT:
			// Text in a table paragraph with no open cell opens one. Earlier text is flushed first
			// so the cell begins at this character.
			if (state.inTable && currentCell == null) {
				flushText();
				startCell();
			}
			if (textAttributes == null) {
				// A snapshot, so later control words affect only the next run.
				textAttributes = new SimpleAttributeSet(state.characterAttributes);
				if (state.link != null) {
					textAttributes.addAttribute("Link", state.link);
				}
			}
			text.append(ch);
			break;
		case FLDINST:
			tableEntry.append(ch);
			break;
		case FONTTBL:
		case STYLESHEET:
			// ";" ends a font or style entry; the name is the text before it.
			if (ch == ';') {
				if (state.destination == Destination.FONTTBL && entryNumber != null) {
					fonts.put(entryNumber, tableEntry.toString().trim());
				} else if (state.destination == Destination.STYLESHEET) {
					addStyle();
				}
				tableEntry.setLength(0);
			} else {
				tableEntry.append(ch);
			}
			break;
		case COLORTBL:
			if (ch == ';') {
				// An entry without \red is the automatic color, kept as null:
				// "{\colortbl;\red255\green0\blue0;}" gives null, then red.
				colors.add(red < 0 ? null : new Color(red, green, blue));
				// -1 means no \red has been read yet for the next entry.
				red = -1;
				green = 0;
				blue = 0;
			}
			break;
		case PICT:
			int digit = Character.digit(ch, 16);
			// Spaces and other non-hex characters between digits are skipped; two digits make one
			// byte.
			if (digit >= 0) {
				if (pictureNibble < 0) {
					pictureNibble = digit;
				} else {
					pictureBytes.write(pictureNibble * 16 + digit);
					pictureNibble = -1;
				}
			}
			break;
		default:
			break;
		}
	}

	private void flushText() {
		if (text.length() > 0) {
			// Runs without a font get the \deff font, if the font table has it.
			if (!textAttributes.isDefined(StyleConstants.FontFamily) && fonts.containsKey(defaultFont)) {
				StyleConstants.setFontFamily(textAttributes, fonts.get(defaultFont));
			}
			insert(text.toString(), textAttributes);
			text.setLength(0);
		}
		// The next character takes a fresh snapshot of the attributes.
		textAttributes = null;
	}

	private void insert(String str, MutableAttributeSet attributes) {
		try {
			target.insertString(target.getLength(), str, attributes);
		} catch (BadLocationException ex) {
			// Insertion is at the document's length, which is a valid offset.
			throw new InternalError(ex.getMessage());
		}
	}

	private void handleControlWord(String word, Integer parameter) throws IOException {
		// A word without a parameter counts as 1, so "\b" turns bold on.
		int value = parameter == null ? 1 : parameter.intValue();
		boolean ignorable = ignorableDestination;
		// The "\*" mark holds for this word only.
		ignorableDestination = false;

		// A skipped destination, or an ignorable one not known here, drops the rest of its group.
		if (SKIPPED_DESTINATIONS.contains(word) || (ignorable && !KNOWN_DESTINATIONS.contains(word))) {
			state.destination = Destination.SKIP;
			return;
		}
		if (state.destination == Destination.SKIP) {
			return;
		}

		if ("fonttbl".equals(word)) {
			state.destination = Destination.FONTTBL;
		} else if ("colortbl".equals(word)) {
			state.destination = Destination.COLORTBL;
			// -1 so that a ";" before any \red gives the automatic color.
			red = -1;
		} else if ("stylesheet".equals(word)) {
			state.destination = Destination.STYLESHEET;
			styleAttributes = new SimpleAttributeSet();
		} else if ("listtable".equals(word)) {
			state.destination = Destination.LISTTABLE;
		} else if ("listoverridetable".equals(word)) {
			state.destination = Destination.LISTOVERRIDETABLE;
		} else if ("fldinst".equals(word)) {
			state.destination = Destination.FLDINST;
			tableEntry.setLength(0);
		} else if ("pict".equals(word)) {
			state.destination = Destination.PICT;
			pictureBytes.reset();
			pictureNibble = -1;
			pictureInfo = new RTFImageInfo();
		} else if ("bin".equals(word) && parameter != null) {
			// The next value characters are raw bytes; they are kept only inside a picture.
			for (int i = 0; i < value; i++) {
				int b = read();
				if (state.destination == Destination.PICT && b != -1) {
					pictureBytes.write(b);
				}
			}
		} else if ("ansicpg".equals(word) && parameter != null) {
			try {
				// "\ansicpg1251" gives windows-1251. An unknown page keeps the current charset.
				charset = Charset.forName("windows-" + value);
			} catch (IllegalArgumentException ex) {
				logger.debug("Unknown code page " + value + ", keeping " + charset);
			}
		} else if ("deff".equals(word)) {
			defaultFont = value;
		} else if ("uc".equals(word)) {
			// Kept in the state, so the setting ends with the group.
			state.unicodeSkip = value;
		} else if ("u".equals(word) && parameter != null) {
			handleChar((char) (value < 0 ? value + 65536 : value));
			// Set after the character is added; otherwise the character itself would be skipped.
			skipChars = state.unicodeSkip;
		} else {
			switch (state.destination) {
			case FONTTBL:
				if ("f".equals(word)) {
					// entryNumber is null if \f had no number, and the entry is then not stored.
					entryNumber = parameter;
				}
				break;
			case COLORTBL:
				if ("red".equals(word)) {
					red = value;
				} else if ("green".equals(word)) {
					green = value;
				} else if ("blue".equals(word)) {
					blue = value;
				}
				break;
			case STYLESHEET:
				if ("s".equals(word) || "cs".equals(word)) {
					entryNumber = parameter;
					// \s marks a paragraph style, \cs a character style.
					styleAttributes.addAttribute("style:type", "s".equals(word) ? "paragraph" : "character");
				} else {
					// Character and paragraph attributes of a style go into one set.
					setAttribute(styleAttributes, styleAttributes, word, parameter);
				}
				break;
			case LISTTABLE:
				if ("listid".equals(word)) {
					listId = parameter;
				} else if ("levelnfc".equals(word) && listNumbered == null) {
					// Only the first \levelnfc of a list counts. 23 (bullet) and 255 (no number)
					// make the list bulleted.
					listNumbered = Boolean.valueOf(value != 23 && value != 255);
				}
				break;
			case LISTOVERRIDETABLE:
				if ("listid".equals(word)) {
					listId = parameter;
				} else if ("ls".equals(word) && listId != null) {
					// Maps the override number to the \listid read before it; an "\ls" before any
					// \listid is ignored.
					listIdByOverride.put(parameter, listId);
				}
				break;
			case PICT:
				handlePictureWord(word, value);
				break;
			case TEXT:
				handleTextWord(word, parameter, value);
				break;
			default:
				break;
			}
		}
	}

	private void handleTextWord(String word, Integer parameter, int value) {
		if ("par".equals(word) || "line".equals(word)) {
			// A line break also starts a new paragraph.
			endParagraph();
		} else if ("tab".equals(word)) {
			handleChar('\t');
		} else if ("emdash".equals(word)) {
			handleChar('\u2014');
		} else if ("endash".equals(word)) {
			handleChar('\u2013');
		} else if ("bullet".equals(word)) {
			handleChar('\u2022');
		} else if ("lquote".equals(word)) {
			handleChar('\u2018');
		} else if ("rquote".equals(word)) {
			handleChar('\u2019');
		} else if ("ldblquote".equals(word)) {
			handleChar('\u201c');
		} else if ("rdblquote".equals(word)) {
			handleChar('\u201d');
		} else if ("pard".equals(word)) {
			// \pard also clears the table flag, so table paragraphs repeat \intbl.
			state.paragraphAttributes = new SimpleAttributeSet();
			state.paragraphAttributes.setResolveParent(target.getStyle(StyleContext.DEFAULT_STYLE));
			state.border = null;
			state.inTable = false;
		} else if ("plain".equals(word)) {
			state.characterAttributes = new SimpleAttributeSet();
		} else if ("s".equals(word)) {
			// An unknown style number leaves the style as it is.
			Style style = styles.get(parameter);
			if (style != null) {
				state.paragraphAttributes.setResolveParent(style);
			}
		} else if ("intbl".equals(word)) {
			state.inTable = true;
		} else if ("cell".equals(word)) {
			endCell();
		} else if ("row".equals(word)) {
			finishRow();
		} else if ("trowd".equals(word)) {
			// A new row definition; its cells follow as \cellx words.
			cellDefinitions.clear();
			headerRow = false;
		} else if ("trhdr".equals(word)) {
			headerRow = true;
		} else if ("clmrg".equals(word)) {
			mergedWithLeft = true;
		} else if ("clvmrg".equals(word)) {
			mergedWithAbove = true;
		} else if ("cellx".equals(word)) {
			// One definition per cell. Merge flags read before \cellx apply to that cell only.
			cellDefinitions.add(new boolean[] { mergedWithLeft, mergedWithAbove });
			mergedWithLeft = false;
			mergedWithAbove = false;
		} else if ("ls".equals(word) && parameter != null) {
			// Paragraphs with the same override number share one List.
			state.paragraphAttributes.addAttribute("list", getList(parameter));
		} else if (word.startsWith("clbrdr") || word.startsWith("trbrdr")) {
			// Cell and row border words clear the current border, so the style and width words
			// after them do not change a paragraph border.
			state.border = null;
		} else {
			setAttribute(state.characterAttributes, state.paragraphAttributes, word, parameter);
		}
	}

	/**
	 * Sets a character or paragraph attribute from its control word; unknown words are ignored.
	 */
	private void setAttribute(MutableAttributeSet characterAttributes, MutableAttributeSet paragraphAttributes, String word, Integer parameter) {
		int value = parameter == null ? 1 : parameter.intValue();
		RTFAttribute attribute = straightforwardAttributes.get(word);
		if (attribute != null) {
			// The value goes to the character or paragraph set, by the attribute's domain.
			attribute.set(attribute.domain() == RTFAttribute.D_CHARACTER ? characterAttributes : paragraphAttributes, value);
		} else if ("ulnone".equals(word)) {
			StyleConstants.setUnderline(characterAttributes, false);
		} else if ("nosupersub".equals(word)) {
			StyleConstants.setSubscript(characterAttributes, false);
			StyleConstants.setSuperscript(characterAttributes, false);
		} else if ("f".equals(word) && fonts.containsKey(value)) {
			StyleConstants.setFontFamily(characterAttributes, fonts.get(value));
		} else if ("fs".equals(word)) {
			// Half points: "\fs24" gives 12, and an odd value rounds down.
			StyleConstants.setFontSize(characterAttributes, value / 2);
		} else if ("cf".equals(word)) {
			// "\cf0" points at the automatic color and removes the foreground.
			setColor(characterAttributes, StyleConstants.Foreground, getColor(value));
		} else if ("cb".equals(word) || "highlight".equals(word)) {
			setColor(characterAttributes, StyleConstants.Background, getColor(value));
		} else if ("cbpat".equals(word) && getColor(value) != null) {
			paragraphAttributes.addAttribute("cbpat", getColor(value));
		} else if ("ql".equals(word)) {
			StyleConstants.setAlignment(paragraphAttributes, StyleConstants.ALIGN_LEFT);
		} else if ("qc".equals(word)) {
			StyleConstants.setAlignment(paragraphAttributes, StyleConstants.ALIGN_CENTER);
		} else if ("qr".equals(word)) {
			StyleConstants.setAlignment(paragraphAttributes, StyleConstants.ALIGN_RIGHT);
		} else if ("qj".equals(word)) {
			StyleConstants.setAlignment(paragraphAttributes, StyleConstants.ALIGN_JUSTIFIED);
		} else {
			// Anything else may be a border word; any other word stops there.
			setBorderAttribute(paragraphAttributes, word, value);
		}
	}

	private void setBorderAttribute(MutableAttributeSet paragraphAttributes, String word, int value) {
		Constants.BorderType side = null;
		if ("brdrt".equals(word)) {
			side = Constants.BorderType.TOP;
		} else if ("brdrb".equals(word)) {
			side = Constants.BorderType.BOTTOM;
		} else if ("brdrl".equals(word)) {
			side = Constants.BorderType.LEFT;
		} else if ("brdrr".equals(word)) {
			side = Constants.BorderType.RIGHT;
		} else if ("box".equals(word)) {
			side = Constants.BorderType.BOX;
		}
		if (side != null) {
			// A side word starts a new border. The style, width and color words after it change
			// this same object, which is already in the attribute set.
			state.border = new Border();
			paragraphAttributes.addAttribute(side, state.border);
			return;
		}
		Border border = state.border;
		// Border words with no side word before them are ignored.
		if (border == null) {
			return;
		}
		if ("brdrs".equals(word)) {
			border.setStyle(Border.BorderStyle.SINGLE_THICKNESS);
		} else if ("brdrth".equals(word)) {
			border.setStyle(Border.BorderStyle.DOUBLE_THICKNESS);
		} else if ("brdrsh".equals(word)) {
			border.setStyle(Border.BorderStyle.SHADOWED);
		} else if ("brdrdb".equals(word)) {
			border.setStyle(Border.BorderStyle.DOUBLE);
		} else if ("brdrdot".equals(word)) {
			border.setStyle(Border.BorderStyle.DOTTED);
		} else if ("brdrdash".equals(word)) {
			border.setStyle(Border.BorderStyle.DASHED);
		} else if ("brdrhair".equals(word)) {
			border.setStyle(Border.BorderStyle.HAIRLINE);
		} else if ("brdrw".equals(word)) {
			border.setWidth(value);
		} else if ("brsp".equals(word)) {
			border.setSpace(value);
		} else if ("brdrcf".equals(word)) {
			border.setColor(getColor(value));
		}
	}

	/**
	 * Sets the color, or removes it for the automatic color.
	 */
	private void setColor(MutableAttributeSet attributes, Object key, Color color) {
		if (color != null) {
			attributes.addAttribute(key, color);
		} else {
			attributes.removeAttribute(key);
		}
	}

	private Color getColor(int index) {
		// An index out of range gives null, like the automatic color.
		return index >= 0 && index < colors.size() ? colors.get(index) : null;
	}

	private ListTable.List getList(Integer override) {
		ListTable.List list = listsByOverride.get(override);
		if (list == null) {
			// An unknown override or list id gives a bulleted list.
			Boolean numbered = numberedByListId.get(listIdByOverride.get(override));
			list = listTable.generateNewList(numbered != null && numbered.booleanValue());
			listsByOverride.put(override, list);
		}
		return list;
	}

	private void addStyle() {
		String name = tableEntry.toString().trim();
		// Entries without a number or a name are not added; the entry is reset either way.
		if (entryNumber != null && name.length() > 0 && styleAttributes != null) {
			Style style = target.addStyle(name, null);
			style.addAttributes(styleAttributes);
			if (style.getAttribute("style:type") == null) {
				// An entry without \s or \cs counts as a paragraph style.
				style.addAttribute("style:type", "paragraph");
			}
			styles.put(entryNumber, style);
		}
		entryNumber = null;
		tableEntry.setLength(0);
		styleAttributes = new SimpleAttributeSet();
	}

	private void endParagraph() {
		flushText();
		// An empty paragraph in a table still opens a cell, so its line end belongs to that cell.
		if (state.inTable && currentCell == null) {
			startCell();
		}
		if (!state.inTable) {
			// A paragraph outside tables ends the current table, so the next row starts a new one.
			afterRow = false;
		}
		insertParagraphEnd();
	}

	private void insertParagraphEnd() {
		int position = target.getLength();
		insert("\n", new SimpleAttributeSet(state.characterAttributes));
		MutableAttributeSet attributes = new SimpleAttributeSet(state.paragraphAttributes);
		attributes.setResolveParent(state.paragraphAttributes.getResolveParent());
		// Replaces the attributes of the paragraph just ended, the one that holds the new line
		// end.
		target.setParagraphAttributes(position, 1, attributes, true);
	}

	private void startCell() {
		currentCell = new Cell();
		currentCell.setBegin(target.getLength());
		// End one before begin marks the cell as empty until endCell.
		currentCell.setEnd(target.getLength() - 1);
	}

	private void endCell() {
		if (currentCell == null) {
			// A "\cell" with no text gives an empty cell.
			startCell();
		}
		// The offset of the last character before \cell; it stays below begin if the cell got no
		// text.
		currentCell.setEnd(target.getLength() - 1);
		pendingCells.add(currentCell);
		currentCell = null;
	}

	private void finishRow() {
		if (currentCell != null) {
			endCell();
		}
		if (pendingCells.isEmpty()) {
			return;
		}
		for (int i = 0; i < pendingCells.size(); i++) {
			Cell cell = pendingCells.get(i);
			cell.setHeader(headerRow);
			// Definitions apply by position; cells beyond them get no merge flags.
			if (i < cellDefinitions.size()) {
				cell.setColSpan(cellDefinitions.get(i)[0]);
				cell.setRowSpan(cellDefinitions.get(i)[1]);
			}
		}
		// A row right after another row continues that row's table.
		rowsInfo.addRow(new TableRow(pendingCells), !afterRow);
		pendingCells = new ArrayList<Cell>();
		// Each row ends with its own line end, so the next row begins in a new paragraph.
		insertParagraphEnd();
		afterRow = true;
	}

	private void handlePictureWord(String word, int value) {
		if ("picw".equals(word)) {
			pictureInfo.setPicw(value);
		} else if ("pich".equals(word)) {
			pictureInfo.setPich(value);
		} else if ("picscalex".equals(word)) {
			pictureInfo.setPicscalex(value);
		} else if ("picscaley".equals(word)) {
			pictureInfo.setPicscaley(value);
		}
	}

	/**
	 * Puts a picture into the document if its format is known (BMP, GIF and TIFF as PNG).
	 */
	private void endPicture() {
		byte[] imageBytes = pictureBytes.toByteArray();
		ImageFormats.ImageFormat format = ImageFormats.detectImageFormat(imageBytes);
		if (format == ImageFormats.ImageFormat.BMP || format == ImageFormats.ImageFormat.GIF || format == ImageFormats.ImageFormat.TIFF) {
			imageBytes = ImageFormats.convertToPNG(imageBytes);
			// Detected again because the conversion gives PNG. A failed conversion gives null, and
			// the picture is skipped.
			format = ImageFormats.detectImageFormat(imageBytes);
		}
		if (imageBytes == null || format == ImageFormats.ImageFormat.NOT_IDENTIFIED) {
			logger.info("Picture of unknown format skipped");
			return;
		}
		try {
			// The MD5 of the bytes is their key, so a picture used twice is stored once.
			pictureInfo.setMd5Hash(new StreamDigester("MD5").createCheckSum(imageBytes));
		} catch (NoSuchAlgorithmException ex) {
			logger.warn(ex.getMessage(), ex);
			return;
		}
		pictureInfo.setImageFormat(format);
		imagesMap.put(pictureInfo.getMd5Hash(), imageBytes);
		imageInfoList.add(pictureInfo);
		// The current state belongs to the picture group; the enclosing one holds the text
		// attributes and the table flag.
		if (stateStack.peek().inTable && currentCell == null) {
			startCell();
		}
		MutableAttributeSet attributes = new SimpleAttributeSet(stateStack.peek().characterAttributes);
		attributes.addAttribute("Image", pictureInfo);
		// "#img#" marks the picture's place in the text; RTFGenerator writes the picture instead
		// of this text.
		insert("#img#", attributes);
	}

	/**
	 * A paragraph border: style, color, width and space to the text (width and space in twips).
	 */
	static class Border {

		enum BorderStyle {
			SINGLE_THICKNESS, DOUBLE_THICKNESS, SHADOWED, DOUBLE, DOTTED, DASHED, HAIRLINE
		}

		/**
		 * Defaults: a single line, width and space 0, and the automatic color (null).
		 */
		private BorderStyle style = BorderStyle.SINGLE_THICKNESS;
		private Color color;
		private int width;
		private int space;

		public BorderStyle getStyle() {
			return style;
		}

		public void setStyle(BorderStyle style) {
			this.style = style;
		}

		public Color getColor() {
			return color;
		}

		public void setColor(Color color) {
			this.color = color;
		}

		int getWidth() {
			return width;
		}

		int getSpace() {
			return space;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public void setSpace(int space) {
			this.space = space;
		}
	}

	/**
	 * A table cell: the offsets of its first and last character in the document (end below begin
	 * for an empty cell), whether it is a header cell, and whether it is merged with the cell to
	 * its left (column span) or above (row span).
	 */
	static class Cell {
		private int begin;
		private int end;
		private boolean header;
		private boolean colSpan;
		private boolean rowSpan;

		public int getBegin() {
			return begin;
		}

		int getEnd() {
			return end;
		}

		public void setBegin(int begin) {
			this.begin = begin;
		}

		public void setEnd(int end) {
			this.end = end;
		}

		public boolean isHeader() {
			return header;
		}

		public void setHeader(boolean header) {
			this.header = header;
		}

		public boolean isColSpan() {
			return colSpan;
		}

		public void setColSpan(boolean colSpan) {
			this.colSpan = colSpan;
		}

		public boolean isRowSpan() {
			return rowSpan;
		}

		public void setRowSpan(boolean rowSpan) {
			this.rowSpan = rowSpan;
		}

		public boolean isEmpty() {
			return end < begin;
		}
	}

	/**
	 * The cells of one table row, left to right.
	 */
	static class TableRow {
		private final ArrayList<Cell> cells;
		private int tableIndex;

		public TableRow(ArrayList<Cell> cells) {
			this.cells = cells;
		}

		ArrayList<Cell> getCells() {
			return cells;
		}
	}

	/**
	 * The table rows of a document in document order, with the table each belongs to.
	 */
	static class RowsInfo {
		private final ArrayList<TableRow> rows = new ArrayList<TableRow>();
		private int tableCount = 0;
		private Hashtable<Integer, ArrayList<Cell>> cellBeginPositions = new Hashtable<Integer, ArrayList<Cell>>();

		/**
		 * Adds the next row; the first row of a table begins a new table.
		 */
		public void addRow(TableRow row, boolean firstRowInTable) {
			// The very first row always opens table 0.
			if (firstRowInTable || tableCount == 0) {
				tableCount++;
			}
			row.tableIndex = tableCount - 1;
			rows.add(row);
		}

		/**
		 * Indexes the cells of all rows by their begin offset (cells that begin at the same
		 * offset, e.g. after an empty cell, in row order), for {@link #getCellBeginPositionsMap()}.
		 */
		public void prepareSpans() {
			// Rebuilt from all rows on each call.
			Hashtable<Integer, ArrayList<Cell>> positions = new Hashtable<Integer, ArrayList<Cell>>();
			for (TableRow row : rows) {
				for (Cell cell : row.cells) {
					ArrayList<Cell> cells = positions.get(cell.begin);
					if (cells == null) {
						cells = new ArrayList<Cell>();
						positions.put(cell.begin, cells);
					}
					cells.add(cell);
				}
			}
			cellBeginPositions = positions;
		}

		/**
		 * The cells by begin offset, as of the last {@link #prepareSpans()}; the caller may take
		 * cells out of it as it writes them.
		 */
		public Hashtable<Integer, ArrayList<Cell>> getCellBeginPositionsMap() {
			return cellBeginPositions;
		}

		/**
		 * The row that the paragraph is part of, or null outside tables.
		 */
		public TableRow getParagraphRow(Element paragraph) {
			if (paragraph == null) {
				return null;
			}
			for (TableRow row : rows) {
				// Rows without cells are skipped, so rowBegin and rowEnd always find a cell. A row
				// matches if it begins before the paragraph's end and ends at or after its start.
				if (!row.cells.isEmpty() && rowBegin(row) < paragraph.getEndOffset() && rowEnd(row) >= paragraph.getStartOffset()) {
					return row;
				}
			}
			return null;
		}

		/**
		 * The last cell that has text in the paragraph, or null outside tables.
		 */
		public Cell getLastParagraphCell(Element paragraph) {
			TableRow row = getParagraphRow(paragraph);
			if (row == null) {
				return null;
			}
			Cell result = null;
			for (Cell cell : row.cells) {
				// Math.max lets an empty cell count at its begin offset.
				if (cell.begin < paragraph.getEndOffset() && Math.max(cell.end, cell.begin) >= paragraph.getStartOffset()) {
					result = cell;
				}
			}
			return result;
		}

		/**
		 * True if the row of the paragraph ends in it (or the paragraph is in no row).
		 */
		public boolean lastParagraphInRow(Element paragraph) {
			TableRow row = getParagraphRow(paragraph);
			// The row ends in this paragraph if its last character lies before the paragraph's end
			// offset.
			return row == null || rowEnd(row) < paragraph.getEndOffset();
		}

		/**
		 * The number of the table of the row, from 0 in document order.
		 */
		public int getTableIndex(TableRow row) {
			return row.tableIndex;
		}

		private static int rowBegin(TableRow row) {
			return row.cells.get(0).begin;
		}

		private static int rowEnd(TableRow row) {
			Cell last = row.cells.get(row.cells.size() - 1);
			// For an empty last cell, its begin counts as its end.
			return Math.max(last.end, last.begin);
		}
	}
}
