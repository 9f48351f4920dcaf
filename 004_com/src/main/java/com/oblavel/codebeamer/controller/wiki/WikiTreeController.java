/*
 * Serves the wiki page tree as JSON and handles moving and renaming pages from that tree. getNodes
 * calls getWikiNodes, which sets up a tree builder for either project or user wiki pages.
 * fetchChildren then walks the sub-nodes recursively down to a depth and turns each level into
 * JsTreeNode objects with link and icon URLs. Node ids carry the artifact id after their last
 * hyphen. Move and rename parse that id, update a clone of the page, and answer {"success": true}
 * or {"success": false}.
 */
package com.oblavel.codebeamer.controller.wiki;

import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.ajax.tree.JsTreeNode;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.ajax.tree.wikitree.WikiTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.wikitree.WikiTreeBuilderFactory;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.tuckey.noclash.gzipfilter.org.apache.commons.lang.StringUtils;

/**
 * Controller for AJAX-type calls of the wiki page tree reference selector.
 */
@Controller
public class WikiTreeController {

	private static final Logger logger = Logger.getLogger(WikiTreeController.class);

	@Autowired
	private WikiTreeBuilderFactory wikiTreeBuilderFactory;

	@Autowired
	private WikiPageManager wikiPageManager;

	/**
	 * AJAX data provider for the component.
	 *
	 * @param nodeId  id of the parent node. If null, returns top-level nodes.
	 * @param projectId id of the project. If null, returns user-wiki nodes, otherwise, project-wiki nodes.
	 * @param revision the revision of the parent node. Used when storing baseline reference.
	 * @param request   request object.
	 * @return JsonView containing the tree nodes.
	 */
	@RequestMapping(value = "/ajax/wikis/tree.spr", method = RequestMethod.GET)
	public JsonView getNodes(
			final HttpServletRequest request,
			@RequestParam(value = "project_id", required = false) Integer projectId,
			@RequestParam(value = "nodeId", required = false) String nodeId,
			@RequestParam(value = "revision", required = false) String revision) throws JsonGenerationException, JsonMappingException, IOException {

		if (logger.isDebugEnabled()) {
			logger.debug("Building nodes for wiki-tree: projectId=" + projectId + ", nodeId=" + nodeId);
		}

		List<TreeNode> nodes = getWikiNodes(request, projectId, nodeId, revision);

		// The node list is serialized here, and the resulting string is handed to the view as
		// ready-made JSON.
		ObjectMapper jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(nodes);

		return new JsonView(json);
	}

	/* use MAX_VALUE for depth to get all the associations -> might be slow */
	public List<TreeNode> getWikiNodes(final HttpServletRequest request, Integer projectId, String nodeId, String revision) {
		// With a depth of Integer.MAX_VALUE, recursion stops only where a node has no sub-nodes.
		return getWikiNodes(request, projectId, nodeId, revision, Integer.MAX_VALUE);
	}

	/**
	 * A depth of 1 returns only the direct children of nodeId, and a depth of 0 returns an empty
	 * list.
	 */
	public List<TreeNode> getWikiNodes(final HttpServletRequest request, Integer projectId, String nodeId, String revision, int depth) {
		WikiTreeBuilder wikiTreeBuilder = wikiTreeBuilderFactory.createTreeBuilder(request);
		wikiTreeBuilder.setProjectId(projectId);
		if (projectId != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Only project wiki pages for project: " + projectId);
			}
			// artifact type of project wiki pages
			wikiTreeBuilder.setArtifactTypesOnly(Arrays.asList(new Integer[]{6}));
		} else {
			if (logger.isDebugEnabled()) {
				final UserDto user = ControllerUtils.getCurrentUser(request);
				logger.debug("Only user-wiki pages for user: " + user);
			}
			// artifact type of user wiki pages
			wikiTreeBuilder.setArtifactTypesOnly(Arrays.asList(new Integer[]{8}));
		}
		
		// Linked pages and attachments are turned off, so the tree holds only wiki pages.
		wikiTreeBuilder.setShowLinkedPages(false);
		wikiTreeBuilder.setShowAttachments(false);

		// A revision is appended to the node id after a slash, e.g. "abc-12" with revision "3"
		// becomes "abc-12/3", and a blank node id with revision "3" becomes "/3".
		nodeId = StringUtils.trimToNull(nodeId);
		if (StringUtils.isNotEmpty(revision)) {
			nodeId = (nodeId == null ? "" : nodeId) + "/" + revision;
		}

		List<TreeNode> nodes = fetchChildren(nodeId, wikiTreeBuilder, depth, request);
		return nodes;
	}
	
	/**
	 * Reparents a page. A missing newParentId, or one that does not resolve to an artifact, makes
	 * the parent null. Any exception from the update is reported as failure.
	 */
	@RequestMapping(value = "/ajax/wikis/movePage.spr", method = RequestMethod.POST)
	public JsonView moveWikiPage(
			final HttpServletRequest request,
			@RequestParam("nodeId") String nodeId,
			@RequestParam(value = "newParentId", required = false) String newParentId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto artifact = wikiPageManager.findById(user, parseArfifactId(nodeId));
		WikiPageDto wikiPage;
		if (artifact != null && WikiPageDto.isWikiPage(artifact)) {
			// The update is applied to a clone, so the artifact returned by the lookup is not
			// modified.
			wikiPage = (WikiPageDto) artifact.clone();
			ArtifactDto newParent = null;
			if (newParentId != null) {
				newParent = wikiPageManager.findById(user, parseArfifactId(newParentId));
			}
			wikiPage.setParent(newParent);
			try {
				wikiPageManager.update(user, wikiPage, null, request);
			} catch (Exception e) {
				return new JsonView("{\"success\": false}");
			}
			return new JsonView("{\"success\": true}");
		}
		return new JsonView("{\"success\": false}");
	}
	
	/**
	 * Renames a page by updating a clone with the new name. A page that is not found, or an
	 * exception during the update, answers with failure.
	 */
	@RequestMapping(value = "/ajax/wikis/renamePage.spr", method = RequestMethod.POST)
	public JsonView renameWikiPage(
			final HttpServletRequest request,
			@RequestParam("nodeId") String nodeId,
			@RequestParam("newName") String newName) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		WikiPageDto page = wikiPageManager.findById(user, parseArfifactId(nodeId));
		if (page != null) {
			page = (WikiPageDto) page.clone();
			page.setName(newName);
			try {
				wikiPageManager.update(user, page, null, request);
				return new JsonView("{\"success\": true}");
			} catch (Exception e) {
				return new JsonView("{\"success\": false}");
			}
		}
		return new JsonView("{\"success\": false}");
	}
	
	/**
	 * Takes the trimmed text after the last hyphen, e.g. "page-42" gives 42, while "page-" or an
	 * id with no hyphen gives null. A non-numeric suffix makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	private Integer parseArfifactId(String nodeId) {
		if (nodeId != null) {
			String id = StringUtils.trimToNull(StringUtils.substringAfterLast(nodeId, "-"));
			if (id != null) {
				return Integer.valueOf(id);
			}
		}
		return null;
	}
	
	/**
	 * Each call lowers the depth by one, and the depth limit sets how deep the fetched child lists
	 * go.
	 */
	private List<TreeNode> fetchChildren(String nodeId, WikiTreeBuilder wikiTreeBuilder,final int depth, final HttpServletRequest request) {
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		if (depth == 0) {
			return nodes;
		}

		List<TreeNode> sub = wikiTreeBuilder.getSubNodes(nodeId);
		nodes.addAll(convertNodesToJsTreeNode(sub, wikiTreeBuilder, request));

		for (TreeNode node : nodes) {
			// The recursion uses the ids of the converted nodes, which keep the ids of the
			// builder's nodes.
			List<TreeNode> children = fetchChildren(node.getId(), wikiTreeBuilder, depth - 1, request);
			node.setChildren(children);
			// At the depth limit the fetched list is empty, so with depth 1 every returned node
			// reports no children even if the page has some.
			node.setHasChildren(!children.isEmpty());
		}
		return nodes;
	}

	/**
	 * Resolves each node id to its artifact revision and prefixes the link and icon URLs with the
	 * servlet context path.
	 */
	private List<JsTreeNode> convertNodesToJsTreeNode(List<TreeNode> sub, WikiTreeBuilder wikiTreeBuilder, final HttpServletRequest request) {
		List<JsTreeNode> result = new ArrayList<JsTreeNode>();
		final String contextPath = request.getContextPath();
		for (TreeNode node : sub) {
			ArtifactRevision<ArtifactDto> wiki = wikiTreeBuilder.parseNodeId(node.getId());
			JsTreeNode jsTreeNode = new JsTreeNode(node.getId(), node.getLabel());
			jsTreeNode.setHref(contextPath + wiki.getUrlLink());
			jsTreeNode.setIcon(contextPath + wiki.getIconUrl());
			result.add(jsTreeNode);
		}
		return result;
	}

}
