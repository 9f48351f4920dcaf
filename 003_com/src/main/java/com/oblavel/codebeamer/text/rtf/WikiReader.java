/*
 * Turns wiki parsing events (handleText, handleKeyword, handleTilde) into text and attributes that
 * are appended to the end of a Swing StyledDocument. Keyword activity flags and a few line-state
 * flags decide two things for each keyword: whether it changes formatting or is written as literal
 * text. Character attributes are rebuilt from these flags for every run of text. Paragraph
 * attributes are attached only when endParagraph inserts the paragraph's newline. Plugin, link and
 * preformatted content is buffered until its closing keyword arrives. The list table, table rows
 * info and image data live in document properties, so nested readers for Table plugins share them,
 * and close flushes open rows, keywords and CSS styles before saving those properties.
 */
package com.oblavel.codebeamer.text.rtf;

import com.calsanix.jspwiki.WikiException;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.utils.StreamDigester;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiInlinedResourceProvider;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * Receives the parsing events of {@link WikiParser} and writes the wiki text,
 * with its character and paragraph attributes, into a {@link StyledDocument}
 * used for Rtf generation. Handles bold, italic, monospaced, headings, lists,
 * tables, links, images, CSS styles and preformatted blocks.
 */

public class WikiReader extends WikiParser {
    /**
     * Used only to report images that cannot be loaded from a URL or an attachment.
     */
    private static Logger logger = Logger.getLogger(WikiReader.class.getName());

    private StyledDocument target; // target document for Rtf generation
    /**
     * Keys "chr" and "pgf" are filled in the constructor with the initial attribute sets;
     * resetAttributes later replaces the fields with new sets without touching these entries.
     */
    private Dictionary<String, MutableAttributeSet> parserState = new Hashtable<String, MutableAttributeSet>();
    /**
     * Every WikiKeyword value is seeded with FALSE in the constructor, so isActive never reads a
     * missing entry.
     */
    private Dictionary<WikiKeyword, Boolean> keywordsActivity; // activeness of each keyword
    private MutableAttributeSet documentAttributes = new SimpleAttributeSet(); // copied to the document properties on close
    /**
     * Merged into the attributes of the next text line written by handleTextInternal and then
     * cleared, so it affects one delivery only.
     */
    private MutableAttributeSet pendingAttributes; // added to the next delivered text

    // Natural Wiki style defaults
    public static final Color defaultColor = Color.black;
    public static final String defaultFontFamily = "Arial";
    public static final int defaultFontSize = 9;

    public static final String monospacedFontFamily = "Courier";
    /**
     * The heading sizes are used twice: in the named heading paragraph styles and directly on
     * character attributes in getChatacterAttributes.
     */
    public static final int largeHeadingSize = 16;
    public static final int mediumHeadingSize = 14;
    public static final int smallHeadingSize = 12;

    /**
     * The preformatted style is added to the document under this name the first time a block is
     * written, and then reused.
     */
    public static final String preFormattedStyleName = "Preformatted block";

    /**
     * Created once per reader in the constructor; keywordSwitchOn makes one of them the resolve
     * parent of the current paragraph attributes.
     */
    private final Style largeHeading;
    private final Style mediumHeading;
    private final Style smallHeading;

    /**
     * Text collected after a CSS keyword while its style is parsed; null when no CSS keyword is
     * pending and empty right after one. Whatever is left unconsumed is later replayed as plain
     * text by handleText or handleKeyword.
     */
    private String cssString;

    /**
     * beginParagraph only sets this flag; nothing is inserted into the document for a paragraph
     * start, only its closing newline in endParagraph.
     */
    private boolean inParagraph = false;
    private MutableAttributeSet characterAttributes;
    private MutableAttributeSet paragraphAttributes;
    /**
     * True at the start and after each line break until content is written; lets line-beginning
     * keywords such as lists, headings, table cells and ';' terms take effect.
     */
    private boolean afterNewLineChar = true;
    /**
     * A line break was seen but has not yet become either a joining space or a paragraph end; the
     * next text or line-beginning keyword decides which.
     */
    private boolean pendingNewLineChar = false;

    private boolean cssStyleParsing = false;
    /**
     * Top of a stack of CSS character styles linked through resolve parents; each new CSS keyword
     * pushes a set and closeLastCssKeyword pops one.
     */
    private MutableAttributeSet cssAttributes = null;
    /**
     * Paragraph-level counterpart of cssAttributes, pushed and popped in step with it.
     */
    private MutableAttributeSet cssParagraphAttributes = null;

    // #list #table
    private ListTable listTable = new ListTable();
    /**
     * Once created, the bulleted list is reused for the rest of this reader; numberedList is
     * cleared at each blank line and by every bulleted item, so the next numbered item gets a new
     * list from listTable.
     */
    private ListTable.List bulletedList, numberedList;

    /**
     * Counts consecutive endParagraph calls since text was last written. handleDoubleLineBreak
     * ends paragraphs until it reaches 2. After plain text (0) a blank line gives two ends: one
     * closing the text and one empty spacer. After a heading that already ended its paragraph (1)
     * it gives only one more.
     */
    private int lastNewParagraphs = 0;

    /**
     * Replaced in the constructor by the rows info stored in the document, if any.
     */
    private RTFReader.RowsInfo rowsInfo = new RTFReader.RowsInfo();
    /**
     * Cell of the current table row being written; its begin is the document offset where its text
     * starts.
     */
    private RTFReader.Cell currentCell;
    /**
     * Finished cells of the current row; finishTableRow turns them into a TableRow and starts a
     * new list.
     */
    private ArrayList<RTFReader.Cell> pendingCells = new ArrayList<RTFReader.Cell>();
    /**
     * Raw text of the open plugin, link or preformatted block, written only when the closing
     * keyword arrives.
     */
    private StringBuilder textBuffer = new StringBuilder();
    /**
     * Row finished at the previous line break; null tells finishTableRow that the next row starts
     * a new table.
     */
    private RTFReader.TableRow lastParagraphRow;
    /**
     * Set by a forced line break, which already ended the paragraph, so that switching off a list
     * does not end a second one.
     */
    private boolean afterForcedLineBreak;

    private Style preFormattedStyle;
    /**
     * Nesting depth of plugin start keywords: only the outermost pair is processed, and inner ones
     * are kept as literal text in the buffer.
     */
    private int openPluginKeywords;
    /**
     * A trailing space of the last text line is withheld here and written before the next text or
     * the next non-table keyword, so spaces never end up at the end of a paragraph or cell.
     */
    private boolean pendingSpace;
    /**
     * Set by a table cell keyword so that the leading space of the cell text is dropped.
     */
    private boolean skipNextSpaces;
    /**
     * Link starts seen inside the open plugin body, so that their closing brackets are not taken
     * as the end of the plugin.
     */
    private int openLinkStartKeywords;
    /**
     * Set after a preformatted block has written its paragraphs. It counts as one paragraph end at
     * the next blank line, and it makes a directly following block get an extra empty paragraph
     * between them.
     */
    private boolean afterPreformattedBlock;

    /**
     * Lookup of RTF attributes by keyword; this class only takes "ilvl" from it, to set the list
     * level of list paragraphs.
     */
    private static final Dictionary<String, RTFAttribute> straightforwardAttributes = RTFAttributes
            .attributesByKeyword();

    // #CSS
    public static final Color defaultInfoBoxColor = new Color(60, 120, 181);
    /**
     * Border colours of the information, warning, error and comment boxes created in handleCSS.
     */
    public static final Color defaultWarningBoxColor = new Color(240, 192, 0);
    public static final Color defaultErrorBoxColor = new Color(204, 0, 0);
    public static final Color defaultCommentBoxColor = new Color(229, 229, 229);

    /**
     * Background colours of the same boxes, stored on the paragraph under the "cbpat" key.
     */
    public static final Color defaultInfoBoxBgColor = new Color(216, 228, 241);
    public static final Color defaultWarningBoxBgColor = new Color(255, 255, 206);
    public static final Color defaultErrorBoxBgColor = new Color(255, 204, 204);
    public static final Color defaultCommentBoxBgColor = new Color(245, 245, 245);

    // IMAGES
    private CodeBeamerWikiContext wikiContext;
    /**
     * Image bytes keyed by the MD5 hash of the bytes, so the same image inserted twice is stored
     * once.
     */
    private Hashtable<String, byte[]> imagesMap = new Hashtable<String, byte[]>();
    /**
     * One entry per inserted image, including repeated images that share bytes in imagesMap.
     */
    private ArrayList<RTFImageInfo> imageInfoList = new ArrayList<RTFImageInfo>();

    /**
     * Converts the body of a Table plugin into plain wiki table markup.
     */
    private static class TablePluginHandler {
        /**
         * Compared against the text before the first whitespace of the plugin body in
         * handlePlugin.
         */
        public static final String PLUGIN_NAME = "Table";

        /**
         * Expects the buffer to begin with the plugin name, whose length is cut off without
         * checking. Example: "Table x=1\n|a|b\n|(c)d|e\n\nrest" loses the name and everything
         * before the first '|', is cut at the first blank line, loses trailing newlines and
         * spaces, and has each "|(...)" cell prefix reduced to "|", which gives "|a|b\n|d|e\n". A
         * body without any '|' becomes just "\n".
         */
        public static String processPluginString(String buffer) {
            buffer = buffer.substring(PLUGIN_NAME.length());
            int i;
            for (i = 0; i < buffer.length() && buffer.charAt(i) != '|'; i++)
                ;
            buffer = buffer.substring(i);
            int breakPos = buffer.indexOf("\n\n");
            if (breakPos > 0) {
                buffer = buffer.substring(0, breakPos);
            }
            for (i = buffer.length() - 1; i >= 0 && (buffer.charAt(i) == '\n' || buffer.charAt(i) == ' '); i--)
                ;
            buffer = buffer.substring(0, i + 1);
            buffer = buffer.replaceAll("\\|\\([^\\)]*\\)", "|");
            buffer = buffer + "\n";

            return buffer;
        }

    }

    /**
     * Takes the list table, table rows info and image data from document properties when present,
     * so a nested reader created for a Table plugin continues the outer reader's lists, tables and
     * images in the same document.
     */
    public WikiReader(StyledDocument destination, CodeBeamerWikiContext context) {
        super();
        target = destination;
        wikiContext = context;

        // set up the states
        characterAttributes = rootCharacterAttributes();
        // The same set object is the characterAttributes field until resetAttributes replaces it.
        parserState.put("chr", characterAttributes);

        paragraphAttributes = rootParagraphAttributes();
        parserState.put("pgf", paragraphAttributes);

        keywordsActivity = new Hashtable<WikiKeyword, Boolean>();
        for (WikiKeyword kw : WikiKeyword.values()) {
            keywordsActivity.put(kw, Boolean.FALSE);
        }

        // Reuse the list table already stored in the document, if any
        listTable = (ListTable) target.getProperty("listtable");
        if (listTable == null) {
            listTable = new ListTable();
            target.putProperty("listtable", listTable);
        }

        // Similarly, reuse the table rows info already stored in the document
        rowsInfo = (RTFReader.RowsInfo) target.getProperty("tableRowsInfo");
        if (rowsInfo == null) {
            rowsInfo = new RTFReader.RowsInfo();
            target.putProperty("tableRowsInfo", rowsInfo);
        }

        // Image data is only read here; it is written back as properties by saveProperies, which
        // runs before a nested reader starts and at close.
        imagesMap = (Hashtable<String, byte[]>) target.getProperty("ImagesBytes");
        if (imagesMap == null) {
            imagesMap = new Hashtable<String, byte[]>();
        }

        imageInfoList = (ArrayList<RTFImageInfo>) target.getProperty("ImagesInfo");
        if (imageInfoList == null) {
            imageInfoList = new ArrayList<RTFImageInfo>();
        }

        // Each reader, including nested ones, calls addStyle with these same names.
        largeHeading = createStyle("heading 1", defaultFontFamily, largeHeadingSize, true);
        mediumHeading = createStyle("heading 2", defaultFontFamily, mediumHeadingSize, true);
        smallHeading = createStyle("heading 3", defaultFontFamily, smallHeadingSize, true);

    }

    /*
     * Creates a paragraph style, used for headings.
     */
    private Style createStyle(String name, String font, int size, boolean bold) {
        // The three string keys are stored as ordinary attributes of the style next to font
        // family, size and bold; a null parent leaves the style without a resolve parent.
        Style newStyle = target.addStyle(name, null);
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

    /*
     * Splits the text into lines and paragraphs and writes it into the
     * document. While a plugin, a link or a preformatted block is open, the
     * text is collected in the buffer instead.
     */
    @Override
    protected void handleText(String plainText) {
        // Buffered content bypasses the CSS and line-break handling below, so its newlines and
        // spaces reach the plugin, link or block handler unchanged.
        if (isActive(WikiKeyword.PLUGIN_START) || isActive(WikiKeyword.LINK_START)
                || isActive(WikiKeyword.PREFORMATTED_START)) {
            textBuffer.append(plainText);
            return;
        }

        // While a CSS keyword waits for its style, all text goes to the CSS parser first.
        if (cssStyleParsing) {
            handleCSS(plainText, null, false);
            return;
        } else if (cssString != null && cssString.length() > 0) { // handle
            // rest of CSS
            // string as
            // plain text
            cssStyleParsing = false;
            // cssString is cleared before the recursive call, so the replayed leftover is written
            // as text before the current text and is not replayed again.
            String tmp = cssString;
            cssString = null;
            handleText(tmp);
        }

        // A line starting with a space continues the previous line; inside
        // headings the first such line break is kept.
        int firstNLWithSpace = plainText.indexOf("\n ");
        plainText = plainText.replace("\n ", " ");
        if (firstNLWithSpace != -1 && (isActive(WikiKeyword.HEADING_LARGE) || isActive(WikiKeyword.HEADING_MEDIUM)
                || isActive(WikiKeyword.HEADING_SMALL))) {
            StringBuilder buffer = new StringBuilder(plainText);
            buffer.insert(firstNLWithSpace, '\n');
            plainText = buffer.toString();
        }

        // two or more new lines separate paragraphs
        String[] paragraphs = plainText.split("\n{2,}");
        for (int i = 0; i < paragraphs.length; i++) {
            // split to lines
            String[] strings = paragraphs[i].split("\n");
            for (int j = 0; j < strings.length; j++) {
                handleTextInternal(strings[j]);
                if (j < strings.length - 1) {
                    handleSingleLineBreak();
                }
            }
            if (paragraphs[i].endsWith("\n")) {
                handleSingleLineBreak();
            }
            if (i < paragraphs.length - 1) {
                handleDoubleLineBreak();
            }
        }
        if (plainText.endsWith("\n\n")) {
            handleDoubleLineBreak();
        }
    }

    /*
     * Parses the text following a CSS keyword: either a parenthesised list of
     * style declarations or a style name which must begin with a letter.
     */
    private boolean handleCSS(String text, WikiKeyword keyword, boolean cssKeywordPending) {
        // Text keeps being appended across calls until a style can be decided. True means the text
        // was consumed or is still awaited. False means parsing failed and cssString now holds
        // literal text for the caller to replay.
        cssString += text;
        int spaceIndex = cssString.indexOf(' ');
        int newLineIndex = cssString.indexOf('\n');

        // Checking if attributes are in brackets
        if (cssString.indexOf("(") == 0) {
            // Bracket form example: "(color:red; background-color:blue)Hello" is split at ';'.
            // Each declaration that ColorResolver resolves sets a colour, the new style is pushed,
            // and "Hello" stays in cssString to be written as text.
            if (cssString.indexOf(")") > 0) {
                String styles = cssString.substring(1, cssString.indexOf(")"));
                MutableAttributeSet newCSSStyle = new SimpleAttributeSet();

                String[] styleArray = styles.split(";");
                for (String style : styleArray) {
                    parseCSSStyleString(style, newCSSStyle);
                }

                // If no declaration was recognised, for example "(font-size:2)", the whole CSS
                // keyword is treated as literal text.
                if (newCSSStyle.getAttributeCount() != 0) {
                    // parsing has been successful. Switching to appending new
                    // styles and reset state.
                    appendNewCSSStyle(newCSSStyle, null);
                    if (cssString.indexOf(")") != cssString.length() - 1) {
                        cssString = cssString.substring(cssString.indexOf(")") + 1);
                    } else {
                        cssString = "";
                    }
                    cssStyleParsing = false;
                    return true;
                } else {
                    handleCSSParsingFail(keyword);
                    return false;
                }
            } else if (newLineIndex == -1 && !cssKeywordPending) {
                // waiting for end of the CSS string.
                return true;
            } else {
                // the line or the CSS block ended before the closing bracket
                handleCSSParsingFail(keyword);
                return false;
            }
        } else {
            // spaceIndex becomes the earlier of the first space and the first newline. For
            // "warning text" it is 7, giving the name "warning"; for "abc" with neither it stays
            // -1 and the parser keeps waiting.
            if (newLineIndex < spaceIndex && newLineIndex != -1 || spaceIndex == -1) {
                spaceIndex = newLineIndex;
            }

            // No style name to work with
            if (spaceIndex == 0 || (cssString.length() > 0 && !Character.isLetter(cssString.charAt(0)))) {
                handleCSSParsingFail(keyword);
                return false;
            } else if (spaceIndex > 0) {
                String styleName = cssString.substring(0, spaceIndex);
                // From here on every named branch ends parsing and returns true, whatever the name
                // turns out to be.
                cssStyleParsing = false;
                // Check if this is a named color
                Color namedColor = ColorResolver.getNamedColor(styleName);
                if (ColorResolver.getNamedColor(styleName) != null) {
                    MutableAttributeSet newCSSStyle = new SimpleAttributeSet();
                    StyleConstants.setForeground(newCSSStyle, namedColor);
                    appendNewCSSStyle(newCSSStyle, null);

                    // The separator after a colour name is dropped; the rest of the text is kept
                    // for replay.
                    if (spaceIndex != cssString.length() - 1) {
                        cssString = cssString.substring(spaceIndex + 1);
                    } else {
                        cssString = "";
                    }
                }
                // Check if this is an Info box
                else if (styleName.equals("information")) {
                    // The open paragraph is ended first so the box attributes apply only to the
                    // paragraphs that follow, not to text written before the keyword.
                    if (inParagraph) {
                        endParagraph();
                    }
                    MutableAttributeSet newParagraphCSSStyle = new SimpleAttributeSet();

                    newParagraphCSSStyle.addAttribute("cbpat", defaultInfoBoxBgColor);
                    RTFReader.Border boxBorder = new RTFReader.Border();
                    boxBorder.setColor(defaultInfoBoxColor);
                    // The same border width and spacing are used for all four box kinds; only the
                    // colours and, for the comment box, the indent and font size differ.
                    boxBorder.setWidth(15);
                    boxBorder.setSpace(160);
                    newParagraphCSSStyle.addAttribute(Constants.BorderType.BOX, boxBorder);

                    appendNewCSSStyle(null, newParagraphCSSStyle);
                    // Leading whitespace, including newlines, after the box name is dropped, so
                    // the box content starts without an empty line.
                    cssString = trimLeft(cssString.substring(spaceIndex));
                }
                // Check if this is an Warning box
                else if (styleName.equals("warning")) {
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
                }
                // Check if this is Error box
                else if (styleName.equals("error")) {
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
                }
                // Check if this is an Comment box
                else if (styleName.equals("commentbox")) {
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
                    // The comment box is the only one that also pushes character attributes: text
                    // inside it gets font size 7 and the paragraph gets left indent 360.
                    StyleConstants.setLeftIndent(newParagraphCSSStyle, 360);

                    StyleConstants.setFontSize(newCSSStyle, 7);

                    appendNewCSSStyle(newCSSStyle, newParagraphCSSStyle);
                    cssString = trimLeft(cssString.substring(spaceIndex));
                }
                // Check if this is a Tab
                else if (styleName.equals("tabbedSection") || styleName.startsWith("tab-")) {
                    MutableAttributeSet newParagraphCSSStyle = new SimpleAttributeSet();
                    // The style name is recorded under "NamedCSSStyle"; closeLastCssKeyword looks
                    // for this key when the section is closed.
                    newParagraphCSSStyle.addAttribute("NamedCSSStyle", styleName);

                    appendNewCSSStyle(null, newParagraphCSSStyle);
                    // Keeping the CSS head as text, adding a line break
                    cssString = WikiKeyword.CSS_STYLED.getLiteral() + cssString;
                    handleText("\n\n");
                }
                // Check if this is collapsebox
                else if (styleName.equals("collapsebox")) {
                    MutableAttributeSet newParagraphCSSStyle = new SimpleAttributeSet();
                    newParagraphCSSStyle.addAttribute("NamedCSSStyle", styleName);

                    appendNewCSSStyle(null, newParagraphCSSStyle);
                    // Keeping the CSS head as text, adding a line break
                    cssString = WikiKeyword.CSS_STYLED.getLiteral() + cssString;
                    handleText("\n\n");
                }
                // Unknown style name
                else {
                    // An unknown name closes the innermost open style when there is one, and
                    // leaves the text in cssString for replay. Otherwise the keyword literal is
                    // restored so the whole thing is written as text.
                    if (cssAttributes != null) {
                        closeLastCssKeyword();
                    } else {
                        cssString = WikiKeyword.CSS_STYLED.getLiteral() + cssString;
                    }
                }
                return true;
            }

            // No tokens to work with and string is ended by keyword!
            if (cssKeywordPending) {
                handleCSSParsingFail(keyword);
                return false;
            }
        }

        return true;
    }

    /**
     * Any open CSS style is closed; otherwise the CSS keyword literal is put back in front of the
     * collected text. Returning false from the callers makes handleKeyword replay cssString and
     * then process the keyword normally.
     */
    private void handleCSSParsingFail(WikiKeyword keyword) {
        cssStyleParsing = false;
        if (cssAttributes != null) { // There is an opened CSS keyword

            closeLastCssKeyword();
        } else { // Just a plain symbol, written as text
            cssString = WikiKeyword.CSS_STYLED.getLiteral() + cssString;
        }
        // The caller appended the triggering keyword's literal to cssString; removing it here
        // avoids writing the keyword both as text and as formatting.
        if (keyword != null && cssString.length() >= keyword.getLiteral().length()) {
            cssString = cssString.substring(0, cssString.length() - keyword.getLiteral().length());

        }
    }

    /**
     * Both stacks are always pushed together, using an empty set when a level is missing, so that
     * one closeLastCssKeyword pops them in step.
     */
    private void appendNewCSSStyle(MutableAttributeSet newCSSStyle, MutableAttributeSet newParagraphCSSStyle) {
        // Appending new attributes to current ones
        if (newCSSStyle == null) {
            newCSSStyle = new SimpleAttributeSet();
        }
        if (cssAttributes != null) {
            newCSSStyle.setResolveParent(cssAttributes);
        }
        cssAttributes = newCSSStyle;

        if (newParagraphCSSStyle == null) {
            newParagraphCSSStyle = new SimpleAttributeSet();
        }
        if (cssParagraphAttributes != null) {
            newParagraphCSSStyle.setResolveParent(cssParagraphAttributes);
        }
        cssParagraphAttributes = newParagraphCSSStyle;

    }

    /**
     * Tab and collapse sections are closed by writing the CSS keyword literal as text surrounded
     * by paragraph ends, which mirrors how their opening header was kept as text.
     */
    private void closeLastCssKeyword() {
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
            // The paragraph is ended before the pop so the box attributes still apply to the last
            // paragraph inside the style.
            if (cssParagraphAttributes.getAttributeCount() != 0) {
                endParagraph();
            }
            cssParagraphAttributes = (MutableAttributeSet) cssParagraphAttributes.getResolveParent();
        }
    }

    /**
     * Removes all leading whitespace, including newlines; null and empty strings are returned as
     * they are.
     */
    private String trimLeft(String str) {
        if (str == null || str.length() == 0) {
            return str;
        }

        int i;
        for (i = 0; i < str.length() && Character.isWhitespace(str.charAt(i)); i++)
            ;

        str = str.substring(i);
        return str;
    }

    private void parseCSSStyleString(String style, MutableAttributeSet attrs) {
        // Spaces are removed before matching, so "color : red" becomes "color:red". Only color and
        // background-color are recognised, and the length checks reject a property with no value.
        // A colour ColorResolver cannot resolve leaves attrs unchanged.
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
     * Receives one line with no newlines. An empty line writes a single space only if a space or
     * line break is pending, which is how a line break between two lines becomes a word gap.
     */
    private void handleTextInternal(String strCont) {
        if (strCont.length() == 0) {
            // nothing pending, ignore it
            if (!pendingSpace && !pendingNewLineChar) {
                return;
            }
            // otherwise write a single space
            strCont = " ";
        } else {
            // A ';' at the start of a line ends the current paragraph so the term starts a new
            // one.
            if (strCont.startsWith(";") && afterNewLineChar) {
                endParagraph(); // #terms
            }
            // Example: "  foo " has both flags set and is trimmed to "foo". Its trailing space is
            // withheld in pendingSpace. A whitespace-only line only records whether a space is
            // pending.
            boolean endsWithSpace = strCont.charAt(strCont.length() - 1) == ' ';
            boolean startsWithSpace = strCont.charAt(0) == ' ';
            strCont = strCont.trim();
            if (strCont.length() == 0) {
                pendingSpace = endsWithSpace;
                return;
            }
            // Prepend a pending space
            if (pendingSpace || pendingNewLineChar && inParagraph || startsWithSpace && !skipNextSpaces && inParagraph) {
                strCont = " " + strCont;
            }
            pendingSpace = endsWithSpace;
        }
        skipNextSpaces = false;

        // reset flags reflecting recent events
        afterNewLineChar = false;
        pendingNewLineChar = false;
        afterForcedLineBreak = false;
        afterPreformattedBlock = false;

        // Paragraphs are begun lazily, only when there is text to write.
        if (!inParagraph) {
            beginParagraph();
        }
        // Written text resets the counter so the next blank line ends this paragraph and adds one
        // empty paragraph.
        lastNewParagraphs = 0;
        // A new set is built on every call, so adding pendingAttributes here never leaks into
        // later text.
        MutableAttributeSet attributes = getChatacterAttributes();
        if (pendingAttributes != null) {
            attributes.addAttributes(pendingAttributes);
            pendingAttributes = null;
        }
        deliverText(strCont, attributes);
    }

    /**
     * Built from the root defaults every time, so formatting always reflects the current keyword
     * flags. If several heading keywords are active, the last size set wins. CSS attributes are
     * added last and override the keyword formatting, for example the foreground colour.
     */
    private MutableAttributeSet getChatacterAttributes() {
        MutableAttributeSet set = rootCharacterAttributes();

        // Preformatted text only gets the monospaced font
        if (isActive(WikiKeyword.PREFORMATTED_START)) {
            StyleConstants.setFontFamily(set, monospacedFontFamily);
            return set;
        }

        boolean isBold = isActive(WikiKeyword.BOLD);
        // table header cells are bold
        if (currentCell != null && currentCell.isHeader()) {
            isBold = true;
        }

        StyleConstants.setBold(set, isBold);

        boolean isItalic = isActive(WikiKeyword.ITALIC);
        StyleConstants.setItalic(set, isItalic);

        boolean isMonospaced = isActive(WikiKeyword.MONOSPACED_START);
        if (isMonospaced) {
            StyleConstants.setFontFamily(set, monospacedFontFamily);
        }

        boolean isLargeHeading = isActive(WikiKeyword.HEADING_LARGE);
        if (isLargeHeading) {
            StyleConstants.setFontSize(set, largeHeadingSize);
            StyleConstants.setBold(set, true);
        }

        boolean isMediumHeading = isActive(WikiKeyword.HEADING_MEDIUM);
        if (isMediumHeading) {
            StyleConstants.setFontSize(set, mediumHeadingSize);
            StyleConstants.setBold(set, true);
        }

        boolean isSmallHeading = isActive(WikiKeyword.HEADING_SMALL);
        if (isSmallHeading) {
            StyleConstants.setFontSize(set, smallHeadingSize);
            StyleConstants.setBold(set, true);
        }

        if (cssAttributes != null) {
            set.addAttributes(cssAttributes);
        }

        return set;
    }

    private void beginParagraph() {
        inParagraph = true;
    }

    private void endParagraph() {
        // copies, so later changes of the current attributes don't affect
        // the finished paragraph
        MutableAttributeSet pgfAttributes = new SimpleAttributeSet(paragraphAttributes);
        // The newline carries the base character attributes, not the current formatting.
        MutableAttributeSet chrAttributes = new SimpleAttributeSet(characterAttributes);

        // CSS paragraph attributes override the plain ones for every paragraph ended while a box
        // or section is open.
        if (cssParagraphAttributes != null) {
            pgfAttributes.addAttributes(cssParagraphAttributes);
        }

        // A newline is inserted even when no text was written, which is how empty spacer
        // paragraphs are produced.
        finishParagraph(pgfAttributes, chrAttributes);

        inParagraph = false;
        pendingSpace = false;
        afterPreformattedBlock = false;
        lastNewParagraphs++;
    }

    private void resetAttributes() {
        // New sets drop the list, indents and heading resolve parent; this is called after blank
        // lines, list and heading ends, and preformatted blocks.
        paragraphAttributes = rootParagraphAttributes();
        characterAttributes = rootCharacterAttributes();
    }

    private void handleSingleLineBreak() {
        afterNewLineChar = true;
        pendingNewLineChar = true;

        // Every line break closes the current table row, so one wiki line is one table row.
        finishTableRow();

        // keywords ending at a line break are switched off
        for (WikiKeyword keyword : WikiKeyword.values()) {
            // If a newline-terminated keyword was still active, switching it off consumes this
            // line break, so the next text does not get a joining space.
            if (keyword.terminatedByNewLine() && keywordSwitchOff(keyword)) {
                pendingNewLineChar = false;
            }
        }
    }

    private void handleDoubleLineBreak() {
        for (WikiKeyword keyword : WikiKeyword.values()) {
            if (keyword.terminatedByDoubleNewLine()) {
                keywordSwitchOff(keyword);
            }
        }
        finishTableRow();
        // A blank line ends the numbered list, so numbering after it starts on a new list.
        numberedList = null;

        // A preformatted block already ended its paragraph, so it counts as one of the two
        // paragraph ends.
        if (afterPreformattedBlock) {
            lastNewParagraphs++;
        }
        while (lastNewParagraphs < 2) {
            endParagraph();
        }
        resetAttributes(); // #nolist #noindent

        afterNewLineChar = true;
    }

    private void finishTableRow() {
        // A line with cells becomes a row; a line without cells resets lastParagraphRow so the
        // next row starts a new table.
        if (pendingCells.size() > 0 || currentCell != null) {
            if (currentCell != null) {
                // Set the end position of the last queued cell.
                currentCell.setEnd(target.getLength() - 1);
                // The end offset is that of the last character written into the cell: a cell
                // beginning at 10 with "ab" written ends at 11.
                pendingCells.add(currentCell);
                currentCell = null;
            }

            boolean firstRowInTable = (lastParagraphRow == null);
            RTFReader.TableRow row = new RTFReader.TableRow(pendingCells);
            // firstRowInTable is true when the previous line was not a table row.
            rowsInfo.addRow(row, firstRowInTable);
            pendingCells = new ArrayList<RTFReader.Cell>();
            endParagraph();
            lastParagraphRow = row;
        } else {
            lastParagraphRow = null;
        }
    }

    /**
     * Switches the formatting of the keyword on or off, or writes the keyword
     * as plain text where it has no meaning in the current context, e.g.
     * inside a plugin, a link or a preformatted block, or a line beginning
     * keyword which is not at the beginning of a line.
     *
     * @param keyword the keyword found by the parser
     * @param charNum the number of repeated keyword characters
     */
    @Override
    protected void handleKeyword(WikiKeyword keyword, int charNum) {
        // While a CSS style is being parsed, the keyword's literal is fed to the parser first. If
        // the parser accepts it or is still waiting, the keyword is consumed as part of the CSS
        // text.
        if (cssStyleParsing && keyword != WikiKeyword.CSS_STYLED) {
            if (handleCSS(keyword.getLiteral(charNum), keyword, false)) {
                return;
            }
        }
        // Leftover CSS text is written before the keyword takes effect, keeping document order.
        if (cssString != null && cssString.length() != 0) {
            cssStyleParsing = false;
            String tmp = cssString;
            cssString = null;
            handleText(tmp);
        }

        if (keyword != WikiKeyword.TABLE_CELL && keyword != WikiKeyword.TABLE_HEAD
                && keyword != WikiKeyword.TABLE_COL_SPAN && keyword != WikiKeyword.TABLE_HEAD_COL_SPAN
                && keyword != WikiKeyword.TABLE_ROW_SPAN && keyword != WikiKeyword.TABLE_HEAD_ROW_SPAN) {
            // A withheld space is written before formatting keywords so "a *b*" keeps its gap.
            // Table keywords drop it instead, because it would otherwise trail the previous cell.
            if (pendingSpace) {
                putSpace();
            }
        } else {
            pendingSpace = false;
        }

        // Inside a plugin body, link starts are counted and kept as literal text in the buffer.
        if (isActive(WikiKeyword.PLUGIN_START) && keyword == WikiKeyword.LINK_START) {
            openLinkStartKeywords++; // link nested in the plugin body
            handleKeywordAsPlainText(keyword);
            return;
        } else if (isActive(WikiKeyword.PLUGIN_START) && keyword == WikiKeyword.LINK_END) {
            // A closing bracket with no open nested link means the plugin opening was not a real
            // plugin. Its opening literal and buffered text are replayed as ordinary text,
            // followed by the bracket.
            if (openLinkStartKeywords > 0) {
                openLinkStartKeywords--;
            } else {
                keywordSwitchOff(WikiKeyword.PLUGIN_START);
                openPluginKeywords = 0;
                handleKeywordAsPlainText(WikiKeyword.PLUGIN_START);
                handleText(textBuffer.toString());
                textBuffer = new StringBuilder(); // clearing buffer
            }

            handleKeywordAsPlainText(WikiKeyword.LINK_END);
            return;
        }

        // handle as plain text case for PLUGIN and LINK keywords
        if (isActive(WikiKeyword.PLUGIN_START) && keyword != WikiKeyword.PLUGIN_END
                && keyword != WikiKeyword.PLUGIN_START || isActive(WikiKeyword.LINK_START)
                && keyword != WikiKeyword.LINK_END) {
            handleKeywordAsPlainText(keyword, charNum);
            return;
        } else if (!afterNewLineChar && keyword.isLineBeginingKeyword() || (isActive(WikiKeyword.PREFORMATTED_START) && keyword != WikiKeyword.PREFORMATTED_END)) {
            // inside a preformatted block, or a line beginning keyword which
            // is not at the line start
            handleKeywordAsPlainText(keyword, charNum);
            return;
        }

        RTFAttribute ilvl;

        switch (keyword) {
            case PLUGIN_START:
                // Depth 0 opens a plugin and starts a new buffer; deeper starts stay in the body
                // as text.
                if (openPluginKeywords < 1) {
                    keywordSwitchOn(keyword);
                    openPluginKeywords = 1;
                    openLinkStartKeywords = 0;
                    textBuffer = new StringBuilder();
                    lastNewParagraphs = 0;

                } else {
                    handleKeywordAsPlainText(keyword, charNum);
                    openPluginKeywords++;
                }
                break;
            case PLUGIN_END:
                // Only the close matching the outermost start processes the buffered body.
                if (openPluginKeywords == 1) {
                    keywordSwitchOff(WikiKeyword.PLUGIN_START);
                    handlePlugin(textBuffer.toString());
                    textBuffer = new StringBuilder(); // clearing the string
                    // buffer
                    openPluginKeywords = 0;

                } else {
                    handleKeywordAsPlainText(keyword, charNum);
                    openPluginKeywords--;
                }
                break;

            case TABLE_CELL:
            case TABLE_HEAD:
            case TABLE_COL_SPAN:
            case TABLE_HEAD_COL_SPAN:
            case TABLE_ROW_SPAN:
            case TABLE_HEAD_ROW_SPAN:
                // Table fragments only expected right at the start of a
                // paragraph or right after an existing table fragment
                if (afterNewLineChar || currentCell != null) {
                    // A pending line break ends the previous paragraph so the row starts in its
                    // own paragraph.
                    if (pendingNewLineChar) {
                        if (inParagraph) {
                            endParagraph();
                        }
                        pendingNewLineChar = false;
                    }
                    if (currentCell == null) {
                        currentCell = new RTFReader.Cell();
                        currentCell.setBegin(target.getLength());
                    } else {
                        if (currentCell.getBegin() >= target.getLength()) {
                            // nothing written into the cell: mark it as empty
                            currentCell.setEnd(currentCell.getBegin() - 1);
                        }
                        // Ending the previous cell and opening the next one at the same offset
                        // makes the cells' ranges adjacent.
                        currentCell.setEnd(target.getLength() - 1);
                        pendingCells.add(currentCell);
                        currentCell = new RTFReader.Cell();
                        currentCell.setBegin(target.getLength());
                    }

                    // Only one of the header, column-span or row-span flags is set per cell,
                    // chosen by the keyword.
                    if (keyword == WikiKeyword.TABLE_HEAD) {
                        currentCell.setHeader(true);
                    } else if (keyword == WikiKeyword.TABLE_HEAD_COL_SPAN || keyword == WikiKeyword.TABLE_COL_SPAN) {
                        currentCell.setColSpan(true);
                    } else if (keyword == WikiKeyword.TABLE_ROW_SPAN || keyword == WikiKeyword.TABLE_HEAD_ROW_SPAN) {
                        currentCell.setRowSpan(true);
                    }

                    // Whitespace directly after the cell keyword is not written into the cell.
                    pendingSpace = false;
                    skipNextSpaces = true;

                } else {
                    handleKeywordAsPlainText(keyword, charNum);
                    return; // no reseting of flags as the keyword is
                    // treated as normal text
                }
                break;

            case MONOSPACED_START:
                keywordSwitchOn(keyword);
                break;

            case MONOSPACED_END:
                keywordSwitchOff(WikiKeyword.MONOSPACED_START);
                break;

            case PREFORMATTED_START:
                textBuffer = new StringBuilder();
                keywordSwitchOn(WikiKeyword.PREFORMATTED_START);
                // Returns before the flag reset at the end, so handlePreFormattedBlock can still
                // tell whether the block began at the start of a line.
                return;

            case PREFORMATTED_END:
                // The block is written while the preformatted flag is still on, so
                // getChatacterAttributes gives it only the monospaced font; the flag is switched
                // off afterwards.
                handlePreFormattedBlock();
                lastNewParagraphs = 0;
                keywordSwitchOff(WikiKeyword.PREFORMATTED_START);
                afterNewLineChar = false;
                pendingNewLineChar = false;
                afterForcedLineBreak = false;
                return;

            case LINE_BREAK:
                // Returns without the common flag reset, so afterForcedLineBreak set by the break
                // survives.
                handleForcedLineBreak();
                return;

            case HORIZONTAL_RULLER:
                // written as plain text
                handleKeywordAsPlainText(keyword, charNum);
                break;

            case BULLETED_LIST:
                // charNum is the nesting depth, capped at 9. For depth 2 the left indent is 36 * 2
                // = 72, the first-line indent is -18 and the list level is 1.
                keywordSwitchOn(WikiKeyword.BULLETED_LIST);
                if (bulletedList == null) {
                    bulletedList = listTable.generateNewList(false);
                }
                if (charNum > 9) {
                    charNum = 9;
                }
                paragraphAttributes.addAttribute("list", bulletedList);
                StyleConstants.setFirstLineIndent(paragraphAttributes, -18);
                StyleConstants.setLeftIndent(paragraphAttributes, 36 * charNum);
                ilvl = straightforwardAttributes.get("ilvl");
                ilvl.set(paragraphAttributes, charNum - 1);
                // A bulleted item clears the numbered list, so a numbered item after it gets a new
                // list.
                numberedList = null;
                break;

            case NUMBERED_LIST:
                keywordSwitchOn(WikiKeyword.NUMBERED_LIST);
                // The numbered list is reused for consecutive items until a blank line or a
                // bulleted item clears it.
                if (numberedList == null) {
                    numberedList = listTable.generateNewList(true);
                }
                if (charNum > 9) {
                    charNum = 9;
                }
                paragraphAttributes.addAttribute("list", numberedList);
                StyleConstants.setFirstLineIndent(paragraphAttributes, -18);
                StyleConstants.setLeftIndent(paragraphAttributes, 36 * charNum);
                ilvl = straightforwardAttributes.get("ilvl");
                ilvl.set(paragraphAttributes, charNum - 1);
                break;

            case LINK_START:
                // An empty handleText turns a pending line break into a space, so a link at the
                // start of a following line is separated from the text before it.
                if (pendingNewLineChar) {
                    handleText("");
                }
                keywordSwitchOn(keyword);
                textBuffer = new StringBuilder();
                lastNewParagraphs = 0;

                break;

            case LINK_SKIP:
                // escaped link start is written as plain text
                handleKeywordAsPlainText(WikiKeyword.LINK_START);
                return;

            case LINK_END:
                if (!isActive(WikiKeyword.LINK_START)) {
                    // closing bracket without an open link is plain text
                    handleKeywordAsPlainText(keyword);
                    return;

                }

                keywordSwitchOff(WikiKeyword.LINK_START);
                String linkText = "", linkValue = "";
                // The text before the first '|' is the label and the rest is the target:
                // "label|Target" gives label "label". Without a bar, both are the whole content.
                int sepIndex = textBuffer.indexOf("|");
                if (sepIndex != -1) {
                    linkText = textBuffer.substring(0, sepIndex);
                    linkValue = textBuffer.substring(sepIndex + 1, textBuffer.length());
                } else {
                    linkValue = textBuffer.toString();
                    linkText = linkValue;
                }

                // A link with an empty target writes nothing at all.
                if (linkValue == null || linkValue.length() == 0) {
                    break;
                }

                // Images are inserted as the placeholder "#img#" carrying their RTFImageInfo under
                // the "Image" attribute. If loading fails, the link falls through and is written
                // as ordinary link text.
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

                MutableAttributeSet attrs = getChatacterAttributes();
                // The target is stored under the "Link" attribute of the written label.
                attrs.addAttribute("Link", linkValue);
                deliverText(linkText, attrs);
                break;

            case CSS_STYLED:
                // A new CSS keyword while another is still being parsed ends the previous attempt
                // as if closed by a keyword, replays its leftover as text, and then starts a fresh
                // parse.
                if (cssStyleParsing) {
                    handleCSS("", null, true);
                    cssStyleParsing = false;
                    String tmp = cssString;
                    cssString = null;
                    if (tmp != null && tmp.length() > 0) {
                        handleText(tmp);
                    }
                }
                cssStyleParsing = true;
                cssString = "";
                break;

            default:

                // Paired keywords such as bold or italic use the same keyword to open and close.
                if (isActive(keyword)) {
                    keywordSwitchOff(keyword);
                } else {
                    keywordSwitchOn(keyword);
                }
                break;
        }

        // A processed keyword counts as content on the line, so line-beginning keywords after it
        // are taken as literal text.
        afterNewLineChar = false;
        pendingNewLineChar = false;
        afterForcedLineBreak = false;
        afterPreformattedBlock = false;
    }

    private boolean isImageLink(String linkValue) {
        // Matching is by suffix and is case-sensitive; a trailing '!' and a leading '!' are also
        // accepted as image markers.
        return linkValue.endsWith(".jpg") || linkValue.endsWith(".jpg!") || linkValue.endsWith(".png")
                || linkValue.endsWith(".png!") || linkValue.endsWith(".bmp") || linkValue.endsWith(".bmp!")
                || linkValue.endsWith(".gif") || linkValue.endsWith(".gif!") || linkValue.startsWith("!");
    }

    private RTFImageInfo loadImage(String linkValue) {
        RTFImageInfo imageInfo = new RTFImageInfo();
        imageInfo.setOriginalLink(linkValue);
        byte[] imageBytes = null;
        // Whether the link is external is decided by RTFImageInfo from the link stored just above.
        if (imageInfo.isExternalImage()) { // load image bytes from external
            // link
            imageBytes = getFileFromUrl(linkValue);
        } else {
            // Get Attachment Bytes
            imageBytes = getFileFromAttachement(linkValue);
        }

        ImageFormat format = ImageFormat.detectImageFormat(imageBytes);

        // Convert possibly not supported formats to PNG
        if (format == ImageFormat.BMP || format == ImageFormat.GIF || format == ImageFormat.TIFF && imageBytes != null) {
            imageBytes = ImageFormat.convertToPNG(imageBytes);
            format = ImageFormat.detectImageFormat(imageBytes);
        }

        // A null result makes the caller write the link as text instead of an image.
        if (imageBytes == null || format == ImageFormat.NOT_IDENTIFIED) {
            return null;
        }

        // The MD5 hash of the bytes is both stored in the image info and used as the imagesMap
        // key, so identical images share one byte array.
        StreamDigester streamDigester = new StreamDigester("MD5");
        try {
            imageInfo.setMd5Hash(streamDigester.createCheckSum(imageBytes));
            imageInfo.setImageFormat(format);
            imagesMap.put(imageInfo.getMd5Hash(), imageBytes);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return null;
        }

        imageInfoList.add(imageInfo);
        return imageInfo;
    }

    private byte[] getFileFromUrl(String linkValue) {
        URL url = null;
        try {
            url = new URL(linkValue);
        } catch (MalformedURLException e1) {
            logger.info("Unable find image URL: " + linkValue);
            return null;
        }

        String protocol = url.getProtocol();
        // Only http and https URLs are fetched; other protocols are logged and give null.
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            logger.info("Unable find image URL: " + linkValue);
            return null;
        }

        try {
            InputStream in = url.openStream();
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

            // The whole body is read into memory one byte at a time; an empty body gives null.
            while (true) {
                int b = in.read();
                if (b == -1) {
                    break;
                } else {
                    byteOut.write(b);
                }
            }
            in.close();

            return byteOut.size() > 0 ? byteOut.toByteArray() : null;

        } catch (IOException e) {
            logger.info("Error loading image from URL: " + linkValue);
            return null;
        }
    }

    private byte[] getFileFromAttachement(String linkValue) {
        // Without a wiki context, attachments cannot be resolved and the image link is written as
        // text.
        if (wikiContext == null) {
            return null;
        }
        InputStream is = null;
        try {
            is = WikiInlinedResourceProvider.getInstance().getArtifactOrAttachmentInputStreamByReference(wikiContext,
                    linkValue);
        } catch (WikiException e) {
            logger.info("WikiException occured when loading attach bytes. Link: " + linkValue);
            e.printStackTrace();
            return null;
        } catch (DocumentSccException e) {
            logger.info("DocumentSccException occured when loading attach bytes. Link: " + linkValue);
            e.printStackTrace();
            return null;
        }
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        try {
            // An IOException while reading ends the loop; the bytes read before it are still
            // returned.
            while (true) {
                int b = is.read();
                if (b == -1) {
                    break;
                } else {
                    byteOut.write(b);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return byteOut.size() > 0 ? byteOut.toByteArray() : null;
    }

    /**
     * Writes the buffered content of a preformatted block.
     */
    private void handlePreFormattedBlock() {
        String text = textBuffer.toString();

        // Single line blocks inside a line, and blocks inside table cells,
        // are written inline as monospaced text.
        if ((text.indexOf('\n') == -1 && !afterNewLineChar) || currentCell != null) {
            keywordSwitchOn(WikiKeyword.MONOSPACED_START);
            if (!inParagraph) {
                beginParagraph();
            }
            deliverText(text, getChatacterAttributes());
            keywordSwitchOff(WikiKeyword.MONOSPACED_START);
            return;
        }

        // Otherwise the block gets its own paragraphs with the preformatted style.

        boolean wasAfterPreformatted = afterPreformattedBlock;

        if (inParagraph) {
            endParagraph();
        }
        if (wasAfterPreformatted) {
            endParagraph();
        }

        pendingNewLineChar = false;

        String styleName = preFormattedStyleName;
        // The style is added once per reader; its marker attributes are set again on every block.
        if (preFormattedStyle == null) {
            preFormattedStyle = target.addStyle(styleName, null);
        }

        preFormattedStyle.addAttribute("style:type", "paragraph");
        preFormattedStyle.addAttribute("style:additive", false);
        preFormattedStyle.addAttribute("style:hidden", false);
        // Paragraph attributes resolve to the preformatted style until resetAttributes at the end
        // of the block.
        paragraphAttributes.setResolveParent(preFormattedStyle);
        deliverTextWithNoChanges(text);
        if (inParagraph) {
            endParagraph();
        }

        resetAttributes();
        // Read by handleDoubleLineBreak and by the next block to count this block's paragraph end.
        afterPreformattedBlock = true;
    }

    /*
     * Writes the text unchanged, one paragraph per line; a leading line break
     * is skipped.
     */
    private void deliverTextWithNoChanges(String text) {
        // Example: "\nab\ncd" skips the leading newline, writes "ab" and ends that paragraph, then
        // writes "cd" and leaves its paragraph open for the caller. Text that is only "\n" writes
        // nothing, and "ab\n" stops once begin reaches the end. The character attributes are
        // computed once for the whole text.
        boolean skipNextBreak = true;
        int begin = 0;
        int i = 0;
        MutableAttributeSet attrs = getChatacterAttributes();

        if (text.startsWith("\n") && skipNextBreak) {
            skipNextBreak = false;
            begin = i = 1;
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
                } else if (i == text.length() - 1) {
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
     * Writes a pending space into the current paragraph.
     */
    private void putSpace() {
        // With no open paragraph, the space stays pending instead of starting a paragraph with a
        // space.
        if (inParagraph) {
            deliverText(" ", getChatacterAttributes());
            pendingSpace = false;
        }
    }

    /*
     * Table plugins are rendered by a nested reader into the same document;
     * any other plugin is written as plain text.
     */
    private void handlePlugin(String pluginStr) {
        if (pluginStr == null || pluginStr.length() == 0) {
            return;
        }

        String pluginName = null;

        // The plugin name is the text up to the first whitespace, or the whole body if it has
        // none.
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
            String result = TablePluginHandler.processPluginString(pluginStr);
            // The plugin start and end sequences in the converted table text are written with each
            // character prefixed by '~'.
            result = result.replaceAll("\\[\\{", "~[~{");
            result = result.replaceAll("\\}\\]", "~}~]");

            if (inParagraph) {
                endParagraph();
            }

            // Current image data is stored in the document first so the nested reader continues
            // it.
            saveProperies();

            // The nested reader writes into the same document, sharing its list table and rows
            // info, and is fed the table text character by character. Closing it finishes its rows
            // and saves its properties.
            WikiReader reader = new WikiReader(target, wikiContext);
            for (int i = 0; i < result.length(); i++) {
                reader.write(result.charAt(i));
            }
            reader.flush();
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reads back the image lists the nested reader saved when it was closed.
            imageInfoList = (ArrayList<RTFImageInfo>) target.getProperty("ImagesInfo");
            imagesMap = (Hashtable<String, byte[]>) target.getProperty("ImagesBytes");

            endParagraph();
        } else {
            // Any other plugin is written back verbatim, between its opening and closing keyword
            // literals.
            handleKeywordAsPlainText(WikiKeyword.PLUGIN_START, 2);
            deliverTextWithNoChanges(pluginStr);
            handleKeywordAsPlainText(WikiKeyword.PLUGIN_END, 2);
        }
    }

    private void saveProperies() {
        target.putProperty("ImagesBytes", imagesMap);
        target.putProperty("ImagesInfo", imageInfoList);
        // StoredObjects holds the image info list again under the same key.
        Hashtable<String, Object> storedObjects = new Hashtable<String, Object>();
        storedObjects.put("ImagesInfo", imageInfoList);
        target.putProperty("StoredObjects", storedObjects);
    }

    /**
     * Writes the literal of the keyword as plain text.
     * @param keyword the keyword to write
     * @param charNum the number of repeated keyword characters
     */
    private void handleKeywordAsPlainText(WikiKeyword keyword, int charNum) {
        handleText(keyword.getLiteral(charNum));
    }

    /**
     * Writes the literal of the keyword as plain text.
     * @param keyword the keyword to write
     */
    private void handleKeywordAsPlainText(WikiKeyword keyword) {
        handleText(keyword.getLiteral());
    }

    /*
     * Ends the paragraph; the following text is no longer a list item.
     */
    private void handleForcedLineBreak() {
        endParagraph();
        // List membership and the negative first-line indent are removed while the left indent is
        // kept, so following lines are no longer list items.
        paragraphAttributes.removeAttribute("list");
        afterForcedLineBreak = true;
        paragraphAttributes.removeAttribute(StyleConstants.FirstLineIndent);
        return;
    }

    /**
     * Marks the keyword as active. Line beginning keywords end a paragraph
     * left open by a pending line break, headings set the paragraph style.
     * @param keyword the keyword to switch on
     */
    private void keywordSwitchOn(WikiKeyword keyword) {
        // Switching on an already active keyword changes nothing, so the pending-line and heading
        // handling below runs once per activation.
        if (isActive(keyword)) {
            return;
        }

        // A line-beginning keyword or a preformatted block after a line break ends the previous
        // paragraph, instead of joining it with a space.
        if ((keyword.isLineBeginingKeyword() || keyword == WikiKeyword.PREFORMATTED_START) && pendingNewLineChar) {
            if (inParagraph) {
                endParagraph();
            }
            pendingNewLineChar = false;
        }

        if (keyword == WikiKeyword.HEADING_LARGE) {
            paragraphAttributes.setResolveParent(largeHeading);
        } else if (keyword == WikiKeyword.HEADING_MEDIUM) {
            paragraphAttributes.setResolveParent(mediumHeading);
        } else if (keyword == WikiKeyword.HEADING_SMALL) {
            paragraphAttributes.setResolveParent(smallHeading);
        }
        keywordsActivity.put(keyword, Boolean.TRUE);
    }

    /**
     * Marks the keyword as inactive; lists and headings end their paragraph.
     * @param keyword the keyword to switch off
     * @return whether the keyword was active
     */
    private boolean keywordSwitchOff(WikiKeyword keyword) {
        if (!isActive(keyword)) {
            return false;
        }

        keywordsActivity.put(keyword, Boolean.FALSE);

        if (keyword == WikiKeyword.BULLETED_LIST || keyword == WikiKeyword.NUMBERED_LIST) {
            // The accumulated text up to this point is a single bulleted or
            // numbered list item:
            if (!afterForcedLineBreak) {
                endParagraph();
            }
            resetAttributes(); // #nolist

            afterForcedLineBreak = false;
        } else if (keyword == WikiKeyword.HEADING_LARGE || keyword == WikiKeyword.HEADING_MEDIUM
                || keyword == WikiKeyword.HEADING_SMALL) {
            endParagraph();
            resetAttributes();
        }

        return true;
    }

    /**
     * @param keyword the keyword to ask for activeness
     */
    private boolean isActive(WikiKeyword keyword) {
        // Relies on the constructor having seeded every keyword.
        return keywordsActivity.get(keyword).booleanValue();
    }

    @Override
    public void close() throws IOException {
        // Document-level attributes are copied to the document properties before anything else is
        // written.
        Enumeration docProps = documentAttributes.getAttributeNames();
        while (docProps.hasMoreElements()) {
            Object propName = docProps.nextElement();
            target.putProperty(propName, documentAttributes.getAttribute(propName));
        }
        super.close();
        // The last row is finished before keywords are switched off, so its cells end before any
        // paragraph ends that the keywords add.
        finishTableRow();

        for (WikiKeyword keyword : WikiKeyword.values()) {
            // Open lists and headings end their paragraphs here.
            keywordSwitchOff(keyword);
        }

        if (cssStyleParsing) {
            // Closing counts as a keyword ending the CSS text, so a style still waiting for its
            // bracket or name fails and becomes literal text.
            handleCSS("", null, true);
        }
        if (cssString != null && cssString.length() > 0) {
            // An empty handleText only replays the leftover CSS text.
            handleText("");
        }

        // Close the CSS styles left open; an empty one is written as plain text
        while (cssAttributes != null) {
            // A CSS keyword that added no attributes at either level is written back as its
            // literal text before it is popped.
            if (cssAttributes.getAttributeCount() == 0 && cssParagraphAttributes.getAttributeCount() == 0) {
                handleKeywordAsPlainText(WikiKeyword.CSS_STYLED);
            }
            closeLastCssKeyword();
        }
        // Spans are prepared only after all rows of all tables have been added.
        rowsInfo.prepareSpans();
        saveProperies();
    }

    private void deliverText(String text, AttributeSet charAttributes) {
        try {
            // Text is always appended at the end of the document; a BadLocationException is
            // rethrown as an InternalError.
            target.insertString(target.getLength(), text, charAttributes);
        } catch (BadLocationException ble) {
            throw new InternalError(ble.getMessage());
        }
    }

    /*
     * Inserts the paragraph break and applies the paragraph attributes to it.
     */
    private void finishParagraph(AttributeSet pgfAttributes, AttributeSet charAttributes) {
        int pgfEndPosition = target.getLength();
        try {
            target.insertString(pgfEndPosition, "\n", charAttributes);
            // The paragraph attributes are applied at the offset of the new newline with replace
            // set to true, so they replace whatever attributes that paragraph had before.
            target.setParagraphAttributes(pgfEndPosition, 1, pgfAttributes, true);
        } catch (BadLocationException ble) {
            throw new InternalError(ble.getMessage());
        }
    }

    /*
     * Default character attributes.
     */
    private MutableAttributeSet rootCharacterAttributes() {
        MutableAttributeSet set = new SimpleAttributeSet();
        StyleConstants.setItalic(set, false);
        StyleConstants.setBold(set, false);
        StyleConstants.setUnderline(set, false);
        // Every run starts from black, plain, unitalic, un-underlined Arial at size 9; formatting
        // keywords only override these values.
        StyleConstants.setForeground(set, defaultColor);
        StyleConstants.setFontFamily(set, defaultFontFamily);
        StyleConstants.setFontSize(set, defaultFontSize);
        return set;
    }

    /*
     * Default paragraph attributes.
     */
    private MutableAttributeSet rootParagraphAttributes() {
        MutableAttributeSet set = new SimpleAttributeSet();
        StyleConstants.setLeftIndent(set, 0);
        StyleConstants.setRightIndent(set, 0);
        StyleConstants.setFirstLineIndent(set, 0);
        // All three indents are explicitly zero, and anything else resolves to the document's
        // default style.
        set.setResolveParent(target.getStyle(StyleContext.DEFAULT_STYLE));
        return set;
    }

    /*
     * The tilde is kept inside preformatted blocks, plugins and links.
     */
    @Override
    protected void handleTilde() {
        if (isActive(WikiKeyword.PREFORMATTED_START) || isActive(WikiKeyword.PLUGIN_START)
                || isActive(WikiKeyword.LINK_START)) {
            // Outside preformatted blocks, plugins and links, nothing is written for a tilde.
            handleText("~");
        }
    }
}
