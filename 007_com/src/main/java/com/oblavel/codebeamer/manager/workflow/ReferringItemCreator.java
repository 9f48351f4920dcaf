/*
 * Creates new tracker items from a workflow action's field updates and links them to the item the
 * workflow runs on, in a direction chosen by whether the action's foreign item filter is outgoing.
 * For an outgoing filter, the Before phase creates the items and writes them into a reference
 * field of the current item. For an incoming filter, the After phase creates them, points a
 * reference field of each new item back at the current item, and saves them. Both paths go through
 * createItems, which builds one template item. When distribution fields hold several values, it
 * recurses through createPermutations to make one item per combination. Each item is finished by
 * createItem, which may also store an association between the two items.
 */
package com.oblavel.codebeamer.manager.workflow;

import com.oblavel.codebeamer.controller.support.InfoMessages;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.ForeignTrackerItemFilterDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceDataDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * New item creator workflow action
 * It can create a new item or multiple items of the same tracker:
 * either referring from or referred to the current item.
 * The newly created items are correlated to this item.
 * Using the {@link WorkflowActionDto#getFieldUpdates()} the user can
 * initialize all new artifacts with specific values.
 * There are a few specialties:<ul>
 * <li>If the list of values of a field contains more than one value,
 * the field value of each new item is assigned one of those values.
 * When multiple fields specify multiple values, the action creates
 * new items with all permutations of values.</li>
 * </ul>
 *
 */
@Component("referringItemCreator")
@WorkflowAction(value = "referringItemCreator",
		iconUrl = "/images/NewLink.png",
		helpUrl = "https://help.example/wiki/816620")
public final class ReferringItemCreator {
	private static final Logger logger = Logger.getLogger(ReferringItemCreator.class);

	/**
	 * Used only by createAssociation to store the association configured on the action.
	 */
	@Autowired
	protected AssociationDao associationDao;

	/**
	 * Supplies the access checks, localized names and messages, field update application and item
	 * creation used throughout.
	 */
	@Autowired
	protected TrackerItemManager trackerItemManager;

	/**
	 * Runs only for an outgoing filter. It checks that the filter's field on the current item's
	 * layout references tracker items and passes the access check, then creates the new items and
	 * puts them into that field of the current item.
	 */
	@ActionCall(value = WorkflowPhase.Before)
	public void createReferencedItems(
			final BaseEvent<ArtifactDto, TrackerItemDto, ActionData> event,
			final WorkflowActionDto action,
			final UserDto user,
			final TrackerItemDto item) throws Exception {
		final ForeignTrackerItemFilterDto reference = action.getForeignItemFilter();
		if (reference != null && reference.isOutgoing()) {
			final ActionData<?> context = event.getData();
			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			// The source is a transition only when the action runs on a state change; then the
			// transition layout of the item's tracker is used, otherwise the item's own layout.
			final WorkflowTransitionDto transition = event.getSource() instanceof WorkflowTransitionDto ? (WorkflowTransitionDto) event.getSource() : null;
			final TrackerLayoutDto layout = transition != null ? resolver.getTransitionLayout(item.getTracker().getId(), transition) : resolver.getItemLayout(item);
			final TrackerLayoutLabelDto field = layout.getField(reference.getFieldId());
			// A missing field or one that is not an item reference ends in NoSuchFieldException,
			// while a valid reference field that fails the access check ends in
			// AccessRightsException; the inner test repeats the type check to tell these cases
			// apart.
			if (field == null || !EntityCache.TRACKER_ITEM_TYPE.equals(field.getReferenceType()) || !resolver.hasAccess(item, layout, field, 2)) {
				if (field != null && EntityCache.TRACKER_ITEM_TYPE.equals(field.getReferenceType())) {
					final String username = user != null ? user.getName() : "--";
					final String fieldName = trackerItemManager.getName(event.getRequest(), field);
					final String trackerName = trackerItemManager.getName(event.getRequest(), item.getTracker());
					final String projectName = item.getProject().getName();
					throw new AccessRightsException(trackerItemManager.getText(event.getRequest(), "tracker.reference.field.not.editable", "The user {0} has no write permission for field {1} of {2} - {3}", username, fieldName, projectName, trackerName));
				}
				// A field absent from the layout is named through the property label translator by
				// its id.
				final String fieldName = field == null ? TrackerItemPropertyLabelIdTranslator.getInstance().getProperty(reference.getFieldId()) : trackerItemManager.getName(event.getRequest(), field);
				final String trackerName = trackerItemManager.getName(event.getRequest(), item.getTracker());
				final String projectName = item.getProject().getName();
				throw new NoSuchFieldException(trackerItemManager.getText(event.getRequest(), "tracker.reference.field.not.found", "Field {0} in {1} - {2} is not a reference to other tracker items", fieldName, projectName, trackerName));
			}
			List<TrackerItemDto> items = createItems(
					event.getRequest(),
					user,
					transition,
					action,
					item,
					context);
			// createItems returns an empty list when it skips, and then the field is left
			// untouched.
			if (items != null && items.size() > 0) {
				try {
					// With reference settings the items are replaced by wrappers carrying suspect
					// and version data; the result is still a mutable ArrayList, which the addAll
					// below relies on.
					items = applyWorkflowReferenceSettings(action, item, items);
					// A foreign key takes the first new item. A multi-select field keeps its
					// existing values first and then the new ones, e.g. existing [A] plus new [X,
					// Y] gives [A, X, Y]. Any other field gets a one-element list holding only the
					// first new item.
					if (field.isForeignKey()) {
						field.setValue(item, items.get(0));
					} else if (Boolean.TRUE.equals(field.getMultipleSelection())) {
						final Object existing = field.getValue(item);
						if (existing != null && existing instanceof Collection<?>) {
							items.addAll(0, (Collection<TrackerItemDto>) existing);
						}
						field.setValue(item, items);
					} else {
						field.setValue(item, items.subList(0, 1));
					}
				} catch (final Throwable t) {
					throw new ActionWarning(InfoMessages.Level.ERROR,
						"Could not store newly created items according to reference "
						+ reference + " in field " + field + " of " + item, t);
				}
			}
		}
	}

	/**
	 * Without reference settings the list is returned as given. Otherwise each item is wrapped, in
	 * the same order, with reference data naming item as referrer and the wrapped item as
	 * referred, plus the propagation, reverse and bidirectional flags copied from the settings.
	 */
	private List<TrackerItemDto> applyWorkflowReferenceSettings(final WorkflowActionDto action, final TrackerItemDto item, List<TrackerItemDto> items) {
		final WorkFlowActionReferenceSettings referenceSettings = action.getReferenceSettings();
		if (referenceSettings != null) {
			final List<TrackerItemDto> referenceItems = new ArrayList<TrackerItemDto>(items.size());
			for (final TrackerItemDto trackerItem : items) {
				final TrackerItemReferenceWrapperDto referenceWarapper = new TrackerItemReferenceWrapperDto(trackerItem);

				final TrackerItemReferenceDataDto referenceData = new TrackerItemReferenceDataDto();
				referenceData.setReferrerItemId(item.getId());
				referenceData.setReferredItemId(trackerItem.getId());
				referenceData.setPropagatingSuspects(referenceSettings.isPropagateSuspects());
				referenceData.setReverse(referenceSettings.isReverseSuspect());
				referenceData.setBiDirectReference(referenceSettings.isBidirectionalSuspect());
				referenceData.setPropagatingDependencies(referenceSettings.isPropagateDependencies());

				// Only the setting "HEAD" pins both the wrapper and the reference revision to the
				// referred item's current version; other settings leave them as constructed.
				if (referenceSettings.getVersion().equals("HEAD")) {
					referenceWarapper.setVersion(trackerItem.getVersion());
					referenceData.setRevision(trackerItem.getVersion());
				}

				referenceWarapper.setReferenceDataDto(referenceData);
				referenceItems.add(referenceWarapper);
			}
			items = referenceItems;
		}
		return items;
	}

	/**
	 * Runs only for an incoming filter: creates the items, sets the filter's field on each new
	 * item to the current item, and saves all new items in one update.
	 */
	@ActionCall(value = WorkflowPhase.After)
	public void createReferringItems(
			final BaseEvent<ArtifactDto, TrackerItemDto, ActionData> event,
			final WorkflowActionDto action,
			final UserDto user,
			final TrackerItemDto item) throws Exception {
		final ForeignTrackerItemFilterDto reference = action.getForeignItemFilter();
		if (reference != null && !reference.isOutgoing()) {
			List<TrackerItemDto> items = createItems(
					event.getRequest(),
					user,
					event.getSource(),
					action,
					item,
					event.getData());
			if (CollectionUtils.isNotEmpty(items)) {
				final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
				final WorkflowTransitionDto transition = event.getSource() instanceof WorkflowTransitionDto ? (WorkflowTransitionDto) event.getSource() : null;
				// All new items share the tracker set on the template in createItems, so the
				// layout resolved for the first one serves for every item.
				final TrackerLayoutDto layout = transition != null ? resolver.getTransitionLayout(items.get(0).getTracker().getId(), transition) : resolver.getItemLayout(items.get(0));
				final TrackerLayoutLabelDto field = layout.getField(reference.getFieldId());
				try {
					for (final TrackerItemDto referringItem : items) {
						// Wraps the current item from each new item's side, so the referrer id is
						// that new item; without reference settings the element returned is the
						// current item itself.
						final TrackerItemDto referenceWrapper = applyWorkflowReferenceSettings(action, referringItem, Collections.<TrackerItemDto> singletonList(item)).get(0);

						// A foreign key takes the single reference; both other branches store a
						// one-element list, replacing the value createItem already put there.
						if (field.isForeignKey()) {
							field.setValue(referringItem, referenceWrapper);
						} else if (Boolean.TRUE.equals(field.getMultipleSelection())) {
							field.setValue(referringItem, Collections.<TrackerItemDto> singletonList(referenceWrapper));
						} else {
							field.setValue(referringItem, Collections.<TrackerItemDto> singletonList(referenceWrapper));
						}
					}
					// Saves every new item together only after all fields are set; a failure here
					// is also turned into an ActionWarning.
					TrackerItemDaoImpl.getInstance().update(items);
				} catch (final Throwable t) {
					throw new ActionWarning(InfoMessages.Level.ERROR,
						"Could not store newly created items according to reference "
						+ reference + " in field " + field + " of " + item, t);
				}
			}
		}
	}

	/**
	 * Returns an empty immutable list, creating nothing, when the context options include
	 * IGNORE_INVALID_TRANSITION, or when the filter, its tracker id or the field updates are
	 * missing or empty. Otherwise it checks that the user may create items in the filter's
	 * tracker, prepares a template and distribution, and returns the created items in creation
	 * order.
	 */
	protected List<TrackerItemDto> createItems(
			final HttpServletRequest request,
			final UserDto user,
			final ArtifactDto source,
			final WorkflowActionDto action,
			TrackerItemDto item,
			final ActionData<?> context) throws Exception {
		final EnumSet<TrackerItemManager.ActionOptions> options = TrackerItemManager.getOptions(context);
		final ForeignTrackerItemFilterDto reference = action.getForeignItemFilter();
		final List<TrackerLayoutLabelDto> updates = action.getFieldUpdates();
		List<TrackerItemDto> result = Collections.emptyList();
		if (!options.contains(TrackerItemManager.ActionOptions.IGNORE_INVALID_TRANSITION) &&
				reference != null &&
				reference.getId() != null &&
				updates != null &&
				updates.size() > 0) {
			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			final TrackerDto tracker = resolver.getEntityCache().getTracker(reference.getId());
			// If the id resolves to no tracker, the denial uses the generic access message with
			// the raw id, as there is no tracker or project name to show.
			if (!trackerItemManager.canCreateNewItem(request, user, tracker)) {
				if (tracker != null) {
					final String username = user != null ? user.getName() : "--";
					final String trackerName = trackerItemManager.getName(request, tracker);
					final String projectName = tracker.getProject().getName();
					throw new AccessRightsException(trackerItemManager.getText(request, "tracker.item.create.denied", "The user {0} cannot create items in {1} - {2}", username, projectName, trackerName));
				} else {
					final String username = user != null ? user.getName() : "--";
					final String trackerName = trackerItemManager.getText(request, "tracker.label", "Tracker");
					throw new AccessRightsException(trackerItemManager.getText(request, "error.access.to.entity.denied", "User \"{0}\" has no permission to access {1} with id = {2}", username, trackerName, reference.getId()));
				}
			}
			// An empty distribution means a single combination and so one new item.
			Map<TrackerLayoutLabelDto, Collection<?>> distribution = Collections.emptyMap();
			final WorkflowTransitionDto transition = source instanceof WorkflowTransitionDto ? (WorkflowTransitionDto) source : null;
			final TrackerLayoutDto itemLayout = transition != null ? resolver.getTransitionLayout(item.getTracker().getId(), transition) : resolver.getItemLayout(item);
			final TrackerLayoutDto targetLayout = trackerItemManager.getForeignItemLayout(request, user, tracker, reference, resolver);
			// Template for every new item; the tracker, submitter and one shared submission time
			// are set here, so all items of one call carry the same timestamp.
			final TrackerItemDto target = new TrackerItemDto();
			final Date now = new Date();
			int permutations = 1;
			target.setTracker(tracker);
			target.setSubmittedAt(now);
			target.setSubmitter(user);
			target.setDescriptionFormat("W");
			// Failures of the manager's default initialization are only logged, and creation
			// continues with the template as set above.
			try {
				trackerItemManager.initializeNewItem(request, user, target, false);
			} catch (final Exception e) {
				logger.warn(e.getMessage(), e);
			}
			// Distribution fields are the action's "distribution" fields; one counts only if a
			// field update targets it, matched by comparing the field id with the update's rows
			// value.
			final List<TrackerLayoutLabelDto> fields = action.getFields("distribution");
			if (fields != null && fields.size() > 0) {
				distribution = new LinkedHashMap<TrackerLayoutLabelDto, Collection<?>>(fields.size());
				// Distribution values are later written into this clone rather than into the
				// object the caller passed.
				item = item.clone();
				for (final TrackerLayoutLabelDto field : fields) {
					for (final TrackerLayoutLabelDto update : updates) {
						if (field.getId().equals(update.getRows())) {
							// User reference values are first expanded to individual members
							// through resolveItemMembers.
							Object value = resolver.getItemFieldValue(user, item, itemLayout, field);
							if (field.isUserReferenceField()) {
								value = resolver.resolveItemMembers(user, item, value, true, true);
							}
							// A collection of two or more values becomes an axis and multiplies
							// the count, e.g. sizes 2 and 3 give 6 combinations. A user reference
							// collection with at most one value is written back to the clone as a
							// list so the resolved members apply; other single values are left as
							// they are.
							if (value instanceof Collection<?>) {
								final Collection<?> values = (Collection<?>) value;
								if (values.size() > 1) {
									distribution.put(field, values);
									permutations *= values.size();
									break;
								} else {
									if (field.isUserReferenceField()) {
										resolver.setItemFieldValue(user, item, itemLayout, field, new ArrayList<Object>(values));
									}
								}
							}
							// Only the first update matching this field is considered.
							break;
						}
					}
				}
			}
			// Capacity is the expected count; null values are skipped during the recursion, so the
			// result can be shorter.
			result = new ArrayList<TrackerItemDto>(permutations);
			// Only with more than one combination is the recursion used; otherwise one item is
			// built directly on the template itself, not on a clone.
			if (permutations > 1) {
				createPermutations(request,
						user,
						transition,
						action,
						item,
						itemLayout,
						target,
						targetLayout,
						new ArrayList<Map.Entry<TrackerLayoutLabelDto, Collection<?>>>(distribution.entrySet()),
						0,
						result,
						resolver,
						context);
			} else {
				final TrackerItemDto created = createItem(request,
						user,
						transition,
						action,
						item,
						itemLayout,
						target,
						targetLayout,
						resolver,
						null,
						context);
				if (created != null) {
					result.add(created);
				}
			}
		}
		return result;
	}

	/**
	 * Walks the distribution entries depth first. At each depth, every non-null value of that
	 * entry's field is written into the shared item copy before descending, and at full depth one
	 * item is created. With axes [a1, a2] and [b1, b2, b3], items come in the order a1b1, a1b2,
	 * a1b3, a2b1, a2b2, a2b3. Values set at a depth stay on the copy after its loop ends.
	 */
	protected void createPermutations(
			final HttpServletRequest request,
			final UserDto user,
			final WorkflowTransitionDto transition,
			final WorkflowActionDto action,
			final TrackerItemDto item,
			final TrackerLayoutDto layout,
			final TrackerItemDto target,
			final TrackerLayoutDto targetLayout,
			final List<Map.Entry<TrackerLayoutLabelDto, Collection<?>>> permutations,
			final int depth,
			final List<TrackerItemDto> result,
			final TrackerItemFieldHandler resolver,
			final ActionData<?> context) throws Exception {
		if (depth < permutations.size()) {
			final Map.Entry<TrackerLayoutLabelDto, Collection<?>> permutation = permutations.get(depth);
			final TrackerLayoutLabelDto field = permutation.getKey();
			for (final Object value : permutation.getValue()) {
				if (value != null) {
					resolver.setItemFieldValue(user, item, layout, field, value);
					createPermutations(request,
							user,
							transition,
							action,
							item,
							layout,
							target,
							targetLayout,
							permutations,
							depth + 1,
							result,
							resolver,
							context);
				}
			}
		} else {
			// Each leaf gets its own clone of the template, so field updates applied for one
			// combination do not carry into the next.
			final TrackerItemDto task = createItem(request,
					user,
					transition,
					action,
					item,
					layout,
					target.clone(),
					targetLayout,
					resolver,
					null,
					context);
			if (task != null) {
				result.add(task);
			}
		}
	}

	/**
	 * Builds and stores one new item from the given target. Field updates are applied in two
	 * passes, with PseudoFieldPredicate false before the create call and true after it, so the
	 * second pass sees the stored item. The association is made last.
	 */
	protected TrackerItemDto createItem(
			final HttpServletRequest request,
			final UserDto user,
			final WorkflowTransitionDto transition,
			final WorkflowActionDto action,
			final TrackerItemDto item,
			final TrackerLayoutDto layout,
			final TrackerItemDto target,
			final TrackerLayoutDto targetLayout,
			final TrackerItemFieldHandler resolver,
			final TrackerItemManager.ItemFieldValueOpPredicate predicate,
			final ActionData<?> context) throws Exception {

		trackerItemManager.applyFieldUpdates(user, transition, action, item, layout, target, targetLayout, resolver, predicate, new TrackerItemManager.PseudoFieldPredicate(false));
		final ForeignTrackerItemFilterDto reference = action.getForeignItemFilter();
		// For an incoming filter the reference sits on the new item. It must be the parent field
		// or an item reference in the target layout and pass the access check; otherwise
		// AccessRightsException (valid field, no access) or NoSuchFieldException is thrown before
		// anything is stored.
		if (!reference.isOutgoing()) {
			final TrackerLayoutLabelDto refField = targetLayout.getField(reference.getFieldId());
			if (refField == null ||
					!(TrackerItemFieldHandler.PARENT_LABEL_ID.equals(refField.getId()) ||
							EntityCache.TRACKER_ITEM_TYPE.equals(refField.getReferenceType())) ||
							!resolver.hasAccess(target, targetLayout, refField, 2)) {
				if (refField != null && (TrackerItemFieldHandler.PARENT_LABEL_ID.equals(refField.getId()) || EntityCache.TRACKER_ITEM_TYPE.equals(refField.getReferenceType()))) {
					final String username = user != null ? user.getName() : "--";
					final String fieldName = trackerItemManager.getName(request, refField);
					final String trackerName = trackerItemManager.getName(request, target.getTracker());
					final String projectName = target.getProject().getName();
					throw new AccessRightsException(trackerItemManager.getText(request, "tracker.reference.field.not.editable", "The user {0} has no write permission for field {1} of {2} - {3}", username, fieldName, projectName, trackerName));
				}
				final String fieldName = refField == null ? TrackerItemPropertyLabelIdTranslator.getInstance().getProperty(reference.getFieldId()) : trackerItemManager.getName(request, refField);
				final String trackerName = trackerItemManager.getName(request, target.getTracker());
				final String projectName = target.getProject().getName();
				throw new NoSuchFieldException(trackerItemManager.getText(request, "tracker.reference.field.not.found", "Field {0} in {1} - {2} is not a reference to other tracker items", fieldName, projectName, trackerName));
			}
			// A foreign key holds the current item directly; other reference fields get a
			// one-element list.
			refField.setValue(target, refField.isForeignKey() ? item : Collections.<TrackerItemDto> singletonList(item));
		}

		trackerItemManager.create(user, target, context);

		//now that the new item has an id, apply the remaining field updates
		trackerItemManager.applyFieldUpdates(user, transition, action, item, layout, target, targetLayout, resolver, null, new TrackerItemManager.PseudoFieldPredicate(true));

		// An association is only made when the current item already has an id. It runs from the
		// current item to the new item for an outgoing filter, and from the new item to the
		// current item otherwise.
		if (item.getId() != null) {
			createAssociation(user, action,
					reference.isOutgoing() ? item : target,
					reference.isOutgoing() ? target : item);
		}

		return target;
	}

	/**
	 * Uses the action's association named "association"; when none is configured nothing is stored
	 * and null is returned. Otherwise both ends are set without a version, the acting user becomes
	 * submitter, and the association is passed to the DAO.
	 */
	protected AssociationDto<TrackerItemDto, TrackerItemDto> createAssociation(final UserDto user,
			final WorkflowActionDto action,
			final TrackerItemDto source,
			final TrackerItemDto target) {
		final AssociationDto<TrackerItemDto, TrackerItemDto> association = action.getAssociation("association");
		if (association != null) {
			final VersionReferenceDto<TrackerItemDto> from = VersionReferenceDto.of(source);
			final VersionReferenceDto<TrackerItemDto> to = VersionReferenceDto.of(target);
			from.setVersion(null);
			to.setVersion(null);
			association.setSubmitter(user);
			association.setFrom(from);
			association.setTo(to);
			associationDao.create(association);
		}
		return association;
	}
}
