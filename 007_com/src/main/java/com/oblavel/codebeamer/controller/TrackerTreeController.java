/*
 * Serves the AJAX endpoints behind the tracker tree. It builds JSON node lists for a project's
 * trackers or for one tracker's subtree, and it applies edits made from the tree: moving items,
 * reordering and assigning releases, generating test cases, creating associations and references,
 * and copying to the clipboard. Tree requests load the user's tree preferences through
 * getTreeSettings and pass them to a TrackerTreeBuilder through configureTreeBuilder. The
 * resulting nodes are serialized with a fresh ObjectMapper into a JsonView. Request parameters
 * that are not bound by name go into the nested TrackerTreeCommand, which also registers its own
 * binding editors and supplies the tracker filter.
 */
package com.oblavel.codebeamer.controller;

import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.ajax.tree.JsTreeNode;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.ajax.tree.trackertree.ReleaseTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.trackertree.TrackerTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.trackertree.TreeParagraphFilter;
import com.oblavel.codebeamer.controller.support.CommaStringToIntegerListPropertyEditor;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.support.TreeControllerSupport;
import com.oblavel.codebeamer.controller.support.VersionControllerSupport;
import com.oblavel.codebeamer.controller.testmanagement.DefaultIssueTreeSelectionStrategy;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.IncompatibleTargetTrackerException;
import com.oblavel.codebeamer.manager.util.MoveToDescendantException;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.OrdinalComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerByTypeComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldMapping;
import com.oblavel.codebeamer.servlet.bugs.TrackerOutlineBuilder;
import com.oblavel.codebeamer.servlet.bugs.controller.docview.DocumentViewSupport;
import com.oblavel.codebeamer.servlet.bugs.docview.AverageRatingFilter.AverageRatingInterval;
import com.oblavel.codebeamer.servlet.bugs.docview.BranchItemStatusFilter;
import com.oblavel.codebeamer.servlet.bugs.docview.DocumentViewFilterForm;
import com.oblavel.codebeamer.servlet.bugs.docview.ReferenceFilterOption;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.support.WebBindingInitializer;
import org.springframework.web.context.request.WebRequest;

@Controller
public class TrackerTreeController {

	private static Logger logger = Logger.getLogger(TrackerTreeController.class);

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TreeControllerSupport treeControllerSupport;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private UserDao userDao;

	@Autowired
	private DefaultIssueTreeSelectionStrategy defaultIssueSelectionStrategy;

	@Autowired
	private VersionControllerSupport versionControllerSupport;

	@Autowired
	private DocumentViewSupport documentViewSupport;

	/**
	 * Lets a command object configure its own binding. When the bound target implements
	 * WebBindingInitializer, as TrackerTreeCommand does, the binder is handed to it so its
	 * property editors are registered before request values are bound. Other targets are bound
	 * with the default editors only.
	 */
	@InitBinder
	protected void initBinder(WebDataBinder binder, WebRequest request) {
		if (binder.getTarget() instanceof WebBindingInitializer) {
			((WebBindingInitializer) binder.getTarget()).initBinder(binder, request);
		}
	}

	/**
	 * Returns the child nodes of one node inside one tracker as JSON. The params condition sends
	 * requests carrying tracker_id here, while project-level requests without it go to
	 * getNodesForProject.
	 */
	@RequestMapping(value = "/trackers/ajax/tree.spr", method = GET, params = { "tracker_id" })
	public JsonView getNodesForTracker(HttpServletRequest request,
			@RequestParam("project_id") Integer projectId,
			@RequestParam("tracker_id") String trackerId,
			@RequestParam("nodeId") String nodeId,
			@RequestParam(value = "type", required = false) String type,
			@RequestParam(value = "markSuspected", required = false) Boolean markSuspected,
			@RequestParam(value = "excludedIssueId", required = false) Integer excludedIssueId,
			@RequestParam(value = "view_id", required = false) Integer viewId,
			@RequestParam(value = "buildSubtree", required = false) boolean buildSubtree,
			@RequestParam(value = "showRoot", required = false) boolean showRoot, final TrackerTreeCommand command)
			throws JsonGenerationException, JsonMappingException, IOException {

		final UserDto user = ControllerUtils.getCurrentUser(request);

		final Map<Integer, String> userSettings = getTreeSettings(user);

		// A blank nodeId is treated like a missing one. For example, "  " trims to null and then
		// falls into the root case below.
		if (nodeId != null) {
			nodeId = StringUtils.trimToNull(nodeId);
		}

		// With no node to expand, the tracker itself becomes the node, so the builder returns the
		// tracker's top level. For example, trackerId "12" with nodeId "" gives nodeId "12" and
		// type "tracker".
		if (nodeId == null) {
			nodeId = trackerId;
			type = "tracker";
		}

		List<TreeNode> nodes = new ArrayList<TreeNode>();

		// Unknown or unreadable trackers leave nodes empty, so the response is the JSON array "[]"
		// and not an error.
		final TrackerDto tracker = trackerManager.findById(user, Integer.valueOf(trackerId));
		if (tracker != null) {
			// Release trackers are rendered by ReleaseTreeBuilder against the tracker named in
			// releasesFor. Every other tracker goes through TrackerTreeBuilder.
			if (TrackerTypeDto.RELEASE.isInstance(tracker)) {

				// releasesFor is read straight from the request. If it is missing, no nodes are
				// built.
				TrackerDto releasesFor = null;
				if (request.getParameter("releasesFor") != null) {
					releasesFor = trackerManager.findById(user, Integer.valueOf(request.getParameter("releasesFor")));
				}

				if (releasesFor != null) {
					// The release tree is built for the releasesFor tracker's id. The id of the
					// release tracker itself is used only for the type check above.
					nodes = new ReleaseTreeBuilder(projectId, request.getContextPath(), versionControllerSupport, releasesFor, request).getSubNodesForRequirementTracker(releasesFor.getId());
				}

			} else {
				TrackerTreeBuilder builder = new TrackerTreeBuilder(projectId, request.getContextPath(), request);
				// Settings must be applied before the branch filter and the node-specific options
				// below, because getSubNodes reads all of them when it runs.
				configureTreeBuilder(request, builder, markSuspected, userSettings, command);

				if (tracker != null && tracker.isBranch()) {
					// Branch trackers get an extra paragraph filter that the builder applies to
					// the outline before building nodes. The filter runs only for branches because
					// filterByBranchItemStatus compares items against the branch tracker.
					builder.addTreeParagraphFilter(new TreeParagraphFilter() {

						@Override
						public Map<ReleaseId, TrackerItemDto> apply(Map<ReleaseId, TrackerItemDto> paragraphs) throws JsonParseException, JsonMappingException, IOException {
							Map<ReleaseId, TrackerItemDto> result = paragraphs;

							// The two filters run in sequence. The rating filter receives the
							// output of the branch status filter, so an item must pass both. When
							// neither filter list is set, the paragraphs are returned unchanged.
							if (CollectionUtils.isNotEmpty(command.getBranchStatusFilters())) {
								result = documentViewSupport.filterByBranchItemStatus(request, paragraphs, tracker, command.getBranchStatusFilters());
							}

							if (CollectionUtils.isNotEmpty(command.getRatingFilters())) {
								// filterByAverageRating takes a DocumentViewFilterForm, so a
								// temporary form carrying only the rating filters is built from
								// the command.
								DocumentViewFilterForm filterForm = new DocumentViewFilterForm();
								filterForm.setRatingFilters(command.getRatingFilters());
								result = documentViewSupport.filterByAverageRating(request, result, filterForm);
							}
							return result;
						}
					});
				}
				builder.setViewId(viewId);

				// In subtree mode the requested node is pinned. For a numeric nodeId such as
				// "345", the builder receives 345 as the pinned item id.
				if (buildSubtree && nodeId != null) {
					builder.setPinnedItemId(Common.tryToCreateInteger(nodeId));
				}
				builder.setBuildSubtree(buildSubtree);
				builder.setExcludedIds(Collections.singletonList(excludedIssueId));
				nodes = builder.getSubNodes(nodeId, type);
			}
		}

		ObjectMapper jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(nodes);

		return new JsonView(json);
	}

	/**
	 * Binding target for the optional tree request parameters. It holds the filter options read by
	 * both tree endpoints and turns the two excluded-type parameters into Integer arrays through
	 * its own editors.
	 */
	public static class TrackerTreeCommand implements WebBindingInitializer {

		private boolean listViews;
		private boolean onlyTopLevel;
		private Boolean markSuspected;
		private Integer[] trackerTypesExcluded;
		private Integer[] artifactTypesExcluded;
		/**
		 * Query text that configureTreeBuilder passes through documentViewSupport.sliceCbQL before
		 * the builder receives it.
		 */
		private String cbQL;
		/**
		 * Read only for branch trackers, by the paragraph filter in getNodesForTracker.
		 */
		private List<AverageRatingInterval> ratingFilters;
		private ReferenceFilterOption referenceFilter;
		/**
		 * Read only for branch trackers, where it is applied before the rating filter.
		 */
		private List<BranchItemStatusFilter> branchStatusFilters;

		public boolean isListViews() {
			return listViews;
		}

		/**
		 * Returns this, so the setters with a boolean flag can be chained.
		 */
		public TrackerTreeCommand setListViews(final boolean listViews) {
			this.listViews = listViews;
			return this;
		}

		public boolean isOnlyTopLevel() {
			return onlyTopLevel;
		}

		public TrackerTreeCommand setOnlyTopLevel(final boolean onlyTopLevel) {
			this.onlyTopLevel = onlyTopLevel;
			return this;
		}

		public Boolean isMarkSuspected() {
			return markSuspected;
		}

		public TrackerTreeCommand setMarkSuspected(Boolean markSuspected) {
			this.markSuspected = markSuspected;
			return this;
		}

		public Integer[] getTrackerTypesExcluded() {
			return trackerTypesExcluded;
		}

		public void setTrackerTypesExcluded(final Integer[] trackerTypesExcluded) {
			this.trackerTypesExcluded = trackerTypesExcluded;
		}

		public Integer[] getArtifactTypesExcluded() {
			return artifactTypesExcluded;
		}

		public void setArtifactTypesExcluded(final Integer[] artifactTypesExcluded) {
			this.artifactTypesExcluded = artifactTypesExcluded;
		}

		/**
		 * Registers the comma-string editor for the two excluded-type arrays on this command class
		 * only, so other parameters are bound as usual.
		 */
		@Override
		public void initBinder(final WebDataBinder binder) {
			binder.registerCustomEditor(this.getClass(), "trackerTypesExcluded", new CommaStringToIntegerListPropertyEditor());
			binder.registerCustomEditor(this.getClass(), "artifactTypesExcluded", new CommaStringToIntegerListPropertyEditor());
		}

		/**
		 * Builds a predicate used by getNodesForProject with Collections2.filter. Excluded arrays
		 * are read at each call of apply, so values bound later are still taken into account.
		 */
		public Predicate<TrackerDto> getTrackerFilter() {
			final Predicate<TrackerDto> filter = new Predicate<TrackerDto>() {

				@Override
				public boolean apply(final TrackerDto input) {
					// Trackers without a type id are always dropped, so both exclusion checks
					// below can assume a type is present.
					if (input == null || input.getTypeId() == null) {
						return false;
					}
					// Forum post trackers are always hidden, whatever the exclusion parameters
					// say.
					if (input.isA(TrackerTypeDto.FORUM_POST)) {
						// skip forum post trackers
						return false;
					}
					// skip excluded tracker types
					if (input.getType() != null && contains(getTrackerTypesExcluded(), input.getType().getId())) {
						return false;
					}
					// skip excluded artifact types
					if (contains(getArtifactTypesExcluded(), input.getTypeId())) {
						return false;
					}
					return true;
				}

				/**
				 * Helper function to determine whether array of integers contains a value for an int,
				 * accounting for null possibilities.
				 */
				private boolean contains(final Integer[] ids, final Integer id) {
					if (ids == null || id == null) {
						return false;
					}
					return Lists.newArrayList(ids).contains(id);
				}
			};
			return filter;
		}

		@Override
		public String toString() {
			// Builds the string reflectively, so fields added later show up without changes here.
			return ReflectionToStringBuilder.toString(this);
		}

		public String getCbQL() {
			return cbQL;
		}

		public void setCbQL(String cbQL) {
			this.cbQL = cbQL;
		}

		public List<AverageRatingInterval> getRatingFilters() {
			return ratingFilters;
		}

		public void setRatingFilters(List<AverageRatingInterval> ratingFilters) {
			this.ratingFilters = ratingFilters;
		}

		public ReferenceFilterOption getReferenceFilter() {
			return referenceFilter;
		}

		public void setReferenceFilter(ReferenceFilterOption referenceFilter) {
			this.referenceFilter = referenceFilter;
		}

		public List<BranchItemStatusFilter> getBranchStatusFilters() {
			return branchStatusFilters;
		}

		public void setBranchStatusFilters(List<BranchItemStatusFilter> branchStatusFilters) {
			this.branchStatusFilters = branchStatusFilters;
		}
	}

	/**
	 * Returns all top-level tracker nodes of a project as JSON. This mapping serves requests
	 * without tracker_id, because tracker-specific requests match the narrower mapping above.
	 */
	@RequestMapping(value = "/trackers/ajax/tree.spr", method = GET)
	public JsonView getNodesForProject(final HttpServletRequest request,
			@RequestParam("project_id") final Integer projectId, final TrackerTreeCommand command)
			throws JsonGenerationException, JsonMappingException, IOException {

		final TrackerTreeBuilder builder = new TrackerTreeBuilder(projectId, request.getContextPath(), request);

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final Map<Integer, String> userSettings = getTreeSettings(user);

		// The markSuspected value bound on the command overrides the user's suspected-link
		// preference when it is present.
		configureTreeBuilder(request, builder, command.isMarkSuspected(), userSettings, command);

		builder.setOnlyTopLevel(command.isOnlyTopLevel());
		builder.setListViews(command.isListViews());

		List<TreeNode> nodes = new ArrayList<TreeNode>();
		List<TreeNode> categoryTrackerNodes = new ArrayList<TreeNode>();
		List<TreeNode> issueTrackerNodes = new ArrayList<TreeNode>();

		// An unknown or unreadable project yields an empty JSON array.
		final ProjectDto project = projectManager.findById(user, projectId);
		if (project != null) {
			List<TrackerDto> trackers = trackerManager.findByProject(user, project);

			// filter trackers according to the criteria
			trackers = Lists.newArrayList(Collections2.filter(trackers, command.getTrackerFilter()));

			// Sorting by tracker type runs after filtering, so the node order in the response
			// follows the type order.
			Collections.sort(trackers, new TrackerByTypeComparator());

			//add trackers to the tree
			for (TrackerDto tracker : trackers) {
				// Each tracker is expanded as its own root node through the same call used for a
				// tracker without nodeId. A null result for a tracker is skipped.
				List<TreeNode> nodesForTracker = builder.getSubNodes(tracker.getId().toString(), "tracker");
				if (nodesForTracker != null) {
					// Without list views the nodes form one flat list. With list views they are
					// split by whether the tracker is a category, and they are wrapped in two
					// group nodes afterwards.
					if (!command.isListViews()) {
						nodes.addAll(nodesForTracker);
					} else if (tracker.isCategory()) {
						categoryTrackerNodes.addAll(nodesForTracker);
					} else {
						issueTrackerNodes.addAll(nodesForTracker);
					}
				}
			}

			if (command.isListViews()) {
				createTrackerGroupNodes(request, nodes, categoryTrackerNodes, issueTrackerNodes);
			}

		}
		ObjectMapper jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(nodes);
		return new JsonView(json);
	}

	/**
	 * Applies the user settings and then the command's query. This overload serves the tree
	 * endpoints, while getNodeForNewItem uses the shorter one and sets no query.
	 */
	private void configureTreeBuilder(final HttpServletRequest request, final TrackerTreeBuilder builder, final Boolean markSuspected,
			final Map<Integer, String> userSettings, final TrackerTreeCommand command) {

		configureTreeBuilder(builder, markSuspected, userSettings);
		builder.setCbQL(documentViewSupport.sliceCbQL(command.getCbQL()));
	}

	/**
	 * Copies each stored preference onto the builder. Every builder configured here runs in ReqIF
	 * mode.
	 */
	private void configureTreeBuilder(final TrackerTreeBuilder builder, final Boolean markSuspected, final Map<Integer, String> userSettings) {

		builder.setShowIssueIds(treeControllerSupport.getShowIssueIds(userSettings));
		builder.setShowParagraphIds(treeControllerSupport.getShowParagraphId(userSettings));
		builder.setMarkSuspectedLinks(treeControllerSupport.getMarkSuspectedLinks(userSettings));
		builder.setMarkUnresolvedDependencies(treeControllerSupport.getMarkUnresolvedDependencies(userSettings));
		builder.setOnlyOpen(treeControllerSupport.getShowOnlyOpen(userSettings));
		builder.setReqifMode(true);

		builder.setShowSubitemCounts(treeControllerSupport.getShowCounts(userSettings));

		// explicitly overrule markSuspected setting
		if (markSuspected != null) {
			builder.setMarkSuspectedLinks(markSuspected);
		}
	}

	/**
	 * Wraps the tracker nodes into two group nodes with fixed ids "issueRoot" and "categoryRoot".
	 * The issue group is added before the category group, so it appears first in the tree. A group
	 * is still created when its list is empty.
	 */
	private void createTrackerGroupNodes(final HttpServletRequest request, List<TreeNode> nodes, List<TreeNode> categoryTrackerNodes, List<TreeNode> issueTrackerNodes) {
		final SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);

		JsTreeNode categoryRootNode = new JsTreeNode("categoryRoot", resolver.getMessage("cmdb.categories.label"));
		categoryRootNode.setChildren(categoryTrackerNodes);
		categoryRootNode.setTypeName("group");

		JsTreeNode issueRootNode = new JsTreeNode("issueRoot", resolver.getMessage("Trackers"));
		issueRootNode.setChildren(issueTrackerNodes);
		issueRootNode.setTypeName("group");

		nodes.add(issueRootNode);
		nodes.add(categoryRootNode);
	}

	/**
	 * Loads all tree preferences in one DAO call. The returned map is keyed by the UserSetting ids
	 * listed here, and TreeControllerSupport reads the values from it.
	 */
	private Map<Integer, String> getTreeSettings(final UserDto user) {
		final Map<Integer, String> userSettings = userDao.getUserPreferences(user.getId(), Arrays.asList(
				UserSetting.MARK_SUSPECTED_LINKS.getId(),
				UserSetting.MARK_UNRESOLVED_DEPENDENCIES.getId(),
				UserSetting.SHOW_PARAGRAPH_PREFERENCE.getId(),
				UserSetting.SHOW_IDS_PREFERENCE.getId(),
				UserSetting.MAXIMUM_ISSUE_COUNT.getId(),
				UserSetting.SHOW_ONLY_OPEN.getId(),
				UserSetting.SHOW_COUNTS.getId()));
		return userSettings;
	}

	/**
	 * Returns one item's tree data as a JSON object, built by
	 * TreeControllerSupport.getMapForTrackerItem.
	 */
	@RequestMapping(value = "/trackers/ajax/getTrackerItem.spr", method = GET)
	public JsonView getTrackerItem(final HttpServletRequest request,
			@RequestParam("trackerItemId") Integer trackerItemId,
			Model model) throws JsonGenerationException, JsonMappingException, IOException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto dto = trackerItemDao.findById(user, trackerItemId);
		ObjectMapper jsonMapper = new ObjectMapper();

		String json = jsonMapper.writeValueAsString(treeControllerSupport.getMapForTrackerItem(request, dto));
		return new JsonView(json);
	}

	/**
	 * Builds the single tree node for a newly created item, so the client can insert it without
	 * reloading the tree. The node's position comes from the item's paragraph id in the tracker
	 * outline.
	 */
	@RequestMapping(value = "/trackers/ajax/getNodeForNewItem.spr", method = GET)
	public JsonView getNodeForNewItem(HttpServletRequest request, @RequestParam("trackerItemId") Integer trackerItemId,
			Model model) throws JsonGenerationException, JsonMappingException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemDto dto = trackerItemDao.findById(user, trackerItemId);
		ObjectMapper jsonMapper = new ObjectMapper();

		TrackerTreeBuilder builder = new TrackerTreeBuilder(dto.getId(), request.getContextPath(), request);
		Map<Integer, String> userSettings = getTreeSettings(user);
		// Suspected-link marking is forced off here, whatever the user's preference.
		configureTreeBuilder(builder, Boolean.FALSE, userSettings);

		ReleaseId paragraphId = getParagraphIdForItem(request, dto);
		JsTreeNode node = builder.getNodeForNewItem(dto, paragraphId);
		String json = jsonMapper.writeValueAsString(node);
		return new JsonView(json);
	}

	/**
	 * Lists a tracker's items as JSON maps, keeping only items the current user may read.
	 */
	@RequestMapping(value = "/trackers/ajax/getTrackerItemsForTracker.spr", method = GET)
	public JsonView getTrackerItemsForTracker(HttpServletRequest request, @RequestParam("trackerId") Integer trackerId,
			Model model) throws JsonGenerationException, JsonMappingException, IOException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		// This DAO lookup takes no user, so the ids are passed back through the manager with the
		// user below. Only the ids the manager returns are kept.
		List<TrackerItemDto> trackerItems = trackerItemDao.findByTracker(trackerId);
		List<Map<String, String>> maps = new ArrayList<Map<String, String>>();
		if (CollectionUtils.isNotEmpty(trackerItems)) {
			List<Integer> itemIds = new ArrayList<Integer>();
			for (TrackerItemDto item : trackerItems) {
				itemIds.add(item.getId());
			}
			Set<Integer> readableIds = new HashSet<Integer>();
			List<TrackerItemDto> readableItems = trackerItemManager.findById(user, itemIds);
			if (readableItems != null) {
				for (TrackerItemDto readable : readableItems) {
					if (readable != null) {
						readableIds.add(readable.getId());
					}
				}
			}
			// Iterating the original list keeps the DAO order. The set is used only for membership
			// checks, so the order in which the manager returns readable items does not matter.
			for (TrackerItemDto item : trackerItems) {
				if (readableIds.contains(item.getId())) {
					maps.add(treeControllerSupport.getMapForTrackerItem(request, item));
				}
			}
		}

		ObjectMapper jsonMapper = new ObjectMapper();

		String json = jsonMapper.writeValueAsString(maps);
		return new JsonView(json);
	}

	/**
	 * Moves the given items next to or under an anchor item, possibly into another tracker.
	 * Returns JSON with the ids of issues affected by the move and the ids skipped because they
	 * were locked.
	 */
	@RequestMapping(value = "/trackers/ajax/moveTrackerItem.spr", method = POST)
	public JsonView moveTrackerItem(HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam("trackerItemIds") Integer[] trackerItemIds,
			@RequestParam(value = "newParentId", required = false) Integer newParentId,
			@RequestParam("position") String position,
			@RequestParam(value = "referenceNodeId", required = false) Integer referenceNodeId)
			throws AccessRightsException, IllegalArgumentException, IncompatibleTargetTrackerException, MoveToDescendantException, TimeoutException, ChangeVetoedException,
			JsonProcessingException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);

		final TrackerDto tracker = cache.getTracker(trackerId);
		if (tracker == null) {
			throw new IllegalArgumentException("Invalid tracker id <" + trackerId + ">");
		}

		TrackerItemDto anchor = null;
		// A reference node takes precedence over newParentId. Only positive ids count, so 0 or a
		// negative value means no anchor, and the items move at the tracker's top level.
		if ((referenceNodeId != null && referenceNodeId > 0)) {
			anchor = cache.getTrackerItem(referenceNodeId);
			if (anchor == null) {
				throw new IllegalArgumentException("Invalid referenceNodeId <" + referenceNodeId + ">");
			}
		} else if (newParentId != null && newParentId > 0) {
			anchor = cache.getTrackerItem(newParentId);
			if (anchor == null) {
				throw new IllegalArgumentException("Invalid new parent id <" + newParentId + ">");
			}
		}
		// Client positions are turned into Position names. "last" and "first" both become Child,
		// and anything else is capitalized, for example "before" becomes "Before" and "after"
		// becomes "After".
		if ("last".equals(position)) {
			position = Position.Child.name();
		} else if ("first".equals(position)) {
			position = Position.Child.name();
		} else { // "before" and "after" must be capitalized
			position = StringUtils.capitalize(position);
		}

		// The destination is not a stored item. It is a descriptor for the move: the id is the
		// anchor, the name carries the position, and the tracker is the target. The branch-item
		// flag is set on every destination.
		final TrackerItemDto destination = new TrackerItemDto(anchor != null ? anchor.getId() : null);
		TrackerDto targetTracker = tracker;
		if (anchor != null) {
			// An anchor inside a branch moves the items into the branch tracker. Otherwise the
			// items go to the anchor's own tracker.
			targetTracker = anchor.isBranchItem() ? EntityCache.getInstance(user).getTracker(anchor.getBranch().getId()) : anchor.getTracker();
		}
		destination.setTracker(targetTracker);
		destination.setName(position);
		destination.setBranchItem(true);

		// collect parent items before update
		List<TrackerItemDto> itemsBeforeUpdate = trackerItemManager.findById(user, Arrays.asList(trackerItemIds));
		List<TrackerItemDto> parentsBeforeUpdate = new ArrayList<TrackerItemDto>();
		for (TrackerItemDto item: itemsBeforeUpdate) {
			if (item.getParent() != null) {
				parentsBeforeUpdate.add(item.getParentItem());
			}
		}

		// default field mapping from the origin tracker to the destination tracker
		TrackerItemFieldMapping fieldMapping = TrackerItemFieldHandler.getInstance(cache).getDefaultFieldMapping(tracker.getId(), destination.getTracker().getId());

		List<Integer> idsToMove = new ArrayList<Integer>(Arrays.asList(trackerItemIds));
		if (destination.getId() != null) {
			// Removes the anchor itself from the list, so an item is never moved relative to
			// itself. The boxed Integer selects List.remove(Object), not removal by index.
			idsToMove.remove(destination.getId());
		}

		// locked items are not moved
		Set<Integer> lockedItemIds = new HashSet<>();
		// Each item that has a locker is dropped from the move and reported back. For example, ids
		// {4, 5} with 5 locked move only 4, and lockedItems holds 5.
		for (Integer id : trackerItemIds) {
			if (trackerItemManager.getLocker(user, id) != null) {
				idsToMove.remove(id);
				lockedItemIds.add(id);
			}
		}

		trackerItemManager.move(request, user, idsToMove, destination, fieldMapping.getMapping());

		//the items were modified in the move method -> they need to be reloaded
		List<TrackerItemDto> items = trackerItemManager.findById(user, idsToMove);
		// The anchor and the old parents are added only when at least one moved item was reloaded.
		// When nothing moved, the affected set is computed from the empty reload result.
		if (CollectionUtils.isNotEmpty(items)) {
			if (anchor != null) {
				items.add(anchor);
			}
			items.addAll(parentsBeforeUpdate);
		}

		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		Set<TrackerItemDto> affectedIssues = documentViewSupport.findAffectedIssuesByAnyFields(items, resolver);

		List<Integer> affectedIssueIds = PersistenceUtils.grabIds(affectedIssues);

		Map<String, Object> result = new HashMap<>();
		result.put("affectedIssues", affectedIssueIds);
		result.put("lockedItems", lockedItemIds);

		return new JsonView(new ObjectMapper().writeValueAsString(result));

	}

	/**
	 * Reorders issues inside one release of the releasesFor tracker. The new order is stored only
	 * when the reference item is still in the list after the moved issues are taken out.
	 */
	@RequestMapping(value = "/trackers/ajax/moveWithinRelease.spr", method = POST)
	public JsonView moveIssueWithinRelease(HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam("release") Integer releaseId,
			@RequestParam("trackerItemIds") Integer[] trackerItemIds,
			@RequestParam("position") String position,
			@RequestParam(value = "referenceNodeId", required = false) Integer referenceNodeId,
			Model model) {

		UserDto user = ControllerUtils.getCurrentUser(request);

		TrackerDto releasesFor = null;
		if (request.getParameter("releasesFor") != null) {
			releasesFor = trackerManager.findById(user, Integer.valueOf(request.getParameter("releasesFor")));
		}
		if (releasesFor != null) {
			TrackerItemDto release = trackerItemManager.findById(user, releaseId);
			List<TrackerItemDto> issuesInRelease = versionControllerSupport.getIssuesByReleaseOrdered(user, release);
			//keep the ordering of other issues than the ones in trackerItemIds and
			//just "change" the ordering in the list so that we send it back.
			List<TrackerItemDto> newIssueOrder = new ArrayList<TrackerItemDto>(issuesInRelease);
			// Duplicate ids are collapsed before lookup, so the same issue is never inserted
			// twice.
			Set<Integer> unique = new HashSet<Integer>(Arrays.asList(trackerItemIds));
			List<TrackerItemDto> toMove = trackerItemManager.findById(user, unique);
			newIssueOrder.removeAll(toMove);

			TrackerItemDto reference = trackerItemManager.findById(user, referenceNodeId);
			// The reference is looked up after the moved issues are removed. If the reference
			// itself was among them, indexOf returns -1 and the order is left as it is.
			int index = newIssueOrder.indexOf(reference);
			//the order is only changed if the reference item is among the remaining issues
			if (index != -1) {
				// Only the lowercase "before" inserts ahead of the reference. Any other value
				// inserts after it. For example, [A, B, C, D] moving B after D becomes [A, C, D],
				// then D is at index 2, and B is inserted at 3, giving [A, C, D, B].
				if (Position.Before.toString().toLowerCase().equals(position)) {
					newIssueOrder.addAll(index, toMove);
				} else {
					newIssueOrder.addAll(index + 1, toMove);
				}
				versionControllerSupport.updateIssueOrderInRelease(user, release, issuesInRelease, newIssueOrder);
			}
		}
		return TrackerTreeControllerUtils.defaultJsonView();
	}

	/**
	 * Assigns the selected items to a target release. User stories also get their place in the
	 * release ordering. Any exception is reported as HTTP 500 with its message as the body.
	 */
	@RequestMapping(value = "/trackers/ajax/addToVersion.spr", method = POST)
	public JsonView addToVersion(final HttpServletRequest request, final HttpServletResponse response,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam("trackerItemIds") Integer[] trackerItemIds,
			@RequestParam("targetVersionId") Integer targetVersionId,
			@RequestParam(value = "oldRelease", required = false) Integer oldReleaseId,
			@RequestParam(value = "keepInOriginalRelease", defaultValue = "false") final boolean keepInOriginalRelease)
			throws IllegalArgumentException {

		final UserDto user = ControllerUtils.getCurrentUser(request);

		final TrackerDto tracker = trackerManager.findById(user, trackerId);
		final TrackerItemDto version = trackerItemManager.findById(user, targetVersionId);
		if (version != null) {
			try {
				// Selection is expanded to the issues in the tree under the given ids. Grouping
				// items are then removed, so only real issues get their version field changed.
				List<TrackerItemDto> allDescendants = defaultIssueSelectionStrategy.collectSelectedIssuesInTree(user, trackerItemIds, false);

				//make sure that we don't update grouping items
				Iterators.removeIf(allDescendants.iterator(), new Predicate<TrackerItemDto>() {
					@Override
					public boolean apply(final TrackerItemDto issue) {
						return issue.isGroupingItem();
					}
				});

				final List<TrackerItemDto> newVersions = Collections.singletonList(version);


				// User-story trackers update the selected issues directly and append them to the
				// end of the target release's ordering. Other trackers go through changeVersions
				// over the expanded descendants.
				if (tracker.isUserStory()) {

					TrackerItemDto oldRelease = null;
					if (oldReleaseId != null) {
						oldRelease = trackerItemManager.findById(user, oldReleaseId);
					}

					//newUserStories == new order of the user stories
					List<TrackerItemDto> issuesByVersion = versionControllerSupport.getIssuesByReleaseOrdered(user, version);
					List<TrackerItemDto> newUserStories = new ArrayList<TrackerItemDto>();

					newUserStories.addAll(issuesByVersion);
					List<TrackerItemDto> toRemove = new ArrayList<TrackerItemDto>();
					List<TrackerItemDto> issues = trackerItemManager.findById(user, Arrays.asList(trackerItemIds));
					for (TrackerItemDto issue : issues) {
						//remember the issue for the order of the old release
						toRemove.add(issue);
						//append the issue to the new order of the target release
						newUserStories.add(issue);

						// The issue is cloned before its versions change, so the cached instance
						// that toRemove and newUserStories hold is not altered.
						issue = issue.clone();
						List<TrackerItemDto> currentVersions = issue.getVersions() == null ? new ArrayList<TrackerItemDto>() : (List<TrackerItemDto>) issue.getVersions();
						// With keepInOriginalRelease the target is added to the existing versions.
						// Otherwise it replaces them, for example versions [R1] with target R2
						// become [R1, R2] or [R2].
						if (keepInOriginalRelease) {
							currentVersions.addAll(newVersions);
							issue.setVersions(currentVersions);
						} else {
							issue.setVersions(newVersions);
						}

						trackerItemManager.update(user, issue, new ActionData(request));
					}

					versionControllerSupport.updateIssueOrderInRelease(user, version, issuesByVersion, newUserStories);

					if (oldRelease != null) {
						// The old release is reloaded after the updates, so its ordering reflects
						// the changed version fields.
						oldRelease = trackerItemManager.findById(user, oldRelease.getId());
						List<TrackerItemDto> oldOrder = versionControllerSupport.getIssuesByReleaseOrdered(user, oldRelease);

						List<TrackerItemDto> newOrder = new ArrayList<TrackerItemDto>(oldOrder);

						if (keepInOriginalRelease) {
							newOrder.removeAll(toRemove);
						}

						versionControllerSupport.updateIssueOrderInRelease(user, oldRelease, oldOrder, newOrder);

					}
				} else {
					changeVersions(request, user, allDescendants, new Function<List<TrackerItemDto>, List<TrackerItemDto>>() {

						@Override
						public List<TrackerItemDto> apply(final List<TrackerItemDto> originalVersions) {
							if (keepInOriginalRelease) {
								List<TrackerItemDto> versions = originalVersions == null ? new ArrayList<TrackerItemDto>() : new ArrayList<TrackerItemDto>(originalVersions);
								versions.addAll(newVersions);
								return versions;
							} else {
								return newVersions;
							}
						}
					});
				}
			} catch (Exception e) {
				// The error message is written straight into the response, and null is returned so
				// the default JSON view is not rendered after it. If writing fails, the error is
				// only logged and the default view is returned.
				try {
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					response.getWriter().write(e.getMessage());
					return null;
				} catch (IOException ioex) {
					logger.warn("couldn't send error", ioex);
				}

			}
		}
		return TrackerTreeControllerUtils.defaultJsonView();
	}

	/**
	 * @param versionChange takes the list of versions connected to the input issue and tells us what to set them to
	 */
	protected void changeVersions(final HttpServletRequest request, final UserDto user, final List<TrackerItemDto> issues,
			final Function<List<TrackerItemDto>, List<TrackerItemDto>> versionChange) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
		final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

		for (TrackerItemDto issue : issues) {
			final boolean FIX = true;

			// Works on a copy made with the copy constructor, so the caller's list elements are
			// not changed by setValue.
			issue = new TrackerItemDto(issue);
			final TrackerLayoutDto layout = fieldHandler.getItemLayout(issue);
			final TrackerLayoutLabelDto field = layout.getField(TrackerItemFieldHandler.VERSION_LABEL_ID);
			if (field != null) {

				@SuppressWarnings("unchecked")
				List<TrackerItemDto> versions = (List<TrackerItemDto>) field.getValue(issue);
				List<TrackerItemDto> modifiedVersions = versionChange.apply(versions);

				try {
					// A ParseException is only logged, and the issue is still saved, with whatever
					// value the field holds at that point.
					field.setValue(issue, modifiedVersions);
				} catch (ParseException e) {
					logger.warn(e);
				}

				trackerItemManager.update(user, issue, new ActionData(request));
			}
		}
	}

	/**
	 * Removes one issue from one release. For user-story releases, the issue is first taken out of
	 * the release's stored ordering.
	 */
	@RequestMapping(value = "/trackers/ajax/removeFromVersion.spr", method = POST)
	public JsonView removeFromVersion(HttpServletRequest request,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam("issue_id") Integer trackerItemId,
			@RequestParam("targetVersionId") final Integer targetVersionId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto version = trackerItemManager.findById(user, targetVersionId);
		if (version != null) {

			TrackerItemDto issue = trackerItemManager.findById(user, trackerItemId);

			TrackerDto releasesFor = null;
			if (request.getParameter("releasesFor") != null) {
				releasesFor = trackerManager.findById(user, Integer.valueOf(request.getParameter("releasesFor")));
			}
			if (releasesFor != null && releasesFor.isUserStory()) {
				List<TrackerItemDto> oldOrder = versionControllerSupport.getIssuesByReleaseOrdered(user, version);
				List<TrackerItemDto> newOrder = new ArrayList<TrackerItemDto>(oldOrder);
				newOrder.remove(issue);

				versionControllerSupport.updateIssueOrderInRelease(user, version, oldOrder, newOrder);
			}

			// The version field is rewritten without the target release. A null field stays null,
			// and for example [R1, R2] without R2 becomes [R1].
			changeVersions(request, user, Arrays.asList(issue), new Function<List<TrackerItemDto>, List<TrackerItemDto>>() {

				@Override
				public List<TrackerItemDto> apply(final List<TrackerItemDto> originalVersions) {
					if (originalVersions == null) {
						return null;
					} else {
						List<TrackerItemDto> modified = new ArrayList<TrackerItemDto>(originalVersions);
						modified.remove(version);

						return modified;
					}
				}
			});
		}
		return TrackerTreeControllerUtils.defaultJsonView();
	}

	/**
	 * Creates test cases in the given test plan tracker for requirement-like or user-story items.
	 * Folders, or all items when recursive is set, get a whole tree of test cases that mirrors
	 * their children.
	 */
	@RequestMapping(value = "/trackers/ajax/generateTestCase.spr", method = POST)
	public JsonView generateTestCasesForRequirements(HttpServletRequest request,
			@RequestParam("issue_id") Integer[] issueIds,
			@RequestParam("tracker_id") Integer trackerId,
			@RequestParam(value = "recursive", required = false) boolean recursive) {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final SimpleMessageResolver messageResolver = SimpleMessageResolver.getInstance(request);
		final List<TrackerItemDto> requirements = trackerItemManager.findById(user, Arrays.asList(issueIds));

		if (requirements != null && !requirements.isEmpty()) {
			final TrackerDto testPlanTracker = trackerManager.findById(user, trackerId);

			if (testPlanTracker != null) {
				for (TrackerItemDto requirement : requirements) {
					// Items from other tracker kinds are silently skipped.
					if (requirement.getTracker().isRequirementLike() || requirement.getTracker().isUserStory()) {
						try {
							if (requirement.isFolder() || recursive) {
								generateTestCaseStructure(messageResolver, user, requirement, null, testPlanTracker);
							} else {
								generateTestCaseForRequirement(messageResolver, user, requirement, null, testPlanTracker);
							}
						} catch (Exception e) {
							logger.warn("couldn't create new test case for requirement <" + requirement + "> in tracker <" + testPlanTracker + ">", e);
						}
					}
				}
			}
		}

		return TrackerTreeControllerUtils.defaultJsonView();
	}

	/**
	 * Builds test cases depth-first. Children are sorted by ordinal and each gets a test case
	 * under the one created for its parent. For example, folder R with children A and B yields
	 * T(R), then T(A) and T(B) both under T(R).
	 */
	private void generateTestCaseStructure(final SimpleMessageResolver messageResolver, final UserDto user, final TrackerItemDto root, final TrackerItemDto parentTestCase,
			final TrackerDto testPlanTracker) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {

		if (root == null) {
			return;
		}

		final TrackerItemDto testCase = generateTestCaseForRequirement(messageResolver, user, root, parentTestCase, testPlanTracker);
		final List<TrackerItemDto> children = trackerItemDao.findSubItems(user, root);
		sortByOrdinal(children);
		for (TrackerItemDto child : children) {
			generateTestCaseStructure(messageResolver, user, child, testCase, testPlanTracker);
		}
	}

	/**
	 * Unlinks the requirement from each given test case by removing it from the test case's
	 * subjects. Test cases without subjects are left untouched.
	 */
	@RequestMapping(value = "/trackers/ajax/removeTestCase.spr", method = POST)
	public JsonView removeTestCaseFromRequirement(HttpServletRequest request,
			@RequestParam("requirementId") Integer requirementId,
			@RequestParam("testCaseIds") List<Integer> testCaseIds,
			@RequestParam("tracker_id") Integer trackerId)
			throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerItemDto requirement = trackerItemManager.findById(user, requirementId);

		final List<TrackerItemDto> testCases = trackerItemManager.findById(user, testCaseIds);
		if (requirement != null && CollectionUtils.isNotEmpty(testCases)) {
			for (TrackerItemDto testCase : testCases) {
				final List<? extends NamedDto> subjects = testCase.getSubjects();
				if (subjects != null) {
					final ArrayList<NamedDto> newSubjects = new ArrayList<NamedDto>(subjects);
					newSubjects.remove(requirement);
					// Cloned before setSubjects, so the instance returned by the manager is not
					// modified.
					testCase = testCase.clone();
					testCase.setSubjects(newSubjects);
					trackerItemManager.update(user, testCase, new ActionData((request)));
				}
			}
		}
		return TrackerTreeControllerUtils.defaultJsonView();

	}

	@RequestMapping(value = "/trackers/ajax/createAssociation.spr", method = POST)
	@ResponseView
	public Map<String, Object> createAssociation(HttpServletRequest request, @RequestParam("trackerItemId") Integer trackerItemId, @RequestParam("referringId") Integer referringId,
			@RequestParam(value = "typeId", defaultValue = "1") Integer associationTypeId) throws AccessRightsException {
		// Single-item form of createAssociations, with referringId wrapped in a one-element array.
		return createAssociations(request, trackerItemId, new Integer[] { referringId }, associationTypeId);
	}

	/**
	 * Creates associations of the given type between the target item and every item identified by the referringIds array.
	 * Returns a map with "error" and "message" entries if an association could not be created, otherwise an empty map.
	 */
	@RequestMapping(value = "/trackers/ajax/createAssociations.spr", method = POST)
	@ResponseView
	public Map<String, Object> createAssociations(HttpServletRequest request,
			@RequestParam("trackerItemId") Integer trackerItemId,
			@RequestParam("referringIds") Integer[] referringIds,
			@RequestParam(value = "typeId", defaultValue = "1") Integer associationTypeId) throws AccessRightsException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);

		TrackerItemDto target = cache.getTrackerItem(trackerItemId);
		if (target != null) {
			// Check user permission to modify target issue
			if (!cache.hasAccess(target.getTracker(), TrackerPermission.issue_add.bit())) {
				throw new AccessRightsException("User " + user + " has no permission to add new references to " + target);
			}

			List<TrackerItemDto> associatedIssues = trackerItemManager.findById(user, Arrays.asList(referringIds));
			// Processing stops at the first IllegalArgumentException. Associations created before
			// it remain, and the error map describes only the failing one.
			for (TrackerItemDto issue : associatedIssues) {
				// Do not allow references to itself
				if (!issue.equals(target)) {
					try {
						treeControllerSupport.createAssociation(user, target, issue, true, associationTypeId);
					} catch (IllegalArgumentException iaex) {
						final Map<String, Object> result = new HashMap<>();
						result.put("error", Boolean.TRUE);
						result.put("message", iaex.getMessage());

						return result;
					}
				}
			}
		}

		// Return empty result
		return Collections.emptyMap();
	}

	/**
	 * Adds a reference to the target item into a suitable reference field of every item identified by the referringIds list.
	 * <ul>
	 * <li>Loads the target item</li>
	 * <li>Loads the referring items</li>
	 * <li>Finds a suitable reference field in the layout of each referring item</li>
	 * <li>Adds the reference to the target item to the current value of that field</li>
	 * <li>Saves the updated referring item</li>
	 * </ul>
	 * Returns a map with "error" and "message" entries on failure, otherwise an empty map.
	 */
	@RequestMapping(value = "/trackers/ajax/createReference.spr", method = POST)
	@ResponseView
	public Map<String, Object> createReference(HttpServletRequest request,
			@RequestParam("trackerItemId") Integer trackerItemId,
			@RequestParam("referringId") List<Integer> referringIds,
			@RequestParam(value = "typeId", defaultValue = "1") Integer associationTypeId) throws AccessRightsException, ParseException, IllegalArgumentException, ChangeVetoedException,
	TimeoutException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);
		TrackerItemDto target = cache.getTrackerItem(trackerItemId);
		if (target != null) {
			List<TrackerItemDto> referringIssues = trackerItemManager.findById(user, referringIds);
			// Null results are skipped. A self-reference ends the whole request with an error, and
			// items processed earlier stay updated.
			for (TrackerItemDto referringIssue : referringIssues) {
				// Do not allow references to itself
				if (referringIssue == null || referringIssue.equals(target)) {
					if (referringIssue != null && referringIssue.equals(target)) {
						SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
						final Map<String, Object> result = new HashMap<>();
						result.put("error", Boolean.TRUE);
						result.put("message", resolver.getMessage("tracker.view.layout.document.association.self.error"));

						return result;
					}
					continue;
				}

				// Cloned before the field value is changed, so the manager's instance stays as
				// loaded.
				referringIssue = referringIssue.clone();
				TrackerLayoutLabelDto referringField = findReferringField(user, target, referringIssue);
				if (referringField == null) {
					SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
					final Map<String, Object> result = new HashMap<>();
					result.put("error", Boolean.TRUE);
					result.put("message", resolver.getMessage("tracker.view.layout.document.reference.no.field.error"));
					return result;
				} else {
					List<NamedDto> newValue = new ArrayList<>();
					// Multi-select fields keep their current references and get the target
					// appended. Single-select fields are overwritten with only the target.
					if (referringField.getMultipleSelection() != null && referringField.getMultipleSelection()) {
						@SuppressWarnings("unchecked")
						List<NamedDto> oldValue = (List<NamedDto>) referringField.getValue(referringIssue);
						if (oldValue != null) {
							newValue.addAll(oldValue);
						}
					}
					// Suspect propagation and reverse direction are read from the tracker's basic
					// layout field, not from the item's layout. The reference thus follows the
					// field's configured defaults.
					TrackerLayoutLabelDto basicLayoutField = TrackerItemFieldHandler.getInstance(user).getBasicLayout(referringIssue.getTracker().getId()).getField(referringField.getId());
					TrackerItemReferenceWrapperDto referenceWrapperDto = new TrackerItemReferenceWrapperDto(target);
					if (basicLayoutField.getPropagateSuspected() != null && basicLayoutField.getPropagateSuspected()) {
						referenceWrapperDto.getReferenceDataDto().setPropagatingSuspects(true);
					}
					if (basicLayoutField.getReversedSuspect() != null && basicLayoutField.getReversedSuspect()) {
						referenceWrapperDto.getReferenceDataDto().setReverse(true);
					}
					newValue.add(referenceWrapperDto);
					referringField.setValue(referringIssue, newValue);
					// An update rejected with IllegalArgumentException returns an error map, and
					// earlier referring items stay saved.
					try {
						trackerItemManager.update(user, referringIssue, new ActionData(request));
					} catch (IllegalArgumentException ex) {
						final Map<String, Object> result = new HashMap<>();
						result.put("error", Boolean.TRUE);
						result.put("message", ex.getMessage());

						return result;
					}
				}
			}
		}

		// Return empty result
		return Collections.emptyMap();
	}

	/**
	 * Method finds a best fit field in referringIssue that could be used as reference
	 * to the target issue.
	 */
	protected TrackerLayoutLabelDto findReferringField(UserDto user, TrackerItemDto target, TrackerItemDto referringIssue) {
		List<Integer> excludedFieldIds = Arrays.asList(76, 82);
		TrackerTypeDto targetTrackerType = target.getTracker().getType();

		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		ReadOnlyLayoutDto layout = fieldHandler.getItemLayout(referringIssue);

		Map<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> outgoingReferences = trackerManager.getOutgoingReferenceFields(user, referringIssue.getTracker().getId());

		for (Map.Entry<TrackerLayoutLabelDto, Map<TrackerTypeDto, Set<TrackerDto>>> entry : outgoingReferences.entrySet()) {

			// If the field is allowed to store target type
			if (entry.getValue().containsKey(targetTrackerType) && entry.getValue().get(targetTrackerType).contains(target.getTracker())) {

				// Omit fields specified in excludedFieldIds
				if (excludedFieldIds.contains(entry.getKey().getId())) {
					continue;
				}

				// check if the field is present in the item layout and accessible
				TrackerLayoutLabelDto field = layout.getField(entry.getKey().getId());
				if (fieldHandler.hasAccess(referringIssue, layout, field, 2)) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Puts either a whole tracker's items or a single item on the session clipboard. The response
	 * is always JsonView.TRUE, even when nothing was found to copy.
	 */
	@RequestMapping(value = "/trackers/ajax/copyToClipboard.spr", method = POST)
	public JsonView copyToClipboard(HttpServletRequest request,
			@RequestParam("id") Integer id,
			@RequestParam("isTracker") Boolean isTracker,
			@RequestParam(value = "revision", required = false) Integer revision) {

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final EntityCache cache = EntityCache.getInstance(user);

		TrackerDto tracker = null;
		Collection<?> itemIds = null;
		if (Boolean.TRUE.equals(isTracker)) {

			// This is the tracker clipboard copy case
			tracker = cache.getTracker(id);

			// The tracker case copies all the tracker's items and never a revision, so revision is
			// cleared even when one was sent.
			itemIds = trackerItemDao.findByTrackers(user, Collections.singleton(id), null);
			revision = null;
		} else {
			// This is the tracker item clipboard copy case

			// The original item
			TrackerItemDto item = null;
			// A given revision number is loaded as a historic revision. A missing value copies
			// the current item, and the revision is then cleared so the clipboard
			// holds the live state.
			if (revision != null) {
				TrackerItemRevisionDto itemRevision = trackerItemDao.findRevision(user, id, revision);
				item = itemRevision != null ? itemRevision.getDto() : null;
			} else {
				item = cache.getTrackerItem(id);
				revision = null;
			}

			if (item != null) {
				tracker = item.getTracker();
				itemIds = Collections.singleton(item);
			}
		}

		// Nothing is copied unless both a tracker and its items were found, for example when the
		// id or revision does not exist.
		if (tracker != null && itemIds != null) {
			Clipboard.copyToClipboard(request, tracker.getId(), itemIds, revision, false);
		}

		return JsonView.TRUE;
	}

	private void sortByOrdinal(final List<TrackerItemDto> children) {
		Collections.sort(children, new OrdinalComparator());
	}

	/**
	 * Creates one test case that points back to the requirement. The test case is named from a
	 * message template that takes the requirement name, and the subject reference has suspect
	 * propagation turned on.
	 */
	private TrackerItemDto generateTestCaseForRequirement(final SimpleMessageResolver messageResolver, final UserDto user, final TrackerItemDto requirement, final TrackerItemDto parent,
			final TrackerDto testPlanTracker)
					throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {

		if (requirement == null) {
			return null;
		}

		final TrackerItemDto testCase = new TrackerItemDto();
		testCase.setTracker(testPlanTracker);
		testCase.setName(messageResolver.getMessage("tracker.view.layout.document.generate.test.case.name", requirement.getName()));
		// The description is set to the fixed "--" in the "W" format.
		testCase.setDescriptionFormat("W");
		testCase.setDescription("--");
		TrackerItemReferenceWrapperDto wrapper = new TrackerItemReferenceWrapperDto(requirement);
		wrapper.getReferenceDataDto().setPropagatingSuspects(true);
		testCase.setSubjects(Collections.singletonList(wrapper));
		if (parent != null) {
			testCase.setParent(parent);
		}

		// The requirement's folder flag is passed on, so the manager's defaults can differ for a
		// test case made from a folder.
		trackerItemManager.createTrackerItemWithDefaults(user, testCase, requirement.isFolder(), null);

		// The same instance that was passed to the manager is returned, and
		// generateTestCaseStructure uses it as the parent of the children's test cases.
		return testCase;
	}

	/**
	 * Finds the outline paragraph id of one item. The outline is built with a criteria that
	 * matches only this item. If no entry holds the item, the result is null.
	 */
	private ReleaseId getParagraphIdForItem(final HttpServletRequest request, final TrackerItemDto item) {
		final TrackerOutlineBuilder outlineBuilder = new TrackerOutlineBuilder(request, true);
		final Criteria criteria = new Criteria(Restrictions.eq("TASK.id", item.getId()));
		final Map<ReleaseId, TrackerItemDto> paragraphs = outlineBuilder.getParagraphsWithoutBaseline(item.getTracker().getId(), false, criteria);
		ReleaseId paragraphId = null;
		for (Map.Entry<ReleaseId, TrackerItemDto> entry : paragraphs.entrySet()) {
			if (entry.getValue().equals(item)) {
				paragraphId = entry.getKey();
				break;
			}
		}
		return paragraphId;
	}
}
