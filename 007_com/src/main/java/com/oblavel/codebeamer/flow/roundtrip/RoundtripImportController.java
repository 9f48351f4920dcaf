/*
 * Imports edits from a Word document that was exported for roundtrip editing, in two steps.
 * prepareImportChanges parses the file with DocxRoundtripImporter, resolves each changed interwiki
 * link to its entity and builds one RoundTripChange per entity: name and description diffs,
 * changed properties and new comments, each with editability flags. It then checks that the first
 * changed tracker item comes from the target tracker and stores the change list on the form for
 * preview. saveImportFromWordRoundTrip later reads that list and the user's selections from the
 * same form, and applies them inside one transaction that is rolled back entirely if any single
 * change fails. The prepare step must therefore run on the form before the save step.
 */
package com.oblavel.codebeamer.flow.roundtrip;

import com.google.common.collect.Sets;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.importexport.ChoicesProvider;
import com.oblavel.codebeamer.controller.importexport.RoundtripExportPart;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.flow.DocxToTrackerImporter;
import com.oblavel.codebeamer.flow.form.ImportIssueForm;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEditingContext;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemEditingContextSupport;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.text.docx.AttachmentReferences;
import com.oblavel.codebeamer.text.docx.Comment;
import com.oblavel.codebeamer.text.docx.DocxAnalyzerResults;
import com.oblavel.codebeamer.text.docx.DocxImages;
import com.oblavel.codebeamer.text.docx.DocxParsingContext;
import com.oblavel.codebeamer.text.docx.DocxRoundtripImporter;
import com.oblavel.codebeamer.text.docx.Range;
import com.oblavel.codebeamer.utils.diff.GoogleDiffMatchPatchRenderer;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.util.HtmlUtils;

/**
 * Roundtrip controller which imports changes from an exported document
 */
public class RoundtripImportController {

	private static final Logger logger = Logger.getLogger(RoundtripImportController.class);

	@Autowired
	protected ApplicationContext applicationContext;

	@Autowired
	protected EntityReferenceResolver entityReferenceResolver;

	@Autowired
	protected WikiMarkupProcessor wikiMarkupProcessor;

	@Autowired
	private TransactionSupport transactionSupport;
	
	@Autowired
	protected TrackerItemManager trackerItemManager;

	/**
	 * Takes the document from the analyzer result already stored on the form; returns false only
	 * when the changes belong to a tracker other than the form's target.
	 */
	public boolean prepareImportChanges(ImportIssueForm form, HttpServletRequest request) throws IOException, Docx4JException {

		DocxAnalyzerResults wordImportResult = form.getWordImportResult();
		File docxFile = wordImportResult.getInput();
		return prepareImportChanges(docxFile, form, request);
	}

	/**
	 * Returns false without touching the form's change list on a tracker mismatch; otherwise
	 * stores the changes and returns true, even when the list is empty.
	 */
	boolean prepareImportChanges(File docxFile, ImportIssueForm form, HttpServletRequest request) throws IOException, Docx4JException {

		UserDto user = ControllerUtils.getCurrentUser(request);

		DocxRoundtripImporter importer = new DocxRoundtripImporter(docxFile, new DocxParsingContext(request, applicationContext, user));
		importer.process();
		GlobalMessages gm = GlobalMessages.getInstance(request);
		// Traversal errors only produce a warning; the import continues with whatever the importer
		// could extract.
		if (importer.getDocxToWiki().isHasErrors()) {
			gm.warn("issue.import.traversal.error");
		}

		// The union also covers entities whose only change is a new comment; a link in both sets
		// is visited once.
		Set<String> entitiesChanged = Sets.union(importer.getEntitiesChanged(), importer.getEntitiesWithNewComments());
		// All links are resolved in one call, giving a map keyed by the same link strings used in
		// the loop below.
		Map<String, ReferenceDto> referencesIndexedByInterwikiLink = entityReferenceResolver.resolveInterwikiLinks(user, entitiesChanged);

		// One renderer is shared by every change; whitespace differences are kept, so pure
		// reformatting still shows up in the diff.
		GoogleDiffMatchPatchRenderer diffRenderer = new GoogleDiffMatchPatchRenderer();
		diffRenderer.setAddCSS(true);
		diffRenderer.setIgnoreWhitespaceDifferences(false);

		// Created with new and then wired from the application context by hand; the same provider
		// serves property diffs and writability for every entity.
		ChoicesProvider choicesProvider = new ChoicesProvider();
		ControllerUtils.autoWire(choicesProvider, applicationContext);
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

		List<RoundTripChange> changes = new ArrayList<>();
		for (String interWikiLink : entitiesChanged) {
			ReferenceDto ref = referencesIndexedByInterwikiLink.get(interWikiLink);
			RoundTripChange<DescribeableDto> change = createRoundTripChange(form, request, user, importer, diffRenderer, choicesProvider, fieldHandler, interWikiLink, ref.getDto());
			// A null or empty change, as when the same unedited document is imported again, is
			// only logged and left out of the list.
			if (change != null && !change.isEmpty()) {
				changes.add(change);
			} else {
				logger.info("Skipping the change that is empty, probably reimportning the same document again? interWikiLink:" + interWikiLink + ", change:" + change);
			}
		}

		// Only the first change's entity decides the check; see the overload below.
		TrackerDto differentTracker = verifyIfTrackerCorrect(request, form, changes);
		if (differentTracker != null) {
			return false;
		}
		
		form.setRoundTripChanges(changes);
		// Counts every entity link found in the document, not only the changed ones.
		form.setNumberOfRoundtripEntities(importer.getInterwikiLinks().size());

		if (CollectionUtils.isEmpty(changes)) {
			gm.warn("errors.import.roundtrip.file.has.no.change");
		}

		return true;
	}

	/**
	 * Returns null when the entity has no content change, no new comment and no changed property.
	 * Otherwise it builds a change whose original is the stored entity if that is a
	 * DescribeableDto, or null when it is not (for example not found or not accessible); comments
	 * and properties are still recorded in that case.
	 */
	private RoundTripChange<DescribeableDto> createRoundTripChange(ImportIssueForm form, HttpServletRequest request, UserDto user, DocxRoundtripImporter importer,
			GoogleDiffMatchPatchRenderer diffRenderer, ChoicesProvider choicesProvider, TrackerItemFieldHandler fieldHandler, String interWikiLink, ReferableDto entity)
			throws IOException {
		boolean changed = importer.getEntitiesChanged().contains(interWikiLink);
		boolean newCommentAdded = importer.hasNewComments(interWikiLink);
		Map<String, String> propertiesChanged = importer.getPropertiesChanged(interWikiLink);
		if (!changed && !newCommentAdded && propertiesChanged.isEmpty()) {
			return null;
		}
		RoundTripChange<DescribeableDto> change = null;
		DescribeableDto original = null;
		if (entity instanceof DescribeableDto) {
			original = (DescribeableDto) entity; // the actual entity, where the change should be saved
			change = new RoundTripChange<>(interWikiLink, original);

			//
			// Check if Name and Description can be set
			//
			if (entity instanceof TrackerItemDto) {
				TrackerItemDto issue = (TrackerItemDto) entity;
				TrackerItemEditingContext editContext = TrackerItemEditingContextSupport.createTrackerItemEditingContext(user, issue, null);

				// Item-level editability is the default for both name and description; when the
				// item is editable, the field-level write permissions narrow each one down.
				// Attaching and commenting follow only the item-level flag.
				boolean issueEditable = fieldHandler.isEditable(issue);
				change.setNameEditable(issueEditable);
				change.setDescriptionEditable(issueEditable);

				if (issueEditable) {
					// field 3 is the name, field 80 the description; access 2 is the write permission
					AccessPermissionDto namePermissions = editContext.getPermissionsOn(Integer.valueOf(3));
					change.setNameEditable(namePermissions != null && namePermissions.hasAccess(2));

					AccessPermissionDto descriptionPermissions = editContext.getPermissionsOn(Integer.valueOf(80));
					change.setDescriptionEditable(descriptionPermissions != null && descriptionPermissions.hasAccess(2));
				}
				change.setCanAttachOrComment(issueEditable);
			}
		} else {
			logger.warn("Ignoring entity, because that is not a DescribeableDto, or not found/accessible for the user. Interwiki-link: <" + interWikiLink + "> entity:<" + entity + ">");
			change = new RoundTripChange<>(interWikiLink, null);
		}

		// Name and description handling runs only for content changes; entities with only comments
		// or properties skip it.
		if (changed) {

			// Make sure the associated images are imported as wiki attachments
			Attacher attacher = Attacher.create(entity, applicationContext);
			// Entities that are not IdentifiableDto get a wiki context with a null owner.
			IdentifiableDto wikiOwner = entity instanceof IdentifiableDto ? (IdentifiableDto) entity : null;
			CodeBeamerWikiContext wikiOwnerContext = new CodeBeamerWikiContext(request, wikiOwner, user);

			// The describable here is built from the document part, not the stored entity; the
			// range locates that part for attachment lookup.
			Pair<DescribeableDto, Range> describableAndRange = importer.getWikiPartAsDescribable(interWikiLink);
			DescribeableDto describable = describableAndRange.getLeft();
			Range range = describableAndRange.getRight();
			if (describable != null) {
				List<AttachmentReferences.AttachmentReference> attachmentReferences = new ArrayList<>(0);
				// Without a range the attachment reference list stays empty, so no references are
				// matched.
				if (range != null) {
					attachmentReferences = importer.getAttachmentReferencesByRange(range, describable.getDescription());
				}

				Set<RoundtripExportPart> partsChanged = importer.getEntityPartsChanged().get(interWikiLink);
				// When Word tracked no change in the Description part, the stored description
				// replaces the document's, so untracked differences do not reach the diff or the
				// save.
				if (partsChanged == null || !partsChanged.contains(RoundtripExportPart.Description)) {
					if (original != null) {
						logger.info("Ignoring changes in description part of <" + interWikiLink + "> because there are no changes reported/tracked by Word");
						describable.setDescription(original.getDescription());
					}
				}
				// The set is handed to the change before it is filled, so the addAll below is
				// visible through the change; only images found in the description are collected
				// into it.
				Collection<DocxImages.Image> referencedImages = new LinkedHashSet<>();
				change.setReferencedImages(referencedImages);

				// import images which were attached already by now, referenced by their filenames inside the name of this description
				Pair<String, List<DocxImages.Image>> namePart = DocxRoundtripImporter.rewriteAlreadyAttachedImagesAndFindReferencedImages(user, describable.getName(),
						original == null ? null : original.getName(), wikiOwnerContext, attacher, attachmentReferences);
				String rewrittenName = namePart.getLeft();
				change.setModifiedName(rewrittenName);
				// A name that is empty after rewriting is locked with a reason key, so a blank
				// name can never be selected for import.
				if (StringUtils.isEmpty(rewrittenName)) {
					change.setNameEditable(false);
					change.setNameNotEditableReason("tracker.issues.exportToWord.roundtrip.export.name.can.not.be.empty");
				}

				// import images which were attached already by now, referenced by their filenames inside the description
				if (describable.getDescription() == null) {
					describable.setDescription("");
				}
				// Rewriting runs only when there is no original or the description really differs
				// from the stored one.
				if (original == null || !describable.getDescription().equals(original.getDescription())) {
					Pair<String, List<DocxImages.Image>> descriptionPart = DocxRoundtripImporter.rewriteAlreadyAttachedImagesAndFindReferencedImages(user, describable.getDescription(), original == null ? null : original.getDescription(), wikiOwnerContext, attacher, attachmentReferences);
					referencedImages.addAll(descriptionPart.getRight());
					String modifiedDescription = descriptionPart.getLeft();
					change.setModifiedDescription(modifiedDescription);
					CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, change.getOriginal(), user);
					modifiedDescription = wikiMarkupProcessor.processBeforePreviewing(request, modifiedDescription, wikiContext); // run macros on it
				}

				// With no original, the diff is against an empty string, so the whole text shows
				// as inserted.
				change.setNameDiff(diffRenderer.renderDiff("",
						change.getOriginal() == null ? "" : change.getOriginal().getName(), change.getModified().getName()));
				change.setDescriptionDiff(diffRenderer.renderDiff("",
						change.getOriginal() == null ? "" : change.getOriginal().getDescription(), change.getModified().getDescription()));
			}
		}

		if (newCommentAdded) {
			change.setCommentsAndArtifacts(importer.prepareCommentArtifactsForEntity(interWikiLink, user));
		}
		// Three views are kept: the raw new values for saving, current/new pairs for display, and
		// writability per property name.
		if (!propertiesChanged.isEmpty()) {
			change.setChangedProperties(propertiesChanged);
			change.setPropertiesChanges(calculatePropertiesChanged(user, entity, propertiesChanged, choicesProvider));
			change.setPropertiesWritable(choicesProvider.getPropertiesWritable(user, entity, propertiesChanged.keySet()));
		}
		return change;
	}

	/**
	 * Compares the entity's current value, as text, with the document's value for each property
	 * and keeps only those that differ, in the input's iteration order. The current value reads
	 * "--" when the provider returns null and "N/A" when the lookup throws. Example: current "New"
	 * and document "Closed" gives ("New", "Closed"); current null and document "--" is dropped as
	 * unchanged.
	 */
	private Map<String, Pair<String, String>> calculatePropertiesChanged(UserDto user, ReferableDto entity, Map<String, String> propertiesChanged, ChoicesProvider choicesProvider) {
		Map<String, Pair<String, String>> changes = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : propertiesChanged.entrySet()) {
			String prop = entry.getKey();
			String currentValue = "N/A";
			try {
				currentValue = choicesProvider.getValue(user, entity, prop);
				if (currentValue == null) {
					currentValue = "--";
				}
			} catch (Throwable th) {
				if (logger.isDebugEnabled()) {
					logger.info("Could not determine value of property <" + prop + "> on " + entity, th);
				}
			}
			String newValue = entry.getValue();
			if (!currentValue.equals(newValue)) {
				changes.put(prop, Pair.of(currentValue, newValue));
			}
		}
		return changes;
	}

	/**
	 * Returns null for a null or empty list, or when the first change's entity is not a tracker
	 * item; only that first item is passed on.
	 */
	private TrackerDto verifyIfTrackerCorrect(HttpServletRequest request, final ImportIssueForm form, List<RoundTripChange> changes) {
		if (changes == null || changes.isEmpty()) {
			return null; // nothing to do
		}
		DescribeableDto firstEntity = changes.get(0).getOriginal();
		if (!(firstEntity instanceof TrackerItemDto)) {
			return null; // only matters for tracker items
		}
		TrackerItemDto firstIssue = (TrackerItemDto) firstEntity;
		return verifyIfTrackerCorrect(form, firstIssue, request);
	}

	/**
	 * Verifies if the document is imported into the tracker it was exported from.
	 * 
	 * @return the tracker the document was exported from if that differs from the import target, otherwise null
	 */
	public static TrackerDto verifyIfTrackerCorrect(ImportIssueForm form, TrackerItemDto firstIssue, HttpServletRequest request) {
		if(firstIssue == null) {
			return null;
		}
		UserDto user = ControllerUtils.getCurrentUser(request);
		// A branch item's source tracker is the branch, looked up through the cache by branch id;
		// otherwise it is the item's own tracker.
		TrackerDto exportedFromTracker = firstIssue.isBranchItem() ? EntityCache.getInstance(user).getTracker(firstIssue.getBranch().getId()) : firstIssue.getTracker();
		// A target id of -1 or an unknown source tracker skips the check.
		if (form.getTrackerId() == -1 || exportedFromTracker == null) {
			return null;
		}
		
		if (form.getTrackerId() != exportedFromTracker.getId()) {
			// With a null request no messages are shown, but the differing tracker is still
			// returned.
			if (request != null) {
				GlobalMessages gm = GlobalMessages.getInstance(request);
				gm.warn("errors.import.roundtrip.to.wrong.tracker", request.getContextPath(), String.valueOf(exportedFromTracker.getId()), exportedFromTracker.getName());
				List<String> idFieldNames = form.getIdFieldNames();
				// The hint listing the id field names is only added when the form has any.
				if(!CollectionUtils.isEmpty(idFieldNames)) {
					gm.warn("errors.import.roundtrip.to.wrong.tracker.idfields.hint", String.valueOf(idFieldNames));
				}
			}
			return exportedFromTracker;
		}
		return null;
	}

	/**
	 * Results of saving the roundtrip changes
	 */
	public static class RoundtripChangeResults {
		/**
		 * Set from the transaction callback's result; stays false when the transaction itself
		 * throws.
		 */
		public boolean success = false;

		/** items which were changed */
		public LinkedHashSet<ReferableDto> changedEntities = new LinkedHashSet<>();

		/** comments added */
		public LinkedHashSet<ArtifactDto> commentsAdded = new LinkedHashSet<>();

		/**
		 * Used after a partial failure so the reported results do not list entities whose changes
		 * were rolled back.
		 */
		public void clear() {
			changedEntities.clear();
			commentsAdded.clear();
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}

	}

	/**
	 * Saves import results after round-trip.
	 */
	public RoundtripChangeResults saveImportFromWordRoundTrip(final HttpServletRequest request, final ImportIssueForm form) {
		final RoundtripChangeResults results = new RoundtripChangeResults();
		try {
			// Every change is saved inside this one transaction; the callback's Boolean becomes
			// the success flag.
			results.success = transactionSupport.doInTransaction(new TransactionCallback<Boolean>() {
				@Override
				public Boolean doInTransaction(TransactionStatus transaction) throws Exception {
					GlobalMessages gm = GlobalMessages.getInstance(request);
					boolean successful = true;
					try {
						UserDto user = ControllerUtils.getCurrentUser(request);

						ChoicesProvider choicesProvider = new ChoicesProvider();
						ControllerUtils.autoWire(choicesProvider, applicationContext);

						// The &= keeps the loop going after a failure, so every change is tried
						// and every warning reported, while any false leads to a rollback below.
						for (RoundTripChange<?> change : form.getRoundTripChanges()) {
							successful &= saveOneChange(user, gm, choicesProvider, change);
						}
					} catch (Throwable th) {
						logger.error("Failed to save round-trip results", th);
						gm.error("issue.import.roundtrip.save.error", GlobalMessages.getMessage(th, false));
						transaction.setRollbackOnly();
						return Boolean.FALSE;
					}
					// Because the rollback undoes all changes, the collected results are cleared
					// rather than reported.
					if(!successful) {
						transaction.setRollbackOnly();
						
						gm.error("issue.import.roundtrip.partial.failure");
						results.clear();
					} else if (results.changedEntities.isEmpty()) {
						gm.info("issue.import.imported.none");
					} else {
						String contextPath = request.getContextPath();
						// Builds a comma-separated list of links to the changed entities; only the
						// short description is HTML-escaped.
						StringBuffer details = new StringBuffer();
						for (ReferableDto entity : results.changedEntities) {
							if (details.length() > 0) {
								details.append(", ");
							}
							details.append("<a href='" + contextPath + entity.getUrlLink() + "' target='_blank'>" + HtmlUtils.htmlEscape(entity.getShortDescription()) + "</a>");
						}
						// The message gets the entity and comment counts and an empty third
						// argument; the links are appended after it.
						String msg = SimpleMessageResolver.getInstance(request).getMessage("issue.import.imported.issues.and.comments", results.changedEntities.size(),
								results.commentsAdded.size(), "");
						msg += details;
						gm.info(msg);
					}
					return successful;
				}

				// Only tracker items are saved. Edits are made on a clone, so the original stays
				// the preview baseline; only parts the user selected (sets keyed by interwiki
				// link) that also differ are applied. Failures set the return value to false but
				// do not stop the remaining steps.
				private boolean saveOneChange(UserDto user, GlobalMessages gm, ChoicesProvider choicesProvider, RoundTripChange<?> change) {
					boolean successful = true;
					if (change.getOriginal() instanceof TrackerItemDto) {
						final String interwikiLink = change.getInterwikiLink();
						boolean changed = false;
						TrackerItemDto original = (TrackerItemDto) change.getOriginal();
						TrackerItemDto modified = original.clone();

						// Update title and description
						if (form.getNamesToImport().contains(interwikiLink) && change.isNameDiffers()) {
							modified.setName(change.getModified().getName());
							changed = true;
						}
						if (form.getDescriptionsToImport().contains(interwikiLink) && change.isDescriptionDiffers()) {
							modified.setDescription(change.getModified().getDescription());
							changed = true;
						}

						// Update other fields
						if (form.getPropertiesToImport().contains(interwikiLink)) {
							for (Map.Entry<String, String> changedProperty : change.getChangedProperties().entrySet()) {
								String propertyName = changedProperty.getKey();
								String value = changedProperty.getValue();
								try {
									choicesProvider.setValue(user, modified, propertyName, value);
									changed = true;
								} catch (Throwable th) {
									showWarning("issue.import.roundtrip.error.can.not.update.property", original, gm, th, propertyName, value);
									successful = false;
									form.getPropertiesToImport().remove(interwikiLink);
								}
							}
						}

						// The update and attachments run only if some field was set. The
						// attachment step runs even when the update failed, and the entity is
						// recorded as changed either way; a failure still clears the results
						// later.
						if (changed) {
							try {
								logger.debug("Updating " + modified);
								trackerItemManager.update(user, modified, new ActionData(request));
							} catch (Throwable th) {
								showWarning("issue.import.roundtrip.error.can.not.update", original, gm, th);
								successful = false;
								change.setNameEditable(false);
								change.setDescriptionEditable(false);
								form.getPropertiesToImport().remove(modified.getInterwikiLink());
							}

							// Make sure the associated images are imported as wiki attachments
							try {
								Attacher attacher = Attacher.create(modified, applicationContext);

								// Keyed by image name, so two images with the same name keep only
								// the last file.
								Map<String, File> attachments = new HashMap<String, File>();

								for (DocxImages.Image image : change.getReferencedImages()) {
									attachments.put(image.getName(), image.getImageFile());
								}
								if (logger.isDebugEnabled()) {
									logger.debug("Attaching images:" + attachments);
								}
								attacher.addAttachments(user, attachments, new ActionData(request));
							} catch (Throwable th) {
								showWarning("issue.import.roundtrip.error.can.not.add.attachment", original, gm, th);
								successful = false;
								change.setCanAttachOrComment(false);
							}
							results.changedEntities.add(modified);
						} else {
							logger.debug("Skipping " + modified + ", because that is not selected for import");
						}
						// Comments are saved whether or not fields changed, and only those whose
						// id was selected; one failure stops the remaining comments of this item.
						if (!CollectionUtils.isEmpty(change.getComments())) {
							try {
								for (ArtifactDto comment : change.getComments()) {
									if (form.getCommentsToImport().contains(comment.getId())) {
										Comment commentWithImages = change.getCommentsAndArtifacts().get(comment);
										// The id is cleared before adding, so the comment is saved
										// as a new one.
										comment.setId(null);
										DocxToTrackerImporter.addComment(user, modified, comment, commentWithImages, request, trackerItemManager);
										results.changedEntities.add(modified);
										results.commentsAdded.add(comment);
									}
								}
							} catch (Throwable th) {
								showWarning("issue.import.roundtrip.error.can.not.add.attachment", original, gm, th);
								successful = false;
								change.setCanAttachOrComment(false);
							}
						}
					} else {
						logger.warn("Don't know how to save " + change.getModified());
					}
					return successful;
				}

				// Logs with the throwable, then passes the caller's arguments followed by the
				// entity link, its short description and the exception message, or "--" when that
				// is empty. Example: a property failure yields (propertyName, value, link,
				// description, message).
				private void showWarning(String msgCode, ReferableDto entity, GlobalMessages gm, Throwable th, Object... args) {
					logger.warn(msgCode + ":<" + entity + ">", th);
					List joinedArgs = new ArrayList<>();
					if (args != null) {
						joinedArgs.addAll(Arrays.asList(args));
					}
					joinedArgs.addAll(Arrays.asList(entity.getInterwikiLink(), entity.getShortDescription(), StringUtils.defaultIfEmpty(th.getMessage(), "--")));
					gm.warn(msgCode, joinedArgs.toArray());
				}
			});
		} catch (Throwable ex) {
			results.success = false;
			logger.warn("Unexpected exception in importer", ex);
		}
		logger.info("Saved with results:" + results);
		return results;
	}

}
