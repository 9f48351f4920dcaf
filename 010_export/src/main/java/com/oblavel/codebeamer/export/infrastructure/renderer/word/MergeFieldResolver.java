/*
 * Fills a Word template with item data in three phases that share two data proxies. First, a plain
 * mail merge runs over the main document, and the MERGEFIELD codes are kept. Next, the body's text
 * is scanned for values that start with the $$CB-XHTML-, $$CB-LINK- or $$CB-COMMENT- prefixes, and
 * each match is replaced by an MHT alternate chunk, a hyperlink or a set of commented blocks.
 * Last, the MERGEFIELD instructions that remain go to the post-processor. Each proxy is
 * initialised before the phase that needs it and released in a finally block, so loaded data is
 * freed even when merging throws.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.oblavel.codebeamer.export.api.loader.ExportContext;
import com.oblavel.codebeamer.export.api.loader.ExportRequest;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.docx.DocxBuilder;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.docx.DocxUtil;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.model.MergeFieldData;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.model.MergeFieldName;
import com.oblavel.codebeamer.export.infrastructure.renderer.word.model.MergeFieldPayload;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.finders.ClassFinder;
import org.docx4j.jaxb.Context;
import org.docx4j.model.fields.merge.MailMerger;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.AltChunkType;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.ObjectFactory;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs mail-merge.
 */
public class MergeFieldResolver {
	private static final Logger logger = LoggerFactory.getLogger(MergeFieldResolver.class);
	/**
	 * Run style given to the single run inside both external and bookmark hyperlinks.
	 */
	private static final String HYPERLINK_STYLE_ID = "Hyperlink";

	private final MailMergerWrapper mailMergerWrapper;
	private final MergeFieldDataMapProxy mergeFieldDataMapProxy;
	/**
	 * Second proxy, loaded only with comment placeholder fields; mergeComments reads comment
	 * payloads from it, while HTML fields come from the first proxy's paged data.
	 */
	private final MergeFieldDataMapProxy htmlMapProxy;
	private final MergeFieldDefinition mergeFieldDefinition;
	private final MergeFieldPostProcessor mergeFieldPostProcessor;
	private final DocxUtil docxUtil;
	private final DocxBuilder docxBuilder;
	/**
	 * Used by parseDate to read the createdAt strings of comments.
	 */
	private final DateTimeFormatter cbRestDateTimeFormatter;

	public MergeFieldResolver(MailMergerWrapper mailMergerWrapper, MergeFieldDataMapProxy mergeFieldDataMapProxy, MergeFieldDataMapProxy htmlMapProxy,
			MergeFieldDefinition mergeFieldDefinition, MergeFieldPostProcessor mergeFieldPostProcessor, DocxUtil docxUtil, DocxBuilder docxBuilder,
			DateTimeFormatter cbRestDateTimeFormatter) {
		this.mailMergerWrapper = mailMergerWrapper;
		this.mergeFieldDataMapProxy = mergeFieldDataMapProxy;
		this.htmlMapProxy = htmlMapProxy;
		this.mergeFieldDefinition = mergeFieldDefinition;
		this.mergeFieldPostProcessor = mergeFieldPostProcessor;
		this.docxUtil = docxUtil;
		this.docxBuilder = docxBuilder;
		this.cbRestDateTimeFormatter = cbRestDateTimeFormatter;
	}

	/**
	 * Merges Word template with item data.
	 */
	public void performMerge(WordprocessingMLPackage wordMLPackage, ExportRequest exportRequest, ExportContext exportContext,
			Collection<String> mergeFields) throws Docx4JException {
		logger.info("Merging...");

		// The outer finally releases the main proxy only after phases 2 and 3, because both still
		// read its local and paged data.
		try {
			// Phase 1: merge simple-text-convertible fields

			mergeFieldDataMapProxy.init(exportRequest, exportContext, mergeFields);

			mergeTextFields(wordMLPackage);

			// Phase 2: merge mime-html fields and other special fields

			try {
				// Only comment placeholders are loaded here, and this proxy is released before
				// post-processing, which does not use it.
				htmlMapProxy.init(exportRequest, exportContext, filterCommentFields(mergeFields));

				mergeNonTextFields(exportRequest, wordMLPackage);
			} finally {
				htmlMapProxy.releaseLoadedData();
			}

			// Phase 3: post-processing

			postProcessMergeFields(exportRequest, exportContext, wordMLPackage);
		} finally {
			mergeFieldDataMapProxy.releaseLoadedData();
		}

		logger.info("Merging completed.");
	}

	private void mergeTextFields(WordprocessingMLPackage wordMLPackage) throws Docx4JException {
		// Keeping the MERGEFIELD codes in the output is what lets postProcessMergeFields find them
		// again in phase 3.
		mailMergerWrapper.callSetMERGEFIELDInOutput(MailMerger.OutputField.KEEP_MERGEFIELD);
		mailMergerWrapper.callPerformMerge(wordMLPackage, mergeFieldDataMapProxy, true);

		// fix missing parent references

		docxUtil.resetParentRefs(wordMLPackage);
	}

	private void mergeNonTextFields(ExportRequest exportRequest, WordprocessingMLPackage wordMLPackage) throws Docx4JException {
		// Collects every Text node of the main document part; headers, footers and other parts are
		// not scanned.
		ClassFinder textFinder = new ClassFinder(Text.class);
		new TraversalUtil(wordMLPackage.getMainDocumentPart().getContent(), textFinder);
		// The collected results form a separate list, so editing paragraphs inside the loop does
		// not disturb this iteration.
		for (Object textObject : textFinder.results) {
			Text text = (Text) textObject;

			// Skips null text and any text without one of the three prefixes, so ordinary merged
			// values stay as they are.
			if (text.getValue() == null
					|| !(text.getValue().startsWith("$$CB-XHTML-")
					|| text.getValue().startsWith("$$CB-LINK-")
					|| text.getValue().startsWith("$$CB-COMMENT-"))) {
				continue;
			}

			// find the parent run

			R run = null;
			P containingParagraph = null;
			// Sentinel value; any negative index means the run's position was not found.
			int indexOfRun = -2;
			if (text.getParent() instanceof R) {
				run = (R) text.getParent();
				if (run.getParent() instanceof P) {
					containingParagraph = (P) run.getParent();
					indexOfRun = containingParagraph.getContent().indexOf(run);
				}
			}
			// A placeholder is handled only when its Text sits directly in a run that sits
			// directly in a paragraph; otherwise it stays in the document unchanged.
			if (run == null || containingParagraph == null || indexOfRun < 0) {
				continue;
			}

			// handle a given merge field by a given strategy

			if (text.getValue().startsWith("$$CB-XHTML-")) {
				// The field name is whatever follows the prefix, e.g. "$$CB-XHTML-Description"
				// gives "Description".
				String htmlFieldName = text.getValue().substring("$$CB-XHTML-".length());

				mergeHtmlField(htmlFieldName, containingParagraph, wordMLPackage);
			} else if (text.getValue().startsWith("$$CB-LINK-")) {
				String hyperlinkFieldName = text.getValue().substring("$$CB-LINK-".length());

				mergeHyperlinkField(hyperlinkFieldName, exportRequest, containingParagraph, indexOfRun, wordMLPackage);
			} else if (text.getValue().startsWith("$$CB-COMMENT-")) {
				String commentsFieldName = text.getValue().substring("$$CB-COMMENT-".length());

				mergeComments(commentsFieldName, containingParagraph, wordMLPackage);
			}

			// Runs for every handled placeholder, even when its handler inserted nothing, so the
			// placeholder text always disappears. A hyperlink was inserted at indexOfRun + 1, so
			// after this removal it takes the run's position.
			removeRun(run, containingParagraph, indexOfRun);
		}
	}

	private void postProcessMergeFields(ExportRequest exportRequest, ExportContext exportContext, WordprocessingMLPackage wordMLPackage) {
		// Looks up the field instruction texts that remain in the body after the first two phases.
		MergeFieldFinder mergeFieldFinder = new MergeFieldFinder(mailMergerWrapper);
		List<MergeField> mergeFields = mergeFieldFinder.findMergeFieldInstrTexts(wordMLPackage.getMainDocumentPart().getContent());
		mergeFieldPostProcessor.process(exportRequest, exportContext, wordMLPackage, mergeFields);
	}

	private void mergeHyperlinkField(String hyperlinkFieldName, ExportRequest exportRequest, P containingParagraph, int indexOfRun,
			WordprocessingMLPackage wordMLPackage) {
		// Display text is read from the local data for the field.
		String displayText = mergeFieldDataMapProxy.getLocalData(hyperlinkFieldName).getHyperlinkDisplayText();

		// unless external links mode is set, try to create an internal bookmark link instead of the external hyperlink

		String targetBookmarkName = null;
		// A link becomes internal only when external-links mode is off and the target leaf is one
		// of the exported items, so its bookmark exists in this document; e.g. leaf 42 listed in
		// getItemIdList links to anchorBookmarkName(42).
		if (!exportRequest.getExportOptions().isExternalLinks()) {
			MergeFieldData mergeFieldData = mergeFieldDataMapProxy.getLocalData(hyperlinkFieldName);
			if (mergeFieldData != null && mergeFieldData.getLeafId() != null) {
				Integer leafId = mergeFieldData.getLeafId();
				if (exportRequest.getItemIdList().contains(leafId)) {
					targetBookmarkName = mergeFieldDefinition.anchorBookmarkName(leafId);
				}
			}
		}

		P.Hyperlink hyperlink;
		if (targetBookmarkName != null) {
			hyperlink = createHyperlinkToBookmark(targetBookmarkName, displayText);
		} else {
			String url = mergeFieldDataMapProxy.getLocalData(hyperlinkFieldName).getHyperlinkUrl();
			hyperlink = createExternalHyperlink(wordMLPackage.getMainDocumentPart(), url, displayText);
		}

		// Both builders return null on failure; then nothing is inserted, but the caller still
		// removes the placeholder run.
		if (hyperlink != null) {
			containingParagraph.getContent().add(indexOfRun + 1, hyperlink);
		}
	}

	private void mergeHtmlField(String htmlFieldName, P containingParagraph, WordprocessingMLPackage wordMLPackage) throws Docx4JException {
		// find the index of the parent paragraph in the list of paragraphs of its parent

		List<Object> paragraphList = docxUtil.getParentListOf(containingParagraph);
		if (paragraphList == null) {
			return;
		}
		int indexOfParagraph = paragraphList.indexOf(containingParagraph);
		if (indexOfParagraph < 0) {
			return;
		}

		// HTML content comes from the main proxy's paged data, not from htmlMapProxy.
		MergeFieldPayload htmlPayload = mergeFieldDataMapProxy.getPagedData(new MergeFieldName(htmlFieldName));
		String mhtmlContentString = htmlPayload.getValue();

		// if there is MHTML content for the field
		if (mhtmlContentString != null) {
			// create the alternate chunk containing the MHTML code..
			CTAltChunk ac = createAltChunk(htmlFieldName, mhtmlContentString, (JaxbXmlPart) wordMLPackage.getMainDocumentPart());

			// The alternate chunk is appended at the end of the paragraph, after any remaining
			// runs.
			containingParagraph.getContent().add(ac);
		}
	}

	/**
	 * For each comment in the item's metadata, builds an MHT chunk in the comments part, wraps it
	 * in a structured tag that carries the item id, and wraps that in a commented block with
	 * author and date. The blocks are then added to the paragraph. Missing item id, payload,
	 * metadata or content ends the method without changes.
	 */
	private void mergeComments(String commentPlaceholderFieldName, P paragraph, WordprocessingMLPackage wordMLPackage) {
		MergeFieldData localData = mergeFieldDataMapProxy.getLocalData(commentPlaceholderFieldName);
		if (localData == null || localData.getItemId() == null) {
			return;
		}
		Integer itemId = localData.getItemId();
		MergeFieldPayload payload = htmlMapProxy.getPagedData(new MergeFieldName(commentPlaceholderFieldName));

		if (payload == null || payload.getCommentsMetadata() == null || payload.getCommentsContent() == null) {
			return;
		}

		// Metadata is keyed by the item id as a string; e.g. item 17 reads the array under "17".
		JsonArray commentsArray = payload.getCommentsMetadata().getAsJsonArray(itemId.toString());
		if (commentsArray == null) {
			return;
		}
		List<Object> commentedBlockList = new ArrayList<>();
		for (JsonElement commentElement : commentsArray) {
			JsonObject commentObject = commentElement.getAsJsonObject();

			try {
				CommentsPart commentsPart = docxBuilder.getCommentsPart(wordMLPackage);
				String commentId = commentObject.getAsJsonPrimitive("id").getAsString();
				// Content is keyed by comment id; comments without content are skipped.
				JsonPrimitive mhtmlPrimitive = payload.getCommentsContent().getAsJsonPrimitive(commentId);
				if (mhtmlPrimitive == null) {
					continue;
				}
				// Gives a part name like "/comment5" plus the Mht extension; RENAME_IF_NAME_EXISTS
				// in createAltChunk deals with name clashes.
				String chunkName = "comment" + commentId;
				CTAltChunk ac = createAltChunk(chunkName, mhtmlPrimitive.getAsString(), (JaxbXmlPart) commentsPart);

				List<Object> sdtContent = new ArrayList<>(Arrays.asList(ac));
				String alias = "Comment";
				String tag = mergeFieldDefinition.roundtripSdtTag(alias, itemId);

				SdtBlock sdtBlock = createSdtBlock("Comment", tag, sdtContent, wordMLPackage);

				Date commentDate = parseDate(commentObject.getAsJsonPrimitive("createdAt").getAsString());
				String author = commentObject.getAsJsonObject("owner").getAsJsonPrimitive("name").getAsString();

				R commentedBlock = docxBuilder.createCommentedBlock(author, commentDate, new ArrayList<>(Arrays.asList(sdtBlock)), wordMLPackage);

				commentedBlockList.add(commentedBlock);
			} catch (InvalidFormatException e) {
				e.printStackTrace();
			}

		}

		// Commented blocks go in before the first alternate chunk in the paragraph when one
		// exists, otherwise at its end.
		int indexOfAltChunk = docxUtil.getFirstIndexOf(CTAltChunk.class, paragraph.getContent());
		if (indexOfAltChunk < 0) {
			paragraph.getContent().addAll(commentedBlockList);
		} else {
			paragraph.getContent().addAll(indexOfAltChunk, commentedBlockList);
		}
	}

	/**
	 * Keeps only the fields that mergeFieldDefinition reports as comment placeholders; the result
	 * may be empty.
	 */
	private List<String> filterCommentFields(Collection<String> mergeFields) {
		return mergeFields.stream()
				.filter(field -> mergeFieldDefinition.isCommentPlaceholder(field))
				.collect(Collectors.toList());
	}

	private void removeRun(R run, P containingParagraph, int indexOfRun) {
		// Removal is by index, so the index must still point at the run; insertions made after it,
		// like the hyperlink, keep this true.
		containingParagraph.getContent().remove(indexOfRun);
		// Clears the back-reference so the detached run no longer points at the paragraph.
		run.setParent(null);
	}

	private SdtBlock createSdtBlock(String sdtTitle, String sdtTag, List<Object> sdtContent, WordprocessingMLPackage wordMLPackage) {
		// The tag is created empty and then filled; it is hidden unless debug logging is on, which
		// leaves comment tags visible while debugging.
		SdtBlock sdtBlock = docxBuilder.createStructuredDocumentTag(Collections.<Object>emptyList(), sdtTitle, sdtTag, true);
		sdtBlock.getSdtContent().getContent().addAll(sdtContent);
		if (!logger.isDebugEnabled()) {
			docxBuilder.setSdtBlockHidden(sdtBlock);
		}
		return sdtBlock;
	}

	// alternate chunk gobbledy gook

	private CTAltChunk createAltChunk(String chunkName, String content, JaxbXmlPart part) throws InvalidFormatException {
		// Content is always stored as MHT; the part name is the chunk name with a leading slash
		// and the type's extension.
		AltChunkType altChunkType = AltChunkType.Mht;
		AlternativeFormatInputPart afiPart = new AlternativeFormatInputPart(altChunkType);
		String chunkPath = "/" + chunkName + "." + altChunkType.getExtension();
		afiPart.setPartName(new PartName(chunkPath));
		afiPart.setBinaryData(content.getBytes());
		// The relationship lives on the part that will contain the w:altChunk (main document or
		// comments part), so the chunk's id resolves within that part.
		Relationship altChunkRel = part.addTargetPart(afiPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
		afiPart.registerInContentTypeManager();

		CTAltChunk ac = Context.getWmlObjectFactory().createCTAltChunk();
		// The relationship id links the w:altChunk element to the binary part.
		ac.setId(altChunkRel.getId());
		return ac;
	}

	private P.Hyperlink createExternalHyperlink(MainDocumentPart mdp, String url, String displaytext) {
		try {
			// Assume url is a real url; add it to the relationships part
			// of the containing part
			ObjectFactory factory = new org.docx4j.relationships.ObjectFactory();
			Relationship rel = factory.createRelationship();
			rel.setType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink");
			rel.setTarget(url);
			rel.setTargetMode("External");

			// The relationship id is read after this registration and written into the r:id
			// attribute below.
			mdp.getRelationshipsPart().addRelationship(rel);

			// Create the w:hyperlink
			String hpl = "<w:hyperlink r:id=\"" + rel.getId()
					+
					"\" xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" ><w:r><w:rPr><w:rStyle w:val=\""
					+ HYPERLINK_STYLE_ID + "\" /><w:color w:val=\"0000ff\"/><w:sz w:val=\"22\"/><w:u w:val=\"single\"/></w:rPr><w:t>" + escapeXml(displaytext) + "</w:t></w:r></w:hyperlink>";

			// Any failure in building or parsing is logged and yields null instead of an
			// exception.
			P.Hyperlink hyperlink = (P.Hyperlink) org.docx4j.XmlUtils.unmarshalString(hpl);

			return hyperlink;
		} catch (Exception e) {
			logger.error("Could not create hyperlink with text \"{}\" and url \"{}\".", displaytext, url);
			logger.error("Error", e);
		}

		return null;
	}

	private P.Hyperlink createHyperlinkToBookmark(String bookmarkName, String displaytext) {
		try {
			// w:anchor names a bookmark inside the document, so unlike the external case no
			// relationship is added.
			String hpl = "<w:hyperlink w:anchor=\"" + bookmarkName + "\"" +
					" " +
					"xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" w:history=\"1\" ><w:r><w:rPr><w:rStyle w:val=\""
					+ HYPERLINK_STYLE_ID + "\" /></w:rPr><w:t>" + escapeXml(displaytext) + "</w:t></w:r></w:hyperlink>";

			P.Hyperlink hyperlink = (P.Hyperlink) org.docx4j.XmlUtils.unmarshalString(hpl);

			return hyperlink;
		} catch (Exception e) {
			logger.error("Could not create hyperlink with text \"{}\" onto bookmark \"{}\".", displaytext, bookmarkName);
			logger.error("Error", e);
		}

		return null;
	}

	// escapes text so that it can be embedded in XML element content
	private String escapeXml(String text) {
		// Null input is returned unchanged.
		if (text == null) {
			return null;
		}
		// The ampersand is replaced first so the entities made by later replacements are not
		// escaped again; e.g. "a<b & c" becomes "a&lt;b &amp; c".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private Date parseDate(String dateString) {
		// A string that does not match the formatter throws DateTimeParseException, which
		// mergeComments does not catch.
		ZonedDateTime zonedDateTime = ZonedDateTime.parse(dateString, cbRestDateTimeFormatter);
		return Date.from(zonedDateTime.toInstant());
	}

}
