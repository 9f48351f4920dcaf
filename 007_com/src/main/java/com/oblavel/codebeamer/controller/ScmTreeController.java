/*
 * Serves the AJAX file tree of an SCM repository page. getScmTree returns JSON nodes, either the
 * children of one node or the top level wrapped in a synthetic root. closeNode and openNode only
 * update the tree state the builder factory provides for the request, so later loads render the
 * same folders open. Loading a node's children through getScmTree also marks it open.
 */
package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilder;
import com.oblavel.codebeamer.ajax.tree.JsTreeNode;
import com.oblavel.codebeamer.ajax.tree.NodeState;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.ajax.tree.TreeState;
import com.oblavel.codebeamer.ajax.tree.scmtree.SCMTreeBuilderFactory;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller for rendering the tree on the SCM repository details page.
 */
@Controller
public class ScmTreeController {

	@Autowired
	private SCMTreeBuilderFactory treeBuilderFactory;

	/**
	 * Method to fetch the on-demand nodes of the tree
	 * @param projectId Id of the project.
	 * @param repositoryId Id of the repository.
	 * @param branchOrTag Tag or branch name
	 * @param nodeId If this parameter is empty it will return the root nodes, otherwise the children of this node.
	 * @return List of TreeNodes
	 * @throws IOException
	 * @throws JsonMappingException
	 * @throws JsonGenerationException
	 */
	@RequestMapping(value = "/ajax/getScmTree.spr", method = RequestMethod.GET)
	public JsonView getScmTree(HttpServletRequest request, @RequestParam("proj_id") Integer projectId, @RequestParam("repositoryId") Integer repositoryId,
							   @RequestParam("branchOrTag") String branchOrTag,
							   @RequestParam(value = "nodeId", required = false) String nodeId, @RequestParam(value = "selectedNodeId", required = false) String selectedNodeId)
			throws JsonGenerationException, JsonMappingException, IOException {
		// Both the builder and the state come from the factory for this request. When the state is
		// null nothing is remembered, and the build uses a fresh empty TreeState instead.
		ITreeBuilder builder = treeBuilderFactory.createTreeBuilder(request);
		TreeState treeState = treeBuilderFactory.getTreeState(request);
		// Requesting a node's children counts as opening it, so it stays expanded on later loads.
		if (nodeId!=null && treeState!=null) {
			treeState.addOpenNode(nodeId);
 		}
		// On a top-level load with a selected node, its parent nodes are revealed so the selection
		// is visible.
		if (nodeId==null && selectedNodeId!=null && treeState!=null) {
			AbstractTreeBuilder.revealParentNodesOfSelected(builder, treeState, selectedNodeId);
		}
		List<TreeNode> nodes = builder.buildTreeStructure(nodeId, treeState==null ? new TreeState() : treeState);

		// Only top-level responses are wrapped in the root node; child loads return the bare list.
		if (nodeId == null) {
			TreeNode root = createRootNode(request);
			root.setChildren(nodes);
			nodes = Collections.singletonList(root);
		}

		ObjectMapper jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(nodes);
		return new JsonView(json);
	}

	private JsTreeNode createRootNode(HttpServletRequest request) {
		SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
		String rootLabel = resolver.getMessage("scm.repository.node.label");
		// The root always has id "-1" and starts opened, so its children show immediately.
		JsTreeNode root = new JsTreeNode("-1", rootLabel);
		root.setState(NodeState.openedState);
		root.setIcon(request.getContextPath() + "/images/newskin/item/directory-m.png");

		// This ArtifactDto is built only so the icon provider can derive the root's background
		// color from the type id and timestamp given here.
		ArtifactDto dto = new ArtifactDto();
		dto.setLastModifiedAt(new Date());
		dto.setTypeId(2);

		root.setIconBgColor(ColoredEntityIconProvider.getInstance().getIconBgColor(dto));
		root.getAttr().put("class", "scmRootNode");
		return root;
	}
	
	/**
	 * Method for closing a folder node.
	 */
	@RequestMapping(value = "/ajax/closeScmNode.spr", method = RequestMethod.POST)
	public JsonView closeNode(HttpServletRequest request, @RequestParam("nodeId") String nodeId) {
		TreeState treeState = treeBuilderFactory.getTreeState(request);
		if (treeState!=null) {
			treeState.removeOpenNode(nodeId);
     	}
		// Returns JsonView.TRUE even when there is no tree state, so the client cannot tell
		// whether anything was stored.
		return JsonView.TRUE;
	}
	
	/**
	 * Method for opening a folder node.
	 */
	@RequestMapping(value = "/ajax/openScmNode.spr", method = RequestMethod.POST)
	public JsonView openNode(HttpServletRequest request, @RequestParam("nodeId") String nodeId) {
		TreeState treeState = treeBuilderFactory.getTreeState(request);
		if (treeState!=null) {
			treeState.addOpenNode(nodeId);
		}
		return JsonView.TRUE;
	}
}
