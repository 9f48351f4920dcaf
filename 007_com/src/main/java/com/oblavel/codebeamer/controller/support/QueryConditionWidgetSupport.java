/*
 * Builds the JSON-ready models that a query condition widget needs: project and tracker pickers,
 * choice values and flag meanings for a field, users and roles, include and reference data, and a
 * jsTree of selectable fields. Most public methods look up DTOs through the injected managers for
 * the requesting user, then flatten them into lists of string-keyed maps. The field tree is
 * assembled from the static default, built-in, reference and excluded field lists, the single
 * selected tracker's layout, per-tracker custom fields and the user's recently used fields. Recent
 * fields live in a comma-separated user setting written by storeRecentField and read back by
 * getRecentFields.
 */
package com.oblavel.codebeamer.controller.support;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.ajax.tree.JsTreeNode;
import com.oblavel.codebeamer.controller.KeyAndIdUtils;
import com.oblavel.codebeamer.controller.TrackerController;
import com.oblavel.codebeamer.controller.support.branch.BranchNode;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.NavigationHistoryDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto.Flag;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.TrackerListComparator;
import com.oblavel.codebeamer.persistence.util.UserComparator;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto.CbQLExtraField;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Support class for query condition widget
 * 
 */
@Component
public class QueryConditionWidgetSupport {

	/**
	 * Fixed list of field ids and names that forms the Default Fields and Common Reference Fields
	 * folders of the field tree; it is also used to keep these fields out of each tracker's custom
	 * field list. Arrays.asList gives a fixed-size list, so callers that filter it, such as
	 * getFieldModelJSONString, copy it first.
	 */
	public static final List<TrackerLayoutLabelDto> defaultFields = Arrays.asList(
			new TrackerLayoutLabelDto(18, "Accrued Effort"),
			new TrackerLayoutLabelDto(29, "Assigned at"),
			new TrackerLayoutLabelDto(5, "Assigned to"),
			new TrackerLayoutLabelDto(13, "Category"),
			new TrackerLayoutLabelDto(79, "Children"),
			new TrackerLayoutLabelDto(81, "Closed at"),
			new TrackerLayoutLabelDto(80, "Description"),
			new TrackerLayoutLabelDto(9, "End Date"),
			new TrackerLayoutLabelDto(10, "Estimated Effort"),
			new TrackerLayoutLabelDto(0, "ID"),
			new TrackerLayoutLabelDto(74, "Modified at"),
			new TrackerLayoutLabelDto(75, "Modified by"),
			new TrackerLayoutLabelDto(32, "Owner"),
			new TrackerLayoutLabelDto(76, "Parent"),
			new TrackerLayoutLabelDto(2, "Priority"),
			new TrackerLayoutLabelDto(31, "Release"),
			new TrackerLayoutLabelDto(15, "Resolution"),
			new TrackerLayoutLabelDto(14, "Severity"),
			new TrackerLayoutLabelDto(11, "Spent Effort"),
			new TrackerLayoutLabelDto(12, "% Spent / Plan"),
			new TrackerLayoutLabelDto(8, "Start Date"),
			new TrackerLayoutLabelDto(7, "Status"),
			new TrackerLayoutLabelDto(19, "Story Points"),
			new TrackerLayoutLabelDto(17, "Upstream Reference"),
			new TrackerLayoutLabelDto(4, "Submitted at"),
			new TrackerLayoutLabelDto(6, "Submitted by"),
			new TrackerLayoutLabelDto(21, "Team"),
			new TrackerLayoutLabelDto(3, "Summary")
	);

	/**
	 * Ids dropped from the default field list when getFieldModelJSONString is asked to hide
	 * built-in fields; it is only ever checked with contains, so repeated entries have no effect.
	 */
	public static final List<Integer> BUILT_IN_FIELDS = Arrays.asList(
			0, 7, 82,
			73, 76, 35,
			36, 34, 85,
			79, 73, 90,
			1, 80, 4,
			74, 75, 6
	);

	/**
	 * Default-field ids shown under Common Reference Fields instead of Default Fields;
	 * convertFieldToNode also forces their input type to 7 so that they get the reference icon and
	 * type name.
	 */
	public static final List<Integer> referenceFieldIds = Arrays.asList(
			79, 76, 31,
			21, 17, 16
	);

	/**
	 * Fields left out of a tracker's custom field list in the field tree, checked together with
	 * defaultFields.
	 */
	public static final List<TrackerLayoutLabelDto> excludedFields = Arrays.asList(
			new TrackerLayoutLabelDto(1, "Tracker"),
			new TrackerLayoutLabelDto(88, "Comments/Attachments"),
			new TrackerLayoutLabelDto(21, "Team"),
			new TrackerLayoutLabelDto(31, "Release"),
			new TrackerLayoutLabelDto(76, "Parent"),
			new TrackerLayoutLabelDto(79, "Children"),
			new TrackerLayoutLabelDto(17, "Subject"),
			new TrackerLayoutLabelDto(84, "Description Format")
	);

	/**
	 * Maps the Status (7) and Resolution (15) field ids to the CbQL attribute name that the
	 * meaning values are sent under; any other id yields null.
	 */
	private static final Map<Integer, String> meaningCbQLAttrNames = new HashMap<Integer, String>() {
		{
			put(7, "workItemStatus");
			put(15, "workItemResolution");
		}
	};

	/**
	 * Maps a field input type to the type name written to the data-fieldtypename attribute of tree
	 * nodes; an input type missing here yields a null attribute value.
	 */
	public final static Map<Integer, String> fieldTypeMap = new HashMap<Integer, String>() {
		{
			put(0, "text");
			put(14, "url");
			put(1, "number");
			put(2, "number");
			put(3, "date");
			put(4, "boolean");
			put(5, "member");
			put(6, "choice");
			put(7, "reference");
			put(8, "choice");
			put(9, "choice");
			put(10, "text");
			put(11, "duration");
			put(12, "table");
			put(13, "color");
		}
	};

	/**
	 * Maps a field input type to an icon path that convertFieldToNode appends to the context path;
	 * several types share an icon, for example 11 (duration) reuses the date icon.
	 */
	public final static Map<Integer, String> fieldTypeIconMap = new HashMap<Integer, String>() {
		{
			put(0, "/images/fieldtypes/text.png");
			put(14, "/images/fieldtypes/text.png");
			put(1, "/images/fieldtypes/number.png");
			put(2, "/images/fieldtypes/number.png");
			put(3, "/images/fieldtypes/date.png");
			put(4, "/images/fieldtypes/other.png");
			put(5, "/images/fieldtypes/members.png");
			put(6, "/images/fieldtypes/choice.png");
			put(7, "/images/fieldtypes/reference.png");
			put(8, "/images/fieldtypes/choice.png");
			put(9, "/images/fieldtypes/choice.png");
			put(10, "/images/fieldtypes/text.png");
			put(11, "/images/fieldtypes/date.png");
			put(12, "/images/fieldtypes/table.png");
			put(13, "/images/fieldtypes/other.png");
		}
	};

	/**
	 * Message keys for the labels of the extra CbQL fields; convertExtraFieldToNode uses an empty
	 * label for any extra field that has no entry here.
	 */
	public static final Map<CbQLExtraField, String> extraFieldLabelKeyMap = new HashMap<CbQLExtraField, String>() {
		{
			put(CbQLExtraField.REFERENCE_FROM_FIELD, "tracker.field.referenceFrom.label");
			put(CbQLExtraField.REFERENCE_TO, "tracker.field.referenceTo.label");
			put(CbQLExtraField.HAS_DOWNSTREAM_REFERENCE, "query.widget.hasIncomingRelation.label");
			put(CbQLExtraField.HAS_UPSTREAM_REFERENCE, "query.widget.hasOutgoingRelation.label");
			put(CbQLExtraField.HAS_SUSPECTED, "tracker.field.hasSuspectedLink.label");
			put(CbQLExtraField.HAS_DOWNSTREAM_SUSPECTED, "tracker.field.hasIncomingSuspectedLink.label");
			put(CbQLExtraField.HAS_UPSTREAM_SUSPECTED, "tracker.field.hasOutgoingSuspectedLink.label");
			put(CbQLExtraField.HAS_REVIEW, "tracker.field.hasReview.label");
			put(CbQLExtraField.UNDER_REVIEW, "tracker.field.underReview.label");
			put(CbQLExtraField.PROJECT_TAG, "tracker.field.Project tag.label");
			put(CbQLExtraField.TRACKER_TAG, "tracker.field.Tracker tag.label");
			put(CbQLExtraField.TRACKER_ITEM_TAG, "tracker.field.Tracker item tag.label");
			put(CbQLExtraField.RELEASE_TAG, "tracker.field.Release tag.label");
			put(CbQLExtraField.HAS_UNRESOLVED_DEPENDENCY, "query.widget.hasUnresolvedDependency.label");
		}
	};

	@Autowired
	private CbQLManager cbqlManager;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private ColoredEntityIconProvider coloredEntityIconProvider;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private NavigationHistoryDao navigationHistoryDao;

	@Autowired
	private UserManager userManager;

	@Autowired
	private UserDao userDao;

	/**
	 * Used only to build the reference configuration of a reference field in
	 * getTrackerIdsForReferenceField.
	 */
	@Autowired
	private TrackerController trackerController;

	@Autowired
	private BranchSupport branchSupport;

	@Autowired
	private RoleDaoImpl roleDao;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private UserSettingSupport userSettingSupport;

	@Autowired
	private ReferenceConfigurationSupport referenceConfigurationSupport;

	/**
	 * Returns with the project list for project selector
	 * 
	 * @param user
	 * @return
	 */
	public Map<String, Object> getProjectsModel(UserDto user, List<Integer> filterProjectIds) {
		// Recent projects come first; with a non-empty filter only recent projects whose id is in
		// the filter are kept.
		List<ProjectDto> recentProjects = navigationHistoryDao.findRecentlyVisitedProjects(user, Config.getMaxHistoryItems());
		List<Map<String, Object>> recentProjectsList = new ArrayList<>(recentProjects.size());

		for (ProjectDto recentProject : recentProjects) {
			if (filterProjectIds == null || filterProjectIds.isEmpty() || filterProjectIds.contains(recentProject.getId())) {
				recentProjectsList.add(getProjectProperties(recentProject));
			}
		}

		// A non-empty filter limits the full list to the filtered ids; otherwise every project
		// visible to the user is loaded.
		List<ProjectDto> projects = !(filterProjectIds == null || filterProjectIds.isEmpty()) ? projectManager.findById(user, filterProjectIds) : projectManager.findAll(user);
		List<Map<String, Object>> allProjectsList = new ArrayList<>(recentProjects.size());

		for (ProjectDto project : projects) {
			// Projects already listed as recent are not repeated under "all", so the two lists
			// never overlap.
			if (!recentProjects.contains(project)) {
				allProjectsList.add(getProjectProperties(project));
			}
		}

		Map<String, Object> result = new HashMap<>();
		result.put("recent", recentProjectsList);
		result.put("all", allProjectsList);

		return result;
	}

	/**
	 * Returns with the properties of the given project
	 * 
	 * @param project
	 * @return properties
	 */
	private Map<String, Object> getProjectProperties(ProjectDto project) {
		// Only id and name are exposed; every project entry in the picker models is built here.
		Map<String, Object> properties = new HashMap<>();

		properties.put("id", project.getId());
		properties.put("name", project.getName());

		return properties;
	}

	/**
	 * Returns with the tracker list of a project for tracker selector
	 * 
	 * @param user
	 * @param locale
	 * @param projectIds
	 * @return
	 */
	public List<Map<String, Object>> getTrackersModel(UserDto user, Locale locale, List<Integer> projectIds) {
		// Shortcut with no preselected or filtered trackers, hidden trackers not shown, branches
		// listed under their trackers and no branchable-only or filter-only restriction.
		return getTrackersModel(user, locale, projectIds, Collections.EMPTY_LIST, Collections.EMPTY_LIST, Boolean.FALSE, false, false, false);
	}

	/**
	 * Returns with the tracker list of a project for tracker selector
	 * 
	 * @param user
	 * @param locale
	 * @param projectIds
	 * @param trackerIds trackers to be selected
	 * @param filterTrackerIds filtered trackers, the rest will be left out
	 * @param listBranchesOnTopLevel
	 * @param onlyBranchableTrackers
	 * @return
	 */
	public List<Map<String, Object>> getTrackersModel(UserDto user, Locale locale, List<Integer> projectIds, List<Integer> trackerIds, List<Integer> filterTrackerIds,
			Boolean showHiddenTrackers, boolean listBranchesOnTopLevel, boolean onlyBranchableTrackers, boolean onlyFilteredTrackers) {
		List<Map<String, Object>> result = new ArrayList<>();
		List<ProjectDto> projects = new ArrayList<>();

		// A null or empty project list returns an empty model without querying anything.
		if (projectIds == null || projectIds.isEmpty()) {
			return result;
		}

		projects.addAll(projectManager.findById(user, projectIds));
		boolean hasBranchingLicense = branchSupport.hasBranchingLicense();

		for (ProjectDto project : projects) {
			// A tracker counts as branchable only when the user has both branch_admin and
			// branch_view on the project and the installation has a branching license.
			boolean canCreateBranch = EntityCache.getInstance(user).hasPermission(project, ProjectPermission.branch_admin) && EntityCache.getInstance(user).hasPermission(project, ProjectPermission.branch_view)
					&& hasBranchingLicense;
			Map<String, Object> projectMap = getProjectProperties(project);
			List<Object> trackerList = new ArrayList<>();
			List<TrackerDto> trackers = trackerManager.findByProject(user, project, listBranchesOnTopLevel);
			// Trackers are sorted by name before filtering, so each project's list in the result
			// keeps that order, with branches directly after their tracker.
			Collections.sort(trackers, new TrackerListComparator(TrackerListComparator.SortingType.name));

			for (TrackerDto tracker : trackers) {
				// A tracker passes when the filter is empty or contains it, when not (filter empty
				// and onlyFilteredTrackers), and when it is not a branch unless branches are
				// listed on top level. For example, onlyFilteredTrackers with an empty filter
				// rejects every tracker of the project.
				if (((CollectionUtils.isEmpty(filterTrackerIds) || filterTrackerIds.contains(tracker.getId())) && !(CollectionUtils.isEmpty(filterTrackerIds) && onlyFilteredTrackers))
						&& !(tracker.isBranch() && !listBranchesOnTopLevel)) {
					boolean isBranchable = tracker.getType().isBranchable() && canCreateBranch;
					if (onlyBranchableTrackers && !isBranchable) {
						continue;
					}

					// Because && binds tighter than ||, repository trackers are always hidden,
					// while a tracker with visible set to FALSE is hidden unless it is a branch
					// listed on top level; a null visible flag counts as not hidden.
					Boolean isHidden = tracker.getType().isA(TrackerTypeDto.Kind.Repository) || Boolean.FALSE.equals(tracker.getVisible()) && !(tracker.isBranch() && listBranchesOnTopLevel);
					// Hidden trackers are added only when showHiddenTrackers is true; they are
					// still marked with the hidden flag so the client can tell them apart.
					if (!isHidden || isHidden && showHiddenTrackers) {
						Map<String, Object> properties = new HashMap<>();
						String trackerName = KeyAndIdUtils.getBranchNameWithTrackerName(messageSource, user, tracker, false);

						properties.put("id", tracker.getId());
						properties.put("name", trackerName);
						properties.put("iconUrl", coloredEntityIconProvider.getIconUrl(tracker));
						properties.put("iconBgColor", coloredEntityIconProvider.getIconBgColor(tracker));
						properties.put("hidden", isHidden);
						properties.put("isRepository", tracker.getType().isA(TrackerTypeDto.Kind.Repository));
						// forceDisplay marks trackers the caller wants preselected; trackerIds
						// must therefore be non-null here.
						properties.put("forceDisplay", trackerIds.contains(tracker.getId()));
						properties.put("type", tracker.getType().getId());

						properties.put("isBranch", tracker.isBranch());

						trackerList.add(properties);
					}

					// Branch entries are added even when the tracker entry itself was skipped as
					// hidden, as long as the tracker passed the filters above.
					try {
						// Branches are listed under their tracker only when they are not already
						// listed on top level and the user may view branches in the tracker's
						// project.
						if (!listBranchesOnTopLevel && EntityCache.getInstance(user).hasPermission(tracker.getProject(), ProjectPermission.branch_view)) {
							List<BranchNode> branchNodes = branchSupport.getBranchHierarchy(user, tracker, null);
							// The hierarchy is flattened so that each branch becomes a flat entry;
							// its nesting depth is kept in the level property instead.
							branchNodes = BranchNode.flatten(branchNodes);

							if (branchNodes != null && !branchNodes.isEmpty()) {
								for (BranchNode branchNode : branchNodes) {
									BranchDto branch = branchNode.getBranch();
									String branchName = KeyAndIdUtils.getBranchNameWithTrackerName(messageSource, user, branch, false);

									Map<String, Object> properties = new HashMap<>();
									properties.put("id", branch.getId());
									properties.put("name", branchName);
									properties.put("isBranch", Boolean.TRUE);
									properties.put("level", branchNode.getLevel());
									// Branch entries reuse the owning tracker's icon, colour,
									// hidden flag, type and forceDisplay, and carry the tracker id
									// in trackerId.
									properties.put("iconUrl", coloredEntityIconProvider.getIconUrl(tracker));
									properties.put("iconBgColor", coloredEntityIconProvider.getIconBgColor(tracker));
									properties.put("hidden", isHidden);
									properties.put("forceDisplay", trackerIds.contains(tracker.getId()));
									properties.put("type", tracker.getType().getId());
									properties.put("level", branchNode.getLevel());
									properties.put("trackerId", tracker.getId());
									trackerList.add(properties);
								}
							}
						}
					} catch (AccessRightsException e) {
						// If the user has no access for a tracker then just skip the current branch
					}
				}
			}

			projectMap.put("trackers", trackerList);
			result.add(projectMap);
		}

		return result;
	}

	public List<TrackerLayoutLabelDto> getOneTrackerLayout(List<Integer> trackerIds, TrackerItemFieldHandler resolver, boolean hideFieldsWithNoPermission) {
		// A layout is looked up only when exactly one tracker id is given; with zero or several
		// ids an empty list is returned, which callers read as no single-tracker layout.
		Integer oneTrackerId = trackerIds.size() == 1 ? trackerIds.get(0) : null;
		List<TrackerLayoutLabelDto> oneTrackerLayout = new ArrayList<>();
		if (oneTrackerId != null) {
			// With the flag set the layout is requested with the extra argument 1, otherwise the
			// plain layout overload is used.
			if (hideFieldsWithNoPermission) {
				oneTrackerLayout = resolver.getTrackerLayout(oneTrackerId, 1).getFields();
			} else {
				oneTrackerLayout = resolver.getTrackerLayout(oneTrackerId).getFields();
			}
		}
		return oneTrackerLayout;
	}

	/**
	 * Returns the hardcode default filed layout.
	 *
	 * @return
	 */
	public static List<TrackerLayoutLabelDto> getDefaultfields() {
		// Returns the shared fixed-size list itself, so callers must copy it before changing it.
		return defaultFields;
	}

	/**
	 * Parses the layout String and returns a List with fields in the appropriate order
	 * 
	 * @param request
	 * @param fields
	 * @param user
	 * @param locale
	 * @param oneTrackerId
	 * @return
	 */
	public List<TrackerLayoutLabelDto> parseLayout(HttpServletRequest request, String fields, UserDto user, Locale locale, Integer oneTrackerId) throws IOException {
		// The fields string must be a JSON array of string arrays whose first element is the field
		// id, for example [["3",""],["7",""]]; a non-numeric id throws NumberFormatException.
		ObjectMapper mapper = new ObjectMapper();
		List<TrackerLayoutLabelDto> layoutList = new ArrayList<>();
		for (String[] fieldArr : mapper.readValue(fields, String[][].class)) {
			Integer fieldId = Integer.valueOf(fieldArr[0]);
			// The tracker id of a custom field is taken from the last element of the entry.
			String customTrackerStr = fieldArr[fieldArr.length - 1];

			boolean isCustom = TrackerLayoutLabelDto.isUserDefined(fieldId) || TrackerLayoutLabelDto.isTable(fieldId);
			boolean isUserChoice = TrackerLayoutLabelDto.isUserDefinedChoiceField(fieldId);
			// User-defined, table and user-defined choice fields use the tracker given in the
			// entry, or null if it is blank; every other field falls back to oneTrackerId.
			Integer customTracker = isCustom || isUserChoice ? (StringUtils.isNotBlank(customTrackerStr) ? Integer.valueOf(customTrackerStr) : null) : oneTrackerId;

			TrackerLayoutLabelDto label = cbqlManager.getLabelForFieldId(request, customTracker, fieldId, user, locale);

			// Fields for which the CbQL manager returns no label are dropped, so the result can be
			// shorter than the input but keeps the input order.
			if (label != null) {
				layoutList.add(label);
			}
		}

		return layoutList;
	}

	/**
	 * Parses the layout String and returns the fields in the appropriate order as "fieldId_trackerId" keys
	 * 
	 * @param fields
	 * @param oneTrackerId
	 * @return
	 */
	public List<String> parseOrder(String fields, Integer oneTrackerId) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		List<String> result = new ArrayList<>();
		// Each entry must have at least two elements, since the second is read as the tracker id.
		for (String[] fieldArr : mapper.readValue(fields, String[][].class)) {
			Integer fieldId = Integer.valueOf(fieldArr[0]);
			String customTrackerStr = fieldArr[1];
			boolean isCustom = TrackerLayoutLabelDto.isUserDefined(fieldId);
			boolean isUserChoice = TrackerLayoutLabelDto.isUserDefinedChoiceField(fieldId);
			// Unlike parseLayout, table fields are not treated as custom here, so they take
			// oneTrackerId.
			Integer customTracker = isCustom || isUserChoice ? (StringUtils.isNotBlank(customTrackerStr) ? Integer.valueOf(customTrackerStr) : null) : oneTrackerId;
			// Builds a "fieldId_trackerId" key; a null tracker is written as the text null, so
			// ["3",""] with no single tracker gives "3_null".
			result.add(String.valueOf(fieldId) + '_' + String.valueOf(customTracker));
		}
		return result;
	}

	/**
	 * Returns with list of possible values for Status and Resolution flag and the open and unsuccessful meaning
	 * 
	 * @param request 
	 * @param fieldId
	 * @return
	 */
	private List<Map<String, Object>> getFieldMeanings(HttpServletRequest request, Integer fieldId) {

		// A throwaway label with only the field id set is used to get the choice field flags for
		// that id, which are then decoded into the set of flags whose names are requested.
		TrackerLayoutLabelDto field = new TrackerLayoutLabelDto(fieldId);
		Set<Flag> fieldMeanings = TrackerItemFlagHandler.decodeFlags(field.getChoiceFieldFlags());

		Map<Flag, String> meaningNames = trackerManager.getFlagNames(request, fieldMeanings);

		List<Map<String, Object>> meanings = new ArrayList<>();

		// Status gets an extra "Unset" meaning placed first in the list, with a localized name
		// that falls back to the text Unset.
		if (Integer.valueOf(7).equals(fieldId)) {
			Map<String, Object> openMeaning = new HashMap<>();
			openMeaning.put("id", "Unset");
			// Name by default: Unset
			openMeaning.put("name", trackerManager.getText(request, "tracker.field.value.unset.label", "Unset"));

			meanings.add(openMeaning);
		}

		// Resolution gets an extra "Unsuccessful" meaning placed first in the list.
		if (Integer.valueOf(15).equals(fieldId)) {
			Map<String, Object> unsuccessfulMeaning = new HashMap<>();
			unsuccessfulMeaning.put("id", "Unsuccessful");
			// Name by default: Unsuccessful
			unsuccessfulMeaning.put("name", trackerManager.getText(request, "issue.flags.Unsuccessful.label", "Unsuccessful"));

			meanings.add(unsuccessfulMeaning);
		}

		// The remaining meanings follow in the iteration order of the returned map, using the
		// flag's enum name as id; the Deleted flag is never offered.
		for (Entry<Flag, String> meaning : meaningNames.entrySet()) {
			if (!meaning.getKey().equals(Flag.Deleted)) {
				Map<String, Object> fieldMeaning = new HashMap<>();
				fieldMeaning.put("id", meaning.getKey().name());
				fieldMeaning.put("name", meaning.getValue());

				meanings.add(fieldMeaning);
			}
		}

		return meanings;
	}

	/**
	 * Returns the attribute name of the additional CbQL Meaning attribute if exists
	 * 
	 * @param fieldId
	 * @return
	 */
	private String getMeaningCbQLAttrName(Integer fieldId) {
		// Returns null for any field other than Status and Resolution.
		return meaningCbQLAttrNames.get(fieldId);
	}

	/**
	 * Returns with a List of Trackers containing the possible values for the field in the given project
	 * 
	 * @param user
	 * @param fieldId
	 * @param projectIds
	 * @return
	 */
	public List<Map<String, Object>> getFieldChoicesByTrackers(UserDto user, HttpServletRequest request, Integer fieldId, List<Integer> projectIds, List<Integer> trackerIds) {
		Locale locale = request.getLocale();

		List<Map<String, Object>> result = new ArrayList<>();
		List<ProjectDto> projects = new ArrayList<>();
		List<TrackerDto> trackers;

		// Explicit tracker ids take priority over project ids; when both are empty the result is
		// an empty list. Both lists must be non-null.
		if (trackerIds.isEmpty()) {
			if (projectIds.isEmpty()) {
				return result;
			}

			projects = projectManager.findById(user, projectIds);
			trackers = trackerManager.findByProjects(user, projects);
		} else {
			trackers = trackerManager.findById(user, trackerIds);
		}

		Collections.sort(trackers, new TrackerListComparator(TrackerListComparator.SortingType.name));
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		for (TrackerDto tracker : trackers) {
			TrackerLayoutDto layout = resolver.getTrackerLayout(tracker.getId());
			TrackerLayoutLabelDto field = layout.getField(fieldId);

			// Trackers where the user lacks access to the field (checked with the extra argument
			// 1) are left out entirely, so the result may hold fewer trackers than were found.
			if (resolver.hasAccess(null, layout, field, 1)) {
				Map<String, Object> trackerMap = new HashMap<>();
				trackerMap.put("trackerId", tracker.getId());
				trackerMap.put("projectId", tracker.getProject().getId());
				// With exactly one project id the plain localized tracker name is used; otherwise
				// the project name and an arrow are prefixed so trackers of different projects can
				// be told apart.
				trackerMap.put("name", projectIds.size() == 1 ? getTrackerName(tracker, locale) : tracker.getProject().getName() + " \u2192 " + getTrackerName(tracker, locale));

				Map<Object, TrackerChoiceOptionDto> choiceOptions = resolver.getFieldChoiceOptions(tracker, fieldId);
				List<TrackerChoiceOptionDto> choiceOptionList = new ArrayList<>();

				// The option map can hold the same option under several keys, so equal options are
				// added only once, keeping the order of first appearance.
				for (TrackerChoiceOptionDto choiceOption : choiceOptions.values()) {
					if (!choiceOptionList.contains(choiceOption)) {
						choiceOptionList.add(choiceOption);
					}
				}

				List<Map<String, Object>> fieldOptions = new ArrayList<>();

				for (TrackerChoiceOptionDto choiceOption : choiceOptionList) {
					Map<String, Object> properties = new HashMap<>();
					properties.put("id", choiceOption.getId());
					properties.put("name", choiceOption.getName());
					// The localized name is looked up under tracker.choice.<name>.label and falls
					// back to the raw option name.
					properties.put("localizedName", messageSource.getMessage("tracker.choice." + choiceOption.getName() + ".label", null, choiceOption.getName(), locale));

					fieldOptions.add(properties);
				}

				trackerMap.put("fieldOptions", fieldOptions);
				result.add(trackerMap);
			}
		}

		return result;
	}

	/**
	 * Returns the list of possible values for choice based fields by trackers
	 * 
	 * @param request
	 * @param fieldId
	 * @param projectIds
	 * @param trackerIds
	 * @param isCountry
	 * @param isLanguage
	 * @return choices
	 */
	public Map<String, Object> getFieldChoicesModel(UserDto user, HttpServletRequest request, Integer fieldId, List<Integer> projectIds, List<Integer> trackerIds, boolean isCountry, boolean isLanguage) {

		Map<String, Object> result = new HashMap<>();

		// Field id 1, listed as Tracker among the excluded fields, gets an empty model.
		if (!fieldId.equals(1)) {
			// Country and language fields are answered from the fixed option lists for the request
			// locale and do not load tracker choices.
			if (isCountry) {
				result.put("countries", CountryOptions.getCountries(request.getLocale()));
			} else if (isLanguage) {
				result.put("languages", CountryOptions.getLanguages(request.getLocale()));
			} else {
				if (Integer.valueOf(7).equals(fieldId) || Integer.valueOf(15).equals(fieldId)) {
					List<Map<String, Object>> meanings = getFieldMeanings(request, fieldId);

					// The meanings keys are only set when at least one meaning exists, so clients
					// must handle their absence.
					if (!meanings.isEmpty()) {
						result.put("meanings", meanings);
						result.put("meaningCbQLAttrName", getMeaningCbQLAttrName(fieldId));
					}
				}

				result.put("choices", getFieldChoicesByTrackers(user, request, fieldId, projectIds, trackerIds));
			}
		}

		return result;
	}

	/**
	 * Returns with the 'user information' model
	 * 
	 * @param currentUser
	 * @param userIds
	 * @return <code>List<Map<String, Object>></code>
	 */
	public List<Map<String, Object>> getUserInfoModel(UserDto currentUser, List<Integer> userIds) {
		// Ids that the user manager does not resolve are skipped, so the result can be shorter
		// than userIds but keeps their order.
		List<Map<String, Object>> result = new ArrayList<>(userIds.size());

		for (Integer userId : userIds) {
			UserDto user = userManager.findById(currentUser, userId);

			if (user != null) {
				result.add(getUserMap(user));
			}
		}

		return result;
	}

	/**
	 * Returns with the users and roles model for a speicied project
	 * 
	 * @param request
	 * @param currentUser
	 * @param projectIds
	 * @return <code>Map<String, Object></code>
	 */
	public Map<String, Object> getUsersAndRolesModel(HttpServletRequest request, UserDto currentUser, List<Integer> projectIds) {
		// Shortcut that loads project members through the user manager rather than the role and
		// permission lookup.
		return getUsersAndRolesModel(request, currentUser, projectIds, false);
	}

	/**
	 * Returns with the users and roles model for a speicied project
	 * 
	 * @param request
	 * @param currentUser
	 * @param projectIds
	 * @return <code>Map<String, Object></code>
	 */
	public Map<String, Object> getUsersAndRolesModel(HttpServletRequest request, UserDto currentUser, List<Integer> projectIds, boolean groupMembers) {
		Map<String, Object> result = new HashMap<>();
		EntityCache cache = EntityCache.getInstance(currentUser);

		// Users
		Set<UserDto> users = new HashSet<>();

		// Users are collected into a set so that a user who is a member of several of the given
		// projects appears once.
		if (projectIds != null && !projectIds.isEmpty()) {
			for (Integer projectId : projectIds) {
				// With groupMembers the members are loaded through the DAO's role and permission
				// lookup with no role or permission filter; otherwise through the user manager.
				if(groupMembers) {
					users.addAll(userDao.findByProjectAndRolesOrPermissions(currentUser, projectId, null, null, false));
				} else {
					users.addAll(userManager.findByProject(currentUser, projectId, false));
				}
			}
		} else {
			// Without projects the users sharing a project with the current user are loaded; the
			// second argument is the inverse of groupMembers.
			users.addAll(userManager.findUsersInSameProjects(currentUser, !groupMembers));
		}

		List<UserDto> userList = new ArrayList<>();
		Iterator<UserDto> it = users.iterator();

		while (it.hasNext()) {
			UserDto user = it.next();

			// Deactivated users with a positive id are dropped; entries with a null or
			// non-positive id are kept whatever their activation state.
			if (user.getId() != null && user.getId() > 0 && !user.isActivated()) {
				it.remove();
			}
		}

		userList.addAll(users);
		// Users are sorted by name so that the picker shows a stable order regardless of the set's
		// iteration order.
		Collections.sort(userList, new UserComparator("name", false));
		List<Map<String, Object>> userListMap = new ArrayList<>();

		for (UserDto user : userList) {
			userListMap.add(getUserMap(user));
		}

		result.put("users", userListMap);

		// Roles
		List<RoleDto> roleList = new ArrayList<>();

		// With projects given, only the roles defined in projects the user may view member roles
		// in are collected, deduplicated through a set; a project the user can't find or lacks
		// that permission on adds no roles.
		if (projectIds != null && !projectIds.isEmpty()) {
			Set<RoleDto> roles = new HashSet<>();

			for (Integer projectId : projectIds) {
				ProjectDto project = projectManager.findById(currentUser, projectId);

				if (project != null && cache.hasPermission(project, ProjectPermission.member_role_view)) {
					roles.addAll(projectManager.getDefinedRoles(projectId));
				}
			}

			roleList.addAll(roles);
		} else {
			// Without projects every role known to the role DAO is offered.
			roleList = roleDao.findAll();
		}

		Collections.sort(roleList, new DtoComparator());
		List<Map<String, Object>> rolesList = new ArrayList<>();

		for (RoleDto role : roleList) {
			Map<String, Object> roleProps = new HashMap<>();
			roleProps.put("roleId", role.getId());
			roleProps.put("roleName", role.getName());
			// The role label is looked up under role.<name>.label and falls back to the raw role
			// name.
			roleProps.put("roleLabel", projectManager.getText(request.getLocale(), "role." + role.getName() + ".label", role.getName()));

			rolesList.add(roleProps);
		}

		result.put("roles", rolesList);

		return result;
	}

	private Map<String, Object> getUserMap(UserDto user) {
		Map<String, Object> userMap = new HashMap<>();
		userMap.put("id", user.getId());
		userMap.put("name", user.getName());
		userMap.put("aliasName", userManager.getAliasName(user));
		userMap.put("realName", user.getRealName());
		// disabled is the inverse of the activation flag, so deactivated users can still be shown
		// but marked.
		userMap.put("disabled", !user.isActivated());

		String email = user.getEmail();
		String domain = null;

		// The domain is the trimmed text after the last '@'; an email without '@' yields the whole
		// trimmed address, since lastIndexOf returns -1 and the substring starts at 0. A null or
		// empty email, or nothing after the '@', yields an empty string.
		if (!StringUtils.isEmpty(email)) {
			domain = StringUtils.trimToNull(email.substring(email.lastIndexOf('@') + 1));
		}

		userMap.put("emailDomain", domain == null ? "" : domain);

		return userMap;
	}

	/**
	 * Returns with the include data identifier for a specified report or work item
	 * 
	 * @param user
	 * @param id
	 * @param isReport
	 * @return <code>Map<String, Object></code>
	 */
	public Map<String, Object> getIncludeData(UserDto user, Integer id, boolean isReport) {
		Map<String, Object> result = new HashMap<>();

		// A report id is looked up as an artifact and a work item id as a tracker item; whichever
		// is not found leaves the result map empty.
		if (isReport) {
			ArtifactDto artifact = artifactManager.findById(user, id);

			if (artifact != null) {
				Map<String, Object> reportProps = new HashMap<>();
				// Names are cut to at most 36 characters including the trailing ellipsis, so a
				// 50-character name keeps its first 33 characters followed by "...".
				String label = StringUtils.abbreviate(artifact.getName(), 36);

				// The value is the id prefixed with "5-" for reports; work items below use the
				// prefix "9-".
				reportProps.put("value", "5-" + id);
				reportProps.put("label", label);
				reportProps.put("shortHTML", label);

				result.put("report", reportProps);
			}
		} else {
			TrackerItemDto trackerItem = trackerItemManager.findById(user, id);

			if (trackerItem != null) {
				Map<String, Object> trackerItemProps = new HashMap<>();
				String label = StringUtils.abbreviate(trackerItem.getName(), 36);

				trackerItemProps.put("value", "9-" + id);
				trackerItemProps.put("label", label);
				trackerItemProps.put("shortHTML", label);
				trackerItemProps.put("projectId", trackerItem.getProject().getId());
				// Project and tracker ids are returned so the client can preselect the context of
				// the included work item.
				trackerItemProps.put("trackerId", trackerItem.getTracker().getId());

				result.put("trackerItem", trackerItemProps);
			}
		}

		return result;
	}

	/**
	 * Returns with the projectIds which have the given trackerIds.
	 * 
	 * @param request
	 * @param user
	 * @param trackerIds
	 * @return
	 */
	public Map<String, Object> getProjectIdsForTrackersModel(HttpServletRequest request, UserDto user, List<Integer> trackerIds) {
		Map<String, Object> result = new HashMap<>();

		 // A set is used so trackers of the same project contribute the project id once; unknown
		 // tracker ids are ignored.
		 Set<Integer> projectIds = new HashSet<>();

		for (Integer trackerId : trackerIds) {
			TrackerDto tracker = trackerManager.findById(user, trackerId);

			if (tracker != null) {
				projectIds.add(tracker.getProject().getId());
			}
		}

		result.put("projectIds", projectIds);

		return result;
	}

	/**
	 * Returns with the reference data of the given items
	 * 
	 * @param request
	 * @param user
	 * @param trackerItemIds
	 * @return
	 */
	public Map<String, Object> getExistingReferenceDataModel(HttpServletRequest request, UserDto user, List<Integer> trackerItemIds) {
		Map<String, Object> result = new HashMap<>();

		Set<Integer> projectIds = new HashSet<>();
		Set<Integer> trackerIds = new HashSet<>();
		List<Map<String, Object>> trackerItems = new ArrayList<>();

		// Items the user can't find are skipped; the project and tracker id sets collect the
		// distinct contexts of the found items.
		for (Integer trackerItemId : trackerItemIds) {
			TrackerItemDto trackerItem = trackerItemManager.findById(user, trackerItemId);

			if (trackerItem != null) {
				Map<String, Object> trackerItemProps = new HashMap<>();

				trackerIds.add(trackerItem.getTracker().getId());
				projectIds.add(trackerItem.getProject().getId());

				String label = StringUtils.abbreviate(trackerItem.getName(), 36);

				trackerItemProps.put("value", "9-" + trackerItemId);
				trackerItemProps.put("label", label);
				trackerItemProps.put("shortHTML", label);

				trackerItems.add(trackerItemProps);
			}
		}

		result.put("projectIds", projectIds);
		result.put("trackerIds", trackerIds);
		result.put("trackerItems", trackerItems);

		return result;
	}

	/**
	 * Returns with those trackers which can be bound to the given reference field
	 * @param request
	 * @param user
	 * @param trackerId
	 * @param fieldId
	 * @return
	 */
	public Map<String, Object> getTrackerIdsForReferenceField(HttpServletRequest request, UserDto user, Integer trackerId, Integer fieldId) {
		// Single-tracker form of the list variant below.
		return getTrackerIdsForReferenceField(request, user, Collections.singletonList(trackerId), fieldId);
	}

	/**
	 * Returns with those trackers which can be bound to the given reference field
	 * @param request
	 * @param user
	 * @param trackerIds
	 * @param fieldId
	 * @return
	 */
	public Map<String, Object> getTrackerIdsForReferenceField(HttpServletRequest request, UserDto user, List<Integer> trackerIds, Integer fieldId) {
		Object referenceConfig = null;
		List<TrackerDto> trackers = trackerManager.findById(user, trackerIds);
		Set<Integer> providedTrackerIds = new HashSet<>();
		Set<Integer> projectIds = new HashSet<>();

		// For each tracker the field is taken from its basic layout; trackers whose layout lacks
		// the field contribute nothing from the field itself.
		for (TrackerDto tracker : trackers) {
			if (tracker != null) {
				TrackerLayoutLabelDto field = TrackerItemFieldHandler.getInstance(user).getBasicLayout(tracker.getId()).getField(fieldId);
				if (field != null) {
					Integer refType = field.getReferenceType();

					// Only fields with a reference type get a reference configuration, built from
					// the tracker's current revision and the field's reference filters.
					if (refType != null) {
						referenceConfig = trackerController.getReferenceConfig(request, user, new ArtifactRevision<TrackerDto>(tracker, null, null), field, refType, field.getReferenceFilters());
					}

					// For Parent (76) and Children (79) the tracker itself is a valid target, so
					// it and its project are added directly.
					if (field.getId().equals(76) || field.getId().equals(79)) {
						providedTrackerIds.add(tracker.getId());
						projectIds.add(tracker.getProject().getId());
					}
				}
			}

			// The project ids and possible target tracker ids of the reference configuration are
			// merged in after each tracker is processed.
			projectIds.addAll(referenceConfigurationSupport.getProjectIds(referenceConfig));
			providedTrackerIds.addAll(referenceConfigurationSupport.getPossibleTrackerIds(user, referenceConfig, true));
		}

		Map<String, Object> result = new HashMap<>();
		result.put("projectIds", projectIds);
		result.put("trackerIds", providedTrackerIds);

		return result;
	}

	public String getFieldModelJSONString(HttpServletRequest request, UserDto user, String contextPath, List<Integer> trackerIdList, List<Integer> projectIdList, boolean hideBuiltInFields,
			boolean addExtraFields, Locale locale) throws JsonProcessingException {

		// The resolver is created once and reused for the single-tracker layout and for every
		// tracker's layout further down.
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		// hideBuiltInFields also selects the layout variant requested for the single tracker.
		List<TrackerLayoutLabelDto> oneTrackerLayout = getOneTrackerLayout(trackerIdList, resolver, hideBuiltInFields);

		// A copy is taken so that filtering never touches the shared default list.
		List<TrackerLayoutLabelDto> trackerLayoutList = new ArrayList<>(getDefaultfields());

		// When built-in fields are hidden only default fields that are not built in and that
		// appear in the single tracker's layout remain; with zero or several trackers that layout
		// is empty, so no default field remains.
		if (hideBuiltInFields) {
			List<TrackerLayoutLabelDto> filtered = new ArrayList<>();
			for (TrackerLayoutLabelDto field : trackerLayoutList) {
				if (!BUILT_IN_FIELDS.contains(field.getId()) && (oneTrackerLayout.contains(field))) {
					filtered.add(field);
				}
			}
			trackerLayoutList = filtered;
		}

		List<JsTreeNode> nodes = new ArrayList<>();

		// Every folder's children are sorted by their display text; the comparator is declared raw
		// so it can be passed to Collections.sort for the node lists.
		Comparator fieldComparator = new Comparator<JsTreeNode>() {
			@Override
			public int compare(JsTreeNode node1, JsTreeNode node2) {
				return node1.getText().compareTo(node2.getText());
			}
		};

		// The Recent folder is added first and only when extra fields are requested, so it heads
		// the tree.
		if (addExtraFields) {
			JsTreeNode recentNode = createFolderNode("recent", messageSource.getMessage("queries.recent.label", null, "Recent Filters", locale), contextPath);
			List<JsTreeNode> recentNodes = new ArrayList<>();
			List<String> recentFields = getRecentFields(user);

			if (recentFields != null && !recentFields.isEmpty()) {
				for (String recentField : recentFields) {
					Integer trackerId = null;
					Integer fieldId = null;
					// A recent entry is either "trackerId_fieldId" for a custom field or a bare
					// field id, matching the node ids built in convertFieldToNode; "42_1000" gives
					// tracker 42 and field 1000.
					String[] parts = StringUtils.split(recentField, "_");

					if (parts.length > 1) {
						trackerId = Integer.valueOf(parts[0]);
						fieldId = Integer.valueOf(parts[1]);
					} else {
						fieldId = Integer.valueOf(recentField);
					}

					// A recent custom field whose tracker is not among the selected trackers is
					// left out.
					if (trackerId != null && !trackerIdList.contains(trackerId)) {
						// If the specified tracker does not exists in the selected tracker list then we skip the current
						// field
						continue;
					}

					CbQLTrackerLayoutLabelDto field = cbqlManager.getLabelForFieldId(request, trackerId, fieldId, user, locale);

					// Ids that have no field label are tried as extra CbQL fields, and ids that
					// match neither are silently dropped.
					if (field != null) {
						recentNodes.add(convertFieldToNode(field, locale, contextPath, trackerId, oneTrackerLayout, hideBuiltInFields));
					} else {
						CbQLExtraField extraField = CbQLExtraField.findById(fieldId);

						if (extraField != null) {
							recentNodes.add(convertExtraFieldToNode(extraField, locale));
						}
					}
				}
			}

			// setChildren replaces the empty child list that createFolderNode set up.
			recentNode.setChildren(recentNode, recentNodes);

			nodes.add(recentNode);
		}

		JsTreeNode defaultFieldNode = createFolderNode("default", messageSource.getMessage("queries.default.fields", null, "Default Fields", locale), contextPath);

		List<JsTreeNode> defaultFieldNodes = new ArrayList<>();
		for (TrackerLayoutLabelDto field : trackerLayoutList) {
			// Default fields are split into two folders: those in referenceFieldIds go under
			// Common Reference Fields, the rest under Default Fields.
			if (!referenceFieldIds.contains(field.getId())) {
				defaultFieldNodes.add(convertFieldToNode(field, locale, contextPath, null, oneTrackerLayout, hideBuiltInFields));
			}
		}

		Collections.sort(defaultFieldNodes, fieldComparator);

		defaultFieldNode.setChildren(defaultFieldNode, defaultFieldNodes);

		nodes.add(defaultFieldNode);

		JsTreeNode commonReferenceFields = createFolderNode("reference", messageSource.getMessage("queries.common.reference.field", null, "Common Reference Fields", locale), contextPath);

		List<JsTreeNode> commonReferenceFieldNodes = new ArrayList<>();
		for (TrackerLayoutLabelDto field : trackerLayoutList) {
			if (referenceFieldIds.contains(field.getId())) {
				commonReferenceFieldNodes.add(convertFieldToNode(field, locale, contextPath, null, oneTrackerLayout, hideBuiltInFields));
			}
		}

		Collections.sort(commonReferenceFieldNodes, fieldComparator);

		commonReferenceFields.setChildren(commonReferenceFields, commonReferenceFieldNodes);

		nodes.add(commonReferenceFields);

		// Extra field folders are appended after the two default folders and before the project
		// folders.
		if (addExtraFields) {
			addExtraFieldsToNodes(nodes, contextPath, locale);
		}

		// Project and tracker folders with custom fields are added only when trackers were
		// selected.
		if (!(trackerIdList == null || trackerIdList.isEmpty())) {
			List<JsTreeNode> projectNodes = new ArrayList<>();
			List<ProjectDto> projects = null;
			List<TrackerDto> trackers = null;

			// With project ids given the projects come from that list; otherwise they are derived
			// from the trackers' projects, without duplicates and in tracker order.
			if (!(projectIdList == null || projectIdList.isEmpty())) {
				projects = projectManager.findById(user, projectIdList);
				trackers = trackerManager.findById(user, trackerIdList);
			} else if (!(trackerIdList == null || trackerIdList.isEmpty())) {
				trackers = trackerManager.findById(user, trackerIdList);
				projects  = new ArrayList<>();
				for (TrackerDto tracker : trackers) {
					if (!projects.contains(tracker.getProject())) {
						projects.add(tracker.getProject());
					}
				}
			}

			for (ProjectDto project : projects) {
				JsTreeNode projectNode = new JsTreeNode("project_" + project.getId().toString(), project.getName());
				List<JsTreeNode> trackerNodes = new ArrayList<>();

				for (TrackerDto tracker : trackers) {
					// Each tracker is placed under the project with the same id, so trackers whose
					// project is not in the project list appear nowhere.
					if (project.getId().equals(tracker.getProject().getId())) {
						JsTreeNode trackerNode = new JsTreeNode("tracker" + tracker.getId().toString(), getTrackerName(tracker, locale));

						// Custom fields always come from the layout requested with the extra
						// argument 1, whatever hideBuiltInFields says.
						List<TrackerLayoutLabelDto> layout = resolver.getTrackerLayout(tracker.getId(), 1).getFields();

						List<TrackerLayoutLabelDto> customFields = new ArrayList<>();

						for (TrackerLayoutLabelDto trackerLayoutLabelDto : layout) {
							// A custom field is any layout field that is neither a default nor an
							// excluded field and whose hidden flag is null or false.
							if (!defaultFields.contains(trackerLayoutLabelDto) && !excludedFields.contains(trackerLayoutLabelDto) && (trackerLayoutLabelDto.getHidden() == null
									|| trackerLayoutLabelDto.getHidden().equals(Boolean.FALSE))) {
								customFields.add(trackerLayoutLabelDto);
							}
						}

						// Trackers without custom fields get no node, and projects left without
						// tracker nodes are skipped below, so empty folders never appear.
						if (!customFields.isEmpty()) {
							List<JsTreeNode> customFieldNodes = new ArrayList<>();

							for (TrackerLayoutLabelDto customField : customFields) {
								// Custom field nodes carry the tracker id so that their node id
								// becomes "trackerId_fieldId" and the tracker is written to
								// data-customfieldtrackerid.
								customFieldNodes.add(convertFieldToNode(customField, locale, contextPath, tracker.getId(), oneTrackerLayout, hideBuiltInFields));
							}

							Collections.sort(customFieldNodes, fieldComparator);

							trackerNode.setHasChildren(true);
							trackerNode.setChildren(trackerNode, customFieldNodes);
							trackerNode.setIcon(contextPath + "/images/issuetypes/folder.gif");

							Map<String, String> trackerNodeLiAttrs = new HashMap<>();
							trackerNodeLiAttrs.put("data-isFolder", "true");
							trackerNode.setLi_attr(trackerNodeLiAttrs);

							trackerNodes.add(trackerNode);
						}
					}
				}

				if (!trackerNodes.isEmpty()) {
					Collections.sort(trackerNodes, fieldComparator);
					projectNode.setHasChildren(true);
					projectNode.setChildren(projectNode, trackerNodes);
					projectNode.setIcon(contextPath + "/images/issuetypes/folder.gif");

					Map<String, String> projectNodeLiAttrs = new HashMap<>();
					projectNodeLiAttrs.put("id", "queryTreeProject_" + project.getId());
					projectNodeLiAttrs.put("data-isFolder", "true");

					projectNode.setLi_attr(projectNodeLiAttrs);

					projectNodes.add(projectNode);
				}
			}

			if (!projectNodes.isEmpty()) {
				Collections.sort(projectNodes, fieldComparator);

				nodes.addAll(projectNodes);
			}
		}

		// The whole tree is serialized to a JSON array of nodes in the order the folders were
		// added.
		ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsString(nodes);
	}

	public JsonView getFieldModelForTree(HttpServletRequest request, UserDto user, String contextPath, List<Integer> trackerIdList, List<Integer> projectIdList, boolean hideBuiltInFields,
			boolean addExtraFields, Locale locale) throws JsonProcessingException {
		// Wraps the same JSON string used by getFieldModelJSONString in a view for an AJAX
		// response.
		return new JsonView(getFieldModelJSONString(request, user, contextPath, trackerIdList, projectIdList, hideBuiltInFields, addExtraFields, locale)) ;
	}

	/**
	 * Creates a JsTreeNode Folder using the given parameters.
	 *
	 * @param name name of the folder
	 * @param label label of the folder
	 * @param contextPath
	 * @return
	 */
	private JsTreeNode createFolderNode(String name, String label, String contextPath) {
		// The folder starts with an empty child list marked as having children; callers replace
		// the children with setChildren afterwards.
		JsTreeNode node = new JsTreeNode(name, label);
		List<JsTreeNode> defaultFieldNodes = new ArrayList<>();
		node.setHasChildren(true);
		node.setChildren(node, defaultFieldNodes);
		node.setIcon(contextPath + "/images/issuetypes/folder.gif");

		Map<String, String> defaultFieldLiAttrs = new HashMap<>();
		defaultFieldLiAttrs.put("data-isFolder", "true");
		// The DOM id is "reportTree_" plus the folder name, so folder names must be unique within
		// one tree.
		defaultFieldLiAttrs.put("id", "reportTree_" + name);

		node.setLi_attr(defaultFieldLiAttrs);
		return node;
	}

	private void addExtraFieldsToNodes(List<JsTreeNode> nodes, String contextPath, Locale locale) {
		// Adds four fixed folders in this order: Reference, Suspected Link, Review and Tag, each
		// holding its extra CbQL fields in a fixed order.
		JsTreeNode referencesNode = createFolderNode("extraReference", messageSource.getMessage("queries.extra.reference.label", null, "Reference", locale), contextPath);

		List<JsTreeNode> referenceChildNodes = new ArrayList<>();
		referenceChildNodes.add(convertExtraFieldToNode(CbQLExtraField.REFERENCE_FROM_FIELD, locale));
		referenceChildNodes.add(convertExtraFieldToNode(CbQLExtraField.REFERENCE_TO, locale));
		referenceChildNodes.add(convertExtraFieldToNode(CbQLExtraField.HAS_DOWNSTREAM_REFERENCE, locale));
		referenceChildNodes.add(convertExtraFieldToNode(CbQLExtraField.HAS_UPSTREAM_REFERENCE, locale));
		referenceChildNodes.add(convertExtraFieldToNode(CbQLExtraField.HAS_UNRESOLVED_DEPENDENCY, locale));

		referencesNode.setChildren(referencesNode, referenceChildNodes);

		nodes.add(referencesNode);

		JsTreeNode suspectedNode = createFolderNode("extraSuspected", messageSource.getMessage("queries.extra.suspected.label", null, "Suspected Link", locale), contextPath);

		List<JsTreeNode> suspectedChildNodes = new ArrayList<>();
		suspectedChildNodes.add(convertExtraFieldToNode(CbQLExtraField.HAS_SUSPECTED, locale));
		suspectedChildNodes.add(convertExtraFieldToNode(CbQLExtraField.HAS_DOWNSTREAM_SUSPECTED, locale));
		suspectedChildNodes.add(convertExtraFieldToNode(CbQLExtraField.HAS_UPSTREAM_SUSPECTED, locale));

		suspectedNode.setChildren(suspectedNode, suspectedChildNodes);

		nodes.add(suspectedNode);

		JsTreeNode reviewNode = createFolderNode("extraReview", messageSource.getMessage("queries.extra.review.label", null, "Review", locale), contextPath);

		List<JsTreeNode> reviewChildNodes = new ArrayList<>();
		reviewChildNodes.add(convertExtraFieldToNode(CbQLExtraField.HAS_REVIEW, locale));
		reviewChildNodes.add(convertExtraFieldToNode(CbQLExtraField.UNDER_REVIEW, locale));

		reviewNode.setChildren(reviewNode, reviewChildNodes);

		nodes.add(reviewNode);

		JsTreeNode tagNode = createFolderNode("extraTag", messageSource.getMessage("queries.extra.tag.label", null, "Tag", locale), contextPath);

		List<JsTreeNode> tagChildNodes = new ArrayList<>();
		tagChildNodes.add(convertExtraFieldToNode(CbQLExtraField.PROJECT_TAG, locale));
		tagChildNodes.add(convertExtraFieldToNode(CbQLExtraField.TRACKER_TAG, locale));
		tagChildNodes.add(convertExtraFieldToNode(CbQLExtraField.TRACKER_ITEM_TAG, locale));
		tagChildNodes.add(convertExtraFieldToNode(CbQLExtraField.RELEASE_TAG, locale));

		tagNode.setChildren(tagNode, tagChildNodes);

		nodes.add(tagNode);
	}

	private JsTreeNode convertExtraFieldToNode(CbQLExtraField field, Locale locale) {
		// An extra field without a label key gets an empty label; for mapped keys the message is
		// requested without a default, so a key missing from the bundle makes MessageSource throw
		// NoSuchMessageException.
		String label = extraFieldLabelKeyMap.get(field) == null ? "" : messageSource.getMessage(extraFieldLabelKeyMap.get(field), null, locale);

		// The node id is the extra field's id alone, which is the form the Recent folder resolves
		// through CbQLExtraField.findById.
		return new JsTreeNode(String.valueOf(field.getId()), label);
	}

	private JsTreeNode convertFieldToNode(TrackerLayoutLabelDto field, Locale locale, String contextPath, Integer trackerId, List<TrackerLayoutLabelDto> oneTrackerLayout,
			boolean hideBuiltInFields) {
		String fieldName = field.getName();

		// The label is looked up under tracker.field.<name>.label and falls back to the raw field
		// name.
		String fieldLabel = messageSource.getMessage("tracker.field." + fieldName + ".label", null, fieldName, locale);

		// Prefer the field name from the layout of the single selected tracker
		if (!oneTrackerLayout.isEmpty()) {
			// Each matching field of the single-tracker layout overrides the label with that
			// tracker's own field name, localized the same way.
			for (TrackerLayoutLabelDto oneTrackerField : oneTrackerLayout) {
				if (oneTrackerField.getId().equals(field.getId())) {
					String oneTrackerFieldName = oneTrackerField.getName();

					fieldLabel = messageSource.getMessage("tracker.field." + oneTrackerFieldName + ".label", null, oneTrackerFieldName, locale);
				}
			}
		}

		// The overrides below run after the layout lookup, so for these ids the fixed message keys
		// win over any tracker-specific name.
		if (hideBuiltInFields && field.getId().equals(3)) {
			fieldLabel = messageSource.getMessage("tracker.view.layout.document.extended.summary.label", null, locale);
		}

		if (field.getId().equals(0)) {
			fieldLabel = messageSource.getMessage("query.condition.widget.order.by.item.id", null, locale);
		}

		if (field.getId().equals(1)) {
			fieldLabel = messageSource.getMessage("query.widget.tracker.type.label", null, locale);
		}

		boolean isDedicatedReferenceField = referenceFieldIds.contains(field.getId());
		// Fields in referenceFieldIds are shown as references (input type 7) whatever their own
		// input type, which selects both the icon and the type name.
		int fieldType = isDedicatedReferenceField ? 7 : field.getInputType();

		// Custom fields get the id "trackerId_fieldId" and default fields the bare field id, for
		// example "42_1000" and "7".
		JsTreeNode node = new JsTreeNode((trackerId != null ? trackerId + "_" : "") + field.getId(), fieldLabel);
		node.setIcon(contextPath + fieldTypeIconMap.get(fieldType));

		Map<String, String> liAttrs = new HashMap<>();
		liAttrs.put("data-fieldlayoutid", field.getId().toString());
		liAttrs.put("data-fieldtypename", fieldTypeMap.get(fieldType));

		if (trackerId != null) {
			liAttrs.put("data-customfieldtrackerid", trackerId.toString());
		}

		node.setLi_attr(liAttrs);

		return node;
	}

	/**
	 * Returns with the localized name of the given tracker
	 * 
	 * @param tracker
	 * @param locale
	 * @return
	 */
	private String getTrackerName(TrackerDto tracker, Locale locale) {
		// The tracker name is looked up under tracker.<name>.label and falls back to the raw name.
		return messageSource.getMessage("tracker." + tracker.getName() + ".label", null, tracker.getName(), locale);
	}

	/**
	 * Returns a formatted number using the given format from the [formatMap] by
	 * the given [label] or the total decimal digit count
	 * 
	 * @param formatMap
	 * @param label
	 * @param value
	 * @param locale
	 * @return
	 */
	public static String getFormattedNumber(final Map<String, Map<String, String>> formatMap, final TrackerLayoutLabelDto label, Double value, Locale locale) {
		// A null locale falls back to US formatting.
		if (locale == null) {
			locale = Locale.US;
		}

		NumberFormat nf = NumberFormat.getInstance(locale);
		// default decimal digit for integer=0, decimal=2
		int decimalPlaces = label.getTypeName().equals("decimal") ? 2 : 0;
		nf.setMinimumFractionDigits(decimalPlaces);
		nf.setMaximumFractionDigits(decimalPlaces);

		String result = null;

		if (formatMap != null) {
			// Format entries are keyed by the label's CbQL attribute name, so label must be a
			// CbQLTrackerLayoutLabelDto whenever formatMap is non-null.
			String key = getTrackerLabelKey(label);
			Map<String, String> format = formatMap.get(key);

			if (format != null) {
				if (StringUtils.isNotBlank(format.get("decimalFormat"))) {
					// A non-numeric decimalFormat turns into 0 through NumberUtils.toInt, which
					// means no fraction digits.
					int digit = NumberUtils.toInt(format.get("decimalFormat"));

					nf.setMinimumFractionDigits(digit);
					nf.setMaximumFractionDigits(digit);
				}

				// Percent values are scaled by 100 before formatting, so 0.256 with decimalFormat
				// "1" becomes "25.6%".
				if (StringUtils.equals(format.get("numberFormat"), "percent")) {
					value = new Double(value * 100);
					result = nf.format(value) + '%';
				}
			}
		}

		// Without a percent format the value is formatted with the fraction digits chosen above.
		if (result == null) {
			result = nf.format(value);
		}

		return result;
	}

	public static String getTrackerLabelKey(TrackerLayoutLabelDto label) {
		// Casts the label, so passing a plain TrackerLayoutLabelDto throws ClassCastException; a
		// null attribute name gives the text null.
		return String.format("%s", ((CbQLTrackerLayoutLabelDto) label).getCbQLAttributeName());
	}

	public void storeRecentField(UserDto user, String fieldId) {
		String existing = userSettingSupport.getUserSetting(user, UserSetting.RECENT_REPORT_FIELDS);

		if (existing != null) {
			// The setting holds comma-separated field keys, newest first; empty tokens are dropped
			// by the split.
			List<String> fieldIds = new ArrayList<>(Arrays.asList(StringUtils.split(existing, ",")));

			// Removing an existing copy first means a field re-used from the list moves to the
			// front instead of appearing twice.
			if (fieldIds.contains(fieldId)) {
				fieldIds.remove(fieldId);
			}

			fieldIds.add(0, fieldId);

			// The list is capped at five: adding "f" to "a,b,c,d,e" gives "f,a,b,c,d", while
			// re-adding "c" gives "c,a,b,d,e" with nothing dropped.
			if (fieldIds.size() > 5) {
				fieldIds.remove(fieldIds.size() - 1);
			}

			userSettingSupport.setUserSetting(user, UserSetting.RECENT_REPORT_FIELDS, StringUtils.join(fieldIds, ","));
		} else {
			// With no stored setting the new field id becomes the whole list.
			userSettingSupport.setUserSetting(user, UserSetting.RECENT_REPORT_FIELDS, fieldId);
		}
	}

	public List<String> getRecentFields(UserDto user) {
		String existing = userSettingSupport.getUserSetting(user, UserSetting.RECENT_REPORT_FIELDS);

		// Returns null rather than an empty list when nothing is stored, so callers must check for
		// null as getFieldModelJSONString does.
		if (existing == null){
			return null;
		} else {
			return new ArrayList<>(Arrays.asList(StringUtils.split(existing, ",")));
		}
	}

	public static List<Integer> convertIdStringList(String idList) {
		List<Integer> ids = new ArrayList<>();

		// A null input gives an empty list.
		if (idList != null) {
			List<String> idStringList = Arrays.asList(StringUtils.split(idList, ","));

			for (String idString : idStringList) {
				try {
					// Tokens that are not plain integers are dropped, so "1,x, 3" gives only [1],
					// since the space before 3 also makes the parse fail.
					ids.add(Integer.valueOf(idString));
				} catch (NumberFormatException e) {
					// Invalid integer, intentionally catches the exception
				}
			}
		}

		return ids;
	}
}
