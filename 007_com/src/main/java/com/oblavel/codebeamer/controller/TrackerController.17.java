package com.oblavel.codebeamer.controller;
import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.manager.workflow.TransitionPredicatePlugin;
import com.oblavel.codebeamer.manager.workflow.WorkFlowActionReferenceSettings;
import com.oblavel.codebeamer.manager.workflow.WorkflowActionPlugin;
import com.oblavel.codebeamer.manager.workflow.WorkflowActionPluginManager;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.WorkflowTransitionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ForeignTrackerItemFilterDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionHolder;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterEL;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorController;
import com.oblavel.codebeamer.ui.view.table.DocumentListDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerItemFieldValueDecorator;
import java.util.ArrayList;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {

	public static final Logger logger = Logger.getLogger(TrackerController.class);
	/**
	 * Workflow action conditions may reference either tracker views or issue change filters.
	 */
	public static final Integer[] ACTION_CONDITION_TYPES = new Integer[] { TrackerViewDto.TRACKER_VIEW_TYPE, TrackerViewDto.ISSUE_CHANGES_FILTER };

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerViewManager trackerViewManager;

	@Autowired
	private WorkflowTransitionDao workflowTransitionDao;

	@Autowired
	private WorkflowActionPluginManager workflowActionPluginManager;

	@Autowired
	private EntityReferenceManager entityReferenceManager;

	/**
	 * Decode the JSON definition for a reference filter.
	 *
	 * @param user the authenticated user
	 * @param tracker the current tracker where the rule will be used
	 * @param definition the JSON definition for a reference filter as serialized by {@link #describeReferenceFilter(UserDto, ForeignTrackerItemFilterDto)}
	 * @param resolver the {@link TrackerItemFieldHandler} to this tracker
	 * @return the decoded reference filter for a {@link WorkflowActionDto}, or NULL if there is no reference encoded
	 *
	 * @see #describeReferenceFilter(UserDto, ForeignTrackerItemFilterDto)
	 */
	protected ForeignTrackerItemFilterDto decodeReferenceFilter(UserDto user, TrackerDto tracker, JsonNode definition, TrackerItemFieldHandler resolver) {
		ForeignTrackerItemFilterDto result = null;

		// An empty object or a non-object node means no reference filter, and null is returned.
		if (definition != null && definition.isObject() && definition.size() > 0) {
			String field = getString(definition.get("refType"), "value");
			Integer trackerId = getInteger(definition.get("tracker"), "id");
			Integer statusId = getInteger(definition.get("status"), "id");

			if (field != null && trackerId != null) {
				// The refType value may carry a suffix after "|"; only the part before it is used.
				// A numeric part is taken as a field id on this tracker, giving an outgoing
				// reference. Otherwise it is a field name on the referring tracker, giving an
				// incoming reference.
				String fieldName = StringUtils.substringBefore(field, "|");
				boolean outgoing = StringUtils.isNumeric(fieldName);

				TrackerLayoutLabelDto fieldLayout = null;

				if (outgoing) {
					// An unknown field id or a failing lookup is swallowed, so the filter is
					// silently dropped instead of failing the whole decode.
					try {
						fieldLayout = resolver.getBasicLayout(tracker.getId()).<TrackerLayoutLabelDto>getField(Integer.valueOf(fieldName));
					} catch (Throwable e) {

					}
				} else {
					fieldLayout = resolver.getBasicLayout(trackerId).getFieldByName(fieldName);
				}

				// Without a resolved field layout no filter is built, even when a tracker id was
				// given.
				if (fieldLayout != null) {
					result = new ForeignTrackerItemFilterDto(new IdentifiableDto(trackerId), statusId, fieldLayout, outgoing);
				}
			}
		}

		return result;
	}

	/**
	 * Describe the {@link WorkFlowActionReferenceSettings}.
	 *
	 * @param referenceSettings the settings for whether or how to update the reference
	 * @return all the reference settings in a Map
	 */
	private Map<String, Object> describeReferenceSettings(WorkFlowActionReferenceSettings referenceSettings) {
		final Map<String, Object> result = new HashMap<String, Object>();

		// A null settings object is described as all flags false with version "NONE", so the
		// client always receives every key.
		result.put("propagateSuspects", referenceSettings == null ? Boolean.FALSE : Boolean.valueOf(referenceSettings.isPropagateSuspects()));
		result.put("reverseSuspect", referenceSettings == null ? Boolean.FALSE : Boolean.valueOf(referenceSettings.isReverseSuspect()));
		result.put("bidirectionalSuspect", referenceSettings == null ? Boolean.FALSE : Boolean.valueOf(referenceSettings.isBidirectionalSuspect()));
		result.put("propagateDependencies", referenceSettings == null ? Boolean.FALSE : Boolean.valueOf(referenceSettings.isPropagateDependencies()));
		result.put("version", referenceSettings == null ? "NONE" : referenceSettings.getVersion());

		return result;
	}

	/**
	 * Decode the user provided tags for {@link WorkflowActionDto}.
	 *
	 * @param tags the user provided tags for {@link WorkflowActionDto}
	 * @return the decoded tags, or NULL on any error
	 */
	private List<LabelDto> decodeTags(JsonNode tags) {
		if (tags == null)
			return null;

		try {
			List<LabelDto> labels = new ArrayList<LabelDto>();
			// Tags are a single ";"-separated string; blank entries are skipped, so "a;;b" yields
			// two labels. Any failure yields null rather than a partial list.
			for(String tag: StringUtils.split(tags.asText(), ";")) {
				if (!StringUtils.isBlank(tag)) {
					LabelDto label = new LabelDto();
					label.setDisplayName(tag);
					labels.add(label);
				}
			}
			return labels;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Decode the user provided reference settings for {@link WorkflowActionDto}.
	 *
	 * @param referenceSettings the user provided reference settings for a {@link WorkflowActionDto}
	 * @return the decoded reference settings, on any error NULL
	 */
	private WorkFlowActionReferenceSettings decodeReferenceSettings(JsonNode referenceSettings) {
		if (referenceSettings == null)
			return null;

		try {
			boolean propagateSuspects = referenceSettings.get("propagateSuspects").asBoolean();
			boolean reverseSuspect = referenceSettings.get("reverseSuspect").asBoolean();
			// bidirectionalSuspect is optional and defaults to false. The other keys are required:
			// a missing one throws, which the catch turns into null settings.
			boolean bidirectionalSuspect = (referenceSettings.get("bidirectionalSuspect") != null) ? referenceSettings.get("bidirectionalSuspect").asBoolean() : false;
			boolean propagateDependencies = referenceSettings.get("propagateDependencies").asBoolean();
			String version = referenceSettings.get("version").asText();

			return new WorkFlowActionReferenceSettings(propagateSuspects, reverseSuspect, bidirectionalSuspect, propagateDependencies, version);
		} catch (Throwable e) {
			return null;
		}
	}

	protected Map<String, Object> describeWorkflowAction(HttpServletRequest request, UserDto user, TrackerDto tracker,
			WorkflowActionDto action, DocumentListDecorator decorator, TrackerItemFieldValueDecorator valueDecorator) {
		Map<String, Object> result = (Map) ResponseViewHandler.prepare(action, "WorkflowActionEditor", user, request, request.getLocale(), trackerManager.getMessageSource());

		result.put("comment", decorator.getComment());
		result.put("reference", describeReferenceFilter(user, action.getForeignItemFilter()));
		result.put("parameters", describeActionParameters(request, user, tracker, workflowActionPluginManager.getPlugin(action.getName()), action.getParameters(), valueDecorator));
		result.put("fieldUpdates", describeFieldUpdates(request, user, tracker, action.getFieldUpdates(), valueDecorator));
		result.put("referenceSettings", describeReferenceSettings(action.getReferenceSettings()));
		result.put("tags", describeTags(action.getTags()));
		result.put("statusForTaggedSprints", action.getStatusForTaggedSprints());

		UserDto executeAs = action.getExecuteAs();

		if (executeAs != null && executeAs.getId() != null) {
			// The current-user placeholder is rendered by its localized label rather than as a
			// real user reference.
			if (IdentifiableDto.equals(executeAs, UserSelectorController.CURRENT_USER)) {
				result.put("executeAs", entityReferenceManager.renderReferences(user, request, Collections.singletonMap(UserSelectorController.CURRENT_USER.getId().toString(), trackerManager.getText(request, UserSelectorController.CURRENT_USER.getName(), "Current User")), null, false));
			} else {
				result.put("executeAs", entityReferenceManager.renderReferences(user, request, null, Collections.singletonList(executeAs), false));
			}
		}

		return result;
	}

	private String describeTags(List<LabelDto> tags) {
		StringBuilder result = new StringBuilder();

		if(tags != null) {
			for (LabelDto tag: tags) {
				// The inverse of decodeTags: names are joined with ";" and no separator is written
				// before the first one.
				if (result.length() != 0)
					result.append(";");
				result.append(tag.getName());
			}
		}

		return result.toString();
	}

	protected TrackerViewDto decodeTrackerView(UserDto user, TrackerDto tracker, JsonNode definition, Integer... type) {
		TrackerViewDto result = null;

		if (definition != null && !definition.isNull()) {
			Integer id = getInteger(definition, "id");

			// Ids that are null, zero or negative mean no view. When a name is sent it is trusted
			// as is; otherwise the view is looked up by id.
			if (id != null && id > 0) {
				String name = getString(definition, "name");
				NamedDto key = null;

				if (StringUtils.isNotBlank(name)) {
					key = new NamedDto(id, name);
				} else {
					key = trackerViewManager.findById(user, id);
				}

				result = trackerItemManager.getTrackerView(tracker, key, type);
			}
		}

		return result;
	}

	protected <T extends ArtifactDto & WorkflowActionHolder> WorkflowActionDto decodeWorkflowAction(HttpServletRequest request, UserDto user,
			T parent, JsonNode definition,
			TrackerItemFieldHandler resolver, TrackerItemFieldValueDecorator decorator) {
		WorkflowActionDto result = null;

		if (parent != null && definition != null && definition.isObject()) {
			TrackerDto tracker = parent.getTracker();

			String name = StringUtils.trimToNull(getString(definition.get("name"), null));

			WorkflowActionPlugin plugin = null;

			// An unknown or blank plugin name yields null, and the caller skips the action.
			if ((plugin = workflowActionPluginManager.getPlugin(name)) != null) {
				result = new WorkflowActionDto(name, getInt(definition.get("index"), null), null);
				result.setDescription(getString(definition.get("description"), null));
				result.setParent(parent);
				result.setProject(parent.getProject());
				// Creation and modification times are taken from the parent, so the actions share
				// the parent's timestamp.
				result.setCreatedAt(parent.getLastModifiedAt());
				result.setOwner(user);
				result.setLastModifiedBy(user);
				result.setLastModifiedAt(parent.getLastModifiedAt());
				result.setComment(null);
				result.setCondition(decodeTrackerView(user, tracker, definition.get("condition"), ACTION_CONDITION_TYPES));
				result.setForeignItemFilter(decodeReferenceFilter(user, tracker, definition.get("reference"), resolver));
				result.setParameters(decodeActionParameters(request, plugin, result, definition.get("parameters"), decorator));
				result.setFieldUpdates(decodeFieldUpdates(request, user, tracker, result, definition.get("fieldUpdates"), resolver, decorator));
				result.setReferenceSettings(decodeReferenceSettings(definition.get("referenceSettings")));
				result.setTags(decodeTags(definition.get("tags")));
				result.setStatusForTaggedSprints(definition.get("statusForTaggedSprints").asText());

				ReferenceDto<?> reference = entityReferenceManager.getEntityReferenceResolver().decodeInterwikiLink(encodeFieldValue(definition.get("executeAs")));

				if (reference != null && EntityCache.USER_TYPE.equals(reference.getTypeId()) && reference.getId() != null) {
					// The current-user placeholder id maps back to the shared placeholder instead
					// of a real user from the cache.
					result.setExecuteAs(UserSelectorController.CURRENT_USER.getId().equals(reference.getId()) ? UserSelectorController.CURRENT_USER : resolver.getEntityCache().getUser(reference.getId()));
				}
			}
		}

		return result;
	}

	protected List<WorkflowActionDto> decodeWorkflowActions(HttpServletRequest request, UserDto user,
			WorkflowTransitionDto transition, JsonNode definition,
			TrackerItemFieldHandler resolver, TrackerItemFieldValueDecorator decorator
		) {
		List<WorkflowActionDto> result = Collections.emptyList();

		if (transition != null && definition != null && definition.isArray() && definition.size() > 0) {
			result = new ArrayList<WorkflowActionDto>(definition.size());

			for (final Iterator<JsonNode> it = definition.iterator(); it.hasNext(); ) {
				WorkflowActionDto action = decodeWorkflowAction(request, user, transition, it.next(), resolver, decorator);

				// Duplicates are detected with equalAction against the actions already accepted;
				// the first one wins and later copies are only logged.
				if (action != null && action.getName() != null) {
					boolean duplicate = false;

					for (WorkflowActionDto existing : result) {
						if (WorkflowActionDto.equalAction(existing, action)) {
							duplicate = true;
							break;
						}
					}

					if (duplicate) {
						logger.warn("Ignoring duplicate workflow action " + action + " for " + transition + " on " + transition.getTracker());
					} else {
						// Ordinals are dense and follow the accepted order, so skipped or
						// duplicate entries leave no gaps.
						action.setOrdinal(result.size());
						result.add(action);
					}
				}
			}
		}

		return result;
	}

	protected Map<String, Object> describeTransition(HttpServletRequest request, UserDto user, TrackerDto tracker,
			WorkflowTransitionDto transition, DocumentListDecorator decorator, TrackerItemFieldValueDecorator valueDecorator) {
		Map<String, Object> result = (Map) ResponseViewHandler.prepare(transition, "WorkflowTransitionEditor", user, request, request.getLocale(), trackerManager.getMessageSource());

		result.put("comment", decorator.getComment());
		result.put("permissions", describeAccessPermissions(transition.getAccessPermissions()));

		List<WorkflowActionDto> actions = workflowTransitionDao.getTransitionActions(user, tracker, transition, false);

		if (actions != null && actions.size() > 0) {
			List<Map<String, Object>> actionDesciptions = new ArrayList<Map<String, Object>>(actions.size());

			for (WorkflowActionDto action : actions) {
				// The decorator is re-initialized for each action so that getComment in
				// describeWorkflowAction reflects that action.
				decorator.initRow(action, 0, 0);
				actionDesciptions.add(describeWorkflowAction(request, user, tracker, action, decorator, valueDecorator));
			}

			result.put("actions", actionDesciptions);
		}

		return result;
	}

	/**
	 * Decode the saved JSON definition for a workflow transition on a tracker.
	 *
	 * @param tracker the current tracker being edited
	 * @param transition a source transition where to start building a new one. NOTE: Parameter MIGHT be modified!
	 * @param definition the JSON definition of a detached WorkflowTransitionDto
	 * @param resolver the {@link TrackerItemFieldHandler} to this tracker
	 * @return a WorkflowTransitionDto built from the JSON definition, or the given transition if there is no object definition
	 */
	protected WorkflowTransitionDto decodeTransition(HttpServletRequest request, UserDto user, TrackerDto tracker,
			List<WorkflowTransitionDto> existing, WorkflowTransitionDto transition, JsonNode definition,
			TrackerItemFieldHandler resolver, TrackerItemFieldValueDecorator decorator
		) {
		// The passed transition is modified in place when one is given. With no object definition
		// it is returned unchanged, possibly null.
		WorkflowTransitionDto result = transition;

		if (definition != null && definition.isObject()) {
			Date now = new Date();
			if (result == null) {
				result = new WorkflowTransitionDto();
				result.setTracker(tracker);
				result.setCreatedAt(now);
				result.setOwner(user);
			}
			result.setLastModifiedBy(user);
			result.setLastModifiedAt(now);
			result.setComment(null);

			Integer id = getInteger(definition.get("id"), null); // id == NULL for new transition
			if (id != null) {
				// A stored transition must not be overwritten with another transition's
				// definition, so an id mismatch is a hard error rather than a message.
				if (transition != null && transition.getId() != null && !transition.getId().equals(id)) {
					throw new IllegalArgumentException("Expected to decode transition id=" + transition.getId() + ", but got transition id=" + id);
				}

				result.setId(id);
			}

			Integer eventId = getInteger(definition.get("eventId"), null);
			if (eventId != null) {
				result.setEvent(WorkflowTransitionDto.Event.byId(eventId));
			}

			NamedDto fromStatus = null;
			// A missing from-status leaves fromStatus null, meaning the transition starts from an
			// unset status.
			Integer fromStatusId = getInteger(definition.get("fromStatus"), "id");

			if (fromStatusId != null) {
				if (fromStatusId.equals(WorkflowTransitionDto.ANY_STATUS.getId())) {
					fromStatus = WorkflowTransitionDto.ANY_STATUS;
				} else {
					fromStatus = resolver.getFieldChoiceOption(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID, fromStatusId);

					// An unknown from-status is reported but still stored as null, so decoding
					// continues and more errors can be collected.
					if (fromStatus == null) {
						GlobalMessages.getLocalMessages(request).error("error.tracker.transition.from.invalid");
					}
				}
			}

			result.setFromStatus(fromStatus);

			NamedDto toStatus = null;
			Integer toStatusId = getInteger(definition.get("toStatus"), "id");

			if (toStatusId != null) {
				if (toStatusId.equals(WorkflowTransitionDto.ANY_STATUS.getId())) {
					toStatus = WorkflowTransitionDto.ANY_STATUS;
				} else {
					toStatus = resolver.getFieldChoiceOption(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID, toStatusId);
				}
			}

			// A transition must have a resolvable target status; ANY_STATUS as target is only
			// accepted for StateExit and FieldUpdate events, so any other event with ANY_STATUS is
			// reported as invalid.
			if ((toStatus == null || (IdentifiableDto.equals(toStatus, WorkflowTransitionDto.ANY_STATUS) && !result.isA(WorkflowTransitionDto.Event.StateExit, WorkflowTransitionDto.Event.FieldUpdate)))) {
				GlobalMessages.getLocalMessages(request).error("error.tracker.transition.to.invalid");
			} else if (IdentifiableDto.equals(fromStatus, toStatus) && !result.isA(WorkflowTransitionDto.Event.FieldUpdate)) {
				GlobalMessages.getLocalMessages(request).error("error.tracker.transition.from.to.same");
			}

			result.setToStatus(toStatus);

			// Uses the original parameter, not result: only when no transition was passed in is
			// the alternate key looked up among the existing transitions, so a re-posted
			// transition without an id keeps the stored id instead of being inserted again.
			if (transition == null) { // Find the existing transition by alternate key if id is not known yet
				if ((transition = WorkflowTransitionDaoImpl.findTransitionByAK(existing, result)) != null) {
					// reset ID
					result.setId(transition.getId());
				}
			}

			// A missing name in the JSON falls back to the matched existing transition's name; if
			// both are absent the blank check below reports the name as required.
			String name = StringUtils.defaultString(getString(definition.get("name"), null), (transition != null ? transition.getName() : null));

			if (StringUtils.isBlank(name)) {
				GlobalMessages.getLocalMessages(request).error("errors.required", trackerManager.getText(request, "tracker.transition.name.label", "Name"));
			} else if (transition != null && StringUtils.equals(name, trackerManager.getText(request, "tracker.transition." + transition.getName() + ".label", transition.getName()))) {
				// preserve transition name in locale when localized translation kept by user
				name = transition.getName();
			}

			result.setName(name);
			result.setDescription(getString(definition.get("description"), null));
			// A description without an explicit format defaults to "W"; with no description the
			// format stays null.
			result.setDescriptionFormat(StringUtils.defaultString(getString(definition.get("descFormat"), null), (result.getDescription() != null ? "W" : null)));
			result.setHidden(getBoolean(definition.get("hidden"), null));

			String predicateId = getString(definition.get("predicate"), null);

			if (predicateId != null) {
				TransitionPredicatePlugin plugin = workflowTransitionDao.getTransitionPredicate(predicateId);

				if (plugin == null) {
					GlobalMessages.getLocalMessages(request).error("error.tracker.transition.predicate.invalid", predicateId);
				}
			}

			result.setPredicateId(predicateId);

			// Only the "predicateExpression" predicate carries an expression; it is compiled
			// against the tracker layout as a Boolean expression before being stored, so an
			// expression that fails to compile is reported and never saved.
			if ("predicateExpression".equals(predicateId)) {
				String expression = getString(definition.get("predicateExpression"), null);

				if (StringUtils.isBlank(expression)) {
					GlobalMessages.getLocalMessages(request).error("tracker.transition.predicate.expression.missing");
				} else {
					try {
						// compile here in order to get valid expressions saved
						TrackerItemFilterEL.compile(resolver.getBasicLayout(tracker.getId()), expression, Boolean.class);

						// save it
						result.setAttribute("predicateExpression", expression);
					} catch (Throwable e) {
						GlobalMessages.getLocalMessages(request).error("tracker.transition.predicate.expression.invalid", e.getMessage());
					}
				}
			}

			// The guard view type comes from the event; events without a guard type always get a
			// null guard, whatever the JSON holds. This assumes the event is set, either decoded
			// above or already on the passed transition.
			final Integer guardType = result.getEvent().getGuardType();
			result.setGuard(guardType != null ? decodeTrackerView(user, tracker, definition.get("guard"), guardType) : null);

			List<WorkflowActionDto> actions = decodeWorkflowActions(request, user, result, definition.get("actions"), resolver, decorator);
			// An empty action list is stored as null rather than as an empty list.
			result.setActions((actions != null && actions.size() > 0) ? actions : null);

			List<AccessPermissionDto> accessPermissions = getAccessPermissions(definition.get("permissions"));
			result.setAccessPermissions(accessPermissions);
		}

		return result;
	}

	/**
	 * Decode the JSON rules for a tracker where users has to update the live workflow.
	 *
	 * @param user the authenticated user
	 * @param tracker the tracker where the workflow transitions will be applied
	 * @param definition the JSON definition of transitions
	 * @param resolver the {@link TrackerItemFieldHandler} to this tracker
	 * @return the list of the decoded user defined workflow transitions, or an empty list if there are none
	 */
	protected List<WorkflowTransitionDto> decodeTransitions(HttpServletRequest request, UserDto user, TrackerDto tracker, List<WorkflowTransitionDto> existing,
			JsonNode definition, TrackerItemFieldHandler resolver, TrackerItemFieldValueDecorator decorator) {

		List<WorkflowTransitionDto> result = Collections.emptyList();

		// build this' transitions
		if (tracker != null && definition != null && definition.isArray() && definition.size() > 0) {
			result = new ArrayList<WorkflowTransitionDto>(definition.size());

			for (final Iterator<JsonNode> it = definition.iterator(); it.hasNext();) {
				WorkflowTransitionDto transition = decodeTransition(request, user, tracker, existing, null, it.next(), resolver, decorator);

				// Only state transitions are kept unconditionally; other event kinds are dropped
				// unless they carry at least one action.
				if (transition != null && (transition.isA(WorkflowTransitionDto.Event.StateTransition) || CollectionUtils.isNotEmpty(transition.getActions()))) {
					result.add(transition);
				}
			}

			// if no errors so far
			if (GlobalMessages.getLocalMessages(request).isEmpty() && result.size() > 1) {
				for (int i = 0, last = result.size() - 1; i < last; ++i) {
					final WorkflowTransitionDto transition = result.get(i);

					for (int j = i + 1; j <= last; ++j) {
						final WorkflowTransitionDto duplicate = result.get(j);

						if (WorkflowTransitionDto.AlternateKey.equals(transition, duplicate)) {
							GlobalMessages.getLocalMessages(request).error("error.tracker.transition.exists",
									((transition.getFromStatus() != null) ? trackerManager.getText(request, "tracker.choice." + transition.getFromStatus().getName() + ".label", transition.getFromStatus().getName()) : trackerManager.getText(request, "tracker.transition.unset.status", "Unset")),
									trackerManager.getText(request, "tracker.choice." + transition.getToStatus().getName() + ".label", transition.getToStatus().getName()));
							// One message per transition is enough, so the inner loop stops at the
							// first duplicate; later pairs are still checked from the next outer
							// index.
							break;
						}
					}
				}
			}
		}

		return result;
	}
}
