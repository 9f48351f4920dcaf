/*
 * Builds the child nodes of an SCM repository directory tree on demand. getSubNodes lists one
 * directory through ScmRepositoryManager, keeps only subdirectories and makes each a JsTreeNode
 * whose id is its relative path. getParentNodeId walks back up those ids by cutting at the last
 * slash. The request's branchOrTag parameter picks the branch or tag used by every listing and
 * link.
 */
package com.oblavel.codebeamer.ajax.tree.scmtree;

import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilder;
import com.oblavel.codebeamer.ajax.tree.JsTreeNode;
import com.oblavel.codebeamer.ajax.tree.NodeState;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 *
 * Tree builder for SCM (Source Control Management) directories
 *
 *
 */
public class SCMTreeBuilder extends AbstractTreeBuilder implements ITreeBuilder {
	private static final Logger logger = Logger.getLogger(SCMTreeBuilder.class);

	private UserDto user;

	private ScmRepositoryDto repository;

	private HttpServletRequest request;

	private ScmRepositoryManager scmRepositoryManager;

	public SCMTreeBuilder(UserDto user, ScmRepositoryDto repository, HttpServletRequest request, ScmRepositoryManager scmRepositoryManager) {
		this.user = user;
		this.repository = repository;
		this.request = request;
		this.scmRepositoryManager = scmRepositoryManager;
		this.hasChildrenEnabled = false;
	}

	@Override
	public List<TreeNode> getSubNodes(String nodeId) {
		// An empty list is returned when the repository is missing or unsaved, when listing fails,
		// or when the directory has no subdirectories.
		List<TreeNode> subNodes = Collections.emptyList();
		if (repository!=null && repository.getId()!=null) {
			String branchOrTag = StringUtils.trimToNull(request.getParameter("branchOrTag"));
			List<ScmDirEntry> dirContents = Collections.emptyList();
			try {
				// A null nodeId means the root: without branchOrTag the path stays null, with one
				// it becomes the empty string.
				String path = nodeId==null ? "" : nodeId;
				if(nodeId==null && branchOrTag==null) {
					path=null;
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Querying dir contents for path=<" + path+ ">, branchOrTag:<" + branchOrTag + "> on repository #" + repository);
				}
				dirContents = scmRepositoryManager.list(user, repository, path, branchOrTag, null, false).getList();
			} catch (ScmException e) {
				// The ScmException is logged and swallowed, so the tree shows an empty directory
				// instead of failing the request.
				logger.info("SCM exception on " + nodeId, e);
			}
			if(logger.isDebugEnabled()) {
				logger.debug("SCM entries found:" + dirContents);
			}
			if(dirContents!=null && dirContents.size()>0) {
				String contextPath = request.getContextPath();
				subNodes = new ArrayList<>(dirContents.size());
				for(ScmDirEntry scmFile: dirContents) {
					ScmDirEntry dir = scmFile;
					if (dir.isDirectory()) {
						// The relative path becomes the node id, which getParentNodeId later
						// splits on '/'.
						String id  = dir.getRelativePath();
						JsTreeNode node = new JsTreeNode(id, dir.getName());
						String openDirUrl = contextPath + ScmDirEntry.getOpenUrlLink(dir.getRelativePath(), true, branchOrTag, repository.getId());
						node.setLink(openDirUrl);
						node.setHref(openDirUrl);
						node.setIconBgColor(ColoredEntityIconProvider.getInstance().getIconBgColor("directory"));
						node.setIcon(contextPath + "/images/newskin/item/directory-m.png");
						// A node with children but no state yet is marked to load its children
						// lazily through ajax.
						boolean hasChildren = super.hasChildren(node.getId());
						node.setHasChildren(hasChildren);
						if(hasChildren && (node.getState()==null || node.getState().equals(NodeState.undefinedState))) {
							node.setAjaxLoaded();
						}
						subNodes.add(node);
					}
				}
				Collections.sort(subNodes);
			}
		}
		return subNodes;
	}

	@Override
	public String getParentNodeId(String nodeId) {
		if(nodeId==null) {
			return null;
		}
		// For example "src/main/java" gives "src/main", while a top-level "src" has no slash and
		// returns null, the root.
		int idx = nodeId.lastIndexOf("/");
		if(idx==-1) {
			return null;
		}
		String parentId = nodeId.substring(0, idx);
		if (logger.isDebugEnabled()) {
			logger.debug("Parent artifact id for: " + nodeId + " is :" +  parentId);
		}
		return parentId;
	}

	@Override
	protected void processOpenNode(TreeNode node) {
		JsTreeNode jsNode = (JsTreeNode)node;
		// Only nodes with children are switched to the opened state.
		if(jsNode.isHasChildren()) {
			jsNode.setState(NodeState.openedState);
		}
	}
}
