/*
 * Builds or edits one Word package with docx4j and keeps the settings and comments parts it needs.
 * Both constructors call init, which turns on hidden change tracking and comment-only protection,
 * so every result starts protected. Content is made as WML objects: paragraphs, structured
 * document tags, alternative-format chunks, and comments with their range markers. Each object is
 * either returned for the caller to place or appended to the main document body. Suppliers defer
 * content creation, and expandSupplier turns a supplier's result into a collection. updateFields
 * walks the document with a visitor that asks an evaluator for field values and copies each value
 * into a document property.
 */
package com.oblavel.codebeamer.text.docx;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.oblavel.codebeamer.controller.importexport.SdtTextContentExtractor;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.tools.ant.filters.StringInputStream;
import org.docx4j.docProps.core.CoreProperties;
import org.docx4j.docProps.core.dc.elements.SimpleLiteral;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DocPropsCorePart;
import org.docx4j.openpackaging.parts.DocPropsCustomPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.AltChunkType;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.DocumentSettingsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.CTDocProtect;
import org.docx4j.wml.CTLanguage;
import org.docx4j.wml.CTLock;
import org.docx4j.wml.CTPerm;
import org.docx4j.wml.CTSettings;
import org.docx4j.wml.CTTrackChangesView;
import org.docx4j.wml.Color;
import org.docx4j.wml.CommentRangeEnd;
import org.docx4j.wml.CommentRangeStart;
import org.docx4j.wml.Comments;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.ParaRPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RangePermissionStart;
import org.docx4j.wml.STDocProtect;
import org.docx4j.wml.STLock;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.Tag;
import org.docx4j.wml.Text;

public class DocxBuilder {

	private static final Logger logger = Logger.getLogger(DocxBuilder.class);

	/**
	 * The package every method reads and changes; only the constructors assign it.
	 */
	private WordprocessingMLPackage wordMLPackage;

	public DocxBuilder() throws InvalidFormatException {
		wordMLPackage = WordprocessingMLPackage.createPackage();
		init();
	}

	/**
	 * Any track-revision, revision-view or protection settings in the template are replaced by
	 * init.
	 */
	public DocxBuilder(InputStream template) throws Docx4JException {
		logger.info("DocxBuilder is starting with a template <" + template + ">");
		wordMLPackage = WordprocessingMLPackage.load(template);
		init();
	}

	/**
	 * Both steps share one settings object, created by setTrackChanges if the package has no
	 * settings part.
	 */
	private void init() throws InvalidFormatException {
		setTrackChanges(true);
		// Applies comment-only protection; the argument is not read by makeDocumentReadOnly.
		makeDocumentReadOnly(null);
	}

	public static ObjectFactory getFactory() {
		return Context.getWmlObjectFactory();
	}

	/**
	 * The string is wrapped in a supplier so its paragraph is created only when the tag is built.
	 */
	public SdtBlock addLockedStructuredDocumentTag(final String content, String title, String tag) {
		return addLockedStructuredDocumentTag(new Supplier<Object>() {
			@Override
			public Object get() {
				return createParagraphOfText(content);
			}
		}, title, tag);
	}

	public SdtBlock addLockedStructuredDocumentTag(Supplier<Object> contentBuilder, String title, String tag) {
		return addStructuredDocumentTag(contentBuilder, title, tag, true);
	}

	/**
	 * Builds the tag, then appends it to the end of the main document body.
	 */
	public SdtBlock addStructuredDocumentTag(Supplier<Object> contentBuilder, String title, String tag, boolean locked) {
		SdtBlock sdt = createStructuredDocumentTag(contentBuilder, title, tag, locked);
		getMainDocumentPart().addObject(sdt);

		return sdt;
	}

	/**
	 * Lets an existing object go where a Supplier is expected; every get() returns the same
	 * object.
	 */
	public static Supplier<Object> wrapInSupplier(final Object obj) {
		return new Supplier<Object>() {
			@Override
			public Object get() {
				return obj;
			}
		};
	}
	
	/**
	 * The supplier's result goes through expandSupplier: null gives an empty tag, a collection
	 * adds each element, and any other object becomes the single child.
	 */
	public SdtBlock createStructuredDocumentTag(Supplier<Object> contentBuilder, String title, String tag, boolean locked) {
		return createStructuredDocumentTag(expandSupplier(contentBuilder), title, tag, locked);
	}
	
	/**
	 * Content objects are added to the tag in the collection's iteration order.
	 */
	public SdtBlock createStructuredDocumentTag(Collection<Object> content, String title, String tag, boolean locked) {
		final ObjectFactory factory = getFactory();
		SdtBlock sdt = factory.createSdtBlock();

		SdtPr sdtPr = createSdtPr(title, tag, locked);
		sdt.setSdtPr(sdtPr);

		SdtContentBlock sdtContent = getFactory().createSdtContentBlock();
		sdtContent.getContent().addAll(content);
		sdt.setSdtContent(sdtContent);

		return sdt;
	}

	/**
	 * A Supplier that creates and registers an alternative-format part on each get(), without
	 * adding it to the body, so the caller can place the chunk, for example as tag content.
	 */
	public static class AltChunkBuilder implements Supplier<Object> {
		private AltChunkType altChunkType;
		public InputStream content;
		private DocxBuilder docxBuilder;
		private String partNamePrefix;

		public AltChunkBuilder(DocxBuilder export, AltChunkType altChunkType,
				String content, String partNamePrefix) {
			this(export, altChunkType, new StringInputStream(content), partNamePrefix);
		}

		public AltChunkBuilder(DocxBuilder docxBuilder,
				AltChunkType altChunkType,
				InputStream content,
				String partNamePrefix) {
			this.altChunkType = altChunkType;
			this.docxBuilder = docxBuilder;
			this.content = content;
			this.partNamePrefix = partNamePrefix;
		}

		@Override
		public Object get() {
			try {
				final CTAltChunk altChunk = docxBuilder.createAltChunk(partNamePrefix, altChunkType, content, false);
				return altChunk;
			} catch (Docx4JException e) {
				// Supplier.get cannot throw checked exceptions, so the docx4j exception is
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Only creates the paragraph; it is not inserted into the document.
	 */
	public P createParagraphOfText(String content) {
		MainDocumentPart main = getMainDocumentPart();
		return main.createParagraphOfText(content);
	}
	
	public P addParagraphOfText(String content) {
		MainDocumentPart main = getMainDocumentPart();
		final P para = createParagraphOfText(content);
		main.addObject(para);
		return para;
	}
	
	/**
	 * Properties list order is alias, lock, then rich-text marker; the tag is set separately,
	 * through setTag.
	 */
	private SdtPr createSdtPr(String title, String tag, boolean locked) {
		SdtPr sdtPr = getFactory().createSdtPr();
		
		List<Object> parts = sdtPr.getRPrOrAliasOrLock();
		parts.add(createSdtAlias(title));

		parts.add(createSdtLock(locked));
		parts.add(getFactory().createSdtPrRichText());
		sdtPr.setTag(createTag(tag));
		return sdtPr;
	}

	/**
	 * true gives sdtContentLocked, so the content cannot be edited; false gives sdtLocked, so the
	 * control cannot be deleted but its content stays editable.
	 */
	private JAXBElement<CTLock> createSdtLock(boolean contentLocked) {
		CTLock lock = getFactory().createCTLock();
		lock.setVal(contentLocked ? STLock.SDT_CONTENT_LOCKED : STLock.SDT_LOCKED);

		// The value must be inserted into SdtPr.getRPrOrAliasOrLock()
		return getFactory().createSdtPrLock(lock);
	}

	private Tag createTag(String tagText) {
		Tag tag = getFactory().createTag();
		tag.setVal(tagText);
		return tag;
	}

	/**
	 * Called with the title from createSdtPr; the alias is the control's display name.
	 */
	private SdtPr.Alias createSdtAlias(String tag) {
		SdtPr.Alias alias = getFactory().createSdtPrAlias();
		alias.setVal(tag);
		return alias;
	}

	public void save(File out) throws Docx4JException {
		wordMLPackage.save(out);
	}

	/**
	 * Returns the existing comments part. Otherwise it links a new one from the main part and
	 * gives it an empty Comments root, so later lookups find a root.
	 */
	public CommentsPart getCommentsPart() throws InvalidFormatException {
		MainDocumentPart main = getMainDocumentPart();
		if (main.getCommentsPart() != null) {
			return main.getCommentsPart();
		}
		CommentsPart cp = new CommentsPart();
		main.addTargetPart(cp);
		getOrCreateComments(cp); // Create the comments
		
		return cp;
	}

	/**
	 * getContents may throw when the part has no content; that is logged at debug level and
	 * handled like a missing root.
	 */
	private Comments getOrCreateComments(CommentsPart commentsPart) {
		Comments comments = null;
		try {
			comments = commentsPart.getContents();
		} catch (Exception ex) {
			logger.debug(ex.getMessage(), ex);
		}
		if (comments == null) {
			comments = getFactory().createComments();
			commentsPart.setJaxbElement(comments);
		}

		return comments;
	}

	private Comments getOrCreateComments() throws InvalidFormatException {
		CommentsPart commentsPart = getCommentsPart();
		return getOrCreateComments(commentsPart);
	}

	/**
	 * The next id is the highest existing id plus one, or 0 when there are no comments. For
	 * example, ids 0 and 3 give 4; gaps are not reused.
	 */
	private BigInteger getNextAvailableCommentId() {
		long nextId = 0;

		List<Comments.Comment> commentsList = CommentLoader.getCommentList(getMainDocumentPart());
		for (org.docx4j.wml.Comments.Comment comment : commentsList) {
			nextId = Math.max(nextId, comment.getId().longValue() + 1);
		}

		return BigInteger.valueOf(nextId);
	}

	/**
	 * Appends a new paragraph holding the commented text and its comment reference.
	 */
	public void addCommentPart(final String commentedText, final Comment comment)
			throws InvalidFormatException, DatatypeConfigurationException {
		final P para = createCommentParagraph(commentedText, comment);
		MainDocumentPart main = getMainDocumentPart();
		main.addObject(para);
	}

	public P createCommentParagraph(final String commentedText, final Comment comment)
			throws InvalidFormatException, DatatypeConfigurationException {
		// Called with null, so the paragraph only receives the comment objects added below.
		final P para = createParagraphOfText(null);

		List<Object> commentObjects = createCommentedBlock(new Supplier<Object>() {
			@Override
			public Object get() {
				return createSimpleTextRun(commentedText);
			}
		}, comment);
		para.getContent().addAll(commentObjects);

		return para;
	}
	
	/**
	 * @return a Text object wrapped in a Run.
	 */
	public Object createSimpleTextRun(String text) {
		// A null text is stored as the empty string, so the Text always holds a value.
		Text t = getFactory().createText();
		t.setValue((text == null) ? "" : text);
		return wrapWithRun(t);
	}

	/**
	 * With no builder, the comment body is one paragraph made from the comment's content.
	 */
	public List<Object> createCommentedBlock(Supplier<Object> commentedBlockSupplier, Comment comment) throws InvalidFormatException,
			DatatypeConfigurationException {
		return createCommentedBlock(commentedBlockSupplier, comment, null);
	}

	/**
	 * @param commentedBlockSupplier can be null, in this case only a comment reference is being created.
	 * @return List of commented objects, ready to be added to a paragraph
	 */
	public List<Object> createCommentedBlock(Supplier<Object> commentedBlockSupplier, Comment comment, Function<Comment, List<Object>> commentBuilder) throws InvalidFormatException,
			DatatypeConfigurationException {
		List<Object> commentParts = new ArrayList<Object>();

		// The comment is registered in the comments part before its id is used in any marker. For
		// example, with id 4 the result is [rangeStart 4, commented objects, rangeEnd 4, run with
		// reference 4].
		Comments.Comment c = createDocxComment(comment, commentBuilder);
		getOrCreateComments().getComment().add(c);

		BigInteger commentId = c.getId();

		if (commentedBlockSupplier != null) {
			// <w:commentRangeStart w:id="1"/>
			CommentRangeStart commentRangeStart = getFactory().createCommentRangeStart();
			commentRangeStart.setId(commentId);
			commentParts.add(commentRangeStart);

			// This is the commented text
			commentParts.addAll(expandSupplier(commentedBlockSupplier));

			// <w:commentRangeEnd w:id="1"/>
			CommentRangeEnd commentRangeEnd = getFactory().createCommentRangeEnd();
			commentRangeEnd.setId(commentId);
			commentParts.add(commentRangeEnd);
		}

		// <w:r>
		// <w:commentReference w:id="1"/>
		// </w:r>
		commentParts.add(wrapWithRun(createRunCommentReference(commentId)));

		return commentParts;
	}

	/**
	 * @param supplier can ether return a Collection or a single element, or null.
	 */
	public static Collection<Object> expandSupplier(Supplier<Object> supplier) {
		// A collection is returned itself, not copied. A single object becomes a fixed-size list
		// and null becomes an immutable empty list, so callers should copy the result before
		// changing it.
		Object supplied = supplier.get();
		if (supplied instanceof Collection) {
			return (Collection<Object>) supplied; 
		} else if (supplied == null) {
			return Collections.emptyList();
		} else {
			return Arrays.asList(supplied);
		}
	}
	
	/**
	 * Author and date are set only when present. If the builder returns null or an empty list, the
	 * comment is left with no content.
	 */
	private Comments.Comment createDocxComment(Comment comment, Function<Comment, List<Object>> commentBuilder)
			throws DatatypeConfigurationException {
		BigInteger commentId = getNextAvailableCommentId();
		Comments.Comment c = getFactory().createCommentsComment();
		c.setId(commentId);
		if (comment.getAuthor() != null) {
			c.setAuthor(comment.getAuthor());
		}
		if (comment.getDate() != null) {
			c.setDate(convertCalendarToXMLGregorianCalendar(comment.getDate()));
		}
		List<Object> commentElements;
		if (commentBuilder == null) {
			P commentP = createParagraphOfText(comment.getContent());
			commentElements = Arrays.<Object> asList(commentP);
		} else {
			commentElements = commentBuilder.apply(comment);
		}
		if (!CollectionUtils.isEmpty(commentElements)) {
			c.getContent().addAll(commentElements);
		}

		return c;
	}

	/**
	 * Only the instant is copied, into a calendar in the default time zone. The offset written to
	 * XML is that zone's, not the one in the argument, and null gives null.
	 */
	public static XMLGregorianCalendar convertCalendarToXMLGregorianCalendar(Calendar cal) throws DatatypeConfigurationException {
		if (cal == null) {
			return null;
		}

		GregorianCalendar gregorian = new GregorianCalendar();
		gregorian.setTime(cal.getTime());
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(gregorian);
	}
	
	/**
	 * Any inline object, such as a Text or a comment reference, is wrapped in a new run.
	 */
	private R wrapWithRun(Object o) {
		R run = getFactory().createR();
		run.getContent().add(o);
		return run;
	}

	private R.CommentReference createRunCommentReference(BigInteger commentId) {
		R.CommentReference commentRef = getFactory().createRCommentReference();
		commentRef.setId(commentId);
		return commentRef;
	}

	/**
	 * With add false the chunk is returned unplaced.
	 */
	public CTAltChunk createAltChunk(String partNamePrefix, AltChunkType type, InputStream is, boolean add) throws Docx4JException {
		return createAltChunk(partNamePrefix, type, is, add, null);
	}

	/**
	 * The relationship starts from the given part, or the main part when part is null. The
	 * returned chunk's id refers to that relationship, so the chunk belongs in that part's
	 * content.
	 */
	public CTAltChunk createAltChunk(String partNamePrefix, AltChunkType type, InputStream is, boolean add, JaxbXmlPart part) throws Docx4JException {
		MainDocumentPart main = getMainDocumentPart();
		AlternativeFormatInputPart afiPart = new AlternativeFormatInputPart(type);
		if (part == null) {
			part = main;
		}
		// Name derivation: a blank prefix becomes "/chunk" and "x" becomes "/x", then the type's
		// extension is appended after a dot.
		if (StringUtils.isBlank(partNamePrefix)) {
			partNamePrefix = "/chunk"; 
		}
		if (!partNamePrefix.startsWith("/")) {
			partNamePrefix = "/" + partNamePrefix;
		}

		String name = partNamePrefix + "." + type.getExtension();
		afiPart.setPartName(new PartName(name));
		// RENAME_IF_NAME_EXISTS lets the same prefix be used for many chunks without clashing part
		// names.
		Relationship altChunkRel = part.addTargetPart(afiPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
		// Registers the part's content type in the package's content type manager.
		afiPart.registerInContentTypeManager();
		afiPart.setBinaryData(is);

		CTAltChunk ac = Context.getWmlObjectFactory().createCTAltChunk();
		ac.setId(altChunkRel.getId());

		if (add) {
			main.addObject(ac);
		}
		return ac;
	}

	/**
	 * The MHTML text is encoded as UTF-8 and the chunk is returned unplaced.
	 */
	public CTAltChunk createMhtmlAltChunk(String partNamePrefix, String mhtml, JaxbXmlPart part) throws Docx4JException {
		return createAltChunk(partNamePrefix, AltChunkType.Mht, 
				new StringInputStream(mhtml, "UTF-8"), false, part);
	}

	/**
	 * The value is set explicitly, so false is stored as an explicit false value rather than the
	 * element's default true.
	 */
	public static BooleanDefaultTrue createBooleanDefaultTrue(boolean value) {
		BooleanDefaultTrue b = getFactory().createBooleanDefaultTrue();
		b.setVal(value);
		return b;
	}

	public CTAltChunk addAltChunk(String partNamePrefix, AltChunkType type, InputStream is) throws Docx4JException {
		return createAltChunk(partNamePrefix, type, is, true);
	}

	/**
	 * The supplier is called once, and its result is passed to addObject as one object without
	 * expandSupplier.
	 */
	public Object addToBody(Supplier<Object> supplier) {
		MainDocumentPart main = getMainDocumentPart();
		Object o = supplier.get();
		main.addObject(o);
		return o;
	}

	/**
	 * Null or empty input does nothing. With addToStart, all objects go in at index 0, keeping
	 * their order before the existing content; otherwise each is appended.
	 */
	public void addToBody(Collection<Object> objects, boolean addToStart) {
		if (objects == null || objects.isEmpty()) {
			return;
		}
		MainDocumentPart main = getMainDocumentPart();
		if (!addToStart) {
			for (Object o : objects) {
				main.addObject(o);
			}
		} else {
			List<Object> content = main.getContent();
			content.addAll(0, objects);
		}
	}
	
	public WordprocessingMLPackage getWordMLPackage() {
		return wordMLPackage;
	}

	public MainDocumentPart getMainDocumentPart() {
		return wordMLPackage.getMainDocumentPart();
	}

	/**
	 * A missing settings part is created with an empty settings root and linked from the main
	 * part.
	 */
	private DocumentSettingsPart getOrCreateDocumentSettingsPart() throws InvalidFormatException {
		MainDocumentPart main = getMainDocumentPart();

		DocumentSettingsPart dsp = main.getDocumentSettingsPart();
		if (dsp == null) {
			dsp = new DocumentSettingsPart();
			CTSettings settings = getFactory().createCTSettings();
			dsp.setJaxbElement(settings);
			main.addTargetPart(dsp);
		}
		return dsp;
	}

	private CTSettings getOrCreateDocumentSettings() throws InvalidFormatException {
		DocumentSettingsPart dsp = getOrCreateDocumentSettingsPart();
		return DocxUtils.getPartContents(dsp);
	}

	/**
	 * Passing false only clears trackRevisions; a revision view set by an earlier call stays.
	 */
	public void setTrackChanges(boolean trackChanges) throws InvalidFormatException {
		CTSettings ctSettings = getOrCreateDocumentSettings();
		ctSettings.setTrackRevisions(createBooleanDefaultTrue(trackChanges));

		if (trackChanges) {
			hideChangeTracking(ctSettings);
		}
	}

	/**
	 * All changes made by the user will be marked
	 * as a change, but also the modified text will be hidden.
	 */
	private void hideChangeTracking(CTSettings ctSettings) {
		// Comments stay visible while insertion, deletion, formatting and ink markup are hidden.
		CTTrackChangesView ctTrackChangesview = getFactory().createCTTrackChangesView();
		ctTrackChangesview.setMarkup(Boolean.FALSE);
		ctTrackChangesview.setComments(Boolean.TRUE);
		ctTrackChangesview.setInsDel(Boolean.FALSE);
		ctTrackChangesview.setFormatting(Boolean.FALSE);
		ctTrackChangesview.setInkAnnotations(Boolean.FALSE);

		ctSettings.setRevisionView(ctTrackChangesview);
	}

	/**
	 * Protects the whole document, so the user can only add comments.
	 * 
	 * Only effective when the document is opened.
	 */
	private void makeDocumentReadOnly(String password) throws InvalidFormatException {
		setDocumentProtection(STDocProtect.COMMENTS);
	}
	
	/**
	 * Protects the whole document with the specified protectionLevel, so the user can only modify the allowed areas, like new comments.
	 * If the protectionLevel is set to STDocProtect.NONE, then the protection is removed from the document.
	 * 
	 * Only effective when the document is opened.
	 */
	public void setDocumentProtection(STDocProtect protectionLevel) throws InvalidFormatException {
		// A new protection element replaces any existing one, so earlier protection attributes are
		// not kept. Enforcement is on for every level except NONE; for example, NONE stores edit
		// none with enforcement off.
		CTSettings ctSettings = getOrCreateDocumentSettings();

		CTDocProtect protection = getFactory().createCTDocProtect();
		protection.setEdit(protectionLevel);
		protection.setEnforcement(protectionLevel != STDocProtect.NONE);
		ctSettings.setDocumentProtection(protection);
	}

	/**
	 * Returns a new unique ID.
	 */
	public static int getNextId() {
		// intValue keeps only the low 32 bits of the id.
		return DocxUtils.uniqueId().intValue();
	}

	/**
	 * Start an editable part which is marked as editable for everyone.
	 * Returns a marker to be inserted in the document where the
	 * editable part should start.
	 */
	private static JAXBElement<RangePermissionStart> startEditableContent() {
		RangePermissionStart permStart = getFactory().createRangePermissionStart();
		// The group "everyone" opens the range to all users despite document protection.
		permStart.setEdGrp("everyone");

		int id = getNextId();
		permStart.setId(String.valueOf(id));

		return getFactory().createBodyPermStart(permStart);
	}
	
	/**
	 * Returns a marker that will end an editable part started by the provided parameter.
	 */
	private static JAXBElement<CTPerm> endEditableContent(JAXBElement<RangePermissionStart> marker) {
		RangePermissionStart permStart = marker.getValue();
		CTPerm end = new CTPerm();
		// The end marker copies the start's id so the two markers form one range.
		end.setId(permStart.getId());
		
		return getFactory().createBodyPermEnd(end);
	}
	
	/**
	 * Both markers share one new id; each call draws a fresh id.
	 */
	public static Pair<JAXBElement<RangePermissionStart>, JAXBElement<CTPerm>> createEditableMarkers() {
		JAXBElement<RangePermissionStart> start = startEditableContent();
		JAXBElement<CTPerm> end = endEditableContent(start);
		return Pair.of(start, end);
	}

	/**
	 * The element o will be enclosed with two markers, allowing its modification.
	 */
	public static void makeElementEditable(Object p, Object o) {
		if (!(p instanceof ContentAccessor)) {
			logger.warn("Can not make element editable, because the parent is not a ContentAccessor. parent:" + p + ", element:" + o);
			return;
		}
		ContentAccessor parent = (ContentAccessor) p; 
		// -1 means o is not a direct child of the parent.
		int idx = DocxUtils.findIndexOfChild(parent, o);
		if (idx == -1) {
			logger.warn("Can not make element editable, because it can not be found in its parent. parent:" + p + ", element:" + o);
			return;
		}

		Pair<JAXBElement<RangePermissionStart>, JAXBElement<CTPerm>> markers = createEditableMarkers();

		// Insert the markers
		parent.getContent().add(idx + 1, markers.getRight());
		parent.getContent().add(idx, markers.getLeft());
	}
	
	/**
	 * The XML is stored under the given part name by CustomXMLDataStorage.
	 */
	public void addCustomXMLDataStoragePart(String partName, String xml) throws Exception {
		CustomXMLDataStorage storage = new CustomXMLDataStorage();
		storage.setXml(xml);
		storage.add(partName, wordMLPackage);
	}
	
	/**
	 * A missing core properties part is created with an empty root and linked from the package.
	 */
	protected CoreProperties getCoreProperties() throws InvalidFormatException {
		DocPropsCorePart docProps = wordMLPackage.getDocPropsCorePart();
		if (docProps == null) {
			docProps = new DocPropsCorePart();
			org.docx4j.docProps.core.ObjectFactory coreFactory = new org.docx4j.docProps.core.ObjectFactory();
			docProps.setJaxbElement(coreFactory.createCoreProperties());
			wordMLPackage.addTargetPart(docProps);
		}
		
		return DocxUtils.getPartContents(docProps);
	}
	
	private SimpleLiteral createLiteral(String text) {
		org.docx4j.docProps.core.dc.elements.ObjectFactory of = new org.docx4j.docProps.core.dc.elements.ObjectFactory();
		SimpleLiteral literal = of.createSimpleLiteral();
		literal.getContent().add(text);
		return literal;
	}

	/**
	 * The title needs the Dublin Core factory's element wrapper, while the creator takes the
	 * literal directly.
	 */
	public void setDocumentTitle(String title) throws InvalidFormatException {
		SimpleLiteral literal = createLiteral(title);
		org.docx4j.docProps.core.dc.elements.ObjectFactory of = new org.docx4j.docProps.core.dc.elements.ObjectFactory();
		
		getCoreProperties().setTitle(of.createTitle(literal));
	}
	
	public void setAuthor(String author) throws InvalidFormatException {
		SimpleLiteral literal = createLiteral(author);
		
		getCoreProperties().setCreator(literal);
	}
	
	/**
	 * Null is stored as the empty string. Title and Author go to core properties; other names go
	 * to custom properties only when the package already has that part, which is never created
	 * here. Any Throwable is logged as a warning so field updating goes on.
	 */
	private void setDocumentProperty(String name, String value) {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Setting document property <" + name + "> to <" + value + ">");
			}
			if (value == null) {
				value = "";
			}

			if ("Title".equals(name)) {
				setDocumentTitle(value);
				return;
			}

			if ("Author".equals(name)) {
				setAuthor(value);
				return;
			}

			DocPropsCustomPart custom = wordMLPackage.getDocPropsCustomPart();
			if (custom == null) {
				logger.info("Not storing custom property <" + name + ">, because document has no custom properties!");
				return;
			}
			custom.setProperty(name, value);
		} catch (Throwable ex) {
			logger.warn("Failed to set document property <" + name + "> to <" + value + ">", ex);
		}
	}

	/**
	 * The property is set even when the evaluator returns null, but only non-null results are
	 * recorded. A property that occurs in several fields is listed once per occurrence.
	 */
	public List<String> updateFields(IDocxFieldsEvaluator docxFieldsEvaluator) {
		final List<String> fieldsUpdated = new ArrayList<String>();
		FieldsUpdatingNodeVisitor visitor = new FieldsUpdatingNodeVisitor() {
			@Override
			protected String getReplacementText(final Text text, String docProperty) {
				if (docProperty != null) {
					String value = docxFieldsEvaluator.getFieldValue(docProperty, text.getValue());
					setDocumentProperty(docProperty, value);
					if (value != null) {
						fieldsUpdated.add(docProperty);
					}
					return value;
				}
				// Text outside a document-property field gets no replacement.
				return null; 
			}
			
			@Override
			protected List getReplacementsForField(Object field, Traversals traversals, String docProperty) {
				String propertyName = docProperty;
				List<Object> docxNativeContent = docxFieldsEvaluator.getDocxNativeContent(propertyName);
				if (docxNativeContent != null) {
					fieldsUpdated.add(propertyName);
				}
				return docxNativeContent;
			}
		};
		// bodyOnly is false, so the walk starts from every root DocxUtils gives for the main part,
		// not only the body.
		traverse(visitor, false);
		logger.info("Fields got updated: <" + fieldsUpdated + ">");
		return 	fieldsUpdated;
	}

	/**
	 * Returns whatever the visitor's walk returns.
	 */
	public <T> T traverse(Traversals.NodeVisitor<T> visitor, boolean bodyOnly) {
		Traversals<T> traversals = new Traversals<T>(new Traversals.TraversalsContext(wordMLPackage));
		return traversals.walkCollection(DocxUtils.getTraversingRoots(wordMLPackage.getMainDocumentPart(), bodyOnly), visitor);
	}

	public void markFieldsDirty() throws InvalidFormatException {
		CTSettings settings = getOrCreateDocumentSettings();
		// Sets updateFields so the word processor refreshes fields when the document is opened.
		settings.setUpdateFields(createBooleanDefaultTrue(true));
	}

	/**
	 * Sets the color of the text run.
	 * When color is null, the original format will be not modified.
	 */
	public static void setRunColor(R r, String color) {
		// A new color replaces any color already in the run properties; run properties are created
		// when missing.
		if (color == null) {
			return;
		}
		RPr rPr = r.getRPr();
		if (rPr == null) {
			rPr = getFactory().createRPr();
			r.setRPr(rPr);
		}
		Color c = getFactory().createColor();
		c.setVal(color);
		rPr.setColor(c);
	}

	public static void setTextOfSdtBlock(final SdtElement sdtElement, final String value, Traversals.TraversalsContext traversalsContext) {
		// The first Text node gets the value and every later one is emptied, so multi-run content
		// collapses into the first run and keeps its formatting. With no Text node nothing is
		// written.
		new Traversals<Object>(traversalsContext).walkChildrenOnly(sdtElement.getSdtContent(), new Traversals.NodeVisitor<Object>() {
			private boolean alreadyStoredValue = false;

			@Override
			public void enter(Object o, Traversals trav) {
				if (!(o instanceof Text)) {
					return;
				}
				Text text = (Text) o;
				if (!alreadyStoredValue) {
					text.setValue(value);
					alreadyStoredValue = true;
				} else {
					text.setValue("");
				}
			}

			@Override
			public void leave(Object o, Traversals trav) {
			}
		});
	}
	
	/**
	 * SdtPr is used to modify the style of the contained SDT block.
	 */
	public static RPr getSdtRpr(SdtPr sdtPr) {
		RPr rpr = null;
		// If several run-property entries exist, the last one wins; null when there is none.
		for (Object o : sdtPr.getRPrOrAliasOrLock()) {
			if (o instanceof RPr) {
				rpr = (RPr) o;
			}
		}
		return rpr;
	}

	private static RPr createSdtRpr(SdtPr sdtPr) {
		RPr rpr = getFactory().createRPr();
		// The new run properties are appended after any existing properties.
		sdtPr.getRPrOrAliasOrLock().add(rpr);
		return rpr;
	}
	
	public static RPr getOrCreateSdtRpr(SdtPr sdtPr) {
		RPr rpr = getSdtRpr(sdtPr);
		if (rpr == null) {
			rpr = createSdtRpr(sdtPr);
		}
		return rpr;
	}

	public void setSdtBlockHidden(SdtBlock sdtBlock) {
		if (sdtBlock.getSdtPr() == null) {
			// A tag without properties gets an empty properties object so run properties can be
			// attached.
			sdtBlock.setSdtPr(getFactory().createSdtPr());
		}

		RPr rpr = getOrCreateSdtRpr(sdtBlock.getSdtPr());
		// <w:vanish/> hides the element
		rpr.setVanish(createBooleanDefaultTrue(true));
	}

	public String extractSDTText(final String templateTag, final String defaultText) {
		// Matches tags equal to templateTag and returns their text; the walk covers only the body.
		SdtTextContentExtractor<String> finder = new SdtTextContentExtractor<String>() {
			@Override
			protected boolean isMatchingTag(final Object o, final String tag) {
				return templateTag.equals(tag);			}

			@Override
			protected String createResult(final String text, Object node) {
				return text;
			}
		};
		finder.setDefaultValue(defaultText);
		return traverse(finder, true);
	}

	/**
	 * This function sets the language of the given paragraph without modifying the language of any text run.
	 */
	public void setParagraphLanguage(P p, String language) {
		// Null paragraph or language leaves the paragraph unchanged.
		if (p == null || language == null) {
			return;
		}
		ParaRPr rpr = getOrCreateParaRPr(p);
		if (rpr == null) {
			return;
		}
		// The language goes on the paragraph mark's run properties, which the runs do not share.
		CTLanguage ctLang = getFactory().createCTLanguage();
		ctLang.setVal(language);
		rpr.setLang(ctLang);
	}

	/**
	 * Creates paragraph properties and their mark run properties as needed; returns null only for
	 * a null paragraph.
	 */
	private ParaRPr getOrCreateParaRPr(P p) {
		if (p == null) {
			return null;
		}
		PPr ppr = p.getPPr();
		if (ppr == null) {
			ppr = getFactory().createPPr();
			p.setPPr(ppr);
		}
		ParaRPr rpr = ppr.getRPr();
		if (rpr == null) {
			rpr = getFactory().createParaRPr();
			ppr.setRPr(rpr);
		}
		return rpr;
	}
}
