/*
 * Converts a docx4j WordprocessingML object tree into wiki markup while a Traversals walker calls
 * enter and leave for every node. enter dispatches on the node type (paragraph, break, table, row,
 * cell, text, hyperlink, image, bookmark, tab), and leave closes what enter opened. Output always
 * goes to the writer on top of a stack: the constructor pushes the root writer, and paragraphs
 * outside tables, table cells, lists and plugin-source blocks each push their own writer and flush
 * it into the one below when they end. Images, headings and change-tracking points are emitted as
 * location markers, and their callbacks receive final positions only when getMarkup processes the
 * markers. Preformatted and plugin-source state is kept per traversal depth through the down and
 * up events.
 */
package com.oblavel.codebeamer.text.docx;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.eventbus.Subscribe;
import com.oblavel.codebeamer.controller.importexport.InfoWarningErrorBoxHandling;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.text.html.HtmlToWikiConverter;
import com.oblavel.codebeamer.text.html.ListTag;
import com.oblavel.codebeamer.utils.URLUtils;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.docx4j.dml.CTBlip;
import org.docx4j.dml.CTHyperlink;
import org.docx4j.dml.CTNonVisualDrawingProps;
import org.docx4j.dml.CTPositiveSize2D;
import org.docx4j.dml.wordprocessingDrawing.Anchor;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.model.listnumbering.ListLevel;
import org.docx4j.model.listnumbering.ListNumberingDefinition;
import org.docx4j.model.properties.Property;
import org.docx4j.model.properties.PropertyFactory;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTPath;
import org.docx4j.wml.Body;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.CTVerticalAlignRun;
import org.docx4j.wml.Highlight;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RunDel;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.TcPrInner;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.docx4j.wml.TrPr;

/**
 * I convert the docx XML structure to wiki markup
 * I'm implemented as a Visitor name after Visitor pattern
 * @see CompositeNodeVisitor
 */
public class DocxToWikiNodeVisitor extends CompositeNodeVisitor {
	private static final Logger logger = Logger.getLogger(DocxToWikiNodeVisitor.class);
	/**
	 * Shared end marker of every %% styled block, so Underlined, Strike, Color and BackgroundColor
	 * all close with the same text; checkAndremoveEndsOfSameDecoration therefore also matches the
	 * start text before it joins two blocks.
	 */
	private static final String CLOSE_STYLED_BLOCK = "%!";

	/**
	 * Wiki start and end markup for each run formatting that processText supports; start may hold
	 * a {0} placeholder that getStart fills with the decoration parameter.
	 */
	private enum TextDecoration {
		Bold("__", false), Italic("''", false), Superscript("^^", false), Subscript(",,", false),
		Mono("{{", "}}", false),
		Underlined("%%(text-decoration:underline)", CLOSE_STYLED_BLOCK, true),
		Strike("%%strike ",	CLOSE_STYLED_BLOCK, true),
		Color("%%(color:{0};)",	CLOSE_STYLED_BLOCK, false),
		BackgroundColor("%%(background-color:{0};)", CLOSE_STYLED_BLOCK, true);
		
		private String start;
		private String end;
		/** if this decoration would affect the appearance of whitespaces */
		private boolean affectsWhiteSpace;

		private TextDecoration(String start, String end, boolean affectsWhiteSpace) {
			this.start = start;
			this.end = end;
			this.affectsWhiteSpace = affectsWhiteSpace;
		}
		private TextDecoration(String startAndEnd, boolean affectsWhiteSpace) {
			this(startAndEnd, startAndEnd, affectsWhiteSpace);
		}
		/**
		 * Fills the {0} placeholder, with an empty string for a null argument; for example Color
		 * with "#FF0000" gives "%%(color:#FF0000;)", and starts without a placeholder are returned
		 * unchanged.
		 */
		public String getStart(Object arg) {
			return start.replace("{0}", arg == null ? "" : String.valueOf(arg));
		}
		public String getEnd() {
			return end;
		}
		public boolean isAffectsWhiteSpace() {
			return affectsWhiteSpace;
		}
		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}

	/**
	 * Matched with find() against the ASCII font name, so any name containing one of these words
	 * in any case counts as monospace, e.g. "Courier New" or "Lucida Console".
	 */
	private static final Pattern monoSpacePattern = Pattern.compile("Courier|Console|Mono", Pattern.CASE_INSENSITIVE);
	private static final Pattern validEmailAddress = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*((\\.[A-Za-z]{2,}){1}$)");

	/**
	 * Stack of output buffers; getWriter always peeks, so each pushWriter must be paired with a
	 * popWriter or later output lands in the wrong buffer.
	 */
	final Stack<WikiMarkupWriter> writers = new Stack<WikiMarkupWriter>();

	/**handles all location markers*/
	protected AbstractLocationMarkersWithWriter locationMarkers = new AbstractLocationMarkersWithWriter() {
		@Override
		protected WikiMarkupWriter getWriter() {
			// Resolved at call time, so a marker is written into whichever writer is on top of the
			// stack at that moment.
			return DocxToWikiNodeVisitor.this.getWriter();
		}
	};
	/**
	 * Created lazily by getCommentsHandler; createNewCommentHandler replaces it, dropping any
	 * state the previous handler held.
	 */
	private CommentsHandler _commentsHandler = null;
	private DocxToWiki docxToWiki;
	/** tracks the hyperlink fields */
	private HyperlinkFieldsHandler fieldsTracker;
	/** the collected attachment references for the different images */
	private AttachmentReferences attachmentReferences = new AttachmentReferences();
	/** miscellaneous metadatas about paragraphs */
	private ParagraphMetaDatas paragraphMetaDatas = new ParagraphMetaDatas();

	public DocxToWikiNodeVisitor(DocxToWiki docxToWiki) {
		this(new ArrayList<Traversals.NodeVisitor>(0), docxToWiki);
	}
	public DocxToWikiNodeVisitor(List<Traversals.NodeVisitor> visitors, DocxToWiki docxToWiki) {
		super(visitors);
		// The hyperlink field tracker is registered as a child visitor, so it sees the same enter
		// and leave calls and processText can ask it whether the current text sits inside a
		// hyperlink field.
		fieldsTracker = new HyperlinkFieldsHandler(this);
		addVisitor(fieldsTracker);
		// The root writer must exist before any append, because getWriter peeks the stack and
		// would fail on an empty one.
		pushWriter();
		this.docxToWiki = docxToWiki;
	}

	protected void appendNewLine() {
		getWriter().appendNewLine();
	}
	protected void appendBreak() {
		getWriter().appendBreak();
	}

	protected void append(String string) {
		getWriter().append(string);
	}

	WikiMarkupWriter getWriter() {
		return writers.peek();
	}

	/**
	 * @return the markup
	 */
	public String getMarkup(CommentLoader commentLoader) {
		// The root writer holds the whole document once the traversal has finished; this method
		// must be called afterwards.
		String markup = getWriter().getMarkup().trim();
		// already escaped block marker characters
		markup = markup.replaceAll("\u7f56|\u7f57", "");

		//collect and replace all plugin source comments with the actual sources
		markup = PluginSourceComment.replacePluginsWithSources(markup, locationMarkers, commentLoader, getCommentsHandler());
		// The marker characters that wrap tables and plugin sources are stripped before this pass,
		// so the callbacks registered with createMarker (image attachment references, heading
		// metadata, change-tracking positions) receive positions in text without them.
		markup = locationMarkers.processMarkers(markup, LocationMarkers.Command.REMOVE_MARKER_AND_EXECUTE_CALLBACK);
		markup = HtmlToWikiConverter.fixSlashEscape(markup);
		return markup;
	}

	/**
	 * Pushes a fresh empty writer and returns it; the caller is responsible for the matching
	 * popWriter.
	 */
	WikiMarkupWriter pushWriter() {
		return writers.push(new WikiMarkupWriter());
	}
	WikiMarkupWriter popWriter() {
		return writers.pop();
	}

	/**
	 * Per-paragraph state: simpleParagraph is cleared for headings and list items, which changes
	 * how leaveP spaces the paragraph, and the post-processors rewrite the finished paragraph
	 * text.
	 */
	class ParagraphStatus {
		private boolean simpleParagraph = true;
		public boolean isSimpleParagraph() {
			return simpleParagraph;
		}
		public void setSimpleParagraph(boolean simpleParagraph) {
			this.simpleParagraph = simpleParagraph;
		}

		/**
		 * Filled while the paragraph is traversed, e.g. by handleInfoBoxImage, and applied once in
		 * leaveP to the trimmed paragraph content.
		 */
		public List<Function<String, String>> paragraphContentPostProcessors = new ArrayList<Function<String,String>>();

		/**
		 * @param paragraphContent
		 * @return the pragraphContent post processed, in the way specified by the paragraphContentPostProcessors
		 */
		public String postProcessContent(String paragraphContent) {
			if (paragraphContentPostProcessors == null || paragraphContentPostProcessors.isEmpty()) {
				return paragraphContent;
			}
			String modified = paragraphContent;
			// Processors run in insertion order, each receiving the previous one's output, so a
			// later processor wraps the result of an earlier one.
			for (Function<String, String> postProcessor: paragraphContentPostProcessors) {
				modified = postProcessor.apply(modified);
			}
			return modified;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("simpleParagraph", simpleParagraph).toString();
		}
	}
	/** the last in this stack indicates whether the current paragraph is a simple paragraph or not*/
	private Stack<ParagraphStatus> paragraphStatuses = new Stack<ParagraphStatus>();
	/**
	 * Peeks without checking, so it is only meaningful between enterP and leaveP, where a status
	 * has been pushed.
	 */
	private ParagraphStatus getCurrentParagraphStatus() {
		return paragraphStatuses.peek();
	}
	/**
	 * Nodes of these types are entered, but the traversal is told not to descend into their
	 * children, so for example the text of deleted runs never reaches processText.
	 */
	private static List<Class> SKIP_CHILDREN_CLASSES = Arrays.<Class>asList(CTPath.class, Body.class, RunDel.class);

	/**
	 * Inside a hyperlink only nested hyperlinks and image nodes are processed; the link text is
	 * skipped here because processHyperlink already extracts it as a whole, and visiting the inner
	 * Text nodes would output it twice.
	 */
	private boolean isProcess(Object o, Traversals traverals) {
		//P.Hyperlink is used as an optimization hack to drive out all recursion from inside of hyperlinks when we have to recurse inside of them to get the image descriptions
		if(isInside(traverals, P.Hyperlink.class)!=null) {
			// Returning false makes both enter and leave skip the node entirely, including
			// change-tracking markers and the skipChildren check.
			return (o instanceof P.Hyperlink || o instanceof CTBlip ||  o instanceof CTImageData);
		}
		
		return true;
	}

	@Override
	public void enter(Object o, Traversals traversals) {
		// super.enter runs first so the composite's child visitors, such as the hyperlink field
		// tracker, update their state before this node's markup is written.
		boolean process = isProcess(o, traversals);
		if (!process) {
			logger.info("Skipping enter() of "+o);
			return;
		}
		super.enter(o, traversals);

		// Dispatch order matters: paragraph, break and table structure are handled before the
		// comments handler gets a chance, and the comments handler is asked before Text,
		// hyperlinks and images, so any node it claims is not written again here.
		if (o instanceof P) {
			this.enterP((P) o, traversals);
		}else if (o instanceof Br) {
			enterBr((Br)o, traversals);
		}else if (o instanceof Tbl) {
			enterTbl();
		}else if (o instanceof Tr) {
			enterTr(o, traversals);
		}else if (o instanceof Tc) {
			enterTc(o);
		}else 	if (getCommentsHandler().handleCommentObjects(o, getWriter())){
			//handled by the commentsHandler
		}else if (o instanceof Text) {
			processText((Text) o, traversals);
		}else 	if (o instanceof P.Hyperlink) {
			processHyperlink((P.Hyperlink) o, traversals);
		}else if (o instanceof Inline || o instanceof Anchor) {
			//do not process here
		}else if (o instanceof CTBlip) {
			enterCTBlip((CTBlip)o, traversals);
		}else if (o instanceof CTImageData) {
			enterCTImageData((CTImageData)o, traversals);
		}else if (o instanceof CTBookmark) {
			enterCTBookmark((CTBookmark)o, traversals);
		} else if (o instanceof CTMarkupRange) {
			enterCTMarkupRange((CTMarkupRange)o);
		} else if (o instanceof Traversals.TraversalsWarning) {
			handleTraversalsWarning((Traversals.TraversalsWarning)o);
		} else if (o instanceof R.Tab) {
			enterTab((R.Tab)o,traversals);
		}


		// The change-start marker is appended after this node's own enter markup, e.g. after the
		// "|" of a table cell or the heading prefix of a paragraph.
		markChangeTrackingPoint(o, true, traversals);

		// Checked last, after the node itself has produced its output.
		if (isSkipChildren(o)) {
			traversals.skipChildren();
		}

	}

	private void handleTraversalsWarning(Traversals.TraversalsWarning warning) {
		// Warnings reach both enter and leave; the handled flag makes the wiki text appear only
		// once.
		if (!warning.handled) {
			//append the debug message one time
			warning.handled = true;
			append(warning.getWiki());
		}
	}

	/**
	 * implements the behavior of the tab-space conversion.
	 * <ol>
	 * <li> in a simple paragraph it is converted to a simple space</li>
	 * <li> in preformatted-block it is remain a tab </li>
	 * </ol>
	 * @param tab
	 * @param traversals
	 */
	private void enterTab(R.Tab tab, Traversals traversals) {
		// Plugin-source paragraphs keep the tab as well, not only preformatted blocks.
		if (!preformattedBlock.isInsideBlock()  && !isInsidePluginSources(tab, traversals.getParents())) {
			append(" ");
		}else{
			append("\t");
		}
	}

	/**
	 * Keyed by object identity so two distinct nodes that compare equal are never confused; an
	 * entry added on enter is removed again on leave of the same node.
	 */
	private Map<Object, ChangeDetectorNodeVisitor.ChangeKind> changeTrackingNodes = new IdentityHashMap<Object, ChangeDetectorNodeVisitor.ChangeKind>();

	/**
	 * This is where change tracking is implemented.
	 * The changes are marked with location markers in this document.
	 * Before an insert there's a start location marker and an end location marker follows the inserted part.
	 * If there's no inserted part it follows the place where we should place the change marker.
	 *
	 * DO NOT MOVE THIS CODE UNLESS YOU KNOW WHAT YOU ARE DOING IT HAS BEEN CAREFULLY FINETUNED!
	 *
	 * @param enter
	 * @param traversals
	 */
	private void markChangeTrackingPoint(Object o, boolean enter, Traversals traversals) {
		if (!getDocxToWiki().isTrackChanges()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Not tracking changes in "+o);
			}
			return;
		}
		ChangeDetectorNodeVisitor.ChangeKind changeDetected;
		// The change kind is decided only on enter and remembered, so leave emits a matching end
		// marker even though it does not recheck the node.
		if (enter) {
			changeDetected = ChangeDetectorNodeVisitor.isChangeTrackingNode(o, traversals);
			if (changeDetected != null) {
				changeTrackingNodes.put(o, changeDetected);
			}
		} else {
			// remove both reads and clears the entry, so the map does not grow as the document is
			// walked.
			changeDetected = changeTrackingNodes.remove(o);
		}
		if (changeDetected != null) {
			switch (changeDetected) {
				// A content change is bracketed: start marker on enter, end marker on leave.
				case changeInContent:
					append(createChangePointMarker(enter));
					break;
				case changeInProperties:
					// A property-only change gets a single start marker on enter and nothing on
					// leave.
					if (enter) {
						append(createChangePointMarker(true));
					}
					break;
			}
		}

	}

	/**
	 * adds the change start or change end location marker to the document at this point
	 * @return
	 */
	private String createChangePointMarker(boolean enter) {
		// The callback runs when getMarkup processes the markers and stores the final position of
		// each change point; the note only tells start from end.
		return locationMarkers.createMarker(new LocationMarkers.MarkerCallback() {
			@Override
			public void markerFound(Integer position, StringBuffer buf, String note) {
				docxToWiki.trackChangePositions.add(position);
			}}, "CT_" + (enter ? "START" : "END"));
	}

	/**
	 * enter a markup range.
	 * The markup ranges are presently ignored.
	 * But at least we check if there's a hidden footnote or endnote embedded into that we could use.
	 * @param o
	 */
	private void enterCTMarkupRange(CTMarkupRange o) {
		//process hidden footnote/endnote here
		handleBookmarkEnd(o);
	}
	private void handleBookmarkEnd(CTMarkupRange o) {
		// Both CTBookmark and plain CTMarkupRange nodes arrive here, so the JAXB tag name rather
		// than the Java type decides whether this is a bookmark end.
		String tagName = DocxUtils.getJAXBTagName(o);
		// we'll ignore bookmarkStarts and process the bookmarkEnds
		// we do it because CB's exported footnotes are wrapped in bookmarks to survive ms wordML parsing
		// this wrapping text is useless for CB so we will use this bookmark to display/embed the footnote
		BigInteger id = o.getId();
		if ("bookmarkEnd".equals(tagName)) {
			// Removing by id closes the bookmark, so text outside it no longer goes to its buffer;
			// an end without a matching start gives null, which handleFootnote ignores.
			BookmarkWithText bookmarkWithText = wrappingBookmarks.remove(id);
			if (handleFootnote(bookmarkWithText)) {
				logger.info("Bookmark with footnote handled:" + bookmarkWithText);
			}
		}
	}

	/**
	 * An open bookmark plus the plain text processText collected while it was the innermost open
	 * one; that text becomes the footnote alias.
	 */
	class BookmarkWithText {
		private CTBookmark ctBookmark;
		private StringBuilder text = new StringBuilder();
		public BookmarkWithText(CTBookmark ctBookmark) {
			this.ctBookmark = ctBookmark;
		}
		public CTBookmark getCTBookmark() {
			return ctBookmark;
		}
		public StringBuilder getText() {
			return text;
		}
		@Override
		public String toString() {
			return getClass().getSimpleName()+"["+
				"bookmark:"+(ctBookmark == null ? null : ctBookmark.getName() )+
				">, text:"+(StringUtils.abbreviate(text.toString(),100))+
				"]";
		}


		/**
		 * Returns the footnote number parsed from the bookmark name, or null when there is no
		 * bookmark or the name does not have the footnote form.
		 */
		public Integer isFootnoteBookmark() {
			if (ctBookmark == null) {
				return null;
			}
			String bookmarkName = ctBookmark.getName();
			return parseFootNoteId(bookmarkName);
		}
	}

	/**
	 * a map of currently unclosed bookmarks, data captured into it
	 */
	private LinkedHashMap<java.math.BigInteger, BookmarkWithText> wrappingBookmarks = new LinkedHashMap<java.math.BigInteger, BookmarkWithText>();

	/**
	 * enter the current bookmark
	 * @param o
	 * @param traversals
	 */
	private void enterCTBookmark(CTBookmark o, Traversals traversals) {

		String name = o.getName();
		logger.debug("Bookmark:"+o+" with name:"+name);

		String tagName = DocxUtils.getJAXBTagName(o);
		BigInteger id = o.getId();
		if ("bookmarkStart".equals(tagName)) {
			// A duplicate id replaces the earlier open bookmark and loses its collected text.
			wrappingBookmarks.put(id, new BookmarkWithText(o));

		}else{
			handleBookmarkEnd(o);
		}
	}
	/** get the current enclosing bookmark*/
	protected BookmarkWithText getCurrentBookmark() {
		// The map keeps insertion order, so the last value is the most recently opened bookmark
		// that is still open; null when none is open.
		return Iterables.getLast(wrappingBookmarks.values(), null);
	}


	/**
	 * an image is found
	 * @param cp
	 */
	private void enterCTBlip(CTBlip cp, Traversals traversals) {
		// The image relationship id comes from the blip; description, click target and size come
		// from the nearest enclosing Inline or Anchor and stay null when there is none.
		String imageId = cp.getEmbed();
		String imageHref = null;
		Dimension dimension = null;
		String imageHlinkClick = null;
		// check first if we are inside of an Inline or Anchor object
		Object parentInlineOrAnchor = findParentAnchorOrInline(traversals.getParents());
		if (parentInlineOrAnchor != null) {
			WordXmlPicture picture = new WordXmlPicture(parentInlineOrAnchor);
			logger.info("Word image found:" + picture);
			imageHref = picture.getDescr();
			imageHlinkClick = picture.getHlinkClick(this);
			dimension = picture.getDimensions();
		}
		addReferenceToImage(imageId, imageHref, dimension, imageHlinkClick);
	}

	/**This is class which is responsible to read the properties of pictures. It hides the Anchor/Inline complexity.
	 */
	static class WordXmlPicture {

		private static final Logger log = Logger.getLogger(WordXmlPicture.class);
		private Inline inline;
		private Anchor anchor;
		private Dimension dimensions;

		/**
		 * create a picture accessor object
		 * @param anchorOrInline the inline or anchor object
		*/
		public WordXmlPicture(Object anchorOrInline) {
			// Exactly one of inline and anchor is set for an Inline or Anchor argument; for any
			// other object both stay null, every getter then logs a warning and returns null, and
			// dimensions stays null.
			if (anchorOrInline instanceof Inline) {
				this.inline = (Inline) anchorOrInline;
			}
			if (anchorOrInline instanceof Anchor) {
				this.anchor = (Anchor) anchorOrInline;
			}
			readDimensions();
		}
		public Dimension getDimensions() {
			return dimensions;
		}

		/** 1pixel = 9525 emu */
		private final double extentToPixelConversionFactor = 9525;

		/**
		 * read the dimensions of the image. The dimension is in EMU unit. (1Inch = 914400EMU)
		 */
		private void readDimensions() {
			// Worked example: a cx of 952500 EMU gives round(952500 / 9525) = 100 pixels; a zero
			// extent leaves that side 0 instead of dividing.
			CTPositiveSize2D size2d = getExtent();
			if (size2d == null) {
				log.warn("wp:inline/wp:extent missing!");
				return;
			}
			dimensions = new Dimension();
			if (size2d.getCx() != 0) {
				dimensions.width = (int) Math.round(size2d.getCx() / extentToPixelConversionFactor);
			}
			if (size2d.getCy() != 0) {
				dimensions.height = (int) Math.round(size2d.getCy() / extentToPixelConversionFactor);
			}
		}

		/** utility method to get the extent from the anchor/inline */
		private CTPositiveSize2D getExtent() {
			// Inline is checked before anchor here and in getDocPr.
			if (inline != null) {
				return inline.getExtent();
			} else if (anchor != null) {
				return anchor.getExtent();
			}
			log.warn("Anchor and inline both null!");
			return null;
		}

		/** find the non visual drawing properties of the anchor/inline */
		public CTNonVisualDrawingProps getDocPr() {
			if (inline != null) {
				if (inline.getDocPr() == null) {
					log.warn("DocPr missing!!");
					return null;
				}
				return inline.getDocPr();
			}else if (anchor != null) {
				if (anchor.getDocPr() == null) {
					log.warn("DocPr missing!!");
					return null;
				}
				return anchor.getDocPr();
			}
			log.warn("Anchor and inline both null!");
			return null;
		}

		/** get the hyperlink of the image */
		public String getHlinkClick(DocxToWikiNodeVisitor visitor) {
			CTNonVisualDrawingProps docPr = getDocPr();
			if (docPr == null) {
				return null;
			}
			CTHyperlink hlinkClick = docPr.getHlinkClick();
			if (hlinkClick == null) {
				return null;
			}
			String relId = hlinkClick.getId();
			// The click target is stored as a relationship id; it is resolved through the main
			// document part and its target returned, or null when it cannot be resolved.
			Relationship relationToHref = visitor.findRelationShipById(relId);
			if (relationToHref != null) {
				return relationToHref.getTarget();
			}
			return null;
		}

		/** get the image description from the inline/anchor DOCPR/descr object */
		public String getDescr() {
			CTNonVisualDrawingProps imageProperties = getDocPr();
			// wp:inline/wp:docPr/@descr
			if (imageProperties != null) {
				String descr = imageProperties.getDescr();
				logger.info("Image description: "+descr);
				return descr;
			}
			return null;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}

	}

	/**
	 * marks the place of image reference insertion in the text by a text position
	 * the place marker is on the document level or ceels in table.
	 * @param imageId the id of the found image
	 */
	private void addReferenceToImage(final String imageId, final String imageHref, final Dimension dimensionsInWord, final String imageHlinkClick) {
		List<DocxImages.Image> referedImages;
		try {
			// One relationship id can map to several images, and each gets its own reference
			// markup below.
			referedImages = docxToWiki.getDocxImages().getImageByRelationId(imageId);
		} catch (IOException e) {
			throw new CodebeamerRuntimeException(e);
		}
		// When nothing is found, the configured unsupported-format message, if any, is written in
		// place of the image followed by a newline.
		if (referedImages == null || referedImages.isEmpty()) {
			logger.warn("Cannot find image for image-id <" + imageId + ">");
			if (docxToWiki.getUnsupportedImageFormatMessage() != null) {
				append(docxToWiki.getUnsupportedImageFormatMessage());
				appendNewLine();
			}
			return;
		} else {
			for (final DocxImages.Image referedImage : referedImages) {
				// A description from the picture overrides the one the image already carried and
				// is what the info-box and MxGraph checks below look at.
				if (imageHref != null) {
					referedImage.description = imageHref;
					logger.info("Image description: " + imageHref);
				}

				// Returning here ends the whole method, so later images under the same
				// relationship id are not emitted once an info-box image has been found.
				if (handleInfoBoxImage(referedImage)) {
					return;
				}

				// The reference carries the size from Word and the click target so the generated
				// markup can use them.
				final AttachmentReferences.AttachmentReference ref = new AttachmentReferences.AttachmentReference(referedImage).setDimensionsInWord(dimensionsInWord).setImageHlinkClick(imageHlinkClick);
				String imageReferenceMarkup = ref.getWikiMarkup(true);

				logger.info("Found image-id: " + imageId + " reference: " + imageReferenceMarkup);

				if(StringUtils.isEmpty(imageHref) || imageHref.indexOf("MxGraph") == -1) {
					// The marker's callback records the final position of the reference and only
					// then adds it to attachmentReferences, so that collection is filled during
					// getMarkup.
					append(locationMarkers.createMarker(new LocationMarkers.MarkerCallback() {
						@Override
						public void markerFound(Integer position, final StringBuffer buf, String note) {
							ref.setPosition(position);
							attachmentReferences.add(ref);
						}
					}, imageReferenceMarkup));
				}

				// An MxGraph description is turned into an MxGraph plugin call instead of an image
				// reference; dimensions of 100 by 50 become "width='100' height='50'".
				if(StringUtils.isNotEmpty(imageHref) && imageHref.indexOf("MxGraph") != -1 ) {
					String dimension = "";

					if(dimensionsInWord != null) {
						dimension += String.format("width='%s'", Double.valueOf(dimensionsInWord.getWidth()).intValue());
						dimension += String.format(" height='%s'", Double.valueOf(dimensionsInWord.getHeight()).intValue());
					}

					String attributes = String.format("format='image' %s", dimension);

					// The second ";"-separated part of the description is Base64-decoded into the
					// plugin text.
					String plugin = new String (DatatypeConverter.parseBase64Binary(imageHref.split(";")[1]));

					String body = "";

					// When the decoded text names an artifactId, only the value between the next
					// pair of single quotes is copied into the attributes and the body stays
					// empty; otherwise the text from "mxdata:" up to the next "}]" becomes the
					// body.
					if(plugin.indexOf("artifactId")!= -1) {

						int attributeStart = plugin.indexOf("artifactId");
						int start = plugin.indexOf("'", attributeStart) + 1;
						int end = plugin.indexOf("'", start);
						attributes += String.format(" artifactId='%s'", plugin.substring(start, end));

					} else {

						int start = plugin.indexOf("mxdata:");
						int end = plugin.indexOf("}]", start);
						body = plugin.substring(start, end);

					}

					append(String.format("[{MxGraph %s\n\n%s}]", attributes, body));
				} else {
					// A change start marker is put after the first "." of the reference and a
					// change end marker before the first "!]", so the tracked change spans the
					// reference itself.
					String imageReferenceMarkupWithChangePointMarker = imageReferenceMarkup.
						replaceFirst("\\.",	"." + createChangePointMarker(true)).
						replaceFirst("\\!\\]", createChangePointMarker(false) + "!]");
					append(imageReferenceMarkupWithChangePointMarker);
				}

				// Registered with the converter as a heading image reference keyed by file name,
				// whatever path the image took above.
				docxToWiki.addHeadingImageReferencebyFileName(referedImage);
			}
		}
	}

	/**
	 * check and handle if the image referenced by urlString and shows
	 * info/warning/error messages or special styles,
	 * and the real image data is just a workaround/hack to
	 * have these marked in docx in any way visually
	 * @param referedImage
	 * @return true if it is handled by us
	 */
	private boolean handleInfoBoxImage(DocxImages.Image referedImage) {
		// A non-null result is the CSS class of the box; the image itself is then dropped and only
		// its styling survives.
		String infoBoxImageCssClass = InfoWarningErrorBoxHandling.isInfoBoxImageUrl(referedImage.description);
		if (infoBoxImageCssClass != null) {
			logger.info("Image marking an info-box is found:"+infoBoxImageCssClass+" skipping this image:"+referedImage);
			// The wrapping is deferred to leaveP because the rest of the paragraph text is not
			// known yet; with class "info", content "Hello" becomes "%%info Hello%!".
			if (getCurrentParagraphStatus() != null) {
				getCurrentParagraphStatus().paragraphContentPostProcessors.add(new Function<String, String>() {
						@Override
						@Nullable
						public String apply(@Nullable String paragraphContent) {
							return "%%"+infoBoxImageCssClass+" "+paragraphContent+"%!";
						}
					});
			}
			return true;
		}
		return false;
	}

	/**
	 * Process the referenced image data.
	 * The image data should be imported and then should be marked by location marker for image
	 * @param imageData the imported data
	 */
	private void enterCTImageData(CTImageData imageData, Traversals traversals) {
		// VML image data holds the image relationship id and, in href, another relationship id
		// whose target serves as the image description.
		String relId = imageData.getId();
		String relHref = imageData.getHref();
		if (logger.isDebugEnabled()) {
			logger.debug("Found CTImageData for referencing image:"+imageData);
		}
		Relationship relationToImage = findRelationShipById(relId);
		if (relationToImage != null) {
			String imageId = relationToImage.getId();
			String imageHref = null;
			Relationship relationToHref = findRelationShipById(relHref);
			if (relationToHref != null) {
				imageHref = relationToHref.getTarget();
			}
			// VML images carry no size or click target here, so both are passed as null.
			addReferenceToImage(imageId, imageHref, null, null);
		}else {
			logger.info("Can not found image referenced by CTImageData, image is dropped. RelationId:"+relId);
		}
	}


	/**
	 * I find Inline and Anchor objects if there's any in the (hyperlink) hierarchy.
	 * These objects store information about the image
	 * @param parents
	 * @return
	 */
	private Object findParentAnchorOrInline(List parents) {
		// Returns the first Inline or Anchor in list order, or null when the node has no such
		// parent.
		for (Object object : parents) {
			if (object instanceof Inline) {
				return object;
			}
			if (object instanceof Anchor) {
				return object;
			}

		}
		return null;
	}
	private boolean isSkipChildren(Object o) {
		// Uses isInstance, so subclasses of the listed types are skipped as well.
		for (Iterator<Class> iterator = SKIP_CHILDREN_CLASSES.iterator(); iterator.hasNext();) {
			Class clazz = iterator.next();
			if (clazz.isInstance(o)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void leave(Object o, Traversals traversals) {
		boolean process = isProcess(o, traversals);
		if (!process) {
			logger.info("Skipping leave() of "+o);
			return;
		}
		// Unlike enter, the super call comes before the type-specific closing, and the change end
		// marker comes last so it follows the node's closing markup.
		super.leave(o, traversals);

		if (o instanceof P) {
			this.leaveP((P) o, traversals);
		} else if (o instanceof Tbl) {
			leaveTbl();
		} else if (o instanceof Tr) {
			leaveTr();
		} else if (o instanceof Tc) {
			leaveTc(o);
		} else if (o instanceof Traversals.TraversalsWarning) {
			handleTraversalsWarning((Traversals.TraversalsWarning) o);
		}

		markChangeTrackingPoint(o, false, traversals);

	}

	/** when traversals goes down we add a new false element to every collapsing block,
	 * since all blocks are closed by default.*/
	@Subscribe
	public void down(Traversals.DownEvent event) {
		// Each new depth starts closed; the paragraph at that depth may open it through setOpen in
		// processParagraph.
		preformattedBlock.push(Boolean.FALSE);
		pluginSourceBlock.push(Boolean.FALSE);
	}
	/** when traversals goes up I remove the last element from all collapsing blocks and do a last update of the opening*/
	@Subscribe
	public void up(Traversals.UpEvent event) {
		// setOpen(false) runs before pop so that a block opened at this depth emits its closing
		// markup; popping directly would leave it unclosed.
		preformattedBlock.setOpen(false);
		preformattedBlock.pop();
		pluginSourceBlock.setOpen(false);
		pluginSourceBlock.pop();
	}


	private void enterP(P p, Traversals traversals) {
		//outside of tables the paragraph content is collected into its own writer
		if (!isInTable(traversals)) {
			// Inside a table, paragraph text goes straight into the cell writer pushed by enterTc.
			pushWriter();
		}

		// Pushed before processParagraph because heading and list handling change the new status.
		paragraphStatuses.push(new ParagraphStatus());
		processParagraph(p, traversals);
	}


	/**
	 * A wiki line break followed by a newline; ends each paragraph inside a table cell so cell
	 * paragraphs stay in one cell.
	 */
	final String END_OF_PARAGRAPH_IN_TABLE = "\\\\\n";
	/**
	 * These two characters bracket tables and plugin sources in the intermediate markup so
	 * splitByTables can find nested tables; getMarkup strips them at the end.
	 */
	static final char ALREADY_ESCAPED_START_MARKER_CHARACTER = '\u7f56';
	static final char ALREADY_ESCAPED_END_MARKER_CHARACTER = '\u7f57';

	private void leaveP(P p, Traversals traversals) {
		// Captured before endListIfNotContinuedLater below clears the open lists, so it tells
		// whether this paragraph was a list item.
		boolean isInsideList = isInsideAList();
		boolean insidePreformatted = preformattedBlock.isInsideBlock();
		boolean insidePluginSources = isInsidePluginSources(p, traversals.getParents());

		// endList runs at the end of every paragraph, so the list writer pushed in
		// processParagraph is popped and flushed into the paragraph writer before the paragraph
		// writer itself is popped below.
		endListIfNotContinuedLater(p, traversals);

		// In preformatted or plugin-source text inside a table, only the newline appended at the
		// end of this method ends the paragraph.
		if (isInTable(traversals)) {
			if (!insidePreformatted && !insidePluginSources) {// end of paragraph in table
				append(END_OF_PARAGRAPH_IN_TABLE);
			} // else the appendNewLine() below handles this case
		} else {
			appendNewLine();
		}

		// Outside tables the paragraph's own writer is flushed, trimmed and post-processed before
		// it reaches the enclosing writer.
		if (!isInTable(traversals)) { // not table
			//flush the content
			WikiMarkupWriter writer = popWriter();

			String result;
			if (isInTable(traversals)) {
				result = writer.getContent();
			} else {
				result = writer.getMarkup(false);
			}
			//apply the possible contentPostProcessors
			ParagraphStatus status = paragraphStatuses.pop();
			// Trimming comes before the post-processors, so they see the content without
			// surrounding whitespace.
			result = StringUtils.trimToEmpty(result);
			result = status.postProcessContent(result);

			// Headings and list items get a blank line before them; simple paragraphs get a blank
			// line after them, or a line break inside a list, and none of this applies in
			// preformatted or plugin-source blocks.
			if (!result.isEmpty()) {
				if (!status.isSimpleParagraph() && !isInsideList && !insidePreformatted && !insidePluginSources) {
					appendNewLine();
					appendNewLine();
				}

				//set writer back, cp append content
				append(result);

				//add 2 more newlines if this is a simple paragraph
				if (status.isSimpleParagraph() && !insidePreformatted && !insidePluginSources) {
					if (isInsideList) {
						appendBreak();
					} else {
						appendNewLine();
						appendNewLine();
					}
				}
			} else if (!insidePreformatted && !insidePluginSources) {
				// An empty simple paragraph still produces a line break, keeping blank paragraphs
				// visible.
				appendBreak();
			}
		}

		// Runs for every paragraph, in or out of tables.
		appendNewLine();

	}


	private void enterTbl() {
		// The table-capturing visitor is notified first on entry and last on exit, so it brackets
		// the table markup.
		if (getTableCapturingNodeVisitor() != null) {
			getTableCapturingNodeVisitor().enterTbl();
		}
		// The start marker character before "[{Table" lets splitByTables treat the whole nested
		// table as one segment.
		append("\u7f56[{Table");
		appendNewLine();
		appendNewLine();
	}


	private void leaveTbl() {
		append("}]\u7f57");
		appendNewLine();

		if (getTableCapturingNodeVisitor() != null) {
			getTableCapturingNodeVisitor().leaveTbl();
		}

	}

	private void enterTr(Object o, Traversals traversals) {
		Tr tr = (Tr) o;
		// A row carrying a deletion mark produces nothing: its cells are never entered.
		if (isDeletedTableRow(tr)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Skipping deleted row:"+tr);
			}
			traversals.skipChildren();
			return;
		}
	}

	private boolean isDeletedTableRow(Tr tr) {
		TrPr trPr = tr.getTrPr();
		if (trPr != null) {
			if (trPr.getDel() != null) {
				return true;
			}
		}
		return false;
	}

	private void leaveTr() {
		appendNewLine();
	}

	private void enterTc(Object o) {
		// The cell separator goes into the enclosing writer; the content is collected in a
		// separate writer so leaveTc can post-process it or replace it.
		append("|");
		pushWriter();
	}


	/**
	 * Returns "(css)" for the cell properties that pass the table filter, with the cell width
	 * added only when the converter keeps table widths; empty when there are no properties or the
	 * CSS is blank.
	 */
	public String buildTcStyle(Tc tc) {
		String style = "";

		if (tc != null && tc.getTcPr() != null) {
			List<Property> props = PropertyFactory.createProperties(tc.getTcPr());

			if (getDocxToWiki().isKeepTableCellWidth()) {
				props.addAll(DocxModelUtils.tableWidthToProperties(tc.getTcPr().getTcW()));
			}

			String css = DocxModelUtils.propsToCss(props, DocxModelUtils.TABLE_PROPERTY_FILTER);

			if (!StringUtils.isBlank(css)) {
				style = "(" + css + ")";
			}
		}

		return style;
	}

	private boolean isVerticalMerge(Tc tc) {
		boolean merge = false;

		try {
			String vMergeVal = null;


			if (tc.getTcPr() != null) {
				TcPrInner.VMerge vMerge = tc.getTcPr().getVMerge();


				if (vMerge != null) {
					try {
						// A failing getVal leaves the value null, which counts as a continuation
						// below.
						vMergeVal = vMerge.getVal();
					} catch (Throwable th) {
						// getVal() may fail, the value stays unknown then
						if (logger.isDebugEnabled()) {
							logger.debug("Failed to get value from vMerge:" + vMerge, th);
						}
					}

					// A present vMerge without "restart" continues the cell above, so only a
					// vMerge with "restart" or no vMerge at all gives false.
					merge = !("restart".equals(vMergeVal));
				}
			}

		} catch (NullPointerException ex) {
			logger.debug("Error accessing properties of Tc", ex);
		}

		return merge;
	}

	private void leaveTc(Object o) {
		Tc tc = (Tc) o;
		WikiMarkupWriter content = popWriter();
		boolean merge = isVerticalMerge(tc);

		// A continuation cell becomes "^" after its "|", and its collected content is discarded.
		if (merge) {
			append("^");
			appendNewLine();
		} else {
			append(buildTcStyle(tc));
			// The style prefix is written right after the "|" that enterTc appended, before the
			// content.
			String result = content.getMarkup(false);
			String postProcessed = postProcessTc(result);
			append(postProcessed);
			appendNewLine();
			//we check is grid is spanned and need to add | and < chars for it

			int gridSpan = getGridSpan(tc);
			// Worked example: a gridSpan of 3 appends "|<" twice, one per extra grid column; a
			// span of 0 or 1 adds nothing.
			while (gridSpan-- > 1) {// extra <
				append("|<");
				appendNewLine();
			}
		}
	}

	/**
	 *
	 * @param tc
	 * @return how the cell is spned
	 */
	private int getGridSpan(Tc tc) {
		int gridSpan = 0;
		try {
			TcPr tcPr = tc.getTcPr();
			if (tcPr != null) {
				// A missing gridSpan element throws NullPointerException, which leaves the result
				// 0.
				gridSpan = tcPr.getGridSpan().getVal().intValue();
			}
		}catch(NullPointerException e) {
			//ignore
		}
		return gridSpan;
	}

	/**
	 * splits a cell content into segments, if the segment is table or not
	 * @param cell
	 * @return
	 */
	List<String> splitByTables(String cell) {
		// Nesting depth of the marker characters; segments are cut only at depth 0, so a table
		// inside a table stays one segment.
		int tableLevel = 0;
		List<String> split = new ArrayList<String>();
		StringBuilder buf = new StringBuilder(cell.length()+100);

		for (int i = 0; i < cell.length(); i++) {
			final char c = cell.charAt(i);
			// Worked example: "a" + START + "t" + END + "b" yields three segments: "a", START +
			// "t" + END, and "b".
			if (c == ALREADY_ESCAPED_START_MARKER_CHARACTER) {
				if (tableLevel == 0 && buf.length() > 0) {
					//not inside a table and buf is filled
					split.add(buf.toString());
					//clear the buffer
					buf.setLength(0);
				}
				tableLevel++;
				buf.append(c);
			}else if (c == ALREADY_ESCAPED_END_MARKER_CHARACTER) {
				buf.append(c);
				tableLevel--;
				// The end character is appended before the depth drops, so each table segment
				// keeps both of its marker characters.
				if (tableLevel == 0 && buf.length() > 0) {
					//not inside a table and buf is filled
					split.add(buf.toString());
					//clear the buffer
					buf.setLength(0);
				}
			}else{
				buf.append(c);
			}
		}
		// Trailing text after the last table, or the whole cell when it has no table, becomes the
		// final segment.
		if (buf.length() > 0) {
			split.add(buf.toString());
		}
		return split;
	}

	/**
	 * post process the conent of an td, outside of nested tables
	 * - replaces repeated \r\n with a single \r\n
	 * - replaces \\\r\n\\ with \\ \\
	 * @param cell
	 * @return
	 */
	protected String postProcessTc(String cell) {
		// Only segments without marker characters are rewritten, so the markup of nested tables is
		// never changed here.
		List<String> splitByTables = splitByTables(cell);
		StringBuilder buf = new StringBuilder(cell.length() + 100);
		for (String split : splitByTables) {

			if (StringUtils.indexOfAny(split, new char[] {ALREADY_ESCAPED_START_MARKER_CHARACTER, ALREADY_ESCAPED_END_MARKER_CHARACTER}) == -1) {//it is not a table just process the cell content!
				// Each plain segment is trimmed as well, so whitespace around nested tables
				// disappears.
				String escaped = split.replaceAll("(\r\n){2,}", "\r\n").trim();
				// A backslash, CRLF, backslash sequence is joined into backslash, space,
				// backslash.
				escaped = escaped.replaceAll("\\\\\r\n\\\\", "\\\\ \\\\");
				split = escaped;
			}
			buf.append(split);
		}

		return buf.toString();
	}


	/**
	 * I create a new CommentsHandler
	 * @return
	 */
	public CommentsHandler createNewCommentHandler() {
		// Shares this visitor's location markers, so markers the handler creates are processed
		// together with all others in getMarkup.
		_commentsHandler = new CommentsHandler(locationMarkers);
		return _commentsHandler;
	}

	public CommentsHandler getCommentsHandler() {
		if (_commentsHandler == null) {
			createNewCommentHandler();
		}
		return _commentsHandler;
	}

	public AbstractLocationMarkersWithWriter getLocationMarkers() {
		return locationMarkers;
	}
	@SuppressWarnings("unchecked")
	private <T> T isInside(Traversals trav, Class<T> nodeClass) {
		// Searches all ancestors, not just the direct parent, and returns the first of the given
		// type.
		for (Iterator iterator = trav.getParents().iterator(); iterator.hasNext();) {
			Object parent = iterator.next();
			if (nodeClass.isInstance(parent)) {
				return (T) parent;
			}
		}
		return null;
	}
	protected boolean isInTable(Traversals trav) {
		return isInside(trav, Tbl.class) != null;
	}
	/**
	 * Tables never get headings: the result is null in a table, and null also when the style is
	 * not one of the converter's outline styles.
	 */
	private Integer getParagraphHeadingLevel(PPr ppr, Traversals traversals) {
		Integer outlineLevel = null;
		if (!isInTable(traversals)) {
			// With this option every paragraph outside tables becomes a level-1 heading, ignoring
			// its style.
			if (docxToWiki.isMakeParagraphsToHeading1()) {
				outlineLevel = 1;
			} else {
				String style = DocxAnalyzer.getOutlineStyle(ppr);
				if (style != null && docxToWiki.getOutlineStyles().contains(style)) {
					outlineLevel = DocxUtils.getOutlineLevel(ppr, getMainDocumentPart(), true);
					if (outlineLevel != null) {
						// The outline level is 0-based while wiki headings start at "!1", so level
						// 0 becomes 1.
						outlineLevel += 1;
					} else {
						try {
							// Without an outline level, the numbering level is used the same way,
							// ilvl 2 giving heading 3; any failure reading it leaves level 1.
							outlineLevel = ppr.getNumPr().getIlvl().getVal().intValue() + 1;
						}catch(Exception e) {
							//do nothing
						}
						if (outlineLevel == null) {
							outlineLevel = 1;
						}
					}
				}
			}
		}
		return outlineLevel;
	}

	private MainDocumentPart getMainDocumentPart() {
		return docxToWiki.getMainDocumentPart();
	}

	/**
	 * Heading level of the paragraph being processed, -1 when it is not a heading; processText
	 * reads it to leave heading text undecorated.
	 */
	private int currentParagraphHeadingLevel = -1;

	/**
	 * One Boolean per traversal depth; setOpen only changes the top entry and fires onOpen or
	 * onClose on a closed-to-open or open-to-closed change, so consecutive paragraphs of the same
	 * kind form one block.
	 */
	static abstract class CollapsingBlock extends Stack<Boolean>{
		/**
		 * @return if the block is open or not
		 */
		public boolean isOpen() {
			// An empty stack counts as closed.
			if (isEmpty()) {
				return false;
			}
			return peek();
		}
		public void setOpen(boolean open) {
			// Replaces the top entry rather than stacking another, so the stack size follows only
			// down and up events.
			boolean wasOpen = false;
			if (!isEmpty()) {
				wasOpen = Boolean.TRUE.equals(pop());
			}
			push(open);
			
			if (!wasOpen && open) {//start block
				onOpen();
			}else if (wasOpen && !open) {//end block
				onClose();
			}
		}
		protected abstract void onOpen();
		protected abstract void onClose();
		/** I return true if at least one of the stacked blocks is open*/
		public boolean isInsideBlock() {
			// Any open depth counts, so nested content inside an open block is treated as inside
			// it.
			for (Boolean open : this) {
	            if (Boolean.TRUE.equals(open)) {
	                return true;
				}
			}
			return false;
		}
	}

	/**
	 * Consecutive preformatted paragraphs share one "{{{" ... "}}}" block because the markup is
	 * written only on open and close changes.
	 */
	private CollapsingBlock preformattedBlock = new CollapsingBlock() {
		@Override
		protected void onOpen() {
			appendNewLine();
			append("{{{");
		}
		@Override
		protected void onClose() {
			appendNewLine();
			append("}}}");
		}
		
	};
	/**
	 * Plugin source text is collected in its own writer while the block is open and flushed as one
	 * piece when it closes.
	 */
	private CollapsingBlock pluginSourceBlock = new CollapsingBlock() {
		@Override
		protected void onOpen() {
			//collect the plugin source into its own writer
			pushWriter();
		}
		@Override
		protected void onClose() {
			//flush the content
			WikiMarkupWriter writer = popWriter();
			// Content that is blank after collection is dropped, and the popped writer is simply
			// discarded.
			String content = writer.getContent();
			if (!StringUtils.isBlank(content)) {
				String trimmed = StringUtils.trimToEmpty(content);
				// The marker characters make splitByTables treat the plugin source as one
				// protected segment when it sits inside a table cell.
				trimmed = ALREADY_ESCAPED_START_MARKER_CHARACTER + trimmed + ALREADY_ESCAPED_END_MARKER_CHARACTER;
				append(trimmed);
				// The marker with no callback keeps the trailing newline from being trimmed away.
				append(getLocationMarkers().createMarker(null, "This is only added to prevent the next new line trimmed"));
				appendNewLine();
			}
		}
	};
	/**
	 * I read out the heading level of a paragraph. The properties are applied like so:
	 * STYLE.NONE < STYLE.HEADING < HEADING LEVEL.ANY
	 * @param paragraph
	 * @param traversals
	 */
	protected void processParagraph(P paragraph, Traversals traversals) {
		if (logger.isDebugEnabled()) {
			String text = DocxUtils.extractText(paragraph);
			logger.debug("Processing paragraph <" + text + "> parent: " + (traversals.getParent() == null ? null : traversals.getParent().getClass().getName()));
		}

		// preformatted block handling
		PPr ppr = paragraph.getPPr();
		
		// sets the status of the preformatted block
		preformattedBlock.setOpen(isPreformatted(ppr));
		// sets the status of the pluginSource block
		pluginSourceBlock.setOpen(isInsidePluginSources(paragraph));
		

		// The preformatted and plugin-source block states have just been set from this paragraph's
		// style, which may emit "{{{" or push a writer before any heading or list prefix.
		Integer headingLevel = getParagraphHeadingLevel(ppr, traversals);
		currentParagraphHeadingLevel = (headingLevel == null ? -1 : headingLevel);
		//headings
		if (currentParagraphHeadingLevel > 0) {
			// The sequence number is taken only for headings, so metadata ids count headings only.
			Integer seqNumber = paragraphMetaDatas.nextSeqNumberOfParagraph(); //we keep the counter as long as possible
			// Marking the heading non-simple makes leaveP put a blank line before it and none
			// after.
			getCurrentParagraphStatus().setSimpleParagraph(false);
			String styleId = DocxUtils.getStyleId(ppr);
			String styleName = docxToWiki.getStyleName(styleId);
			final ParagraphMetaData meta = new ParagraphMetaData().setStyleId(styleId).setStyleName(styleName).setId(seqNumber);
			paragraphMetaDatas.put(seqNumber, meta);

			// Blank lines before "!" make sure the heading starts on its own line; the marker
			// right after the prefix lets isAtBeginningOfAHeading still recognize the prefix.
			appendNewLine();
			appendNewLine();
			append("!"+currentParagraphHeadingLevel+" ");

			//add the location marker
			append(getLocationMarkers().createMarker(new LocationMarkers.MarkerCallback() {
				@Override
				public void markerFound(Integer position, StringBuffer buf, String note) {
					// Position of the heading in the final markup, known only when getMarkup
					// processes the marker.
					meta.setPosition(position);
				}
				}, null));
		}else {
			// do not handle the list for heading
			final ListInfo listInfo = getListInfo(paragraph);
			// Headings are never list items, because this branch is only reached for non-headings.
			if (listInfo != null) {
				logger.info("This appears to be a list paragraph:"+listInfo);
				
				// May push another writer on top of the paragraph writer; leaveP pops it through
				// endList.
				checkIfStartingANewList(listInfo);
				
				String listPrefix = listInfo.getListPrefix();
				// The prefix is repeated level + 1 times: level 0 gives "#", a bullet at level 2
				// gives "***".
				for (int i = 0; i <= listInfo.level; i++) {
					append(listPrefix);
				}
				
				// A list item is not a simple paragraph, so leaveP spaces it as a list entry.
				getCurrentParagraphStatus().simpleParagraph = false;
				
			} else {
				// A non-list paragraph closes any list that is still open.
				endListIfNotContinuedLater(paragraph, traversals);
			}
		}
	}

	/**
	 * Each entry has a writer of its own on the writer stack; the two stacks are pushed and popped
	 * together.
	 */
	private Stack<ListInfo> openLists = new Stack<ListInfo>();


	private void checkIfStartingANewList(ListInfo listInfo) {
		// A list is reused only when the top open list has the same non-null numId; otherwise the
		// old list is closed first and a new writer pushed.
		if (openLists.isEmpty() || !openLists.peek().isSameList(listInfo)) {
			logger.info("Starting a new\t list:"+listInfo);
			//this new list starts
			//close the old
			endList();
			//start a new
			openLists.push(listInfo);
			pushWriter();
		}
	}

	private boolean isInsideAList() {
		return !openLists.isEmpty();
	}

	/** closes the current list, if there's any */
	private void endList() {
		if (openLists.isEmpty()) {
			return;
		}
		// Pops the list and its writer together, so the enclosing writer becomes current again
		// before the escaped list text is appended to it.
		ListInfo listInfo = openLists.pop();
		WikiMarkupWriter listContent = popWriter();
		String listWiki = listContent.getContent();
		// The collected list text is passed through ListTag.escapeSubList with the list's own
		// prefix before it is appended.
		String escaped = ListTag.escapeSubList(listWiki, listInfo.getListPrefix());
		//append to writer the content
		getWriter().append(escaped);
	}

	/**
	 * Both arguments are unused; this always ends the current list.
	 */
	private void endListIfNotContinuedLater(Object node, Traversals traversals) {
		endList();
	}

	/**
	 * Numbering identity, nesting level and bullet flag of a list paragraph, read by getListInfo.
	 */
	class ListInfo {
		BigInteger numId;
		int level = 0;
		boolean bullet = false;


		public boolean isSameList(ListInfo other) {
			if (other == null) {
				return false;
			}
			// A list without numId never matches, so each such paragraph starts a new list.
			if (numId == null) {
				return false;
			}
			return numId.equals(other.numId);
		}

		/**
		 * "*" for bullets, "#" for numbered lists.
		 */
		public String getListPrefix() {
			String listPrefix = bullet ? "*" : "#";
			return listPrefix;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}


	}

	/**
	 * Returns null for non-list paragraphs, and a ListInfo with level 0 and no bullet when the
	 * numbering definition or level cannot be found.
	 */
	private ListInfo getListInfo(P paragraph) {
		ListInfo result = null;
		if (paragraph == null) {
			return null;
		}
		PPr ppr = paragraph.getPPr();
		if (ppr == null) {
			return null;
		}
		// get the List Number Properties
		if (ppr != null) {
			// Direct numbering properties win; a paragraph without them may still be a list
			// through its paragraph style.
			PPrBase.NumPr numPr = ppr.getNumPr(); // if there's not numPR we check if there's an unnumbered list style
			
			if (numPr == null) {
				PPrBase.PStyle pStyle = ppr.getPStyle();
				if (pStyle != null) {
					String styleId = pStyle.getVal();
					// The style id is looked up among the list styles the converter found, giving
					// null for other styles.
					PPrBase.NumPr numPrByStyleId = docxToWiki.getAvailableListStyles().get(styleId);
					numPr  = numPrByStyleId;
				}
			}
			
			if (numPr == null) {
				return null;
			}

			result = new ListInfo();

			result.numId = numPr.getNumId() == null ? null : numPr.getNumId().getVal(); // (ns ns ns NumPr)getNumId() could return null

			// lookup the numbering
			ListNumberingDefinition lnd = DocxAnalyzer.getListNumberingDefinition(getMainDocumentPart(), numPr);
			if (lnd != null) {
				// The level defaults to "0" when the numbering properties carry no ilvl.
				String ilvl = "0";
				try {
					ilvl = numPr.getIlvl().getVal().toString(); // (ns ns ns NumPr)getIlvl() could return null
				}catch(Exception e) {
					//do nothing
				}
				ListLevel ll = lnd.getLevel(ilvl);

				if (ll != null) {
					// The level id from the definition is used; a non-numeric id gives 0.
					result.level = NumberUtils.toInt(ll.getID(), 0);

					result.bullet = ll.IsBullet();

				}
			}
		}
		return result;
	}
	/** finds/resolves the relationship by the ID */
	private Relationship findRelationShipById(String relationId) {
		// A null id gives null before the main document part is read.
		if (relationId == null) {
			return null;
		}
		MainDocumentPart documentPart = getMainDocumentPart();
		// A new DocxRelationships is created on every lookup.
		return new DocxRelationships(documentPart).findRelationShipById(relationId);
	}

	/**
	 * look for an interwiki link in the text
	 * @param text
	 * @return
	 */
	private String findInterwikiLinkIn(String text) {
		if (logger.isDebugEnabled()) {
			logger.debug("Checking interwiki link in <" + text + ">");
		}
		// The text is trimmed first, so a null or blank text cannot match and yields null.
		text = StringUtils.trimToEmpty(text);
		Matcher interwikiLinkMatcher = WikiMarkupProcessor.ALL_INTERWIKI_LINKS_CAPTURE.matcher(text);
		// Only the first match is used, and it is returned trimmed, or null when the trimmed match
		// is empty.
		if (interwikiLinkMatcher.find()) {
			String interwikiLink = StringUtils.trimToNull(interwikiLinkMatcher.group());
			if (interwikiLink != null && logger.isDebugEnabled()) {
				logger.debug("Interwiki link found: <" + interwikiLink + ">");
			}
			return interwikiLink;
		}
		return null;

	}
	/**
	 * Decision order: a footnote anchor wins, then an interwiki link in the anchor, then one in
	 * the tooltip, and only then is an ordinary wiki link built from the link text; a blank text
	 * writes nothing at all.
	 */
	protected void processHyperlink(org.docx4j.wml.P.Hyperlink link, Traversals traversals) {
		String anchor = link.getAnchor();

		// A footnote anchor is written as a footnote reference without any link markup.
		if (handleFootNoteRef(link, traversals)) {
			return;
		}

		String interWikiLinkInAnchor = findInterwikiLinkIn(anchor);
		if (interWikiLinkInAnchor != null) {//ignore href, tooltip when anchor has an interwiki link.
			if (logger.isDebugEnabled()) {
				logger.debug("Interwiki link <" + interWikiLinkInAnchor + "> is found in anchor of hyperlink, using it as markup.");
			}
			append(interWikiLinkInAnchor);
			return;
		}

		// revision
		String revisionNumber = tryToFindRevision(link);

		String tooltip = link.getTooltip();
		String interWikiLinkInTooltip = findInterwikiLinkIn(tooltip);

		// The visible link text; processText never sees it because isProcess excludes text inside
		// hyperlinks.
		String txt = extractTextContentFromNode(link, traversals);

		if (interWikiLinkInTooltip != null) {
			String linkWiki = buildInterwikiLink(interWikiLinkInTooltip, txt, anchor, revisionNumber);
			append(linkWiki);
			return;
		}
		if (!org.apache.commons.lang.StringUtils.isBlank(txt)) {
			append("[");
			// One leading "[" and one trailing "]" are removed so bracketed link text does not
			// nest link markup.
			txt = StringUtils.removeEnd(StringUtils.removeStart(txt, "["), "]");
			Matcher m = validEmailAddress.matcher(txt);
			if (m.matches()) {
				append(escapeString("mailto:", null));
			}
			append(escapeString(txt,null));
			String target = null;

			Relationship rel = findRelationShipById(link.getId());
			if (rel != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("link with relation:" + rel);
				}
				// Only an external relationship of the hyperlink type supplies a URL target.
				if ("External".equals(rel.getTargetMode()) && "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink".equals(rel.getType())) { // the link points to an external URL
					target = StringUtils.trimToEmpty(rel.getTarget());
					
					// A target identical to the text, ignoring case, is dropped because the text
					// alone already links there.
					if (StringUtils.isEmpty(target) || target.equalsIgnoreCase(txt)) {
						target = null;
					}
					target = URLUtils.normalizeURL(target, target);
				}
			}
			// An in-document anchor with no URL still needs the "|" part, so the target becomes
			// empty; text "Intro" with anchor "sec" gives "[Intro|#sec]".
			if (target == null && !StringUtils.isEmpty(link.getAnchor())) {
				target = "";
			}
			// Revision and anchor are appended only when a target exists.
			if (target != null) {
				append("|");
				append(encodeLinkTarget(target));
				append(StringUtils.isNotBlank(revisionNumber) ? "/" + encodeLinkTarget(revisionNumber) : "");
				append(StringUtils.isNotBlank(anchor) ? "#" + encodeLinkTarget(anchor) : "");
			}
			append("]");
		}
	}

	/**
	 * percent-encodes the characters that delimit wiki link and plugin markup inside a link target
	 * @param target the link target, can be null
	 * @return the encoded target
	 */
	private static String encodeLinkTarget(String target) {
		// Worked example: "a|b[1]" becomes "a%7Cb%5B1%5D"; a null target stays null.
		return StringUtils.replaceEach(target, new String[] {"[", "]", "|"}, new String[] {"%5B", "%5D", "%7C"});
	}
	
	/**
	 * Reads the first "revision" parameter of the hyperlink relationship's target URL; any failure
	 * is logged and gives null.
	 */
	private String tryToFindRevision(org.docx4j.wml.P.Hyperlink link) {
		try {
			String id = link.getId();
			Relationship linkRelation = findRelationShipById(id);
			
			if(linkRelation == null) {
				return null;
			}
			
			String target = linkRelation.getTarget();
			
			Multimap<String, String> parameters =  URLUtils.parseURLParams(target);
			
			Collection<String> revisions =  parameters.get("revision");
			
			if(revisions == null || revisions.isEmpty()) {
				return null;
			}
			
			return revisions.iterator().next();
		} catch (Exception e) {
			logger.warn("Relation cannot be processed for URL: " + link.getId(), e);
			return null;
		}
	}
	
	/**
	 * Revision and anchor are both inserted at the same offset, just before the last character of
	 * the original link, so the anchor ends up in front of the revision; the escaped alias goes
	 * after the first character, followed by "|".
	 */
	private String buildInterwikiLink(String interwikiLink, String alias, String anchor, String revisionNumber) {
		final String entityDescription = getInterwikiEntityDescription(interwikiLink);

		final StringBuilder builder = new StringBuilder(interwikiLink);
		
		if(StringUtils.isNotBlank(revisionNumber)) {
			builder.insert(interwikiLink.length() - 1, "/"+ encodeLinkTarget(revisionNumber));
		}
		
		if(StringUtils.isNotBlank(anchor)) {
			builder.insert(interwikiLink.length() - 1, "#"+ encodeLinkTarget(anchor));
		}
		
		// The alias is skipped when it equals the short description of the resolved entity, since
		// it would add nothing.
		if (!org.apache.commons.lang.StringUtils.isBlank(alias) && !alias.equals(entityDescription)) {
			builder.insert(1, escapeString(alias,null) + "|");
		}

		return builder.toString();
	}

	/**
	 * Null when the converter is missing or the link cannot be resolved.
	 */
	private String getInterwikiEntityDescription(String interwikiLink) {
		String entityDescription = null;
		final ReferenceDto<?> entity = docxToWiki == null? null : docxToWiki.resolveInterwikiLink(interwikiLink);
		if (entity != null) {
			entityDescription = entity.getShortDescription();
		}

		return entityDescription;
	}

	/**
	 * Text without field instructions is preferred; the full text is the fallback when that is
	 * blank, and the result is always trimmed.
	 */
	private String extractTextContentFromNode(Object node, Traversals traversals) {
		if (node == null) {
			return null;
		}
		String txt = DocxUtils.extractTextWithoutInstr(node);
		if (org.apache.commons.lang.StringUtils.isBlank(txt)) {// if a text field is missing
			txt = DocxUtils.extractText(node);
		}
		txt = org.apache.commons.lang.StringUtils.trimToEmpty(txt);
		return txt;
	}

	protected void enterBr(Br br, Traversals traversals) {
		boolean insidePreOrPluginSources = preformattedBlock.isInsideBlock() || isInsidePluginSources(br, traversals.getParents());
		// In tables a break must stay inside the cell, so it becomes a wiki line break plus
		// newline instead of a paragraph break.
		if (isInTable(traversals)) {
			if (!insidePreOrPluginSources) {
				append("\\\\");
			} else {
				appendNewLine();
			}
			append("\n");
		} else {
			//no break simply new line
			if (insidePreOrPluginSources) {
				appendNewLine();
			} else {
				// A break directly after a heading prefix is dropped, because a line break there
				// would split the heading line.
				if (!isAtBeginningOfAHeading()) {
					appendBreak();
					appendNewLine();
				}else {
					logger.debug("Ommitting BR inside/at beginning of the heading");
				}
			}
		}
	}

	/**
	 * if there's a open "!" and between the "!" and now there's only a string consisting of numbers/spaces
	 * @return
	 */
	private boolean isAtBeginningOfAHeading() {
		// Looks only at the current writer, i.e. the paragraph being built.
		String content = getWriter().getContent();
		int idx = content.lastIndexOf("!");
		if (idx == -1) {
			return false;
		}
		// Markers are removed first, so the marker appended after the heading prefix does not hide
		// it; "!2 " followed by a marker matches.
		String header = content.substring(idx);
		header = locationMarkers.processMarkers(header, LocationMarkers.Command.REMOVE_MARKER_ONLY);
		return Pattern.matches("!\\d+\\s*",header);
	}

	/** I retrive a mapped list of properties*/
	private List<Property> getRunProperties(RPr rpr) {
		// Built with the package, which PropertyFactory receives together with the run properties.
		OpcPackage pack = docxToWiki.getMainDocumentPart().getPackage();
		return PropertyFactory.createProperties(pack, rpr);
	}

	/** I get the properties of an RPr but collected into a map*/
	public Map<String, Property> getRunPropertiesMap(RPr rpr) {
		List<Property> props = getRunProperties(rpr);
		return DocxModelUtils.propertiesToMap(props);
	}



	/**
	 * escapes and decorates the text content, then appends it.
	 * textNode can be null (e.g.: in case of instrText)
	 */
	protected void processText(Text text, Traversals traversals) {
		// Text nodes are routed here from enter; a null value is ignored.
		String txt = DocxUtils.getTextValue(text);
		if (txt == null) {
			return;
		}
		// Whitespace-only text is written unescaped and undecorated, so decoration markers never
		// wrap bare spaces.
		if (txt.trim().length() == 0) {// content is empty or white spaces
			append(txt);
			return;
		}

		// Don't escape anything in plugin source view
		if (!isInsidePluginSources(text, traversals.getParents())) {
			// The writer content is passed so escapeString knows whether this text starts a new
			// line, which decides whether a leading "!" is escaped.
			txt = escapeString(txt, getWriter().getContent());
		}

		//heading is found do not add any styles, only text!
		if (currentParagraphHeadingLevel > 0) {
			// Heading text is escaped but gets no decorations.
			append(txt);
			return;
		}

		// Each decoration wraps the text in list order, so the last one added is outermost: bold
		// then italic gives "''__text__''".
		List<Pair<TextDecoration, ?>> decorations = new ArrayList<Pair<TextDecoration, ?>>();
		Object parent = traversals.getParent();

		// getting Mono
		if (parent instanceof R) {
			// Decorations come only from the text's direct run; text under any other parent stays
			// undecorated.
			R run = (R) parent;
			RPr rpr = run.getRPr();

			if (rpr != null) {
				Map<String, Property> propsMap = getRunPropertiesMap(rpr);
				RFonts font = rpr.getRFonts();

				// Monospace, from the font name or an enclosing typewriter style, excludes every
				// other decoration.
				boolean isMono = isMonoSpaceFont(font) || isMonoSpace(traversals.getParents());

				if (isMono) {
					decorations.add(Pair.<TextDecoration, Object>of(TextDecoration.Mono, null));
				} else {
					// check color
					String colorValue = getColor(rpr);

					if (colorValue != null) {
						decorations.add(Pair.<TextDecoration, Object>of(TextDecoration.Color, colorValue));
					}

					// BackgroundColorDecoration
					String backgroundColor = getBackgroundColor(rpr, propsMap);

					if (backgroundColor != null) {
						decorations.add(Pair.<TextDecoration, Object>of(TextDecoration.BackgroundColor, backgroundColor));
					}

					// Strike, bold and italic count only when the element is present and its value
					// is true.
					boolean isStrikeThrough = getBooleanDefaultTrue(rpr.getStrike());

					if (isStrikeThrough) {
						decorations.add(Pair.<TextDecoration, Object>of(TextDecoration.Strike, null));
					}

					// Any underline element counts, regardless of its style value.
					try {
						boolean isUnderscored = rpr.getU() != null;

						if (isUnderscored) {
							decorations.add(Pair.<TextDecoration, Object>of(TextDecoration.Underlined, null));
						}

					} catch (NullPointerException e) {
						//ignore
					}

					boolean isSuperscript = isSuperscript(rpr.getVertAlign());

					if (isSuperscript) {
						decorations.add(Pair.<TextDecoration, Object>of(TextDecoration.Superscript, null));
					}

					// Superscript takes precedence; subscript is checked only when it is absent.
					if (!isSuperscript) {
						boolean isSubscript = isSubscript(rpr.getVertAlign());

						if (isSubscript) {
							decorations.add(Pair.<TextDecoration, Object>of( TextDecoration.Subscript, null));
						}
					}

					boolean isBold = getBooleanDefaultTrue(rpr.getB());

					if (isBold) {
						decorations.add(Pair.<TextDecoration, Object>of(TextDecoration.Bold, null));
					}

					boolean isItalic = getBooleanDefaultTrue(rpr.getI());

					if (isItalic) {
						decorations.add(Pair.<TextDecoration, Object>of(TextDecoration.Italic, null));
					}

				}
			}
		}
		//drop all text decoration if we're inside of a cb footnote/endnote bookmark ff
		BookmarkWithText bm = getCurrentBookmark();
		// Inside an open footnote bookmark the text only feeds the footnote alias and is not
		// written to the output.
		if (bm != null && bm.isFootnoteBookmark() != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Drop all text decorations if we're inside of CB's footnote bookmark: " + bm);
			}
			//add the text to the bookmark.text
			bm.getText().append(txt);
			return;
		}
		// drop all text decorations if we're inside of a hidden hyperlink (simple, complex or hyperlink itself)
		if (fieldsTracker.isInsideHiperlinkField() && !decorations.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Removing text decorations because inside of a hyperlink wiki can not represent text decorations, decorations:<" + decorations + ">, fields:" + fieldsTracker);
			}
			// All decorations are dropped inside a hyperlink field, since link markup cannot hold
			// them.
			decorations.clear();
		}


		// remove the subsequence of the same decoration if present
		String extraEnds = removeSameRepeatingDecoration(decorations);

		// add all decorations:
		for (Pair<TextDecoration, ?> dec : decorations) {
			// Decorations still in the list were not merged with earlier text and get both start
			// and end.
			TextDecoration decoration = dec.getLeft();
			Object param = dec.getRight();

			String start = decoration.getStart(param);
			String end = decoration.getEnd();
			txt = start + txt + end;
		}
		// Ends of merged decorations are appended last, so they close the block the earlier text
		// opened.
		append(txt);
		// Worked example: content "__foo__" followed by bold " bar" cuts the old "__" end, writes
		// " bar" and then "__", giving "__foo __"-free "__foo bar__".
		append(extraEnds);
	}
	/**
	 * removes markups of the same repeating text decorations
	 * at the end of the markupwriter
	 * @param decorations
	 * @return the terminating markup of the removed decorations
	 */
	private String removeSameRepeatingDecoration(List<Pair<TextDecoration, ?>> decorations) {
		// Decorations that can be merged are removed from the list, and their end markup is
		// returned for processText to append.
		StringBuffer extraEnds = new StringBuffer();
		try {
			for (Iterator<Pair<TextDecoration, ?>> iterator = decorations.iterator(); iterator.hasNext();) {
				Pair<TextDecoration, ?> pair = iterator.next();
				TextDecoration decoration = pair.getLeft();
				Object param = pair.getRight();
	
				String start = decoration.getStart(param);
				String end = decoration.getEnd();
				//remove the pairs if their markup will be at the end of the previous content
				boolean same = checkAndremoveEndsOfSameDecoration(start, end, decoration.isAffectsWhiteSpace());
				// Each check works on the writer as already changed by earlier merges in this
				// loop.
				if (same) {
					// Any failure skips the rest of the merging; decorations left in the list are
					// then written normally.
					extraEnds.append(end);
					iterator.remove();
				}
			}
		}catch(Throwable th) {
			//unexpected error happened, skip optimization here
			logger.info("Skipping optimization of generated code because there was an unexpected exception", th);
		}
		return extraEnds.toString();
	}

	/**
	 * Text between two joinable markers may contain only word characters, whitespace and
	 * ",+-!:;."; anything else, such as link brackets, prevents the join.
	 */
	private static Pattern ALLOWED_CHARS_IN_DECORATED = Pattern.compile("[\\w\\s"+Pattern.quote(",+-!:;.")+"]*");
	/**
	 * it drops the end marker of a previous same decoration at the end of the content, so the next block can continue it
	 * @param start
	 * @param end
	 * @param affectsWhiteSpace if the decoration affects whitespaces, then nothing may follow the previous end marker
	 * @return true if the previous end marker was dropped
	 */
	private boolean checkAndremoveEndsOfSameDecoration(String start, String end,boolean affectsWhiteSpace) {
		// Works on the current writer's content and may cut its end.
		String content = getWriter().getContent();
		// Nothing to join when the writer is empty or the decoration has no end markup.
		if (StringUtils.isEmpty(content) || StringUtils.isEmpty(end)) {
			return false;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Checking if we can join the current decoration with the previous ones. Decoration start:<"+start+">, end:<"+end+">, affectsWhiteSpace:"+affectsWhiteSpace+", content:<"+content+">");
		}

		// Uses the last end occurrence, so only the most recent decorated block can be continued.
		int lastEndIdx = StringUtils.lastIndexOf(content, end);
		if (lastEndIdx == -1) {
			return false;
		}
		// Only whitespace and location markers may follow that end, and for whitespace-affecting
		// decorations nothing at all, or the join would decorate text it should not.
		String behindEnd = content.substring(lastEndIdx + end.length());
		String behindEndWithoutMarkers = locationMarkers.processMarkers(behindEnd, LocationMarkers.Command.REMOVE_MARKER_ONLY);
		boolean onlyWhiteSpaceBehindEnd = StringUtils.isBlank(behindEndWithoutMarkers);
		if (behindEnd.length() > 0 && (affectsWhiteSpace || !onlyWhiteSpaceBehindEnd)) {
			return false;
		}

		//check if we have already a similar start, and what is in between
		String withoutEnd = content.substring(0, lastEndIdx);
		// A matching start must precede the end, with only allowed characters between them.
		int lastStartIdx = StringUtils.lastIndexOf(withoutEnd, start);
		if (lastStartIdx == -1) {
			return false;
		}
		String textBetweenStartAndEnd = withoutEnd.substring(lastStartIdx + start.length());
		String textBetweenStartAndEndWithoutMarkers = locationMarkers.processMarkers(textBetweenStartAndEnd, LocationMarkers.Command.REMOVE_MARKER_ONLY);
		// Markers are removed before the check so image or change markers do not block a join.
		boolean onlyAlfaNumericOrSpaces = ALLOWED_CHARS_IN_DECORATED.matcher(textBetweenStartAndEndWithoutMarkers).matches();
		if (!onlyAlfaNumericOrSpaces) {
			return false;
		}else {
			if (logger.isDebugEnabled()) {
				logger.debug("Joining decorated blocks <"+content+"> and next block <"+start+"> , <"+end+">");
			}
			// Cuts the end markup and everything after it, then restores the trailing whitespace
			// and markers, leaving the block open for the new text.
			getWriter().cutEnd(content.length() - lastEndIdx);
			getWriter().append(behindEnd);
			return true;
		}
	}


	/**
	 * check if this bookmark wraps an endnote/footnote and append its reference, using the text collected into the bookmark
	 * @param bookmarkWithText
	 * @return true if the bookmark is handled by us
	 */
	private boolean handleFootnote(BookmarkWithText bookmarkWithText) {
		// A null bookmark, from an end without a matching start, is not handled.
		if (bookmarkWithText == null) {
			return false;
		}
		String alias = null;
		// Only bookmarks whose names parse as footnote ids produce output; for others the
		// collected text is discarded.
		Integer footnoteId = bookmarkWithText.isFootnoteBookmark();
		if (footnoteId != null) {
			alias = bookmarkWithText.getText().toString();
			// The bookmark form uses the "#" prefix, so text "[3]" for footnote 3 gives "[#3]".
			String footnote = buildFootnoteWiki(alias, footnoteId, "#");
			append(footnote);
			return true;
		}
		return false;
	}
	/**
	 * Groups 1 and 2 must each start with a digit, and group 2 becomes the id; "ref-3-12" gives
	 * 12.
	 */
	private static final Pattern footNoteIdPattern = Pattern.compile("ref-(\\d.*)-(\\d.*)(.*?)");
	private static final String HTML_TYPEWRITER_STYLE_NAME = "HTML Typewriter";
	public static final String HTML_PREFORMATTED_STYLE_NAME = "HTML Preformatted";

	/**
	 * parse the name as a footnote name
	 * @param nameOrHref
	 * @return
	 */
	private static Integer parseFootNoteId(String nameOrHref) {
		// Blank names give null without running the pattern.
		if (org.apache.commons.lang.StringUtils.isBlank(nameOrHref)) {
			return null;
		}
		try {
			Matcher m = footNoteIdPattern.matcher(nameOrHref);
			// Names that do not fit the whole pattern return null.
			if (!m.matches()) {
				return null;
			}
			// Group 2 may run on past the digits; "ref-1-12abc" makes valueOf throw and the catch
			// returns null.
			return Integer.valueOf(m.group(2));
		}catch(Exception ex) {
			//skip a fully incorrect format
			logger.info("Could not parse name/href as footnote id:<"+nameOrHref+">", ex);
			return null;
		}
	}
	/**
	 * build the footnote reference
	 * @param alias
	 * @param footnoteId
	 * @return
	 */
	private String buildFootnoteWiki(String alias, Integer footnoteId, String prefix) {
		//sometimes alias contains a [] around the actual number, remove these elements
		if (alias != null) {
			// Worked example with prefix "#" and id 3: "[3]" or "~[3]" reduce to "3", which equals
			// the id and is dropped, giving "[#3]"; "note" gives "[note|#3]".
			alias = alias.trim();
			if (alias.startsWith("[")) {
				alias = StringUtils.removeStart(alias, "[");
			}else if (alias.startsWith("~[")) {
				alias = StringUtils.removeStart(alias, "~[");
			}
			if (alias.endsWith("]")) {
				alias = StringUtils.removeEnd(alias, "]");
			}

			//check if this is set to a simple number and if this is equal to the footnote then it is ok
			if (alias.equals(String.valueOf(footnoteId))
					||
					alias.equals(prefix+String.valueOf(footnoteId))
					) {
				//the alias is not needed
				alias = "";
			}

		}
		// A null or blank alias yields only the prefixed number in brackets.
		StringBuffer wiki = new StringBuffer("[");
		if (!StringUtils.isBlank(alias)) {
			wiki.append(alias).append("|");
		}
		wiki.append(prefix).append(String.valueOf(footnoteId)).append("]");
		return wiki.toString();
	}
	/**
	 * Footnote references found as hyperlink anchors use an empty prefix, so anchor "ref-1-3" with
	 * text "3" gives "[3]".
	 */
	private boolean handleFootNoteRef(org.docx4j.wml.P.Hyperlink link, Traversals traversals) {
		String anchor = link.getAnchor();
		Integer footnoteId = parseFootNoteId(anchor);
		if (footnoteId == null) {
			return false;
		}

		final String alias = extractTextContentFromNode(link, traversals);
		final String footnoteRef = buildFootnoteWiki(alias, footnoteId, "");
		append(footnoteRef);
		return true;
	}

	/**
	 * Checks the given parents, with the same style lookup used for preformatted paragraphs.
	 */
	private boolean isMonoSpace(List parents) {
		return DocxUtils.hasStyle(parents, HTML_TYPEWRITER_STYLE_NAME, getMainDocumentPart(), true);
	}

	/**
	 * a paragraph is preformatted if its style is "HTML Preformatted"
	 * @param ppr
	 * @return true if the preformatted style defined in ppr.styleId
	 */
	private boolean isPreformatted (PPr ppr) {
		// Checks the paragraph properties for the preformatted style by name.
		return DocxUtils.hasStyle(ppr, HTML_PREFORMATTED_STYLE_NAME, getMainDocumentPart(), true);
	}

	/**
	 * get color from run properties
	 *
	 * @param rpr
	 * @return
	 */
	private String getColor(RPr rpr) {
		// Null when the run has no color element or the value resolves to no color.
		String colorValue = null;

		if (rpr.getColor() != null) {
			String col = rpr.getColor().getVal();
			colorValue = getColorValue(col, Color.BLACK);
		}

		return colorValue;
	}

	/**
	 * Worked example: "FF0000" gives "#FF0000", a value equal to the default color gives null,
	 * "auto" or empty gives null, and a non-hex name such as "red" is returned unchanged.
	 */
	private String getColorValue(String col, Color defaultValue) {
		String colorValue = null;
		if (StringUtils.isEmpty(col) || "auto".equalsIgnoreCase(col)) {
			return colorValue;
		}

		try {
			// try to decode to RGB color first
			int v = Integer.parseInt(col, 16);
			// The parsed value is compared as RGB with the default, so text already in the default
			// color gets no decoration.
			Color c = new Color(v);

			if (defaultValue.equals(c)) {
				return null;
			}

			colorValue = "#" + col;
		} catch (NumberFormatException ex) {
			logger.debug(ex.toString(), ex);
			// otherwise, use as is. it should be a color name
			colorValue = col;
		}

		return colorValue;
	}

	/**
	 * get background color from run properties and highlights
	 *
	 * @param rpr
	 * @return
	 */
	private String getBackgroundColor(RPr rpr, Map<String, Property> propsMap) {
		// White counts as no background, so it produces no decoration.
		String colorValue = null;

		if (rpr == null) {
			return colorValue;
		}

		final Color DEFAULT_BACKGROUND = Color.WHITE;

		// A highlight takes precedence; the derived background property is used only when there is
		// none.
		if (rpr.getHighlight() != null) {
			Highlight highlight = rpr.getHighlight();
			String col = highlight.getVal();
			return getColorValue(col, DEFAULT_BACKGROUND);
		}

		Property backgroundColor = propsMap.get("background-color");
		
		if (backgroundColor != null) {
			String value = DocxModelUtils.getCSSValue(backgroundColor);

			if (value != null) {
				return getColorValue(value, DEFAULT_BACKGROUND);
			}
		}

		return colorValue;
	}
	
	/**
	 * A missing element counts as false, a present one uses its value.
	 */
	private boolean getBooleanDefaultTrue(BooleanDefaultTrue val) {
		return val == null ? false : val.isVal();
	}

	/**
	 * check if the font is a mono space font
	 *
	 * @param font the fonts of the run, can be null
	 * @return true if the font is monospace
	 */
	protected boolean isMonoSpaceFont(RFonts font) {
		// False when there is no font or no ASCII font name.
		boolean isMono = false;
		if (font != null && font.getAscii() != null) {
			Matcher m = monoSpacePattern.matcher(font.getAscii());
			isMono = m.find();
		}
		return isMono;
	}

	/**
	 * Compares the enum constant name ignoring case, and is false when either the element or its
	 * value is missing.
	 */
	protected boolean isVerticalAlign( CTVerticalAlignRun valign, String value ) {
		return (valign != null && valign.getVal() != null && value.equalsIgnoreCase(valign.getVal().name()) );
	}

	protected boolean isSuperscript(CTVerticalAlignRun valign) {
		return isVerticalAlign( valign, "SUPERSCRIPT");
	}

	protected boolean isSubscript(CTVerticalAlignRun valign) {
		return isVerticalAlign( valign, "SUBSCRIPT");
	}

	private boolean isInsidePluginSources(Object o) {
		return isInsidePluginSources(o, Collections.emptyList());
	}
	/**
	 * The node itself is checked together with its parents; the one-argument form checks only the
	 * node.
	 */
	private boolean isInsidePluginSources(Object o, List parents) {
		Iterable items = Iterables.concat(Arrays.asList(o), parents);
		return DocxUtils.hasStyle(items, "pluginSource", getMainDocumentPart(), true);
	}

	/**
	 * escape the special character (~ ! | strings)
	 * @param wiki
	 * @param markupBefore the markup before the current text
	 * @return the escaped wiki
	 */
	protected String escapeString(String wiki,String markupBefore) {
		// Null input gives null; every "[", "|" and "~" gets a "~" in front.
		if (wiki == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder(wiki.length()+100);
		// A null or empty preceding markup, or one ending in a line break, means the text starts a
		// line.
		boolean atLineStart = markupBefore == null || markupBefore.length() == 0 || markupBefore.endsWith("\n") || markupBefore.endsWith("\r");
		for (int i = 0; i < wiki.length(); i++) {
			final char c = wiki.charAt(i);
			switch (c) {
				case '[':
				case '|':
				case '~':
					buf.append('~');
					break;
				}
			// "!" is escaped only at line start: "!x" at line start becomes "~!x", while "a!b"
			// stays as is.
			if (atLineStart && c == '!') {//line starting ! only to be escaped
				buf.append('~');
			}
			buf.append(c);
			// Every line break inside the text starts a new line for the next character.
			atLineStart = c == '\n' || c == '\r';
		}
		String str = buf.toString();
		if (logger.isTraceEnabled()) {
			logger.trace(str);
		}
		return str;
	}

	@Override
	public String toString() {
		// Shows the current writer's markup, which is only part of the document while nested
		// writers are pushed.
		return MoreObjects.toStringHelper(this).add("markup", getWriter().getMarkup(false)).toString();
	}
	/**
	 * @return the references of attachments associated with the document
	 */
	public AttachmentReferences getAttachmentReferences() {
		// Filled by marker callbacks, so the references exist only after getMarkup has processed
		// the markers.
		return attachmentReferences;
	}

	/**
	 * @return the metadatas about paragraphs
	 */
	public ParagraphMetaDatas getParagraphMetaDatas() {
		// Heading metadata is created during the traversal, but positions are set only by marker
		// callbacks in getMarkup.
		return paragraphMetaDatas;
	}

	/**
	 * May return null; enterTbl and leaveTbl check for that.
	 */
	private TableCapturingNodeVisitor getTableCapturingNodeVisitor() {
		return docxToWiki.getTableCapturingNodeVisitor();
	}

	public DocxToWiki getDocxToWiki() {
		return docxToWiki;
	}

}
