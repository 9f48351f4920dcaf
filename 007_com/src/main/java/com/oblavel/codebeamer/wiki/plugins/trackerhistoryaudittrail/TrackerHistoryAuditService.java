/*
 * Builds audit data about tracker configuration for a wiki plugin. It turns the stored revisions
 * of a tracker, its fields and its workflow transitions into change entries, merges in the
 * histories of the tracker's template chain, and caches the result by tracker id.
 * getTrackerHistoryAuditData is the entry point: it reads or builds the cached
 * TrackerHistoryAuditData under one shared lock, then works on a copy, adding the event log,
 * baseline filtering, baseline entries, permission changes and state-transition diagrams that the
 * parameters ask for. clearCache removes the cached entries of a tracker and the nodes below it,
 * so the next request rebuilds them. The class also returns a field's configuration as of a past
 * time, and it has static helpers that only work once Spring has called the setter methods that
 * fill the static fields.
 */
package com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail;

import com.calsanix.jspwiki.plugin.PluginException;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.StateTransitionComponent;
import com.oblavel.codebeamer.controller.TrackerController;
import com.oblavel.codebeamer.controller.support.ResponseViewHandler;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.audittrail.AuditTrailSupport;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.audit.AuditService;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutHistory;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.TrackerListComparator;
import com.oblavel.codebeamer.ui.view.table.DocumentListDecorator;
import com.oblavel.codebeamer.ui.view.table.RoleDecorator;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.draw.MxGraphPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

/**
 * Service class for collecting data of tracker audit history
 *
 */
@Service
public class TrackerHistoryAuditService {

	private static final Logger logger = Logger.getLogger(TrackerHistoryAuditService.class);

	/**
	 * Fallback text for the head-revision label, used when the message source has no
	 * "document.baselines.head.label" for the locale.
	 */
	private static final String HEAD_REVISION = "HEAD revision";
	/**
	 * Placeholder shown when a choice option has no flag meaning, or when a reference type label
	 * is missing or its key is blank.
	 */
	private static final String UNSET_LABEL = "--";
	/**
	 * Fallback text for the access exception, used when the localized message key is missing.
	 */
	private static final String MISSING_PERMISSION_MSG = "You don't have permission to view the details of the template tracker!";

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerLayoutDao trackerLayoutDao;

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private StateTransitionComponent stateTransitionComponent;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private TrackerController trackerController;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerDao trackerDao;

	@Autowired
	private AuditTrailSupport auditTrailSupport;

	@Autowired
	private AuditService auditService;

	/**
	 * Holds one TrackerHistoryAuditData per tracker id. An entry is built once and reused by later
	 * requests until clearCache removes it.
	 */
	@Autowired
	@Qualifier("trackerHistoryAuditCache")
	private Cache cache;

	/**
	 * One monitor for all trackers, so only one thread at a time can build cache entries, for any
	 * tracker.
	 */
	private final Object lockObject = new Object();

	/**
	 * Maps trackers to their ids. It is used to build the id list for the batch revision-history
	 * query and the permission audit query.
	 */
	private final Function<TrackerDto, Integer> TRACKER_ID_MAP_FUNCTION = new Function<TrackerDto, Integer>() {
		@Override
		public Integer apply(TrackerDto tracker) {
			return tracker.getId();
		}
	};

	/**
	 * Static, but filled by the instance setter setApplicationContext. The static getBasicLayoutAt
	 * fails with a NullPointerException if it is called before Spring has injected this service.
	 */
	static ApplicationContext context;

    /**
     * Static, filled by setSimpleMessageResolver. getReferenceTypeLabel reads it, so that method
     * works only after this service has been created.
     */
    private static SimpleMessageResolver messageResolver;

	/**
	 * Fetches the tracker history audit data for one or more trackers.
	 *
	 * @param parameters parameters determining which data to fetch
	 * @return a map containing each tracker as a key, and the audit data as the value
	 * @throws TrackerHistoryAuditAccessException
	 */
	public Map<TrackerDto, TrackerHistoryAuditData> getTrackerHistoryAuditData(TrackerHistoryAuditTrailPluginParameters parameters) throws TrackerHistoryAuditAccessException {
		try {
			// The message source and locale both come from the request. They localize the head
			// label, the permission names and the access-error text, and the locale also drives
			// the tracker sort order.
			final MessageSource messageSource = ControllerUtils.getMessageSource(parameters.getRequest());
			final Locale locale = ControllerUtils.getLocale(parameters.getRequest());
			final String headRevision = messageSource.getMessage("document.baselines.head.label", null, HEAD_REVISION, locale);
			// A TreeMap sorted by the requested tracker-list order, so the result iterates in
			// display order. Two trackers that the comparator treats as equal share one key, and
			// the later one replaces the earlier one.
			Map<TrackerDto, TrackerHistoryAuditData> result = new TreeMap<TrackerDto, TrackerHistoryAuditData>(
					new TrackerListComparator(parameters.getTrackerListSorting(), locale));

			// Loads the project's defined roles once, localized, for every tracker. getPermissions
			// only reports roles that appear in this list.
			List<RoleDto> roles = new RoleDecorator(parameters.getRequest()).localize(projectManager.getDefinedRoles(parameters.getProject().getId()), true);
			// Sorts permissions by their localized label, found under the key "permission.<enum
			// name>.label", rather than by enum order.
			Comparator<TrackerPermission> trackerPermissionComparator = new Comparator<TrackerPermission>() {
				private String getMessage(TrackerPermission permission) {
					return messageSource.getMessage("permission." + permission.name() + ".label", null, locale);
				}

				@Override
				public int compare(TrackerPermission tp1, TrackerPermission tp2) {
					return getMessage(tp1).compareTo(getMessage(tp2));
				}
			};

			// Revisions for all requested trackers are fetched in one query and then looked up by
			// id inside the loop.
			List<Integer> trackerIds = Lists.transform(parameters.getTrackers(), TRACKER_ID_MAP_FUNCTION);
			Map<Integer, List<ArtifactDto>> trackerRevisions = artifactDao.findRevisionHistory(trackerIds);

			for (TrackerDto tracker : parameters.getTrackers()) {
				// A tracker is skipped only when its visible flag is explicitly false. A null flag
				// counts as visible.
				if (!parameters.isShowHiddenTrackers() && BooleanUtils.isFalse(tracker.getVisible())) {
					continue;
				}

				Integer trackerId = tracker.getId();
				List<ArtifactDto> trackerArtifactHistory = trackerRevisions.get(trackerId);

				//get a list of tracker objects for each tracker, get the audit history and cache it:
				TrackerHistoryAuditData data = getDataFromCache(trackerId);

				// Double-checked lookup: the cache is read again inside the lock, so a thread that
				// waited while another thread built the entry reuses that entry and does not build
				// it a second time.
				if (data == null) {
					synchronized (this.lockObject) {
						data = getDataFromCache(trackerId);
						if (data == null) {
							data = new TrackerHistoryAuditData();
							// Collects the tracker id followed by each template ancestor's id. The
							// permission check below later uses this path.
							List<Integer> trackerHierarchyPath = Lists.newArrayList();
							trackerHierarchyPath.add(trackerId);
							TrackerLayoutHistory history = trackerLayoutDao.getTrackerLayoutHistory(tracker.getId());

							// getAuditEntries expects a map from object id to revisions. The
							// tracker itself is the single object here.
							Map<Integer, List<ArtifactDto>> trackerRevisionsMap = ImmutableMap.of(trackerId, trackerArtifactHistory);
							List<AbstractAuditEntry> latests = new ArrayList<AbstractAuditEntry>();

							//get tracker history (excluding fields and workflow objects) if there are any changes
							List<GeneralChangeAuditEntry> trackerHistory = getAuditEntries(parameters.getRequest(), trackerRevisionsMap, GeneralChangeAuditEntry.class, tracker, false);
							data.setTrackerChanges(trackerHistory);
							if (CollectionUtils.isNotEmpty(trackerHistory)) {
								latests.add(trackerHistory.get(0));
							}

							// A template id greater than zero marks an inherited tracker. Its
							// first field and transition revisions are then compared with an empty
							// object, not with null.
							Integer parentId = tracker.getTemplateId();
							List<FieldConfigurationChangeAuditEntry> fieldHistory = null;
							if (MapUtils.isNotEmpty(history.getFieldRevisions())) {
								//get tracker field history and workflow history
								fieldHistory = getAuditEntries(parameters.getRequest(), (Map) history.getFieldRevisions(), FieldConfigurationChangeAuditEntry.class, tracker, parentId != null && parentId > 0);
								data.setFieldChanges(fieldHistory);
								if (CollectionUtils.isNotEmpty(fieldHistory)) {
									latests.add(fieldHistory.get(0));
								}
							}

							List<WorkflowChangeAuditEntry> workflowHistory = null;
							if (MapUtils.isNotEmpty(history.getTransitionRevisions())) {
								workflowHistory = getAuditEntries(parameters.getRequest(), (Map) history.getTransitionRevisions(), WorkflowChangeAuditEntry.class, tracker, parentId != null && parentId > 0);
								data.setWorkflowChanges(workflowHistory);
								if (CollectionUtils.isNotEmpty(workflowHistory)) {
									latests.add(workflowHistory.get(0));
								}
							}

							//get histories of the parent trackers as well
							while (parentId != null && parentId > 0) {
								TrackerDto parent = trackerDao.findById(parentId);
								if (parent == null) {
									break;
								}
								TrackerLayoutHistory parentHistory = trackerLayoutDao.getTrackerLayoutHistory(parent.getId());
								trackerHierarchyPath.add(parent.getId());
								// parentId is advanced before the parent histories are converted,
								// so the empty-revision flag passed below shows whether this
								// parent has a template of its own.
								parentId = parent.getTemplateId();

								if (MapUtils.isNotEmpty(parentHistory.getFieldRevisions())) {
									//filter on objects not yet changed during the tracker history
									Map<Integer, AbstractAuditEntry> fieldAuditEntryMap = getAuditEntryMap((List) fieldHistory);
									List<FieldConfigurationChangeAuditEntry> parentFieldHistory = getAuditEntries(parameters.getRequest(), (Map) parentHistory.getFieldRevisions(), FieldConfigurationChangeAuditEntry.class, tracker, parentId != null && parentId > 0);
									// If the tracker has no own field history, the list is created
									// here and attached to data, so the entries merged from
									// parents are kept.
									if (fieldHistory == null) {
										fieldHistory = new ArrayList<FieldConfigurationChangeAuditEntry>();
										data.setFieldChanges(fieldHistory);
									}

									List<FieldConfigurationChangeAuditEntry> itemsToRemove = new ArrayList<FieldConfigurationChangeAuditEntry>();
									// A parent entry is dropped when the tracker already has an
									// entry for the same object and the parent entry orders after
									// it under compareTo. For example, if a field's own entry
									// ranks before its parent entry, that parent entry is
									// discarded and all others for the field are kept.
									for (FieldConfigurationChangeAuditEntry entry : parentFieldHistory) {
										AbstractAuditEntry fieldAuditEntry = fieldAuditEntryMap.get(entry.getGenericId());
										if (fieldAuditEntry != null) {
											if (entry.compareTo(fieldAuditEntry) > 0) {
												itemsToRemove.add(entry);
											}
										}
									}
									parentFieldHistory.removeAll(itemsToRemove);
									fieldHistory.addAll(parentFieldHistory);
								}

								if (MapUtils.isNotEmpty(parentHistory.getTransitionRevisions())) {
									//filter on objects not yet changed during the tracker history
									Map<Integer, AbstractAuditEntry> transitionAuditEntryMap = getAuditEntryMap((List) workflowHistory);
									List<WorkflowChangeAuditEntry> parentWorkflowHistory = getAuditEntries(parameters.getRequest(), (Map) parentHistory.getTransitionRevisions(), WorkflowChangeAuditEntry.class, tracker, parentId != null && parentId > 0);

									if (workflowHistory == null) {
										workflowHistory = new ArrayList<WorkflowChangeAuditEntry>();
										data.setWorkflowChanges(workflowHistory);
									}
									List<WorkflowChangeAuditEntry> itemsToRemove = new ArrayList<WorkflowChangeAuditEntry>();
									for (WorkflowChangeAuditEntry entry : parentWorkflowHistory) {
										AbstractAuditEntry transitionAuditEntry = transitionAuditEntryMap.get(entry.getGenericId());
										if (transitionAuditEntry != null) {
											if (entry.compareTo(transitionAuditEntry) > 0) {
												itemsToRemove.add(entry);
											}
										}
									}
									parentWorkflowHistory.removeAll(itemsToRemove);
									workflowHistory.addAll(parentWorkflowHistory);
								}
							}

							// Runs after the whole chain is merged, so missing old values and
							// labels can be taken from entries that came from ancestors.
							updateAuditEntryValues((List) fieldHistory);
							updateAuditEntryValues((List) workflowHistory);
							updateFieldConfigurationChangeAuditEntryLabels(fieldHistory);

							if (CollectionUtils.isNotEmpty(latests)) {
								// latests holds at most three entries: the top tracker, field and
								// workflow entry. Sorting in reverse natural order puts the
								// greatest entry under compareTo first. Entries merged from
								// parents are not candidates.
								Collections.sort(latests, Collections.reverseOrder());
								data.setLatestChange(latests.get(0));
							}

							// get a list of all roles with explicitly granted rights on the object
							Map<RoleDto, List<TrackerPermission>> trackerPermissions = getPermissions(parameters.getProject(), trackerId, roles, trackerPermissionComparator);
							data.setPermissions(trackerPermissions);
							data.setTrackerIds(trackerHierarchyPath);

							// Events, baseline entries, permission changes and diagrams are not
							// part of this cached entry. They are added to the per-request copy
							// below.
							cache.put(new Element(trackerId, data));
						}
					}
				}

				// The cached data is cloned so that the event log, baseline filtering, baseline
				// merging and field removal below change only this request's copy. Without the
				// clone, one request's filters would leak into the cached entry and show up for
				// every later caller.
				TrackerHistoryAuditData resultData = (TrackerHistoryAuditData) data.clone();

				if (data != null && CollectionUtils.isNotEmpty(data.getTrackerIds())) {
					// The trackers on the hierarchy path are looked up for the current user. If
					// the count returned differs from the path length, the whole call fails with
					// TrackerHistoryAuditAccessException, which the outer catch rethrows.
					List<TrackerDto> trackers = trackerManager.findById(parameters.getUser(), data.getTrackerIds());
					if (trackers.size() != data.getTrackerIds().size()) {
						throw new TrackerHistoryAuditAccessException(messageSource.getMessage("tracker.configuration.history.missing.permissions.label", null, MISSING_PERMISSION_MSG, locale));
					}

					//get the general event log
					Date startDate = parameters.getStartBaseline() != null ? parameters.getStartBaseline().getCreatedAt() : null;
					Date endDate = parameters.getEndBaseline() != null ? parameters.getEndBaseline().getCreatedAt() : null;
					// Event log entries are filtered by baseline dates, so they are set on this
					// request's copy on each request.
					List<AuditTrailEntryDto> eventLogEntries = auditTrailSupport.findLogByObject(parameters.getRequest(), tracker.getId(), EntityCache.TRACKER_TYPE, startDate, endDate, true);
					resultData.setEvents(eventLogEntries);
				}

				if (parameters.getStartBaseline() != null || parameters.getEndBaseline() != null) {
					//filter out the objects not in the baseline period
					if (CollectionUtils.isNotEmpty(resultData.getTrackerChanges())) {
						// Each list is filtered in place on the copy, and only when it is
						// non-empty.
						filterAuditEntriesForBaselines(trackerId, parameters.getUser(), parameters.getStartBaseline(), parameters.getEndBaseline(), resultData.getTrackerChanges());
					}
					if (CollectionUtils.isNotEmpty(resultData.getFieldChanges())) {
						filterAuditEntriesForBaselines(trackerId, parameters.getUser(), parameters.getStartBaseline(), parameters.getEndBaseline(), resultData.getFieldChanges());
					}
					if (CollectionUtils.isNotEmpty(resultData.getWorkflowChanges())) {
						filterAuditEntriesForBaselines(trackerId, parameters.getUser(), parameters.getStartBaseline(), parameters.getEndBaseline(), resultData.getWorkflowChanges());
					}
				}

				// Baselines that include this tracker. The same list feeds the baseline entries
				// and the diagram revisions.
				List<ArtifactRevision<TrackerDto>> trackerRelatedBaselines = artifactDao.findArtifactBaselines(parameters.getUser(), tracker);

				List<AbstractAuditEntry> baselineEntries = getBaselineEntries(parameters.getStartBaseline(), parameters.getEndBaseline(), trackerRelatedBaselines);
				resultData.setBaselineEntries(baselineEntries);
				// Baseline markers are merged into each change list and the list is sorted again.
				// addBaselineEntries leaves empty or null lists unchanged, so a section with no
				// changes gets no markers.
				if (parameters.isShowBaselineEntries()) {
					addBaselineEntries((List) resultData.getTrackerChanges(), baselineEntries);
					addBaselineEntries((List) resultData.getFieldChanges(), baselineEntries);
					addBaselineEntries((List) resultData.getWorkflowChanges(), baselineEntries);
				}

				if (parameters.isShowPermissionChanges()) {
					resultData.setPermissionChangesEnabled(Config.getAuditConfig().isAuditLogEnabledForPermissions());
					// Permission changes are always listed for a fixed window: the year up to the
					// current moment.
					Date to = new Date();
					Date from = DateUtils.addYears(to, -1);

					PaginatedDtoList<?> currentPage = ControllerUtils.getCurrentPage(parameters.getRequest());
					// The current page number is passed minus one, and one is added back on the
					// returned list. For example, page 3 is queried as 2, and the result then
					// reports page 3 again. The query covers the ids of all requested trackers.
					PaginatedDtoList<AuditTrailEntryDto> permissionEntries = auditService.listTrackerPermissions(parameters.getUser(), locale, currentPage.getPageNumber() - 1, currentPage.getObjectsPerPage(), trackerIds, from, to, null, null, false);
					permissionEntries.setPageNumber(permissionEntries.getPageNumber() + 1);
					resultData.setPermissionEntries(permissionEntries);
				}

				// Diagram data is computed when diagrams are requested and either some baseline
				// falls in range or the tracker uses a workflow. The head revision is included
				// only when no end baseline is set.
				if (parameters.isShowTransitionDiagrams() && (CollectionUtils.isNotEmpty(baselineEntries) || tracker.isUsingWorkflow())) {
					List<AbstractAuditEntry> diagramsData = getTransitionDiagramsData(tracker, baselineEntries,
							trackerArtifactHistory, parameters.getEndBaseline() == null, headRevision, trackerRelatedBaselines);
					resultData.setTransitionDiagramsData(diagramsData);
					// Markup is rendered only when inclusion is asked for. Otherwise callers
					// receive just the list of entries that can be drawn.
					if (parameters.isIncludeTransitionDiagrams()) {
						Map<Integer, String> diagramsForTracker = getDiagramsForTracker(parameters.getRequest(), parameters.getUser(), tracker, resultData.getTransitionDiagramsData());
						resultData.setTransitionDiagrams(diagramsForTracker);
					}
				}

				//not needed in the output anymore, discard from the result data
				if (!parameters.isShowFieldChanges()) {
					resultData.setFieldChanges(null);
				}

				if (!parameters.isShowWorkflowChanges()) {
					resultData.setWorkflowChanges(null);
				}

				if (!parameters.isShowTransitionDiagrams()) {
					resultData.setTransitionDiagramsData(null);
				}

				if (!parameters.isShowPermissions()) {
					resultData.setPermissions(null);
				}

				result.put(tracker, resultData);
			}

			// Trackers that were skipped as hidden are not in the map.
			return result;
		} catch (TrackerHistoryAuditAccessException ex) {
			throw ex;
		} catch (Exception e) {
			logger.warn("Failed to get tracker history audit data: " + e);
			return null;
		}
	}

	/**
	 * Returns the cached value for the tracker id, or null when there is no entry.
	 */
	private TrackerHistoryAuditData getDataFromCache(Integer trackerId) {
		Element cacheElement = cache.get(trackerId);
		if (cacheElement != null) {
			return (TrackerHistoryAuditData)cacheElement.getObjectValue();
		}
		return null;
	}

	/**
	 * Indexes entries by generic id. When an id occurs more than once, the first entry in list
	 * order wins. A null or empty list gives an empty map, so no parent entry is filtered out.
	 */
	private Map<Integer, AbstractAuditEntry> getAuditEntryMap(List<AbstractAuditEntry> fieldHistory) {
		Map<Integer, AbstractAuditEntry> fieldAuditEntryMap = new HashMap<Integer, AbstractAuditEntry>();
		if (CollectionUtils.isNotEmpty(fieldHistory)) {
			for (AbstractAuditEntry entry : fieldHistory) {
				if (!fieldAuditEntryMap.containsKey(entry.getGenericId())) {
					fieldAuditEntryMap.put(entry.getGenericId(), entry);
				}
			}
		}
		return fieldAuditEntryMap;
	}

	/**
	 * For each entry without a field label, copies the label of the last entry in list order that
	 * has the same generic id and a non-null label. The check is quadratic in the list length.
	 */
	private void updateFieldConfigurationChangeAuditEntryLabels(List<FieldConfigurationChangeAuditEntry> fieldHistory) {
		if (CollectionUtils.isNotEmpty(fieldHistory)) {
			for (FieldConfigurationChangeAuditEntry entry : fieldHistory) {
				if (entry.getFieldLabel() == null) {
					for (FieldConfigurationChangeAuditEntry previousEntry : fieldHistory) {
						if (previousEntry.getGenericId().intValue() == entry.getGenericId().intValue() && previousEntry.getFieldLabel() != null) {
							entry.setFieldLabel(previousEntry.getFieldLabel());
						}
					}
				}
			}
		}
	}

	/**
	 * Fills in missing values for change records other than field or transition creation. The old
	 * value is taken from earlier entries, and a label update with no new value gets the field's
	 * initial label.
	 */
	private void updateAuditEntryValues(List<AbstractAuditEntry> history) {
		if (CollectionUtils.isNotEmpty(history)) {
			for (AbstractAuditEntry entry : history) {
				if (CollectionUtils.isNotEmpty(entry.getConfigurationChanges())) {
					for (ConfigurationChange change : entry.getConfigurationChanges()) {
						if (!ConfigurationChange.ChangeAction.FIELD_CREATED.equals(change.getAction()) && !ConfigurationChange.ChangeAction.TRANSITION_CREATED.equals(change.getAction())) {
							if (change.getOldValue() == null) {
								findOldValueForChange(history, entry, change);
							}
							if (change.getNewValue() == null && ConfigurationChange.ChangeAction.FIELD_LABEL_UPDATED.equals(change.getAction())) {
								change.setNewValue(getInitialLabelForField(history, entry.getGenericId()));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Scans the list in order for an entry of the same object that this entry orders after. From
	 * that entry it copies the new value of its first change with the same action and a non-blank
	 * new value, then stops. If nothing matches, only label updates get a fallback.
	 */
	private void findOldValueForChange(List<AbstractAuditEntry> history, AbstractAuditEntry entry, ConfigurationChange change) {
		for (AbstractAuditEntry auditEntry : history) {
			if (entry.compareTo(auditEntry) > 0 && entry.getGenericId().intValue() == auditEntry.getGenericId().intValue()) {
				for (ConfigurationChange configChange : auditEntry.getConfigurationChanges()) {
					if (change.getAction().equals(configChange.getAction()) && StringUtils.isNotBlank(configChange.getNewValue())) {
						change.setOldValue(configChange.getNewValue());
						return;
					}
				}
			}
		}

		if (ConfigurationChange.ChangeAction.FIELD_LABEL_UPDATED.equals(change.getAction())) {
			change.setOldValue(getInitialLabelForField(history, entry.getGenericId()));
		}
	}

	/**
	 * Returns the label of the last entry in list order for this id whose first change is
	 * FIELD_CREATED. If no such entry exists, it returns an empty string.
	 */
	private String getInitialLabelForField(List<AbstractAuditEntry> history, Integer genericId) {
		String result = StringUtils.EMPTY;
		//get initial label
		for (AbstractAuditEntry auditEntry : history) {
			if (genericId.intValue() == auditEntry.getGenericId().intValue() && CollectionUtils.isNotEmpty(auditEntry.getConfigurationChanges()) && ConfigurationChange.ChangeAction.FIELD_CREATED.equals(auditEntry.getConfigurationChanges().get(0).getAction())) {
				// The cast relies on the FIELD_CREATED action, which only field configuration
				// entries carry.
				result = ((FieldConfigurationChangeAuditEntry) auditEntry).getFieldLabel();
			}
		}
		return result;
	}

	/**
	 * The result is sorted by RoleDto's natural order. Grants for roles that are not in the
	 * defined-role list are skipped. Each role's permission list is sorted with the localized
	 * comparator.
	 */
	private Map<RoleDto, List<TrackerPermission>> getPermissions(ProjectDto project, Integer trackerId, List<RoleDto> roles, Comparator trackerPermissionComparator) {
		Map<RoleDto, List<TrackerPermission>> trackerPermissions = new TreeMap<RoleDto, List<TrackerPermission>>();
		List<AccessPermissionDto> currentPermissions = artifactManager.getAccessPermissions(trackerId);
		for (final AccessPermissionDto permission : currentPermissions) {
			// The returned map is read only for its keys, which are the granted permissions.
			Map<TrackerPermission, Boolean> grantedPermissions = (Map) permission.getGrantedPermissions(false, TrackerPermission.values());
			final Integer roleId = permission.getRoleId();
			RoleDto roleDto = Iterables.tryFind(roles, new Predicate<RoleDto>() {
				@Override
				public boolean apply(RoleDto role) {
					// Ids are compared as int values, because Integer identity would fail for ids
					// outside the small-integer cache.
					return role.getId() != null && roleId != null && role.getId().intValue() == roleId.intValue();
				}
			}).orNull();
			if (roleDto != null) {
				List<TrackerPermission> result = Lists.newArrayList(grantedPermissions.keySet());
				Collections.sort(result, trackerPermissionComparator);
				trackerPermissions.put(roleDto, result);
			}
		}
		return trackerPermissions;
	}

	/**
	 * Gets the diagrams for a tracker represented by audit history entries.
	 *
	 * @param request the HttpServletRequest for the request
	 * @param user user executing the request
	 * @param tracker the tracker
	 * @param diagramsData list of audit history entries for which diagrams should be generated
	 * @return Map containing audit entry id as Key, and the generated diagram markup as value
	 */
	private Map<Integer, String> getDiagramsForTracker(HttpServletRequest request, UserDto user, TrackerDto tracker, List<AbstractAuditEntry> diagramsData) {
		// The wiki context is set to export mode before any diagram is generated.
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request,  null, null, user);
		wikiContext.setExportMode(true);
		String templateName = MxGraphPlugin.TemplateType.STATE_TRANSITION.getTemplateName();
		Map<Integer, String> result = new TreeMap<Integer, String>();

		for (AbstractAuditEntry entry : diagramsData) {
			Integer revision = entry.getId();
			// An id of -1 marks the head entry created by getTransitionDiagramsData. It is turned
			// into a null revision so the current tracker state is used.
			if (revision != null && revision == -1) {
				revision = null;
			}
			ArtifactRevision<TrackerDto> trackerRevision = trackerManager.findArtifactRevision(user, tracker.getId(), revision);
			String diagramMarkup = StringUtils.EMPTY;
			try {
				diagramMarkup = stateTransitionComponent.generateStateTransitionDiagram(wikiContext, request, user, tracker, 0, templateName, true, trackerRevision, revision, true);
			} catch (PluginException e) {
				logger.warn("Failed to generate diagram markup", e);
			}
			// The null revision is mapped back to -1. The TreeMap therefore orders the head first,
			// then the baseline ids in ascending order.
			result.put(MoreObjects.firstNonNull(revision, -1), diagramMarkup);
		}
		return result;
	}

	/**
	 * Gets the data for which diagram generation should be done from audit history entries.
	 * If the head revision is requested and the tracker is using a workflow, an item representing
	 * the current revision is added to the list. Corresponding baseline entries will be used for
	 * each baseline object, if the tracker revision is using a workflow.
	 *
	 * @param tracker tracker for selecting the diagrams
	 * @param baselineEntries list of audit entries for the tracker for which diagrams will be generated
	 * @param trackerArtifactHistory list of tracker artifacts
	 * @param includeHeadRevision if the current tracker object also should be included
	 * @param headRevision label name of the current tracker object
	 * @param trackerRelatedBaselines list of baseline objects
	 *
	 * @return list of audit entries for which diagrams can be generated
	 */
	private List<AbstractAuditEntry> getTransitionDiagramsData(TrackerDto tracker, List<AbstractAuditEntry> baselineEntries, List<? extends ArtifactDto> trackerArtifactHistory, boolean includeHeadRevision, String headRevision, List<ArtifactRevision<TrackerDto>> trackerRelatedBaselines) {
		List<AbstractAuditEntry> result = new ArrayList<AbstractAuditEntry>();
		if (includeHeadRevision && tracker.isUsingWorkflow()) {
			// A synthetic head entry: it is dated now, named with the localized head label, and
			// given id -1 so getDiagramsForTracker can recognize it.
			GeneralChangeAuditEntry entry = new GeneralChangeAuditEntry(null, tracker);
			entry.setBaselineEntry(true);
			entry.setBaselineName(headRevision);
			entry.setId(-1);
			entry.setDate(new Date());
			result.add(entry);
		}
		// Each baseline is matched to the tracker history revision with the same version number. A
		// diagram is added only if that revision used a workflow and the baseline is still among
		// the date-filtered baselineEntries.
		for (final ArtifactRevision<TrackerDto> artifact : trackerRelatedBaselines) {
			TrackerDto trackerRevision = Iterables.tryFind((List<TrackerDto>) trackerArtifactHistory, new Predicate<TrackerDto>() {
				@Override
				public boolean apply(TrackerDto revision) {
					return revision.getVersion() != null && artifact.getDto().getVersion() != null && revision.getVersion().intValue() == artifact.getDto().getVersion().intValue();
				}
			}).orNull();
			//Only include state transition diagram if using state transitions.
			if (trackerRevision != null && trackerRevision.isUsingWorkflow()) {
				AbstractAuditEntry entry = Iterables.tryFind(baselineEntries, new Predicate<AbstractAuditEntry>() {
					@Override
					public boolean apply(AbstractAuditEntry auditEntry) {
						// This is the same id rule used in getBaselineEntries: the baseline's own
						// id if there is one, otherwise the revision id. The two sides therefore
						// match.
						int baselineId = artifact.getBaseline() == null ? artifact.getId() : artifact.getBaseline().getId();
						return auditEntry.getId().intValue() == baselineId;
					}
				}).orNull();
				if (entry != null) {
					result.add(entry);
				}
			}
		}
		return result;
	}

	/**
	 * Skips null or empty lists. Otherwise the merged list is sorted in reverse natural order, so
	 * baseline markers sit among the changes by their ordering.
	 */
	private void addBaselineEntries(List<AbstractAuditEntry> auditEntries, List<AbstractAuditEntry> baselineEntries) {
		if (CollectionUtils.isNotEmpty(auditEntries)) {
			auditEntries.addAll(baselineEntries);
			Collections.sort(auditEntries, Collections.reverseOrder());
		}
	}

	/**
	 * Returns a list of baseline audit entries within the specific start and end baselines
	 * (if given).
	 * @param startBaseline start baseline for filtering items
	 * @param endBaseline end baseline for filtering items
	 * @param baselines list of baseline objects
	 * @return list of audit entries that are between (or match) the given start and end date
	 */
	private List<AbstractAuditEntry> getBaselineEntries(ArtifactDto startBaseline, ArtifactDto endBaseline, List<ArtifactRevision<TrackerDto>> baselines) {
		// Lists.transform returns a lazy view that builds new entries on every read. It is copied
		// into an ArrayList only when a filter applies.
		List<AbstractAuditEntry> auditEntries = Lists.transform(baselines, new Function<ArtifactRevision<TrackerDto>, AbstractAuditEntry>() {
			@Override
			public AbstractAuditEntry apply(ArtifactRevision<TrackerDto> artifactRevision) {
				AbstractAuditEntry entry = new GeneralChangeAuditEntry(null, artifactRevision.getDto());
				entry.setBaselineEntry(true);
				entry.setBaselineName(artifactRevision.getDto().getName());
				entry.setId(artifactRevision.getBaseline() == null ? artifactRevision.getId() : artifactRevision.getBaseline().getId());
				return entry;
			}
		});
		if (startBaseline != null || endBaseline != null) {
			Iterable<AbstractAuditEntry> filteredEntries = Iterables.filter(auditEntries, new Predicate<AbstractAuditEntry>() {
				@Override
				public boolean apply(AbstractAuditEntry entry) {
					// Bounds are inclusive. An entry dated exactly at the start or end baseline's
					// creation time is kept.
					if (startBaseline != null && AbstractCommentDto.compareDates(startBaseline.getCreatedAt(), entry.getDate()) > 0) {
						return false;
					}
					if (endBaseline != null && AbstractCommentDto.compareDates(endBaseline.getCreatedAt(), entry.getDate()) < 0) {
						return false;
					}
					return true;
				}
			});
			auditEntries = Lists.newArrayList(filteredEntries);
		}
		return auditEntries;
	}

	/**
	 * Filter audit entry list with the given start and end baselines, removing objects before
	 * the start date and after the end date.
	 *
	 * @param trackerId id of the tracker
	 * @param user the current user
	 * @param startBaseline the start baseline
	 * @param endBaseline the end baseline
	 * @param auditEntries the list of audit entries
	 */
	private void filterAuditEntriesForBaselines(Integer trackerId, UserDto user, ArtifactDto startBaseline, ArtifactDto endBaseline, List<? extends AbstractAuditEntry> auditEntries) {
		List<AbstractAuditEntry> entriesToRemove = new ArrayList<AbstractAuditEntry>();
		// Bounds are exclusive of equality: an entry is removed only if it is strictly before the
		// start or strictly after the end. An entry that fails both checks is listed twice, and
		// removeAll handles the duplicate.
		for (AbstractAuditEntry auditEntry : auditEntries) {
			if (startBaseline != null && auditEntry.getDate().before(startBaseline.getCreatedAt())) {
				entriesToRemove.add(auditEntry);
			}
			if (endBaseline != null && auditEntry.getDate().after(endBaseline.getCreatedAt())) {
				entriesToRemove.add(auditEntry);
			}
		}
		auditEntries.removeAll(entriesToRemove);
	}

	@Autowired
	public void setApplicationContext(ApplicationContext context)
	{
		TrackerHistoryAuditService.context = context;
	}

	@Autowired
	public void setSimpleMessageResolver(SimpleMessageResolver messageResolver) {
		TrackerHistoryAuditService.messageResolver = messageResolver;
	}

	/**
	 * Looks up the DAO bean by name on every call, through the statically held context. Returns
	 * the tracker's basic layout as it was at the given date.
	 */
	public static BasicLayoutDto getBasicLayoutAt(Integer trackerId, Date date)
	{
		TrackerLayoutDao trackerLayoutDao = (TrackerLayoutDao) context.getBean("trackerLayoutDao");
		BasicLayoutDto basicLayoutDto = trackerLayoutDao.getBasicLayoutAt(trackerId, date);
		return basicLayoutDto;
	}

	/**
	 * Builds the configuration map of a field as of its last modification time. The tracker is
	 * taken from the field's parent.
	 */
	public Map<String, Object> getFieldConfig(HttpServletRequest request, TrackerFieldDto field) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = (TrackerDto) field.getParent();
		Integer trackerId = tracker.getId();

		Date lastModifyAt = field.getLastModifiedAt();
		BasicLayoutDto basicLayout = trackerLayoutDao.getBasicLayoutAt(trackerId, lastModifyAt);

		TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
        DocumentListDecorator documentDecorator = new DocumentListDecorator(request);

        Map<String, Object> fieldConfig = trackerController.getFieldConfig(request, user, tracker, basicLayout, field.getConfiguration(), decorator, documentDecorator, null);

        Integer refType = (Integer) fieldConfig.get("refType");
        // Reference settings are added only for a non-zero reference type. They are read from the
        // tracker's current revision, because findRevision is passed a null revision.
        if (refType != null && refType != 0)
        {
        	ArtifactRevision trackerRevision = (ArtifactRevision) artifactDao.findRevision(trackerId, null);
        	//TODO: get baseline references at date
        	fieldConfig.put("fieldReferences", trackerController.getReferenceConfig(request, user, trackerRevision, field.getConfiguration(), field.getConfiguration().getReferenceType(), field.getConfiguration().getReferenceFilters()));
        }

        // Choice options are added only for choosable fields that have no reference type. They are
        // taken as of the field's last modification time.
        if (fieldConfig.get("refType") == null && BooleanUtils.toBoolean((Boolean) fieldConfig.get("choosable")))
        {
        	fieldConfig.put("fieldOptions", getFieldChoiceOptionsAt(request, user, tracker, field.getConfiguration(), field.getLastModifiedAt()));
        }

        // A deleted level above zero marks the field as deleted.
        if (field.getDeletedLevel() > 0) {
        	fieldConfig.put("fieldDeleted", Boolean.TRUE);
        } else {
        	fieldConfig.put("fieldDeleted", Boolean.FALSE);
        }

        return fieldConfig;
	}

	private Map<String, Object> getFieldChoiceOptionsAt(HttpServletRequest request,
                                                              UserDto user,
                                                              TrackerDto tracker,
                                                              TrackerLayoutLabelDto field, Date lastModified) {
        Map<String, Object> result;
        // A null field gives flag value 0, which decodes to no flags.
        Set<TrackerItemDto.Flag> fieldFlags = TrackerItemFlagHandler.decodeFlags(field != null ? field.getChoiceFieldFlags() : 0);
        Map<TrackerItemDto.Flag, String> flagNames = trackerManager.getFlagNames(request, fieldFlags);
        List<TrackerChoiceOptionDto> options = Collections.emptyList();

        Map<Object, TrackerChoiceOptionDto> existing = trackerLayoutDao.getFieldChoiceOptionsAt(tracker, field.getId(), lastModified);
        if (existing != null && existing.size() > 0) {
        	// Only entries keyed by an Integer are taken as options. Entries with other key types
        	// in the same map are ignored.
        	options = new ArrayList<TrackerChoiceOptionDto>(existing.size() / 2);
            for (Map.Entry<Object, TrackerChoiceOptionDto> entry : existing.entrySet()) {
                if (entry.getKey() instanceof Integer) {
                    options.add(entry.getValue());
                }
            }
        }

        // Options are sorted by their natural order before ids and offsets are scanned.
        Collections.sort(options);

        int maxId = 0;
        int maxIndex = 0;
        DocumentListDecorator decorator = new DocumentListDecorator(request);
        List<Map<String, Object>> result2 = new ArrayList<Map<String, Object>>(options.size());
        for (TrackerChoiceOptionDto option : options) {
			// Blank names are kept as they are. Other names are localized under the key
			// "tracker.choice.<name>.label", with the raw name as the fallback.
			String name = StringUtils.isBlank(option.getName()) ? option.getName() : trackerManager.getText(request, "tracker.choice." + option.getName() + ".label", option.getName());
            String meaning = UNSET_LABEL;
            // The meaning stays "--" unless the field defines flags. For example, an option with
            // flags 1 on a flagged field gets only the localized Obsolete label, and one with
            // flags 0 keeps "--".
            if (fieldFlags.size() > 0) {
                List<String> flagList = new ArrayList<String>(fieldFlags.size());
                // Named flags are checked only when the value is above 1. A value of 1 can only
                // carry the obsolete bit handled below.
                if (option.getFlags() > 1) {
                    for (Map.Entry<TrackerItemDto.Flag, String> flag : flagNames.entrySet()) {
                        if (fieldFlags.contains(flag.getKey()) && flag.getKey().check(option.getFlags())) {
                            flagList.add(flag.getValue());
                        }
                    }
                }

                if ((option.getFlags() & 1) != 0) {
                    flagList.add(trackerItemManager.getText(request, "issue.flag.Obsolete.label", "Obsolete"));
                }

                if (flagList.size() > 0) {
                    meaning = StringUtils.join(flagList, ", ");
                }
            }

            // Tracks the highest option id and offset so the editor can propose the next free
            // values.
            if (option.getId() != null && option.getId() > maxId) {
                maxId = option.getId();
            }

            if (option.getOffset() != null && option.getOffset() > maxIndex) {
                maxIndex = option.getOffset();
            }

            Map<String, Object> optionDef = new HashMap<String, Object>(8);
            optionDef.put("id", option.getId());
            optionDef.put("name", name);
            optionDef.put("description", option.getDescription());
            optionDef.put("flags", option.getFlags());
            optionDef.put("style", option.getStyle());
            optionDef.put("offset", option.getOffset());
            optionDef.put("meaning", meaning);
            ArtifactDto adminInfo = option.getAdminInfo();
            if (adminInfo != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> info = (Map) ResponseViewHandler.prepare(adminInfo, "ObjectAdminInfo", user, request, request.getLocale(), trackerManager.getMessageSource());
                decorator.initRow(adminInfo, 0, 0);
                info.put("comment", decorator.getComment());
                optionDef.put("info", info);
            } else {
                optionDef.put("info", "");
            }

            optionDef.put("overrides", Collections.EMPTY_MAP);
            result2.add(optionDef);
        }

        List<Integer> flagIds = new ArrayList<Integer>(flagNames.size());
        for (TrackerItemDto.Flag flag : flagNames.keySet()) {
            flagIds.add(flag.bit());
        }

        result = new LinkedHashMap<String, Object>(8);
        result.put("fieldId", field.getId());
        result.put("nextOptionId", maxId + 1);
        // The next index is at least the option count. For example, three options with offsets 0,
        // 1 and 2 give max(3, 3) = 3. With all offsets null, it becomes max(1, count).
        result.put("nextOptionIndex", Math.max(maxIndex + 1, result2.size()));
        // The flag bits named for this field, joined with commas.
        result.put("fieldFlags", StringUtils.join(flagIds, ','));
        result.put("options", result2);

        return result;
    }

	/**
	 * Gets the label for a reference type, or UNSET_LABEL if the label does
	 * not exist.
	 * @param messageKey message key of the reference type
	 * @return message label represented for the reference type
	 */
	public static String getReferenceTypeLabel(String messageKey) {
		// Falls back to "--" for a blank key or a missing message. This needs messageResolver to
		// have been injected.
		return StringUtils.isNotBlank(messageKey) ? messageResolver.getMessage(messageKey, null, UNSET_LABEL) : UNSET_LABEL;
	}

	/**
	 * Converts the tracker object revisions to audit history entries.
	 *
	 * @param request the HttpServletRequest for the request
	 * @param revisionsMap a map containing the tracker object id as key and a list of revisions for the object as the value
	 * @param clazz the class for one of the supported audit entry classes
	 * @param tracker tracker related to the revision history
	 * @param useEmptyRevisionDto if the first revision should be compared to an "empty" revision or not
	 *
	 * @return a list of audit entries
	 */
	private static <T extends AbstractAuditEntry> List<T> getAuditEntries(final HttpServletRequest request, Map<Integer, List<ArtifactDto>> revisionsMap,
			Class<T> clazz, TrackerDto tracker, boolean useEmptyRevisionDto) {
		// For each object, the first revision is compared with null or an empty object, then each
		// pair of neighboring revisions is compared. For example, revisions r1, r2 and r3 give
		// (base, r1), (r1, r2) and (r2, r3): three entries before filtering.
		List<AbstractAuditEntry> entries = new ArrayList<AbstractAuditEntry>();
		final Integer trackerId = tracker.getId();

		AuditEntryHelper auditEntryHelper = getAuditEntryHelper(request, clazz, trackerId);

		for (Map.Entry<Integer, List<ArtifactDto>> entry : revisionsMap.entrySet()) {
			List<ArtifactDto> revisions = entry.getValue();
			if (CollectionUtils.isNotEmpty(revisions)) {
				if (useEmptyRevisionDto) {
					// When the first field revision has no access control set, it is compared with
					// an empty field that has the same reference id and timestamp, so its initial
					// settings count as changes.
					if (clazz == FieldConfigurationChangeAuditEntry.class && ((TrackerFieldDto)revisions.get(0)).getConfiguration().getAccessCtrl() == null) {
						TrackerFieldDto empty = new TrackerFieldDto();
						empty.setParent(tracker);
						empty.setConfiguration(new TrackerLayoutLabelDto(revisions.get(0).getGenericReferenceId()));
						empty.setLastModifiedAt(revisions.get(0).getLastModifiedAt());
						entries.add(auditEntryHelper.createAuditEntry(empty, revisions.get(0)));
					} else if (clazz == WorkflowChangeAuditEntry.class && CollectionUtils.isEmpty(((WorkflowTransitionDto)revisions.get(0)).getAccessPermissions())) {
						WorkflowTransitionDto firstRevision = (WorkflowTransitionDto) revisions.get(0);
						WorkflowTransitionDto empty = new WorkflowTransitionDto();
						empty.setFromStatus(firstRevision.getFromStatus());
						empty.setToStatus(firstRevision.getToStatus());
						empty.setName(firstRevision.getName());
						entries.add(auditEntryHelper.createAuditEntry(empty, firstRevision));
					} else {
						entries.add(auditEntryHelper.createAuditEntry(null, revisions.get(0)));
					}
				} else {
					entries.add(auditEntryHelper.createAuditEntry(null, revisions.get(0)));
				}
				for (int i = 0; i < revisions.size() - 1; i++) {
					entries.add(auditEntryHelper.createAuditEntry(revisions.get(i), revisions.get(i + 1)));
				}
			}
		}
		//keep only the entries with at least one change in the configuration
		Iterable<AbstractAuditEntry> filteredEntries = Iterables.filter(entries, new Predicate<AbstractAuditEntry>() {
			@Override
			public boolean apply(AbstractAuditEntry entry) {
				return CollectionUtils.isNotEmpty(entry.getConfigurationChanges());
			}
		});
		// Entries with no configuration changes are dropped, and the rest are sorted in reverse
		// natural order. Callers take the first element as the greatest one.
		entries = Lists.newArrayList(filteredEntries);
		Collections.sort(entries, Collections.reverseOrder());
		return (List<T>) entries;
	}

	/**
	 * Returns a factory that casts both revisions to the type the entry class needs. Any other
	 * class causes an IllegalStateException.
	 */
	private static <T extends AbstractAuditEntry> AuditEntryHelper getAuditEntryHelper(final HttpServletRequest request,
			Class<T> clazz, final Integer trackerId) {
		if (clazz == FieldConfigurationChangeAuditEntry.class) {
			return new AuditEntryHelper() {
				@Override
				public FieldConfigurationChangeAuditEntry createAuditEntry(ArtifactDto oldDto, ArtifactDto newDto) {
					return new FieldConfigurationChangeAuditEntry(request, (TrackerFieldDto) oldDto, (TrackerFieldDto) newDto, trackerId);
				}
			};
		} else if (clazz == GeneralChangeAuditEntry.class) {
			return new AuditEntryHelper() {
				@Override
				public GeneralChangeAuditEntry createAuditEntry(ArtifactDto oldDto, ArtifactDto newDto) {
					return new GeneralChangeAuditEntry((TrackerDto) oldDto, (TrackerDto) newDto, trackerId);
				}
			};
		} else if (clazz == WorkflowChangeAuditEntry.class) {
			return new AuditEntryHelper() {
				@Override
				public WorkflowChangeAuditEntry createAuditEntry(ArtifactDto oldDto, ArtifactDto newDto) {
					return new WorkflowChangeAuditEntry((WorkflowTransitionDto) oldDto, (WorkflowTransitionDto) newDto, trackerId);
				}
			};
		}
		throw new IllegalStateException("Not supported AuditEntry class:" + clazz);
	}

	/**
	 * Clear cache for tracker and all subtrackers.
	 * @param trackerId the id of the tracker to remove
	 */
	public void clearCache(Integer trackerId) {
		// If the tracker is not in the hierarchy, only its own entry is removed. Otherwise every
		// node visited from it downward loses its cache entry, and the next request rebuilds it.
		NodeHierarchy.Node trackerNode = trackerDao.getTrackerInHierarchy(trackerId);
		if (trackerNode == null) {
			cache.remove(trackerId);
		} else {
			trackerNode.traverseDown(new NodeHierarchy.Visitor() {
				@Override
				public int visit(NodeHierarchy.Node node) {
					cache.remove(node.getId());
					return 0;
				}
			}, true);
		}
	}

	/**
	 * A factory that creates one audit entry from an older and a newer revision. The older
	 * revision may be null or an empty object for the first revision.
	 */
	interface AuditEntryHelper {
		AbstractAuditEntry createAuditEntry(ArtifactDto oldDto, ArtifactDto newDto);
	}
}
