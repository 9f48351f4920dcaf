package com.oblavel.codebeamer.export.infrastructure.renderer.word.docx;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang3.tuple.Pair;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.DocumentSettingsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTDocProtect;
import org.docx4j.wml.CTLock;
import org.docx4j.wml.CTPerm;
import org.docx4j.wml.CTSdtDropDownList;
import org.docx4j.wml.CTSdtListItem;
import org.docx4j.wml.CTSettings;
import org.docx4j.wml.CTTrackChangesView;
import org.docx4j.wml.Comments;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RangePermissionStart;
import org.docx4j.wml.STDocProtect;
import org.docx4j.wml.STLock;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.Tag;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Builds docx4j WordprocessingML elements and edits package-level settings and comments; all
 * elements come from the shared WML object factory.
 */
public class DocxBuilder {

	private static final Logger logger = LoggerFactory.getLogger(DocxBuilder.class);

	private final DocxUtil docxUtil;
	
	public DocxBuilder(DocxUtil docxUtil) {
		this.docxUtil = docxUtil;
	}

	/**
	 * Create a word Content Control (structured document tag).
	 * @param title seen by users when the Content Control is selected
	 * @param tag not seen by users
	 * @return an SdtBlock with a <w:sdtPr> and a <w:sdtContent> holding the given content.
	 */
	public SdtBlock createStructuredDocumentTag(Collection<Object> content, String title, String tag, boolean locked) {
		SdtBlock sdt = getFactory().createSdtBlock();

		SdtPr sdtPr = createSdtPr(title, tag, locked);
		sdt.setSdtPr(sdtPr);

		SdtContentBlock sdtContent = getFactory().createSdtContentBlock();

		sdtContent.getContent().addAll(content);
		sdt.setSdtContent(sdtContent);

		return sdt;
	}

	/**
	 * Create content control properties.
	 */
	private SdtPr createSdtPr(String title, String tag, boolean locked) {
		SdtPr sdtPr = getFactory().createSdtPr();

		List<Object> parts = sdtPr.getRPrOrAliasOrLock();
		parts.add(createSdtAlias(title));
		parts.add(createSdtLock(locked));
		// Order inside sdtPr is alias, lock, rich text, then any rPr or dropdown added later by
		// other methods.
		parts.add(getFactory().createSdtPrRichText());// enable text formatting options inside the control

		sdtPr.setTag(createTag(tag));
		return sdtPr;
	}

	/**
	 * Create an SdtPr Alias element.
	 */
	private SdtPr.Alias createSdtAlias(String tag) {
		SdtPr.Alias alias = getFactory().createSdtPrAlias();
		alias.setVal(tag);

		return alias;
	}

	/** 
	 * Create an SdtPr Lock element.
	 */
	private JAXBElement<CTLock> createSdtLock(boolean contentLocked) {
		CTLock lock = getFactory().createCTLock();

		// When locked, the content cannot be edited; otherwise only the control itself is
		// protected from deletion, and its content stays editable.
		lock.setVal(contentLocked ? STLock.SDT_CONTENT_LOCKED : STLock.SDT_LOCKED);

		return getFactory().createSdtPrLock(lock);
	}

	/**
	 * Create an SdtPr Tag element.
	 */
	private Tag createTag(String tagText) {
		Tag tag = getFactory().createTag();
		tag.setVal(tagText);

		return tag;
	}

	/**
	 * Set a Content Control to hidden.
	 */
	public void setSdtBlockHidden(SdtBlock sdtBlock) {
		if (sdtBlock.getSdtPr() == null) {
			sdtBlock.setSdtPr(getFactory().createSdtPr());
		}

		// Reuses an existing rPr so repeated calls do not add a second one.
		RPr rpr = getOrCreateSdtRpr(sdtBlock.getSdtPr());
		rpr.setVanish(createBooleanDefaultTrue(true));
	}

	/**
	 * Get the <w:rPr> option of a Content Control (structured document tag).
	 * @see {@link SdtBlock#getSdtPr()}
	 */
	public RPr getOrCreateSdtRpr(SdtPr sdtPr) {
		RPr rpr = getSdtRpr(sdtPr);

		if (rpr == null) {
			rpr = createSdtRpr(sdtPr);
		}

		return rpr;
	}

	/**
	 * Get the <w:rPr> option of a Content Control (structured document tag).
	 * @see SdtBlock#getSdtPr()
	 */
	public RPr getSdtRpr(SdtPr sdtPr) {
		RPr rpr = null;

		// If several rPr entries exist, the last one wins.
		for (Object o : sdtPr.getRPrOrAliasOrLock()) {
			if (o instanceof RPr) {
				rpr = (RPr) o;
			}
		}

		return rpr;
	}

	/**
	 * Create and set an <w:rPr> that is missing from a Content Control.
	 */
	private RPr createSdtRpr(SdtPr sdtPr) {
		RPr rpr = getFactory().createRPr();
		sdtPr.getRPrOrAliasOrLock().add(rpr);
		
		return rpr;
	}

	/**
	 * Setting the value explicitly lets the same element express false, for example track changes
	 * off.
	 */
	public BooleanDefaultTrue createBooleanDefaultTrue(boolean value) {
		BooleanDefaultTrue b = getFactory().createBooleanDefaultTrue();

		b.setVal(value);

		return b;
	}

	/**
	 * Insert a word dropdown list to a Content Control (structured document tag).
	 * @see SdtBlock#getSdtPr()
	 * @param items will be user selectable values in the dropdown list
	 */
	public void addDropDownList(SdtBlock sdtBlock, List<String> items) {
		// Requires an existing sdtPr; calling this on a block without one throws
		// NullPointerException. Calling twice adds a second dropdown list.
		List<Object> parts = sdtBlock.getSdtPr().getRPrOrAliasOrLock();

		CTSdtDropDownList sdtDropDownList = createSdtDropDownList(items);

		JAXBElement<CTSdtDropDownList> wrappedList = getFactory().createSdtPrDropDownList(sdtDropDownList);
		parts.add(wrappedList);
	}

	/**
	 * Create a partial CTSdtDropDownList containing the listItems.
	 * @see #addDropDownList(SdtBlock, List) 
	 */
	private CTSdtDropDownList createSdtDropDownList(List<String> items) {
		// Each entry is used as both the stored value and the displayed text; duplicates are kept.
		List<CTSdtListItem> listItems = items.stream().map(item -> {
			CTSdtListItem ctSdtListItem = getFactory().createCTSdtListItem();
			ctSdtListItem.setValue(item);
			ctSdtListItem.setDisplayText(item);
			
			return ctSdtListItem;
		}).collect(Collectors.toList());
		
		CTSdtDropDownList ctSdtDropDownList = new CTSdtDropDownList();
		ctSdtDropDownList.getListItem().addAll(listItems);
		
		return ctSdtDropDownList;
	}

	/**
	 * Add a Text element to the run if the run has no content.
	 *
	 * @param run a run that may contain no body element
	 * @param value inserted into an new &lt;w:t&gt; element and then this to the run
	 */
	public void addTextIfEmpty(R run, String value) {
		// A run that already holds anything, even a non-text element, is left untouched.
		if (run.getContent().isEmpty()) {
			Text textObject = getFactory().createText();
			textObject.setValue(value);
			run.getContent().add(textObject);
		}
	}

	/**
	 * Create the editability markers for a word paragraph (or other content control container).
	 */
	public Pair<JAXBElement<RangePermissionStart>, JAXBElement<CTPerm>> createEditableMarkers() {
		// The start and end share one id so Word pairs them into a single permitted-edit range;
		// both must be inserted around the same content.
		JAXBElement<RangePermissionStart> start = startEditableContent();
		JAXBElement<CTPerm> end = endEditableContent(start);

		return Pair.of(start, end);
	}

	private JAXBElement<RangePermissionStart> startEditableContent() {
		RangePermissionStart permStart = getFactory().createRangePermissionStart();
		// The editable range is granted to every user, so it stays editable when document
		// protection is enforced.
		permStart.setEdGrp("everyone");
		permStart.setId(String.valueOf(getNextId()));

		return getFactory().createBodyPermStart(permStart);
	}

	private JAXBElement<CTPerm> endEditableContent(JAXBElement<RangePermissionStart> marker) {
		RangePermissionStart permStart = marker.getValue();
		CTPerm end = new CTPerm();
		end.setId(permStart.getId());
		return getFactory().createBodyPermEnd(end);
	}

	/**
	 * Turn track changes on or off.
	 */
	public void setTrackChanges(boolean trackChanges, WordprocessingMLPackage wordMLPackage) {
		try {
			CTSettings ctSettings = getOrCreateDocumentSettings(wordMLPackage);
			// Turning tracking off leaves any revision view set by an earlier call in place.
			ctSettings.setTrackRevisions(createBooleanDefaultTrue(trackChanges));
	
			if (trackChanges) {
				hideChangeTracking(ctSettings);
			}
		} catch (InvalidFormatException e) {
			// Failure is only logged; the document is produced without the tracking setting.
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Make the document read-only.
	 * @param wordMLPackage a Word document.
	 */
	public void makeDocumentReadOnly(WordprocessingMLPackage wordMLPackage) {
		try {
			// Comments-only protection: text cannot be changed except inside permission ranges,
			// but comments can still be added.
			setDocumentProtection(STDocProtect.COMMENTS, wordMLPackage);
		} catch (InvalidFormatException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Set a internal document protection to certain protection level.
	 * @param protectionLevel tells what can be edited in the document.
	 * @param wordMLPackage a word document.
	 * @throws InvalidFormatException 
	 */
	public void setDocumentProtection(STDocProtect protectionLevel, WordprocessingMLPackage wordMLPackage) throws InvalidFormatException {
		final CTSettings ctSettings = getOrCreateDocumentSettings(wordMLPackage);

		CTDocProtect protection = getFactory().createCTDocProtect();
		protection.setEdit(protectionLevel);
		// NONE writes the element with enforcement off rather than removing it.
		protection.setEnforcement(protectionLevel != STDocProtect.NONE);

		ctSettings.setDocumentProtection(protection);
	}

	/**
	 * Get or create the settings of a word document.
	 */
	private CTSettings getOrCreateDocumentSettings(WordprocessingMLPackage wordMLPackage) throws InvalidFormatException {
		DocumentSettingsPart dsp = getOrCreateDocumentSettingsPart(wordMLPackage);
		// May be null if the part contents cannot be read, which makes the callers throw
		// NullPointerException.
		return docxUtil.getPartContents(dsp);
	}

	/**
	 * Get or create a certain properties of a word document.
	 */
	private DocumentSettingsPart getOrCreateDocumentSettingsPart(WordprocessingMLPackage wordMLPackage) throws InvalidFormatException {
		MainDocumentPart main = wordMLPackage.getMainDocumentPart();
		DocumentSettingsPart dsp = main.getDocumentSettingsPart();

		if (dsp == null) {
			dsp = new DocumentSettingsPart();
			CTSettings settings = getFactory().createCTSettings();
			dsp.setJaxbElement(settings);
			// Registers the new settings part so it is saved with the package.
			main.addTargetPart(dsp);
		}

		return dsp;
	}

	/**
	 * Hide the track changes of a document. Comments are visible.
	 */
	private void hideChangeTracking(CTSettings ctSettings) {
		CTTrackChangesView ctTrackChangesview = getFactory().createCTTrackChangesView();

		// Revisions are still recorded but not shown; only comments stay visible.
		ctTrackChangesview.setMarkup(Boolean.FALSE);
		ctTrackChangesview.setComments(Boolean.TRUE);
		ctTrackChangesview.setInsDel(Boolean.FALSE);
		ctTrackChangesview.setFormatting(Boolean.FALSE);
		ctTrackChangesview.setInkAnnotations(Boolean.FALSE);

		ctSettings.setRevisionView(ctTrackChangesview);
	}

	/**
	 * Create a commented block in a document.
	 * @param author of the comment
	 * @param date when the comment was added
	 * @param content of the comment
	 * @param wordMLPackage the document
	 * @return the element where the comment refers to in a document
	 * @throws InvalidFormatException 
	 */
	public R createCommentedBlock(String author, Date date, List<Object> content, WordprocessingMLPackage wordMLPackage) throws InvalidFormatException {
		Comments.Comment c = createDocxComment(author, date, content);
		// The comment must be in the comments part before the reference is used, otherwise the
		// reference points to nothing.
		getOrCreateComments(wordMLPackage).getComment().add(c);

		BigInteger commentId = c.getId();
		// The caller must place the returned run in the document; only the reference mark is
		// created here, with no range start or end.
		return wrapWithRun(createRunCommentReference(commentId));
	}

	/**
	 * Create a word comment.
	 * @param author of the comment
	 * @param date when the comment was added
	 * @param content of the comment
	 * @return the word comment
	 */
	private Comments.Comment createDocxComment(String author, Date date, List<Object> content) {
		// Comment ids come from the same global sequence as permission ids, so they do not collide
		// within a run of the program.
		BigInteger commentId = BigInteger.valueOf(getNextId());

		Comments.Comment c = getFactory().createCommentsComment();
		c.setId(commentId);

		if (author != null) {
			c.setAuthor(author);
		}
		if (date != null) {
			c.setDate(convertDateToXMLGregorianCalendar(date));
		}

		if (!CollectionUtils.isEmpty(content)) {
			c.getContent().addAll(content);
		}
		return c;
	}

	/**
	 * Convert a Date to an XMLGregorianCalendar, or null if the date is null.
	 */
	private static XMLGregorianCalendar convertDateToXMLGregorianCalendar(Date date) {
		if (date == null) {
			return null;
		}

		// Uses the default time zone of the JVM, so the written time carries that zone offset.
		GregorianCalendar gregorian = new GregorianCalendar();
		gregorian.setTime(date);
		XMLGregorianCalendar xmlc = null;
		try {
			xmlc = DatatypeFactory.newInstance().newXMLGregorianCalendar(gregorian);
		} catch (DatatypeConfigurationException e) {
			throw new RuntimeException(e);
		}
		return xmlc;
	}

	/**
	 * Wrap the object to run that refers to the comment.
	 */
	private R wrapWithRun(Object o) {
		R run = getFactory().createR();
		run.getContent().add(o);

		return run;
	}

	/**
	 * Create a comment reference to a {@link Comments.Comment}.
	 * @param commentId refers to the created comment
	 * @return the word object that refers back to the a {@link Comments.Comment}.
	 */
	private R.CommentReference createRunCommentReference(BigInteger commentId) {
		R.CommentReference commentRef = getFactory().createRCommentReference();
		commentRef.setId(commentId);

		return commentRef;
	}

	/**
	 * Get or create the comments of the word document.
	 */
	private Comments getOrCreateComments(WordprocessingMLPackage wordMLPackage) throws InvalidFormatException {
		CommentsPart commentsPart = getCommentsPart(wordMLPackage);

		return getOrCreateComments(commentsPart);
	}

	/**
	 * Get or create the comments part of the word document.
	 */
	public CommentsPart getCommentsPart(WordprocessingMLPackage wordMLPackage) throws InvalidFormatException {
		MainDocumentPart main = wordMLPackage.getMainDocumentPart();

		if (main.getCommentsPart() != null) {
			return main.getCommentsPart();
		}

		CommentsPart cp = new CommentsPart();
		main.addTargetPart(cp);

		// A fresh comments part has no w:comments element; creating it now keeps later getContents
		// calls from failing.
		getOrCreateComments(cp);

		return cp;
	}

	/**
	 * Get or create the comments of the comments part.
	 */
	private Comments getOrCreateComments(CommentsPart commentsPart) {
		Comments comments = null;

		try {
			// this throws if w:comments element does not exist yet
			comments = commentsPart.getContents();
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
		}

		if (comments == null) {
			comments = getFactory().createComments();
			commentsPart.setJaxbElement(comments);
		}

		return comments;
	}

	/**
	 * Access the JAXB object factory.
	 */
	private ObjectFactory getFactory() {
		return Context.getWmlObjectFactory();
	}

	/**
	 * @return the next id in a sequence
	 */
	private int getNextId() {
		return DocxIdGenerator.uniqueId().intValue();
	}

}
