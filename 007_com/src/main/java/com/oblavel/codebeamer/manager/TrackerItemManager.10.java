package com.oblavel.codebeamer.manager;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.workflow.ActionCall;
import com.oblavel.codebeamer.manager.workflow.TransitionPredicatePlugin;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.manager.workflow.WorkflowPhase;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemReviewDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.ForeignTrackerItemFilterDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReviewStats;
import com.oblavel.codebeamer.persistence.dto.TrackerItemUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterEL;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import java.beans.PropertyChangeListener;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This service is used for performing operations on tracker items.
 */
@WorkflowAction(value = "selfUpdates", iconUrl = "/images/Editor.gif", helpUrl = "https://help.example/cb/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {
	private static final Logger log = Logger.getLogger(TrackerItemManager.class);

	public enum ActionOptions {

		NO_PERMISSION_CHECK,
		IGNORE_INVALID_TRANSITION,
		DONT_LOCK,
		DONT_AGGREGATE,
		DONT_DISTRIBUTE,
		DONT_INDEX,
		NO_NOTIFICATION,
		NO_REFERENCE_VALIDATION,
		IGNORE_MISSING_HIDDEN_FIELD_VALUES,
		DONT_SEND_EMAIL,
		ALLOW_EDIT_VIA_MERGE,
		DONT_RUN_TRANSITION,
		MASS_EDIT

	}

	public interface ItemFieldValueOpPredicate {

		boolean apply(TrackerItemDto targetItem, TrackerLayoutLabelDto targetField, FieldUpdateOp op, Object value);

	}

	public static class PseudoFieldPredicate implements Predicate<TrackerLayoutLabelDto> {

		private boolean applyPseudo;

		public PseudoFieldPredicate(boolean pseudo) {
			this.applyPseudo = pseudo;
		}

		@Override
		public boolean apply(TrackerLayoutLabelDto field) {
			return (TrackerLayoutLabelDto.pseudoFields.contains(field.getId())) ? applyPseudo : !applyPseudo;
		}

	}


	protected ArtifactDaoImpl artifactDao;

	protected TrackerViewDao trackerViewDao;

	protected RoleDao roleDao;

	protected WorkflowTransitionDao workflowTransitionDao;

	protected TrackerItemReviewDao trackerItemReviewDao;


	/**
	 * Reverts the preliminary field updates of a "selfUpdates" action on the updated item back to the original values.
	 * @param action whose field updates are reverted
	 * @param context contains the original and the updated item DTO and the layout
	 */
	protected void revertPreliminaryUpdates(WorkflowActionDto action, TrackerItemUpdateDto context) {
		if (action != null && "selfUpdates".equals(action.getName())) {
			List<TrackerLayoutLabelDto> updates = action.getFieldUpdates();
			if (updates != null && updates.size() > 0) {
				TrackerItemDto orig = context.getBefore();
				TrackerItemDto item = context.getAfter();
				TrackerLayoutDto layout = context.getLayout();
				for (TrackerLayoutLabelDto update : updates) {
					// Only updates that actually changed the item and are not clears are reverted;
					// other fields keep whatever the action wrote.
					if (context.modified(update) && !FieldUpdateOp.isClear(update)) {
						TrackerLayoutLabelDto field = layout.getField(update.getId());
						FieldUpdateOp op = FieldUpdateOp.valueOf(update.getFlags());
						// Only non-Set ops, or Set ops without a fixed default value, are
						// reverted; a Set with a non-empty default keeps its value on the item.
						if (op.apply(field) && (op != FieldUpdateOp.Set || !StringUtils.isNotEmpty(update.getDefaultValue()))) {
							Object origValue = (orig != null ? field.getValue(orig) : null);
							if (log.isDebugEnabled()) {
								log.debug("Reverting preliminary update of field " + field + " on " + item + " to orig value: " + origValue);
							}
							try {
								// A failed revert is logged and skipped so the remaining fields
								// are still reverted.
								field.setValue(item, origValue);
							} catch (Throwable ex) {
								log.warn("Could not revert preliminary update of field " + field + " on " + item, ex);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Checks the guard of a transition (if any), raising a "veto" if the guard yields <code>false</code>.
	 */
	protected void checkTransitionGuard(HttpServletRequest request, WorkflowTransitionDto transition, TrackerItemDto item) throws ChangeVetoedException {
		if (transition != null && transition.getGuard() != null) {
			TrackerViewDto guard = getTrackerView(item.getTracker(), transition.getGuard());
			// A guard that cannot be resolved only logs a warning and lets the transition pass;
			// only a guard that evaluates to false vetoes it.
			if (guard == null) {
				log.warn("Guard " + transition.getGuard() + " of " + transition + " on " + item.getTracker() + " not found");
			} else if (!guard.evaluate(item)) {
				throw new ChangeVetoedException(getText(request, "tracker.transition.guard.veto.message",
						"State transition \"{0}\" is not allowed, because guard condition \"{1}\" yields false!",
						getName(request, transition), getName(request, guard)));
			}
		}
	}

	public TrackerViewDto getTrackerView(TrackerDto tracker, NamedDto view) {
		return getTrackerView(tracker, view, TrackerViewDto.TRACKER_VIEW_TYPE);
	}

	public TrackerViewDto getTrackerView(TrackerDto tracker, NamedDto view, Integer... type) {
		TrackerViewDto result = null;
		if (view != null && view.getId() != null) {
			// If the id is unknown or belongs to another tracker, the view is looked up by name in
			// this tracker instead, using the found view's name when there is one. The type filter
			// below applies only to a view found by id.
			if ((result = trackerViewDao.findById(view.getId())) == null || !IdentifiableDto.equals(result.getParent(), tracker)) {
				result = trackerViewDao.findByName(null, tracker.getId(), (result != null ? result.getName() : view.getName()), type);
			} else if (type != null && !ArrayUtils.contains(type, result.getViewTypeId())) {
				log.warn("TrackerView " + result + " has wrong view type: " + result.getViewTypeId());
				result = null;
			}
		}
		return (result);
	}

	/**
	 * Evaluates the last review and the transition predicate of a transition.
	 */
	protected boolean isApplicable(HttpServletRequest request, UserDto user, WorkflowTransitionDto transition, TrackerItemDto item) {
		boolean result = true;
		TrackerItemReviewStats review = getLastReview(request, user, item);
		// A last review that rejects the transition wins; the predicate plugin is then not
		// consulted.
		if (review != null && !review.isApplicable(transition)) {
			result = false;
		} else {
			try {
				TransitionPredicatePlugin predicate = workflowTransitionDao.getTransitionPredicate(transition.getPredicateId());
				if (predicate != null && predicate.isApplicable(item.getTracker())) {
					result = predicate.isApplicable(request, user, transition, item);
				}
			} catch (Throwable ex) {
				if (ex instanceof UndeclaredThrowableException ) {
					// Unwraps the proxy's wrapper so the log shows the predicate's real exception.
					ex = getCause((UndeclaredThrowableException)ex);
				}
				log.error("Evaluating state transition " + transition + " predicate '" + transition.getPredicateId() + "' for " + item + " failed", ex);
			}
		}
		return (result);
	}

	public TrackerItemReviewStats getLastReview(HttpServletRequest request, UserDto user, TrackerItemDto item) {
		TrackerItemReviewStats result = null;
		if (item != null && item.getId() != null && trackerItemReviewDao.isApplicable(item.getTracker())) {
			Map<Integer, TrackerItemReviewStats> cache = null;
			if (request != null) {
				String attrName = "trackerItemReviewStatsCache";
				Object attribute = request.getAttribute(attrName);
				if (attribute == null) {
					// The per-request cache is created lazily; an attribute of another type
					// disables caching for this call.
					request.setAttribute(attrName, cache = new HashMap<>(4));
				} else if (attribute instanceof Map) {
					cache = (Map)attribute;
					result = cache.get(item.getId());
				}
			}
			// containsKey distinguishes a cached null (no review) from a missing entry, so a null
			// result is not looked up again within the same request.
			if (result == null && (cache == null || !cache.containsKey(item.getId()))) {
				result = trackerItemReviewDao.getReviewStats(user, trackerItemReviewDao.getLastReviewedRevision(item));
				if (cache != null) {
					cache.put(item.getId(), result);
				}
			}
		}
		return (result);
	}

	public TrackerLayoutDto getForeignItemLayout(HttpServletRequest request, UserDto user, TrackerDto tracker, 
			ForeignTrackerItemFilterDto foreignItems, TrackerItemFieldHandler resolver) {
		TrackerLayoutDto result = null;
		if (foreignItems != null && foreignItems.getId() != null) {
			// Without a status, the layout is that of a new item: the first initial transition's
			// layout if any transition is available, otherwise the plain item layout.
			if (foreignItems.getStatusId() == null) {
				TrackerItemDto item = new TrackerItemDto();
				item.setTracker(resolver.getEntityCache().getTracker(foreignItems.getId()));
				item.setSubmitter(user);
				List<WorkflowTransitionDto> initialTransitions = getAvailableTransitions(request, user, item);
				if (initialTransitions != null && initialTransitions.size() > 0) {
					result = resolver.getTransitionLayout(foreignItems.getId(), initialTransitions.get(0));
				} else {
					result = resolver.getItemLayout(item);
				}
			} else {
				result = resolver.getStatusLayout(foreignItems.getId(), foreignItems.getStatusId());
			}
		} else if (tracker != null) {
			result = resolver.getBasicLayout(tracker.getId()); 
		}
		return (result);
	}

	public TrackerItemDto applyFieldUpdate(UserDto user, WorkflowTransitionDto transition, WorkflowActionDto action, 
			TrackerItemDto item, TrackerLayoutDto layout, TrackerItemDto target, TrackerLayoutDto targetLayout, 
			TrackerLayoutLabelDto update, TrackerItemFieldHandler resolver, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers, 
			ItemFieldValueOpPredicate predicate, Predicate<TrackerLayoutLabelDto> which) {
		TrackerItemDto modified = null;
		if (target != null && targetLayout != null && update != null) {
			TrackerLayoutLabelDto field = targetLayout.getField(update.getId());
			FieldUpdateOp op = FieldUpdateOp.valueOf(update);
			// An update is applied only if the field passes the pseudo filter and the op, and
			// either the update is marked required or the target field is still empty. A
			// non-required update thus never overwrites an existing value.
			if ((which == null || which.apply(field)) && op.apply(field) && (Boolean.TRUE.equals(update.getRequired()) || DtoComparator.CaseSensitive.compare(field.getValue(target), null) == 0)) {
				Object value = null;
				try {
					TrackerLayoutLabelDto source = update;
					if (op != FieldUpdateOp.Clear) {
						// The literal "null" counts like a blank default, so the next source is
						// tried. Priority: default value, then the source field named by rows,
						// then the formula.
						if (StringUtils.isNotBlank(update.getDefaultValue()) && !"null".equalsIgnoreCase(update.getDefaultValue())) {
							if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())) {
								value = update.getDefaultValue();
							} else {
								value = resolver.decodeString(field, update.getDefaultValue());
							}
						} else if (update.getRows() != null && !LinkedLayoutLabelDto.NULL_RULE.equals(update.getRows())) {
							if ((source = layout.getField(update.getRows())) != null) {
								value = resolver.getItemFieldValue(user, item, layout, source);
							} else {
								// A rows reference to a field missing from the source layout
								// aborts this update and returns null, so the target is left
								// unchanged.
								return (null);
							}
						} else if (StringUtils.isNotBlank(update.getFormula()) && !"null".equalsIgnoreCase(update.getFormula())) {
							value = TrackerItemFilterEL.evaluate(layout, item, target, update.getFormula());
						}
					}
					// Without a predicate, a null value is rejected only for required fields; with
					// a predicate, the predicate alone decides.
					if (predicate != null ? predicate.apply(target, field, op, value) : !(value == null && Boolean.TRUE.equals(field.getRequired()))) {
						if (TrackerItemFieldHandler.STAFF_LABEL_ID.equals(field.getId())) {
							// Staff (role membership) changes need a stored item, so they are
							// skipped for items without an id. They are written via setItemStaff
							// rather than on a DTO, so this branch leaves modified null.
							if (target.getId() != null) {
								RoleDto role = roleDao.findById(update.getCols());
								Set<UserDto> users = resolver.resolveItemMembers(user, target, value, false, false);
								setItemStaff(user, target, role, op, users);
								Map<Integer, Map<Integer, Set<Integer>>> itemStaffCache = resolver.getItemsStaff(null);
								if (itemStaffCache != null) {
									// Drops the cached staff of this item so later lookups see the
									// new members.
									itemStaffCache.remove(target.getId());
								}
							}
						} else {
							// Read-only DTOs are cloned before changing them, and for reference
							// wrappers both the wrapped item and the reference data are cloned.
							// Otherwise the target is changed in place.
							if (target instanceof ReadOnlyDto) {
								modified = target.clone();
							} else if (target instanceof TrackerItemReferenceWrapperDto && ((TrackerItemReferenceWrapperDto)target).getOriginalTrackerItem() instanceof ReadOnlyDto) {
								modified = new TrackerItemReferenceWrapperDto(((TrackerItemReferenceWrapperDto)target).getOriginalTrackerItem().clone());
								((TrackerItemReferenceWrapperDto)modified).setReferenceDataDto(((TrackerItemReferenceWrapperDto)target).getReferenceDataDto().clone());
							} else {
								modified = target;
							}
							if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId())) {
								// A single attachment value is wrapped in a list so it takes the
								// collection path below. Any other non-collection value becomes an
								// empty list.
								if (value instanceof String || value instanceof ArtifactDto) {
									value = PersistenceUtils.createSingleItemList(value);
								}
								if (value instanceof Collection) {
									Collection<?> collection = (Collection<?>)value;
									if (collection.size() > 0) {
										List<ArtifactDto> attachments = new ArrayList<>(collection.size());
										for (Object object : collection) {
											if (object instanceof ArtifactDto) {
												ArtifactDto attachment = (ArtifactDto)object;
												// Existing artifacts without an id are dropped;
												// blank strings are ignored.
												if (attachment.getId() != null) {
													attachments.add(attachment);
												}
											} else if (object instanceof String && StringUtils.isNotBlank((String)object)) {
												// Plain text values become new comment artifacts
												ArtifactDto comment = new ArtifactDto();
												// Each non-blank string is saved as a new artifact
												// before it is attached, so it is persisted even if
												// the later field update fails.
												comment.setTypeId(15);
												comment.setProject(target.getProject());
												comment.setOwner(user);
												comment.setCreatedAt(new Date());
												comment.setName("Comment-" + System.currentTimeMillis());
												comment.setDescription((String)object);
												comment.setDescriptionFormat("W");
												artifactDao.create(comment);
												attachments.add(comment);
											}
										}
										value = attachments;
									}
								} else {
									value = Collections.emptyList();
								}
								// When attachments are copied or added from the source item to
								// another stored item, their per-item access permissions for the
								// source are copied to the target. Targets that already have
								// permissions are left as they are.
								if (target.getId() != null && !IdentifiableDto.equals(target, item) && (op == FieldUpdateOp.Set || op == FieldUpdateOp.Add) && (value instanceof Collection && ((Collection<?>)value).size() > 0)) {
									Map<Integer, Map<Integer, List<AccessPermissionDto>>> attachmentPerms = artifactDao.getAccessPermissions((Collection)value);
									if (attachmentPerms != null && attachmentPerms.size() > 0) {
										Map<Integer, Map<Integer, List<AccessPermissionDto>>> targetPerms = new HashMap<>(attachmentPerms.size());
										for (Map.Entry<Integer, Map<Integer, List<AccessPermissionDto>>> attachment : attachmentPerms.entrySet()) {
											Map<Integer, List<AccessPermissionDto>> itemPerms = attachment.getValue();
											if (itemPerms != null && itemPerms.size() > 0) {
												if (!itemPerms.containsKey(target.getId())) {
													List<AccessPermissionDto> sourcePerms = itemPerms.get(item.getId());
													if (sourcePerms != null && sourcePerms.size() > 0) {
														targetPerms.put(attachment.getKey(), Collections.singletonMap(target.getId(), sourcePerms));
													}
												}
											}
										}
										artifactDao.setAccessPermissions(targetPerms);
									}
								}
							} else {
								// Non-attachment values are converted to the target field's type.
								// The flag is true for Set and Add only.
								value = convertFieldValue(source, value, target, field, resolver, op == FieldUpdateOp.Set || op == FieldUpdateOp.Add, 
										projRoleMembers, true);
							}
							resolver.applyItemFieldValueOp(modified, targetLayout, field, op, value, update.getFilter());
						}
					}
				} catch (Throwable ex) {
					StringBuilder msg = new StringBuilder(128)
							.append("Updating field ").append(field)
							.append(" of ").append(target)
							.append(" to '").append(value).append("'");
					if (transition != null) {
						msg.append(" during transition ").append(transition)
								.append(" of ").append(item);
					}
					if (action != null && action.getForeignItemFilter() != null) {
						msg.append(" according to reference '").append(action.getForeignItemFilter()).append("'");
					}
					msg.append(" failed");
					log.warn(msg.toString(), ex);
					// Any failure is logged with the field, target, transition and reference, then
					// rethrown as a runtime exception, aborting the remaining updates.
					throw new CodebeamerRuntimeException(msg.append(": ").append(ex.toString()).toString(), ex);
				}
			}
		}
		return (modified);
	}

	public TrackerItemDto applyFieldUpdates(UserDto user, WorkflowTransitionDto transition, WorkflowActionDto action, 
			TrackerItemDto item, TrackerLayoutDto layout, TrackerItemDto target, TrackerLayoutDto targetLayout, 
			List<TrackerLayoutLabelDto> updates, TrackerItemFieldHandler resolver, ItemFieldValueOpPredicate predicate, 
			Predicate<TrackerLayoutLabelDto> which) {
		TrackerItemDto modified = null;
		if (target != null && targetLayout != null && updates != null && updates.size() > 0) {
			Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers = new HashMap<>(2);
			for (TrackerLayoutLabelDto update : updates) {
				// Later updates work on the copy made by an earlier one, so all changes end up on
				// one DTO. The role-member map is shared across the updates of one call.
				TrackerItemDto changed = applyFieldUpdate(user, transition, action, item, layout, (modified != null ? modified : target), targetLayout, update, resolver, projRoleMembers, predicate, which);
				if (changed != null) {
					modified = changed;
				}
			}
		}
		// Null means no update produced a changed DTO; staff-only changes also return null.
		return (modified);
	}

	public TrackerItemDto applyFieldUpdates(UserDto user, WorkflowTransitionDto transition, WorkflowActionDto action, 
			TrackerItemDto item, TrackerLayoutDto layout, TrackerItemDto target, TrackerLayoutDto targetLayout, 
			TrackerItemFieldHandler resolver, ItemFieldValueOpPredicate predicate, Predicate<TrackerLayoutLabelDto> which) {
		List<TrackerLayoutLabelDto> updates = null;
		if (action != null) {
			updates = action.getFieldUpdates();
			if (updates != null && !updates.isEmpty() && targetLayout != null) {
				try {
					// A failure while adjusting the updates for automatic references is logged,
					// and the unadjusted list is applied.
					updates = updateAutomaticReferenceModifications(targetLayout, updates);
				} catch (Exception e) {
					log.error(e.getMessage(),e);
				}
			}
		}
		return (action != null ? applyFieldUpdates(user, transition, action, item, layout, target, targetLayout, updates, resolver, predicate, which) : null);
	}

	@ActionCall(WorkflowPhase.Before)
	public TrackerItemDto updateItemFields(UserDto user, WorkflowTransitionDto transition, WorkflowActionDto action, 
			TrackerItemDto item, TrackerLayoutDto layout) {
		// Before phase: only non-pseudo fields are updated on the item itself.
		return (applyFieldUpdates(user, transition, action, item, layout, item, layout, TrackerItemFieldHandler.getInstance(user), null, new PseudoFieldPredicate(false)));
	}
	
	@ActionCall(WorkflowPhase.After)
	public TrackerItemDto updatePseudoFields(UserDto user, WorkflowTransitionDto transition, WorkflowActionDto action, 
			TrackerItemDto item, TrackerLayoutDto layout) {
		// After phase: only pseudo fields are updated.
		return (applyFieldUpdates(user, transition, action, item, layout, item, layout, TrackerItemFieldHandler.getInstance(user), null, new PseudoFieldPredicate(true)));
	}

	@WorkflowAction(value = "referringItemUpdater", iconUrl = "/images/EditLink.png", helpUrl = "https://help.example/cb/wiki/816616")
	@ActionCall(WorkflowPhase.After)
	public void updateReferringItems(UserDto user, WorkflowTransitionDto transition, WorkflowActionDto action, 
			TrackerItemDto item, ActionData<?> context) throws Exception {
		EnumSet<ActionOptions> options = getOptions(context);
		ForeignTrackerItemFilterDto reference = action.getForeignItemFilter();
		List<TrackerLayoutLabelDto> updates = action.getFieldUpdates();
		// Nothing is done if invalid transitions are being ignored, or if there is no reference or
		// no field updates.
		if (!options.contains(ActionOptions.IGNORE_INVALID_TRANSITION) && reference != null && reference.getId() != null && (updates != null && updates.size() > 0)) {
			List<TrackerItemDto> targets = getReferencedItems(item, reference);
			if (targets != null && targets.size() > 0) {
				TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
				// The source layout follows the transition, if given, so values come from fields
				// visible in that transition.
				TrackerLayoutDto itemLayout = (transition != null ? 
						resolver.getTransitionLayout(item.getTracker().getId(), transition) 
						: resolver.getItemLayout(item));
				for (TrackerItemDto target : targets) {
					TrackerItemDto modified = applyFieldUpdates(user, transition, action, item, itemLayout, target, resolver.getItemLayout(target), resolver, null, null);
					if (modified != null) {
						try {
							Map<TrackerItemDaoImpl.Param, Object> params = new EnumMap<>(TrackerItemDaoImpl.Param.class);
							if (action.getInitiator() != null) {
								params.put(TrackerItemDaoImpl.Param.INITIATOR, action.getInitiator());
							}
							// Referring items are saved with update-suspected set, and with the
							// action's initiator when one is configured.
							params.put(TrackerItemDaoImpl.Param.UPDATE_SUSPECTED, Boolean.TRUE);
							update(user, modified, context, params);
						} catch (ChangeVetoedException ex) {
							log.info("Updating " + target + " upon " + transition + " of " + item + " according to reference '" + reference + "' vetoed", ex);
						}
					}
				}
			}
		}
	}

}
