package com.oblavel.codebeamer.ajax.tree.baselinetree;

import com.oblavel.codebeamer.ajax.tree.JsTreeNode;
import com.oblavel.codebeamer.ajax.tree.NodeState;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.controller.wiki.WikiTreeController;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the tree of a project's baselinable content (see /baselines/ajax/tree.spr): the project
 * with its document directories, its wiki pages and its trackers. The directory and wiki nodes are
 * loaded on demand, one level at a time, by their {@link NodeType}.
 */
public class BaselineTreeBuilder {

	/**
	 * The kinds of nodes; the type of a node is its "type" attribute, passed back when its children
	 * are asked for.
	 */
	public enum NodeType {
		PROJECT, DIRECTORY, WIKI, TRACKER
	}

	private final Integer projectId;
	private final String contextPath;
	private final HttpServletRequest request;
	private final WikiTreeController wikiTreeController;
	private final ArtifactDao artifactDao;

	public BaselineTreeBuilder(Integer projectId, String contextPath, HttpServletRequest request, WikiTreeController wikiTreeController,
			ArtifactDao artifactDao, TrackerManager trackerManager) {
		this.projectId = projectId;
		this.contextPath = contextPath;
		this.request = request;
		this.wikiTreeController = wikiTreeController;
		this.artifactDao = artifactDao;
	}

	/**
	 * @param projectName the name of the project (the root node)
	 * @param directoryRoot the root of the project's document directories
	 * @param trackers the trackers of the project, in display order
	 * @return the open project node with the documents, wiki and tracker nodes below it
	 */
	public List<TreeNode> buildBaselineRootTree(String projectName, Directory.Node directoryRoot, List<TrackerDto> trackers) {
		// The "project-" prefix keeps the root id, e.g. "project-12", apart from the bare numeric
		// tracker ids such as "12".
		JsTreeNode projectNode = createNode("project-" + projectId, projectName, NodeType.PROJECT);
		// The root is sent opened with its children already set, so they are never asked for
		// separately.
		projectNode.setState(NodeState.openedState);
		projectNode.setHasChildren(true);

		List<TreeNode> children = new ArrayList<TreeNode>();
		// Without a directory root the tree has no documents node.
		if (directoryRoot != null) {
			children.add(createDirectoryNode(directoryRoot));
		}
		// The id "wiki" marks the wiki root; buildSubTreeForType turns it into a null parent to
		// get the top pages.
		children.add(createNode("wiki", "Wiki", NodeType.WIKI).setAjaxLoaded());
		for (TrackerDto tracker : trackers) {
			JsTreeNode trackerNode = createNode(String.valueOf(tracker.getId()), tracker.getName(), NodeType.TRACKER);
			trackerNode.setIcon(contextPath + ColoredEntityIconProvider.getInstance().getIconUrl(tracker));
			trackerNode.setIconBgColor(ColoredEntityIconProvider.getInstance().getIconBgColor(tracker));
			children.add(trackerNode);
		}
		projectNode.setChildren(children);

		List<TreeNode> result = new ArrayList<TreeNode>();
		result.add(projectNode);
		return result;
	}

	/**
	 * @param type the type of the node whose children are asked for
	 * @param nodeId the id of that node
	 * @param project the project of the tree
	 * @return the child nodes: the sub directories of a directory, the child pages of a wiki node
	 *         (the top pages for the "wiki" node); none for the other types
	 */
	public List<TreeNode> buildSubTreeForType(NodeType type, String nodeId, ProjectDto project) {
		List<TreeNode> result = new ArrayList<TreeNode>();
		switch (type) {
			case DIRECTORY:
				// For directories the node id has to be numeric; Integer.valueOf throws
				// NumberFormatException otherwise.
				Directory.Node directory = artifactDao.getDirectory(project.getId()).getNode(Integer.valueOf(nodeId));
				if (directory != null) {
					for (Directory.Node child : directory.getChildren(Boolean.FALSE)) {
						result.add(createDirectoryNode(child));
					}
				}
				break;
			case WIKI:
				// For the "wiki" node this gives the top pages; for any other id, the children of
				// that page.
				result.addAll(wikiTreeController.getWikiNodes(request, project.getId(), "wiki".equals(nodeId) ? null : nodeId, null, 1));
				for (TreeNode child : result) {
					if (child instanceof JsTreeNode) {
						((JsTreeNode) child).setTypeName(NodeType.WIKI.name());
					}
				}
				break;
			// Project and tracker nodes have nothing below them here, so an empty list is
			// returned.
			default:
				break;
		}
		return result;
	}

	private JsTreeNode createDirectoryNode(Directory.Node directory) {
		JsTreeNode node = createNode(String.valueOf(directory.getId()), directory.getName(), NodeType.DIRECTORY);
		node.setIcon(contextPath + "/images/newskin/item/directory-m.png");
		// Only directories with subdirectories load children on demand; the others are leaves.
		if (!directory.getChildren(Boolean.FALSE).isEmpty()) {
			node.setAjaxLoaded();
		}
		return node;
	}

	private JsTreeNode createNode(String id, String text, NodeType type) {
		JsTreeNode node = new JsTreeNode(id, text);
		node.setTypeName(type.name());
		return node;
	}
}
