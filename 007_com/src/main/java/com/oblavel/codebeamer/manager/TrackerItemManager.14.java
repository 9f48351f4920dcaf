package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.HistoricItemFieldResolver;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.WorkflowTransitionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartRequest;

@WorkflowAction(value = "selfUpdates", iconUrl = "/images/Editor.gif", helpUrl = "https://docs.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {
	private static final Logger log = Logger.getLogger(TrackerItemManager.class);
	
	protected ArtifactDaoImpl artifactDao;

	protected TrackerItemDaoImpl trackerItemDao;
	
	protected WorkflowTransitionDao workflowTransitionDao;

	protected TrackerItemHistoryDao trackerItemHistoryDao;
	
	/**
	 * Filters a status change by checking its old value under the from-status filter and its new
	 * value under the to-status filter.
	 */
	public static class TransitionChangeFilter implements FieldChangePredicate {
		private FieldChangeFilter oldStatus;
		private FieldChangeFilter newStatus;

		public TransitionChangeFilter(FieldChangeFilter oldStatus, FieldChangeFilter newStatus) {
			super();
			this.oldStatus = oldStatus;
			this.newStatus = newStatus;
		}

		@Override
		public boolean check(TrackerItemHistoryEntryDto change, Date at) {
			// This mutates the history entry: any side whose status the filter rejects is nulled,
			// so callers only see the values allowed under the old or new status.
			if (!oldStatus.check(change, at)) {
				change.setOldValue(null);
			}
			if (!newStatus.check(change, at)) {
				change.setNewValue(null);
			}
			
			// The change is kept only if at least one side survived the filtering.
			return change.getOldValue() != null || change.getNewValue() != null;
		}
	}

	public interface FieldChangePredicate {
		public boolean check(TrackerItemHistoryEntryDto change, Date at);
	}
	
	public List<TrackerItemRevisionDto> getRevisionHistory(UserDto user, TrackerItemDto item, boolean restoreDtos, boolean ascending) {
		return getRevisionHistory(user, item, restoreDtos, ascending, false);
	}
	
	public List<TrackerItemRevisionDto> getRevisionHistory(UserDto user, TrackerItemDto item, boolean restoreDtos, boolean ascending, boolean loadFlagsFieldChanges) {
		List<TrackerItemRevisionDto> result = null;
		if (item != null && item.getId() != null && item.getTracker() != null) {
			result = getRevisionHistory(user, Collections.singletonList(item), null, restoreDtos, ascending, loadFlagsFieldChanges).get(item.getId());
		}
		
		// An item without an id or tracker yields an empty list, never null.
		return result != null ? result : Collections.EMPTY_LIST;
	}
	
	/**
	 * Returns the revisions whose version is less than or equal to the version of the specified revision
	 * @param item is used to get the history for
	 */
	public List<TrackerItemRevisionDto> getRevisionHistory(UserDto user, TrackerItemRevisionDto item, boolean restoreDtos, boolean ascending) {
		List<TrackerItemRevisionDto> result = null;
		if (item != null && item.getId() != null && item.getDto() != null && item.getDto().getTracker() != null) {
			EntityCache cache = EntityCache.getInstance(user);
			// The current handler is captured before getInstance, which may install a handler for
			// this revision into the cache.
			TrackerItemFieldHandler handler = TrackerItemFieldHandler.hasInstance(cache);
			TrackerItemFieldHandler special = TrackerItemFieldHandler.getInstance(cache, item);
			try {
				result = getRevisionHistory(user, Collections.singletonList(item.getDto()), null, restoreDtos, ascending, false).get(item.getId());
				if (result != null && result.size() > 0 && item.getVersion() != null) {
					for (Iterator<TrackerItemRevisionDto> it = result.iterator(); it.hasNext();) {
						// Revisions newer than the requested one are dropped, e.g. asking for
						// version 3 keeps versions 1 to 3 only.
						if (it.next().getVersion().compareTo(item.getVersion()) > 0) {
							it.remove();
						}
					}
				}
			} finally {
				// The captured handler is put back only when a historic resolver was installed, so
				// later lookups through the same cache do not keep resolving at this revision's
				// date.
				if (special instanceof HistoricItemFieldResolver) {
					TrackerItemFieldHandler.setInstance(cache, handler);
				}
			}
		}
		return result != null ? result : Collections.EMPTY_LIST;
	}

	public Map<Integer, List<TrackerItemRevisionDto>> getRevisionHistory(UserDto user, Collection<TrackerItemDto> items, Collection<?> fields, boolean restoreDtos, boolean ascending, boolean loadFlagsFieldChanges) {
		Map<Integer, TrackerItemDto> itemMap = PersistenceUtils.createLookupMap(items);
		Map<Integer, List<TrackerItemRevisionDto>> result = trackerItemHistoryDao.getRevisionHistory(user, itemMap, null, fields, restoreDtos, ascending);

		// update the workflow transition info for changes having a status change
		if (result != null && result.size() > 0) {
			TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
			
			Map<Integer, List<WorkflowTransitionDto>> workflow = new HashMap<Integer, List<WorkflowTransitionDto>>();
			// When a historic resolver is active, workflow transitions are loaded as they were at
			// its date instead of the current ones.
			Date date = fieldHandler instanceof HistoricItemFieldResolver ? ((HistoricItemFieldResolver) fieldHandler).getDate() : null;
			
			for (Map.Entry<Integer, List<TrackerItemRevisionDto>> itemHistory : result.entrySet()) {
				TrackerItemDto item = itemMap.get(itemHistory.getKey());
				List<TrackerItemRevisionDto> revisions = itemHistory.getValue();
				if (item != null && item.getTracker() != null && revisions != null && revisions.size() > 0) {
					TrackerDto tracker = item.getTracker();
					// Transitions are loaded once per tracker and reused for every item of the
					// same tracker.
					List<WorkflowTransitionDto> transitions = workflow.get(tracker.getId());
					if (transitions == null) {
						workflow.put(tracker.getId(), transitions = date != null ? workflowTransitionDao.findTrackerTransitionsAt(tracker.getId(), date) : workflowTransitionDao.findByTrackerId(tracker.getId()));
					}
					for (TrackerItemRevisionDto revision : revisions) {
						List<TrackerItemHistoryEntryDto> changes = revision.getChanges();
						// Version 1 is always labelled as the initial submit, whatever its changes
						// contain.
						if (revision.getVersion() == 1) {
							WorkflowTransitionDto submit = new WorkflowTransitionDto();
							submit.setName("Submit");
							revision.setTransition(submit);
						} else if (changes != null && changes.size() > 0) {
							for (TrackerItemHistoryEntryDto change : changes) {
								// create a fake transition object if we have a status change item
								if (change.getField() != null && TrackerItemFieldHandler.STATUS_LABEL_ID.equals(change.getField().getId())) {
									WorkflowTransitionDto transition = new WorkflowTransitionDto();
									transition.setName("Edit");
									transition.setFromStatus((NamedDto) fieldHandler.decodeFieldValue(change.getField(), change.getOldValue()));
									transition.setToStatus((NamedDto) fieldHandler.decodeFieldValue(change.getField(), change.getNewValue()));
									// get the defined transition for the above one
									
									WorkflowTransitionDto defined = WorkflowTransitionDaoImpl.findTransitionByAK(transitions, transition);
									if (defined != null) {
										transition = defined;
									} else if ((defined = WorkflowTransitionDaoImpl.findTransitionByAK(workflowTransitionDao.findTrackerTransitionsAt(tracker.getId(), revision.getSubmittedAt()), transition)) != null) {
										defined = defined.clone();
										defined.setDeletedLevel(1);
										transition = defined;
									}
										
									revision.setTransition(transition);
									// Only the first status change in a revision decides its
									// transition.
									break;
								}
							}
						}
					}

					// Field changes are filtered only when a user is given; without one every
					// change stays visible.
					if (user != null) {
						Map<Integer, FieldChangeFilter> filters = new HashMap<Integer, FieldChangeFilter>(8);
						FieldChangePredicate changePredicate;
						for (TrackerItemRevisionDto revision : revisions) {
							List<TrackerItemHistoryEntryDto> changes = revision.getChanges();
							if (changes != null && changes.size() > 0) {
								changePredicate = null;
								WorkflowTransitionDto transition = revision.getTransition();
								if (transition != null) {
									changePredicate = new TransitionChangeFilter(getFilter(item, transition.getFromStatus(), fieldHandler, filters, loadFlagsFieldChanges) ,
											getFilter(item, transition.getToStatus(), fieldHandler, filters, loadFlagsFieldChanges));
								} else {
									// Without a transition, the visibility rules come from the
									// status the item had at that version.
									NamedDto status = getStatusAt(item, revision.getVersion(), revisions, ascending);
									changePredicate = getFilter(item, status, fieldHandler, filters, loadFlagsFieldChanges);
								}
								
								for (Iterator<TrackerItemHistoryEntryDto> it = changes.iterator(); it.hasNext();) {
									// Changes that fail the predicate are removed from the
									// revision in place.
									if (!changePredicate.check(it.next(), revision.getSubmittedAt())) {
										it.remove();
									}
								}
							}
						}
						
					}
				}
			}
		}		

		return result;
	}

	private FieldChangeFilter getFilter(TrackerItemDto item, NamedDto status, TrackerItemFieldHandler fieldHandler, Map<Integer, FieldChangeFilter> filters, boolean loadFlagsFieldChanges) {
		Integer statusId = status != null ? status.getId(): null;
		// Filters are cached per status id, and a null status uses the null key, so each status
		// builds its filter once per item.
		FieldChangeFilter filter = filters.get(statusId);
		if (filter == null) {
			filters.put(statusId, filter = new FieldChangeFilter(item, status, fieldHandler, loadFlagsFieldChanges));
		}
		return filter;
	}

	/**
	 * Returns the status of the specified tracker item at the specified version.
	 * <p>If there is no version history entries registered with higher version it uses the current status of the
	 * tracker item.</p>
	 *
	 * @param version if <code>null</code> it returns the current status.
	 */
	protected NamedDto getStatusAt(TrackerItemDto trackerItem, Integer version, List<? extends TrackerItemRevisionDto> revisions, boolean ascending) {
		NamedDto status = trackerItem != null ? trackerItem.getStatus() : null;

		// Starting from the current status, each revision with a transition narrows the guess.
		// Example, ascending, with transitions at versions 2 and 5 and version 3 requested:
		// version 2 gives its to-status, then version 5 gives its from-status and stops. In
		// descending order version 5 is seen first and version 2 ends the loop.
		if (version!= null && revisions != null && revisions.size() > 0) {
			// as the version numbers increase we have to guess the best fitting
			for (TrackerItemRevisionDto revision : revisions) {
				if (revision != null && revision.getTransition() != null) {
					if (IdentifiableDto.compareInteger(revision.getVersion(), version) > 0) {
						status = revision.getTransition().getFromStatus();
						if (ascending) {
							break;
						}
					} else {
						status = revision.getTransition().getToStatus();
						if (!ascending) {
							break;
						}
					}
				}
			}
		}
		
		return status;
	}

	
	/**
	 * Retrieves and returns the history of status changes of the specified item.
	 */
	public List<TrackerItemRevisionDto> getStateChangeHistory(UserDto user, Integer itemId, boolean restoreDtos) {
		Map<Integer, List<TrackerItemRevisionDto>> result = getStateChangeHistory(user, Collections.singletonList(itemId), restoreDtos);
		// This returns null if the item is not found, because the map from the overload is then
		// empty.
		return result != null ? result.get(itemId) : null;
	}
	
	/**
	 * Utility method to merge two lists of revisions.
	 * 
	 * @param branchHistory the history of the branch tracker item. Can be {@code null}.
	 * @param originalHistory the history of the original tracker item. Can be {@code null}.
	 * @param prependBranchHistory whether the branch history is put before or after the original history
	 * @return a new list holding the original history and the branch history. Never {@code null}.
	 */
	public List<TrackerItemRevisionDto> mergeBranchItemHistory(final List<TrackerItemRevisionDto> branchHistory, final List<TrackerItemRevisionDto> originalHistory, final boolean prependBranchHistory) {
		final List<TrackerItemRevisionDto> result = new ArrayList<TrackerItemRevisionDto>();
		if (CollectionUtils.isNotEmpty(originalHistory)) {
			result.addAll(originalHistory);
		}
		if (CollectionUtils.isNotEmpty(branchHistory)) {
			// The branch history is copied first, then prepended or appended to the original
			// history; the lists passed in are not modified.
			List<TrackerItemRevisionDto> branchHistoryCopy = new ArrayList<TrackerItemRevisionDto>(branchHistory);
			if (prependBranchHistory) {
				result.addAll(0, branchHistoryCopy);
			} else {
				result.addAll(branchHistoryCopy);
			}
		}
		return result;
	}
	
	/**
	 * Retrieves and returns the history of status changes of the specified items.
	 *  
	 * @return a map from item id to the status change revisions of that item, starting with the initial submit
	 */
	public Map<Integer, List<TrackerItemRevisionDto>> getStateChangeHistory(UserDto user, Collection<?> itemIds, boolean restoreDtos) {
		Map<Integer, List<TrackerItemRevisionDto>> result = Collections.emptyMap();
		List<TrackerItemDto> items = trackerItemDao.findById(user, itemIds);
		if (items != null && items.size() > 0) {
			// The history is requested in ascending order so that index 0 below is the earliest
			// status change.
			Map<Integer, List<TrackerItemRevisionDto>> statusChangesPerItem =  getRevisionHistory(user, items, Collections.singleton(TrackerItemFieldHandler.STATUS_LABEL_ID), restoreDtos, true, false);
			result = new HashMap<Integer, List<TrackerItemRevisionDto>>(items.size());
			for (TrackerItemDto item: items) {
				NamedDto initialStatus = item.getStatus();
				List<TrackerItemRevisionDto> statusChanges = statusChangesPerItem.get(item.getId());
				if (statusChanges != null && !statusChanges.isEmpty()) {
					//determine initial state
					if (statusChanges.get(0).getTransition() != null) {
						initialStatus = statusChanges.get(0).getTransition().getFromStatus();
					}
				} else {
					statusChanges = new ArrayList<TrackerItemRevisionDto>(1);
				}
				//add the initial state as revision 1
				WorkflowTransitionDto submit = new WorkflowTransitionDto();
				submit.setName("Submit");
				submit.setFromStatus(null);
				submit.setToStatus(initialStatus);
				// A synthetic revision 1 with a "Submit" transition is put in front, so every
				// item's list starts with its initial status.
				TrackerItemRevisionDto initial = new TrackerItemRevisionDto(item, 1, null);
				initial.setSubmittedAt(item.getSubmittedAt());
				initial.setSubmitter(item.getSubmitter());
				initial.setTransition(submit);
				// The list returned by getRevisionHistory is changed in place.
				statusChanges.add(0, initial);
				result.put(item.getId(), statusChanges);
			}
		}
		return result;
	}

	protected static TrackerChoiceOptionDto getOption(TrackerItemFieldHandler resolver, TrackerDto tracker, Integer labelId, String value) {
		if (resolver != null && labelId != null && StringUtils.isNotBlank(value)) {
			// The value is lowercased before the choice option lookup.
			return resolver.getFieldChoiceOption(tracker, labelId, value.toLowerCase());
		}
		return null;
	}
		
	/**
	 * Adds attachments or comments to the given issue
	 */
	private List<ArtifactDto> addAttachments(UserDto user, TrackerItemDto item, ActionData actionData) {
		HttpServletRequest request = actionData != null ? actionData.getRequest() : null;
		Map<String, File> uploads = actionData != null ? actionData.getUploads() : null;
		List<ArtifactDto> result = Collections.emptyList();
		List<? extends ArtifactDto> existing = item.getAttachments();
		if (existing != null && existing.size() > 0) {
			result = new ArrayList<ArtifactDto>(existing.size());
			for (ArtifactDto attachment: existing) {
				// Only new entries (no id yet) that carry a name or a description are stored;
				// entries that already have an id are left untouched.
				if (attachment != null && attachment.getId() == null && (StringUtils.isNotBlank(attachment.getName()) || StringUtils.isNotBlank(attachment.getDescription()))) {
					Object upload = null;
					if (attachment.getName() != null) {
						if (uploads != null) {
							// Removing the upload here claims it, so the loop over the leftover
							// uploads further down does not store the same file a second time.
							upload = uploads.remove(attachment.getName());
						}
						if (upload == null && request instanceof MultipartRequest) {
							upload = ((MultipartRequest) request).getFile(attachment.getName());
						}
					}
					// Named entries are skipped without an upload, while unnamed entries go on as
					// text-only comments, but only if they have a description.
					if (upload == null && (attachment.getName() != null || !StringUtils.isNotBlank(attachment.getDescription()))) {
						continue;	
					}
					
					// An entry without a name gets a generated one, e.g. "Comment-1700000000000"
					// from the current time in milliseconds.
					attachment.setName(StringUtils.defaultIfEmpty(attachment.getName(), "Comment-" + System.currentTimeMillis()));
					attachment.setTypeId(15);
					attachment.setProject(item.getProject());
					attachment.setOwner(user);
					attachment.setCreatedAt(item.getModifiedAt());
					CodeBeamerWikiContext wikiContext = null;
					if (StringUtils.isNotBlank(attachment.getDescription()) && WikiMarkupProcessor.isWikiFormat(attachment.getDescriptionFormat())) {
						wikiContext = new CodeBeamerWikiContext(request, attachment.getProject(), attachment, user);
						attachment.setDescription(wikiMarkupProcessor.processBeforeSaving(request, attachment.getDescription(), wikiContext));
					}
					
					BinaryStreamDto content = null;
					if (upload != null) {
						try {
							if (upload instanceof File) {
								File file = (File)upload;
								content = BinaryStreamDtoHelper.createFromFile(file, false, null);
							} else if (upload instanceof MultipartFile) {
								MultipartFile file = (MultipartFile)upload;
								content = BinaryStreamDtoHelper.createFromStream(file.getInputStream(), file.getSize());
							}
							content.setFileName(attachment.getName());
						} catch (Exception e) {
							log.error("Could not read attached file: "+attachment.getName(), e);
							continue;
						}
					}
					
					artifactDao.create(attachment, content);
					
					if (wikiContext!= null) {
						// This runs only after the create call, once the artifact has been stored,
						// and only when the description was processed as wiki markup before
						// saving.
						wikiMarkupProcessor.processAfterSaving(request, 80, attachment.getDescription(), wikiContext);
					}
					
					result.add(attachment);
				}	
			}
		}
		
		// handle the upload too
		if (actionData != null) {
			List<BinaryStreamDto> files = new ArrayList<BinaryStreamDto>();
			if (actionData.getAttachmentName() != null && actionData.getInput() != null) {
				BinaryStreamDto file = BinaryStreamDtoHelper.createFromStream(actionData.getInput());
				file.setFileName(actionData.getAttachmentName());
				files.add(file);
			}

			if (uploads != null && uploads.size() > 0) {
				for (Map.Entry<String, File> upload : uploads.entrySet()) {
					try {
						BinaryStreamDto blob = BinaryStreamDtoHelper.createFromFile(upload.getValue(), false, null);
						blob.setFileName(upload.getKey());
						files.add(blob);
					} catch (Exception e) {
						log.error("Could not read attached file: "+upload.getKey(), e);
					}
				}
			}

			if (actionData.getData() instanceof Collection) {
				Collection<?> collection = (Collection) actionData.getData();
				for (Object object : collection) {
					if (object instanceof BinaryStreamDto) {
						files.add((BinaryStreamDto) object);
					}
				}
			}

			String commentText = StringUtils.trimToNull(actionData.getComment());
			// With no comment text and no files, nothing is created and only the attachments from
			// the existing entries are returned.
			if (commentText == null && files.size() == 0) {
				return result;
			}
			
			ArtifactDto comment = new ArtifactDto();
			comment.setTypeId(15);
			comment.setProject(item.getProject());
			comment.setOwner(user);
			comment.setCreatedAt(item.getModifiedAt());
			comment.setDescription(commentText);
			comment.setDescriptionFormat(actionData.getCommentFormat());
			CodeBeamerWikiContext wikiContext = null;
			if (StringUtils.isNotBlank(comment.getDescription()) && WikiMarkupProcessor.isWikiFormat(comment.getDescriptionFormat())) {
				wikiContext = new CodeBeamerWikiContext(request, comment.getProject(), comment, user);
				comment.setDescription(wikiMarkupProcessor.processBeforeSaving(request, comment.getDescription(), wikiContext));
			}
			
			// The capacity is at least 1 because a text-only comment still yields one artifact.
			List<ArtifactDto> attachments = new ArrayList<ArtifactDto>(Math.max(1, files.size()));
			if (files.isEmpty()) {
				comment.setName(StringUtils.defaultIfEmpty(actionData.getAttachmentName(), "Comment-" + System.currentTimeMillis()));
				artifactDao.create(comment);
				if (wikiContext!= null) {
					wikiMarkupProcessor.processAfterSaving(request, 80, comment.getDescription(), wikiContext);
				}
				attachments.add(comment);
			} else {
				for (BinaryStreamDto file: files) {
					// Every file becomes its own artifact that shares the comment's text and
					// settings, e.g. two uploaded files give two attachments with the same
					// description.
					ArtifactDto attachment = comment.clone();
					attachment.setName(file.getFileName());
					artifactDao.create(attachment, file);
					if (wikiContext != null) {
						// Each clone gets a fresh wiki context built on that clone, so the
						// after-save step refers to the artifact that was just created.
						wikiContext = new CodeBeamerWikiContext(request, attachment.getProject(), attachment, user);
						wikiMarkupProcessor.processAfterSaving(request, 80, attachment.getDescription(), wikiContext);
					}
					attachments.add(attachment);
				}
			}
			
			if (actionData.getCommentVisibility() != null) {
				// Every created artifact gets the same visibility list, keyed by this item's id.
				Map<Integer, Map<Integer, List<AccessPermissionDto>>> attachmentPermissions = new HashMap<>(attachments.size());
				for (ArtifactDto artifact : attachments) {
					List<AccessPermissionDto> permissions = actionData.getCommentVisibility();
					attachmentPermissions.put(artifact.getId(), Collections.singletonMap(item.getId(), permissions));
				}
				artifactDao.setAccessPermissions(attachmentPermissions);
			}

			// The new artifacts are merged with the item's existing attachments and sorted by
			// name, ignoring case, before they are set back on the item.
			if (existing != null && existing.size() > 0) {
				List<ArtifactDto> newAttachments = new ArrayList<ArtifactDto>(existing);
				newAttachments.addAll(attachments);
				DtoComparator.IgnoreCase.sort(newAttachments);
				item.setAttachments(newAttachments);
			} else {
				DtoComparator.IgnoreCase.sort(attachments);
				item.setAttachments(attachments);
			}
			
			if (result.isEmpty()) {
				result = attachments;
			} else {
				result.addAll(attachments);
			}
		}
		
		return result;
	} // addAttachments()
	
}
