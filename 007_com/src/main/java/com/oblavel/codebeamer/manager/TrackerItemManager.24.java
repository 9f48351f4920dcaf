package com.oblavel.codebeamer.manager;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.tracker.item.TrackerItemUpdateFailure;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import java.beans.PropertyChangeListener;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeoutException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.transaction.TransactionStatus;

@WorkflowAction(value = "selfUpdates", iconUrl = "/images/Editor.gif", helpUrl = "https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl
		implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {

	/**
	 * Options affecting the behavior of add/update actions.
	 */
	public static enum ActionOptions {
		NO_PERMISSION_CHECK,
		IGNORE_INVALID_TRANSITION,
		DONT_LOCK
				,
		DONT_AGGREGATE
				,
		DONT_DISTRIBUTE
				,
		DONT_INDEX
				,
		NO_NOTIFICATION
				,
		NO_REFERENCE_VALIDATION
				,
		IGNORE_MISSING_HIDDEN_FIELD_VALUES
				,
		DONT_SEND_EMAIL
				,
		ALLOW_EDIT_VIA_MERGE
				,

		DONT_RUN_TRANSITION  //Do not execute the transition action set on the transition
				,

		MASS_EDIT		// Options set by massEdit functions
	}

	static private final Predicate IN_PROGRESS_ITEMS_PREDICATE = new Predicate<TrackerItemDto>() {

		@Override
		public boolean apply(TrackerItemDto input) {
			return input.isInProgress();
		}
	};

	static private final Predicate OPEN_ITEMS_PREDICATE = new Predicate<TrackerItemDto>() {

		@Override
		public boolean apply(TrackerItemDto input) {
			// An item counts as open only if it is not a grouping item, not in progress and not
			// resolved or closed. This keeps it apart from the in-progress set, so no item is in
			// both lists.
			return !input.isGroupingItem() && !input.isInProgress() && !input.isResolvedOrClosed();
		}
	};

	protected ArtifactManager artifactManager;
	protected TrackerManager trackerManager;
	protected TrackerItemDaoImpl trackerItemDao;
	protected EntityLabelManager entityLabelManager;

	public List<TrackerLayoutLabelDto> updateAutomaticReferenceModifications(TrackerLayoutDto layout, List<TrackerLayoutLabelDto> updates) {
		List<TrackerLayoutLabelDto> newUpdates = new ArrayList<TrackerLayoutLabelDto>();
		for (TrackerLayoutLabelDto update : updates) {
			TrackerLayoutLabelDto field = layout.getField(update.getId());
			// Only reference fields with a non-empty default are rewritten; field 88 is left out
			// and its value is passed on unchanged.
			if (field != null && field.getId()!=null && TrackerItemFieldHandler.fieldIsReference(field) && StringUtils.isNotEmpty(update.getDefaultValue()) && field.getId()!=88) {
				StringBuilder sb = new StringBuilder();
				// Commas and semicolons both split the value, and the rebuilt value is joined with
				// commas only. Example: "a; b" becomes "a,b", with tracker item references
				// rewritten as "typeId-id".
				for (StringTokenizer parser = new StringTokenizer(update.getDefaultValue(), ",;"); parser.hasMoreTokens();) {
					String token = StringUtils.trimToNull(parser.nextToken());
					ReferenceDto<?> decoded = TrackerItemFieldHandler.decodeFieldReference(field.getId(), token);
					if (sb.length()>0) {
						sb.append(",");
					}
					if (decoded!=null && EntityCache.TRACKER_ITEM_TYPE.equals(decoded.getTypeId())) {
						sb.append(decoded.getTypeId() + "-" + decoded.getId());
					} else {
						sb.append(token);
					}
				}
				// The update is cloned before its default changes, so the caller's list and its
				// entries are never modified.
				TrackerLayoutLabelDto newUpdate = update.clone();
				newUpdate.setDefaultValue(sb.toString());
				newUpdates.add(newUpdate);
			} else {
				newUpdates.add(update);
			}
		}
		return newUpdates;
	}

	public void updateNonImageLInksWithIDsInComment(TrackerItemDto item, HttpServletRequest request, UserDto user, String comment,
			List<ArtifactPlusContent> attachments) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		// With no attachments, nothing is changed and the manager is not called.
		if (CollectionUtils.isEmpty(attachments)) {
			return;
		}
		List<ArtifactDto> attachmentDtos = new ArrayList<ArtifactDto>();
		for (ArtifactPlusContent content : attachments) {
			attachmentDtos.add(content.getArtifact());
		}
		String updatedDescription = artifactManager.updateNonImageLinksWithIDs(item, attachmentDtos, comment, "?task_id=%d&artifact_id=%d]");

		for (ArtifactDto artifact : attachmentDtos) {
			// Every attachment gets the same rewritten description.
			artifact.setDescription(updatedDescription);
			artifactManager.update(user, artifact, null, request);
		}
	}

	public void setReference(UserDto user, final TrackerItemDto item, TrackerItemDto reference) throws Exception {
		setReference(user, item, reference, false, null);
	}

	public void setReference(UserDto user, final TrackerItemDto item, TrackerItemDto reference, boolean skipParentField, Locale locale) throws Exception {

		TrackerLayoutLabelDto refField = trackerManager.getFieldReferencingType(user, item.getTracker(), reference.getTracker().getType());
		if (refField != null) {
			// Field 76 is refused only when skipParentField is set; otherwise that field is
			// treated like any other reference.
			if (skipParentField && refField.getId().equals(76)) {
				// the parent relation cannot be modified this way
				throw new Exception(getMessageSource().getMessage("planner.parent.update.error", new Object[] { "\"" + item.getReqIfSummary() + "\"" }, locale));
			}
			List<TrackerItemDto> newReferences = new ArrayList<TrackerItemDto>();
			// A multi-select field keeps its old references and gets the new one added; a
			// single-select field is simply replaced. Duplicates are not checked.
			if (Boolean.TRUE.equals(refField.getMultipleSelection())) {
				List<TrackerItemDto> oldReferences = (List<TrackerItemDto>)refField.getValue(item);
				if (oldReferences!=null) {
					newReferences.addAll(oldReferences);
				}
			}
			newReferences.add(reference);
			refField.setValue(item, newReferences);
		} else {
			throw new Exception(getMessageSource().getMessage("planner.no.field.error", new Object[] { "\"" + item.getReqIfSummary() + "\"" }, locale));
		}
	}


	public JsonView massUpdateRelease(final HttpServletRequest request, final UserDto user, List<TrackerItemDto> allItems, final TrackerItemDto newRelease) {
		// Returned unchanged when the list is empty; after filtering, even an empty list still
		// runs the transaction and returns TRUE.
		JsonView result = JsonView.FALSE;
		if (CollectionUtils.isNotEmpty(allItems)) {
			allItems = new ArrayList<TrackerItemDto>(Collections2.filter(allItems, new Predicate<TrackerItemDto>() {
				@Override
				public boolean apply( TrackerItemDto input) {
					return !input.isGroupingItem() && !input.isResolvedOrClosed();
				}
			}));

			// Items are loaded again by id so that updates work on full DTOs rather than on the
			// ones passed in. Grouping items and resolved or closed items were already dropped
			// above and are never updated.
			final List<TrackerItemDto> allProperlyLoadedItems = trackerItemDao.findById(user, PersistenceUtils.grabIds(allItems));

			result = doInTransaction(new TransactionCallback<JsonView>() {

				@Override
				public JsonView doInTransaction(TransactionStatus txn) throws Exception {

					JsonView jsonView = JsonView.TRUE;

					int numberOfRemainingFailedUpdates = 0;
					List<TrackerItemUpdateFailure> failedUpdates = new ArrayList<TrackerItemUpdateFailure>();

					ActionData<Set<ActionOptions>> context = new ActionData<Set<ActionOptions>>(request, EnumSet.of(ActionOptions.DONT_INDEX, ActionOptions.MASS_EDIT));
					final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

					for (TrackerItemDto item :  allProperlyLoadedItems) {
						try {
							// The clone is the one changed and passed to update, while the loaded
							// item stays as it was for the failure report and the layout lookup.
							TrackerItemDto mutableItem = (TrackerItemDto)item.clone();

							ReadOnlyLayoutDto layout = fieldHandler.getItemLayout(item);
							TrackerLayoutLabelDto field = layout.getField(31);

							if (newRelease == null) {
								field.setValue(mutableItem, null);
							} else {
								field.setValue(mutableItem, ReferenceHandlerSupport.resolveReferencesToIdentifiables(user, item.getTracker().getId(), field.getId(), "9-" + newRelease.getId().toString()));
							}

							// Each item's exception is caught here, so one bad item does not stop
							// the others in the same transaction; failures are reported in the
							// returned view instead.
							update(user, mutableItem, context);

						} catch (Exception e) {
							// Only the first 12 failures are kept with their details; the rest are
							// only counted. Example: 20 failures give 12 entries and a count of 8
							// for the "too many" message.
							if (failedUpdates.size() < 12) {
								failedUpdates.add(new TrackerItemUpdateFailure(item.getId().toString(), item.getKeyAndId(), e.getMessage()));
							} else {
								numberOfRemainingFailedUpdates++;
							}
						}
					}

					if (!failedUpdates.isEmpty()) {
						jsonView = new JsonView();

						Map<String, Object> values = new HashMap<String, Object>(2);
						Object[] messageArguments = null;

						// The singular key is used for exactly one failure. The plural "too many"
						// key, with the overflow count, is used only when failures went past the
						// 12 kept.
						String messageKey = "planner.release.update.failed";
						if (failedUpdates.size() > 1) {
							if (numberOfRemainingFailedUpdates > 0) {
								messageKey = "planner.release.too.many.update.failed.plural";
								messageArguments = new Object[] {numberOfRemainingFailedUpdates};
							} else {
								messageKey = "planner.release.update.failed.plural";
							}
						}
						values.put("message", getMessageSource().getMessage(messageKey, messageArguments, request.getLocale()));
						values.put("errors", failedUpdates);
						jsonView.setJsonObject(values);
					}

					return jsonView;
				}
			});
		}

		return result;
	}

	public Map<Integer, List<VersionReferenceDto>> getReferenceFieldHistory(UserDto user, Collection<Integer> trackerItemIds,
			Integer fieldId, boolean removeUnresolved) {

		Map<Integer, List<VersionReferenceDto>> fieldHistoryResult = trackerItemDao.getReferenceFieldHistory(trackerItemIds, fieldId);

		List<ReferenceDto<?>> refs = new ArrayList<ReferenceDto<?>>();

		for(List<VersionReferenceDto> currentRefs : fieldHistoryResult.values()) {
			refs.addAll(currentRefs);
		}

		// All references across all items are resolved in one call, not item by item. Entries
		// still holding no DTO afterwards count as unresolved.
		EntityResolver.getInstance().resolve(user, refs, false);

		// remove references that could not be resolved
		if (removeUnresolved) {
			for(Map.Entry<Integer, List<VersionReferenceDto>> currentItemHistoryEntry : fieldHistoryResult.entrySet()) {
				List<VersionReferenceDto> references = currentItemHistoryEntry.getValue();
				List<VersionReferenceDto> remaining = new ArrayList<VersionReferenceDto>(references.size());
				for(VersionReferenceDto reference : references) {
					if (reference.getDto() != null) {
						remaining.add(reference);
					}
				}
				// Each list is swapped for a filtered copy, so items whose references are all
				// unresolved keep an empty list, not a missing key.
				currentItemHistoryEntry.setValue(remaining);
			}
		}

		return fieldHistoryResult;
	}

	private void updateReleaseField(List<TrackerItemDto> items, UserDto user, HttpServletRequest request, Integer newReleaseId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException, ParseException {

		// Indexing is skipped for these updates, and they are marked as mass edits.
		ActionData<Set<ActionOptions>> context = new ActionData<Set<ActionOptions>>(request, EnumSet.of(ActionOptions.DONT_INDEX, ActionOptions.MASS_EDIT));

		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		for (TrackerItemDto item : items) {
			TrackerItemDto mutableItem = item.clone();

			ReadOnlyLayoutDto layout = fieldHandler.getItemLayout(item);
			TrackerLayoutLabelDto field = layout.getField(31);

			if (newReleaseId == null) {
				field.setValue(mutableItem, null);
			} else {
				// The release is set from a "9-<id>" reference string resolved for the item's own
				// tracker and field 31; a null id clears the field instead.
				field.setValue(mutableItem, ReferenceHandlerSupport.resolveReferencesToIdentifiables(user, item.getTracker().getId(), field.getId(), "9-" + newReleaseId.toString()));
			}

			update(user, mutableItem, context);
		}
	}

	private Integer getCurrentSprintId( Collection<LabelDto> sprintTags, Integer trackerId, UserDto user) throws VetoException {
		Set<TrackerItemDto> currentSprints = new HashSet<TrackerItemDto>();
		for (LabelDto tag : sprintTags) {
			// Tags with no id are looked up by name first.
			if (tag.getId()==null) {
				tag = entityLabelManager.findTagByName(null, tag.getName());
			}
			List<EntityLabelDto> entityLabels = entityLabelManager.findAndResolveTrackerItemEntitiesByLabelAndTracker(tag.getId(), trackerId);
			if (CollectionUtils.isNotEmpty(entityLabels)) {
				for (EntityLabelDto entityLabel : entityLabels) {
					if (entityLabel.getDto() instanceof TrackerItemDto) {
						TrackerItemDto entity = (TrackerItemDto) entityLabel.getDto();
						currentSprints.add(entity);
					}
				}
			}
		}
		// Zero matching sprints returns null, exactly one returns its id, and more than one throws
		// a veto because the target would be ambiguous.
		if (currentSprints.size() == 0) {
			return null;
		} else if (currentSprints.size() == 1) {
			return currentSprints.iterator().next().getId();
		} else {
			throw new VetoException(getText(user.getLocale(), "tracker.action.removeTagsAction.moveItems.failed", "Failed to move items to the current sprint!"));
		}
	}

	/**
	 * Move the items of a sprint when closing it
	 * @param request the currently active request
	 * @param previousSprint the closed sprint
	 * @param sprintTags the tags of the closed sprint
	 * @param inprogressItemsMove where to move the in progress items
	 * @param openItemsMove where to move the open items
	 * @param user the current user
	 */
	public void moveItemsOnSprintClose(final HttpServletRequest request, final TrackerItemDto previousSprint,
			final Collection<LabelDto> sprintTags, final String inprogressItemsMove, final String openItemsMove, final UserDto user) {
		final Integer trackerId = previousSprint.getTracker().getId();
		List<TrackerItemDto> allItems = findTrackerItemsByRelease(user, previousSprint.getId(), false, null, false, false);
		if (CollectionUtils.isNotEmpty(allItems)) {
			List<TrackerItemDto> inProgressItems;
			List<TrackerItemDto> openItems;
			inProgressItems = new ArrayList<TrackerItemDto>((Collection<TrackerItemDto>) Collections2.filter(allItems,
					IN_PROGRESS_ITEMS_PREDICATE));
			openItems = new ArrayList<TrackerItemDto>((Collection<TrackerItemDto>) Collections2.filter(allItems,
					OPEN_ITEMS_PREDICATE));

			final List<TrackerItemDto> loadedInProgressItems = trackerItemDao.findById(user, PersistenceUtils.grabIds(inProgressItems));
			final List<TrackerItemDto> loadedOpenItems = trackerItemDao.findById(user, PersistenceUtils.grabIds(openItems));
			doInTransaction(new TransactionCallback<Void>() {

				@Override
				public Void doInTransaction(TransactionStatus transaction) throws VetoException {
					Integer currentSprintId = null;
					try {
						// The sprint is looked up once, before any item moves, so more than one
						// matching sprint vetoes the whole move before a single item is changed.
						if ("currentSprint".equals(inprogressItemsMove) || "currentSprint".equals(openItemsMove)) {
							currentSprintId = getCurrentSprintId(sprintTags, trackerId, user);
						}
						// The three targets are handled in this fixed order. If both options name
						// the same target, in-progress and open items are moved together in one
						// pass.
						for (String moveItemTo : Arrays.asList("currentSprint",
																							"releaseBacklog",
																							"productBacklog")) {
							List<TrackerItemDto> items = new ArrayList<TrackerItemDto>();
							if (moveItemTo.equals(inprogressItemsMove)) {
								items.addAll(loadedInProgressItems);
							}
							if (moveItemTo.equals(openItemsMove)) {
								items.addAll(loadedOpenItems);
							}
							if (CollectionUtils.isNotEmpty(items)) {
								// With "currentSprint" chosen and no sprint found for the tags,
								// these items are left where they are rather than cleared.
								if ("currentSprint".equals(moveItemTo) && currentSprintId != null) {
									updateReleaseField(items, user, request, currentSprintId);
								}
								if ("releaseBacklog".equals(moveItemTo)) {
									IdentifiableDto parent = previousSprint.getParent();
									if (parent instanceof TrackerItemDto) {
										// The release backlog is the closed sprint's parent item.
										// When the parent is not a tracker item, the release is
										// cleared, the same as for the product backlog.
										updateReleaseField(items, user, request, parent.getId());
									} else {
										updateReleaseField(items, user, request, null);
									}
								}
								if ("productBacklog".equals(moveItemTo)) {
									updateReleaseField(items, user, request, null);
								}
							}
						}
						return null;
					} catch (AccessRightsException ex) {
						throw new VetoException(getText(user.getLocale(), "tracker.action.removeTagsAction.moveItems.permission.failed",
								"You do not have permission to move items to the current sprint!"));
					} catch (Exception ex) {
						// Every failure, including a veto from the sprint lookup, becomes a
						// VetoException thrown out of the transaction callback, so one failing
						// item stops the whole move.
						throw new VetoException(ex.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Predicate for the changed field on a history entry.
	 */
	static public interface FieldChangePredicate {
		boolean check(TrackerItemHistoryEntryDto entry, Date since);
	}

	static public interface ItemFieldValueOpPredicate {
		boolean apply(TrackerItemDto item, TrackerLayoutLabelDto field, FieldUpdateOp op, Object value);
	}
}
