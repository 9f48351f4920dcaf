package com.oblavel.codebeamer.controller;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Maps;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemsWithFieldValuesDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.FieldValueCombinations;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.LabelMapSpecialValueResolver;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorSpecialValues;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.ui.view.table.TrackerItemFieldValueDecorator;
import com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail.TrackerHistoryAuditService;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TrackerController extends AbstractJsonController implements IReportSelectorController {

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerFieldDao trackerFieldDao;

	@Autowired
	private WorkflowTransitionDao workflowTransitionDao;

	@Autowired
	private EntityReferenceManager entityReferenceManager;

	@Autowired
	private RoleDao roleDao;

	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	@Autowired
	private TrackerHistoryAuditService trackerHistoryAuditService;

	@RequestMapping(value = "/trackers/ajax/referencingTrackers.spr", method = RequestMethod.GET)
	@ResponseView("ReferencingTrackers")
	public Map<String, Set<TrackerDto>> findReferencingTrackers(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId,
			@RequestParam(value = "forInsert", required = false) final Boolean forInsert) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);

		final TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker == null) {
			// A tracker that cannot be found is reported as denied access, so a missing tracker
			// and a forbidden one give the same error.
			throw new AccessRightsException(trackerManager.getText(request, "error.access.to.entity.denied", "User \"{0}\" has no permission to access {1} with id = {2}",
					user != null ? user.getName() : "null", trackerManager.getText(request, "tracker.label", "Tracker"), trackerId));
		}

		Map<String, Set<TrackerDto>> result = Collections.emptyMap();
		// Invisible trackers are filtered out; forInsert is false when the parameter is absent.
		final Map<String, List<TrackerDto>> references = trackerManager.findReferencingTrackers(user, tracker.getId(), EnumSet.of(TrackerManager.SpecialTrackerFilter.Invisible),
				Boolean.TRUE.equals(forInsert));
		if (references != null && references.size() > 0) {
			// localize and sort the referencing trackers
			final Locale locale = request.getLocale();
			final TrackerManager.TrackerComparator comparator = new TrackerManager.TrackerComparator(Collator.getInstance(locale));

			// A LinkedHashMap keeps the grouping order returned by the manager for the response.
			result = new LinkedHashMap<String, Set<TrackerDto>>(references.size());
			for (final Map.Entry<String, List<TrackerDto>> reference : references.entrySet()) {
				result.put(reference.getKey(), trackerManager.getLocalizedTrackerSet(reference.getValue(), locale, comparator));
			}
		}
		return result;
	}

	/**
	 * Resolves the special field values ("*" for any tracker, "NULL" for empty)
	 * for the tracker combi filter, and additionally accepts the reference ids
	 * that are allowed by the values of the previous reference field.
	 */
	static class SpecialCombiFieldValueResolver extends LabelMapSpecialValueResolver {
		/**
		 * Contains the allowed references per tracker reference id. The key is
		 * the reference id of the tracker and the values are the values of
		 * its reference types.
		 */
		private Map<String, Set<String>> allowedRefsPerTracker;

		/**
		 * Holds the field value of the previous reference field(s).
		 */
		private List<Map<String, String>> prevRefFieldValues;

		/**
		 *
		 * @param referencesPerTracker references grouped by tracker and reference type
		 */
		public SpecialCombiFieldValueResolver(final Map<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>> referencesPerTracker) {
			// "*" stands for any tracker and "NULL" for an empty value; both are always treated as
			// special.
			put("*", "tracker.filter.Any.label");
			put("NULL", "--");

			// convert into a quick look-up structure
			if (referencesPerTracker != null && referencesPerTracker.size() > 0) {
				allowedRefsPerTracker = new HashMap<String, Set<String>>(referencesPerTracker.size());
				for (final Map.Entry<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>> tracker : referencesPerTracker.entrySet()) {
					final Map<LabelValueBean, Set<TrackerDto>> references = tracker.getValue();
					// Trackers with a null key or without reference types are skipped, so they
					// never allow any id.
					if ((tracker.getKey() != null) && (references != null) && (references.size() > 0)) {
						final Set<String> refTypes = new HashSet<String>(references.size());
						for (final LabelValueBean refType : references.keySet()) {
							refTypes.add(refType.getValue());
						}
						allowedRefsPerTracker.put(ReferenceHandlerSupport.getReferenceId(tracker.getKey()), refTypes);
					}
				}
			}
		}

		/**
		 * @return the prevRefFieldValues
		 */
		public List<Map<String, String>> getPrevRefFieldValues() {
			return prevRefFieldValues;
		}

		/**
		 * @param prevRefFieldValues
		 *            the prevRefFieldValues to set
		 */
		public void setPrevRefFieldValues(final List<Map<String, String>> prevRefFieldValues) {
			this.prevRefFieldValues = prevRefFieldValues;
		}

		/**
		 * Also treats the reference types allowed by the previous reference
		 * field values as special.
		 */
		@Override
		public boolean isSpecialReferenceId(final String id) {
			if (super.isSpecialReferenceId(id)) {
				return true;
			}

			// An id is also accepted when it is a reference type allowed by any tracker selected
			// in the previous reference field; with no previous values only the base special ids
			// count.
			if ((allowedRefsPerTracker != null) && (prevRefFieldValues != null) && (prevRefFieldValues.size() > 0)) {
				for (final Map<String, String> prevRefFieldValue : prevRefFieldValues) {
					// Each decoded value map is looked up by its "value" entry, which holds the
					// reference id of the tracker used as the key of allowedRefsPerTracker.
					final String value = prevRefFieldValue.get("value");
					if (value != null) {
						final Set<String> refTypes = allowedRefsPerTracker.get(value);
						if ((refTypes != null) && refTypes.contains(id)) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	@RequestMapping(value = "/trackers/ajax/countTrackerItemsWithFieldValues.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> countTrackerItemsWithFieldValues(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId, @RequestParam("fieldId") final Integer fieldId) {
		int trackers = 0;
		int items = 0;
		// At most 20 items are returned as links; the counts below come from the statistic and may
		// cover more items.
		final int resultItemLimit = 20;
		final Map<Integer, String> itemLinks = Maps.newHashMap();

		if ((trackerId != null) && (fieldId != null)) {
			final UserDto user = ControllerUtils.getCurrentUser(request);
			final String contextPath = request.getContextPath();
			final TrackerItemsWithFieldValuesDto result = trackerManager.countTrackerItemsWithFieldValues(user, trackerId, Collections.singletonList(fieldId), resultItemLimit);
			if (result != null) {
				if (CollectionUtils.isNotEmpty(result.getItems())) {
					for (final ReferenceDto<TrackerItemDto> item : result.getItems()) {
						final TrackerItemDto trackerItem = item.getDto();
						if (trackerItem != null) {
							// The short description is HTML escaped because it is placed inside
							// markup sent to the client; the URL is joined to the context path
							// without escaping.
							itemLinks.put(trackerItem.getId(), "<a target='_blank' href='" + contextPath + trackerItem.getUrlLink() + "'>" + StringEscapeUtils.escapeHtml(trackerItem.getShortDescription()) + "</a>");
						} else {
							// Items whose DTO is not available still get an entry with an empty
							// link; a null id is mapped to -1, so several such items collapse into
							// one entry.
							itemLinks.put((item.getId() == null ? Integer.valueOf(-1) : item.getId()), "");
						}
					}
				}

				if (MapUtils.isNotEmpty(result.getStatistic())) { // count items and trackers if needed
					// The statistic maps each tracker to its item count, so its size is the number
					// of trackers and the sum of its non-null values is the item total. For
					// example {a=3, b=null, c=4} gives 3 trackers and 7 items.
					trackers = result.getStatistic().size();
					for (final Integer value : result.getStatistic().values()) {
						if (value != null) {
							items += value;
						}
					}
				}
			}
		}

		final Map<String, Object> result = new LinkedHashMap<String, Object>(4);
		result.put("trackers", trackers);
		result.put("items", items);
		result.put("itemLinks", itemLinks);
		return result;
	}

	public List<List<Object>> getTrackerFieldCombinations(final HttpServletRequest request, final UserDto user, final TrackerDto tracker, final List<TrackerLayoutLabelDto> fields, final Map<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>> referencesPerTracker) {
		List<List<Object>> result = Collections.emptyList();

		// Combinations need at least two fields; with fewer, or without a tracker, an empty
		// immutable list is returned.
		if ((tracker != null) && (fields != null) && (fields.size() >= 2)) {
			final List<Integer> fieldIds = PersistenceUtils.grabIds(true, fields);
			final Set<Map<Integer, String>> combinations = FieldValueCombinations.group(fieldIds, trackerFieldDao.getValueCombinations(tracker.getId(), fieldIds));
			// The grouped combinations are keyed by field id, so a field missing from a
			// combination yields a null value for decoding.
			if (combinations.size() > 0) {
				// resolve fields (foreign-key attributes) to values
				// (strings or object identifier)
				final SpecialCombiFieldValueResolver resolver = new SpecialCombiFieldValueResolver(referencesPerTracker);

				UserSelectorSpecialValues members = null;
				result = new ArrayList<List<Object>>(combinations.size());
				for (final Map<Integer, String> combination : combinations) {
					final List<Object> combiVals = new ArrayList<Object>(fields.size());

					// Previous reference values apply only within one combination and only to the
					// field directly after a reference field, so they are cleared at the start of
					// every row.
					resolver.setPrevRefFieldValues(null);
					for (final TrackerLayoutLabelDto field : fields) {
						final String value = combination.get(field.getId());
						// Attachments and user reference fields share one resolver that carries
						// the special values of the combi resolver; it is built lazily once and
						// reused for all rows, so it does not see later changes to
						// prevRefFieldValues.
						if (TrackerItemFieldHandler.ATTACHMENTS_LABEL_ID.equals(field.getId()) || field.isUserReferenceField()) {
							if (members == null) {
								members = new UserSelectorSpecialValues();
								members.putAll(resolver);
							}
							final List<Map<String, String>> values = entityReferenceManager.decodeReferenceFieldValues(user, request, tracker.getId(), field, value, members);
							combiVals.add(values);
						} else if (TrackerItemFieldHandler.fieldIsReference(field)) {
							final List<Map<String, String>> values = entityReferenceManager.decodeReferenceFieldValues(user, request, tracker.getId(), field, value, resolver);
							combiVals.add(values);
							// The decoded values of this reference field become the context for
							// the next field, letting it accept the reference types that the
							// chosen trackers allow.
							resolver.setPrevRefFieldValues(values);

						} else {
							combiVals.add(value);
							// A plain field breaks the reference chain, so the next reference
							// field gets no extra allowed ids.
							resolver.setPrevRefFieldValues(null);
						}
					}
					result.add(combiVals);
				}
			}
		}
		return result;
	}

	@RequestMapping(value = "/trackers/ajax/fieldValueCombinations.spr", method = RequestMethod.GET)
	@ResponseView
	public List<List<Object>> getTrackerFieldCombinations(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId, @RequestParam("fieldId") final String fieldId,
			@RequestParam("fieldType") final String fieldType) {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);

		final TrackerDto tracker = cache.getTracker(trackerId);
		final List<TrackerLayoutLabelDto> fields = addChainInfo(request, cache, tracker, StringUtils.split(fieldId, ','), StringUtils.split(fieldType, ','));

		final Map<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>> references = getReferencesBetweenTrackerItemReferenceFields(user, request.getLocale(), fields);

		return getTrackerFieldCombinations(request, user, tracker, fields, references);
	}

	public Map<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>> getReferencesBetweenTrackerItemReferenceFields(final UserDto user, final Locale locale, final List<TrackerLayoutLabelDto> fields) {
		Map<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>> result = Collections.emptyMap();
		if ((fields != null) && (fields.size() >= 2)) {
			// Only the last two fields of the chain are related, so for a chain of three fields
			// only the second and third are used here.
			result = trackerManager.getReferencesBetweenTrackerItemReferenceFields(user, locale, fields.get(fields.size() - 2), fields.get(fields.size() - 1));
		}
		return result;
	}

	public List<Map<String, Object>> encodeReferencesBetweenTrackerItemReferenceFields(final HttpServletRequest request, final UserDto user, final Map<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>> referencesPerTracker) {
		List<Map<String, Object>> result = Collections.emptyList();
		if ((referencesPerTracker != null) && (referencesPerTracker.size() > 0)) {
			int i = 0;
			// The cast assumes renderReferences returns one map per tracker in the key set's
			// iteration order; the loop below pairs entries by position with values(), so both
			// must iterate the same map in the same order or references attach to the wrong
			// tracker.
			result = (List<Map<String, Object>>) (List) entityReferenceManager.renderReferences(user, request, null, referencesPerTracker.keySet(), false);
			for (final Map<LabelValueBean, Set<TrackerDto>> references : referencesPerTracker.values()) {
				// Only the reference type beans (keys) are sent to the client; the target tracker
				// sets are left out of the response.
				result.get(i++).put("references", references.keySet());
			}
		}
		return result;
	}

	public List<Map<String, Object>> getReferencesBetweenTrackerItemReferenceFields(final HttpServletRequest request, final UserDto user, final List<TrackerLayoutLabelDto> fields) {
		return encodeReferencesBetweenTrackerItemReferenceFields(request, user, getReferencesBetweenTrackerItemReferenceFields(user, request.getLocale(), fields));
	}

	@RequestMapping(value = "/trackers/ajax/referencesBetweenTrackerItemReferenceFields.spr", method = RequestMethod.GET)
	@ResponseView
	public List<Map<String, Object>> getReferencesBetweenTrackerItemReferenceFields(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId, @RequestParam("fieldId") final String fieldId,
			@RequestParam("fieldType") final String fieldType) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);

		final TrackerDto tracker = cache.getTracker(trackerId);
		final List<TrackerLayoutLabelDto> fields = addChainInfo(request, cache, tracker, StringUtils.split(fieldId, ','), StringUtils.split(fieldType, ','));

		return getReferencesBetweenTrackerItemReferenceFields(request, user, fields);
	}

	@RequestMapping(value = "/trackers/ajax/referencesAndFieldValueCombinations.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Object> getReferencesAndFieldValueCombinations(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId, @RequestParam("fieldId") final String fieldId,
			@RequestParam("fieldType") final String fieldType) {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);

		final TrackerDto tracker = cache.getTracker(trackerId);
		final List<TrackerLayoutLabelDto> fields = addChainInfo(request, cache, tracker, StringUtils.split(fieldId, ','), StringUtils.split(fieldType, ','));

		final Map<TrackerDto, Map<LabelValueBean, Set<TrackerDto>>> references = getReferencesBetweenTrackerItemReferenceFields(user, request.getLocale(), fields);
		final Map<String, Object> result = new LinkedHashMap<String, Object>(4);
		result.put("references", encodeReferencesBetweenTrackerItemReferenceFields(request, user, references));
		result.put("combinations", getTrackerFieldCombinations(request, user, tracker, fields, references));
		return result;
	}

	@RequestMapping(value = "/proj/tracker/permissions.spr", method = RequestMethod.GET)
	public String getTrackerPermissions(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId, final Model model) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.findById(user, trackerId);

		return showTrackerPermissions(request, user, trackerManager.isUserAdministrator(user, tracker), model);
	}

	@RequestMapping(value = "/trackers/ajax/permissions.spr", method = RequestMethod.POST)
	@ResponseView
	public void setTrackerPermissions(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId, @RequestBody final JsonNode permissions) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);
		// isUserAdministrator is expected to return the tracker only when the user administers it,
		// and to throw otherwise, so no change happens for other users.
		final TrackerDto tracker = trackerManager.isUserAdministrator(user, cache.getTracker(trackerId));

		final List<AccessPermissionDto> accessPermissions = getAccessPermissions(permissions);
		if (tracker instanceof ScmRepositoryDto) {
			// The affected roles must be collected from the old permissions before they are
			// overwritten, since they are derived from both the old and the new set.
			final List<RoleDto> affectedRoles = roleDao.findById(PersistenceUtils.grabRoleIds(artifactManager.getAccessPermissions(trackerId), accessPermissions));
			artifactManager.getArtifactDao().setAccessPermissions(tracker.getId(), null, accessPermissions);

			if (affectedRoles != null && affectedRoles.size() > 0) {
				// Repository roles are only updated when some role was affected by the change.
				scmRepositoryManager.updateRoles(tracker.getProject(), affectedRoles.toArray(new RoleDto[affectedRoles.size()]));
			}
		} else {
			artifactManager.getArtifactDao().setAccessPermissions(tracker.getId(), null, accessPermissions);
		}

		// Permission changes affect the audit trail view, so its cached data for this tracker is
		// dropped.
		trackerHistoryAuditService.clearCache(tracker.getId());
	}

	@RequestMapping(value = "/proj/tracker/stateTransitions.spr", method = RequestMethod.GET)
	public String getTrackerStateTransitions(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId, @RequestParam(value = "revision", required = false) final Integer revision, final Model model) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ArtifactRevision tracker = artifactManager.findRevision(user, trackerId, revision);
		if (tracker != null && tracker.getDto() instanceof TrackerDto) {
			// Called for its access check only; the returned value is not needed.
			trackerManager.isUserAdministrator(user, (TrackerDto) tracker.getDto());
			return showTrackerStateTransitions(request, user, tracker, model);
		}

		// Both a missing revision and one that is not a tracker are reported as missing access.
		throw new AccessRightsException(user + " has no access to tracker: " + trackerId);
	}

	@RequestMapping(value = "/trackers/ajax/stateTransition.spr", method = RequestMethod.POST)
	@ResponseView
	public void validateTrackerStateTransitions(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId, @RequestBody final JsonNode transitionJSON) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.isUserAdministrator(user, trackerManager.findById(user, trackerId));

		// The single transition is checked against an empty list of existing transitions; decoding
		// problems are collected as request messages, not thrown.
		decodeTransition(request, user, tracker, Collections.EMPTY_LIST, null, transitionJSON, TrackerItemFieldHandler.getInstance(user), new TrackerItemFieldValueDecorator(request));
		final GlobalMessages errors = GlobalMessages.getLocalMessages(request);
		// All collected errors are joined into one exception message so the client sees every
		// problem at once.
		if (!errors.isEmpty()) {
			throw new IllegalArgumentException(StringUtils.join(errors.getInfoMessages().getErrors(), " \n"));
		}
	}

	@RequestMapping(value = "/trackers/ajax/stateTransitions.spr", method = RequestMethod.POST)
	@ResponseView
	public void setTrackerStateTransitions(final HttpServletRequest request, @RequestParam("tracker_id") final Integer trackerId, @RequestBody final JsonNode transitionsJSON) throws AccessRightsException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = trackerManager.isUserAdministrator(user, trackerManager.findById(user, trackerId));

		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		// decode the submitted transitions against the existing ones
		final List<WorkflowTransitionDto> existing = workflowTransitionDao.findByTrackerIdAndEvent(tracker.getId(), null, false);
		final List<WorkflowTransitionDto> transitions = decodeTransitions(request, user, tracker, existing, transitionsJSON, resolver, new TrackerItemFieldValueDecorator(request));
		final GlobalMessages errors = GlobalMessages.getLocalMessages(request);
		// Nothing is stored if any transition failed to decode.
		if (!errors.isEmpty()) {
			throw new IllegalArgumentException(StringUtils.join(errors.getInfoMessages().getErrors(), " \n"));
		}

		// The whole set of transitions is written in one call, stamped with the current time.
		workflowTransitionDao.setStateTransitions(user, new Date(), tracker, transitions);
	}

}
