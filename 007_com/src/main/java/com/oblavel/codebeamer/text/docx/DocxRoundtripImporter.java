/*
 * Imports a Word document that was exported for roundtrip editing and maps its content back to the
 * entities it came from. process() first walks the raw body with a change detector to record which
 * entities were found and changed. It then converts the document to wiki markup through DocxToWiki
 * with three extra node visitors: one writes location markers whose callbacks record each entity
 * part's start and end offset in the markup, one keeps a comment handler per interwiki link, and
 * one collects property changes. Finally the ranges are widened to cover text lying between
 * entities. Most query methods read state filled by process().
 */
package com.oblavel.codebeamer.text.docx;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.importexport.RoundtripExportPart;
import com.oblavel.codebeamer.flow.roundtrip.Attacher;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.text.WikiToPlainTextConverter;
import com.oblavel.codebeamer.utils.SafeStopWatch;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;

/**
 * Roundtrip light. Importer of Word documents.
 */
@SuppressWarnings({ "UnusedDeclaration", "UnusedReturnValue" })
public class DocxRoundtripImporter {

	private static final Logger logger = Logger.getLogger(DocxRoundtripImporter.class);

	private WordprocessingMLPackage wordMLPackage;
	private DocxParsingContext docxParsingContext;

	//entities of parts which where modified
	//entityId -> parts
	private Map<String, Set<RoundtripExportPart>> entityPartsChanged;

	/**
	 * Set of interwiki links of entities changed, e.g. "tracker[1,2,3]"
	 */
	private Set<String> entitiesChanged = new LinkedHashSet<String>();

	// Uses an already loaded package as is; nothing is read until process() or a detector query
	// runs.
	public DocxRoundtripImporter(WordprocessingMLPackage wordMLPackage, DocxParsingContext ctx) {
		this.wordMLPackage = wordMLPackage;
		this.docxParsingContext = ctx;
	}

	// The stopwatch exists only for this load call and is not kept; a Docx4JException propagates
	// if the file cannot be loaded.
	public DocxRoundtripImporter(File docxFile, DocxParsingContext ctx) throws Docx4JException {
		SafeStopWatch sw = new SafeStopWatch();
		this.wordMLPackage = DocxToWiki.loadDocxFile(docxFile, sw);
		this.docxParsingContext = ctx;
	}

	// Once process() has created the converter, its detector is reused; before that, every call
	// builds a fresh detector on the package.
	public synchronized RoundtripDocumentDetector getRoundtripDocumentDetector() {
		if (getDocxToWiki() != null) {
			return getDocxToWiki().getRoundtripDocumentDetector();
		}

		return new RoundtripDocumentDetector(wordMLPackage);
	}

	public boolean isUnchangedRoundTrip() {
		return getRoundtripDocumentDetector().isUnchangedRoundTrip();
	}

	public boolean isRoundtripDocument() {
		return getRoundtripDocumentDetector().isRoundtripDocument();
	}

	// Keyed by (part, interwiki link). The LinkedHashMap keeps the order in which markers first
	// fire during conversion, which joinOutsideTextToPreviousEntity relies on to treat consecutive
	// entries as neighbours in the markup.
	private Map<Pair<RoundtripExportPart, String>, Range> entityRanges = new LinkedHashMap<Pair<RoundtripExportPart, String>, Range>();

	private DocxToWiki docxToWiki;
	private String wiki;
	private DocxImages docxImages;

	// Order matters: change detection runs on the untouched package, the visitors must be
	// registered before convert() so their markers end up in the markup, and range joining needs
	// the final markup because it uses its length.
	public void process() {
		walkToDetectChanges();

		docxToWiki = new DocxToWiki(wordMLPackage, docxParsingContext);
		addCallbacks(docxToWiki);
		docxToWiki.convert();
		wiki = docxToWiki.getMarkup();
		docxImages = docxToWiki.getDocxImages();
		joinOutsideTextToPreviousEntity();
	}

	/**
	 * Set of interwiki links of entities found in the document, e.g. "tracker[1..2,3]"
	 */
	private Set<String> entitiesFound = new LinkedHashSet<String>(0);

	public Set<String> getEntitiesChanged() {
		return entitiesChanged;
	}

	public Set<String> getEntitiesFound() {
		return entitiesFound;
	}

	public Map<String, Set<RoundtripExportPart>> getEntityPartsChanged() {
		return entityPartsChanged;
	}

	// Replaces the initial empty collections with the detector's results.
	private void walkToDetectChanges() {
		ChangeDetectorNodeVisitor changeDetector = new ChangeDetectorNodeVisitor();
		Traversals.walkBody(wordMLPackage, changeDetector);

		entitiesChanged = changeDetector.getEntitiesChanged();
		entityPartsChanged = changeDetector.getEntityPartsChanged();
		entitiesFound = changeDetector.getEntitiesFound();
	}

	protected void addCallbacks(final DocxToWiki docxToWiki) {
		//1. for text location finding
		docxToWiki.addNodeVisitor(new AbstractEntityFindingNodeVisitor<Void>() {

			@Override
			protected void onEntityPartStart(Pair<RoundtripExportPart, String> part, Traversals traversals) {
				onEntityPartChange(part, true, traversals);
			}

			@Override
			protected void onEntityPartEnd(Pair<RoundtripExportPart, String> part, Traversals traversals) {
				onEntityPartChange(part, false, traversals);
			}

			// Each start or end event writes a marker string into the converter's output; the
			// callback later reports that marker's position in the finished markup.
			protected void onEntityPartChange(final Pair<RoundtripExportPart, String> partAndInterwikiLink, final boolean enter, Traversals traversals) {
				if (logger.isDebugEnabled()) {
					logger.debug("Part of document found referencing an entity: " +  partAndInterwikiLink);
				}

				LocationMarkers.MarkerCallback markerCallback = new LocationMarkers.MarkerCallback() {

					@Override
					public void markerFound(Integer position, StringBuffer buf, String note) {

						Range range = entityRanges.get(partAndInterwikiLink);
						if (range == null) {
							range = new Range();
							entityRanges.put(partAndInterwikiLink, range);
						}

						if (enter) {
							// Start is taken only from the first entry event, while end is
							// overwritten on every exit, so a part seen twice spans both
							// occurrences: entering at 10, leaving at 40, re-entering at 55 and
							// leaving at 80 gives 10..80.
							if (range.start == null) {
								range.start = position;
							}
						} else {
							range.end = position;
						}

						if (logger.isDebugEnabled() && range.isComplete()) {
							logger.debug("Location of entity/part is:" + range);
						}
					}
				};

				// Description such as "Start:<part>:<link>" passed along with the marker.
				String markerDescription = (enter ? "Start" : "End") + ":" + partAndInterwikiLink.getLeft() + ":" + partAndInterwikiLink.getRight();
				String marker = docxToWiki.getNodeVisitor().getLocationMarkers().createMarker(markerCallback, markerDescription);

				docxToWiki.getNodeVisitor().getWriter().append(marker);
			}

		});

		//2. looks for comments
		docxToWiki.addNodeVisitor(new AbstractEntityFindingNodeVisitor<Void>() {

			@Override
			protected void onEntityPartStart(Pair<RoundtripExportPart, String> part, Traversals traversals) {
				onEntityPartChange(part, true, traversals);
			}

			@Override
			protected void onEntityPartEnd(Pair<RoundtripExportPart, String> part, Traversals traversals) {
				onEntityPartChange(part, false, traversals);
			}

			protected void onEntityPartChange(final Pair<RoundtripExportPart, String> partAndInterwikiLink, final boolean enter, Traversals traversals) {
				// Events without an interwiki link are ignored by the comment tracking.
				String interwikiLink = partAndInterwikiLink == null ? null : partAndInterwikiLink.getRight();
				if (interwikiLink == null) {
					return;
				}

				CommentsHandler commentsHandler = docxToWiki.getNodeVisitor().createNewCommentHandler();
				// Only on entry is the new handler stored; it absorbs comments already collected
				// for the same link, so repeated parts of one entity accumulate into one handler.
				if (enter) {
					CommentsHandler existingComments = commentsFoundForEntities.get(interwikiLink);
					commentsHandler.mergeComments(existingComments);
					commentsFoundForEntities.put(interwikiLink, commentsHandler);
				}
			}
		});

		//3. search for properties change
		docxToWiki.addNodeVisitor(propertyChangesCollector);
	}

	public String getWiki() {
		return wiki;
	}

	/**
	 * Entity and its only {@link com.oblavel.codebeamer.controller.importexport.RoundtripExportPart}-s. E.g for an other entity, like an item we will have uri:prj.trackerItems[123]#desc -> Name, Description
	 */
	public Map<Pair<RoundtripExportPart, String>, Range> getEntityRanges() {
		return entityRanges;
	}

	// Distinct links in the order their first range was recorded.
	public Set<String> getInterwikiLinks() {
		Set<String> interwikiLinks = new LinkedHashSet<String>();
		for (Pair<RoundtripExportPart, String> part : entityRanges.keySet()) {
			interwikiLinks.add(part.getRight());
		}

		return interwikiLinks;	}

	// Returns null both for an unknown part and for a range missing its start or end; only the
	// latter is logged.
	public Range getEntityRange(RoundtripExportPart part, String interwikiLink) {
		Range range = entityRanges.get(Pair.of(part, interwikiLink));
		if (range == null) {
			return null;
		}

		if (range.start == null || range.end == null) {
			logger.info("Incomplete range information for entity " + interwikiLink + ", probably this is a bug... " + range);
			return null;
		}

		return range;
	}

	// An exact range gives the markup substring. Otherwise, for Name or Description only, the
	// legacy combined part is looked up and split into name and description; any other part, or no
	// legacy part, yields null.
	public Pair<String, Range> getWikiPart(RoundtripExportPart part, String interwikiLink) {
		Range range = getEntityRange(part, interwikiLink);
		if (range != null) {
			String wikiPart = wiki.substring(range.start, range.end);
			return Pair.of(wikiPart, range);
		}

		if (part == RoundtripExportPart.Name || part == RoundtripExportPart.Description) {
			//backward compatibility: we may find the the range from the LegacyNameAndDescription export part: in this case we heuristically split the value to Name and Description
			Pair<String, Range> legacyPart = getWikiPart(RoundtripExportPart.LegacyNameAndDescription, interwikiLink);
			if (legacyPart == null) {
				return null;
			}

			Pair<DescribeableDto, Range> splitOfLegacy = splitWikiPartToDescribable(legacyPart.getLeft(), docxParsingContext.getRequest());
			Range legacyRange = legacyPart.getRight();

			if (splitOfLegacy != null) {
				// Works on a copy so the stored legacy range is not altered.
				range = new Range(legacyRange);
				//return the split part base on the required part
				if (part == RoundtripExportPart.Name) {
					String name = splitOfLegacy.getLeft().getName();
					// The name keeps the legacy start and its range is trimmed to the name's
					// length.
					range.setLength(name.length());

					return Pair.of(name, range);
				} else if (part == RoundtripExportPart.Description) {
					if (splitOfLegacy.getRight() != null) {
						// Shifts the start by the offset at which the name match begins inside the
						// legacy text; the end remains the legacy end.
						range.start += splitOfLegacy.getRight().start;
					}

					String description = splitOfLegacy.getLeft().getDescription();
					return Pair.of(description, range);
				}
			}
		}

		return null;
	}

	/**
	 * Try to extract a name and a description for the entity
	 */
	public Pair<DescribeableDto, Range> getWikiPartAsDescribable(String interwikiLink) {
		// Without a description part a pair of nulls is returned rather than null. The name is
		// optional and defaults to "", and the range returned is the description's.
		Pair<String, Range> descriptionPart = getWikiPart(RoundtripExportPart.Description, interwikiLink);
		if (descriptionPart == null) {
			return Pair.of(null, null);
		}

		String name = "";
		Pair<String, Range> namePart = getWikiPart(RoundtripExportPart.Name, interwikiLink);
		if (namePart != null) {
			HttpServletRequest request = docxParsingContext.getRequest();
			name = cleanupName(namePart.getLeft(), true, request).getLeft();
		}

		DescribeableDto desc = new DescribeableDto();
		desc.setDescriptionFormat("M");
		desc.setDescription(descriptionPart.getLeft());
		desc.setName(name);

		return Pair.of(desc, descriptionPart.getRight());
	}

	/**
	 * We try to guess the name and the description part
	 * Note that in the parentheses we capture, but we not check if there are substring like  /! /e, See {@link com.oblavel.codebeamer.text.plugin.anchor.AnchorPlugin}
	 */
	private static String NAME_REGEXP = "^\\s*(\\!\\d\\s)?\\s*([\\d\\.]+\\s)?(.*)$";
	// Group 1 takes an optional "!" plus digit prefix, group 2 an optional number like "1.2 ",
	// group 3 the rest of the line. MULTILINE lets ^ and $ match at line boundaries, so each find
	// ends at a line end.
	private static Pattern NAME_EXTRACTOR = Pattern.compile(NAME_REGEXP, Pattern.MULTILINE);

	// Returns the first non-blank match with its prefixes removed, plus that match's range in the
	// input; if none is found the input comes back unchanged with a null range. Example: "1.2
	// Intro\nbody" gives "Intro" with range 0..9.
	static Pair<String, Range> cleanupName(String name, boolean wikiToPlainText, HttpServletRequest request) {
		if (logger.isDebugEnabled()) {
			logger.debug("Cleaning up name <" + name + ">");
		}

		Matcher matcher = NAME_EXTRACTOR.matcher(name);
		Range range = null;

		int start = 0;
		// Because (.*) may be empty, blank lines also match; start then moves one past the match
		// so the search always advances. For "" the empty match at 0 sets start to 1, which ends
		// the loop.
		while (start <= name.length() && matcher.find(start)) {
			String match = matcher.group();
			if (StringUtils.trimToNull(match) == null) {
				//skip whitespace - this can be find at the beginning (this means the regexp will find an empty match...)
				start = matcher.start() + 1;
			} else {
				String namePart = StringUtils.trimToEmpty(matcher.group(3));
				range = new Range(matcher.start(), matcher.end());

				//convert the name part (also) from wiki syntax (wiki on the name, comming from the Description part)
				if (wikiToPlainText) {
					// Converted names are cleaned once more with conversion turned off, so
					// recursion goes only one level deep; the range still refers to the original
					// markup.
					String nameWithoutWikiMarkup = WikiToPlainTextConverter.extractTextFromWiki(namePart, request).getLeft();

					//name contains wiki markup so we have to remove it and run through the cleanup RegExp again
					if (!namePart.equals(nameWithoutWikiMarkup)) {

						if (logger.isDebugEnabled()) {
							logger.debug("Converted name from wiki to plain text: <" + nameWithoutWikiMarkup + ">, cleaning up again!");
						}

						namePart = cleanupName(nameWithoutWikiMarkup, false, request).getLeft();
					}
				}

				return Pair.of(namePart, range);
			}
		}

		return Pair.of(name, range);
	}

	// The name is the cleaned first non-blank match and the description is the input with that
	// match cut out. "1.2 Intro\nbody" gives name "Intro", description "\nbody", range 0..9. With
	// no match the name is "" and the description is the whole input.
	public static Pair<DescribeableDto, Range> splitWikiPartToDescribable(String wikiPart, HttpServletRequest request) {
		DescribeableDto desc = new DescribeableDto();
		desc.setDescriptionFormat("M");

		Pair<String, Range> nameExtracted = cleanupName(wikiPart, true, request);

		Range nameRange = nameExtracted.getRight();
		String name = ""; //to initialize properly if no name part is retrieved, like a empty wiki text or just a simple macro
		String description = wikiPart;

		if (nameRange != null) {
			name = nameExtracted.getLeft();

			//remove the name from the description part
			description = StringUtils.overlay(wikiPart, "", nameRange.start, nameRange.end);
		}

		desc.setName(name);
		desc.setDescription(description);

		return Pair.of(desc, nameRange);
	}

	/**
	 * All images state data
	 */
	public DocxImages getImages() {
		return docxImages;
	}

	// Registered as a visitor in addCallbacks; getPropertiesChanged reads its results.
	private PropertyChangesCollector propertyChangesCollector = new PropertyChangesCollector();

	// Filled during conversion, keyed by interwiki link.
	private Map<String, CommentsHandler> commentsFoundForEntities = new HashMap<String, CommentsHandler>();
	private CommentLoader commentLoader;

	/**
	 * Set of interwiki links having new comments, i.e. interwiki link (without the revision)
	 */
	public Set<String> getEntitiesWithNewComments() {
		// Only links that received a range in entityRanges are checked.
		Set<String> result = new HashSet<String>();
		for (String interWikiLink : getInterwikiLinks()) {
			if (hasNewComments(interWikiLink)) {
				result.add(interWikiLink);
			}
		}

		return result;
	}

	public boolean hasNewComments(String interWikiLink) {
		return !getNewCommentsOn(interWikiLink).isEmpty();
	}

	// Created lazily once. The override treats a comment whose content references any roundtrip
	// entity as old and returns null for it; other comments are converted normally.
	private synchronized CommentLoader getCommentLoader() {
		if (commentLoader != null) {
			return commentLoader;
		}

		commentLoader = new CommentLoader(wordMLPackage, docxParsingContext) {

			@Override
			//skip old comments, which reference entities of the document
			protected DocxToWiki convertCommentDocxObjects(BigInteger commentId, List<Object> docxObjects, Part commentPart) {
				ChangeDetectorNodeVisitor changeDetector = new ChangeDetectorNodeVisitor();
				new Traversals(new Traversals.TraversalsContext(wordMLPackage)).walkCollection(docxObjects, changeDetector);
				if (!changeDetector.getEntitiesFound().isEmpty()) {
					logger.info("The comment " + commentId + " seems an old comment because it references " + changeDetector.getEntitiesFound());
					return null;
				}

				return super.convertCommentDocxObjects(commentId, docxObjects, commentPart);
			}
		};

		return commentLoader;
	}

	/**
	 * Only comments which are not related to the entity itself, the title or description.
	 * Plugin source comments are also excluded
	 */
	List<Comment> getNewCommentsOn(String interWikiLink) {
		// Links without a handler yield an empty list, and plugin source comments are filtered out
		// of the rest.
		CommentsHandler commentsHandler = commentsFoundForEntities.get(interWikiLink);
		if (commentsHandler == null) {
			return Collections.EMPTY_LIST;
		}

		List<Comment> comments = commentsHandler.getComments(getCommentLoader());

		comments = Lists.newArrayList(Iterables.filter(comments, new Predicate<Comment>() {

			@Override
			public boolean apply(Comment input) {
				return !PluginSourceComment.isPluginSourceComment(input);
			}
		}));

		return comments;
	}

	// Temporary artifact ids, counting up from 100000 across all calls on this importer.
	private volatile int idgen = 100000;

	// Keeps comment order, mapping each new artifact to the comment written into it.
	public LinkedHashMap<ArtifactDto, Comment> prepareCommentArtifactsForEntity(String interWikiLink, UserDto user) {
		LinkedHashMap<ArtifactDto, Comment> result = new LinkedHashMap<ArtifactDto, Comment>();

		List<Comment> comments = getNewCommentsOn(interWikiLink);
		for (Comment comment : comments) {
			ArtifactDto art = new ArtifactDto();
			art.setId(idgen++);

			comment.writeToArtifact(art, user);

			result.put(art, comment);
		}

		return result;
	}

	// Requires process() to have run, since docxToWiki is assigned there.
	public List<Integer> getTrackChangePositions() {
		return docxToWiki.getTrackChangePositions();
	}

	public DocxToWiki getDocxToWiki() {
		return docxToWiki;
	}

	//check if our possibly incomplete range overlaps with some corner elements which will be extended till parsing hte markdown
	private void extendRange(Pair<RoundtripExportPart, String> part, Range range, int newEnd, String endDescription) {
		if (range.end == null || range.end < newEnd) {
			logger.info("Extending range of <" + part + "> to contain text until <" + endDescription + ">, old end:" + range.end + ", new end:" + newEnd);
			range.end = newEnd;
		}
	}

	// Stretches each range up to one before the next range's start and the last range up to the
	// markup length. Ranges A 10..40 and B 55..80 in markup of length 120 become A 10..54 and B
	// 55..120.
	private void joinOutsideTextToPreviousEntity() {
		Map.Entry<Pair<RoundtripExportPart, String>, Range> previous = null;

		for (Map.Entry<Pair<RoundtripExportPart, String>, Range> partsAndRanges : entityRanges.entrySet()) {
			if (previous != null) {
				//check if we have some corner elements which will be extended till parsing the markup
				Range previousRange = previous.getValue();
				Range currentRange = partsAndRanges.getValue();
				extendRange(previous.getKey(), previousRange, currentRange.start - 1, "entity " + partsAndRanges.getKey());
			}

			previous = partsAndRanges;
		}

		if (previous != null) {
			//check if we have some corner elements which will be extended till parsing the markup
			extendRange(previous.getKey(), previous.getValue(), wiki.length(), "end of document");
		}
	}

	public Map<String, String> getPropertiesChanged(String interwikiLink) {
		Map<String, String> props = propertyChangesCollector.getChangedPropertiesForEntities().get(interwikiLink);
		// An empty map instead of null when nothing changed for the link.
		return props == null ? Collections.<String, String>emptyMap() : props;
	}

	public List<AttachmentReferences.AttachmentReference> getAttachmentReferencesByRange(Range range, String newWiki) {
		// Incomplete ranges yield an empty list with a warning; otherwise the converter's
		// attachment references inside the range are returned.
		if (!Range.isComplete(range)) {
			logger.warn("The range is invalid, can not determine referenced images for <" + newWiki + ">. Range:" + range);
			return Collections.emptyList();
		}

		AttachmentReferences attachmentReferences = docxToWiki.getAttachmentReferences();

		return attachmentReferences.getReferencesInRange(range);
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	public static Pair<String, List<DocxImages.Image>> rewriteAlreadyAttachedImagesAndFindReferencedImages(
			UserDto user,
			String newWiki,
			String originalWiki,
			CodeBeamerWikiContext contextInfo,
			Attacher attacher,
			List<AttachmentReferences.AttachmentReference> attachmentReferences) throws IOException {

		// Delegates unchanged to RewriteAlreadyAttachedImages.
		return RewriteAlreadyAttachedImages.rewriteAlreadyAttachedImagesAndFindReferencedImages(
				user, newWiki, originalWiki, contextInfo, attacher, attachmentReferences);
	}
}
