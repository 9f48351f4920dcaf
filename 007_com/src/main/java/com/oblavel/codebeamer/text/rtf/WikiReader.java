/*
 * Converts wiki markup into formatted content of a Swing StyledDocument: handleText, handleKeyword
 * and handleTilde receive the parsed markup, and this reader appends text, paragraph ends, links,
 * images and table cells to the document. Which markup is open is kept in an on/off map per
 * keyword. Line-start, pending-space and pending-newline flags decide whether a line break becomes
 * a space, starts a new paragraph, or ends a list, heading or table row. Plugin, link and
 * preformatted sources are gathered in a buffer and rendered when their end keyword arrives, and a
 * Table plugin is parsed by a second reader on the same document. The list table, the table row
 * info and the image collections pass between readers as document properties, and close must run
 * last to end open markup and store them.
 */
package com.oblavel.codebeamer.text.rtf;

import com.calsanix.jspwiki.WikiException;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.StreamDigester;
import com.oblavel.codebeamer.utils.images.ImageFormats;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiInlinedResourceProvider;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.log4j.Logger;

/**
 * Class to parse Wiki Syntax to RTF.
 */
public class WikiReader extends WikiParser {

    /** Logger for this class */
    private static final Logger logger = Logger.getLogger(WikiReader.class.getName());

	/**
	 * Document that receives all output; it also carries the list table, row info and image
	 * collections as properties shared with nested readers.
	 */
	private StyledDocument target; 

    /**
     * Holds the root character and paragraph attribute sets under the keys "chr" and "pgf", as set
     * up in the constructor.
     */
    private Dictionary<String, MutableAttributeSet> parserState = new Hashtable<String, MutableAttributeSet>();

	/**
	 * On/off state of every WikiKeyword; the constructor adds an entry for each value, so isActive
	 * never meets a missing key.
	 */
	private Dictionary<WikiKeyword, Boolean> keywordsActivity;

	/**
	 * Its entries are copied into the document properties when close runs.
	 */
	private MutableAttributeSet documentAttributes = new SimpleAttributeSet();
	   
    /**
     * When set, merged into the attributes of the next text run and then cleared.
     */
    private MutableAttributeSet pendingAttributes;

    // Default Wiki syntax style parameters:
    public static final Color defaultColor = Color.black;
    public static final String defaultFontFamily = "Arial";
    /**
     * Font size for body text; headings use the larger sizes below.
     */
    public static final int defaultFontSize = 9;
    public static final String monospacedFontFamily = "Courier";
    
    /**
     * Heading font sizes, used both by the heading paragraph styles and, through addHeadingStyle,
     * by the heading characters.
     */
    public static final int heading1Size = 18;
    public static final int heading2Size = 16;
    public static final int heading3Size = 14;
    public static final int heading4Size = 12;
    public static final int heading5Size = 10;
    
    /**
     * Name of the document style added for multi-line preformatted blocks.
     */
    public static final String preFormattedStyleName = "Preformatted block";
    public static final String commentStyleName = "Comment block";
    
    /**
     * Paragraph styles for the five heading levels, added to the document in the constructor;
     * keywordSwitchOn makes one of them the resolve parent of the current paragraph attributes.
     */
    private final Style heading1Style;
    private final Style heading2Style;
    private final Style heading3Style;
    private final Style heading4Style;
    private final Style heading5Style;
	/**
	 * Text collected after a CSS-style keyword while its style name or inline style list is read;
	 * null or empty when nothing is pending, and any leftover is written as plain text before the
	 * next text or keyword.
	 */
	private String cssString;
    
    /**
     * True once text has been written since the last paragraph end.
     */
    private boolean inParagraph = false;
    /**
     * Root character attributes, used for the newline that ends each paragraph.
     */
    private MutableAttributeSet characterAttributes;
    /**
     * Attributes of the paragraph being built; list, quote, heading and comment keywords change
     * them, and resetAttributes replaces them after a paragraph ends.
     */
    private MutableAttributeSet paragraphAttributes;    
    /**
     * True at a line start; line-beginning keywords and table cell markers are only honoured while
     * it holds.
     */
    private boolean afterNewLineChar = true;
    /**
     * A single line break that has not been used yet: it becomes a space before the next text in
     * the same paragraph, or ends the paragraph when a line-beginning keyword or cell marker
     * follows.
     */
    private boolean pendingNewLineChar = false;
    /**
     * True between a CSS-style keyword and the end of its style name or inline style list.
     */
    private boolean cssStyleParsing = false;
	/**
	 * Innermost character level of the CSS style stack; outer levels are reached through resolve
	 * parents.
	 */
	private MutableAttributeSet cssAttributes = null;
	/**
	 * Innermost paragraph level of the same stack; appendNewCSSStyle always pushes a paragraph
	 * level and a character level together.
	 */
	private MutableAttributeSet cssParagraphAttributes = null;
    /**
     * Replaced in the constructor by the list table stored in the document.
     */
    private ListTable listTable = new ListTable();
    /**
     * Created for the first bulleted item and kept for the rest of this reader's life.
     */
    private ListTable.List bulletedList;
    /**
     * Reset when a line begins with text, when a bulleted item comes, or at a blank line, so the
     * next numbered item generates a new list.
     */
    private ListTable.List numberedList;
    /**
     * Paragraph ends written since the last text, plugin start, link start or preformatted block;
     * endParagraph compares it with limitParagraphs, and handleDoubleLineBreak uses whether it is
     * odd.
     */
    private int lastNewParagraphs = 0;
    /**
     * Replaced in the constructor by the row info stored in the document, so rows from nested
     * table readers land in the same collection.
     */
    private RTFReader.RowsInfo rowsInfo = new RTFReader.RowsInfo();
    /**
     * Cell being filled; its begin is the document length at the moment its marker was read.
     */
    private RTFReader.Cell currentCell;
    /**
     * Finished cells of the current row, turned into a TableRow by finishTableRow.
     */
    private ArrayList<RTFReader.Cell> pendingCells = new ArrayList<RTFReader.Cell>();
    /**
     * Raw source of the open plugin, link or preformatted block.
     */
    private StringBuilder textBuffer = new StringBuilder();
    /**
     * Row written for the previous line, or null if that line was no table row; null marks the
     * next row as the first row of a new table.
     */
    private RTFReader.TableRow lastParagraphRow;
    /**
     * True right after a forced line break; keywordSwitchOff then skips its extra paragraph end,
     * and finishTableRow sets the cell end one position later.
     */
    private boolean afterForcedLineBreak;
	/**
	 * Created by the first multi-line preformatted block and reused after that.
	 */
	private Style preFormattedStyle;
    /**
     * Nesting depth of plugin start keywords; only the outermost pair opens and closes the plugin.
     */
    private int openPluginKeywords;
	/**
	 * The last text ended with a space that is not written yet; it is emitted before the next text
	 * or before a keyword that isn't a table cell marker.
	 */
	private boolean pendingSpace;
	/**
	 * Set after a table cell marker so that leading spaces of the cell content are dropped.
	 */
	private boolean skipNextSpaces;
	/**
	 * Count of link start keywords seen inside the current plugin source.
	 */
	private int openLinkStartKeywords;
    /**
     * True after a multi-line preformatted block until text or a keyword follows; it changes how
     * many paragraph ends the next blank line or block adds.
     */
    private boolean afterPreformattedBlock;
    /** Attributes that can be applied directly, looked up by their RTF keyword. */
    private static final Dictionary<String, RTFAttribute> straightforwardAttributes = RTFAttributes.attributesByKeyword();

    // Border and background colors of the styled boxes
    public static final Color defaultInfoBoxColor         = new Color(60, 120, 181);
    public static final Color defaultWarningBoxColor      = new Color(240, 192, 0);
    public static final Color defaultErrorBoxColor        = new Color(204, 0, 0);
    public static final Color defaultCommentBoxColor      = new Color(180, 180, 180);
    /**
     * Background colours of the four boxes, stored as the "cbpat" paragraph attribute; the border
     * colours above draw each box, and the comment-box border colour also draws quote borders.
     */
    public static final Color defaultInfoBoxBgColor       = new Color(216, 228, 241);
    public static final Color defaultWarningBoxBgColor    = new Color(255, 255, 206);
    public static final Color defaultErrorBoxBgColor      = new Color(255, 204, 204);
    public static final Color defaultCommentBoxBgColor    = new Color(245, 245, 245);
    
    /**
     * May be null; attachments then can't be loaded, and an image link that needs one falls back
     * to a plain link.
     */
    private CodeBeamerWikiContext wikiContext;
    /**
     * Image bytes keyed by their MD5 hash, so identical images are stored once.
     */
    private Hashtable<String, byte[]> imagesMap = new Hashtable<String, byte[]>();
    /**
     * One entry for every image link written, even when several entries share the same bytes.
     */
    private ArrayList<RTFImageInfo> imageInfoList = new ArrayList<RTFImageInfo>();
    /**
     * Upper bound on lastNewParagraphs checked by endParagraph, or -1 for no bound; it is set to 2
     * only while CSS levels are being closed.
     */
    private int limitParagraphs = -1;
    /**
     * True for the nested reader of a Table plugin; a blank line then aborts the parse.
     */
    private boolean tableParsing = false;
    /**
     * Set when a table parse is aborted; after that, all text, keywords and tildes are ignored.
     */
    private boolean skipEverything = false;
  
    /**
     * Base for plugin renderers: holds the raw plugin source and turns it into markup that can be
     * parsed.
     */
    private abstract class PluginHandler {
        
        protected final String inputMarkup;

        public PluginHandler(String inputMarkup) {
            this.inputMarkup = inputMarkup;
        }

        public abstract String getProcessedPluginString();

    }
    
    private class TablePluginHandler extends PluginHandler {

        public static final String PLUGIN_NAME = "Table";
        
        public TablePluginHandler(String inputMarkup) {
            super(inputMarkup);
        }

        @Override
        public String getProcessedPluginString() {
            // Drops the plugin name, everything before the first '|', trailing spaces and
            // newlines, and any parenthesised style right after a '|', then ends the result with
            // one newline. Example: "Table x\n|(w:1)a|b\n " gives "|(w:1)a|b" and then "|a|b\n";
            // with no '|' at all the result is just "\n".
            String result = inputMarkup.substring(PLUGIN_NAME.length());
            int i;
            // The loop body is empty: i stops at the first '|' or at the end of the string.
            for (i = 0; i < result.length() && result.charAt(i) != '|'; ++i);
            result = result.substring(i);
            // Walks back over trailing newlines and spaces, so i ends on the last character to
            // keep, or on -1.
            for (i = result.length()-1; i >= 0 && (result.charAt(i) == '\n' || result.charAt(i) == ' '); --i);
            result = result.substring(0, i+1);
            result = result.replaceAll("\\|\\([^\\)]*\\)", "|");
            result += '\n';
            return result;
        }
        
    }

    /**
     * Reuses the list table and the table row info stored in the document, creating and storing
     * them if absent, so every reader on one document shares them. The image collections are read
     * the same way but are only written back by saveProperies.
     */
    public WikiReader(StyledDocument destination, CodeBeamerWikiContext context) {
        this.target = destination;
        this.wikiContext = context;
        characterAttributes = rootCharacterAttributes();
        this.parserState.put("chr",characterAttributes);
        paragraphAttributes = rootParagraphAttributes();
        this.parserState.put("pgf",paragraphAttributes);
        keywordsActivity = new Hashtable<WikiKeyword, Boolean>();
        // Every keyword starts switched off.
        for (WikiKeyword kw : WikiKeyword.values()) {
        	keywordsActivity.put(kw, Boolean.FALSE);
        }
        this.listTable = (ListTable)this.target.getProperty("listtable");
        if (this.listTable == null) {
        	this.listTable = new ListTable();
            this.target.putProperty("listtable", this.listTable);
        }
        this.rowsInfo = (RTFReader.RowsInfo)this.target.getProperty("tableRowsInfo");
        if (this.rowsInfo == null) {
        	this.rowsInfo = new RTFReader.RowsInfo();
            this.target.putProperty("tableRowsInfo", this.rowsInfo);
        }
        this.imagesMap = (Hashtable)this.target.getProperty("ImagesBytes");
        if (this.imagesMap == null) {
        	this.imagesMap = new Hashtable<String, byte[]>();
        }
        this.imageInfoList = (ArrayList)this.target.getProperty("ImagesInfo");
        if (this.imageInfoList == null) {
        	this.imageInfoList = new ArrayList<RTFImageInfo>();
        }
        
		// Adds the five heading styles to the document under fixed names.
		heading1Style = createStyle("heading 1", defaultFontFamily, heading1Size, true); 
		heading2Style = createStyle("heading 2", defaultFontFamily, heading2Size, true);
		heading3Style = createStyle("heading 3", defaultFontFamily, heading3Size, true);
		heading4Style = createStyle("heading 4", defaultFontFamily, heading4Size, true);
		heading5Style = createStyle("heading 5", defaultFontFamily, heading5Size, true);
    }

	/**
	 * Adds a named document style with no parent, marks it as a non-additive, visible paragraph
	 * style, and sets the given font, size and weight.
	 */
	private Style createStyle(String name, String font, int size, boolean bold) {
		final Style newStyle = target.addStyle(name, null);
        MutableAttributeSet attributes = new SimpleAttributeSet();
		newStyle.addAttributes(attributes);
        newStyle.addAttribute("style:type", "paragraph");
        newStyle.addAttribute("style:additive", false);
        newStyle.addAttribute("style:hidden", false);
        StyleConstants.setFontFamily(newStyle, font);
        StyleConstants.setFontSize(newStyle, size);
		StyleConstants.setBold(newStyle, bold);
		return newStyle;
    }
    
    @Override
    protected void handleText(String text) {
        // Once a table parse has been aborted, nothing more is written.
        if (skipEverything) {
            return;
        }
        // Inside a plugin, link or preformatted block the text is only collected; it is rendered
        // when the end keyword arrives.
        if (isActive(WikiKeyword.PLUGIN_START) || isActive(WikiKeyword.LINK_START) || isActive(WikiKeyword.PREFORMATTED_START)) {
            this.textBuffer.append(text);
        } else {
			// While a CSS style name or style list is still open, the text goes to handleCSS
			// instead of the document.
			if (this.cssStyleParsing) {
				handleCSS(text, null, false);
			} else {
				// Text left over from CSS parsing is written first, as plain text, so it keeps its
				// place before the new text.
				if (cssString != null && cssString.length() > 0) {
					this.cssStyleParsing = false;
					String tmp = this.cssString;
					cssString = null;
					handleText(tmp);
				}
				// A newline followed by a space continues the line, so it becomes a plain space.
				// In a heading the first such break is restored so the heading still ends there:
				// "Title\n more" becomes "Title more", then '\n' is inserted at index 5, giving
				// "Title\n more" again.
				int firstNLWithSpace = text.indexOf("\n ");
				text = text.replace("\n ", " ");
				if (firstNLWithSpace != -1 && (isActive(WikiKeyword.HEADING1) || isActive(WikiKeyword.HEADING2) ||
						isActive(WikiKeyword.HEADING2_OLD) || isActive(WikiKeyword.HEADING3) ||
						isActive(WikiKeyword.HEADING3_OLD) || isActive(WikiKeyword.HEADING4) ||
						isActive(WikiKeyword.HEADING4_OLD) || isActive(WikiKeyword.HEADING5))) {
					StringBuilder buffer = new StringBuilder(text);
					buffer.insert(firstNLWithSpace, '\n');
					text = buffer.toString();
				}
				// Blank lines split paragraphs and single newlines split lines. split drops
				// trailing empty strings, so trailing newlines are checked on their own: "a\n"
				// ends with a single break and "a\n\n" ends with a double one.
				String[] paragraphs = text.split("\n\n");
				for (int i = 0; i < paragraphs.length; ++i) {
					// add single line breaks:
					String[] strings = paragraphs[i].split("\n");
					for (int j = 0; j < strings.length; ++j) {
						handleTextInternal(strings[j]);
						if (j < strings.length-1) {
							handleSingleLineBreak();
						}
					}
					if (paragraphs[i].endsWith("\n")) {
						handleSingleLineBreak();
					}
					if (i < paragraphs.length-1) {
						handleDoubleLineBreak();
					}
				}
				if (text.endsWith("\n\n")) {
					handleDoubleLineBreak();
				}
			}
        }
    }

	/**
	 * Adds text to cssString and tries to read what follows a CSS-style keyword: either an inline
	 * list "(prop:value;...)" or a style name ending at the first space or newline. It returns
	 * false only when parsing failed, after handleCSSParsingFail has restored the text. It returns
	 * true when the text was used or more text is still needed. cssKeywordPending says that no
	 * more text will come, so an unfinished style fails.
	 */
	private boolean handleCSS(String text, WikiKeyword keyword, boolean cssKeywordPending) {
		cssString += text;
		int spaceIndex = cssString.indexOf(' ');
		int newLineIndex = cssString.indexOf('\n');
		// Inline style list: it can only be read once the closing parenthesis has arrived; a
		// newline or the end of input before that makes it fail.
		if (cssString.indexOf("(") == 0) {
			if (cssString.indexOf(")") > 0) {
				// Example: "(color:red; background-color:yellow)text" yields a foreground and a
				// background attribute, if ColorResolver recognises both colours, and leaves
				// "text" in cssString.
				String styles = cssString.substring(1, cssString.indexOf(")"));
				MutableAttributeSet newCSSStyle = new SimpleAttributeSet();
				String[] styleArray = styles.split(";");
				for (String style : styleArray) {
					parseCSSStyleString(style, newCSSStyle);
				}
				// A list that yields no attribute at all counts as a failure.
				if (newCSSStyle.getAttributeCount() != 0) {
					appendNewCSSStyle(newCSSStyle, null);
					if (cssString.indexOf(")") != cssString.length() - 1) {
						cssString = cssString.substring(cssString.indexOf(")")+1);
					} else {
						cssString = "";
					}
					cssStyleParsing = false;
					return true;
				} else {
					// css string parsing fail
					handleCSSParsingFail(keyword);	
					return false;
				}
			} else if (newLineIndex != -1 || cssKeywordPending) {
				// css string parsing fail
				handleCSSParsingFail(keyword);	
				return false;
			}
		} else {
			// the style name ends at the first space or line break
			if ((newLineIndex < spaceIndex && newLineIndex != -1) || spaceIndex == -1) {
				 // Example: for "red\nx y" the newline at 3 comes before the space at 5, so the
				 // name ends at 3; with neither character present spaceIndex stays -1 and the name
				 // is still incomplete.
				 spaceIndex = newLineIndex;
			}
			
			// A style name must start with a letter and must not be empty.
			if (spaceIndex == 0 || (cssString.length() > 0 && !Character.isLetter(cssString.charAt(0)))) {
                handleCSSParsingFail(keyword);    
                return false;
			} else if (spaceIndex > 0) {
				String styleName = cssString.substring(0, spaceIndex);
				cssStyleParsing = false;
				// A colour name sets only the foreground; the text after the space stays in
				// cssString and is written later.
				Color namedColor = ColorResolver.getNamedColor(styleName);
				if (ColorResolver.getNamedColor(styleName) != null) {
					MutableAttributeSet newCSSStyle = new SimpleAttributeSet();
					StyleConstants.setForeground(newCSSStyle, namedColor);
					appendNewCSSStyle(newCSSStyle, null);
					if (spaceIndex != cssString.length()-1) {
						cssString = cssString.substring(spaceIndex + 1);
					} else {
						cssString = "";
					}
				} else if (styleName.equals("information")) {
					// information, warning and error each end the open paragraph and push a
					// paragraph level with a coloured box border and background, so the following
					// paragraphs are boxed until that level is closed.
					if (inParagraph) {
						endParagraph();
					}
					MutableAttributeSet newParagraphCSSStyle = new SimpleAttributeSet();
					newParagraphCSSStyle.addAttribute("cbpat", defaultInfoBoxBgColor);
					RTFReader.Border boxBorder = new RTFReader.Border();
					boxBorder.setColor(defaultInfoBoxColor);
					boxBorder.setWidth(15);
					boxBorder.setSpace(160);
					newParagraphCSSStyle.addAttribute(Constants.BorderType.BOX, boxBorder);
					appendNewCSSStyle(null, newParagraphCSSStyle);
					// All whitespace after the name is dropped here, while the colour case drops
					// only the one separating character.
					cssString = trimLeft(cssString.substring(spaceIndex));
				} else if (styleName.equals("warning")) {
					if (inParagraph) {
						endParagraph();
					}
					MutableAttributeSet newParagraphCSSStyle = new SimpleAttributeSet();
					newParagraphCSSStyle.addAttribute("cbpat", defaultWarningBoxBgColor);
					RTFReader.Border boxBorder = new RTFReader.Border();
					boxBorder.setColor(defaultWarningBoxColor);
					boxBorder.setWidth(15);
					boxBorder.setSpace(160);
					newParagraphCSSStyle.addAttribute(Constants.BorderType.BOX, boxBorder);
					appendNewCSSStyle(null, newParagraphCSSStyle);
					cssString = trimLeft(cssString.substring(spaceIndex));
				} else if (styleName.equals("error")) {
					if (inParagraph) {
						endParagraph();
					}
					MutableAttributeSet newParagraphCSSStyle = new SimpleAttributeSet();
					newParagraphCSSStyle.addAttribute("cbpat", defaultErrorBoxBgColor);
					RTFReader.Border boxBorder = new RTFReader.Border();
					boxBorder.setColor(defaultErrorBoxColor);
					boxBorder.setWidth(15);
					boxBorder.setSpace(160);
					newParagraphCSSStyle.addAttribute(Constants.BorderType.BOX, boxBorder);
					appendNewCSSStyle(null, newParagraphCSSStyle);
					cssString = trimLeft(cssString.substring(spaceIndex));
				} else if (styleName.equals("commentbox")) {
					if (inParagraph) {
						endParagraph();
					}
					MutableAttributeSet newParagraphCSSStyle = new SimpleAttributeSet();
					MutableAttributeSet newCSSStyle = new SimpleAttributeSet();
					newParagraphCSSStyle.addAttribute("cbpat", defaultCommentBoxBgColor);
					RTFReader.Border boxBorder = new RTFReader.Border();
					boxBorder.setColor(defaultCommentBoxColor);
					boxBorder.setWidth(15);
					boxBorder.setSpace(160);
					newParagraphCSSStyle.addAttribute(Constants.BorderType.BOX, boxBorder);
					// The comment box also indents its paragraphs and, through its character
					// level, sets a smaller font.
					StyleConstants.setLeftIndent(newParagraphCSSStyle, 360f);
					StyleConstants.setFontSize(newCSSStyle, 7);
					appendNewCSSStyle(newCSSStyle, newParagraphCSSStyle);
					cssString = trimLeft(cssString.substring(spaceIndex));
				} else if (styleName.equals("tabbedSection") || styleName.startsWith("tab-") 
						|| styleName.equals("collapsebox")) {
					// Tabbed sections, tabs and collapse boxes get no box formatting: the level
					// only records the name, and the keyword literal is put back in front of
					// cssString so the keyword and name are written as text. The blank line after
					// it runs with limitParagraphs at 2, so it adds at most two paragraph ends
					// since the last text.
					MutableAttributeSet newParagraphCSSStyle = new SimpleAttributeSet();	
					newParagraphCSSStyle.addAttribute("NamedCSSStyle", styleName);
                    appendNewCSSStyle(null, newParagraphCSSStyle);
                    cssString = WikiKeyword.CSS_STYLED.getLiteral() + cssString;
                    limitParagraphs = 2;
					handleText("\n\n");
					limitParagraphs = -1;
				} else if (cssAttributes != null) {
					// An unknown name while a CSS level is open closes the innermost level; the
					// name itself stays in cssString as text.
					limitParagraphs = 2;
					closeLastCssKeyword();
					limitParagraphs = -1;
				} else {
					// unknown style name: put the keyword back as plain text
					cssString = WikiKeyword.CSS_STYLED.getLiteral() + cssString;
				}
				return true;
			} else if (cssKeywordPending) {
				// css string parsing fail
				handleCSSParsingFail(keyword);	
				return false;
			}
		}
		// No name end and no closing parenthesis yet, and more text may come: keep collecting.
		return true;
	}



	/**
	 * Ends a failed CSS parse. An open CSS level is closed; otherwise the keyword literal is put
	 * back in front of cssString so the source appears as text. If a keyword's literal ended the
	 * parse, it is cut off the end of cssString, because handleKeyword goes on to handle that
	 * keyword itself.
	 */
	private void handleCSSParsingFail(WikiKeyword keyword) {
		this.cssStyleParsing = false;
		if (this.cssAttributes != null) {
			this.limitParagraphs = 2;
			closeLastCssKeyword();
			this.limitParagraphs = -1;
		} else {
			// undetected CSS code retyping
			this.cssString = WikiKeyword.CSS_STYLED.getLiteral() + this.cssString;
		}
		// drop the literal of the keyword that ended the parsing
		if (keyword != null && cssString.length() >= keyword.getLiteral().length()) {
			cssString = cssString.substring(0, cssString.length() - keyword.getLiteral().length());
		}
	}

	/**
	 * Pushes one level onto both CSS stacks, chaining each new set to the previous level through
	 * its resolve parent. A null argument pushes an empty set, so both stacks keep the same depth
	 * and closeLastCssKeyword can pop them together.
	 */
	private void appendNewCSSStyle(MutableAttributeSet newCSSStyle, MutableAttributeSet newParagraphCSSStyle) {
		if (newCSSStyle == null) {
			newCSSStyle = new SimpleAttributeSet();
		}
		if (this.cssAttributes != null) {
			newCSSStyle.setResolveParent(cssAttributes);
		}
		cssAttributes = newCSSStyle;

		if (newParagraphCSSStyle == null) {
			newParagraphCSSStyle = new SimpleAttributeSet();
		}
		if (this.cssParagraphAttributes != null) {
			newParagraphCSSStyle.setResolveParent(this.cssParagraphAttributes);
		}
		cssParagraphAttributes = newParagraphCSSStyle;
	}
    
	private void closeLastCssKeyword() {
		// Close style section
		if (cssParagraphAttributes != null && cssParagraphAttributes.getAttribute("NamedCSSStyle") != null) {
			endParagraph();
			endParagraph();
			handleText("%%");
			endParagraph();
			endParagraph();
		}
		if (cssAttributes != null) {
			cssAttributes = (MutableAttributeSet) cssAttributes.getResolveParent();
		}
		if (cssParagraphAttributes != null) {
			// A paragraph level that has attributes ends the paragraph before it is popped,
			// because endParagraph applies the current paragraph level to the paragraph it closes.
			if (cssParagraphAttributes.getAttributeCount() != 0) {
	            endParagraph();
			}
			cssParagraphAttributes = (MutableAttributeSet) cssParagraphAttributes.getResolveParent();
		}
	}
	
	/**
	 * Removes leading whitespace; null and empty strings come back unchanged.
	 */
	private String trimLeft(String str) {
		if (str == null || str.length() == 0) {
			return str;
		}
		int i = 0;
		for (i = 0; i < str.length() && Character.isWhitespace(str.charAt(i)); i++);
		str = str.substring(i);
		return str;
	}



	/**
	 * Reads one "property:value" entry after removing all spaces, so " color: red " becomes
	 * "color:red". Only color and background-color are used, and a value that ColorResolver can't
	 * turn into a colour adds nothing.
	 */
	private void parseCSSStyleString(String style, MutableAttributeSet attrs) {
		style = style.replace(" ", "");
		if (style.startsWith("color:") && style.length() > "color:".length()) {
			String str = style.substring(style.indexOf(":") + 1);
			Color foregroundColor = ColorResolver.cssStringToColor(str);
			if (foregroundColor != null) {
				StyleConstants.setForeground(attrs, foregroundColor);
			}
		} else if (style.startsWith("background-color:") && style.length() > "background-color:".length()) {
			String str = style.substring(style.indexOf(":") + 1);
			Color backgroundColor = ColorResolver.cssStringToColor(str);
			if (backgroundColor != null) {
				StyleConstants.setBackground(attrs, backgroundColor);
			}
		}
	}

	/**
	 * Writes the text of one line to the document and rebuilds the spaces that line splitting and
	 * trimming removed.
	 */
	private void handleTextInternal(String text) {
        // Text at a line start ends the current numbered list, so the next numbered item generates
        // a new one.
        if (afterNewLineChar) {
            this.numberedList = null;
        }
    	if (text.length() != 0) {
		    // A line starting with ';' starts a new paragraph.
		    if (text.startsWith(";") && afterNewLineChar) {
		    	endParagraph();
		    }
		    // Only one space is kept at each edge: the text is trimmed, and a single leading space
		    // is added back when needed. A trailing space is kept in pendingSpace and written
		    // before the next text, so "foo " followed by "bar" gives "foo bar".
		    boolean endsWithSpace = text.charAt(text.length() - 1) == ' ';
		    boolean startsWithSpace = text.charAt(0) == ' ';
		    text = text.trim();
		    // Text made only of spaces writes nothing and only records whether a space is pending.
		    if (text.length() == 0) {
		    	pendingSpace = endsWithSpace;
		    	return;
		    }
		    // A pending single line break inside a paragraph also becomes a space, so "foo\nbar"
		    // is written as "foo bar"; right after a cell marker skipNextSpaces suppresses the
		    // space.
		    if ((pendingSpace && !skipNextSpaces) || (pendingNewLineChar && inParagraph)) {
		         text = ' ' + text;
		    } else if (startsWithSpace && !skipNextSpaces && inParagraph) {
		        text = ' ' + text;
			} 
		    pendingSpace = endsWithSpace;
    	} else {
    	    // Empty text writes one space only when a space or a line break is pending, as when a
    	    // link follows a line break.
    	    if (!(pendingSpace || pendingNewLineChar)) {
    	        return;
    	    } else {
    	        text = " ";
    	    }
    	}
        // Any written text clears the line-start, pending-break, forced-break and after-block
        // flags.
        skipNextSpaces = false;
    	afterNewLineChar = false;
        pendingNewLineChar = false;
        this.afterForcedLineBreak = false;
        afterPreformattedBlock = false;
        
        if (!inParagraph) {
            beginParagraph();
        }
        // Text resets the count that limits consecutive paragraph ends.
        this.lastNewParagraphs = 0;
        MutableAttributeSet attributes = getChatacterAttributes();
        if (pendingAttributes != null) {
        	attributes.addAttributes(pendingAttributes);
        	pendingAttributes = null;
        }
        
        // Add the characters to the output
        deliverText(text, attributes);
    }

    /**
     * Builds a new character set for the next text from the root attributes and the active
     * keywords. Preformatted text gets only the monospaced font. Otherwise bold, italic, subscript
     * and superscript follow their keywords, header cells are always bold, a heading sets its size
     * and bold, and comments are grey and monospaced. The innermost CSS character level is added
     * last, so its values replace those set before.
     */
    private MutableAttributeSet getChatacterAttributes() {
        MutableAttributeSet set = rootCharacterAttributes();
        if (isActive(WikiKeyword.PREFORMATTED_START)) {
        	StyleConstants.setFontFamily(set, monospacedFontFamily);
        	return set;
        }
        boolean isBold = isActive(WikiKeyword.BOLD);
    	if (currentCell != null && currentCell.isHeader()) {
    	    isBold = true;
    	}
        StyleConstants.setBold(set, isBold);
        boolean isItalic = isActive(WikiKeyword.ITALIC);
        StyleConstants.setItalic(set, isItalic);
        StyleConstants.setSubscript(set, isActive(WikiKeyword.SUBSCRIPT));
        StyleConstants.setSuperscript(set, isActive(WikiKeyword.SUPERSCRIPT));
        boolean isMonospaced = isActive(WikiKeyword.MONOSPACED_START);
        if (isMonospaced) {
        	StyleConstants.setFontFamily(set, monospacedFontFamily);
        }
        if (isActive(WikiKeyword.HEADING1)) {
        	addHeadingStyle(set, heading1Size);
        } else if (isActive(WikiKeyword.HEADING2) || isActive(WikiKeyword.HEADING2_OLD)) {
            addHeadingStyle(set, heading2Size);
        } else if (isActive(WikiKeyword.HEADING3) || isActive(WikiKeyword.HEADING3_OLD)) {
            addHeadingStyle(set, heading3Size);
        } else if (isActive(WikiKeyword.HEADING4) || isActive(WikiKeyword.HEADING4_OLD)) {
            addHeadingStyle(set, heading4Size);
        } else if (isActive(WikiKeyword.HEADING5)) {
            addHeadingStyle(set, heading5Size);
        }
        if (isActive(WikiKeyword.COMMENT)) {
            StyleConstants.setFontFamily(set, monospacedFontFamily);
            StyleConstants.setForeground(set, Color.gray);
        }
        if (cssAttributes != null) {
        	set.addAttributes(cssAttributes);
        }
		return set;
	}

	private void addHeadingStyle(MutableAttributeSet set, int fontSize) {
		StyleConstants.setFontSize(set, fontSize);
		StyleConstants.setBold(set, true);
	}

	/**
	 * Only marks the paragraph as open; nothing is written until text or a paragraph end arrives.
	 */
	private void beginParagraph() {
        inParagraph = true;
    }
    
    /**
     * Writes the newline that closes the current paragraph even when no text was written, so
     * repeated calls add empty paragraphs.
     */
    private void endParagraph() {
    	// With a limit set, at most limitParagraphs ends are written since the last text; with a
    	// limit of 2, a third call returns at once.
    	if (this.lastNewParagraphs >= this.limitParagraphs && this.limitParagraphs != -1) {
    		return;
    	}
    	
    	// Copies are used so that merging the CSS paragraph level doesn't change
    	// paragraphAttributes itself.
    	MutableAttributeSet pgfAttributes = new SimpleAttributeSet(paragraphAttributes);
    	MutableAttributeSet chrAttributes = new SimpleAttributeSet(characterAttributes);
    	if (cssParagraphAttributes != null) {
    		pgfAttributes.addAttributes(cssParagraphAttributes);
    	}
    	
    	finishParagraph(pgfAttributes, chrAttributes);
    	inParagraph = false;
    	pendingSpace = false;
    	afterPreformattedBlock = false;
    	this.lastNewParagraphs ++;
    }
    
    /**
     * Fresh root sets, so list, quote, heading and comment settings don't carry into the next
     * paragraph.
     */
    private void resetAttributes() {
    	paragraphAttributes = rootParagraphAttributes();
    	characterAttributes = rootCharacterAttributes();
    }

    /**
     * A single newline marks a line start, ends the current table row and switches off every
     * keyword that ends at a newline. If any of them was active, the pending break is dropped, so
     * the next text starts without an added space.
     */
    private void handleSingleLineBreak() {
        afterNewLineChar = true;
        pendingNewLineChar = true;
        finishTableRow();
        for (WikiKeyword keyword : WikiKeyword.values()) {
            if (keyword.terminatedByNewLine()) {
                if (keywordSwitchOff(keyword)) {
                    pendingNewLineChar = false;
                }
            }
        }
    }
    
    /**
     * A blank line switches off the keywords that end at a blank line and ends any table row.
     */
    private void handleDoubleLineBreak() {
        for (WikiKeyword keyword : WikiKeyword.values()) {
            if (keyword.terminatedByDoubleNewLine()) {
                keywordSwitchOff(keyword);
            }
        }
        finishTableRow();
    	// In a nested table reader a blank line ends the table: abort and skipEverything make the
    	// rest of the input be ignored.
    	if (tableParsing) {
            abort();
            skipEverything = true;
    	} else {
            this.numberedList = null;
            
    	    // After text the count is 0, so one end makes it 1 and the odd count adds a second,
    	    // empty paragraph. After a preformatted block the count is raised to 1 first, so one
    	    // end makes it 2 and no empty paragraph follows.
    	    if (afterPreformattedBlock) {
    	        this.lastNewParagraphs ++;
    	    }
    	    
			endParagraph();
			
			if (this.lastNewParagraphs%2 == 1) {
			    endParagraph();
			}
			resetAttributes();
			afterNewLineChar = true;
		}
    }

	/**
	 * If a row is being built, closes the current cell, adds the row to the shared row info and
	 * ends the paragraph; otherwise records that the previous line was no table row.
	 */
	private void finishTableRow() {
		if (this.pendingCells.size() > 0 || this.currentCell != null) {
        		        	
        	if (currentCell != null) {
        		// A cell ends at its last character, one less than the document length; after a
        		// forced line break the length itself is used.
        		if (this.afterForcedLineBreak) {
        			this.currentCell.setEnd(target.getLength());
        		} else {
        			this.currentCell.setEnd(target.getLength() - 1);
        		}
	        	pendingCells.add(currentCell);
	        	currentCell = null;
	        }
	        // A row is the first of its table when the previous line produced no row.
	        boolean firstRowInTable = lastParagraphRow == null;
			RTFReader.TableRow row = new RTFReader.TableRow(pendingCells);
	        rowsInfo.addRow(row, firstRowInTable);
	        pendingCells = new ArrayList<RTFReader.Cell>();
	        endParagraph();
	        lastParagraphRow = row;
		} else {
		    lastParagraphRow = null;
		}
	}

    /**
     * Handles one markup keyword; charNum is passed to getLiteral when the keyword is written back
     * as text, and it serves as the nesting level of lists and quotes.
     */
    @Override
    protected void handleKeyword(WikiKeyword keyword, int charNum) {
        if (this.skipEverything) {
            return;
        }
		// While CSS parsing is open, a keyword's literal is first offered to handleCSS; only when
		// that parse fails is the keyword handled as markup.
		if (this.cssStyleParsing && keyword != WikiKeyword.CSS_STYLED) {
            if (handleCSS(keyword.getLiteral(charNum), keyword, false)) {
                return;
            }
		}
		// Unused CSS text is written as plain text before the keyword takes effect.
		if (this.cssString != null && this.cssString.length() != 0) {
			// No terminal ] on the end before a CSS keyword
			this.cssStyleParsing = false;
			String tmp = this.cssString;
			this.cssString = null;
			handleText(tmp);
		}
		// A pending space is written before most keywords, so for example bold text stays apart
		// from the word before it; table cell markers drop the space instead.
		if (keyword != WikiKeyword.TABLE_CELL && keyword != WikiKeyword.TABLE_HEAD && keyword != WikiKeyword.TABLE_COL_SPAN
		        && keyword != WikiKeyword.TABLE_HEAD_COL_SPAN && keyword != WikiKeyword.TABLE_ROW_SPAN && keyword != WikiKeyword.TABLE_HEAD_ROW_SPAN) {
			if (pendingSpace) {
				putSpace();
			}
		} else {
			pendingSpace = false;
		}
        // There are no other keywords that work within the source string of a PLUGIN or LINK bracket. 
		if (isActive(WikiKeyword.PLUGIN_START) && keyword == WikiKeyword.LINK_START) {
		    openLinkStartKeywords++;
            handleKeywordAsPlainText(keyword);
            return;
        } else if (isActive(WikiKeyword.PLUGIN_START) && keyword == WikiKeyword.LINK_END) {
            if (openLinkStartKeywords > 0) {
                openLinkStartKeywords--;
            }
            handleKeywordAsPlainText(WikiKeyword.LINK_END);
            return;
        } else if ((isActive(WikiKeyword.PLUGIN_START) && keyword != WikiKeyword.PLUGIN_END && keyword != WikiKeyword.PLUGIN_START) 
                || (isActive(WikiKeyword.LINK_START) && keyword != WikiKeyword.LINK_END)) {
			// Any other keyword inside a plugin or link source, a line-start keyword in mid-line,
			// or any keyword except the end marker inside a preformatted block is written back as
			// its literal; while a buffer is open, that literal lands in the buffer.
			handleKeywordAsPlainText(keyword, charNum);
            return;
        } else if ((!afterNewLineChar && keyword.isLineBeginingKeyword())
        		|| (isActive(WikiKeyword.PREFORMATTED_START) && keyword != WikiKeyword.PREFORMATTED_END)) {
            handleKeywordAsPlainText(keyword, charNum);
            return;
        } else {
            
            switch (keyword) {
            	case PLUGIN_START: {
                    // plugins may be nested:
                    if (openPluginKeywords < 1) {
                        // The outermost start opens the plugin and clears the buffer; nested
                        // starts are kept in the source and counted.
                        keywordSwitchOn(keyword);
                        openPluginKeywords = 1;
                        this.openLinkStartKeywords = 0;
                        this.textBuffer = new StringBuilder();
                       	this.lastNewParagraphs = 0;
                    } else {
                        // Plugin start keyword appears in a Plugin definition:
                        handleKeywordAsPlainText(keyword,charNum);
                        openPluginKeywords ++;
                    }
            	} break;
            	case PLUGIN_END: {
                    // Only the end that matches the outermost start renders the plugin; inner ends
                    // stay in its source. Example: start, start, end, end keeps one start/end pair
                    // inside the source and renders the plugin at the last end.
                    if (openPluginKeywords == 1) {
                    	keywordSwitchOff(WikiKeyword.PLUGIN_START);
                    	handlePlugin(this.textBuffer.toString());
                    	this.textBuffer = new StringBuilder();
                        openPluginKeywords = 0;
                    } else { 
                        // Plugin end keyword appears in a Plugin definition:
                        handleKeywordAsPlainText(keyword,charNum);
                        // Decrement plugin start keywords counter
                        openPluginKeywords --;
                        
                    }
            	} break;
                case TABLE_CELL:
                case TABLE_HEAD:
        		case TABLE_COL_SPAN:
        		case TABLE_HEAD_COL_SPAN:
        		case TABLE_ROW_SPAN:
        		case TABLE_HEAD_ROW_SPAN: {
                // A cell marker only counts at a line start or inside a row that has already
                // begun; elsewhere '|' is plain text.
                if (afterNewLineChar || currentCell != null) {
                	// A pending line break ends the previous paragraph, so the row starts in a
                	// paragraph of its own.
                	if (this.pendingNewLineChar) {
                	    if (this.inParagraph) {
                	        this.endParagraph();
                	    }
                		this.pendingNewLineChar = false;
                	}
        			// Each marker closes the open cell at the last character written and opens the
        			// next cell at the current document length, so an empty cell ends at begin -
        			// 1.
        			if (currentCell == null) {
        		        currentCell = new RTFReader.Cell();
        		        currentCell.setBegin(target.getLength());
        			} else {
        			    //Column has empty content --> before this column should be an another column
        			    if (currentCell.getBegin() >= target.getLength()) {
                            currentCell.setEnd(currentCell.getBegin() - 1);
        			    }
                        currentCell.setEnd(target.getLength() - 1);
    		        	pendingCells.add(currentCell);
        		        currentCell = new RTFReader.Cell();
        		        currentCell.setBegin(target.getLength());
        			}


                    // The kind of marker sets header, column-span or row-span on the new cell.
                    if (keyword == WikiKeyword.TABLE_HEAD) {
                        currentCell.setHeader(true);
                    } else if (keyword == WikiKeyword.TABLE_HEAD_COL_SPAN || keyword == WikiKeyword.TABLE_COL_SPAN) {
                    	currentCell.setColSpan(true);
                    } else if (keyword == WikiKeyword.TABLE_ROW_SPAN || keyword == WikiKeyword.TABLE_HEAD_ROW_SPAN) {
                    	currentCell.setRowSpan(true);
                    }
                    // Leading spaces of the cell content are dropped.
                    this.pendingSpace = false;
                    this.skipNextSpaces = true;
                } else {
                    // This is a single '|', it has no other meaning in Wiki syntax, so put it to the output:
                    handleKeywordAsPlainText(keyword,charNum);
                    return;
                }
			} break;
			case MONOSPACED_START: {
				keywordSwitchOn(keyword);
        	} break;
        	case MONOSPACED_END: { 
				keywordSwitchOff(WikiKeyword.MONOSPACED_START);
            } break;
            case PREFORMATTED_START: {
            	// Preformatted content is collected raw until the end keyword; the return skips
            	// the flag resets at the end of this method.
            	this.textBuffer = new StringBuilder();
                keywordSwitchOn(keyword);
                return;
            } 
            case PREFORMATTED_END: {
                // The flags are cleared here by hand because the return skips the shared resets
                // below; lastNewParagraphs is reset after the block's own paragraph ends.
                handlePreFormattedBlock();
                this.lastNewParagraphs = 0;
                keywordSwitchOff(WikiKeyword.PREFORMATTED_START);
                afterNewLineChar = false;
                pendingNewLineChar = false;
                this.afterForcedLineBreak = false;
                return;
            } 
            case LINE_BREAK: {
                handleForcedLineBreak();
                return;
            } 
            case HORIZONTAL_RULLER: {
                // Horizontal rules are written as their literal text.
                handleKeywordAsPlainText(keyword, charNum);
            } break;
        	case BULLETED_LIST: {
                keywordSwitchOn(keyword);
                // All bulleted items of this reader share one list.
                if (this.bulletedList == null) {
                	this.bulletedList = this.listTable.generateNewList(false);
                }
                // Example: charNum 2 gives a left indent of 72, a first-line indent of -18 and the
                // zero-based list level 1; levels above 9 are treated as 9.
                if (charNum > 9) {
        	        // Best effort. This is the most of levels RTF/wiki supports.
            	    charNum = 9;
                }
                paragraphAttributes.addAttribute("list", this.bulletedList);
                StyleConstants.setFirstLineIndent(paragraphAttributes, -18);
        		StyleConstants.setLeftIndent(paragraphAttributes, 36*charNum);
        		RTFAttribute ilvl = straightforwardAttributes.get("ilvl");
        		ilvl.set(paragraphAttributes, charNum-1);
                this.numberedList = null;
        	} break;
        	case NUMBERED_LIST: { 
                keywordSwitchOn(keyword);
                // A numbered list is reused until line-start text, a bulleted item or a blank line
                // resets it; after that a new list is generated.
                if (this.numberedList == null) {
                	this.numberedList = this.listTable.generateNewList(true);
                }
                if (charNum > 9) {
        	        // Best effort. This is the most of levels RTF/wiki supports.
            	    charNum = 9;
                }
                paragraphAttributes.addAttribute("list", this.numberedList);
        		StyleConstants.setFirstLineIndent(paragraphAttributes, -18);
        		StyleConstants.setLeftIndent(paragraphAttributes, 36*charNum);
        		RTFAttribute ilvl = straightforwardAttributes.get("ilvl");
        		ilvl.set(paragraphAttributes, charNum-1);
            } break;
            case LINK_START: {
                // A pending line break is first turned into a space through the empty-text path of
                // handleTextInternal, so the link doesn't run into the text of the previous line.
                if (this.pendingNewLineChar) {
                    handleText("");
                }
                keywordSwitchOn(keyword);
                this.textBuffer = new StringBuilder();
               	this.lastNewParagraphs = 0;
            } break;
            case LINK_SKIP: {
                // LINK_SKIP writes the literal link start and opens no link.
                handleKeywordAsPlainText(WikiKeyword.LINK_START);
                return;
            }
            case LINK_END: {
                // A link end outside a link is plain text.
                if (!isActive(WikiKeyword.LINK_START)) {
                    handleKeywordAsPlainText(keyword);
                    return;
                }
                keywordSwitchOff(WikiKeyword.LINK_START);
                String linkText = "";
                String linkValue = "";
                // Splits the buffer at the first '|': "Label|Page" gives the text "Label" and the
                // target "Page"; without a '|', both are the whole buffer.
                int sepIndex = this.textBuffer.indexOf("|");
                if (sepIndex != -1) {
                	linkText = this.textBuffer.substring(0, sepIndex);
                	linkValue = this.textBuffer.substring(sepIndex + 1, this.textBuffer.length());
                } else {
                	linkValue = this.textBuffer.toString();
                	linkText = linkValue;
                }
				if (linkValue != null && linkValue.length() != 0) {
					// Image links are inserted as the placeholder "#img#" carrying an "Image"
					// attribute; if the image can't be loaded, the link falls through to an
					// ordinary text link.
					if (isImageLink(linkValue)) {
                		RTFImageInfo imageInfo = loadImage(linkValue);
                		if (imageInfo != null) {
    						MutableAttributeSet attrs = getChatacterAttributes();
    						attrs.addAttribute("Image", imageInfo);
    						try {
    							target.insertString(target.getLength(), "#img#", attrs);
    						} catch (BadLocationException e) {
    							throw new InternalError(e.getMessage());
    						}
    						break;
    					}
                	}
                	if (!inParagraph) {
                		beginParagraph();
                	}
					// Ordinary links are written as their text with a "Link" attribute that holds
					// the target; an empty target writes nothing.
					MutableAttributeSet attrs = getChatacterAttributes();
                    attrs.addAttribute("Link", linkValue);
                    deliverText(linkText, attrs);
                }
            } break; 
    		case CSS_STYLED: {
				// A new CSS keyword while another is still being parsed forces the old parse to
				// end, writes its leftover text, and then starts collecting for the new one.
				if (this.cssStyleParsing) {
				    handleCSS("", null, true);
                    this.cssStyleParsing = false;
					String tmp = this.cssString;
					cssString = null;
					if (tmp != null && tmp.length() > 0) {
						handleText(tmp);
					}
				}
               	this.cssStyleParsing = true;
               	this.cssString = "";
    		} break;
             case QUOTE: {
                keywordSwitchOn(keyword);
                // Quotes indent by one quote step per level and draw a left border in the
                // comment-box colour.
                StyleConstants.setLeftIndent(paragraphAttributes, Constants.quoteSingleIndent * charNum);
                RTFReader.Border leftBorder = new RTFReader.Border();
                leftBorder.setColor(defaultCommentBoxColor);
                leftBorder.setWidth(30);
                leftBorder.setSpace(50);
                paragraphAttributes.addAttribute(Constants.BorderType.LEFT, leftBorder);
    		} break;
    		case COMMENT : {
	            // The comment wraps the current paragraph attributes in a new set with a white box
	            // border whose resolve parent is the old set, so the old attributes still apply;
	            // switching the comment off replaces both through resetAttributes.
	            keywordSwitchOn(WikiKeyword.COMMENT);
	            SimpleAttributeSet paragraphStyle = new SimpleAttributeSet();
	            RTFReader.Border boxBorder = new RTFReader.Border();
	            boxBorder.setColor(Color.WHITE);
	            boxBorder.setWidth(1);
	            boxBorder.setSpace(0);
	            paragraphStyle.addAttribute(Constants.BorderType.BOX, boxBorder);
	            paragraphStyle.setResolveParent(paragraphAttributes);
				paragraphAttributes = paragraphStyle;
			} break;
		
    		default: {
            
                // Every remaining keyword toggles: its second occurrence switches off what the
                // first one switched on.
                if (isActive(keyword)) {
                    keywordSwitchOff(keyword);
                } else {
                    keywordSwitchOn(keyword);
                }
            }
            }
            // A keyword that gets this far means the line has content, so the line-start and
            // pending-break flags are cleared.
            afterNewLineChar = false;
            pendingNewLineChar = false;
            this.afterForcedLineBreak = false;
            afterPreformattedBlock = false;
        }
    }

	/**
	 * Treats a link as an image when it ends in .jpg, .png, .bmp or .gif, optionally followed by
	 * '!', or when it starts with '!'; the check is case-sensitive.
	 */
	private boolean isImageLink(String linkValue) {
		return linkValue.endsWith(".jpg")  || linkValue.endsWith(".jpg!") || linkValue.endsWith(".png") || linkValue.endsWith(".png!") 
				|| linkValue.endsWith(".bmp") || linkValue.endsWith(".bmp!") || linkValue.endsWith(".gif") || linkValue.endsWith(".gif!") || linkValue.startsWith("!");
	}

	/**
	 * Fetches the image bytes from a URL or from an attachment, as the image info decides,
	 * converts BMP, GIF and TIFF to PNG, and stores the bytes under their MD5 hash. It returns
	 * null when no bytes were read, the format is not identified or MD5 is unavailable; otherwise
	 * the info is also added to imageInfoList.
	 */
	private RTFImageInfo loadImage(String linkValue)  {
		RTFImageInfo imageInfo = new RTFImageInfo();
		imageInfo.setOriginalLink(linkValue);
		byte [] imageBytes = null;
		if (imageInfo.isExternalImage()) {
			imageBytes = getFileFromUrl(linkValue);
		} else {
			imageBytes = getFileFromAttachement(linkValue);
		}
		ImageFormats.ImageFormat format = ImageFormats.detectImageFormat(imageBytes);
		if (format == ImageFormats.ImageFormat.BMP || format == ImageFormats.ImageFormat.GIF || (format == ImageFormats.ImageFormat.TIFF && imageBytes != null)) {
			imageBytes = ImageFormats.convertToPNG(imageBytes);
			format = ImageFormats.detectImageFormat(imageBytes);
		}
		if (imageBytes != null && format != ImageFormats.ImageFormat.NOT_IDENTIFIED) {
    		StreamDigester streamDigester = new StreamDigester("MD5");
			try {
				imageInfo.setMd5Hash(streamDigester.createCheckSum(imageBytes));
				imageInfo.setImageFormat(format);
            	// Identical images get the same hash key, so their bytes are stored once.
            	this.imagesMap.put(imageInfo.getMd5Hash(), imageBytes);
			} catch (NoSuchAlgorithmException e1) {
				logger.warn(e1.getMessage(), e1);
				return null;
			}
            this.imageInfoList.add(imageInfo);
		} else {
			return null;
		}
		return imageInfo;
	}

	/**
	 * Reads the whole response body; an empty body, a malformed URL or an I/O error gives null and
	 * is logged.
	 */
	private byte [] getFileFromUrl(String linkValue) {
        try {
        	URLConnection conn = Common.openURLConnection(linkValue);
    		InputStream in = conn.getInputStream();
            final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            Common.copyStream(in, byteOut);
            return byteOut.size() > 0 ? byteOut.toByteArray() : null;
        } catch (MalformedURLException ex) {
            logger.info("Unable find image URL: " + linkValue, ex);
            return null;
        } catch (IOException ex) {
        	logger.info("Error loading image from URL: " + linkValue, ex);
        	return null;
        }
	}

	/**
	 * Reads an attachment or artifact referenced through the wiki context; gives null without a
	 * context, on a WikiException, on an I/O error or for an empty result.
	 */
	private byte[] getFileFromAttachement(String linkValue) {
		if (wikiContext == null) {
			return null;
		}
    	InputStream is = null;
		try {
			is = WikiInlinedResourceProvider.getInstance()
					.getArtifactOrAttachmentInputStreamByReference(wikiContext, linkValue);
		} catch (WikiException e) {
			logger.info("WikiException occured when loading attach bytes. Link: " + linkValue, e);
			return null;
		}
        final ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        try {
			Common.copyStream(is, byteOut);
		} catch (IOException ex) {
        	logger.info("ERror loading image from link:" + linkValue);
			return null;
		}
        return byteOut.size() > 0 ? byteOut.toByteArray() : null;
	}
    
    /**
     * Renders the collected preformatted text. Text that contains a newline, or a block that began
     * at a line start, becomes its own paragraphs in the preformatted style, but inside a table
     * cell it stays inline and monospaced so the cell is not split. Other blocks are written as
     * inline monospaced text.
     */
    private void handlePreFormattedBlock() {
        String text = this.textBuffer.toString();
        if (text.indexOf('\n') != -1 || afterNewLineChar == true) {
        	if (this.currentCell != null) {
                keywordSwitchOn(WikiKeyword.MONOSPACED_START);
                if (!inParagraph) {
                    beginParagraph();
                }
                deliverText(text, getChatacterAttributes());
                keywordSwitchOff(WikiKeyword.MONOSPACED_START);
                return;
        	}
        	// Read before endParagraph, which clears the flag; two blocks in a row get an extra
        	// paragraph end between them.
        	boolean wasAfterPreformatted = afterPreformattedBlock;
            if (inParagraph) {
            	endParagraph();
            }
            if (wasAfterPreformatted) {
            	endParagraph();
            }
            pendingNewLineChar = false;
            
            String styleName = preFormattedStyleName;
            
            // The style is added to the document once and reused by later blocks.
            if (this.preFormattedStyle == null) {
            	this.preFormattedStyle = target.addStyle(styleName, null);
            }
            this.preFormattedStyle.addAttribute("style:type", "paragraph");
            this.preFormattedStyle.addAttribute("style:additive", false);
            this.preFormattedStyle.addAttribute("style:hidden", false);
            // The paragraphs of the block resolve to the preformatted style; resetAttributes
            // afterwards removes that link for the text that follows.
            paragraphAttributes.setResolveParent(this.preFormattedStyle);
            
            deliverTextWithNoChanges(text);
            if (inParagraph) {
            	endParagraph();
            }

            resetAttributes();
            afterPreformattedBlock = true;
        } else {
            // single-line preformatted block
            keywordSwitchOn(WikiKeyword.MONOSPACED_START);
            if (!inParagraph) {
                beginParagraph();
            }
            deliverText(text, getChatacterAttributes());
            keywordSwitchOff(WikiKeyword.MONOSPACED_START);
        }
    }
    
    /**
     * Writes text line by line, ending a paragraph at every '\n' and keeping spaces as they are. A
     * single leading newline is skipped, a trailing newline ends the last paragraph, and text that
     * is "" or only "\n" writes nothing. Example: "\nab\ncd" writes "ab", a paragraph end, and
     * then "cd", leaving that paragraph open.
     */
    private void deliverTextWithNoChanges(String text) {
		
		boolean skipNextBreak = true;
		int begin = 0;
		int i = 0;
		// The attributes are taken once, so the whole block uses the same character formatting.
		MutableAttributeSet attrs = getChatacterAttributes();
		if (text.startsWith("\n") && skipNextBreak) {
        	skipNextBreak = false;
        	i = 1;
        	begin = 1;
        	if (text.length() <= 1) {
        		return;
        	}
		}
		if (i < text.length()) {
			do {
				if (text.charAt(i) == '\n') {
		            if (!inParagraph) {
		                beginParagraph();
		            }
		            deliverText(text.substring(begin, i), attrs);
		            begin = i + 1;
		        	endParagraph();
				} else if (i == text.length() -1) {
		        	if (!inParagraph) {
		                beginParagraph();
		            }
		            deliverText(text.substring(begin), attrs);
		            begin = i + 1;
		        	
				}
			    i++; 	    
			} while (begin != text.length() && i < text.length());
		}
	}

	/**
	 * Writes a pending space only inside an open paragraph; otherwise the space stays pending.
	 */
	private void putSpace() {
        if (this.inParagraph) {
            deliverText(" ", getChatacterAttributes());
            pendingSpace = false;
        }
    }

    /**
     * Renders the collected source of a plugin whose name runs up to the first whitespace. A Table
     * plugin is parsed by a nested reader on the same document; any other plugin is written back
     * as its start literal, its raw source and its end literal.
     */
    private void handlePlugin(String pluginStr) {
		if (pluginStr == null || pluginStr.length() == 0) {
			return;
		}
		String pluginName = null;
		for (int i = 0; i < pluginStr.length(); i++) {
			if (Character.isWhitespace(pluginStr.charAt(i))) {
				pluginName = pluginStr.substring(0, i);
				break;
			}
		}
		if (pluginName == null) {
			pluginName = pluginStr;
		}
		if (pluginName.equals(TablePluginHandler.PLUGIN_NAME)) {
			TablePluginHandler tHandler = new TablePluginHandler(pluginStr);
			String result = tHandler.getProcessedPluginString();
			if (inParagraph) {
			    endParagraph();
				this.lastNewParagraphs = 0;
			}
			// The image collections are stored in the document first so the nested reader's
			// constructor picks them up, and they are read back after its close, which stores its
			// own.
			this.saveProperies();
			WikiReader reader = new WikiReader(target, wikiContext);
			// In table mode, a blank line aborts the nested reader.
			reader.setTableParsing(true);
			for (int i = 0; i < result.length(); ++i) {
				reader.write(result.charAt(i));
			}
			reader.flush();
			try {
                reader.close();
            } catch (IOException e) {
                logger.warn(e.getMessage(), e);
            }
			this.imageInfoList = (ArrayList<RTFImageInfo>)target.getProperty("ImagesInfo");
			imagesMap = (Hashtable<String, byte[]>)target.getProperty("ImagesBytes");
			endParagraph();
		} else {
			handleKeywordAsPlainText(WikiKeyword.PLUGIN_START, 2);
			deliverTextWithNoChanges(pluginStr);
			handleKeywordAsPlainText(WikiKeyword.PLUGIN_END, 2);
		}
	}
    
    
	private void setTableParsing(boolean value) {
		tableParsing = value;
	}

	/**
	 * Stores the image bytes and the image info in the document properties, and the image info
	 * once more inside a "StoredObjects" table.
	 */
	private void saveProperies() {
		target.putProperty("ImagesBytes", this.imagesMap);
    	target.putProperty("ImagesInfo", this.imageInfoList);
		Hashtable<String, Object> storedObjects = new Hashtable<String, Object>();
		storedObjects.put("ImagesInfo", this.imageInfoList);
		target.putProperty("StoredObjects", storedObjects);
	}

	private void handleKeywordAsPlainText(WikiKeyword keyword, int charNum) {
        handleText(keyword.getLiteral(charNum));
    }

    private void handleKeywordAsPlainText(WikiKeyword keyword) {
        handleText(keyword.getLiteral());
    }
    
    /**
     * Ends the paragraph at once and removes the list marker and hanging indent, so the next
     * paragraph keeps its left indent but gets no list marker.
     */
    private void handleForcedLineBreak() {
        endParagraph();
        paragraphAttributes.removeAttribute("list");
        this.afterForcedLineBreak = true;
        paragraphAttributes.removeAttribute(StyleConstants.FirstLineIndent);
    }

    ///////////////////////////////////// Wiki: /////////////////////////////////
    
    private void keywordSwitchOn(WikiKeyword keyword) {
        // Switching on a keyword that is already active does nothing.
        if (isActive(keyword)) {
            return;
        }
        // A line-start keyword or a preformatted block after a single line break ends the
        // paragraph that the break interrupted.
        if ((keyword.isLineBeginingKeyword() || keyword == WikiKeyword.PREFORMATTED_START) 
        		&& this.pendingNewLineChar == true) {
            if (this.inParagraph) {
                endParagraph();
            }
        	this.pendingNewLineChar = false; 
    	}
        // Headings take their paragraph formatting from the matching heading style.
        if (keyword == WikiKeyword.HEADING1) {
        	paragraphAttributes.setResolveParent(heading1Style);
        } else if (keyword == WikiKeyword.HEADING2 || keyword == WikiKeyword.HEADING2_OLD) {
            paragraphAttributes.setResolveParent(heading2Style);
        } else if (keyword == WikiKeyword.HEADING3 || keyword == WikiKeyword.HEADING3_OLD) {
            paragraphAttributes.setResolveParent(heading3Style);
        } else if (keyword == WikiKeyword.HEADING4 || keyword == WikiKeyword.HEADING4_OLD) {
        	paragraphAttributes.setResolveParent(heading4Style);
        } else if (keyword == WikiKeyword.HEADING5) {
        	paragraphAttributes.setResolveParent(heading5Style);
        }
        keywordsActivity.put(keyword, Boolean.TRUE);
    }

    /**
     * Switches a keyword off and returns whether it was on. Lists and quotes end their paragraph
     * unless a forced line break already did, headings always end theirs, and a comment ends an
     * open paragraph and drops every CSS character level; all three reset the attributes.
     */
    private boolean keywordSwitchOff(WikiKeyword keyword) {
        if (!isActive(keyword)) {
            return false;
        }
        keywordsActivity.put(keyword,Boolean.FALSE);
        if (keyword == WikiKeyword.BULLETED_LIST || keyword == WikiKeyword.NUMBERED_LIST || keyword == WikiKeyword.QUOTE) {
            if (!this.afterForcedLineBreak) {
            	endParagraph();
            }
            resetAttributes();
            this.afterForcedLineBreak = false;
	    } else if (keyword == WikiKeyword.HEADING1 || keyword == WikiKeyword.HEADING2 || keyword == WikiKeyword.HEADING2_OLD || 
	    		keyword == WikiKeyword.HEADING3 || keyword == WikiKeyword.HEADING3_OLD || keyword == WikiKeyword.HEADING4 || 
	    		keyword == WikiKeyword.HEADING4_OLD || keyword == WikiKeyword.HEADING5) {
            endParagraph();
            resetAttributes();
        } else if (keyword == WikiKeyword.COMMENT) {
        	if (this.inParagraph) {
        		endParagraph();
        	}
        	resetAttributes();
        	this.cssAttributes = null;
        }
        return true;
    }
    
    /**
     * Relies on every keyword having an entry, which the constructor ensures.
     */
    private boolean isActive(WikiKeyword keyword) {
        return keywordsActivity.get(keyword).booleanValue();
    }

    /**
     * Completes the document. After the base class is closed, the open row is finished and every
     * keyword is switched off. An unterminated plugin is written as its start literal followed by
     * the collected source, then unfinished CSS parsing is forced to end and its leftover text is
     * written. The remaining CSS levels are popped one by one, and a level with no attributes
     * writes the CSS keyword literal. Finally the table spans are prepared and the image
     * collections are stored.
     */
    @Override
    public void close() throws IOException {
        Enumeration docProps = documentAttributes.getAttributeNames();
        while (docProps.hasMoreElements()) {
            Object propName = docProps.nextElement();
            target.putProperty(propName, documentAttributes.getAttribute(propName));
        }
        super.close();
        // Any styles left open are closed:
     	finishTableRow();
        for (WikiKeyword keyword : WikiKeyword.values()) {
            keywordSwitchOff(keyword);
        }
        // The keywords were switched off first, so this text goes to the document instead of the
        // buffer.
        if (this.textBuffer.length() > 0 && openPluginKeywords > 0) {
            handleKeywordAsPlainText(WikiKeyword.PLUGIN_START);
            handleTextInternal(this.textBuffer.toString());
        }
        
		if (this.cssStyleParsing) {
			handleCSS("", null, true);
		}
		// handleText with empty text writes the leftover CSS text through its flush step.
		if (this.cssString != null && this.cssString.length() > 0) {
			handleText("");    
		}
		while (cssAttributes != null) {
			if (cssAttributes.getAttributeCount() == 0 && cssParagraphAttributes.getAttributeCount() == 0) {
				handleKeywordAsPlainText(WikiKeyword.CSS_STYLED);
			}
			closeLastCssKeyword();
		}		
		this.rowsInfo.prepareSpans();
        this.saveProperies();
    }

    //////////////////////////////// Internals: /////////////////////////////////

    /** 
	 * Appends the text at the end of <code>target</code> with the given attributes.
	 */
    private void deliverText(String text, AttributeSet charAttributes) {
        try {
            target.insertString(target.getLength(), text, charAttributes);
        } catch (BadLocationException ble) {
            throw new InternalError(ble.getMessage());
        }
    }

    /**
     * Inserts the paragraph's newline with the given character attributes, then replaces the
     * attributes of the paragraph that contains it, so the paragraph just closed gets
     * pgfAttributes.
     */
    private void finishParagraph(AttributeSet pgfAttributes, AttributeSet charAttributes) {
    	int pgfEndPosition = target.getLength();
    	try {
    		target.insertString(pgfEndPosition, "\n", charAttributes);
    		target.setParagraphAttributes(pgfEndPosition, 1, pgfAttributes,true);
    	} catch (BadLocationException ble) {
    		throw new InternalError(ble.getMessage());
    	}
    }

    /**
     * Black text in the default font and size, non-bold, non-italic and not underlined; every text
     * run starts from this set.
     */
    private MutableAttributeSet rootCharacterAttributes() {
        MutableAttributeSet set = new SimpleAttributeSet();
        StyleConstants.setItalic(set, false);
        StyleConstants.setBold(set, false);
        StyleConstants.setUnderline(set, false);
        StyleConstants.setForeground(set, defaultColor);
        StyleConstants.setFontFamily(set, defaultFontFamily);
        StyleConstants.setFontSize(set, defaultFontSize);
        return set;
    }
    
    /**
     * Zero indents, resolving to the document's "default" style for everything else.
     */
    private MutableAttributeSet rootParagraphAttributes() {
        MutableAttributeSet set = new SimpleAttributeSet();
        StyleConstants.setLeftIndent(set, 0f);
        StyleConstants.setRightIndent(set, 0f);
		StyleConstants.setFirstLineIndent(set, 0f);
        set.setResolveParent(target.getStyle("default"));
        return set;
    }

	/**
	 * Inside a preformatted block, plugin or link the tilde is kept as source text; elsewhere, and
	 * inside comments, it writes nothing.
	 */
	@Override
	protected void handleTilde() {
        if (skipEverything || this.isActive(WikiKeyword.COMMENT)) {
            return;
        }
		if (isActive(WikiKeyword.PREFORMATTED_START) || isActive(WikiKeyword.PLUGIN_START) || isActive(WikiKeyword.LINK_START)) {
			handleText("~");
		} 
	}
	
}
