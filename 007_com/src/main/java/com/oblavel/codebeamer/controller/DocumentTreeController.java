/*
 * Serves the AJAX document tree: getDocumentTree builds the nodes for the top level or for one
 * expanded node and returns them as JSON. The open and close endpoints add or remove node ids in
 * the TreeState that the factory returns for the request. Tree builds read that TreeState, so
 * nodes marked open stay expanded on later loads. A top-level result, or a result under a baseline
 * node, is wrapped under a synthetic root node with id "-1".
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
import com.oblavel.codebeamer.ajax.tree.documenttree.DocumentTreeBuilderFactory;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class DocumentTreeController {

	@Autowired
	private DocumentTreeBuilderFactory factory;

	@Autowired
	private ArtifactManager artifactManager;

	/**
	 * A null nodeId means the top level is being loaded. When the factory yields no TreeState, the
	 * open-node and reveal steps are skipped and the build uses a fresh, empty TreeState that is
	 * not kept.
	 */
	@RequestMapping(value = "/ajax/getDocumentTree.spr", method = RequestMethod.GET)
	public JsonView getDocumentTree(HttpServletRequest request,
			@RequestParam(value = "proj_id") Integer projectId,
			@RequestParam(value = "nodeId", required = false) String nodeId,
			@RequestParam(value = "selectedNodeId", required = false) String selectedNodeId) throws JsonGenerationException, JsonMappingException, IOException {
		ITreeBuilder builder = factory.createTreeBuilder(request);
		TreeState treeState = factory.getTreeState(request);

		// Recording the fetched node as open before building means a later top-level rebuild shows
		// it expanded.
		if (nodeId != null && treeState != null) {
			treeState.addOpenNode(nodeId);
		}

		// This runs only on a top-level load, so the ancestors of the selected node are already in
		// the open set when buildTreeStructure runs.
		if (nodeId == null && selectedNodeId != null && treeState != null) {
			//expanding all ancestors up to selected node
			AbstractTreeBuilder.revealParentNodesOfSelected(builder, treeState, selectedNodeId);
		}

		List<TreeNode> nodes = builder.buildTreeStructure(nodeId, treeState == null ? new TreeState() : treeState);
		nodes = setupRootNode(nodes, request, nodeId);

		// The node list, possibly wrapped under one root, is written as a JSON array string.
		ObjectMapper jsonMapper = new ObjectMapper();
		String json = jsonMapper.writeValueAsString(nodes);

		return new JsonView(json);
	}

	/**
	 * A blank nodeId (null, empty or whitespace) wraps the nodes under the "Documents" root. An id
	 * such as "42-" looks up artifact 42 for the current user, and the nodes are wrapped under a
	 * root named after it only when the artifact is of type 12. Any exception from the lookup, the
	 * id parse or the type check leaves the nodes unwrapped. Any other id returns the nodes
	 * unchanged.
	 */
	private List<TreeNode> setupRootNode(List<TreeNode> nodes, HttpServletRequest request, String nodeId) {
		if (StringUtils.isBlank(nodeId)) {
			TreeNode root = createHeadRevisionRootNode(request);
			root.setChildren(nodes);
			nodes = Collections.singletonList(root);
		} else if (isBaselineRequest(nodeId)) {
			try {
				UserDto user = ControllerUtils.getCurrentUser(request);
				ArtifactDto artifact = artifactManager.findById(user, extractBaselineId(nodeId));
				// 12: baseline artifact type
				if (artifact.isA(12)) {
					TreeNode root = createBaselineRootNode(request, artifact.getName());
					root.setChildren(nodes);
					nodes = Collections.singletonList(root);
				}
			} catch (Exception ignore) {
			}
		}
		return nodes;
	}

	private JsTreeNode createHeadRevisionRootNode(HttpServletRequest request) {
		SimpleMessageResolver resolver = SimpleMessageResolver.getInstance(request);
		return createRootNode(request, resolver.getMessage("Documents"),
				"/images/newskin/item/directory-m.png", 2);
	}

	private JsTreeNode createBaselineRootNode(HttpServletRequest request, String name) {
		return createRootNode(request, name,
				"/images/newskin/item/baseline-m.png", 12);
	}

	/**
	 * The root is created in the opened state so its children show at once, and the icon path is
	 * prefixed with the context path. The background colour comes from a throwaway ArtifactDto
	 * that holds only the type id and the current time. The "documentRootNode" class marks the
	 * node for the client.
	 */
	private JsTreeNode createRootNode(HttpServletRequest request, String label, String iconUrl, int artifactTypeId) {
		JsTreeNode root = new JsTreeNode("-1", label);
		root.setState(NodeState.openedState);
		root.setIcon(request.getContextPath() + iconUrl);

		ArtifactDto dto = new ArtifactDto();
		dto.setLastModifiedAt(new Date());
		dto.setTypeId(artifactTypeId);
		root.setIconBgColor(ColoredEntityIconProvider.getInstance().getIconBgColor(dto));
		root.getAttr().put("class", "documentRootNode");
		return root;
	}

	/**
	 * Returns TRUE even when there is no TreeState and nothing was removed.
	 */
	@RequestMapping(value = "/ajax/closeDocumentNode.spr", method = RequestMethod.POST)
	public JsonView closeNode(HttpServletRequest request,
			@RequestParam("nodeId") String nodeId) {

		TreeState treeState = factory.getTreeState(request);
		if (treeState != null) {
			treeState.removeOpenNode(nodeId);
		}

		return JsonView.TRUE;
	}

	/**
	 * Returns TRUE even when there is no TreeState to record the node in.
	 */
	@RequestMapping(value = "/ajax/openDocumentNode.spr", method = RequestMethod.POST)
	public JsonView openNode(HttpServletRequest request,
			@RequestParam("nodeId") String nodeId) {

		TreeState treeState = factory.getTreeState(request);
		if (treeState != null) {
			treeState.addOpenNode(nodeId);
		}

		return JsonView.TRUE;
	}

	/**
	 * matches() tests the whole string: digits followed by exactly one '-' or '/'. So "42-" and
	 * "42/" match, while "42", "42-7" and "-" do not.
	 */
	private boolean isBaselineRequest(String nodeId) {
		return nodeId.matches("\\d+[\\-/]");
	}

	/**
	 * split drops the trailing empty piece, so "42-" gives ["42"] and the result is 42. A digit
	 * run too long for an int throws NumberFormatException, which the caller's catch swallows.
	 */
	private Integer extractBaselineId(String nodeId) {
		String[] parts = nodeId.split("[\\-/]");
		return Integer.parseInt(parts[0]);
	}
}
