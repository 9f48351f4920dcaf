/*
 * Builds the tracker tree shown on a project's tracker home page, and keeps the project-level and
 * user-level settings behind it. getTreeNodes loads the project's visible trackers and filters
 * them by baseline and license. It then attaches each tracker's branch hierarchy and item
 * statistics, and lays the trackers out either from the JSON structure stored in the project
 * attribute trackerTree or as a default pair of Work Items and Config Items folders. Optional
 * References and Hidden Trackers folders are appended after that. storeStructure,
 * createNewFolderFromTrackers and rewriteIds write that JSON back, and the user-level
 * configuration is kept as a JSON map keyed by project id inside a user setting.
 */
package com.oblavel.codebeamer.controller.support;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.ajax.tree.TrackerHomePageTreeNode;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.KeyAndIdUtils;
import com.oblavel.codebeamer.controller.TrackerHomePageConfigurationCommand;
import com.oblavel.codebeamer.controller.support.branch.BranchNode;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto.Kind;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerListComparator;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.ui.view.table.FancyDateDecorator;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * Spring component whose fields are only injected collaborators and static helpers, so request
 * data travels through method arguments rather than instance state.
 */
@Component
public class TrackerHomePageSupport {

	public static final Logger logger = Logger.getLogger(TrackerHomePageSupport.class);

	/**
	 * Name of the project attribute holding the stored tracker tree structure.
	 */
	public static final String TRACKER_TREE_ATTRIBUTE_NAME = "trackerTree";

	/**
	 * Shared mapper used to serialize the tree structure in createNewFolderFromTrackers and
	 * rewriteIds; the other methods create their own mapper.
	 */
	private static final ObjectMapper jsonMapper = new ObjectMapper();

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private ColoredEntityIconProvider coloredEntityIconProvider;

	@Autowired
	private UserSettingSupport userSettingSupport;

	@Autowired
	private MessageSource messageSource;

	@Autowired
	private ProjectDao projectDao;

	@Autowired
	private BranchSupport branchSupport;

	/**
	 * Returns the top-level nodes in a fixed order: first the stored or default tree, then a
	 * References folder when mode is "references", then a Hidden Trackers folder when the user's
	 * configuration for this project enables it. An unknown project id yields an empty list. A
	 * non-null revision is turned into a baseline, which restricts the trackers to those in that
	 * baseline and is passed down to the branch and node builders. loadOnlyTotalAndOpened is
	 * handed unchanged to every statistics query.
	 */
	public List<TrackerHomePageTreeNode> getTreeNodes(HttpServletRequest request, UserDto user, Integer projectId, Integer revision, String mode, boolean loadOnlyTotalAndOpened) throws AccessRightsException {
		List<TrackerHomePageTreeNode> result = new ArrayList<TrackerHomePageTreeNode>();
		final ProjectDto project = projectManager.findById(user, projectId);
		if (project != null) {
			String contextPath = request.getContextPath();
			Locale locale = request.getLocale();

			Baseline baseline = revision == null ? null : artifactManager.getArtifactDao().getBaseline(revision);

			// Load all trackers
			final List<TrackerDto> trackers = trackerManager.findByProject(user, project, EnumSet.of(TrackerTypeDto.Kind.Tracker, TrackerTypeDto.Kind.Category), Boolean.TRUE, null);
			// The list is changed in place, so every later step, including the branch lookup and
			// the statistics query, sees only licensed trackers and, with a baseline, only
			// trackers present in it.
			filterTrackers(trackers, baseline);

			// get branch hierarchy for each tracker
			List<TrackerDto> allBranches = new ArrayList<TrackerDto>();
			// Fills allBranches as a side effect; both the map and allBranches stay empty when the
			// user lacks the branch view right.
			final Map<Integer, List<BranchNode>> branchHierarchyperTracker = getBranchHierarchyPerTracker(user, project, baseline, trackers, allBranches);

			// Collect trackers and branches into one list
			List<TrackerDto> allTrackersAndbranches = new ArrayList<TrackerDto>();
			allTrackersAndbranches.addAll(trackers);
			allTrackersAndbranches.addAll(allBranches);

			// Load item stats for both trackers and branches
			final List<TrackerStatsDto> trackerStats = trackerManager.getTrackerItemStatsByTracker(user, true, PersistenceUtils.grabIds(allTrackersAndbranches), false, false, false, loadOnlyTotalAndOpened);

			JsonNode storedStructure = getStoredStructure(project);
			// An absent, empty or unparsable stored attribute yields null here and selects the
			// default layout.
			if (storedStructure == null) {
				populateDefaultTrackerTree(request, user, result, trackers, trackerStats, branchHierarchyperTracker, locale, contextPath, baseline);
			} else {
				populateStoredTrackerTree(request, user, result, allTrackersAndbranches, trackerStats, branchHierarchyperTracker,
						storedStructure, locale, contextPath, baseline);
			}
			// Only the exact mode "references" adds the References folder; a null or any other
			// value skips it.
			boolean needReferencedTrackers = StringUtils.isNotEmpty(mode) && mode.equals("references");
			if (needReferencedTrackers) {
				List<TrackerStatsDto> referencedTrackerStats = new ArrayList<TrackerStatsDto>();
				List<TrackerDto> referencedTrackers = new ArrayList<TrackerDto>();

				if (StringUtils.isNotEmpty(mode) && mode.equals("references")) {
					referencedTrackers = this.obtainReferencedTrackers(trackers, user);
				}

				// Referenced trackers that are already shown in the project tree, unlicensed ones
				// and null entries are dropped before their statistics are loaded.
				Iterables.removeIf(referencedTrackers, new Predicate<TrackerDto>() {
					@Override
					public boolean apply(TrackerDto input) {
						return input == null || !trackerManager.hasLicenseToTracker(input) || allTrackersAndbranches.contains(input);
					}
				});

				referencedTrackerStats = trackerManager.getTrackerItemStatsByTracker(user, PersistenceUtils.grabIds(referencedTrackers), false, false, false, loadOnlyTotalAndOpened);
				populateReferencedTrackers(request, user, result, referencedTrackers, referencedTrackerStats, locale, contextPath, baseline);
			}

			// Reads the user's saved configuration for this project; a missing or unreadable
			// setting counts as false, so no hidden folder is added.
			if (isShowHiddenTrackers(user, projectId)) {
				// The same project query with Boolean.FALSE instead of Boolean.TRUE supplies the
				// trackers for the Hidden Trackers folder.
				List<TrackerDto> hiddenTrackers = trackerManager.findByProject(user, project, EnumSet.of(TrackerTypeDto.Kind.Tracker, TrackerTypeDto.Kind.Category), Boolean.FALSE, null);

				Iterables.removeIf(hiddenTrackers, new Predicate<TrackerDto>() {
					@Override
					public boolean apply(TrackerDto input) {
						return input == null || !trackerManager.hasLicenseToTracker(input);
					}
				});

				List<TrackerStatsDto> hiddenTrackerStats = trackerManager.getTrackerItemStatsByTracker(user, PersistenceUtils.grabIds(hiddenTrackers), false, false, false, loadOnlyTotalAndOpened);
				populateHiddenTrackers(request, user, result, hiddenTrackers, hiddenTrackerStats, locale, contextPath, baseline);
			}
		}

		return result;
	}

	/**
	 * Rebuilds only the stored layout, with an empty statistics list, so node counts and
	 * modification dates stay unset. The user comes from the request, not from a caller argument.
	 * Returns null, not an empty list, when the project has no stored structure; a stored
	 * structure that fails to load still falls back to the default folders inside
	 * populateStoredTrackerTree.
	 */
	private List<TrackerHomePageTreeNode> getStoredTrackerHomePageTree(HttpServletRequest request, ProjectDto project, Integer revision) throws AccessRightsException {
		JsonNode storedStructure = getStoredStructure(project);
		Locale locale = request.getLocale();
		UserDto user = ControllerUtils.getCurrentUser(request);

		if (storedStructure == null) {
			return null;
		}

		Baseline baseline = revision == null ? null : artifactManager.getArtifactDao().getBaseline(revision);

		// Load all trackers
		final List<TrackerDto> trackers = trackerManager.findByProject(user, project, EnumSet.of(TrackerTypeDto.Kind.Tracker, TrackerTypeDto.Kind.Category), Boolean.TRUE, null);
		filterTrackers(trackers, baseline);

		// get branch hierarchy for each tracker
		List<TrackerDto> allBranches = new ArrayList<TrackerDto>();
		final Map<Integer, List<BranchNode>> branchHierarchyperTracker = getBranchHierarchyPerTracker(user, project, baseline, trackers, allBranches);

		// Collect trackers and branches into one list
		List<TrackerDto> allTrackersAndbranches = new ArrayList<TrackerDto>();
		allTrackersAndbranches.addAll(trackers);
		allTrackersAndbranches.addAll(allBranches);

		List<TrackerHomePageTreeNode> result = new ArrayList<TrackerHomePageTreeNode>();
		populateStoredTrackerTree(request, user, result, allTrackersAndbranches, Collections.<TrackerStatsDto> emptyList(), branchHierarchyperTracker,
				storedStructure, locale, request.getContextPath(), baseline);
		return result;
	}

	/**
	 * Returns the stored-tree nodes whose group id equals groupId, keyed by the id of the tracker
	 * that each matching branch belongs to. When no structure is stored, or loading fails on
	 * access rights, the result is an empty map. The user argument is used only for the entity
	 * cache lookup of branches.
	 */
	public Map<Integer, TrackerHomePageTreeNode> findNodesByGroupId(HttpServletRequest request, UserDto user, String groupId, ProjectDto project, Integer revision) {
		try {
			List<TrackerHomePageTreeNode> storedTree = getStoredTrackerHomePageTree(request, project, revision);
			if (storedTree == null) {
				return Collections.emptyMap();
			}

			Map<Integer, TrackerHomePageTreeNode> result = new HashMap<Integer, TrackerHomePageTreeNode>();
			findNodesWithGroupId(user, groupId, storedTree, result);
			return result;
		} catch (AccessRightsException e) {
			logger.info("Couldn't load stored tracker tree", e);
			return Collections.emptyMap();
		}
	}

	/**
	 * Depth-first walk over the whole tree. Each matching node is resolved through the user's
	 * entity cache, and nodes whose tracker is not found there are skipped. When several matching
	 * nodes belong to the same tracker, the one visited last stays in the map: matches for
	 * branches 31 and 32 of tracker 5 leave only the node of 32 under key 5.
	 */
	private void findNodesWithGroupId(UserDto user, String groupId, List<TrackerHomePageTreeNode> nodes, Map<Integer, TrackerHomePageTreeNode> result) {
		if (groupId == null || nodes == null) {
			return;
		}

		for (TrackerHomePageTreeNode node : nodes) {
			if (groupId.equals(node.getGroupId())) {
				TrackerDto branch = EntityCache.getInstance(user).getTracker(node.getTrackerId());
				if (branch != null) {
					Integer trackerId = BranchDto.getTrackerIdOfBranch(branch);
					result.put(trackerId, node);
				}
			}

			// Children are searched even when the node itself matched, so nested branches of the
			// same group are found too.
			findNodesWithGroupId(user, groupId, node.getChildren(), result);
		}
	}

	/**
	 * Collects the trackers that reference fields of the given trackers can point to, leaving out
	 * the given trackers themselves. Only fields not flagged hidden and having at least one
	 * reference filter are evaluated, and trackers without a basic layout are skipped. A set
	 * removes duplicates found through several fields, so the returned list has no guaranteed
	 * order.
	 */
	private List<TrackerDto> obtainReferencedTrackers(final List<TrackerDto> trackers, final UserDto user) {
		final Set<TrackerDto> referencedTrackers = new HashSet<TrackerDto>();
		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		for (TrackerDto tracker : trackers) {

			final TrackerLayoutDto layout = resolver.getBasicLayout(tracker.getId());
			if (layout == null) {
				continue;
			}

			for (TrackerLayoutLabelDto field : layout.getFlatFieldList()) {
				if (field != null && field.getHidden() != Boolean.TRUE && field.getReferenceFilters() != null && field.getReferenceFilters().size() > 0) {
					List<TrackerDto> references = this.trackerManager.evaluate(user, field.getReferenceFilters(), null);

					if (references != null && references.size() > 0) {
						for (final Iterator<TrackerDto> it = references.iterator(); it.hasNext();) {
							TrackerDto reference = it.next();
							// This check keeps the project's own trackers out of the result;
							// repeats would be ignored by the set anyway.
							if (trackers.contains(reference) || referencedTrackers.contains(reference)) {
								continue;
							}

							referencedTrackers.add(reference);
						}
					}
				}
			}
		}

		return new ArrayList<TrackerDto>(referencedTrackers);
	}

	/**
	 * Replaces the whole stored tree with jsonString exactly as given. It returns false for an
	 * unknown project, and also on any failure, which is logged instead of thrown.
	 */
	public boolean storeStructure(HttpServletRequest request, UserDto user, Integer projectId, String jsonString) {
		try {
			{
				ProjectDto project = projectManager.findById(user, projectId);
				if (project == null) {
					return false;
				}
				// Read-only instances are cloned so that the attribute is set on a writable copy
				// before the DAO update.
				if (project instanceof ReadOnlyProjectDto) {
					project = project.clone();
				}
				project.setAttribute(TRACKER_TREE_ATTRIBUTE_NAME, jsonString);
				projectDao.update(project);
			}

			return true;
		} catch (Throwable e) {
			logger.warn("Unable to store tracker tree structure.", e);
			return false;
		}
	}

	/**
	 * Renames a tracker through the tracker manager, which also receives the request. A read-only
	 * instance is cloned first so setName works on a writable copy. Exceptions from the lookup or
	 * the update propagate to the caller.
	 */
	public void renameTracker(HttpServletRequest request, UserDto user, Integer trackerId, String name) throws Exception {
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker instanceof ReadOnlyTrackerDto) {
			tracker = (TrackerDto) tracker.clone();
		}
		tracker.setName(name);
		trackerManager.update(user, tracker, request);
	}

	/**
	 * Parses the TRACKER_HOME_PAGE_CONFIGURATION user setting, a JSON object whose keys are
	 * project ids, into a map; Jackson turns the string keys into Integer. Returns null when the
	 * user has never saved a configuration, and throws IOException when the stored text does not
	 * parse.
	 */
	public Map<Integer, TrackerHomePageConfigurationCommand> getConfigurationUserSetting(UserDto user) throws IOException {
		String setting = userSettingSupport.getUserSetting(user, UserSetting.TRACKER_HOME_PAGE_CONFIGURATION);

		if (setting == null) {
			return null;
		}

		ObjectMapper objectMapper = new ObjectMapper();

		return objectMapper.readValue(setting, new TypeReference<Map<Integer, TrackerHomePageConfigurationCommand>>() {
		});
	}

	/**
	 * Returns the saved configuration for one project, or null when there is none. Any failure,
	 * including a parse error, also gives null, so callers fall back to their defaults.
	 */
	public TrackerHomePageConfigurationCommand getConfigurationCommand(UserDto user, Integer projectId) {
		try {
			Map<Integer, TrackerHomePageConfigurationCommand> setting = getConfigurationUserSetting(user);
			if (setting == null) {
				return null;
			}
			TrackerHomePageConfigurationCommand result = setting.get(projectId);

			if (result != null) {
				return result;
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Read-modify-write of the per-user map: the entry for projectId is replaced and the entries
	 * of other projects are kept. For example, a stored {"3":A} plus a save for project 7 writes
	 * {"3":A,"7":B}. A parse error in the existing setting propagates, and then nothing is
	 * written.
	 */
	public void saveConfiguration(UserDto user, Integer projectId, TrackerHomePageConfigurationCommand command) throws JsonProcessingException, IOException {

		Map<Integer, TrackerHomePageConfigurationCommand> userSetting = getConfigurationUserSetting(user);
		if (userSetting == null) {
			userSetting = new HashMap<Integer, TrackerHomePageConfigurationCommand>();
		}
		userSetting.put(projectId, command);

		ObjectMapper objectMapper = new ObjectMapper();

		userSettingSupport.setUserSetting(user, UserSetting.TRACKER_HOME_PAGE_CONFIGURATION, objectMapper.writeValueAsString(userSetting));
	}

	/**
	 * Builds the project's tracker page link from its URL link; an unknown project gives an empty
	 * string, not null.
	 */
	public String getTrackerHomePageUrl(UserDto user, Integer projectId) {
		ProjectDto projectDto = projectManager.findById(user, projectId);

		if (projectDto == null) {
			return StringUtils.EMPTY;
		}

		return projectDto.getUrlLink() + "/tracker";
	}

	/**
	 * Defaults to false when the user has no configuration for the project.
	 */
	public boolean isShowHiddenTrackers(UserDto user, Integer projectId) {
		TrackerHomePageConfigurationCommand command = getConfigurationCommand(user, projectId);
		if (command == null) {
			return false;
		} else {
			return command.isShowHiddenTrackers();
		}
	}

	/**
	 * Moves the given trackers into a new top-level folder and saves the resulting layout as the
	 * project's stored structure. Because the current tree is rebuilt first, a project without a
	 * stored structure gets one based on the default Work Items and Config Items folders.
	 */
	public void createNewFolderFromTrackers(
			HttpServletRequest request, UserDto user, String folderName, ProjectDto project, Collection<TrackerDto> trackers) throws AccessRightsException, JsonProcessingException {
		// The current tree is built with loadOnlyTotalAndOpened set and without references or a
		// revision; it can include the "hidden" folder when the user shows hidden trackers, and
		// that folder is left out of the new structure.
		List<TrackerHomePageTreeNode> nodes = getTreeNodes(request, user, project.getId(), null, null, true);
		Locale locale = ControllerUtils.getLocale(request);

		TrackerHomePageTreeNode folderNode = createFolderNode(folderName, request.getContextPath());
		// The folder's id is its name, but mapNodes finds the folder again by comparing the
		// container name with node text, not with the id.
		folderNode.setId(folderName);

		List<TrackerHomePageTreeNode> children = new ArrayList<TrackerHomePageTreeNode>();

		// Each tracker gets a fresh node without statistics. Its group id is read through
		// BranchDto.narrow for every tracker passed in.
		for (TrackerDto branch : trackers) {
			TrackerHomePageTreeNode trackerNode = createTrackerNode(request, user, branch, Collections.<TrackerStatsDto> emptyList(), locale, request.getContextPath(), null);
			trackerNode.setGroupId(BranchDto.narrow(branch).getGroupId());
			children.add(trackerNode);
		}

		folderNode.setChildren(children);

		// The list is copied so that removing the hidden folder and appending the new one work on
		// a separate list.
		nodes = new ArrayList<TrackerHomePageTreeNode>(nodes);
		Iterables.removeIf(nodes, new Predicate<TrackerHomePageTreeNode>() {
			@Override
			public boolean apply(TrackerHomePageTreeNode input) {
				return input != null && "hidden".equals(input.getId());
			}
		});
		nodes.add(folderNode);

		// Ids of the moved trackers are skipped everywhere outside the new folder, so each of them
		// appears only inside the folder and no longer at its old position.
		final List<Map<String, Object>> mappedNodes = mapNodes(nodes, folderName, PersistenceUtils.grabIds(trackers));

		// storeStructure logs its failures instead of throwing, so a failed save is visible only
		// through its boolean result.
		String jsonString = jsonMapper.writeValueAsString(mappedNodes);
		storeStructure(request, user, project.getId(), jsonString);
	}

	/**
	 * Maps tracker tree nodes to lists of attributes: trackerId, text (if folder), isFolder (if folder, true, otherwise absent), children and groupId
	 *
	 * @param nodes
	 *            the nodes to map
	 * @param containerFolder
	 *            the name of the folder below which skipped ids are kept
	 * @param skipIds
	 *            ids of the tracker nodes to leave out outside the container folder
	 * @return the mapped nodes, or null if nodes is null
	 */
	private List<Map<String, Object>> mapNodes(List<TrackerHomePageTreeNode> nodes, String containerFolder, final List<Integer> skipIds) {
		if (null == nodes) {
			return null;
		}

		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

		for (TrackerHomePageTreeNode node : nodes) {

			// skip trackers that were moved into the container folder
			if (StringUtils.isNumeric(node.getId()) && skipIds.contains(Common.tryToCreateInteger(node.getId()))) {
				continue;
			}

			Map<String, Object> attributes = new HashMap<String, Object>();

			// Folders are stored by text only, so any folder id is not written. Tracker nodes keep
			// only their id, since label, icon and counts are rebuilt on load.
			if (node.isFolder()) {
				attributes.put("isFolder", Boolean.TRUE);
				attributes.put("text", node.getText());
			} else {
				attributes.put("trackerId", node.getId());
			}

			if (node.getChildren() != null) {
				// The skip list is cleared once recursion enters a node whose text equals the
				// container name, and it is passed on unchanged everywhere else.
				List<Map<String, Object>> children = mapNodes(node.getChildren(), containerFolder, containerFolder.equals(node.getText()) ? Collections.<Integer> emptyList() : skipIds);
				attributes.put("children", children);
			}

			if (node.getGroupId() != null) {
				attributes.put("groupId", node.getGroupId());
			}

			result.add(attributes);
		}

		return result;
	}

	/**
	 * Reads the stored tracker tree structure stored as a project attribute
	 * 
	 * @param project
	 *            the project to load the stored structure from
	 * @return the stored structure as a Json object
	 */
	private JsonNode getStoredStructure(ProjectDto project) {
		try {
			// The cast expects a String; any other attribute type ends in the catch like a parse
			// error and is treated as no stored structure.
			String jsonString = (String) project.getAttribute(TrackerHomePageSupport.TRACKER_TREE_ATTRIBUTE_NAME);
			if (jsonString == null || jsonString.isEmpty()) {
				return null;
			}

			ObjectMapper mapper = new ObjectMapper();
			return mapper.readTree(jsonString);
		} catch (Throwable e) {
			logger.warn("Unable to load stored tracker tree structure.", e);
			return null;
		}
	}

	/**
	 * Populates the tracker tree with the default Work Items and Config Items nodes
	 * 
	 * @param request
	 *            the HttpServletRequest to use
	 * @param result
	 *            the result where to add the nodes
	 * @param trackers
	 *            the trackers to add
	 * @param trackerStats
	 *            the stats of the trackers
	 * @param locale
	 *            the locale to use
	 * @param contextPath
	 *            the context path to use
	 */
	private void populateDefaultTrackerTree(HttpServletRequest request, UserDto user, List<TrackerHomePageTreeNode> result, List<TrackerDto> trackers, List<TrackerStatsDto> trackerStats,
			Map<Integer, List<BranchNode>> branchHierarchyperTracker, Locale locale, String contextPath, Baseline baseline) {
		// Both folders receive the full tracker list; createMainNode picks Tracker kinds for the
		// first folder and Category kinds for the second.
		result.add(createWorkItemsNode(request, user, trackers, branchHierarchyperTracker, trackerStats, locale, contextPath, baseline));
		result.add(createConfigItemNode(request, user, trackers, branchHierarchyperTracker, trackerStats, locale, contextPath, baseline));
	}

	private void populateReferencedTrackers(HttpServletRequest request, UserDto user, List<TrackerHomePageTreeNode> result, List<TrackerDto> trackers,
			List<TrackerStatsDto> trackerStats, Locale locale, String contextPath, Baseline baseline) {
		result.add(createReferencedTrackerNode(request, user, trackers, trackerStats, locale, contextPath, baseline));
	}

	private void populateHiddenTrackers(
			HttpServletRequest request, UserDto user, List<TrackerHomePageTreeNode> result, List<TrackerDto> trackers, List<TrackerStatsDto> trackerStats, Locale locale,
			String contextPath, Baseline baseline) {
		result.add(createHiddenTrackerNode(request, user, trackers, trackerStats, locale, contextPath, baseline));
	}

	/**
	 * Populates the tracker tree with stored tree structure
	 * 
	 * @param result
	 *            the result to add the populated structure to
	 * @param trackers
	 *            the trackers available for the tree items
	 * @param trackerStats
	 *            The stats of the trackers
	 * @param storedStructure
	 *            the stored structure of the tracker tree
	 * @param locale
	 *            the locale to use for localized texts
	 * @param contextPath
	 *            the context path to use for URLs
	 */
	private void populateStoredTrackerTree(HttpServletRequest request, UserDto user, List<TrackerHomePageTreeNode> result, List<TrackerDto> trackers,
			List<TrackerStatsDto> trackerStats, Map<Integer, List<BranchNode>> branchHierarchyperTracker, JsonNode storedStructure, Locale locale, String contextPath,
			Baseline baseline) {
		try {
			// The stored structure must be a JSON array of node objects; anything else throws and
			// triggers the default layout in the catch block.
			ArrayNode nodes = (ArrayNode) storedStructure;
			List<Integer> processedTrackerIds = new ArrayList<Integer>();
			for (JsonNode node : nodes) {
				// processedTrackerIds is shared across the whole walk, so a tracker listed twice
				// gets a node only at its first position.
				TrackerHomePageTreeNode treeNode = populateStoredNode(request, user, node, trackers, trackerStats, processedTrackerIds, locale, contextPath, baseline);
				if (treeNode != null)
					result.add(treeNode);
			}

			// Add trackers that are not part of the stored tree yet
			for (TrackerDto tracker : trackers) {
				if (!processedTrackerIds.contains(tracker.getId())) {
					buildTtrackerBranchHierarchy(request, user, locale, contextPath, trackerStats, baseline, result, tracker);
				}
			}
		} catch (Throwable e) {
			// Any error while reading the stored structure discards the partial result, and the
			// default layout is shown instead.
			logger.warn("Unable to load stored tracker tree.", e);
			result.clear();
			populateDefaultTrackerTree(request, user, result, trackers, trackerStats, branchHierarchyperTracker, locale, contextPath, baseline);
		}
	}

	/**
	 * For a branch that has a parent branch, this is the parent's id. For a top-level branch it is
	 * the id of its tracker, so that branch hangs under the tracker node.
	 */
	private Integer getParentBranchId(TrackerDto tracker) {
		Integer parentBranchId = BranchDto.narrow(tracker).getParentBranch();
		if (parentBranchId == null) {
			parentBranchId = BranchDto.getTrackerIdOfBranch(tracker);
		}

		return parentBranchId;
	}

	/**
	 * Checks every node of the given list before recursing into each child list in turn. It
	 * matches only nodes whose id is all digits and equals parentBranchId, so folders and
	 * not-visible placeholders never match.
	 */
	private TrackerHomePageTreeNode findParentBranchNode(List<TrackerHomePageTreeNode> nodes, Integer parentBranchId) {
		if (parentBranchId == null || nodes == null) {
			return null;
		}

		for (TrackerHomePageTreeNode node : nodes) {
			// if tracker id equal parent id, stop
			if (StringUtils.isNumeric(node.getId()) && parentBranchId.equals(Common.tryToCreateInteger(node.getId()))) {
				return node;
			}

		}

		for (TrackerHomePageTreeNode node : nodes) {
			TrackerHomePageTreeNode result = findParentBranchNode(node.getChildren(), parentBranchId);
			if (result != null)
				return result;

		}

		return null;
	}

	/**
	 * Populates recursively a tracker tree node and its children.
	 * 
	 * @param request
	 *            the current HttpServletRequest
	 * @param node
	 *            the stored node
	 * @param trackers
	 *            the trackers available to the current user
	 * @param trackerStats
	 *            the stats of the trackers
	 * @param processedTrackerIds
	 *            a list of already processed tracker IDs. If an ID is already in it, the node for that tracker ID won't be created
	 * @param locale
	 *            the locale to use
	 * @param contextPath
	 *            the context path to use
	 * @return the populated node, or null if none was created
	 */
	private TrackerHomePageTreeNode populateStoredNode(HttpServletRequest request, UserDto user, JsonNode node, List<TrackerDto> trackers, List<TrackerStatsDto> trackerStats,
			List<Integer> processedTrackerIds, Locale locale, String contextPath, Baseline baseline) {
		TrackerHomePageTreeNode treeNode = null;

		JsonNode children = node.get("children");
		// A node counts as a folder only when isFolder is present and true; every other node is
		// read through its trackerId.
		if (node.get("isFolder") != null && node.get("isFolder").asBoolean()) {
			treeNode = createFolderNode(node.get("text").asText(), contextPath);
		} else {
			TrackerDto tracker = null;
			// asInt gives 0 for a non-numeric value; 0 matches no tracker and is not recorded as
			// processed.
			Integer trackerId = node.get("trackerId").asInt();
			if (trackerId != null && trackerId > 0) {
				outer: for (TrackerDto trackerDto : trackers) {
					if (trackerDto.getId().equals(trackerId)) {
						tracker = trackerDto;
						break outer;
					}
				}
			}
			// A tracker the user cannot see still gets a [NOT VISIBLE] placeholder when it has
			// stored children, so those children keep a parent. Without children it is left out.
			if (!processedTrackerIds.contains(trackerId)) {
				if (tracker != null) {

					treeNode = createTrackerNode(request, user, tracker, trackerStats, locale, contextPath, baseline);
				} else if (children != null && ((ArrayNode) children).size() > 0) {
					treeNode = createNotvisibleTrackerNode(trackerId, locale, contextPath);
				}
			}
			// The id is recorded even when no node was built, so the same tracker is neither
			// repeated later nor appended afterwards as missing.
			if (trackerId != null && trackerId > 0) {
				processedTrackerIds.add(trackerId);
			}
		}

		if (children != null) {
			ArrayNode childrenArray = (ArrayNode) children;
			if (childrenArray.size() > 0) {
				List<TrackerHomePageTreeNode> childrenTreeNodes = new ArrayList<TrackerHomePageTreeNode>();

				for (JsonNode childNode : childrenArray) {
					TrackerHomePageTreeNode childTreeNode = populateStoredNode(request, user, childNode, trackers, trackerStats, processedTrackerIds, locale, contextPath, baseline);

					if (childTreeNode != null) {
						childrenTreeNodes.add(childTreeNode);
					}
				}

				// Children that produced no node are dropped; when none remain, the node's
				// children are left unset.
				if (!childrenTreeNodes.isEmpty()) {
					treeNode.setChildren(childrenTreeNodes);
				}
			}
		}

		return treeNode;
	}

	/**
	 * Builds one top-level folder for the trackers of one kind, sorted with TrackerListComparator;
	 * name becomes the node id, for example "work". All plain trackers are placed first and their
	 * branches are appended after them. This order lets buildTtrackerBranchHierarchy find parent
	 * nodes that already sit in nodeList.
	 */
	private TrackerHomePageTreeNode createMainNode(
			HttpServletRequest request, UserDto user, final List<TrackerDto> trackers, Map<Integer, List<BranchNode>> branchHierarchyPerTracker, final List<TrackerStatsDto> trackerStats,
			String name, String label, Kind type, Locale locale, String contextPath, Baseline baseline) {
		TrackerHomePageTreeNode node = new TrackerHomePageTreeNode(name, label);
		List<TrackerDto> trackerList = TrackerDto.select(trackers, EnumSet.of(type));
		Collections.sort(trackerList, new TrackerListComparator());

		List<TrackerDto> trackersAndBranches = new ArrayList<TrackerDto>(trackerList);
		// add the branches of each tracker
		for (TrackerDto tracker : trackerList) {

			if (branchHierarchyPerTracker.containsKey(tracker.getId())) {
				for (BranchNode topLevelBranch : branchHierarchyPerTracker.get(tracker.getId())) {
					// Branches are appended in the order flatten returns them; a branch is
					// attached only if its parent node was added earlier.
					for (BranchNode branch : topLevelBranch.flatten()) {
						trackersAndBranches.add(branch.getBranch());
					}
				}
			}
		}

		List<TrackerHomePageTreeNode> nodeList = new ArrayList<TrackerHomePageTreeNode>();

		for (TrackerDto tracker : trackersAndBranches) {
			buildTtrackerBranchHierarchy(request, user, locale, contextPath, trackerStats, baseline, nodeList, tracker);
		}

		node.setIcon(contextPath + "/images/issuetypes/folder.gif");
		node.setFolder(true);
		node.setChildren(nodeList);
		return node;
	}

	private TrackerHomePageTreeNode createWorkItemsNode(HttpServletRequest request, UserDto user, final List<TrackerDto> trackers,
			Map<Integer, List<BranchNode>> branchHierarchyperTracker, final List<TrackerStatsDto> trackerStats, Locale locale, String contextPath, Baseline baseline) {
		// The node id is "work", and the label falls back to "Work Items" when the message key is
		// missing for the locale.
		return createMainNode(request, user, trackers, branchHierarchyperTracker, trackerStats, "work", messageSource.getMessage("Work Items", null, "Work Items", locale),
				Kind.Tracker, locale, contextPath, baseline);
	}

	private TrackerHomePageTreeNode createConfigItemNode(HttpServletRequest request, UserDto user, final List<TrackerDto> trackers,
			Map<Integer, List<BranchNode>> branchHierarchyperTracker, final List<TrackerStatsDto> trackerStats, Locale locale, String contextPath, Baseline baseline) {
		// The message key is CMDB with "Config Items" as fallback; the node id is "config".
		return createMainNode(request, user, trackers, branchHierarchyperTracker, trackerStats, "config", messageSource.getMessage("CMDB", null, "Config Items", locale), Kind.Category, locale,
				contextPath, baseline);
	}

	/**
	 * Groups the referenced trackers into one subfolder per project name under a References
	 * folder. The grouping uses a HashMap, so the order of the subfolders is unspecified, and
	 * projects with the same name share one subfolder.
	 */
	private TrackerHomePageTreeNode createReferencedTrackerNode(
			HttpServletRequest request, UserDto user, final List<TrackerDto> trackers, final List<TrackerStatsDto> trackerStats, Locale locale, String contextPath, Baseline baseline) {

		TrackerHomePageTreeNode folderNode = createFolderNode(messageSource.getMessage("References", null, "References", locale), contextPath);
		List<TrackerHomePageTreeNode> children = new ArrayList<TrackerHomePageTreeNode>();

		final Map<String, List<TrackerDto>> projects = new HashMap<String, List<TrackerDto>>();

		for (TrackerDto tracker : trackers) {
			String project = tracker.getProject().getName();

			if (!projects.containsKey(project)) {
				projects.put(project, new ArrayList<TrackerDto>());
			}

			projects.get(project).add(tracker);
		}

		for (Entry<String, List<TrackerDto>> entry : projects.entrySet()) {
			TrackerHomePageTreeNode projectNode = createFolderNode(entry.getKey(), contextPath);
			children.add(projectNode);

			List<TrackerHomePageTreeNode> projectsChildren = new ArrayList<TrackerHomePageTreeNode>();

			for (TrackerDto tracker : entry.getValue()) {
				projectsChildren.add(createTrackerNode(request, user, tracker, trackerStats, locale, contextPath, baseline));
			}

			projectNode.setChildren(projectsChildren);
		}

		folderNode.setChildren(children);

		return folderNode;
	}

	private TrackerHomePageTreeNode createHiddenTrackerNode(HttpServletRequest request, UserDto user, final List<TrackerDto> trackers,
			final List<TrackerStatsDto> trackerStats, Locale locale, String contextPath, Baseline baseline) {
		TrackerHomePageTreeNode folderNode = createFolderNode(
				messageSource.getMessage("tracker.homepage.hidden.trackers.label", null, "Hidden Trackers", locale), contextPath);

		// The id "hidden" lets createNewFolderFromTrackers find and drop this folder; disableOrder
		// is set on the folder and on each child node.
		folderNode.setId("hidden");
		folderNode.setDisableOrder(true);

		List<TrackerHomePageTreeNode> children = new ArrayList<TrackerHomePageTreeNode>();

		for (TrackerDto tracker : trackers) {
			children.add(createTrackerNode(request, user, tracker, trackerStats, locale, contextPath, baseline, true));
		}

		folderNode.setChildren(children);

		return folderNode;
	}

	/**
	 * Folder nodes start with a null id; callers that need an id set it afterwards.
	 */
	private TrackerHomePageTreeNode createFolderNode(String label, String contextPath) {
		TrackerHomePageTreeNode node = new TrackerHomePageTreeNode(null, label);
		node.setIcon(contextPath + "/images/issuetypes/folder.gif");
		node.setFolder(true);

		return node;
	}

	private TrackerHomePageTreeNode createTrackerNode(HttpServletRequest request, UserDto user, TrackerDto tracker, List<TrackerStatsDto> trackerStats, Locale locale,
			String contextPath, Baseline baseline) {
		return createTrackerNode(request, user, tracker, trackerStats, locale, contextPath, baseline, false);
	}

	/**
	 * Builds a tracker or branch node. Its id and trackerId are the tracker id, and its label
	 * joins the tracker name with the branch name. The colored icon gets the context path prefix
	 * when the provider returns one, and the node URL is the tracker link.
	 */
	private TrackerHomePageTreeNode createTrackerNode(HttpServletRequest request, UserDto user, TrackerDto tracker, List<TrackerStatsDto> trackerStats, Locale locale,
			String contextPath, Baseline baseline, boolean disableOrder) {
		String label = KeyAndIdUtils.getBranchNameWithTrackerName(request, user, tracker, false);
		final String iconUrl = coloredEntityIconProvider.getIconUrl(tracker);
		TrackerHomePageTreeNode node = new TrackerHomePageTreeNode(tracker.getId().toString(), label, (iconUrl != null ? (contextPath + iconUrl) : null));
		node.setTrackerId(tracker.getId());
		node.setTrackerKey(tracker.getKeyName());
		node.setIconBgColor(coloredEntityIconProvider.getIconBgColor(tracker));
		// A revision request parameter is carried into the node URL; an empty value or a missing
		// request counts as none. For example, link "/tracker/12" with revision 5 gives
		// "/tracker/12?revision=5", and a link that already contains "?" gets "&revision=5".
		String revision = request != null ? request.getParameter("revision") : "";
		if (revision != null && revision.isEmpty()) {
			revision = null;
		}

		final String sep = tracker.getUrlLink().contains("?") ? "&" : "?";
		node.setUrl((revision == null) ? tracker.getUrlLink() : tracker.getUrlLink() + sep + "revision=" + revision);

		if (disableOrder) {
			node.setDisableOrder(true);
		}

		// Statistics are matched by tracker equality over the whole list. With an empty list, as
		// in the stored-tree lookup and the new-folder path, counts and the modification date stay
		// unset.
		for (TrackerStatsDto oneTrackerStats : trackerStats) {
			if (tracker.equals(oneTrackerStats.getTracker())) {
				node.setOpenItems(oneTrackerStats.getOpenItems());
				node.setAllItems(oneTrackerStats.getAllItems());
				FancyDateDecorator fancyDateDecorator = new FancyDateDecorator(request);
				node.setModifiedAt(oneTrackerStats.getModifiedAt() != null ? (String) fancyDateDecorator.formatDate(oneTrackerStats.getModifiedAt()) : null);
			}
		}
		node.setBranch(tracker.isBranch());
		// The parent branch id is what buildTtrackerBranchHierarchy and findParentBranchNode use
		// to place branch nodes.
		node.setParentBranchId(getParentBranchId(tracker));
		if (tracker.isBranch()) {
			node.setGroupId(BranchDto.narrow(tracker).getGroupId());
		}

		return node;
	}

	private TrackerHomePageTreeNode createNotvisibleTrackerNode(Integer trackerId, Locale locale, String contextPath) {
		String label = messageSource.getMessage("tracker.homepage.not.visible.label", null, "[NOT VISIBLE]", locale);
		// The "_hidden" suffix makes the id non-numeric, so the placeholder is never taken as a
		// parent branch or as a skipped id in mapNodes. It is marked as lacking permission and
		// cannot be reordered.
		TrackerHomePageTreeNode node = new TrackerHomePageTreeNode(trackerId.toString() + "_hidden", label);
		node.setNoPermission(true);
		node.setDisableOrder(true);
		node.setIcon(contextPath + "/images/issuetypes/folder.gif");
		return node;
	}

	/**
	 * An item can be added only when all of these hold: no baseline is given, project data may be
	 * changed, the user's access includes issue_add, the tracker is neither a pull nor a test run
	 * tracker, and the item manager allows creation. Because of the short-circuit,
	 * canCreateNewItem runs only when all the other checks pass.
	 */
	public boolean canAddNewItem(HttpServletRequest request, UserDto user, TrackerDto tracker, Baseline baseline) {
		EntityCache cache = EntityCache.getInstance(user);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);
		int access = resolver.getEntityCache().getAccess(tracker);
		boolean disabled = isProjectDataManipulationDisabled(request, user, tracker);

		boolean canSubmit = baseline == null && !disabled && TrackerPermission.issue_add.check(access)
				&& !TrackerTypeDto.PULL.isInstance(tracker) && !TrackerTypeDto.TESTRUN.isInstance(tracker);

		if (canSubmit && trackerItemManager.canCreateNewItem(request, user, tracker)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isProjectDataManipulationDisabled(HttpServletRequest request, UserDto user, TrackerDto tracker) {
		ProjectDto project = tracker.getProject();
		// A missing, disabled, closed or deleted project, or a tracker locked by another user,
		// counts as disabled.
		boolean disabled = project == null || Boolean.TRUE.equals(project.isDisabled())
				|| project.isClosed()
				|| project.isDeleted()
				|| artifactManager.isLockedByAnotherUser(user, tracker.getId());

		try {
			// The license check runs even when a condition above already holds. A
			// ChangeVetoedException from it also disables changes, while other exceptions
			// propagate.
			trackerManager.checkUserLicense(request, user, tracker, 2);
		} catch (ChangeVetoedException ex) {
			disabled = true;
		}

		return disabled;
	}

	/**
	 * Rewrites the tracker ids in the stored structure through refMap, which maps old ids to new
	 * ones per entity type, and saves the result back to the project. Nothing happens when there
	 * is no stored structure or no map, and errors are logged, not thrown.
	 */
	public void rewriteIds(UserDto user, ProjectDto project, Map<Integer, Map<Integer, Integer>> refMap) {
		try {
			JsonNode storedStructure = getStoredStructure(project);
			if (storedStructure == null || refMap == null) {
				return;
			} else {
				// The tree is changed in place and then serialized with the shared mapper.
				rewriteIds(storedStructure, refMap);
				final String json = jsonMapper.writeValueAsString(storedStructure);
				project.setAttribute(TRACKER_TREE_ATTRIBUTE_NAME, json);
				project.setLastModifiedAt(project.getCreatedAt());
				project.setLastModifiedBy(user);
				projectDao.update(project);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Arrays are walked element by element. For each non-folder object, trackerId is looked up
	 * first in the ARTIFACT_TYPE map and then in the TRACKER_TYPE map, and ids found in neither
	 * stay unchanged. For example, with an ARTIFACT_TYPE map {10=110}, a node with trackerId 10
	 * becomes 110, and its children are processed the same way.
	 */
	private void rewriteIds(JsonNode node, Map<Integer, Map<Integer, Integer>> refMap) {
		if (node.isArray()) {
			final ArrayNode array = (ArrayNode) node;
			for (JsonNode childNode : array) {
				rewriteIds(childNode, refMap);
			}
		} else {
			if (node.get("isFolder") == null || !node.get("isFolder").asBoolean()) {
				Integer trackerId = node.get("trackerId").asInt();
				Map<Integer, Integer> trackers = refMap.get(EntityCache.ARTIFACT_TYPE);
				Integer newId = (trackers != null && trackers.containsKey(trackerId)) ? trackers.get(trackerId) : null;
				if (newId == null) {
					trackers = refMap.get(EntityCache.TRACKER_TYPE);
					newId = (trackers != null && trackers.containsKey(trackerId)) ? trackers.get(trackerId) : null;
				}
				if (newId != null) {
					((ObjectNode) node).put("trackerId", newId);
				}
			}
			final JsonNode children = node.get("children");
			if (children != null && children.isArray()) {
				rewriteIds(children, refMap);
			}
		}

	}

	/**
	 * Adds a plain tracker as a new entry of nodeList. A branch is instead inserted under the node
	 * for getParentBranchId found anywhere in nodeList, and is not added at all when no such node
	 * exists yet. The parent's children are copied into a new list before the append and then set
	 * back.
	 */
	private void buildTtrackerBranchHierarchy(HttpServletRequest request, UserDto user, Locale locale, String contextPath,
			final List<TrackerStatsDto> trackerStats, Baseline baseline, List<TrackerHomePageTreeNode> nodeList, TrackerDto tracker) {
		if (!tracker.isBranch()) {
			nodeList.add(createTrackerNode(request, user, tracker, trackerStats, locale, contextPath, baseline));
		} else {
			Integer parentBranchId = getParentBranchId(tracker);
			TrackerHomePageTreeNode parentBranchNode = findParentBranchNode(nodeList, parentBranchId);
			if (parentBranchNode != null) {
				List<TrackerHomePageTreeNode> children = parentBranchNode.getChildren() == null ? new ArrayList<TrackerHomePageTreeNode>()
						: new ArrayList<TrackerHomePageTreeNode>(parentBranchNode.getChildren());
				children.add(createTrackerNode(request, user, tracker, trackerStats, locale, contextPath, baseline));
				parentBranchNode.setChildren(children);
			}
		}
	}

	/**
	 * Both filters change the caller's list in place and also drop null entries.
	 */
	private void filterTrackers(final List<TrackerDto> trackers, final Baseline baseline) {
		if (null != baseline) {
			Iterables.removeIf(trackers, new Predicate<TrackerDto>() {
				@Override
				public boolean apply(@Nullable TrackerDto trackerDto) {
					return trackerDto == null || baseline.getNode(trackerDto.getId()) == null;
				}
			});
		}

		Iterables.removeIf(trackers, new Predicate<TrackerDto>() {
			@Override
			public boolean apply(TrackerDto input) {
				return input == null || !trackerManager.hasLicenseToTracker(input);
			}
		});
	}

	/**
	 * Returns the branch hierarchies keyed by tracker id and appends every branch to allBranches.
	 * When the user lacks the branch view right, the map is empty and allBranches is left
	 * untouched. Branches for all trackers are preloaded in one call before the per-tracker
	 * hierarchy lookups, and with a baseline each lookup receives the baseline id.
	 */
	private Map<Integer, List<BranchNode>> getBranchHierarchyPerTracker(UserDto user, ProjectDto project, Baseline baseline, final List<TrackerDto> trackers,
			List<TrackerDto> allBranches) throws AccessRightsException {
		final Map<Integer, List<BranchNode>> branchHierarchyperTracker = new HashMap<Integer, List<BranchNode>>();
		if (branchSupport.hasBranchViewRight(user, project)) {
			branchSupport.preloadTrackerBranches(user, PersistenceUtils.grabIds(trackers));
			for (TrackerDto tracker : trackers) {
				List<BranchNode> branchHierarchy = branchSupport.getBranchHierarchy(user, tracker, baseline == null ? null : baseline.getId());
				branchHierarchyperTracker.put(tracker.getId(), branchHierarchy);
				for (BranchNode node : BranchNode.flatten(branchHierarchy)) {
					allBranches.add(node.getBranch());
				}
			}
		}
		return branchHierarchyperTracker;
	}

}
