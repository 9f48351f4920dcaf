package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.controller.KeyAndIdUtils;
import com.oblavel.codebeamer.controller.support.branch.BranchNode;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.support.traceability.ItemTreeNode;
import com.oblavel.codebeamer.controller.support.traceability.MatrixStats;
import com.oblavel.codebeamer.controller.support.traceability.ReferenceItem;
import com.oblavel.codebeamer.controller.support.traceability.ReferenceItemManager;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityBrowserSetting;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityEntity;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilityUISupport;
import com.oblavel.codebeamer.controller.support.traceability.TrackerParameter;
import com.oblavel.codebeamer.controller.support.traceability.html.HtmlRow;
import com.oblavel.codebeamer.controller.support.traceability.html.HtmlSupport;
import com.oblavel.codebeamer.controller.support.traceability.parameter.TraceabilityRenderParameters;
import com.oblavel.codebeamer.controller.support.traceability.parameter.TraceabilitySupportContext;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.TrackerViewManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerListComparator;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
@Qualifier("TraceabilityBrowser")
public class TraceabilityBrowserSupport {
	public static final Logger logger = Logger.getLogger(TraceabilityBrowserSupport.class);

	/**
	 * These types are never offered in the tracker type list.
	 */
	public static final List<TrackerTypeDto> excludedTrackerTypes = new ArrayList<TrackerTypeDto>(){{
		add(TrackerTypeDto.PULL);
		addAll(TrackerTypeDto.SCMRepositoryTypes);
	}};

	/**
	 * These types are never suggested and never offered as columns.
	 */
	public static final List<TrackerTypeDto> excludedSuggestionTrackerTypes = new ArrayList<TrackerTypeDto>(){{
		add(TrackerTypeDto.FORUM_POST);
		add(TrackerTypeDto.MILESTONE);
		add(TrackerTypeDto.TEST);
	}};

	/**
	 * For each current tracker type, the referencing types listed here go into the "preferred"
	 * group; all other types go into "other".
	 */
	public static final Map<TrackerTypeDto, List<TrackerTypeDto>> preferredReferencingTrackerTypes = new HashMap<TrackerTypeDto, List<TrackerTypeDto>>(){{
		put(TrackerTypeDto.REQUIREMENT, new ArrayList<TrackerTypeDto>(Arrays.asList(TrackerTypeDto.RISK, TrackerTypeDto.USERSTORY, TrackerTypeDto.TESTCASE, TrackerTypeDto.TASK, TrackerTypeDto.CHANGE, TrackerTypeDto.EPIC)));
		put(TrackerTypeDto.EPIC, new ArrayList<TrackerTypeDto>(Arrays.asList(TrackerTypeDto.RISK, TrackerTypeDto.USERSTORY, TrackerTypeDto.TESTCASE, TrackerTypeDto.TASK, TrackerTypeDto.CHANGE, TrackerTypeDto.REQUIREMENT)));
		put(TrackerTypeDto.USERSTORY, new ArrayList<TrackerTypeDto>(Arrays.asList(TrackerTypeDto.BUG, TrackerTypeDto.TASK)));
		put(TrackerTypeDto.TASK, new ArrayList<TrackerTypeDto>(Arrays.asList(TrackerTypeDto.RELEASE, TrackerTypeDto.BUG, TrackerTypeDto.USERSTORY, TrackerTypeDto.REQUIREMENT, TrackerTypeDto.EPIC)));
		put(TrackerTypeDto.BUG, new ArrayList<TrackerTypeDto>(Arrays.asList(TrackerTypeDto.TASK, TrackerTypeDto.REQUIREMENT, TrackerTypeDto.RELEASE, TrackerTypeDto.EPIC)));
		put(TrackerTypeDto.TESTCASE, new ArrayList<TrackerTypeDto>(Arrays.asList(TrackerTypeDto.REQUIREMENT, TrackerTypeDto.TASK, TrackerTypeDto.BUG, TrackerTypeDto.USERSTORY, TrackerTypeDto.EPIC)));
		put(TrackerTypeDto.TESTRUN, new ArrayList<TrackerTypeDto>(Arrays.asList(TrackerTypeDto.TESTCASE)));
		put(TrackerTypeDto.CHANGE, new ArrayList<TrackerTypeDto>(Arrays.asList(TrackerTypeDto.REQUIREMENT, TrackerTypeDto.EPIC)));
		put(TrackerTypeDto.RISK, new ArrayList<TrackerTypeDto>(Arrays.asList(TrackerTypeDto.REQUIREMENT, TrackerTypeDto.EPIC)));
	}};

	public static final int EXPORT_COLUMN_LIMIT = 8;
	public static final int ITEM_TRACEABILITY_DEFAULT_DEPTH = 2;

	public static class TraceabilityEntityNameComparator implements Comparator<TraceabilityEntity> {

		@Override
		public int compare(TraceabilityEntity o1, TraceabilityEntity o2) {
			return o1.getName().compareTo(o2.getName());
		}
	}

	@Autowired
	private ReferenceItemManager refManager;

	@Autowired
	protected TrackerManager trackerManager;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private UserSettingSupport userSettingSupport;

	@Autowired
	private ColoredEntityIconProvider coloredEntityIconProvider;

	@Autowired
	private HtmlSupport htmlSupport;

	@Autowired
	private TrackerViewManager trackerViewManager;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private BranchSupport branchSupport;

	/**
	 * Find traced tree items and convert the result tree to html.
	 * @param parameters
	 * @param context
	 * @param renderParameters
	 * @param emptyColumnsCleanup
	 * @param revisionId
	 * @return
	 */
	public Pair<List<HtmlRow>, MatrixStats> getHtmlRows(List<List<TrackerParameter>> parameters, TraceabilitySupportContext context, TraceabilityRenderParameters renderParameters, boolean emptyColumnsCleanup, Integer revisionId) {
		return this.getHtmlRows(parameters, context, renderParameters, emptyColumnsCleanup, revisionId, null);
	}

	/**
	 * Find traced tree items and convert the result tree to html.
	 * @param parameters
	 * @param context
	 * @param renderParameters
	 * @param emptyColumnsCleanup
	 * @param revisionId
	 * @param initialTrackerItemId
	 * @return
	 */
	public Pair<List<HtmlRow>, MatrixStats> getHtmlRows(List<List<TrackerParameter>> parameters,TraceabilitySupportContext context, TraceabilityRenderParameters renderParameters, boolean emptyColumnsCleanup, Integer revisionId, Integer initialTrackerItemId) {
		populateTrackerParameters(context.getUser(),parameters);
		MatrixStats stats = new MatrixStats(parameters);
		stats.setParamItemsCountersToZero(parameters);

		TrackerItemDto initialItem = null;
		if(initialTrackerItemId != null){
			initialItem = trackerItemDao.findById(context.getUser(), initialTrackerItemId);
		}
		// The first column's parameters also act as the tree root's column; the whole tree is
		// built under this root.
		List<TrackerParameter> initialParameters = head(parameters);
		ItemTreeNode tree = ItemTreeNode.createEmptyTreeWithParameter(initialParameters, initialItem);

		UserDto user = context.getUser();

		// Without cleanup the depth stays the number of requested columns, even if some are empty.
		int depth = parameters.size();

		int index = 0;

		//This is the first column. If it will be empty than ignore everything and return
		boolean firstColumnWouldBeEmpty = initialItem != null ? false : refManager.findRequestedItems(user, initialParameters, renderParameters, revisionId, true).isEmpty();
		if (!firstColumnWouldBeEmpty) {
			//populate tree
			populateTree(user, tree, parameters, renderParameters, stats, revisionId, index);

			if (emptyColumnsCleanup) {
				// cleanup empty columns
				cleanupEmptyColumns(user, tree, renderParameters, stats, revisionId, index);

				// After cleanup, depth follows the columns that are left, so the HTML gets no
				// columns for the removed ones.
				depth = stats.getParameters().size();
			}
		}

		return Pair.of(htmlSupport.convertTreeToHtml(context, renderParameters, tree, depth, revisionId), stats);
	}

	/**
	 * Find traced tree items and compute the depth of the tree (number of columns).
	 * @param parameters
	 * @param context
	 * @param renderParameters
	 * @param emptyColumnsCleanup
	 * @param revisionId
	 * @return
	 */
	public Pair<Integer, ItemTreeNode> getTree(List<List<TrackerParameter>> parameters, TraceabilitySupportContext context, TraceabilityRenderParameters renderParameters, boolean emptyColumnsCleanup, Integer revisionId) {
		populateTrackerParameters(context.getUser(),parameters);
		MatrixStats stats = new MatrixStats(parameters);
		stats.setParamItemsCountersToZero(parameters);

		List<TrackerParameter> initialParameters = head(parameters);
		ItemTreeNode tree = ItemTreeNode.createEmptyTreeWithParameter(initialParameters);

		UserDto user = context.getUser();

		int depth = parameters.size();

		int index = 0;

		//This is the first column. If it will be empty than ignore everything and return
		boolean firstColumnWouldBeEmpty = refManager.findRequestedItems(user, initialParameters, renderParameters, revisionId, true).isEmpty();
		if (!firstColumnWouldBeEmpty) {
			//populate tree
			populateTree(user, tree, parameters, renderParameters, stats, revisionId, index);

			if (emptyColumnsCleanup) {
				// cleanup empty columns
				cleanupEmptyColumns(user, tree, renderParameters, stats, revisionId, index);

				depth = stats.getParameters().size();
			}
		}

		return Pair.of(depth, tree);
	}

	/**
	 * Some ids can be equal to the test run tracker type id or refer to a real test run tracker.
	 * Mark those parameters as test run trackers.
	 * @param user
	 * @param params
	 */
	private void populateTrackerParameters(UserDto user, List<List<TrackerParameter>> params) {
		for (ListIterator<List<TrackerParameter>> it = params.listIterator(); it.hasNext();) {
			List<TrackerParameter> level = it.next();
			for (ListIterator<TrackerParameter> innerIt = level.listIterator(); innerIt.hasNext();){
				TrackerParameter param = innerIt.next();
				Integer id = param.getNumericId();
				// Ids below 1000 are taken as tracker type ids and ids above 1000 as tracker ids;
				// that matches the split in createTrackerParameter. An id of exactly 1000 is
				// neither.
				if(id != null && id<1000 && id.equals(TrackerTypeDto.TESTRUN.getId())) {
					param.setTestRunTracker(true);
					innerIt.set(param);
					continue;
				}
				if(id != null && id>1000) {
					// This is one lookup for each tracker column parameter, so that a real tracker
					// of the test run type is flagged like the type itself.
					TrackerDto tracker = trackerManager.findById(user, id);
					if(tracker != null && TrackerTypeDto.TESTRUN.equals(tracker.getType())) {
						param.setTestRunTracker(true);
						innerIt.set(param);
					}
				}
			}
		}
	}

	/**
	 * Convert initialTrackerList parameter (if set and containing tracker and view ids) from String to List<TrackerParameter>
	 * @param user
	 * @param locale
	 * @param currentProject
	 * @param initialTrackerList
	 * @return List<TrackerParameter>
	 */
	public List<TrackerParameter> parseInitialParameters(UserDto user, Locale locale, ProjectDto currentProject, String initialTrackerList){

		List<TrackerParameter> result = new ArrayList<TrackerParameter>();

		if (initialTrackerList != null) {

			// The format is comma-separated entries, each "trackerId [viewId [branchId]]"
			// separated by spaces. For example "1234 5 6,2345" gives tracker 1234 with view 5 and
			// branch 6, and tracker 2345 with the all-items view.
			List<String> params = Arrays.asList(StringUtils.split(initialTrackerList, ","));
			
			for (String param : params) {
				List<String> trackerIdAndViewId = Arrays.asList(StringUtils.split(param, " "));
				// A value that is not a number throws NumberFormatException here, and that
				// exception is not caught.
				Integer trackerId = Integer.valueOf(trackerIdAndViewId.get(0));
				Integer viewId = TrackerViewManager.ATV_ALL_ITEMS;
				Integer branchId = null;
				try {
					// List.get throws IndexOutOfBoundsException when a part is missing, not null;
					// the catch below handles that. If a branch id is given, it is only read when
					// a view id is also there.
					if (trackerIdAndViewId.get(1) != null){
						viewId = Integer.valueOf(trackerIdAndViewId.get(1));
					}
					if (trackerIdAndViewId.get(2) != null){
						branchId = Integer.valueOf(trackerIdAndViewId.get(2));
					}
				} catch (IndexOutOfBoundsException e){
					// view and branch ids are optional
				}

				TrackerParameter trackerParameter = this.createTrackerParameter(user, locale, currentProject, trackerId, viewId, branchId);
				// Trackers the user cannot find give null and are left out silently.
				if (trackerParameter != null) {
					result.add(trackerParameter);
				}
			}
		}
		return result;
	}

	/**
	 * Convert trackerList parameter from String to List<List<TrackerParameter>>
	 * @param user
	 * @param locale
	 * @param currentProject
	 * @param trackerList
	 * @return
	 */
	public List<List<TrackerParameter>> parseParameters(UserDto user, Locale locale, ProjectDto currentProject, String trackerList){
		List<List<TrackerParameter>> result = new ArrayList<List<TrackerParameter>>();
		// Commas separate the columns and spaces separate the trackers or types inside one column.
		// For example "0,1 2" gives an "All" column, then a column with two entries.
		List<String> levels = Arrays.asList(StringUtils.split(trackerList, ","));
		for(String level : levels)
		{
			List<TrackerParameter> levelArray = new ArrayList<TrackerParameter>();
			List<String> trackerStringList = Arrays.asList(StringUtils.split(level, " "));
			for(String trackerString : trackerStringList)
			{
				Integer id = Integer.valueOf(trackerString);
				TrackerParameter trackerParameter = this.createTrackerParameter(user, locale, currentProject, id, null, null);
				if (trackerParameter != null) {
					// The parameter is built a second time here, so the tracker is looked up twice
					// for each entry.
					levelArray.add(this.createTrackerParameter(user, locale, currentProject, id, null, null));
				}
			}

			result.add(levelArray);
		}
		return result;
	}

	/**
	 * Create a TrackerParameter from trackerId, trackerViewId, trackerBranchId and other important parameters
	 * @param user
	 * @param locale
	 * @param currentProject
	 * @param id
	 * @param viewId
	 * @param branchId
	 * @return
	 */
	public TrackerParameter createTrackerParameter(UserDto user, Locale locale, ProjectDto currentProject, Integer id, Integer viewId, Integer branchId) {
		// Id 0 means "All" and skips the type/tracker lookup. A null id is not caught here and
		// fails on intValue below.
		if(id != null && id.equals(0)) {
			TrackerParameter parameter = new TrackerParameter(id);			
			parameter.setAll(true);
			parameter.setLabel(messageSource.getMessage("tracker.traceability.browser.all", null, "All", locale));
			return parameter;
		} else {
			boolean isTrackerType = id.intValue() < 1000;
			TrackerParameter parameter = new TrackerParameter(id, isTrackerType);
			if (isTrackerType) {
				TrackerTypeDto trackerType = TrackerTypeDto.getInstance(id);
				parameter.setIconUrl(coloredEntityIconProvider.getIconUrl(trackerType));
				if (TrackerTypeDto.CHANGESET.getId().equals(id)) {
					parameter.setLabel(messageSource.getMessage("SCM commits", null, locale));
				} else {
					parameter.setLabel(messageSource.getMessage("tracker.traceability.browser.all.trackers", new Object[]{messageSource.getMessage("tracker.type." + trackerType.getName() + ".plural", null, trackerType.getName(), locale)}, locale));
				}
			} else {
				// A tracker parameter with no view given falls back to the all-items view.
				parameter.setTrackerViewId(viewId == null ? TrackerViewManager.ATV_ALL_ITEMS : viewId);
				parameter.setBranchId(branchId);
				TrackerDto tracker = this.trackerManager.findById(user, id);
				if (tracker == null) {
					return null;
				}
				parameter.setTrackerTypeId(tracker.getType().getId());
				parameter.setIconUrl(coloredEntityIconProvider.getIconUrl(tracker));
				// If the tracker belongs to another project than the current one, the label gets
				// the project name and an arrow in front.
				parameter.setLabel((currentProject != null && !currentProject.equals(tracker.getProject()) ? tracker.getProject().getName() + " \u2192 " : "") //arrow symbol
						                 + messageSource.getMessage("tracker." + tracker.getName() + ".label", null, tracker.getName(), locale));
			}

			return parameter;
		}
	}

	/**
	 * Get a list of referencing trackers and tracker types for the actual user and locale.
	 *
	 * @param id
	 * @param items
	 * @param locale
	 * @return Map<String, List<TraceabilityEntity>>
	 */
	public Map<String,List<TraceabilityEntity>> getReferencingTrackerAndTrackerTypes(Integer id, List<TrackerItemDto> items, Locale locale, ProjectDto currentProject, UserDto user, String contextPath){
		Set<Integer> referencingTrackerIdList = new HashSet<Integer>();
		Map<String, Map<TraceabilityEntity, List<TraceabilityEntity>>> referencingTrackerAndTrackerTypes = null;
		boolean showHiddenTrackers = Boolean.TRUE.equals(Boolean.valueOf(this.getShowHiddenTrackersUserSetting(user)));

		// Only real tracker ids (above 1000) add their own references here; for a type id, only
		// the trackers of the given items are used.
		if (id.intValue() > 1000) {
			populateReferencingTrackerIds(id, referencingTrackerIdList, user, showHiddenTrackers);
			populateOutgoingReferencingTrackerIds(id, referencingTrackerIdList, user, showHiddenTrackers);
		}

		if (items != null) {
			// A set is used so that each tracker of the items is queried once, even when many
			// items share it.
			Set<TrackerDto> trackers = new HashSet<TrackerDto>();
			for (TrackerItemDto item : items) {
				trackers.add(item.getTracker());
			}

			for (TrackerDto itemTracker : trackers) {
				populateReferencingTrackerIds(itemTracker.getId(), referencingTrackerIdList, user, showHiddenTrackers);
				populateOutgoingReferencingTrackerIds(itemTracker.getId(), referencingTrackerIdList, user, showHiddenTrackers);
			}
		}

		referencingTrackerAndTrackerTypes = this.getReferencingTrackerAndTrackerTypesMap(id, null, referencingTrackerIdList, locale, currentProject ,user, contextPath);

		Map<String, List<TraceabilityEntity>> map = new LinkedHashMap<String, List<TraceabilityEntity>>();

		// The map keeps insertion order, so "preferred" always comes before "other" in the result.
		map.put("preferred", convertReferencingTrackerMapToList(referencingTrackerAndTrackerTypes != null ? referencingTrackerAndTrackerTypes.get("preferred") : null));
		map.put("other", convertReferencingTrackerMapToList(referencingTrackerAndTrackerTypes != null ? referencingTrackerAndTrackerTypes.get("other") : null));

		return map;
	}

	/**
	 * Flatten a map of referencing trackers.
	 * The result is a list of trackerTypes and trackers merged together, each type followed by its trackers
	 *
	 * @param map
	 * @return List<TraceabilityEntity>
	 */
	private List<TraceabilityEntity> convertReferencingTrackerMapToList(Map<TraceabilityEntity, List<TraceabilityEntity>> map){
		List<TraceabilityEntity> list = new ArrayList<TraceabilityEntity>();
		if( map != null ) {
			for (Map.Entry<TraceabilityEntity, List<TraceabilityEntity>> entry : map.entrySet()){
				list.add(entry.getKey());

				List<TraceabilityEntity> trackerList = entry.getValue();
				if( !trackerList.isEmpty() ) {
					for (TraceabilityEntity tracker : trackerList) {
						list.add(tracker);
					}
				}
			}
		}

		return list;
	}

	/**
	 * Add a new entity to the list map with key=trackerType entity.
	 *
	 * @param listMap
	 * @param trackerType
	 * @param tracker
	 */
	private void addEntityToSuggestionMap(Map<TraceabilityEntity, List<TraceabilityEntity>> listMap, TraceabilityEntity trackerType, TraceabilityEntity tracker) {
		// Type entities are matched by id, not by equals, because each call builds a new entity
		// for the same type.
		TraceabilityEntity type = getReferencingTrackerTypeFromMap(trackerType, listMap);
		if( type != null ){
			List<TraceabilityEntity> list = listMap.get(type);
			if( !containsTracker(tracker, list) ) {
				list.add(tracker);
			}
		} else {
			List<TraceabilityEntity> list = new ArrayList<TraceabilityEntity>();
			list.add(tracker);
			listMap.put(trackerType, list);
		}
	}

	/**
	 * Get a list of a list of tracker types and preferred tracker types mapping for the currentType (tracker's tracker type)
	 *
	 * @param currentTrackerId
	 * @param trackerTypeId
	 * @param referencingTrackerIdList
	 * @param locale
	 * @return Map<String, Map<TraceabilityEntity, List<TraceabilityEntity>>>
	 */
	private Map<String, Map<TraceabilityEntity, List<TraceabilityEntity>>> getReferencingTrackerAndTrackerTypesMap(Integer currentTrackerId, Integer trackerTypeId, Set<Integer> referencingTrackerIdList, Locale locale, ProjectDto currentProject, UserDto user, String contextPath) {
		Map<String, Map<TraceabilityEntity, List<TraceabilityEntity>>> referencingTrackerTypes = new HashMap<String, Map<TraceabilityEntity, List<TraceabilityEntity>>>();
		TrackerTypeDto currentType = null;
		if (trackerTypeId != null) {
			currentType = TrackerTypeDto.getInstance(trackerTypeId);
		} else {
			TrackerDto tracker = trackerManager.findById(user, currentTrackerId);
			if (tracker != null) {
				currentType = tracker.getType();
			} else {
				logger.warn("Tracker cannot be found for id: <" + currentTrackerId + "> and user: <" + user + ">");
			}
		}

		if( currentType == null){
			logger.warn("Current tracker type cannot be found for type id: <" + trackerTypeId + "> or tracker id: " + currentTrackerId);
			return referencingTrackerTypes;
		}

		List<TrackerTypeDto> allPreferredTypes = preferredReferencingTrackerTypes.get(currentType);
		List<TrackerTypeDto> userSettingExcludedTrackerTypes = getExcludedTrackerTypesUserSetting(user);

		Map<TraceabilityEntity, List<TraceabilityEntity>> preferred = new LinkedHashMap<TraceabilityEntity, List<TraceabilityEntity>>();
		Map<TraceabilityEntity, List<TraceabilityEntity>> other = new LinkedHashMap<TraceabilityEntity, List<TraceabilityEntity>>();

		for (Integer trackerId : referencingTrackerIdList) {
			TrackerDto trackerDto = trackerManager.findById(user, trackerId);
			// findById is assumed to return a tracker for every collected id; a null here would
			// throw.
			boolean isVisible = Boolean.TRUE.equals(trackerDto.getVisible());
			TrackerTypeDto trackerTypeDto = trackerDto.getType();
			
			if (trackerTypeDto != null && !excludedSuggestionTrackerTypes.contains(trackerTypeDto) && !userSettingExcludedTrackerTypes.contains(trackerTypeDto)) {
				// Branch trackers are never offered as suggestions.
				if( !trackerDto.isBranch() ) {
					TraceabilityEntity trackerType = new TraceabilityEntity(trackerTypeDto.getId(),
							messageSource.getMessage("tracker.traceability.browser.all.trackers", new Object[]{messageSource.getMessage("tracker.type." + trackerTypeDto.getName() + ".plural", null, trackerTypeDto.getName(), locale)}, locale),
							coloredEntityIconProvider.getIconUrl(trackerTypeDto),
							coloredEntityIconProvider.getIconBgColor(trackerTypeDto),
							true,
							isVisible,
							null,
							true,
							false);



					TraceabilityEntity tracker = new TraceabilityEntity(
							trackerDto.getId(),
							(!currentProject.equals(trackerDto.getProject()) ? trackerDto.getProject().getName() + " \u2192 " : "") //arrow symbol
									+ messageSource.getMessage("tracker." + trackerDto.getName() + ".label", null, trackerDto.getName(), locale),
							coloredEntityIconProvider.getIconUrl(trackerTypeDto),
							coloredEntityIconProvider.getIconBgColor(trackerTypeDto),
							false,
							isVisible,
							trackerDto.getType().getId(),
							true,
							false);
					// A tracker counts as preferred only when its type is in the preferred list
					// for the current tracker's type; types with no entry send everything to
					// "other".
					if (allPreferredTypes != null && allPreferredTypes.contains(trackerTypeDto)) {
						addEntityToSuggestionMap(preferred, trackerType, tracker);
					} else {
						addEntityToSuggestionMap(other, trackerType, tracker);
					}
				}
			}
		}

		referencingTrackerTypes.put("preferred", preferred);
		referencingTrackerTypes.put("other", other);

		return referencingTrackerTypes;
	}

	/**
	 * Check if list contains that tracker.
	 * @param tracker
	 * @param list
	 * @return true if contains otherwise false
	 */
	private boolean containsTracker(TraceabilityEntity tracker, List<TraceabilityEntity> list){
		for(TraceabilityEntity entry : list){
			if( tracker.getId().equals(entry.getId()) ){
				return true;
			}
		}
		return false;
	}

	/**
	 * Get TraceabilityEntity according to the trackerType from the trackerMap.
	 *
	 * @param trackerType
	 * @param trackerMap
	 * @return TraceabilityEntity
	 */
	private TraceabilityEntity getReferencingTrackerTypeFromMap(TraceabilityEntity trackerType, Map<TraceabilityEntity, List<TraceabilityEntity>> trackerMap){
		for( Map.Entry<TraceabilityEntity, List<TraceabilityEntity>> entry : trackerMap.entrySet() ){
			if( trackerType.getId().equals(entry.getKey().getId()) ){
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Populate a set of referencing tracker IDs.
	 *
	 * @param trackerId
	 * @param referencingTrackerIdList
	 * @param user
	 */
	private void populateReferencingTrackerIds(Integer trackerId, Set<Integer> referencingTrackerIdList, UserDto user, boolean showHiddenTrackers){
		Map<String, List<TrackerDto>> referencingTrackers = trackerManager.findReferencingTrackers(user, trackerId, null, false);
		if( referencingTrackers != null && !referencingTrackers.isEmpty() ) {
			for (Map.Entry<String, List<TrackerDto>> entry : referencingTrackers.entrySet()) {
				for (TrackerDto trackerDto : entry.getValue()) {
					boolean visible = Boolean.TRUE.equals(trackerDto.getVisible());
					if( !visible && !showHiddenTrackers) {
						continue;
					}
					referencingTrackerIdList.add(trackerDto.getId());
				}
			}
		}
	}

	/**
	 * Populate a set of tracker IDs that the tracker's outgoing reference fields point to.
	 *
	 * @param trackerId
	 * @param referencingTrackerIdList
	 * @param user
	 */
	private void populateOutgoingReferencingTrackerIds(Integer trackerId, Set<Integer> referencingTrackerIdList, UserDto user, boolean showHiddenTrackers) {
		BasicLayoutDto layout = trackerManager.getBasicLayout(trackerId);
		// These are per-status field settings; they decide below whether a reference field takes
		// part.
		Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific = layout.getDefaultsPerStatusAndField();
		Map<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> outgoingReferenceFields = trackerManager.getOutgoingReferenceFields(user, trackerId);
		if (outgoingReferenceFields != null && !outgoingReferenceFields.isEmpty()) {
			for (Map.Entry<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> labels : outgoingReferenceFields.entrySet()) {
				for (Map.Entry<TrackerTypeDto, Set<TrackerDto>> types : labels.getValue().entrySet()) {
					for(TrackerDto tracker: types.getValue()) {
						Map<Integer, Collection<? extends AccessPermissionDto>> perms = getPermissions(labels.getKey(), statusSpecific);
						boolean visible = Boolean.TRUE.equals(tracker.getVisible());
						// A field is only followed if it has status-specific access permissions in
						// at least one status; a field with none leaves its target trackers out.
						if(perms != null && perms.size() > 0 && (visible || showHiddenTrackers)) {
							referencingTrackerIdList.add(tracker.getId());
						}
					}
				}
			}
		}
	}

	/**
	 * Collect the status specific access permissions of the field, keyed by status id.
	 */
	private Map<Integer, Collection<? extends AccessPermissionDto>> getPermissions(TrackerLayoutLabelDto field, Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific) {
		Map<Integer, Collection<? extends AccessPermissionDto>> permissionsPerStatus = new HashMap<Integer, Collection<? extends AccessPermissionDto>>();
		if(statusSpecific != null) {
			for(Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> status:statusSpecific.entrySet()) {
				// The inner map is keyed by field id; a status without an entry for this field is
				// skipped.
				TrackerLayoutLabelDto fieldSpecific = status.getValue() != null ? status.getValue().get(field.getId()) : null;
				if(fieldSpecific != null && fieldSpecific.getAccessPermissions() != null) {
					Collection<? extends AccessPermissionDto> accessPerms = fieldSpecific.getAccessPermissions();
					permissionsPerStatus.put(status.getKey(), accessPerms);
				}
			}
		}
		return permissionsPerStatus;
	}

	/**
	 * Get a list of tracker types and sort them according to the compareTo method.
	 * Filter out tracker types that are to be excluded from the view.
	 *
	 * @return List<TrackerTypeDto>
	 */
	public List<TrackerTypeDto> findTrackerTypes() {
		List<TrackerTypeDto> allTrackerTypes = trackerManager.findTrackerTypes(null);
		// This sorts the list returned by the manager in place, so that list must be mutable.
		Collections.sort(allTrackerTypes);
		List<TrackerTypeDto> trackerTypes = new ArrayList<TrackerTypeDto>();
		for (TrackerTypeDto trackerType : allTrackerTypes) {
			// Types from both exclusion lists are never offered as columns.
			if (!excludedTrackerTypes.contains(trackerType) && !excludedSuggestionTrackerTypes.contains(trackerType)) {
				trackerTypes.add(trackerType);
			}
		}
		return trackerTypes;
	}

	/**
	 * Get the list of excluded traceability browser tracker type User Settings.
	 *
	 * @param user
	 *
	 * @return List<TrackerTypeDto>
	 */
	public List<TrackerTypeDto> getExcludedTrackerTypesUserSetting(UserDto user) {
		String setting = userSettingSupport.getUserSetting(user, UserSetting.TRACEABILITY_BROWSER_EXCLUDED_TRACKER_TYPE_IDS);
		List<TrackerTypeDto> types = new ArrayList<TrackerTypeDto>();
		if( setting == null) {
			return types;
		}
		List<String> typeIds = Arrays.asList(StringUtils.split(setting, ","));
		for (String typeIdString : typeIds) {
			// Each stored id must be a number; anything else throws NumberFormatException. Ids
			// that do not match a type are dropped.
			TrackerTypeDto trackerType = TrackerTypeDto.getInstance(Integer.valueOf(typeIdString));
			if( trackerType != null ) {
				types.add(trackerType);
			}
		}
		return types;
	}

	/**
	 * Get the user setting to decide wether to show hidden trackers or not
	 * @param user
	 * @return
	 */
	public String getShowHiddenTrackersUserSetting(UserDto user) {
		return userSettingSupport.getUserSetting(user, UserSetting.TRACEABILITY_BROWSER_SHOW_HIDDEN_TRACKERS, "false");
	}

	/**
	 * Get the user setting to decide wether to show suggestions or not
	 * @param user
	 * @return
	 */
	public String getShowSuggestionsUserSetting(UserDto user) {
		return userSettingSupport.getUserSetting(user, UserSetting.TRACEABILITY_BROWSER_SHOW_SUGGESTIONS, "true");
	}

	/**
	 *
	 * Get the user setting to be used on JSP
	 * @param user
	 * @return
	 */
	public List<String> getExcludedTrackerTypeIdsUserSetting(UserDto user){
		String trackerTypeIdsSetting = userSettingSupport.getUserSetting(user, UserSetting.TRACEABILITY_BROWSER_EXCLUDED_TRACKER_TYPE_IDS);
		List<String> excludedTrackerTypeIds = new ArrayList<String>();
		if( trackerTypeIdsSetting != null) {
			excludedTrackerTypeIds.addAll(Arrays.asList(StringUtils.split(trackerTypeIdsSetting, ",")));
		}
		return excludedTrackerTypeIds;
	}

	/**
	 * Set the user setting to decide wether to show hidden trackers or not
	 * @param user
	 * @param value
	 */
	public void setShowHiddenTrackersUserSetting(UserDto user, Boolean value) {
		userSettingSupport.setUserSetting(user, UserSetting.TRACEABILITY_BROWSER_SHOW_HIDDEN_TRACKERS, value.toString());
	}

	/**
	 * Set the user setting to decide wether to show suggestions or not
	 * @param user
	 * @param value
	 */
	public void setShowSuggestionsUserSetting(UserDto user, Boolean value) {
		userSettingSupport.setUserSetting(user, UserSetting.TRACEABILITY_BROWSER_SHOW_SUGGESTIONS, value.toString());
	}

	/**
	 * Set the excluded tracker/item types as user settings.
	 *
	 * @param user
	 * @param value
	 */
	public void setExcludedTrackerTypesUserSetting(UserDto user, String value) {
		// An empty value clears the setting instead of storing an empty string; a null value
		// throws.
		if( value.isEmpty() ){
			userSettingSupport.clearUserSetting(user, UserSetting.TRACEABILITY_BROWSER_EXCLUDED_TRACKER_TYPE_IDS);
		} else {
			userSettingSupport.setUserSetting(user, UserSetting.TRACEABILITY_BROWSER_EXCLUDED_TRACKER_TYPE_IDS, value);
		}
	}

	/**
	 * Get all the presets stored in the project attribute.
	 * @param project
	 * @return List<TraceabilityBrowserSetting>
	 */
	public List<TraceabilityBrowserSetting> getPresets(ProjectDto project){
		List<TraceabilityBrowserSetting> settings = new ArrayList<TraceabilityBrowserSetting>();
		if( project == null ) {
			return settings;
		}
		Object existingSettings = project.getAttribute("traceabilityBrowserSetting");
		
		if (existingSettings != null) {
			// The attribute is assumed to be a list of string maps; any other shape fails with
			// ClassCastException while iterating.
			List<LinkedHashMap<String,String>> settingsMap = (List<LinkedHashMap<String,String>>) existingSettings;
			for (LinkedHashMap<String,String> settingMap : settingsMap) {
				TraceabilityBrowserSetting setting = new TraceabilityBrowserSetting();
				for( String key : settingMap.keySet() ) {
					try {
						// Each map key is set as a bean property; values that fail to set are left
						// at the defaults.
						PropertyUtils.setProperty(setting, key, settingMap.get(key));
					} catch( Exception e ) {
						// unknown properties are skipped
					}
				}
				settings.add(setting);
			}
		}
		return settings;
	}

	/**
	 * Given userDto and trackerId get the current project, and get the presets.
	 * @param user
	 * @param trackerId
	 * @return List<TraceabilityBrowserSetting>
	 */
	public List<TraceabilityBrowserSetting> getPresets(UserDto user, Integer trackerId) {
		List<TraceabilityBrowserSetting> settings = new ArrayList<TraceabilityBrowserSetting>();
		TrackerDto currentTracker = trackerManager.findById(user, trackerId);
		if( currentTracker == null ) {
			return settings;
		}
		ProjectDto currentProject = currentTracker.getProject();
		return getPresets(currentProject);
	}

	/**
	 * Find the project's preset with the given name, null if there is none.
	 * @param project
	 * @param name
	 * @return
	 */
	public TraceabilityBrowserSetting findPresetByName(ProjectDto project, String name) {
		List<TraceabilityBrowserSetting> presets = getPresets(project);
		for(TraceabilityBrowserSetting preset : presets) {
			// A preset with a null name throws here.
			if(preset.getName().equals(name)) {
				return preset;
			}
		}
		return null;
	}
	
	/**
	 * Direction of the item traceability view.
	 */
	public static enum ItemTraceabilityType {
		OUTGOING,
		INCOMING
	};
	
	/**
	 * Get HTML used as header markup on Traceability related item tabs.
	 * 
	 * @param user
	 * @param item
	 * @param contextPath
	 * @param locale
	 */
	public String getItemTraceabilityItemHtml(UserDto user, TrackerItemDto item, String contextPath, Locale locale){
		if (item == null) {
			return "<br><br>";
		}
		
		String udBadgeMarkup = "";
		
		if(item.getHasPropagateUnresolvedDependency()){
			String title = messageSource.getMessage("association.unresolved.dependencies.label", null, locale);
			String compactLabel = messageSource.getMessage("association.unresolved.dependencies.compact.label", null, locale);
			String additionalCssClass = item.getHasUnresolvedDependency() ? " active" : "";
			// Title and label come from message resources and are put into the markup without
			// escaping; the key, id and summary below are escaped.
			udBadgeMarkup = "<span data-item-id=\"" + item.getId() + "\" title=\"" + title + "\" class=\"udBadge" + additionalCssClass + "\"><i class=\"fa fa-exclamation\"></i>" + compactLabel + "</span>";
		}
			
		return "<div class=\"traceabilityTabItemTitle\">" 
			 + "<img class=\"statusIcon\" src=\"" + contextPath + coloredEntityIconProvider.getIconUrl(item) + "\" style=\"background-color: " + coloredEntityIconProvider.getIconBgColor(item) + "\">"
			 + "<a href=\"" + contextPath + item.getUrlLinkVersioned() + "\">" + "[" + StringEscapeUtils.escapeHtml(item.getKeyAndId()) + "] " + StringEscapeUtils.escapeHtml(getItemSummary(user, item, locale)) + "</a>"
			 + udBadgeMarkup
			 + "</div>";
	}
	
	/**
	 * HTML used as arrow markup on Traceability related item tabs.
	 *
	 * @param tooltip
	 * @return
	 */
	public String getItemTraceabilityTopArrowMarkup(String tooltip){
		StringBuilder builder = new StringBuilder();

		// The markup is wrapped in a wiki Html plugin block so that it renders as raw HTML in a
		// wiki page. The tooltip goes into the title attribute as it is.
		builder.append("[{Html\n\n<span class=\"traceabilityTabTopArrow\"");
		builder.append(" title=\"");
		builder.append(tooltip);
		builder.append("\"></span><span class=\"traceabilityTabTopArrowPlaceholder\"");
		builder.append(" title=\"");
		builder.append(tooltip);
		builder.append("\">\n}]");

		return builder.toString();
	}

	/**
	 * Get HTML used as arrow markup on Traceability related item tabs.
	 *
	 * @param tooltip
	 * @return
	 */
	public String getItemTraceabilityBottomArrowMarkup(String tooltip){
		StringBuilder builder = new StringBuilder();

		builder.append("[{Html\n\n<span class=\"traceabilityTabBottomArrow\"");
		builder.append(" title=\"");
		builder.append(tooltip);
		builder.append("\"></span>\n}]");

		return builder.toString();
	}

	/**
	 * Generate the wiki markup used to show the item's traceability matrix in a tab.
	 * 
	 * @param itemId
	 * @param baselineId
	 * @param type 
	 * @param showDescription
	 * @param depth 
	 * @param showChildren 
	 * @return wiki markup
	 */
	public String getItemTraceabilityMarkup(Integer itemId, Integer baselineId, Enum<ItemTraceabilityType> type, boolean showAssociations, 
											boolean showDescription, boolean showSCM, boolean ignoreRedundants, int depth, boolean showChildren){
		String result = "";
		if( itemId == null ) {
			return result;
		}

		// Relations and associations are only turned on for the chosen direction; the other
		// direction is always false.
		boolean showIncomingRelations = type.equals(ItemTraceabilityType.INCOMING);
		boolean showIncomingAssociations = type.equals(ItemTraceabilityType.INCOMING) && showAssociations;
		boolean showOutgoingRelations = type.equals(ItemTraceabilityType.OUTGOING);
		boolean showOutgoingAssociations = type.equals(ItemTraceabilityType.OUTGOING) && showAssociations;
		
		String settings = " showIncomingRelations='" + (showIncomingRelations ? "true" : "false") + "'" 
						+ " showIncomingAssociations='" + (showIncomingAssociations ? "true" : "false") + "'"
						+ " showOutgoingRelations='" + (showOutgoingRelations ? "true" : "false") + "'" 
						+ " showOutgoingAssociations='" + (showOutgoingAssociations ? "true" : "false") + "'" 
						+ " ignoreRedundants='" + (ignoreRedundants ? "true" : "false") + "'"
						+ " showDescription='" + (showDescription ? "true" : "false") + "'" 
						+ " showSCMCommits='" + (showSCM ? "true" : "false") + "'"
						+ " showChildren='" + (showChildren ? "true" : "false") + "'";

		// A depth of 0 means the default of 2 columns.
		if( depth == 0 ) {
			depth = ITEM_TRACEABILITY_DEFAULT_DEPTH;
		}
		List<String> paramList = new ArrayList<String>(depth);
		for( int i = 0; i < depth; i++ ) {
			// Each column is "0", which createTrackerParameter turns into an "All" column. For
			// example depth 3 gives trackerList='0,0,0'.
			paramList.add("0");
		}
		String params = " trackerList='" + StringUtils.join(paramList, ",") + "'";		
		
		String reverseArrows = "";
		if( type.equals(ItemTraceabilityType.INCOMING) ) {
			reverseArrows = " reverseArrows='true'";
		}

		String baseline = "";
		if( baselineId != null ) {
			baseline = " baselineId='" + baselineId + "'";
		}
		
		result += "[{TraceabilityBrowser hideHeader='true' hideWikiBox='true' initialTrackerItemId='" + itemId.toString() + "'" 
					+ settings + params + reverseArrows + baseline + "}]";
		
		return result;
	}

	public static class Tracker {
		private final Integer id;
		private final String name;
		private final String iconUrl;
		private final String iconBgColor;
		private final boolean trackerType;
		private final boolean visible;
		private final Integer trackerTypeId;
		private final boolean relation;

		public Tracker(Integer id, String name, String iconUrl, String iconBgColor, boolean trackerType, boolean visible, Integer trackerTypeId, boolean relation, String contextPath) {
			this.id = id;
			this.name = name;
			// The icon URL is stored with the context path already in front, so getIconUrl must
			// not add it again.
			this.iconUrl = contextPath + iconUrl;
			this.iconBgColor = iconBgColor;
			this.trackerType = trackerType;
			this.visible = visible;
			this.trackerTypeId = trackerTypeId;
			this.relation = relation;
		}

		public Integer getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getIconUrl() {
			return iconUrl;
		}

		public String getIconBgColor() {
			return iconBgColor;
		}

		public boolean getTrackerType() {
			return trackerType;
		}

		public boolean isVisible() {
			return visible;
		}

		public Integer getTrackerTypeId() {
			return trackerTypeId;
		}

		public boolean isRelation() {
			return relation;
		}
	}

	/**
	 * Cleanup empty columns from the item tree.
	 *
	 * @param user
	 * @param tree
	 * @param renderParameters
	 * @param stats
	 * @param revisionId
	 * @param index
	 */
	private void cleanupEmptyColumns(UserDto user, ItemTreeNode tree, TraceabilityRenderParameters renderParameters, MatrixStats stats, Integer revisionId, int index) {
		boolean hasEmptyColumn = false;

		List<List<TrackerParameter>> parameters = stats.getParameters();
		Map<List<TrackerParameter>, Integer> childrenCount = stats.getChildrenCount();
		Map<List<TrackerParameter>, Integer> originalParamItemsCount = stats.getOriginalParamItemsCount();

		for (Map.Entry<List<TrackerParameter>, Integer> entry : childrenCount.entrySet()) {
			// The first column's count is not copied into the original counts; every other
			// column's count is recorded before a zero count removes that column.
			if (!head(parameters).equals(entry.getKey())) { // skip first column
				originalParamItemsCount.put(entry.getKey(), entry.getValue());
			}
			if (entry.getValue().equals(0)) {
				// Removing from parameters while iterating childrenCount is fine because the loop
				// walks the map, not the list; the column lists serve as map keys, so the same
				// list instances must be kept.
				parameters.remove(entry.getKey());
				hasEmptyColumn = true;
			}
		}

		// Dropping a column changes which items connect in the next column, so the tree is cleared
		// back to its first column and rebuilt, and the check repeats until no column has a zero
		// count.
		if (hasEmptyColumn) {
			// Counts are cleared first so the rebuild starts from zero; otherwise the old and new
			// counts would add up in populateTree.
			childrenCount.clear();
			tree.clear(head(parameters));
			populateTree(user, tree, parameters, renderParameters, stats, revisionId, index);

			// This stops because each pass that recurses removes at least one column, and a column
			// that stays keeps a nonzero count.
			cleanupEmptyColumns(user, tree, renderParameters, stats, revisionId, index); // check recursively that there is no empty column anymore
		}
	}

	/**
	 * Find traceable items recursively (according to parameters) and populate the final tree.
	 *
	 * @param user
	 * @param itemTreeNode
	 * @param params
	 * @param renderParameters
	 * @param stats
	 * @param revisionId
	 * @param index
	 */
	private void populateTree(UserDto user, ItemTreeNode itemTreeNode, List<List<TrackerParameter>> params, TraceabilityRenderParameters renderParameters, MatrixStats stats, Integer revisionId, int index) {
		if (CollectionUtils.isEmpty(params)) {
			return;
		}
		List<TrackerParameter> param = head(params);
		TrackerItemDto item = itemTreeNode.getHead();

		//Find the column items
		List<ReferenceItem> columnItems = refManager.findConnectingItems(user, param, item, renderParameters, revisionId, index == 0);
		// With no connecting items this returns before the count step, so the column gets no
		// childrenCount entry from this branch.
		if (columnItems.size() == 0) {
			return;
		}

		//Populate the items of the column into the previous items
		for (ReferenceItem columnItem : columnItems) {

			List<ItemTreeNode> children = new ArrayList<ItemTreeNode>();
			ItemTreeNode newTree = new ItemTreeNode(columnItem, param, children);
			// Each child recurses with index + 1, so only the very first column call sees
			// index == 0, which is what makes findConnectingItems treat it as the initial
			// column.
			populateTree(user, newTree, tail(params), renderParameters, stats, revisionId, index + 1);

			itemTreeNode.getChildren().add(newTree);
		}

		//Save the number of items in each column
		Integer childrenSize = Integer.valueOf(itemTreeNode.getChildren().size());
		Map<List<TrackerParameter>, Integer> childrenCount = stats.getChildrenCount();
		// The same column list is reached once for every item of the previous column, so counts
		// add up across the branches. For example, two parents with 3 and 2 children give a count
		// of 5 for the column.
		if (childrenCount.containsKey(param)) {
			Integer count = childrenCount.get(param);
			childrenCount.remove(param);
			childrenCount.put(param, count.intValue() + childrenSize.intValue());
		} else {
			childrenCount.put(param, childrenSize);
		}
	}

	/**
	 * Combine referencing trackers and tracker types with available trackers and tracker types (for the current column),
	 * eliminate possible duplicates.
	 *
	 * @param user
	 * @param referencing
	 * @param available
	 *
	 * @return
	 */
	public Map<String, List<TraceabilityEntity>> combineTrackersAndTrackerTypes(UserDto user, Map<String, List<TraceabilityEntity>> referencing, Map<String, List<TraceabilityEntity>> available) {
		Map<String, List<TraceabilityEntity>> combined = new HashMap<String, List<TraceabilityEntity>>();

		// These lists come from the caller's map and are changed in place, so they must be
		// mutable, and the caller sees the changes.
		List<TraceabilityEntity> preferred = referencing.get("preferred"); // cannot be immutable as there is added to it
		List<TraceabilityEntity> other = referencing.get("other"); // cannot be immutable as there is added to it

		for (TraceabilityEntity availableTrackerOrType : available.get("trackerTypes")) { // add available tracker types first...
			if (containsPreferredOrOtherList(preferred, other, availableTrackerOrType)) {
				continue; // return if already in the list
			}

			// In the first pass only type entities are added, always to "other"; trackers wait for
			// the second pass so that they can be placed after their type.
			if (availableTrackerOrType.getTrackerType()) { // ...if available entity is a tracker type, add it to the other list
				other.add(availableTrackerOrType);
			}
		}

		//now put trackers in the lists in the same order as in trackerTypes
		List<TraceabilityEntity> availableTrackers = new ArrayList<TraceabilityEntity>(available.get("trackers"));
		// Trackers are inserted right after their type, one at a time, so each new one comes
		// before those already inserted. Going in reverse keeps the original order. For example A,
		// B inserted after type T in reverse give T, A, B.
		Collections.reverse(availableTrackers);

		for (TraceabilityEntity availableTracker : availableTrackers) {  // add available trackers second...
			if (containsPreferredOrOtherList(preferred, other, availableTracker)) {
				continue; // return if already in the list
			}

			if (availableTracker.getTrackerType()) { // ...check if available entity is a tracker type, return since this time we are looking for trackers
				continue;
			}

			int preferredIndex = findTrackerTypeIndexInList(preferred, availableTracker.getTrackerTypeId());
			// A tracker whose type is in "preferred" never falls through to "other". A branch
			// moves under its original tracker's entry; if that tracker is not in the list, the
			// branch is dropped.
			if (preferredIndex != -1){
				if(availableTracker.isBranch()) {
					BranchDto branch = BranchDto.narrow(EntityCache.getInstance(user).getTracker(availableTracker.getId()));
					Integer originalTrackerId = branch.getTrackerIdOfBranch();
					preferredIndex = findTrackerTypeIndexInList(preferred, originalTrackerId);
				}
				if(preferredIndex != -1){
					preferred.add(preferredIndex, availableTracker);
				}
				continue;
			}
			int otherIndex = findTrackerTypeIndexInList(other, availableTracker.getTrackerTypeId());
			if(availableTracker.isBranch()) {
				BranchDto branch = BranchDto.narrow(EntityCache.getInstance(user).getTracker(availableTracker.getId()));
				Integer originalTrackerId = branch.getTrackerIdOfBranch();
				otherIndex = findTrackerTypeIndexInList(other, originalTrackerId);
			}

			// A tracker whose type and original tracker are both missing from both lists is left
			// out.
			if ( otherIndex != -1) {
				other.add(otherIndex, availableTracker);
			}
		}

		combined.put("preferred", preferred);
		combined.put("other", other);

		return combined;
	}

	/**
	 * Find the index of trackerType in list and return the position right after it, -1 otherwise.
	 *
	 * @param list
	 * @param trackerTypeId
	 *
	 * @return
	 */
	private int findTrackerTypeIndexInList(List<TraceabilityEntity> list, Integer trackerTypeId) {
		int index = 0;
		for (TraceabilityEntity entity : list) {
			// The ids of types and trackers are compared in the same list, because type ids stay
			// below 1000 and tracker ids go above it.
			if (trackerTypeId.equals(entity.getId())) {
				// This returns the slot after the match, so that insertion puts the entity right
				// after its type or tracker. -1 means no match.
				return index + 1;
			}
			index++;
		}
		return -1;
	}

	/**
	 * Check if tracker is in preferredList or otherList.
	 * @param preferredList
	 * @param otherList
	 * @param tracker
	 * @return boolean
	 */
	private boolean containsPreferredOrOtherList(List<TraceabilityEntity> preferredList, List<TraceabilityEntity> otherList, TraceabilityEntity tracker){
		for(TraceabilityEntity preferredItem : preferredList){
			if( preferredItem.getId().equals(tracker.getId()) ){
				return true;
			}
		}
		for(TraceabilityEntity otherItem : otherList){
			if( otherItem.getId().equals(tracker.getId()) ){
				return true;
			}
		}
		return false;
	}

	/**
	 * Get a list of views for the tracker and place the related views to the corresponding tab.
	 *
	 * @param user
	 * @param tracker
	 *
	 * @return Map<String, List<TrackerViewDto>>
	 */
	public Map<String, List<TrackerViewDto>> getTrackerViews(UserDto user, TrackerDto tracker){
		List<TrackerViewDto> trackerViews = trackerViewManager.findByTracker(user, tracker.getId());
		List<TrackerViewDto> tableViews  = new ArrayList<TrackerViewDto>();
		List<TrackerViewDto> documentViews = new ArrayList<TrackerViewDto>();
		for(TrackerViewDto trackerViewDto : trackerViews){
			// Views with any other layout go into neither group.
			if(trackerViewDto.getLayout().equals(TrackerViewDto.TABLE_LAYOUT)) {
				tableViews.add(trackerViewDto);
			} else if(trackerViewDto.getLayout().equals(TrackerViewDto.DOCUMENT_LAYOUT)) {
				documentViews.add(trackerViewDto);
			}
		}

		Map<String, List<TrackerViewDto>> result = new HashMap<String, List<TrackerViewDto>>();
		result.put("table", tableViews);
		result.put("document", documentViews);

		return result;

	}

	/**
	 * Get a list of sorted trackers and trackerTypes that can be used.
	 *
	 * @param user
	 * @param project
	 * @param locale
	 *
	 * @return Map<String, List<TraceabilityEntity>>
	 */
	public Map<String, List<TraceabilityEntity>> getAvailableEntities(UserDto user, ProjectDto project, Locale locale) {
		List<TrackerDto> availableTrackers = trackerManager.findByProject(user, project);
		List<TrackerTypeDto> availableTrackerTypes = findTrackerTypes();

		List<TrackerTypeDto> userSettingsExcludedTrackerTypes = getExcludedTrackerTypesUserSetting(user);
		boolean showHiddenTrackers = Boolean.TRUE.equals(Boolean.valueOf(this.getShowHiddenTrackersUserSetting(user)));

		List<TrackerTypeDto> usedTrackerTypes = new ArrayList<TrackerTypeDto>();
		List<TraceabilityEntity> trackerTypeEntities = new ArrayList<TraceabilityEntity>();

		for (TrackerTypeDto trackerType : availableTrackerTypes) {
			if (!userSettingsExcludedTrackerTypes.contains(trackerType)) {
				usedTrackerTypes.add(trackerType);
				// Excluded UI types still count as used, so their trackers can be initial trackers
				// even though they are not shown as types.
				if (!TraceabilityUISupport.EXCLUDE_TYPES.contains(trackerType)) {
					trackerTypeEntities.add(createTrackerTypeEntity(trackerType, locale));
				}
			}
		}
		// The SCM commits entity is always added, whatever the user settings say.
		trackerTypeEntities.add(createCommitEntity(locale));

		List<TraceabilityEntity> trackerEntities = new ArrayList<TraceabilityEntity>();
		List<TraceabilityEntity> initialTrackerEntities = new ArrayList<TraceabilityEntity>();

		Collections.sort(availableTrackers, new TrackerListComparator(TrackerListComparator.SortingType.name));

		for( TrackerDto availableTracker : availableTrackers ) {
			// Branches and trackers from other projects are left out here; branches come back
			// under their tracker through getBranchEntitiesOfTracker.
			if (availableTracker.isBranch() || !project.equals(availableTracker.getProject())) {
				continue;
			}
			boolean visible = Boolean.TRUE.equals(availableTracker.getVisible());
			if (usedTrackerTypes.contains(availableTracker.getType()) && (visible || showHiddenTrackers)) {

				TraceabilityEntity trackerEntity = createTrackerEntity(availableTracker, locale, user);

				if (!TraceabilityUISupport.EXCLUDE_TYPES.contains(availableTracker.getType())) {
					trackerEntities.add(trackerEntity);
					// The branches are added right after their tracker, in hierarchy order, so
					// that they show up under it.
					trackerEntities.addAll(getBranchEntitiesOfTracker(user, availableTracker, locale));
				}
				if (!TraceabilityUISupport.EXCLUDE_PREVIOUS_LEVEL_TYPES.contains(availableTracker.getType())){
					initialTrackerEntities.add(trackerEntity);
				}
			}
		}

		Collections.sort(initialTrackerEntities, new TraceabilityEntityNameComparator());

		// The capacity is only an initial size hint; the map holds three entries.
		Map<String, List<TraceabilityEntity>> entities = new HashMap<String, List<TraceabilityEntity>>(2);
		entities.put("trackerTypes", trackerTypeEntities);
		entities.put("trackers", trackerEntities);
		entities.put("initialTrackers", initialTrackerEntities);
		return entities;
	}

	protected List<TraceabilityEntity> getBranchEntitiesOfTracker(UserDto user, TrackerDto tracker, Locale locale){
		List<TraceabilityEntity> branches = new ArrayList<TraceabilityEntity>();

		try {
			// Without branch view permission on the project, no branches are listed; an access
			// error leads to an empty list instead of a failure.
			if (EntityCache.getInstance(user).hasPermission(tracker.getProject(), ProjectPermission.branch_view)) {
				List<BranchNode> branchNodes = branchSupport.getBranchHierarchy(user, tracker, null);
				branchNodes = BranchNode.flatten(branchNodes);

				if(branchNodes != null && !branchNodes.isEmpty()) {
					for (BranchNode branchNode : branchNodes) {
						BranchDto branch = branchNode.getBranch();
						TraceabilityEntity branchEntity = createTrackerEntity(branch, branchNode.getLevel(), locale, user);
						branches.add(branchEntity);
					}
				}
			}
		} catch (AccessRightsException e){
			// missing the rights to the tracker, the branches will be skipped
		}
		return branches;
	}

	/**
	 * Convert a list of TrackerDto to a list of Tracker entities.
	 *
	 * @param trackerDtoList
	 *
	 * @return List<TraceabilityEntity>
	 */
	public List<TraceabilityEntity> convertTrackerDtoListToEntityList(UserDto user, List<TrackerDto> trackerDtoList, Locale locale) {
		List<TraceabilityEntity> entityList = new ArrayList<TraceabilityEntity>();

		for (TrackerDto tracker : trackerDtoList){
			if(!TraceabilityUISupport.EXCLUDE_PREVIOUS_LEVEL_TYPES.contains(tracker.getType())) {
				entityList.add(createTrackerEntity(tracker, locale, user));
			}
		}

		sortTrackerEntityList(entityList);

		return entityList;
	}

	/**
	 * Convert a TrackerDto object to a TraceabilityEntity object with corresponding data.
	 *
	 * @param tracker
	 * @param locale
	 *
	 * @return TraceabilityEntity
	 */
	public TraceabilityEntity createTrackerEntity(TrackerDto tracker, Locale locale, UserDto user) {
		String trackerName = getTrackerName(tracker, locale, user);
		return new TraceabilityEntity(
				tracker.getId(),
				trackerName,
				coloredEntityIconProvider.getIconUrl(tracker.getType()),
				coloredEntityIconProvider.getIconBgColor(tracker),
				false,
				Boolean.TRUE.equals(tracker.getVisible()),
				tracker.getType().getId(),
				false,
				tracker.isBranch());
	}

	private String getTrackerName(TrackerDto tracker, Locale locale, UserDto user) {
		return KeyAndIdUtils.getBranchNameWithTrackerName(messageSource, user, tracker, false);
	}

	public TraceabilityEntity createTrackerEntity(TrackerDto tracker, int branchLevel, Locale locale, UserDto user){
		String trackerName = getTrackerName(tracker, locale, user);
		return new TraceabilityEntity(
				tracker.getId(),
				trackerName,
				coloredEntityIconProvider.getIconUrl(tracker.getType()),
				coloredEntityIconProvider.getIconBgColor(tracker),
				false,
				Boolean.TRUE.equals(tracker.getVisible()),
				tracker.getType().getId(),
				false,
				tracker.isBranch(),
				branchLevel);
	}

	public TraceabilityEntity createCommitEntity(Locale locale){
		return new TraceabilityEntity(
				TrackerTypeDto.CHANGESET.getId(),
				messageSource.getMessage("SCM commits", null, locale),
				coloredEntityIconProvider.getIconUrl(TrackerTypeDto.CHANGESET),
				coloredEntityIconProvider.getIconBgColor(TrackerTypeDto.CHANGESET),
				true,
				true,
				null,
				false,
				false);
	}

	/**
	 * Convert a TrackerTypeDto object to a TraceabilityEntity object with corresponding data.
	 *
	 * @param trackerType
	 * @param locale
	 *
	 * @return
	 */
	public TraceabilityEntity createTrackerTypeEntity(TrackerTypeDto trackerType, Locale locale) {
		return new TraceabilityEntity(
				trackerType.getId(),
				messageSource.getMessage("tracker.traceability.browser.all.trackers", new Object[]{messageSource.getMessage("tracker.type." + trackerType.getName() + ".plural", null, trackerType.getName(), locale)}, locale),
				coloredEntityIconProvider.getIconUrl(trackerType),
				coloredEntityIconProvider.getIconBgColor(trackerType),
				true,
				true,
				null,
				false,
				false);
	}

	/**
	 * Sort the TrackerEntity list
	 *
	 * @param entityList
	 */
	public static void sortTrackerEntityList(List<TraceabilityEntity> entityList) {
		Collections.sort(entityList, new Comparator<TraceabilityEntity>() {
			@Override
			public int compare(TraceabilityEntity o1, TraceabilityEntity o2) {
				// Collator compares by the default locale, not by raw char order.
				return Collator.getInstance().compare(o1.getName(), o2.getName());
			}
		});
	}

	/**
	 * Retrieves a human readable item-summary of the item.
	 *
	 * @return potentially postfixed summary string
	 */
	public String getItemSummary(UserDto user, TrackerItemDto item, Locale locale) {
		if(item == null) {
			return "--";
		} else {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			// Field id 3 is checked for readability before the summary is shown.
			if(!resolver.isFieldReadable(item, 3)) {// 3 -> summary
				return messageSource.getMessage("tracker.view.layout.document.summary.not.readable", null, "[Summary not readable]", locale);
			} else {
				// The summary comes from getReqIfSummary; a null value means no summary.
				if(item.getReqIfSummary() != null) {
					return item.getReqIfSummary();
				} else {
					return messageSource.getMessage("tracker.view.layout.document.no.summary", null, "[No Summary]", locale);
				}
			}
		}

	}

	/**
	 * Return all of the list elements except the first one.
	 *
	 * @param source
	 * @param <T>
	 *
	 * @return
	 */
	private static <T> List<T> tail(List<T> source) {
		// This is a view that shares the source list, not a copy; for a one-element list it is
		// empty, which ends the recursion in populateTree.
		return source.subList(1, source.size());
	}

	/**
	 * Return the first element of the list.
	 *
	 * @param source
	 * @param <T>
	 *
	 * @return
	 */
	private static <T> T head(List<T> source) {
		// This throws on an empty list, so callers must pass at least one column.
		return source.get(0);
	}
}
