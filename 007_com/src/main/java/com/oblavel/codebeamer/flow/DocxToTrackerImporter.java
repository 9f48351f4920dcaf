/*
 * Imports a Word .docx file as tracker items. importFromWord parses the file into a tree of wiki
 * elements and walks it depth-first, creating one tracker item per element in the tracker that a
 * subclass picks. It then attaches each Word comment to the most specific created item whose text
 * range overlaps the comment's range. Per-import state lives in instance fields: the submit time,
 * the shared ActionData, the outline-style choice and the merge and category maps. Callers set
 * these through the setters before importing.
 */
package com.oblavel.codebeamer.flow;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache.Option;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.text.docx.Comment;
import com.oblavel.codebeamer.text.docx.DocxAnalyzer;
import com.oblavel.codebeamer.text.docx.DocxAnalyzerResults;
import com.oblavel.codebeamer.text.docx.DocxImages;
import com.oblavel.codebeamer.text.docx.DocxParsingContext;
import com.oblavel.codebeamer.text.docx.DocxToWiki;
import com.oblavel.codebeamer.wiki.document.ExtendedElement;
import com.oblavel.codebeamer.wiki.document.ExtendedElementAttachment;
import com.oblavel.codebeamer.wiki.document.ExtendedWikiDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses must supply getTrackerForElement and may override the before/after creation hooks;
 * the instance fields hold the state of a single import run.
 */
public abstract class DocxToTrackerImporter {

	private static final Logger logger = Logger.getLogger(DocxToTrackerImporter.class);
	/**
	 * May be null; the constructor then skips autowiring, keeps the given user and leaves
	 * actionData null.
	 */
	private HttpServletRequest request;
	@Autowired
	private TrackerItemManager trackerItemManager;
	private UserDto user;
	private Date now;
	/**
	 * One ActionData is shared by every item creation; initTrackerItemDto replaces its data with
	 * the current element's attachments just before that item is created.
	 */
	private ActionData actionData;
	private DocxAnalyzerResults docxAnalyzeResult;
	private boolean makeParagraphsToHeading1 = false;
	/**
	 * Null means "not decided yet": parseWordDocument then derives defaults from an analysis of
	 * the file.
	 */
	private List<String> outlineStyles = null;
	/**
	 * Keys are generated ids of elements whose name and markup are merged into the element whose
	 * generated id is the value; the keyed elements get no item of their own.
	 */
	private Map<Integer, Integer> attachToParent;
	/**
	 * Rebuilt from attachToParent by setAttachToParentByParentId and read by initTrackerItemDto.
	 */
	private Map<Integer, Set<Integer>> attachToParentByParentId;
	private Map<Integer, TrackerChoiceOptionDto> categoryOptionMap;
	private Map<Integer, Integer> importAsCategory;
	/**
	 * Placeholder used when a summary or description is empty.
	 */
	protected static final String EMPTY = "--";

	/**
	 * With a request, autowires trackerItemManager, falls back to the request's current user when
	 * none is given, and builds the shared ActionData from the request.
	 */
	public DocxToTrackerImporter(UserDto user, final HttpServletRequest request) {
		this.request = request;
		if (request != null) {
			ControllerUtils.autoWire(this, request);
			if (user == null) {
				user = ControllerUtils.getCurrentUser(request);
			}
			this.actionData = new ActionData<>(request);
		}
		this.user = user;
	}

	public boolean isMakeParagraphsToHeading1() {
		return makeParagraphsToHeading1;
	}

	public void setMakeParagraphsToHeading1(final boolean makeParagraphsToHeading1) {
		this.makeParagraphsToHeading1 = makeParagraphsToHeading1;
	}

	public List<String> getOutlineStyles() {
		return outlineStyles;
	}

	public void setOutlineStyles(final List<String> outlineStyles) {
		this.outlineStyles = outlineStyles;
	}

	public DocxAnalyzerResults getDocxAnalyzeResult() {
		return docxAnalyzeResult;
	}

	public void setDocxAnalyzeResult(final DocxAnalyzerResults docxAnalyzeResult) {
		this.docxAnalyzeResult = docxAnalyzeResult;
	}

	/**
	 * Map&lt;elementIdToAttach, elementIdToAttachTo&gt;
	 */
	public Map<Integer, Integer> getAttachToParent() {
		return attachToParent;
	}

	public void setAttachToParent(Map<Integer, Integer> attachToParent) {
		this.attachToParent = attachToParent;
	}

	public Map<Integer, TrackerChoiceOptionDto> getCategoryOptionMap() {
		return categoryOptionMap;
	}

	public void setCategoryOptionMap(Map<Integer, TrackerChoiceOptionDto> categoryOptionMap) {
		this.categoryOptionMap = categoryOptionMap;
	}

	/**
	 * Map&lt;ExtendedElement id, categoryOption id&gt;
	 */
	public Map<Integer, Integer> getImportAsCategory() {
		return importAsCategory;
	}

	public void setImportAsCategory(Map<Integer, Integer> importAsCategory) {
		this.importAsCategory = importAsCategory;
	}

	/**
	 * Builds a DocxAnalyzer over the stream and returns its results.
	 */
	public static DocxAnalyzerResults analyzeWordDocument(InputStream document, DocxParsingContext docxParsingContext) throws Docx4JException {
		DocxAnalyzer analyzer = new DocxAnalyzer(document, docxParsingContext);
		return analyzer.getResults();
	}

	/**
	 * Picks the styles treated as outline levels, in this order of preference: used outline
	 * styles, then used list styles, then all used styles. Paragraphs are turned into heading 1
	 * only when even the set of all used styles is empty. For example, with no outline styles and
	 * list styles [A, B], outlineStyles becomes [A, B] and the flag stays false.
	 */
	private void buildOutlineStylesDefaults(File file) throws Docx4JException {
		if (docxAnalyzeResult == null) {
			try {
				// The file is analyzed only when no result was set earlier through
				// setDocxAnalyzeResult; an IOException is rethrown as Docx4JException so callers
				// handle a single type.
				docxAnalyzeResult = analyzeWordDocument(new FileInputStream(file), new DocxParsingContext(request));
				docxAnalyzeResult.setInput(file);
			} catch (IOException ex) {
				throw new Docx4JException(ex.getMessage(), ex);
			}
		}

		makeParagraphsToHeading1 = false;
		outlineStyles = new ArrayList<>();

		Collection<PropertyValue> usedOutlineStyles = docxAnalyzeResult.getUsedOutlineStyles();
		Collection<PropertyValue> usedListStyles = docxAnalyzeResult.getUsedListStyles();
		Collection<PropertyValue> usedStyles = docxAnalyzeResult.getUsedStyles();

		Collection<PropertyValue> styles = usedOutlineStyles.isEmpty() ? usedListStyles : usedOutlineStyles;
		if (CollectionUtils.isNotEmpty(styles)) {
			for (PropertyValue pv: styles) {
				outlineStyles.add((String)pv.getValue());
			}
		} else {
			for (PropertyValue pv: usedStyles) {
				outlineStyles.add((String)pv.getValue());
			}
			makeParagraphsToHeading1 = outlineStyles.isEmpty();
		}
	}

	/**
	 * Converts the file to wiki markup, using the outline style settings held by this instance.
	 * Conversion errors do not abort; they only add a global warning.
	 */
	public DocxToWiki parseWordDocument(final File file, DocxParsingContext ctx) throws Docx4JException, IOException {
		if (outlineStyles == null) {
			buildOutlineStylesDefaults(file);
		}
		DocxToWiki docx = new DocxToWiki(file, ctx);

		// Custom handling of outline levels
		docx.setMakeParagraphsToHeading1(makeParagraphsToHeading1);
		// When paragraphs become heading 1, the outline style list is not passed to the converter.
		if (!makeParagraphsToHeading1) {
			docx.setOutlineStyles(outlineStyles);
		}

		docx.convert();
		if (docx.isHasErrors()) {
			GlobalMessages.getInstance(request).warn("issue.import.traversal.error");
		}
		SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);

		String unsupportedImageFormatMessage = messageResolver.getMessage("wiki.import.unsupported.image.format");
		docx.setUnsupportedImageFormatMessage(unsupportedImageFormatMessage);

		return docx;
	}

	public Collection<TrackerItemDto> importFromWord(final File file, DocxParsingContext docxParsingContext, DocxAnalyzerResults wordImportResult) throws Docx4JException, IOException, IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		// Set once, so every item created in this import gets the same submitted time.
		this.now = new Date();

		DocxToWiki docxToWiki = parseWordDocument(file, docxParsingContext);

		ExtendedWikiDocument docx = new ExtendedWikiDocument(docxToWiki, request, wordImportResult);

		// Filled by createRequirement and read by addComments, so comments can only be placed
		// after all items exist.
		Map<ExtendedElement, TrackerItemDto> elementToIssueMap = new HashMap<>();
		
		// create issues
		List<TrackerItemDto> issuesCreated =createRequirement(docxToWiki, docx.getAllElements(), docx.getElements(), null, elementToIssueMap);
		
		// add comments
		addComments(docxToWiki, elementToIssueMap);
		
		return issuesCreated;
	}

	/**
	 * While comments are added, the entity cache for tracker items uses DontUpdateSuspectedLinks;
	 * the finally block restores the previous options even if adding fails.
	 */
	private void addComments(DocxToWiki docxToWiki, Map<ExtendedElement, TrackerItemDto> elementToIssueMap) {
		EntityCache entityCache = EntityCache.getInstance();
		EnumSet<Option> originalOptions = entityCache.setOptions(
			EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(Option.DontUpdateSuspectedLinks), true);
		try {
			List<Comment> comments = docxToWiki.getComments();
			for (Comment comment: comments) {
				ExtendedElement element = findElementFor(comment, elementToIssueMap);
				// Comments that overlap no created item are logged and skipped rather than failing
				// the import.
				if (element == null) {
					logger.info("Comment is not added, because the appropriate issue/element is not found for that:" + comment);
					continue;
				}
	
				TrackerItemDto issue = elementToIssueMap.get(element);
				addComment(issue, comment);
			}
		} finally {
			entityCache.setOptions(EntityCache.TRACKER_ITEM_TYPE, originalOptions);
		}
	}

	/**
	 * Fills a new artifact from the Word comment on behalf of the import user, then delegates to
	 * the static overload.
	 */
	private void addComment(TrackerItemDto issue, Comment comment) {
		ArtifactDto newComment = new ArtifactDto();
		comment.writeToArtifact(newComment, user);
		addComment(user, issue, newComment, comment, request, this.trackerItemManager);
	}

	/**
	 * Adds a comment to the issue
	 */
	public static void addComment(UserDto user, TrackerItemDto issue, ArtifactDto newComment,
			Comment comment, HttpServletRequest request, TrackerItemManager trackerItemManager) {
		// The comment artifact is sent together with one attachment per image in a single
		// addAttachments call. Any exception is logged and swallowed, so one bad comment does not
		// stop the rest.
		try {
			newComment.setTypeId(15);
			newComment.setProject(issue.getProject());
			newComment.setOwner(user);
			
			List<ArtifactPlusContent> arts = new ArrayList<>();
			// The comment itself goes first and has no binary content; each image follows as a
			// named attachment built from its file.
			arts.add(new ArtifactPlusContent(newComment, null));
			if (comment.getDocxImages() != null) {
				for (DocxImages.Image image: comment.getDocxImages().getImages()) {
					ArtifactDto art = new ArtifactDto();
					art.setName(image.getName());
					ArtifactPlusContent imageAttachment = new ArtifactPlusContent(art, 
						BinaryStreamDtoHelper.createFromFile(image.getImageFile(), false, null));
					arts.add(imageAttachment);
				}
			}
			ActionData actionData = new ActionData(request);
			trackerItemManager.addAttachments(user, issue.getId(), arts, null, actionData);
			// Temporary image files are deleted only after addAttachments returns; if it throws,
			// deletion is skipped.
			if (comment.getDocxImages() != null) {
				comment.getDocxImages().deleteImageFiles();
			}
		} catch (Exception ex) {
			logger.warn("Failed to add comment to issue:" + issue + ", comment: " + newComment, ex);
		}
	}

	/**
	 * Returns null when the comment has no start; a missing end makes the comment a single point
	 * at its start. An element whose bounds or item is null never matches. A later overlapping
	 * element replaces the current choice only if it is a child of it. Example: a comment at
	 * [10,12] with a section [0,50] and its subsection [8,20] yields the subsection, whichever is
	 * visited first.
	 */
	private ExtendedElement findElementFor(Comment comment,
		Map<ExtendedElement, TrackerItemDto> elementToIssueMap) {
		ExtendedElement mostSpecificElement = null;
		if (comment.getStart() != null) {
			Integer end = comment.getEnd() != null ? comment.getEnd() : comment.getStart();
			int [] commentBounds = new int[] {comment.getStart(), end} ;
			
			for (Entry<ExtendedElement, TrackerItemDto> entry : elementToIssueMap.entrySet()) {
				ExtendedElement ee = entry.getKey();
				TrackerItemDto issue = entry.getValue();
				
				if (ee.getBounds() != null && issue != null) {
					if (isOverlap(commentBounds, ee.getBounds())) {
						if (mostSpecificElement == null) {
							mostSpecificElement = ee;
						} else {
							if (ee.isChildOf(mostSpecificElement)) {
								mostSpecificElement = ee;
							}
						}
					}
				}
			}
		}
		return mostSpecificElement;
	}
	
	/**
	 * Bounds are inclusive pairs {start, end}: [5,10] and [10,20] overlap because max start 10 <=
	 * min end 10, but [5,9] and [10,20] do not.
	 */
	private boolean isOverlap(int[] commentBounds, int[] elementBounds) {
		if (elementBounds == null) {
			return false;
		}
		
		int startMax = Math.max(commentBounds[0], elementBounds[0]);
	    int endMin = Math.min(commentBounds[1], elementBounds[1]);
		return startMax <= endMin;
	}

	/**
	 * Returns the tracker to which tracker items corresponding to this ExtendedElement will be added
	 */
	protected abstract TrackerDto getTrackerForElement(ExtendedElement element);

	/**
	 * This method can be used to overwrite some fields of the tracker item before it is created
	 */
	protected void beforeCreateTrackerItemDto(TrackerItemDto imported, TrackerItemDto parent) {
	}

	/**
	 * This method can be used to do some post creation actions
	 */
	protected void afterCreateTrackerItemDto(TrackerItemDto imported, TrackerItemDto parent) {
	}

	/**
	 * Depth-first and pre-order: each item is created before its children, so they can reference
	 * it as parent. When an element gets no tracker or no item, its children are still processed
	 * and attach to the nearest created ancestor, or to the given parent.
	 */
	private List<TrackerItemDto> createRequirement(DocxToWiki docxToWiki, Collection<ExtendedElement> allElements, Collection<ExtendedElement> elements, TrackerItemDto parent, Map<ExtendedElement, TrackerItemDto> elementToIssueMap) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		List<TrackerItemDto> issuesCreated = new ArrayList<>();

		// Runs on every call, including the recursive ones, so the derived map always reflects the
		// current attachToParent.
		setAttachToParentByParentId();
		for (ExtendedElement element : elements) {
			TrackerDto tracker = getTrackerForElement(element);
			TrackerItemDto imported = null;

			if (tracker != null) {
				imported = initTrackerItemDto(tracker, element, parent, allElements);
				if (imported != null) {
					beforeCreateTrackerItemDto(imported, parent);
					// Creation reads the attachments that initTrackerItemDto just placed on the
					// shared actionData, so these two calls must stay adjacent.
					trackerItemManager.create(user, imported, actionData);
					afterCreateTrackerItemDto(imported, parent);
					
					issuesCreated.add(imported);
					
					elementToIssueMap.put(element, imported);
				}
			}
			
			List<TrackerItemDto> childrenCreated = createRequirement(docxToWiki, allElements, element.getChildren(), imported == null ? parent : imported, elementToIssueMap);
			issuesCreated.addAll(childrenCreated);
		}

		return issuesCreated;
	}

	/**
	 * This method converts attachToParent map structure from (elementIdToAttach, elementIdToAttachTo)
	 * to (elementIdToAttachTo, Set<elementIdToAttach>). To accept just one entry with n values instead n entries.
	 */
	private void setAttachToParentByParentId() {
		// Inverts the map, for example {3->1, 4->1, 5->2} becomes {1:{3,4}, 2:{5}}; a null
		// attachToParent yields an empty map.
		Map<Integer, Set<Integer>> result = new HashMap<>();

		if (attachToParent != null) {
			for (Entry<Integer, Integer> entry : attachToParent.entrySet()) {
				Integer elementId = entry.getKey();
				Integer parentId = entry.getValue();
				
				if (result.containsKey(parentId)) {
					Set<Integer> elements = result.get(parentId);
					elements.add(elementId);
					result.put(parentId, elements);
				} else {
					Set<Integer> elements = new HashSet<>();
					elements.add(elementId);
					result.put(parentId, elements);
				}
			}
		}
		attachToParentByParentId = result;
	}
	
	/**
	 * Returns null for elements merged into another element and for those with neither name nor
	 * markup after trimming; otherwise builds an uncreated item and stages its attachments.
	 */
	private TrackerItemDto initTrackerItemDto(TrackerDto tracker, ExtendedElement element, TrackerItemDto parent, Collection<ExtendedElement> elements) throws IllegalArgumentException {
		if (attachToParent != null && attachToParent.containsKey(element.getGeneratedId())) {
			// this element is about to be attached to other element
			return null;
		}

		String summary = StringUtils.trimToNull(element.getName());
		String description = StringUtils.trimToNull(element.getMarkup());

		// Each element merged into this one appends its trimmed name after ", " and its markup
		// after a wiki line break. For example, summary "Intro" plus merged "Scope" gives "Intro,
		// Scope". Merged ids are looked up in the full element list, not only among siblings.
		if (attachToParentByParentId != null && !attachToParentByParentId.isEmpty() && attachToParentByParentId.keySet().contains(element.getGeneratedId())) {
			Set<Integer> elementsToAttach = attachToParentByParentId.get(element.getGeneratedId());

			for (Integer elementIdToAttach : elementsToAttach) {
				for (ExtendedElement elementToAttach : elements) {
					if (elementToAttach.getGeneratedId().equals(elementIdToAttach)) {
						summary = summary + ", " + StringUtils.trimToEmpty(elementToAttach.getName());
						description = description + "\\\\" + StringUtils.trimToEmpty(elementToAttach.getMarkup());
					}
				}
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Summary <" + summary + "> Description <" + description + ">");
		}

		// Checked after merging, so merged content can keep an otherwise empty element.
		if (summary == null && description == null) {
			logger.info("Dropping empty entry");

			return null;
		}

		// Check if there is a category option associated to this element
		TrackerChoiceOptionDto categoryOption = null;

		if (importAsCategory != null && !importAsCategory.isEmpty()) {
			Integer categoryOptionId = importAsCategory.get(element.getGeneratedId());

			// When importAsCategory maps this element, categoryOptionMap must have been set,
			// because it is dereferenced here.
			if (categoryOptionId != null) {
				categoryOption = categoryOptionMap.get(categoryOptionId);
			}
		}

		TrackerItemDto trackerItem = new TrackerItemDto();
		trackerItem.setParent(parent);
		trackerItem.setTracker(tracker);
		trackerItem.setSubmittedAt(now);

		// A missing summary or description is replaced by the EMPTY placeholder, so an item with
		// only one of the two is still created.
		trackerItem.setName(StringUtils.defaultString(summary, EMPTY));
		trackerItem.setDescription(StringUtils.defaultString(description, EMPTY));
		trackerItem.setDescriptionFormat("W");

		if (categoryOption != null) {
			trackerItem.setCategories(Collections.singletonList(categoryOption));
		}

		Collection<ExtendedElementAttachment> attachments = element.getAttachments();
		// Each attachment's bytes are copied into a BinaryStreamDto named after the element
		// attachment.
		List<BinaryStreamDto> atts = new ArrayList<>(attachments.size());
		for (ExtendedElementAttachment bis : attachments) {
			BinaryStreamDto att = BinaryStreamDtoHelper.createFromBytes(bis.getData());
			att.setFileName(bis.getName());
			atts.add(att);
		}

		// Replaces whatever the previous element staged, so each created item receives only its
		// own attachments.
		actionData.setData(atts);

		return trackerItem;
	}
}
