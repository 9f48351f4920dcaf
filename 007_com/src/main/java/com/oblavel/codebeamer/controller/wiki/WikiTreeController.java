/*
 * Serves the wiki page tree over AJAX and HTTP: it builds nested node lists as JSON, moves,
 * reorders and renames pages, searches wiki pages, and reads and writes per-user tree settings.
 * getWikiNodes sets up a fresh WikiTreeBuilder for each call. fetchChildren then expands sub nodes
 * recursively up to a depth and keeps a shared set of visited ids so cycles stop.
 * convertNodesToJsTreeNode turns each builder node into a JsTreeNode with an icon, a colour and
 * highlighting. Order changes read the stored ordinal map, copy it into a mutable map, change it
 * and write the whole map back. Tree node ids carry the artifact id after their last '-', which
 * parseArtifactId extracts.
 */
package com.oblavel.codebeamer.controller.wiki;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.ajax.tree.JsTreeNode;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.ajax.tree.wikitree.WikiTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.wikitree.WikiTreeBuilderFactory;
import com.oblavel.codebeamer.ajax.tree.wikitree.WikiTreeNode;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.setting.WikiTreeSettings;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.search.IndexSearcherFactory;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.index.Term;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class WikiTreeController {

	private static final Logger logger = Logger.getLogger(WikiTreeController.class);

	/**
	 * Default depth for getWikiNodes and the upper cap in fetchChildren; a recursive
	 * remember/forget request also walks to this depth.
	 */
	public static final int WIKI_TREE_MAX_DEPTH = 50;

	@Autowired
	private WikiTreeBuilderFactory wikiTreeBuilderFactory;

	@Autowired
	private WikiPageManager wikiPageManager;
	
	@Autowired
	private ColoredEntityIconProvider coloredEntityIconProvider;

	@Autowired
	private SearchManager searchManager;

	@Autowired
	private WikiTreeSettings wikiTreeSettings;

	@Autowired
	private ArtifactManager artifactManager;

	/**
	 * Key parameters:
	 * @param nodeId the parent node id to expand
	 * @param revision the explicitly requested revision, if any
	 */
	@RequestMapping(value = "/ajax/wikis/tree.spr", method = RequestMethod.GET)
	public JsonView getNodes(HttpServletRequest request,
			@RequestParam(value = "project_id", required = false) Integer projectId,
			@RequestParam(value = "nodeId", required = false) String nodeId,
			@RequestParam(value = "revision", required = false) String revision,
			@RequestParam(value = "includeNodeId", required = false) boolean includeNodeId) throws IOException {

		if (logger.isDebugEnabled()) {
			logger.debug("Building nodes for wiki-tree: "
					+ "projectId=" + projectId
					+ ", nodeId=" + nodeId
					+ ",alsoTopNode=" + includeNodeId);
		}

		// The full maximum depth is used, so the whole subtree under nodeId is returned nested,
		// not just one level; a new ObjectMapper serializes it for each request.
		List<TreeNode> nodes = getWikiNodes(request, projectId, nodeId, revision, includeNodeId);
		ObjectMapper jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(nodes);
		return new JsonView(json);
	}

	/**
	 * Convenience overload that always expands to WIKI_TREE_MAX_DEPTH.
	 */
	public List<TreeNode> getWikiNodes(HttpServletRequest request, Integer projectId, String nodeId, String revision, boolean includeNodeId) {
		return getWikiNodes(request, projectId, nodeId, revision, WIKI_TREE_MAX_DEPTH, includeNodeId);
	}

	/**
	 * Convenience overload with a caller-chosen depth that never wraps the result in a top node.
	 */
	public List<TreeNode> getWikiNodes(HttpServletRequest request, Integer projectId, String nodeId, String revision, int depth) {
		return getWikiNodes(request, projectId, nodeId, revision, depth, false);
	}

	/**
	 * Worker shared by every overload: it picks the artifact types from whether a project id is
	 * given, may preload pages, folds the revision into the node id, fetches children and
	 * optionally wraps them under the requested node.
	 */
	protected List<TreeNode> getWikiNodes(HttpServletRequest request, Integer projectId, String nodeId, String revision, int depth, boolean includeNodeId) {

		UserDto user = ControllerUtils.getCurrentUser(request);
		WikiTreeBuilder wikiTreeBuilder = wikiTreeBuilderFactory
				.createTreeBuilder(request);
		wikiTreeBuilder.setProjectId(projectId);
		// A blank or whitespace node id becomes null, which the following checks treat as a
		// top-level request.
		nodeId = StringUtils.trimToNull(nodeId);

		// Only project-wiki-page for projects
		if (projectId != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Only project wiki pages for project: " + projectId);
			}

			// Project trees show only artifact type 6, though the preload query below also fetches
			// type 31.
			wikiTreeBuilder.setArtifactTypesOnly(Arrays.asList(Integer.valueOf(6)));
			// Pages are preloaded only for the project root at the default revision; a specific
			// node or revision is resolved by the builder itself.
			if (nodeId == null && StringUtils.trimToNull(revision) == null) { // top level
				// A single query fetches types 6 and 31 for the project, passing null as the name
				// argument.
				List<ArtifactDto> projectWikiPages = artifactManager.findByProjectAndNameAndType(
						user, projectId, null, Arrays.asList(Integer.valueOf(6), Integer.valueOf(31)));

				// Parent ID -> Wiki pages
				Map<Integer, List<ArtifactDto>> wikiPagesGroupByParent = new HashMap<Integer, List<ArtifactDto>>();

				// Groups pages by parent id; top-level pages go under the null key, which HashMap
				// accepts. Example: A has no parent and B's parent is A, giving {null:[A],
				// A.id:[B]}.
				for (ArtifactDto projectWikiPage : projectWikiPages) {
					ArtifactDto parent = projectWikiPage.getParent();
					Integer parentId = null;
					if (parent != null) {
						parentId = parent.getId();
					}

					List<ArtifactDto> children = wikiPagesGroupByParent.get(parentId);
					if (children == null) {
						// A LinkedList is created the first time a parent is seen, so each group
						// keeps the order of the query result.
						wikiPagesGroupByParent.put(parentId, children = new LinkedList<ArtifactDto>());
					}

					children.add(projectWikiPage);
				}
				wikiTreeBuilder.setPreloadedWikiPages(wikiPagesGroupByParent);
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Only user-wiki pages for user: " + user);
			}

			// Without a project, the tree holds the current user's pages of artifact types 8 and
			// 32.
			wikiTreeBuilder.setArtifactTypesOnly(Arrays.asList(Integer.valueOf(8), Integer.valueOf(32)));
		}

		// Linked pages and attachments are never included in these tree responses.
		wikiTreeBuilder.setShowLinkedPages(false);
		wikiTreeBuilder.setShowAttachments(false);

		// The revision travels inside the node id as "nodeId/revision", e.g. "page-12" with
		// revision "3" becomes "page-12/3", and no node id gives "/3".
		if (StringUtils.isNotEmpty(revision)) {
			nodeId = (nodeId == null ? "" : nodeId) + "/" + revision;
		}
		// A null cutoff turns off highlighting, and fetchChildren then passes false to
		// getSubNodes.
		Date highlighModificationDate = getHighlightModificationDate(user);
		List<TreeNode> nodes = fetchChildren(nodeId, wikiTreeBuilder, depth,
				highlighModificationDate, request);
		
		// The requested node itself is built and converted, and the fetched children are attached
		// under it, so the caller gets a list with that one node. hasChildren is false when
		// nothing was fetched.
		if (includeNodeId) {
			WikiTreeNode node = wikiTreeBuilder.buildTreeNode(nodeId);
			List<TreeNode> topNode = new ArrayList<>();
			topNode.addAll(convertNodesToJsTreeNode(Collections.singletonList(node), highlighModificationDate, request));
			for(TreeNode nd : topNode) {
				nd.setChildren(nodes);
				nd.setHasChildren(!nodes.isEmpty());
			}
			nodes = topNode;
		}
		return nodes;
	}

	/**
	 * Returns now minus the user's day limit, e.g. a limit of 7 gives the same time seven days
	 * ago; a null, zero or negative limit returns null.
	 */
	private Date getHighlightModificationDate(UserDto user) {
		Integer recentlyUpdatedDayLimit = wikiTreeSettings.getRecentlyUpdatedDayLimit(user);
		if (recentlyUpdatedDayLimit != null && recentlyUpdatedDayLimit.intValue() > 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, -recentlyUpdatedDayLimit.intValue());
			return calendar.getTime();
		}
		return null;
	}

	/**
	 * Reparents every moved page whose parent differs, then applies the new sibling order. The
	 * JSON reply reports whether all parent updates succeeded and whether any parent changed.
	 */
	@RequestMapping(value = "/ajax/wikis/movePage.spr", method = RequestMethod.POST)
	public JsonView moveWikiPage(HttpServletRequest request,
			@RequestParam("nodesMoved") String[] nodesMoved,
			@RequestParam(value = "newParentId", required = false) String newParentId,
			@RequestParam(value = "siblingIds", required = false) String[] siblingIds) {

		boolean success = true;
		boolean oneOfTheParentsChanged = false;

		UserDto user = ControllerUtils.getCurrentUser(request);

		if (logger.isDebugEnabled()) {
			logger.debug("Moving nodes <" + Arrays.toString(nodesMoved) + "> to new parent #" + newParentId
					+ ", and new order:" + (siblingIds == null ? null : Arrays.asList(siblingIds)));
		}

		WikiPageDto newParent = null;
		// When no newParentId is sent, newParent stays null and the moved pages become top-level
		// pages.
		if (newParentId != null) {
			newParent = findWikiPageByNodeId(user, newParentId);
		}

		// Reparent
		List<Integer> artifactIds = new ArrayList<Integer>(nodesMoved.length);
		for (String nodeId : nodesMoved) {
			// An id with no text after its last '-' adds null; a non-numeric suffix throws
			// NumberFormatException, which is not caught in this method.
			Integer artifactId = parseArtifactId(nodeId);
			artifactIds.add(artifactId);
		}

		List<WikiPageDto> wikiPagesMoved = wikiPageManager.findByIds(user, artifactIds);
		for (WikiPageDto wikiPage : wikiPagesMoved) {
			// A change means root to a parent, or a parent to a different parent or to root; two
			// pages with the same parent, or both at root, count as unchanged.
			boolean parentChanged = (wikiPage.getParent() == null && newParent != null) ||
					(wikiPage.getParent() != null && !wikiPage.getParent().equals(newParent));

			if (parentChanged) {
				oneOfTheParentsChanged = true;
				// The copy gets the new parent and is passed to update, so the entry in
				// wikiPagesMoved keeps its old parent.
				wikiPage = (WikiPageDto) wikiPage.clone();
				wikiPage.setParent(newParent);
				// A failed update only clears success and is logged; the other pages are still
				// processed and reordering still runs.
				try {
					wikiPageManager.update(user, wikiPage, null, request);
				} catch (Exception ex) {
					logger.warn("Failed to change parent of <" + wikiPage + "> to new parent <" + newParent + ">",
							ex);
					success = false;
				}
			}
		}

		// Reorder
		applyTreeReordering(user, wikiPagesMoved, siblingIds);

		return new JsonView("{"
				+ "\"success\": " + success + ", \"oneOfTheParentsChanged\":" + oneOfTheParentsChanged + " "
				+ "}");
	}

	/**
	 * Returns a new HashMap copy so callers can put and remove entries; a null or empty stored map
	 * gives a fresh empty map.
	 */
	public Map<Integer, Integer> getMutableOrdinals(UserDto user, ProjectDto project) {
		Map<Integer, Integer> ordinals = wikiPageManager.getWikiPageOrdinals(user, project, null);
		if (ordinals == null || ordinals.isEmpty()) {
			ordinals = new HashMap<>();
		} else {
			// Need to clone unmodifiable map
			ordinals = new HashMap<>(ordinals);
		}
		return ordinals;
	}

	private void applyTreeReordering(UserDto user, List<WikiPageDto> wikiPagesMoved, String[] siblingIds) {
		// Nothing is reordered without sibling ids or without at least one loaded page.
		if (siblingIds == null || siblingIds.length == 0 || wikiPagesMoved == null || wikiPagesMoved.isEmpty()) {
			return;
		}
		try {
			WikiPageDto firstWikiPage = wikiPagesMoved.get(0);
			ProjectDto project = firstWikiPage.getProject();
			
			Map<Integer, Integer> ordinals = getMutableOrdinals(user, project); 
			// Positions are numbered from 0 in sibling order, and ids that parse to null use no
			// position. Example: ["p-5","x","p-9"] stores {5:0, 9:1}, and ordinals of other pages
			// in the project are kept.
			int pos = 0;
			for (String siblingId : siblingIds) {
				Integer id = parseArtifactId(siblingId);
				if (id != null) {
					ordinals.put(id, pos++);
				}
			}
			
			wikiPageManager.setWikiPageOrdinals(user, project, ordinals);
		} catch (Exception ex) {
			logger.warn("Failed to apply reordering to <" + Arrays.toString(siblingIds) + ">", ex);
		}
	}

	/**
	 * Forget or remember order of the whole wiki level.
	 * 
	 * @param nodeId The id of the tree node to use as root
	 * @param recursive Remember recursion from root node
	 * @param remember true to remember, false to forget
	 */
	@RequestMapping(value = "/ajax/wikis/rememberOrForgetOrder.spr", method = RequestMethod.POST)
	public JsonView rememberOrForgetOrder(HttpServletRequest request,
			@RequestParam("nodeId") String nodeId,
			@RequestParam("recursive") boolean recursive,
			@RequestParam("remember") boolean remember) {

		// Fetches the subtree under nodeId, one level deep or to the maximum depth, then stores or
		// removes a position for each node and writes the whole ordinal map back.
		UserDto user = ControllerUtils.getCurrentUser(request);
		
		if (logger.isDebugEnabled()) {
			logger.debug("rememberOrForgetOrder(), nodeId <" + nodeId + "> , recursive=" + recursive + ", remember=" + remember);
		}

		WikiPageDto rootWikiPage = findWikiPageByNodeId(user, nodeId);
		if (rootWikiPage == null) {
			// An id that resolves to no page returns false without touching any ordinals.
			return JsonView.FALSE;
		}

		ProjectDto project = rootWikiPage.getProject();
		String revision = null; // default revision
		int depth = recursive ? WIKI_TREE_MAX_DEPTH : 1;

		List<TreeNode> tree = getWikiNodes(request,
				project == null ? null : project.getId(), nodeId, revision, depth, false);

		Map<Integer, Integer> ordinals = getMutableOrdinals(user, project);
		rememberOrForgetOrder(ordinals, tree, recursive, remember);
		wikiPageManager.setWikiPageOrdinals(user, project, ordinals);

		return JsonView.TRUE;
	}

	/**
	 * Each sibling list is numbered from 0 on its own. Example: children A and B, where A has A1
	 * and A2, give A:0, B:1, A1:0, A2:1; forgetting removes those keys instead.
	 */
	private void rememberOrForgetOrder(Map<Integer, Integer> ordinals, List<TreeNode> tree, boolean recursive, boolean rememberOrForget) {
		if (tree == null || tree.isEmpty()) {
			return;
		}

		int pos = 0;

		for (TreeNode node : tree) {
			// An id without a suffix after '-' yields null, which is then used as a map key.
			Integer wikiPageId = parseArtifactId(node.getId());

			if (rememberOrForget) {
				ordinals.put(wikiPageId, pos);
			} else {
				ordinals.remove(wikiPageId);
			}

			if (recursive) {
				rememberOrForgetOrder(ordinals, node.getChildren(), true, rememberOrForget);
			}
			++pos;
		}
	}

	/**
	 * Parses the artifact id from the tree node id and looks up the page for the user.
	 */
	private WikiPageDto findWikiPageByNodeId(UserDto user, String nodeId) {
		return wikiPageManager.findById(user, parseArtifactId(nodeId));
	}

	@RequestMapping(value = "/ajax/wikis/renamePage.spr", method = RequestMethod.POST)
	public JsonView renameWikiPage(HttpServletRequest request,
			@RequestParam("nodeId") String nodeId,
			@RequestParam("newName") String newName) {

		UserDto user = ControllerUtils.getCurrentUser(request);
		WikiPageDto page = findWikiPageByNodeId(user, nodeId);
		boolean success = false;
		if (page != null) {
			// The rename is applied to a copy, and success is true only when update returns
			// without throwing.
			page = (WikiPageDto) page.clone();
			page.setName(newName);
			try {
				wikiPageManager.update(user, page, null, request);
				success = true;
			} catch (Exception ex) {
				logger.warn("Failed to rename wiki page <" + nodeId + "> to <" + newName + ">", ex);
			}
		}

		return new JsonView("{\"success\": " + success + "}");
	}

	/**
	 * Takes the trimmed text after the last '-', e.g. "page-42" gives 42; "abc", "page-" or null
	 * give null, and "page-x" throws NumberFormatException.
	 */
	private Integer parseArtifactId(String nodeId) {
		if (nodeId != null) {
			String id = StringUtils.trimToNull(StringUtils.substringAfterLast(nodeId, "-"));
			if (id != null) {
				return Integer.valueOf(id);
			}
		}
		return null;
	}

	private List<TreeNode> fetchChildren(String nodeId, WikiTreeBuilder wikiTreeBuilder, int depth, Date highlighModificationDate,
			HttpServletRequest request) {
		// Each top-level fetch starts with an empty visited set, shared through the whole
		// recursion.
		return fetchChildren(new HashSet<String>(), nodeId, wikiTreeBuilder, depth, highlighModificationDate, request);
	}

	private List<TreeNode> fetchChildren(Set<String> nodeIdsAlreadyFetched, String nodeId, WikiTreeBuilder wikiTreeBuilder, int depth, Date highlighModificationDate,
			HttpServletRequest request) {

		// At depth 0 no children are loaded, so nodes at the depth limit report hasChildren false.
		if (depth == 0) {
			return new ArrayList<TreeNode>();
		}

		// Cap the depth at the tree's maximum depth
		if (depth > WIKI_TREE_MAX_DEPTH) {
			depth = WIKI_TREE_MAX_DEPTH;
		}

		// The second argument tells the builder whether highlighting is active.
		List<WikiTreeNode> sub = wikiTreeBuilder.getSubNodes(nodeId, highlighModificationDate != null);
		// LinkedHashSet keeps the builder's order and drops any node equal to an earlier one.
		Set<TreeNode> subNodes = new LinkedHashSet<>(
				convertNodesToJsTreeNode(sub, highlighModificationDate, request));

		// The parent is marked visited before its children are expanded, so a path A to B back to
		// A logs a warning and leaves the repeated A without children. A node already reached in
		// another branch is also not expanded again.
		nodeIdsAlreadyFetched.add(nodeId);
		for (TreeNode subNode : subNodes) {
			String subNodeId = subNode.getId();

			if (!nodeIdsAlreadyFetched.contains(subNodeId)) {
				List<TreeNode> children = fetchChildren(nodeIdsAlreadyFetched, subNodeId, wikiTreeBuilder, depth - 1, highlighModificationDate, request);

				subNode.setChildren(children);
				subNode.setHasChildren(!children.isEmpty());

				nodeIdsAlreadyFetched.add(subNodeId);
			} else {
				logger.warn(String.format("Circular reference detected while loading wiki subtree for node <%s>", subNode.toString()));
			}
		}

		return new ArrayList<>(subNodes);
	}

	/**
	 * Uses the dashboard icon when the node has no DTO or is a dashboard, otherwise the document
	 * icon. Nodes without a DTO get the neutral colour and are never highlighted. Highlighting
	 * needs a modification strictly after the cutoff.
	 */
	private List<JsTreeNode> convertNodesToJsTreeNode(List<WikiTreeNode> sub, Date highlighModificationDate, HttpServletRequest request) {
		String contextPath = request.getContextPath();
		String wikiIcon = contextPath + "/images/newskin/item/icon-document.png";
		String dashboardIcon = contextPath + "/images/newskin/item/icon-dashboard.png";

		List<JsTreeNode> result = new ArrayList<>(sub.size());
		for (WikiTreeNode node : sub) {
			ArtifactDto dto = node.getDto();
			JsTreeNode jsTreeNode = new JsTreeNode(node.getId(), node.getText());
			jsTreeNode.setHref(contextPath + node.getUrlLink());
			jsTreeNode.setIcon(dto == null || dto.isDashboard() ? dashboardIcon : wikiIcon);
			jsTreeNode.setIconBgColor(dto != null ? coloredEntityIconProvider.getIconBgColor(dto) : ColoredEntityIconProvider.neutralColor);
			Date lastModified = dto != null ? dto.getLastModifiedAt() : null;
			if (highlighModificationDate != null && lastModified != null && lastModified.after(highlighModificationDate)) {
				jsTreeNode.setHighlighted();
			}
			jsTreeNode.getLi_attr().putAll(node.getLi_attr());
			result.add(jsTreeNode);
		}

		return result;
	}

	@RequestMapping(value = "/ajax/wikis/search.spr", method = RequestMethod.POST)
	public JsonView searchInWikiPages(HttpServletRequest request,
			@RequestParam("pattern") String pattern,
			@RequestParam(value = "project_id", required = false) Integer projectId,
			@RequestParam(value = "user_page_root_reference",required = false) String userPageRootNodeReference)
			throws IndexSearcherFactory.SearchNotAvailableException, IOException {
		UserDto user = ControllerUtils.getCurrentUser(request);

		boolean isProjectLevel = projectId != null;
		// Project searches are narrowed in the index by a project_id term; user searches run
		// without one and are filtered afterwards.
		Term projectTerm = isProjectLevel ? new Term("project_id", projectId.toString()) : null;
		Set<Integer> userPageIds = Collections.emptySet();
		if (!isProjectLevel) {
			// Collects the ids of every page under the user's root reference for the filtering
			// below.
			userPageIds = getUserWikiPageIds(request, userPageRootNodeReference);
		}

		Map<String, List<Integer>> results = new HashMap<String, List<Integer>>();
		// Runs one search for each field enabled in the user's settings, keyed by the enum name,
		// e.g. {"TITLE":[...], "WIKI_ID":[...]}.
		for (WikiTreeSettings.SearchIn searchIn : wikiTreeSettings.getSearchIn(user)) {
			String field = wikiTreeSettings.getFieldForSearch(searchIn);
			List<Integer> fieldResults = this.searchManager.search(pattern, WikiPageDto.class,
					new String[] { field }, projectTerm, "wiki_id");

			if (!isProjectLevel) {
				// User-level search: Retain only those pages which are children somewhere
				// of the "My Pages"-root wiki page
				fieldResults.retainAll(userPageIds);
			}
			results.put(searchIn.name(), fieldResults);

		}
		ObjectMapper jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(results);
		return new JsonView(json);
	}

	@RequestMapping(value = "/wikis/viewTreeConfig.spr", method = RequestMethod.GET)
	public String viewTrackerTreeConfig(HttpServletRequest request, Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		Set<WikiTreeSettings.SearchIn> searchIn = wikiTreeSettings.getSearchIn(user);
		WikiTreeSettingsModel wikiTreeSettingsModel = new WikiTreeSettingsModel();
		wikiTreeSettingsModel.setGenerateOutliners(wikiTreeSettings.isOutlinersEnabled(user));
		// The day count stays null if no day limit is stored for the user.
		wikiTreeSettingsModel.setRecentlyUpdatedDayCount(Objects.toString(wikiTreeSettings.getRecentlyUpdatedDayLimit(user), null));
		wikiTreeSettingsModel.setSearchInDescription(searchIn.contains(WikiTreeSettings.SearchIn.DESCRIPTION));
		wikiTreeSettingsModel.setSearchTitle(searchIn.contains(WikiTreeSettings.SearchIn.TITLE));
		wikiTreeSettingsModel.setSearchInId(searchIn.contains(WikiTreeSettings.SearchIn.WIKI_ID));

		model.addAttribute("wikiSettings", wikiTreeSettingsModel);
		return "/wikispace/treeSettings.jsp";
	}

	/**
	 * Form bean for the tree settings page, bound from request parameters in the POST handler; the
	 * day count is kept as a String.
	 */
	public static class WikiTreeSettingsModel {
		private boolean searchTitle;
		private boolean searchInDescription;
		private boolean searchInId;
		private String recentlyUpdatedDayCount;
		private boolean generateOutliners;

		public boolean isSearchTitle() {
			return searchTitle;
		}

		public void setSearchTitle(boolean searchTitle) {
			this.searchTitle = searchTitle;
		}

		public String getRecentlyUpdatedDayCount() {
			return recentlyUpdatedDayCount;
		}

		public void setRecentlyUpdatedDayCount(String recentlyUpdatedDayCount) {
			this.recentlyUpdatedDayCount = recentlyUpdatedDayCount;
		}

		public boolean isSearchInDescription() {
			return searchInDescription;
		}

		public void setSearchInDescription(boolean searchInDescription) {
			this.searchInDescription = searchInDescription;
		}

		public boolean isGenerateOutliners() {
			return generateOutliners;
		}

		public void setGenerateOutliners(boolean generateOutliners) {
			this.generateOutliners = generateOutliners;
		}

		public boolean isSearchInId() {
			return searchInId;
		}

		public void setSearchInId(boolean searchInId) {
			this.searchInId = searchInId;
		}

	}

	@RequestMapping(value = "/wikis/updateTreeConfig.spr", method = RequestMethod.POST)
	public String viewTrackerTreeConfig(HttpServletRequest request, WikiTreeSettingsModel model) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		Set<WikiTreeSettings.SearchIn> searchInSettings = new HashSet<>();
		if (model.isSearchTitle()) {
			searchInSettings.add(WikiTreeSettings.SearchIn.TITLE);
		}

		if (model.isSearchInDescription()) {
			searchInSettings.add(WikiTreeSettings.SearchIn.DESCRIPTION);
		}
		
		if (model.isSearchInId()) {
			searchInSettings.add(WikiTreeSettings.SearchIn.WIKI_ID);
		}

		wikiTreeSettings.setSearchIn(user, searchInSettings);
		wikiTreeSettings.setOutlinersEnabled(user, model.isGenerateOutliners());
		// The day count is passed on as the submitted string.
		wikiTreeSettings.setRecentlyUpdatedDayLimit(user, model.getRecentlyUpdatedDayCount());
		return "/menu/closeInlinePopup.jsp?targetURL=";
	}

	/**
	 * The reference is split at the first '/', e.g. "p-7/3" gives node "p-7" and revision "3".
	 * With no '/', the revision is empty and nothing is appended. This builder only parses node
	 * ids; getWikiNodes creates its own.
	 */
	private Set<Integer> getUserWikiPageIds(HttpServletRequest request, String rootNodeReference) {
		WikiTreeBuilder wikiTreeBuilder = wikiTreeBuilderFactory.createTreeBuilder(request);
		wikiTreeBuilder.setArtifactTypesOnly(Arrays.asList(Integer.valueOf(8),
				Integer.valueOf(32)));
		List<TreeNode> nodes = getWikiNodes(request, null,
				StringUtils.substringBefore(rootNodeReference, "/"),
				StringUtils.substringAfter(rootNodeReference, "/"),
				false);

		Set<Integer> result = new HashSet<>();
		getNodeIds(nodes, result, wikiTreeBuilder);
		return result;
	}

	/**
	 * Walks the tree depth first and adds each parsed id. An id already in the set is skipped with
	 * its subtree, and children are visited only when the node reports hasChildren.
	 */
	private void getNodeIds(List<TreeNode> nodes, Set<Integer> result, WikiTreeBuilder wikiTreeBuilder) {
		if (nodes != null) {
			for (TreeNode node : nodes) {
				ArtifactRevision<ArtifactDto> nodeRef = wikiTreeBuilder.parseNodeId(node.getId());
				if (nodeRef != null && !result.contains(nodeRef.getId())) {
					result.add(nodeRef.getId());
					if (node.isHasChildren()) {
						getNodeIds(node.getChildren(), result, wikiTreeBuilder);
					}
				}
			}
		}
	}
}
