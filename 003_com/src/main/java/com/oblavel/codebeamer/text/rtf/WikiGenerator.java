package com.oblavel.codebeamer.text.rtf;

import com.oblavel.codebeamer.manager.ArtifactCommentManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.impl.BinaryContentDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Converts a styled document (read from RTF) into wiki markup written to a stream.
 */
class WikiGenerator {
	public static final Logger logger = Logger.getLogger(WikiGenerator.class);

    private Dictionary<Color, Integer> colorTable = new Hashtable<Color, Integer>();
    private int colorCount = 0;

    private Dictionary<String, Integer> fontTable = new Hashtable<String, Integer>();
    private int fontCount = 0;

    private Hashtable<AttributeSet, Integer> styleTable = new Hashtable<AttributeSet, Integer>();
    private int styleCount;
    
    /**
     * Stream we are writing to.
     */
    private Writer writer;

    /**
     * 0 means not in a heading; 1 to 3 is the open heading level.
     */
    private int currentHeadingSize = 0;
    /**
     * Makes the next normal paragraph end write a simple break instead of a forced one; cleared
     * when used.
     */
    private boolean nextTimeSimpleLineBreak = false;
    private boolean lastParagraphForcedLineBreak = false;

    /**
     * Accumulator for text attributes while running around the document.<p>
     * 
     * As each text span is output, the accumulated state is compared with
     * its requested attributes and updated to reflect the differences.
     */
    private MutableAttributeSet outputAttributes = new SimpleAttributeSet();

    /**
     * Replaceable segment for getting document text without producing garbage.
     */
    private Segment workingSegment = new Segment();

    /**
     * List of block element (paragraphs + in newest Swing also Bulleted/Numbered lists) which to skip during export.
     * 
     * It will contain the empty paragraph only if the empty paragraph is in the first 
     * empty paragraph group at the end of the document.
     * Empty paragraph contains only empty char: /n.
     * If the document contains only empty paragraphs it will contain all, of course.
     */
    private ArrayList<Element> skippedElements = new ArrayList<Element>();

    /**
     * Number of paragraphs in the stream since the last writing of actual text.
     */
    private int paragraphsCounter = 0;
    
    /**
     * Indicate whether exist pending space
     */
    private boolean pendingSpace = false;

    /**
     * Indicate we are inside a preformatted block
     */
    private boolean preFormattedText = false;
    
	/**
     * Indicate that the last written string ended with a newline character.
     */    
    private boolean afterNewLineChar = false;

    private ListTable.List currentList = null;
    
    private RTFReader.RowsInfo rowsInfo = new RTFReader.RowsInfo();
    private RTFReader.TableRow currentRow;
    private int writtenCells;
    /**
     * Name of the open box, or null when no box is open.
     */
    private String cssBox = null; 

    /**
     * True from a plugin start marker until its end marker, possibly across several text runs and
     * paragraphs.
     */
    private boolean writingPlugin;
    
    private RTFReader.Cell currentCell;
    private WikiKeyword lastEscapedKeyword;

	public static final Color defaultColor = Color.black;
	public static final Color defaultBgColor = Color.white;
	public static final String defaultFontFamily = "Helvetica";
    /**
     * Magic object which we'll never confuse with other black boxes.
     */
    private static final Object MagicToken = new Object();

    private static final String LINE_BREAK_LITERAL = "\r\n";

	/**
	 * List of images found in the original document. Key is the image bytes md5 hash, value is the images bytes.
	 */
	private Hashtable<String, byte[]> imagesMap = new Hashtable<String, byte[]>();

	/**
	 * List of image info found in the original document.
	 */
	private ArrayList<RTFImageInfo> imageInfoList = new ArrayList<RTFImageInfo>();

	/**
	 * Without it, new images get links but no attachments.
	 */
	private CodeBeamerWikiContext wikiContext; // can be null, for plugins

	/**
	 * @param to
	 *            the writer to write the result wiki text to
	 * @param wikiContext
	 *            the wiki context, can be null if word exporting is performing
	 */
	public WikiGenerator(Writer to, CodeBeamerWikiContext wikiContext) {
        // Black is color 0, so colors found in the document are numbered from 1.
        colorTable.put(defaultColor, 0);
        colorCount = 1;

        writer = to;
        this.wikiContext = wikiContext;
    }

    /**
     * Recurse through a document, writing it out as wiki text on the contained stream.<p>
     * 
     * @param doc the Document to write
     */
    @SuppressWarnings("unchecked")
	public void writeDocument(Document doc) throws IOException {    
        Element root = doc.getDefaultRootElement();

        // Must run first: findStyleNumber and findStyle use the style numbers collected here while
        // writing.
        examineElement(root);
        
        imagesMap = (Hashtable<String, byte[]>)doc.getProperty("ImagesBytes");
        if(imagesMap == null){
        	imagesMap = new Hashtable<String, byte[]>();
        }

        imageInfoList = (ArrayList<RTFImageInfo>)doc.getProperty("ImagesInfo");        
        if(imageInfoList == null){
        	imageInfoList = new ArrayList<RTFImageInfo>();
        }
        // Statuses must be set before the handlers run, because the handlers switch on them. It
        // also appends removed images to imageInfoList.
        refreshImageStatusesAndLinks(doc);
        // Runs before any paragraph is written, so new images already have their generated link
        // when putImageLink writes it.
        callImageHandlers();
        
        RTFReader.RowsInfo docRowsInfo = (RTFReader.RowsInfo) doc.getProperty("tableRowsInfo");
        if (docRowsInfo != null) {
        	setRowsInfo(docRowsInfo);
        } else {
        	setRowsInfo(new RTFReader.RowsInfo());
        }
        
        skipEmptyParagraths(root, false);
        
        // Index of the last root child not marked as skipped. If every child is skipped it stays
        // 0, and the loop still visits element 0.
        int lastElementNum = 0;
        int max = root.getElementCount();
        for (int i = 0; i < max; i++)
        	if (!skippedElements.contains(root.getElement(i)))
        		lastElementNum = i;
        
		for (int i = 0; i < lastElementNum + 1; i++) {
			// Empty paragraphs do not close the previous paragraph, except inside a preformatted
			// block. They only raise paragraphsCounter, which the next non-empty paragraph turns
			// into line breaks.
			boolean emptyParagraph = isEmptyParagraph(root.getElement(i));
			if(!emptyParagraph || this.preFormattedText) {
				handleParagraphEnd(root.getElement(i));
			}

			// Incremented before writing, so the next paragraph's handleParagraphEnd sees at least
			// 1.
			paragraphsCounter++;

			// An empty paragraph is still written when it sits in a table cell, so its cell markup
			// is output.
			if (!emptyParagraph || (rowsInfo.getLastParagraphCell(root.getElement(i)) != null)) {
				writeParagraphElement(root.getElement(i));
			}
		}
        
        // Closes blocks still open at the end, in this order: preformatted, box, table.
        if (preFormattedText) {
        	putSimpleLineBreak();
        	putKeyword(WikiKeyword.PREFORMATTED_END);
        }
        
        if (cssBox != null) {
        	putSimpleLineBreak();
        	putKeyword(WikiKeyword.CSS_STYLED);
        }
        
        // close a table still open at the end of the document
        if (currentRow != null) {
        	putSimpleLineBreak();
        	putSimpleLineBreak();
        	writeRawString("}]");
        }
    }

    /**
     * Call all required image handlers for each found RTF image based on its handling status.
     */
	private void callImageHandlers() {
		ArrayList<String> processedHashes = new ArrayList<String>();
		// The same image can occur several times. Only its first occurrence by md5 hash is
		// handled. Statuses 1 and 3 need no action.
		for (RTFImageInfo imgInfo : imageInfoList) {
			if (processedHashes.contains(imgInfo.getMd5Hash()))
				continue;
			else {
				processedHashes.add(imgInfo.getMd5Hash());
			}
			
			switch (imgInfo.getStatus()) {
				case 0: // new image
					imgInfo.generateLink();
					// Without a wiki context the link is still generated, but no attachment is
					// created.
					if (wikiContext != null) {
						onNewWikiAttacment(imagesMap.get(imgInfo.getMd5Hash()), imgInfo);
					}
					break;
				case 2: // removed image
					onRemovedWikiAttacment(imgInfo);
					break;
			}
		}
	}

	/**
	 * Create the attachment from the image data.
	 * 
	 * @return the created attachment, or null if it could not be saved
	 */
	private ArtifactCommentDto onNewWikiAttacment(byte[] data, RTFImageInfo imgInfo) {
		UserDto user = this.wikiContext.getUser();
        HttpServletRequest request = this.wikiContext.getHttpRequest();
		
		ArtifactCommentDto attachment = new ArtifactCommentDto();
        attachment.setArtifact(this.wikiContext.getOwnerAsWikiPage());
        attachment.setDescription("Image added in Word");
        attachment.setDescriptionFormat("W");
        attachment.setFilename(imgInfo.getFileName());
        attachment.setMimeType("image/" + imgInfo.getImageFormat().getExtension());
        attachment.setDataLength((long) data.length);
        attachment.setSubmitter(user);
        attachment.setSubmittedAt(new Date());

		InputStream in = null;		
		// Any failure in creating the comment or saving its content is logged and gives null. The
		// stream is closed in every case.
		try {
			in = new ByteArrayInputStream(data);
			
			// save DTO
			ArtifactCommentManager.getInstance().create(user, attachment, new ActionData(request));
			BinaryStreamDto binaryStream = new BinaryStreamDto(imgInfo.getFileName(), attachment.getDataLength(), in);
			BinaryContentDaoImpl.getInstance().saveArtifactCommentBlob(attachment, binaryStream);
		} catch (Exception ex) {
			logger.error(ex);
			attachment = null;
		} finally {
			IOUtils.closeQuietly(in);
		}
		
		return attachment;
	}

	/**
	 * Attachments of removed images are not removed automatically.
	 */
	private void onRemovedWikiAttacment(RTFImageInfo imgInfo) {
	}

	private void setRowsInfo(RTFReader.RowsInfo rowsInfo) {
		this.rowsInfo = rowsInfo;
	}

    /**
     * Whether the element is missing or contains nothing but newlines.
     */
    private boolean isEmptyParagraph(Element element) {
        if(element == null)
        	return true;
        
    	Segment segment = new Segment();
        try {
            element.getDocument().getText(element.getStartOffset(), element.getEndOffset() - element.getStartOffset(), segment);
        } catch (BadLocationException e) {
        	logger.error(e.getStackTrace());
        }

    	// Empty also covers the case where the text could not be read, since the segment then
    	// stays empty.
    	String str = segment.toString().replace("\n", "");
    	return str.length() == 0;
    }

    /**
     * Skip all the empty paragraphs at the end of the document.
     * 
     * Walks backwards to locate the last paragraph which has text.
     * Then calls itself recursively to handle paragraphs and tables.
     */
    private void skipEmptyParagraths(Element parentElement, boolean lastParagraphFound) {
    	boolean foundLast = lastParagraphFound;
    	int elementCount = parentElement.getElementCount();
        // Walks backwards. Until the first element with text is found, elements holding only
        // newlines are skipped. After that only zero-length elements are. Any index with no child
        // returns null and is passed over.
        for(int i = elementCount; i >= 0; i--){
        	Element element = parentElement.getElement(i);
        	if(element != null){
	            int startOffset = element.getStartOffset();
	            int endOffset = element.getEndOffset();
	            int elementLength = endOffset - startOffset;
	            Segment text = new Segment();
	            
	            Document doc = element.getDocument();
	            try {
	                doc.getText(startOffset, elementLength, text);
	                String textValue = text.toString();
	                if(textValue.length() == 0 || (textValue.replace("\n", "").length() == 0 && !foundLast)){
	                	skippedElements.add(element);
	                }
	                else {
	                	foundLast = true;
	                	// Inside an element that has text, only zero-length children are skipped.
	                	// For paragraphs "a\n", "\n", "\n" the last two end up in skippedElements.
	                	skipEmptyParagraths(element, foundLast);
	                }
	            }
	            catch (BadLocationException ble) {
	                // should not happen.
	                ble.printStackTrace();
	                throw new InternalError(ble.getMessage());
	            }
        	}
        }
    }

    /**
     * First pass through the document, building tables of styles, fonts and colors.  Walks through all of the runs of
     * text.<p>
     * 
     * As the document runs may be quite long, and numbers of distinct fonts bounded, we only do a simple equality
     * comparison between fonts.
     * 
     * @param element Element to examine (including all subelements)
     */
    private void examineElement(Element element) {
        AttributeSet attributes = element.getAttributes();

        tallyStyles(attributes);

        // All text attributes are housed in the paragraph leaves
        if (attributes != null) {
            Color c = StyleConstants.getForeground(attributes);
            if((c != null) && (colorTable.get(c) == null)) {
            	colorTable.put(c, colorCount);
                colorCount++;
            }

            c = (Color) attributes.getAttribute(StyleConstants.Background);
            if((c != null) && (colorTable.get(c) == null)) {
            	colorTable.put(c, colorCount);
                colorCount++;
            }

            String f = StyleConstants.getFontFamily(attributes);
            if(f == null)
            	f = defaultFontFamily;
            if((f != null) && (fontTable.get(f) == null)) {
            	fontTable.put(f, fontCount);
                fontCount++;
            }
        }

        int eltCount = element.getElementCount();
        for(int i = 0; i < eltCount; i++) {
            examineElement(element.getElement(i));
        }
    }

    /**
     * Add each of the styles in a Style Attribute's hierarchy to the list of
     * those used in the document.
     */
    private void tallyStyles(AttributeSet attributes) {
        // Numbers styles from 1 in the order they are first met along the resolve-parent chain. A
        // style already numbered keeps its number.
        while(attributes != null) {
            if(attributes instanceof Style) {
                Integer value;

                value = styleTable.get(attributes);
                if(value == null) {
                    styleCount++;
                    Integer s = styleCount;
                    styleTable.put(attributes, s);
                }
            }

            attributes = attributes.getResolveParent();
        }
    }

    /**
     * Walk up the heirarchy of attributes and return the number of the
     * least-nested style of the given domain that includes those attributes.
     */
    private Integer findStyleNumber(AttributeSet attributes, String domain) {
        // Returns the first style met on the way up from attributes whose "style:type" equals
        // domain. A null domain accepts any numbered style.
        while(attributes != null) {
            if(attributes instanceof Style) {
                Integer value = styleTable.get(attributes);
                if(value != null) {
                    if(domain == null || domain.equals(attributes.getAttribute("style:type"))) {
                        return value;
                    }
                }
            }

            attributes = attributes.getResolveParent();
        }
        return null;
    }

    /**
     * Return an exemplar of 'key' if differences exist.  As a side effect, the 'oldAttrs' set is updated
     * to reflect the new value.<p>
     * 
     * If the new value is missing, 'dfl' is returned when it differs from the old value.
     */
    private Object attrDiff(MutableAttributeSet oldAttrs, AttributeSet newAttrs, Object key, Object dfl) {
        // No change returns null. A removed value returns dfl if dfl differs from the old value.
        // Otherwise the new value is stored in oldAttrs and returned. Array values are compared
        // element by element.
        Object oldValue = oldAttrs.getAttribute(key);
        Object newValue = newAttrs.getAttribute(key);

        if (newValue == oldValue) {
            return null;
        }

        if (newValue == null) {
            oldAttrs.removeAttribute(key);
            if ((dfl != null) && (!dfl.equals(oldValue)))
                return dfl;
            return null;
        }

        if ((oldValue != null) && equalArraysOK(oldValue, newValue)) {
            return null;
        }

        oldAttrs.addAttribute(key, newValue);
        return newValue;
    }

    /**
     * Compare two possible arrays, returning true if they're identical.
     */
    private boolean equalArraysOK(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        if (o1.equals(o2)) {
            return true;
        }

        if (o1.getClass().isArray() && o2.getClass().isArray()) {
            Object[] o1aa = (Object[]) o1;
            Object[] o2aa = (Object[]) o2;
            if (o1aa.length != o2aa.length) {
                return false;
            }
            int len = o1aa.length;
            for (int i = 0; i < len; i++) {
                if (!equalArraysOK(o1aa[i], o2aa[i])) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * If, for the designated attribute definition, there is a difference in 'oldAttrs' and 'newAttrs',
     * update 'oldAttrs'.
     */
    private void checkControlWord(MutableAttributeSet currentAttributes, AttributeSet newAttributes, RTFAttribute rtfAttr) {
        // What counts here is the update attrDiff makes to currentAttributes. MagicToken as
        // default marks an attribute that was removed.
        Object parm = attrDiff(currentAttributes, newAttributes, rtfAttr.swingName(), MagicToken);
        if (parm == null) {
        }
        else {
            if (parm == MagicToken) {
                parm = null;
            }
        }
    }

    /**
     * Compare 'oldAttrs' and 'newAttrs', updating 'oldattrs' as appropriate
     * for the properties of each attribute in the given domain.
     * <p>
     * This approach is necessary as an absent attribute may mean either that any previously emitted value is no
     * longer in force, or it may mean that the same value remains in force.
     */
    private void checkControlWords(MutableAttributeSet currentAttributes, AttributeSet newAttributes, RTFAttribute[] attrMap, int domainMask) {
        int size = attrMap.length;

        for (int i = 0; i < size; i++) {
            RTFAttribute rtfAttr = attrMap[i];

            // Domain 0 holds character attributes and 1 holds paragraph attributes, as used by the
            // update and reset methods.
            if (rtfAttr.domain() != domainMask) {
                continue;
            }

            checkControlWord(currentAttributes, newAttributes, rtfAttr);
        }
    }

    /**
     * Track changes to the paragraph properties in 'newAttributes' as compared to the current changes in
     * 'currentAttributes', keeping the current attribute set up to date. 
     *
     * Style changes may be ignored.  When a change of styles is occurring, all paragraph properties
     * are reset to default.
     */
	private void updateParagraphAttributes(MutableAttributeSet currentAttributes, AttributeSet newAttributes, boolean outputStyleChanges) {
        Object style = null;
        Object newStyle = null;
        
        if (outputStyleChanges) {
            style = currentAttributes.getAttribute("paragraphStyle");
            newStyle = findStyleNumber(newAttributes, "paragraph");
            // Style numbers are the Integer objects stored in styleTable, so reference comparison
            // matches the same style.
            if ((style != newStyle) && (style != null)) {
                // We are encountering a change in styles
                resetParagraphAttributes(currentAttributes);
                style = null;
            }
        }

		Object from = currentAttributes.getAttribute("tabs");
		Object to = newAttributes.getAttribute("tabs");

        // Any change of tabs resets all paragraph properties.
        if ((from != to) && (from != null)) {
            resetParagraphAttributes(currentAttributes);
            style = null;
            from = null;
        }

		from = currentAttributes.getAttribute("list");
		to = newAttributes.getAttribute("list");
		
		Object value = to;
		
        // A new list is recorded. Leaving a list resets paragraph properties and drops the list.
        if (from != to && to != null) {
			currentAttributes.addAttribute("list", value);
        } else if (from != to && from != null) {
			resetParagraphAttributes(currentAttributes);
			currentAttributes.removeAttribute("list");
			style = null;
		}  

        // Set after any reset, because resetParagraphAttributes removes "paragraphStyle".
        if ((style != newStyle) && (newStyle != null)) {
        	currentAttributes.addAttribute("paragraphStyle", newStyle);
        }

        checkControlWords(currentAttributes, newAttributes, RTFAttributes.attributes, 1);
    }

    /**
     * Write a paragraph as wiki text.  Requires tracking the current text state via updateParagraphAttributes(), and
     * writing each text run with writeTextElement().
     */
    private void writeParagraphElement(Element elem) throws IOException {
    	
    	if (skippedElements.contains(elem))
   			return;

        RTFReader.TableRow newRow = rowsInfo.getParagraphRow(elem);
        
        // The first row of a table opens the table markup. A later row starts on a new line and
        // restarts the cell count.
        if (currentRow == null && newRow != null) {
        	writeRawString("[{Table");
        	putSimpleLineBreak();
        	putSimpleLineBreak();
        	currentCell = null;
        }
        
        else if (currentRow != null && (currentRow != newRow) && newRow != null) {
        	putSimpleLineBreak();
        	writtenCells = 0;
        	currentCell = null;
        }
        
        currentRow = newRow;
        
        updateParagraphAttributes(outputAttributes, elem.getAttributes(), true); // true - outputStyleChanges
        
        // currentRow was updated above, so paragraphs in table cells get no list, heading, box or
        // preformatted markup.
        if (currentRow == null)			// this shall come AFTER the table row creation
        	checkParagraphStyle(elem.getAttributes());
        
        int nEle = elem.getElementCount();
        for (int i = 0; i < nEle; i++)
            writeTextElement(elem.getElement(i), i == 0);

        // Paragraphs in a cell other than its last one end with a forced break. An empty paragraph
        // writes a space first.
        if(!rowsInfo.lastParagraphInCell(elem) && rowsInfo.getLastParagraphCell(elem) != null){
        	if(isEmptyParagraph(elem))
        		writeRawString(" ");
        	
        	putForcedLineBreak();
        }
    }

    /**
     * Put any relevant paragraph style changes. 
     */
    private void checkParagraphStyle(AttributeSet a) throws IOException {
    	ListTable.List list = (ListTable.List)outputAttributes.getAttribute("list");
    	
    	Integer styleNum = (Integer)outputAttributes.getAttribute("paragraphStyle");
    	AttributeSet currentStyle = findStyle(styleNum);
    	
    	
    	// Block starts are written before the return below, so a preformatted block can still open
    	// a box. No list or heading markup is written inside preformatted text.
    	if (isPreFormatted(a) && !this.preFormattedText) {
    		this.preFormattedText = true;
    		putKeyword(WikiKeyword.PREFORMATTED_START);
    		putSimpleLineBreak();
    	}

    	String boxName = getBoxStyleName(a);
    	if (boxName != null && cssBox == null) {
    		cssBox = boxName;
    		putKeyword(WikiKeyword.CSS_STYLED);
    		writeRawString(boxName);
    		putSimpleLineBreak();
    	}

    	if (preFormattedText)
			return;

    	if(list != null) {
    		// The level is 0-based and the marker is repeated level+1 times: level 0 gives one
    		// marker, level 2 gives three.
    		Integer ilvlInt = (Integer)outputAttributes.getAttribute(Constants.ListLevel);
    		int ilvl = 0;
    		if(ilvlInt != null)
    			ilvl = ilvlInt.intValue();
    		
    		// After a forced break the markup must still start on a new line.
    		if(lastParagraphForcedLineBreak)
    			putSimpleLineBreak();

    		if (list.isNumbered())
    			putKeyword(WikiKeyword.NUMBERED_LIST, ilvl + 1);
    		else
    			putKeyword(WikiKeyword.BULLETED_LIST, ilvl + 1);
    		
    		currentList = list;
		}
    	
		// A heading already open is not started again.
		if (currentHeadingSize == 0) {
	    	int headingSize = checkHeadingSize(currentStyle);
	    	if(headingSize != 0){
	    		currentHeadingSize = headingSize;
	    		if(lastParagraphForcedLineBreak)
	    			putSimpleLineBreak();
	    		
	    		if(headingSize == 1)
	    			putKeyword(WikiKeyword.HEADING_LARGE);
	    		else if(headingSize == 2)
	    			putKeyword(WikiKeyword.HEADING_MEDIUM);
	    		else if(headingSize == 3)
	    			putKeyword(WikiKeyword.HEADING_SMALL);
	    	}
    	}
    }

	private String getBoxStyleName(AttributeSet style) {
		Color boxBorderColor = getBorderColor(style, RTFReader.Border.BorderStyle.SINGLE_THICKNESS);
		if (boxBorderColor == null)
			return null;
		
		// handle info, warning, error and comment boxes
		
		if (boxBorderColor.equals(WikiReader.defaultInfoBoxColor) || boxBorderColor.equals(Color.blue))
			return "information";
		else if (boxBorderColor.equals(WikiReader.defaultWarningBoxColor) || boxBorderColor.equals(Color.yellow))
			return "warning";
		else if (boxBorderColor.equals(WikiReader.defaultErrorBoxColor) || boxBorderColor.equals(Color.red))
			return "error";
		else if (boxBorderColor.equals(WikiReader.defaultCommentBoxColor) || boxBorderColor.equals(Color.gray))
			return "commentbox";
		else
			return null;
	}

	private static Color getBorderColor(AttributeSet style, RTFReader.Border.BorderStyle expectedBorderStyle) {
		Color rightBorderColor = null, leftBorderColor = null, topBorderColor = null, bottomBorderColor = null;
		Color boxBorderColor = null;
	    if (style == null)
	    	return null;
	
	    RTFReader.Border b = (RTFReader.Border) style.getAttribute(Constants.BorderType.TOP);
	    if (b != null && b.getStyle() == expectedBorderStyle && b.getColor() != null)
			topBorderColor = b.getColor();
	
	    b = (RTFReader.Border) style.getAttribute(Constants.BorderType.BOTTOM);
	    if (b != null && b.getStyle() == expectedBorderStyle && b.getColor() != null)
			bottomBorderColor = b.getColor();
	
	    b = (RTFReader.Border) style.getAttribute(Constants.BorderType.RIGHT);
	    if (b != null && b.getStyle() == expectedBorderStyle && b.getColor() != null)
			rightBorderColor = b.getColor();
	
	    b = (RTFReader.Border) style.getAttribute(Constants.BorderType.LEFT);
	    if (b != null && b.getStyle() == expectedBorderStyle && b.getColor() != null)
			leftBorderColor = b.getColor();
	
		// The four sides count only when they are the same Color object; equal but separate
		// objects do not. A BOX border overrides the sides.
		if (leftBorderColor != null && leftBorderColor == rightBorderColor && rightBorderColor == topBorderColor && topBorderColor == bottomBorderColor)
			boxBorderColor = leftBorderColor;
	
		b = (RTFReader.Border) style.getAttribute(Constants.BorderType.BOX);
		if (b != null && b.getStyle() == expectedBorderStyle && b.getColor() != null)
			boxBorderColor = b.getColor();
		
		return boxBorderColor;
	}

	public static boolean isPreFormatted(AttributeSet style) {
        return hasPreFormattedStyle(style) || hasDottedBox(style);
    }

	private static boolean hasPreFormattedStyle(AttributeSet style) {
		if (style == null)
			return false;

		String styleName = (String) style.getAttribute(StyleConstants.NameAttribute);
		// A paragraph is preformatted if its style is named "Preformatted block" or it has a
		// dotted border on all sides.
		if (styleName != null && styleName.equals("Preformatted block"))
			return true;
		else
			return false;
	}
	
	private static boolean hasDottedBox(AttributeSet style) {
		return getBorderColor(style, RTFReader.Border.BorderStyle.DOTTED) != null;
	}

	/**
	 * @return the heading level (1-3) of the style, or 0 if it is not a heading style
	 */
	private int checkHeadingSize(AttributeSet currentStyle) {
		String styleName = (String)currentStyle.getAttribute(StyleConstants.NameAttribute);
		String headingPrefix = "heading";
		int headingSize = 0;
		
		// if the style name does not contain "heading" do nothing
		if(styleName != null && styleName.contains(headingPrefix)){
			// Takes what follows the first seven characters. "heading 2" gives 2, "heading 4"
			// gives 0, and a name that does not start with "heading" usually fails to parse and
			// gives 0. The match is case-sensitive.
			String headingSizeStr = styleName.substring(headingPrefix.length()).trim();
			
			try{
				headingSize = Integer.parseInt(headingSizeStr);
				// invalid level name
				if(headingSize < 1 || headingSize > 3)
					headingSize = 0;
			}
			catch(NumberFormatException nfe){
		    	return 0;
			}
		}
	    	
		// return the heading size (0 if not a heading style) 
		return headingSize;
	}

    /** Look up a style, for which a number has been allocated. */
    private AttributeSet findStyle(Integer num) {
        AttributeSet attrs;

        // Reference comparison works because the numbers come from styleTable. A null or unknown
        // number returns an empty set, never null, so checkHeadingSize gets 0.
        for (Enumeration<AttributeSet> e = styleTable.keys(); e.hasMoreElements();) {
            attrs = e.nextElement();
            Object n = styleTable.get(attrs);
            if(n == num)
                return attrs;
        }

        return new SimpleAttributeSet();
    }

    /**
     * Called before every paragraph write; outputs the correct markup to finish the previous paragraph.
     */
    private void handleParagraphEnd(Element nextParagraph) throws IOException {
    	
    	// Counts paragraphs since the last text. 0 means nothing precedes this paragraph, so there
    	// is nothing to close.
    	if (paragraphsCounter == 0)
    		return;
		
    	// Inside a plugin, each counted paragraph becomes a plain line break and the counter ends
    	// at 0. Plugin bodies therefore keep their line structure and get no forced breaks.
    	if (writingPlugin) {
    		while (paragraphsCounter > 0) {
    			putSimpleLineBreak();
    			paragraphsCounter--;
    		}
    	}
    	
		// When both the current and the next paragraph are in table cells, the cell markup
		// separates them and no line feed is written. Leaving a table writes two breaks and the
		// closing "}]".
		if ((rowsInfo.getLastParagraphCell(nextParagraph) != null && nextParagraphSameTable(nextParagraph)) || (currentRow == null)) {
			// staying in the same table, or not in a table at all
			if ((rowsInfo.getLastParagraphCell(nextParagraph) != null) && currentRow != null) { // in table, to new row
				paragraphsCounter = 0; // no line feed needed
				return;
			}
		} else { // ending the table
        	putSimpleLineBreak();
        	putSimpleLineBreak();
        	writeRawString("}]");

			// A single counted paragraph after a table needs only one break. With more, the normal
			// blank-line rule applies.
			if (paragraphsCounter <= 1) {
				putSimpleLineBreak(); // empty paragraph
				paragraphsCounter = 0; // don't put it twice
			} else
				handleNormalParagraphEnd(nextParagraph);

        	currentRow = null;
        }

    	String nextBox = getBoxStyleName(nextParagraph.getAttributes());
    	
    	// The open box closes when the next paragraph has no box or a different box name.
    	if (cssBox != null && (nextBox == null || !nextBox.equals(cssBox))) {
    		cssBox = null;
    		
        	putSimpleLineBreak();
    		putKeyword(WikiKeyword.CSS_STYLED);

    		if (paragraphsCounter == 1) {
    			putSimpleLineBreak(); // empty paragraph
    			paragraphsCounter = 0; // don't put it twice
    		}
    	}  
		
		if (!isPreFormatted(nextParagraph.getAttributes()) && preFormattedText) {
    			preFormattedText = false;
    			
    			putSimpleLineBreak();
    			putKeyword(WikiKeyword.PREFORMATTED_END);
    			putSimpleLineBreak();			
    			
				// The break after PREFORMATTED_END already stands for one paragraph, so one is
				// taken off the count.
				if (paragraphsCounter > 0) // because of this I cannot use handleNormalParagraphEnd()
					paragraphsCounter--;
			
				if (paragraphsCounter == 1) {
					putSimpleLineBreak(); // empty paragraph
					paragraphsCounter = 0; // don't put it twice
				}
    	} else if (preFormattedText) {
			for (int i = 0; i < paragraphsCounter; i++)
				putSimpleLineBreak();
			paragraphsCounter = 0;
    	}
		
		// A heading is continued with a forced break when the next paragraph keeps the same
		// heading level. Otherwise one simple break ends it and currentHeadingSize goes back to 0.
		if (currentHeadingSize > 0) {
			if(hasSameHeading(nextParagraph))
				putForcedLineBreak();
			else {
				putSimpleLineBreak();
				currentHeadingSize = 0;
			}
			
			paragraphsCounter = 0;
			nextTimeSimpleLineBreak = false;
		}
		
    	if (currentList != null) {    		
        	// A paragraph in the same list starts on a new line for its list marker. Paragraphs
        	// between lists become forced breaks.
        	if (documentHasMoreListElements(nextParagraph)) {
        		if(hasSameList(nextParagraph)) {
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

		// boxes - not in a box and now we are in a box
		if (cssBox == null && nextBox != null) {
        	if (paragraphsCounter > 0 && paragraphsCounter <= 1) { // if it's the first paragraph in the box
        		putSimpleLineBreak();
        		paragraphsCounter = 0;
        	} else 
        		handleNormalParagraphEnd(nextParagraph);
		}
		
		// last cell paragraph 
		// starts the table
		if (rowsInfo.getLastParagraphCell(nextParagraph) != null && currentRow == null) {
			// Entering a table: one break, then the cell markup written by writeText starts the
			// row.
			putSimpleLineBreak();
			paragraphsCounter = 0;
			return;
		}
		
		if (!preFormattedText && isPreFormatted(nextParagraph.getAttributes()))
			nextTimeSimpleLineBreak = true;

		// A new list must start on its own line, so the next paragraph end uses a simple break
		// instead of a forced one.
		if (currentList == null && nextParagraph.getAttributes().getAttribute("list") != null) {
			// a new list starts
			nextTimeSimpleLineBreak = true;
			handleNormalParagraphEnd(nextParagraph);
		} else
			handleNormalParagraphEnd(nextParagraph);			
    }

	private boolean nextParagraphSameTable(Element nextParagraph) {
		RTFReader.TableRow nextRow = rowsInfo.getParagraphRow(nextParagraph);
		if(nextRow != null && currentRow != null){
			if(rowsInfo.getTableIndex(currentRow) == rowsInfo.getTableIndex(nextRow))
				return true;
			else
				return false;
		}
		else 
			return false;
	}

	/**
	 * Writes the line breaks for the paragraphs counted since the last text.
	 */
	private void handleNormalParagraphEnd(Element nextParagraph) throws IOException {
		// One paragraph since the last text gives a forced break, unless a simple break is due or
		// the next paragraph starts with ';'. Two or more give a blank line. For example, text
		// followed by two empty paragraphs reaches here with a count of 3 and still writes just
		// two breaks. Both state fields are always reset here.
		if (paragraphsCounter == 1) {
			if (!nextTimeSimpleLineBreak && !startsWithSemicolon(nextParagraph))
				putForcedLineBreak();
			else
				putSimpleLineBreak(); // single
		} else if (paragraphsCounter > 1) {
			putSimpleLineBreak(); // empty paragraph
			putSimpleLineBreak(); // new paragraph
		}

		paragraphsCounter = 0;
		nextTimeSimpleLineBreak = false;
	}

	private boolean startsWithSemicolon(Element nextParagraph) {
		if(nextParagraph == null)
			return false;
		
		Document doc = nextParagraph.getDocument();
		String par = null;
		
		try {
			par = doc.getText(nextParagraph.getStartOffset(), 1);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		
		if(par != null && par.length() > 0 && par.startsWith(";"))
			return true;
		else
			return false;
	}

    /**
     * Determines if the document contains more list elements presumably related to current list from the current paragraph.
     * 
     * It is ONLY needed because sometimes marked texts (boxes, monospace, bold italic underline) inside list items
     * split to more paragraphs that final RTF document does not contain.
     * Moreover, it manifest in list ending with empty paragraph
     * If this empty paragraph has list attribute, we must write an additional new line.
     */
	private boolean documentHasMoreListElements(Element nextParagraph) {
		if(currentList == null)
			return false;

		Document doc = nextParagraph.getDocument();
		Element root = doc.getDefaultRootElement();
		int nextParagraphPosition = root.getElementIndex(nextParagraph.getStartOffset());
		int max = root.getElementCount();
		// The first paragraph with a list attribute decides: the same list object gives true,
		// another list gives false. A paragraph with no list ends a bulleted list at once but is
		// passed over while the current list is numbered.
		for(int i = nextParagraphPosition; i < max; i++){
			Element paragraph = root.getElement(i);
			AttributeSet paragraphAttr = paragraph.getAttributes();
			ListTable.List list = (ListTable.List)paragraphAttr.getAttribute("list");

			if(list != null && list == currentList)
				return true;
			else if(list != null && list != currentList)
				return false;
			else if(list == null && !currentList.isNumbered())
				return false;
		}
		
		return false;
	}

	private boolean hasSameList(Element paragraph) {
		if(paragraph == null)
			return false;
		
		if(currentList == null)
			return false;

		AttributeSet paragraphAttr = paragraph.getAttributes();
		ListTable.List nextList = (ListTable.List)paragraphAttr.getAttribute("list");
		return nextList == currentList;
	}

	/**
	 * An empty paragraph ends the heading. An unchanged style, or no current style, keeps it. A
	 * changed style keeps it only if the new heading level equals the current one.
	 */
	private boolean hasSameHeading(Element paragraph) {
        // an empty paragraph ends the heading
        if (isEmptyParagraph(paragraph)) {
        	return false;
        }
        
		Object style = outputAttributes.getAttribute("paragraphStyle");
        Object newStyle = findStyleNumber(paragraph.getAttributes(), "paragraph");
        if ((style != newStyle) && (style != null)) {
			AttributeSet nextStyle = paragraph.getAttributes();
			int headingSize = checkHeadingSize(nextStyle);
			
			if(headingSize == currentHeadingSize)
				return true;
			else
				return false;
		}
        else
        	return true;
	}

	/**
	 * Write a line break to the output and set the associated flags
	 */
	private void putSimpleLineBreak() throws IOException {
		// Ends with "\n", so line-beginning keywords written next are escaped.
		writeRawString(LINE_BREAK_LITERAL);
		this.lastParagraphForcedLineBreak = false;
	}

	/**
	 * Write a forced wiki line break to the output and set the associated flags
	 */
	private void putForcedLineBreak() throws IOException {
		// Two backslashes, the wiki forced line break.
		writeRawString("\\\\");
		this.lastParagraphForcedLineBreak = true;
	}

	/**
     * Return paragraph properties to their default values.  Because each kind of element which is output uses
     * the toolkit-defined defaults in its absence, we don't phrase the changes as setting properties to be what
     * they were when our document started, but rather reset them to defaults.
     */
     private void resetParagraphAttributes(MutableAttributeSet currentAttributes) {
         // 0 is StyleConstants.ALIGN_LEFT.
         currentAttributes.addAttribute(StyleConstants.Alignment, new Integer(0));
         
         int size = RTFAttributes.attributes.length;
         for (int i = 0; i < size; i++) {
             RTFAttribute attr = RTFAttributes.attributes[i];
             if (attr.domain() == 1) {
                 attr.setDefault(currentAttributes);
             }
         }

         // Removed so the next comparison sees the style and tabs as new.
         currentAttributes.removeAttribute("paragraphStyle");
         currentAttributes.removeAttribute("tabs");
     }

    /**
     * Track changes to the character properties in 'newAttributes' as compared to the current changes in
     * 'currentAttributes', keeping the current attribute set up to date. 
     *
     * Style changes may be ignored.  When a change of styles is occurring, all character properties
     * are reset to default.
     */
    private void updateCharacterAttributes(MutableAttributeSet currentAttributes, AttributeSet newAttributes, boolean outputStyleChanges) {
        if (outputStyleChanges) {
			Object style = currentAttributes.getAttribute("characterStyle");
            Object newStyle = findStyleNumber(newAttributes, "character");
            // A style change resets character properties before the new style number is stored.
            if (style != newStyle) {
                if (style != null) {
                    resetCharacterAttributes(currentAttributes);
                }
                if (newStyle != null) {
					currentAttributes.addAttribute("characterStyle", newStyle);
                }
                else {
                	currentAttributes.removeAttribute("characterStyle");
                }
            }
        }
        
        checkControlWords(currentAttributes, newAttributes, RTFAttributes.attributes, 0);
    }

    /**
     * Like resetParagraphAttributes(), but for character styles.
     */
    private void resetCharacterAttributes(MutableAttributeSet currentAttributes) {
        int size = RTFAttributes.attributes.length;
        for (int i = 0; i < size; i++) {
            RTFAttribute attr = RTFAttributes.attributes[i];
            if (attr.domain() == 0) {
                attr.setDefault(currentAttributes);
            }
        }
        // Same family as defaultFontFamily.
        StyleConstants.setFontFamily(currentAttributes, "Helvetica");
        currentAttributes.removeAttribute(StyleConstants.FontSize);
        currentAttributes.removeAttribute(StyleConstants.Background);
        currentAttributes.removeAttribute(StyleConstants.Foreground);
        currentAttributes.removeAttribute(StyleConstants.LineSpacing);
        currentAttributes.removeAttribute("characterStyle");
    }

    /**
     * Output one element of text.  The element will have a valid set of attributes associated with it which tell
     * us how it should be written; leaf content elements in the document model really are implicitly tagged
     * with the attributes in-force at their occurance.<p>
     * 
     * For each element, the text attributes are compared with the text state in-force and the text state
     * is kept up-to-date.  Regardless, the element's content is then written to the output stream.
     */
	private void writeTextElement(Element elem, boolean firstParagraphElement) throws IOException {

		if (skippedElements.contains(elem))
			return;

		// Skipped elements return above, before the tracked state is changed.
		updateCharacterAttributes(outputAttributes, elem.getAttributes(), true);

		if (elem.isLeaf()) {
			try {
				// workingSegment is shared. writeText converts it to a string before anything else
				// reads the document.
				elem.getDocument().getText(elem.getStartOffset(),
						elem.getEndOffset() - elem.getStartOffset(), workingSegment);
			} catch (BadLocationException ble) {
				// should not happen.
				ble.printStackTrace();
				throw new InternalError(ble.getMessage());
			}

			writeText(workingSegment, elem.getAttributes(), firstParagraphElement);
		} else {
			int nEle = elem.getElementCount();
			for (int i = 0; i < nEle; i++)
				writeTextElement(elem.getElement(i), false);
		}
	}

	/**
	 * Actually write characters as text to the output stream, inserting table cell markup
	 * at the cell begin positions.
	 */
	private void writeText(Segment segment, AttributeSet elemAttributes, boolean firstParagraphElement) throws IOException {
		Hashtable<Integer, ArrayList<RTFReader.Cell>> cellPositionsMap = rowsInfo.getCellBeginPositionsMap();
				
		// TODO: don't make a string each time!
		String str = segment.toString();
		StringBuilder buffer = new StringBuilder();			
        
        String link = (String) elemAttributes.getAttribute("Link");
        RTFReader.Cell cell = null;
            
        // Link and image runs are written whole, bypassing the character loop. Cells that start at
        // the run's offset are written first.
        if (link != null && link.length() > 0) {
        	putLink(link, segment, cellPositionsMap);
        	return;
        }
        
        RTFImageInfo imgInfo = (RTFImageInfo) elemAttributes.getAttribute("Image");
        if(imgInfo != null){
        	putImageLink(imgInfo, segment, cellPositionsMap);
        	return;
        }
			
			// Runs one step past the last character so the final iteration flushes the buffer.
			// Text collected before a cell begin is flushed into the previous cell before the new
			// cell markup is written.
			for (int i = 0; i <= str.length(); i++) {
			if(i == str.length()) {
				handleBuffer(currentCell, buffer, elemAttributes);
				buffer = new StringBuilder();
			}
			
            else if ((cell = getNextCellForOffset( cellPositionsMap, new Integer(i+segment.getBeginIndex()) )) != null) {
				handleBuffer(currentCell, buffer, elemAttributes);
            	buffer = new StringBuilder();
				currentCell = cell;
				writeCellMarkup( cell ); 
				writtenCells++;
				// Re-checks the same offset, because several cells can begin at one position.
				// getNextCellForOffset consumes one entry per call, so the loop moves on once that
				// offset has no cells left.
				i--;					
            }				
						
			else
				if (str.charAt(i) != '\n')
						if (!(firstParagraphElement && buffer.length() == 0 && str.charAt(i) == ' ' && preFormattedText == false && currentRow == null)) 
							buffer.append(str.charAt(i));
			}
	}
	
	private void putLink(String link, Segment segment, Hashtable<Integer, ArrayList<RTFReader.Cell>> cellPositionsMap)
			throws IOException {
		RTFReader.Cell cell = null;
		String str = segment.toString();

		while ((cell = getNextCellForOffset(cellPositionsMap, new Integer(segment.offset))) != null) {
			writeCellMarkup(cell);
			writtenCells++;
		}

		putKeyword(WikiKeyword.LINK_START);
		writeRawString(str);

		/*
		 * Write the link target if it differs from the text, or if it contains
		 * an image extension not at its end (unless it starts with "!")
		 */
		if (!link.equals(str)
				|| ((((link.contains(".png") && !link.endsWith(".png"))) || (link.contains(".bmp") && !link
						.endsWith(".bmp")) || (link.contains(".jpg") && !link.endsWith(".jpg"))) && !link.startsWith("!"))) {

			writeRawString("|");
			writeRawString(link);
		}

		putKeyword(WikiKeyword.LINK_END);
	}

    private void putImageLink(RTFImageInfo imgInfo, Segment segment, Hashtable<Integer, ArrayList<RTFReader.Cell>> cellPositionsMap) throws IOException{
		RTFReader.Cell cell = null;
		
        while ((cell = getNextCellForOffset( cellPositionsMap, new Integer(segment.offset) )) != null) {
			writeCellMarkup( cell ); 
			writtenCells++;
        }
		
        putKeyword(WikiKeyword.LINK_START);
		// Only the stored link is written. The run's own text is not.
		writeRawString(imgInfo.getOriginalLink());
		
        putKeyword(WikiKeyword.LINK_END);
    }

	private void handleBuffer(RTFReader.Cell cell, StringBuilder buffer, AttributeSet elemAttributes) throws IOException {
		// In a cell, text starting with '(' gets a leading space.
		if (cell != null && buffer.length() > 0 && (buffer.charAt(0) == '('))
			buffer.insert(0, ' ');
		
		// bold is not written in header cells
		if ( cell != null && cell.isHeader() ) {
			// The tracked state is replaced by a copy without bold. The change lasts until
			// updateCharacterAttributes next compares bold.
			MutableAttributeSet ms = new SimpleAttributeSet(outputAttributes);
			ms.removeAttribute(StyleConstants.Bold);
			outputAttributes = ms;
		}

		handlePureText(buffer.toString(), elemAttributes);
	}

	private void writeCellMarkup( RTFReader.Cell cell ) throws IOException {
		if ( cell.isHeader() ) {
			putKeyword(WikiKeyword.TABLE_HEAD);
		} else {
			putKeyword(WikiKeyword.TABLE_CELL);
		}

		if (cell.isColSpan())
			writeRawString("<");
		else if (cell.isRowSpan())
			writeRawString("^");
		else if (cell.isEmpty())
			writeRawString(" ");
	}

	/**
	 * Returns the first cell beginning in the actual position within the row.
	 * 
	 * If more than one cell begins in this position, then remaining cell points are
	 * kept for the next request of the same position.
	 * @param pos
	 *            The actual position
	 * @return First cell beginning at the position or null
	 */
	private RTFReader.Cell getNextCellForOffset(Hashtable<Integer, ArrayList<RTFReader.Cell>> cellPositionsMap,
			Integer pos) {

		// The cell lists belong to rowsInfo and are changed here. Each cell is returned once only,
		// so its markup is written at most once per document.
		ArrayList<RTFReader.Cell> arr = cellPositionsMap.get(pos);

		if (arr != null && arr.size() > 0) {
			RTFReader.Cell cell = arr.get(0);
			arr.remove(0);
			return cell;
		}

		return null;
	}

    /** Write a plain textual span, with styling markup if appropriate. */
	private void handlePureText(String str, AttributeSet elemAttributes)
			throws IOException {

		if (str == null || str.length() == 0)
			return;
		
		// Preformatted text is written as is, with no escaping and no plugin detection.
		if(preFormattedText) {
			writeRawString(str);
			return;
		}

		// Splits the text around plugin markers. For "a {{X}} b" the first pass gives tmp "a ",
		// plugin "X" and rest " b". writingPlugin stays true when no end marker follows, so the
		// next run continues the plugin from index 0 without a new start marker.
		while (str.length() > 0) {
			int pluginBegin;
			int pluginEnd;
			String pluginString = null; // to output non transformed text into the wiki page
			String tmp = null; // to handle transformable text then we write here
			pluginBegin = str.indexOf(WikiKeyword.PLUGIN_START.getLiteral());

			if (writingPlugin)
				pluginBegin = 0;
			else if (pluginBegin != -1)
				pluginBegin = pluginBegin + 2; // omit "{{"

			pluginEnd = str.indexOf(WikiKeyword.PLUGIN_END.getLiteral(), pluginBegin);
			if (pluginBegin != -1) {
				writingPlugin = true;
				if (pluginBegin == 0)
					tmp = "";
				else
					tmp = str.substring(0, pluginBegin - 2);

				if (pluginEnd != -1) {
					writingPlugin = false;
					pluginString = str.substring(pluginBegin, pluginEnd);
					str = str.substring(pluginEnd + 2); // omit "}}"
				} else {
					pluginString = str.substring(pluginBegin, str.length());
					str = "";
				}
			} else {
				tmp = str;
				str = "";
			}

			if (tmp.length() != 0) {
				// Heading text gets escaping but no bold, italic, monospace or color markup.
				if (currentHeadingSize == 0) {
					writeStylingCharsBefore(elemAttributes, tmp);
					// writting all text except plugins
					writeStringWithEscaping(tmp);
					writeStylingCharsAfter(elemAttributes, tmp);
				} else
					writeStringWithEscaping(tmp);
			}

			if (pluginString != null) {
				if (pluginBegin != 0)
					putKeyword(WikiKeyword.PLUGIN_START);

				writeRawString(pluginString);
				if (!writingPlugin)
					putKeyword(WikiKeyword.PLUGIN_END);
			}
		}
    }
	/**
	 * Performs special characters escaping
	 */
	private void writeStringWithEscaping(String str) throws IOException{
        StringBuilder res = new StringBuilder(str);        
        
        int nextKeywordIndex = 0;
        WikiKeyword keywordFound = null;
        WikiKeyword lastKeyword = null;

        // Finds the earliest keyword at or after nextKeywordIndex, puts the escaping literal in
        // front of it and continues past it, until no keyword is left. PLUGIN_START, PLUGIN_END,
        // CSS_STYLED and LINK_END are never escaped here. Line-beginning keywords are escaped only
        // at position 0 right after a newline was written, while TABLE_CELL is escaped anywhere.
        do{
            keywordFound = null;
            int minPos = -1;
            for(WikiKeyword keyword : WikiKeyword.values()){
                if( keyword != WikiKeyword.PLUGIN_START
                 && keyword != WikiKeyword.PLUGIN_END
                 && keyword != WikiKeyword.CSS_STYLED
                 && keyword != WikiKeyword.LINK_END ){
                    int pos = res.indexOf(keyword.getLiteral(), nextKeywordIndex);
                    
                   	// This is needed, e.g., "* first" inside a simple table should be escaped
                    if((!keyword.isLineBeginingKeyword() // try to escape "|", "{{", "{"
                    		|| keyword == WikiKeyword.TABLE_CELL) // if "|" escape it anyway! 
                            || (pos == 0 && (afterNewLineChar || pos != 0))){ // only if after newline character
                    
                    	// link cannot start with "!", but may contain "!"s in the URL
                    	if(keyword == WikiKeyword.LINK_START && pos < ( str.length()-1) && str.charAt(pos+1) == '!')
                    			continue;
                    	else if (pos != -1 && (minPos == -1 || minPos > pos)) {
                            minPos = pos;
                            keywordFound = keyword;
                        }
                    }
                }
            }
            
            if(minPos != -1){
            	// A keyword that ends the string is remembered. If putKeyword writes that same
            	// keyword next, a space keeps the escaped literal and the real markup apart.
            	if((minPos+keywordFound.getLiteral().length()) == res.length()){
            		lastKeyword = keywordFound;
            	}
                if(keywordFound == WikiKeyword.LINK_START) {
                	// check the next character if it is not number ("[1]" in C[1]), escape it
					if (minPos + 1 < str.length()
							&& !Character.isDigit(str.charAt(minPos + 1)) ) {
						// A link start followed by a non-digit is written twice instead of
						// escaped. One followed by a digit, or at the end of the text, takes the
						// escaping literal instead.
						res.insert(minPos, WikiKeyword.LINK_START.getLiteral());
                	} else {
                		// a link starting with a number should use escaping
    					res.insert(minPos, WikiKeyword.ESCAPING.getLiteral());
    					// If the character before the insertion point is '~', a space goes between
    					// them so the tilde does not join the escape. minPos then moves past that
    					// space.
    					if (minPos > 0 && res.charAt(minPos - 1) == '~') {
							res.insert(minPos, " ");
    						minPos++;
    					}
                	}
                } else {
					res.insert(minPos, WikiKeyword.ESCAPING.getLiteral());
					if (minPos > 0 && res.charAt(minPos - 1) == '~') {
						res.insert(minPos, " ");
						minPos++;
					}
                }
                // The extra 1 steps over the one escaping character just inserted, so the same
                // keyword is not found again.
                nextKeywordIndex = minPos + keywordFound.getLiteral().length() + 1;
            }
        }while(keywordFound != null);
        
        writeRawString(res.toString());
        // Must come after writeRawString, which clears lastEscapedKeyword on every non-empty
        // write.
        lastEscapedKeyword = lastKeyword;
	}

	private boolean isMonoSpaceFont(String fontFamily) {
		// Null counts as no font. The match is case-insensitive on "courier" or "monospace".
		fontFamily = fontFamily == null ? "" : fontFamily.toLowerCase();
		boolean isMonospaced = (fontFamily.indexOf("courier") != -1) || (fontFamily.indexOf("monospace") != -1);
		if(logger.isDebugEnabled())
			logger.debug("Font <"+fontFamily+"> monospaced: "+isMonospaced);
		return isMonospaced;
	}

	/**
	 * Writes the opening markup of bold, italic, monospaced and CSS styled text.
	 * 
	 * TODO: some more text markup possibility i.e.: sub, sup, underline, strike through, etc.
	 */
	private void writeStylingCharsBefore(AttributeSet elemAttributes,
			String str) throws IOException {
		
		String fontFamily = StyleConstants.getFontFamily(elemAttributes);

		if (str == null || str.length() == 0)
			return;
		
		boolean putTilde = false;

		// text parts highlighted with mono spaced Font
		boolean isMonospaced = isMonoSpaceFont(fontFamily);
		
		// Bold and italic come from the tracked state, while font and colors come from the
		// element. Opening order is bold, italic, monospace, color; writeStylingCharsAfter closes
		// in reverse.
		if(StyleConstants.isBold(outputAttributes))
			putKeyword(WikiKeyword.BOLD);

		if(StyleConstants.isItalic(outputAttributes))
			putKeyword(WikiKeyword.ITALIC);
		
        if (isMonospaced) {
        	putKeyword(WikiKeyword.MONOSPACED_START);
        	// Monospaced text starting with a single '{' is escaped, unless color markup comes
        	// between.
        	if(str.charAt(0) == '{' && !str.startsWith("{{"))
        		putTilde = true;
        }

		String cssStyles = buildCSSStylesString(elemAttributes);
		if (cssStyles.length() != 0) {
			putTilde = false;
			putKeyword(WikiKeyword.CSS_STYLED);
			writeRawString('(' + cssStyles + ')');
		}
		
		if (putTilde)
			putKeyword(WikiKeyword.ESCAPING);
	}

	/**
	 * Writes the closing markup, in the opposite order of writeStylingCharsBefore().
	 */
	private void writeStylingCharsAfter(AttributeSet elemAttributes,
			String str) throws IOException {
		
		String fontFamily = StyleConstants.getFontFamily(elemAttributes);

		// text parts highlighted with mono spaced Font
		boolean isMonospaced = isMonoSpaceFont(fontFamily);
		
		boolean keywordWritten = false;

		String cssStyles = buildCSSStylesString(elemAttributes);
		
		if (cssStyles.length() != 0) {
			putKeyword(WikiKeyword.CSS_STYLED);
			// The closing color markup must be followed by a space if the next raw text starts
			// with a letter or digit.
			pendingSpace = true;
		}

		if(isMonospaced) {
			// Monospaced text ending with a single '}' gets a space before the closing marker.
			if ((str.endsWith("}") && !str.endsWith("}}")) && !keywordWritten)
				writeRawString(" ");
			putKeyword(WikiKeyword.MONOSPACED_END);			
		}

		if(StyleConstants.isItalic(outputAttributes))
			putKeyword(WikiKeyword.ITALIC);
		
		if(StyleConstants.isBold(outputAttributes))
			putKeyword(WikiKeyword.BOLD);
	}

	private String buildCSSStylesString(AttributeSet elemAttributes) {
		StringBuilder res = new StringBuilder();
		
		Color newForeground = StyleConstants.getForeground(elemAttributes);
		Color newBackground = StyleConstants.getBackground(elemAttributes);		
		// A missing color counts as the default, so only non-default colors are written. A red
		// foreground with no background gives one "color:" entry; both colors are joined by ';'.
		if(elemAttributes.getAttribute(StyleConstants.Background) == null)
			newBackground = defaultBgColor;
		if(elemAttributes.getAttribute(StyleConstants.Foreground) == null)
			newForeground = defaultColor;

		if(newForeground != null && !newForeground.equals(defaultColor)){
			if(res.length() != 0)
				res.append(';');
			res.append("color:"+ColorResolver.colorToCSSString(newForeground));
		}
		
		if(newBackground != null && !newBackground.equals(defaultBgColor)){
			if(res.length() != 0)
				res.append(';');
			res.append("background-color:"+ColorResolver.colorToCSSString(newBackground));
		}

		return res.toString();
	}

    /**
     * Write the string without escaping it.
     */
    private void writeRawString(String str) throws IOException {
    	// An empty string changes no state: pendingSpace and lastEscapedKeyword stay as they are.
    	if(str.length() == 0)
    		return;
    	
    	if(pendingSpace){
    		// very long special char list, handle all legal char which follow previous wiki keyword without whitespace
    		if(" !@#$%^&*()_+-=~`'\"\\|[]{};:,.<>/?\r\n".indexOf(str.charAt(0)) == -1){
        		writer.write(" ");
            }
    	}
    	
    	pendingSpace = false;
    	writer.write(str);
    	
    	// Read by writeStringWithEscaping to decide whether line-beginning keywords are escaped.
    	afterNewLineChar = str.endsWith("\n");
    	lastEscapedKeyword = null;
    }

    /**
     * Write the keyword
     */
    private void putKeyword(WikiKeyword keyword) throws IOException {
    	// Keeps an escaped keyword at the end of the last text from joining this one.
    	if(lastEscapedKeyword == keyword)
    		writeRawString(" ");
    	writeRawString(keyword.getLiteral());
    }
    
    /**
     * Write the keyword charsNum times
     */
	private void putKeyword(WikiKeyword keyword, int charsNum)
			throws IOException {
    	if(lastEscapedKeyword == keyword)
    		writeRawString(" ");
    	
		for (int i = 0; i < charsNum; ++i)
			putKeyword(keyword);
	}
	
	@SuppressWarnings("unchecked")
	private void refreshImageStatusesAndLinks(Document doc){
		Hashtable<String, Object> storedObjects = (Hashtable<String, Object>)doc.getProperty("StoredObjects");
		
		ArrayList<RTFImageInfo> oldList;
		if(storedObjects == null)
			oldList = new ArrayList<RTFImageInfo>();
		else
			oldList = (ArrayList<RTFImageInfo>)storedObjects.get("ImagesInfo");
		
		if(oldList == null)
			oldList = new ArrayList<RTFImageInfo>();
		
		// Images are matched by md5 hash with the stored list. A match takes the stored link and
		// gets status 1, or 3 for an external image. An unmatched new image gets 0.
		for (RTFImageInfo imgInfo : imageInfoList) {
			boolean statusSet = false;
			for(RTFImageInfo oldInfo : oldList){
				if(oldInfo.getMd5Hash().equals(imgInfo.getMd5Hash())){
					imgInfo.setOriginalLink(oldInfo.getOriginalLink());
					
					if(oldInfo.isExternalImage()) {
						oldInfo.setStatus(3);
						imgInfo.setStatus(3);
					}
					else{
						oldInfo.setStatus(1);
						imgInfo.setStatus(1);
					}
					
					statusSet = true;
					break;
				}
			}
			if(!statusSet)
				imgInfo.setStatus(0);
		}
		
		// Stored images with no match in the document get status 2 and are appended, so
		// callImageHandlers sees them.
		for(RTFImageInfo oldInfo : oldList){
			boolean imgFound = false;
			for (RTFImageInfo imgInfo : imageInfoList) {
				if(oldInfo.getMd5Hash().equals(imgInfo.getMd5Hash())){
					imgFound = true;
					break;
				}
			}
			if(!imgFound){
				oldInfo.setStatus(2);
				imageInfoList.add(oldInfo);
			}
		}
	}
}
