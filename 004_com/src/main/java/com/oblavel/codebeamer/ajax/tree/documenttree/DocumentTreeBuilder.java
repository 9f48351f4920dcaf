package com.oblavel.codebeamer.ajax.tree.documenttree;

import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilder;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.acl.AclArtifactDtoPermission;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.servlet.docs.ArtifactConstants;
import com.oblavel.codebeamer.ui.view.actionmenubuilder.ArtifactListContextActionMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Tree structure provider for the project document tree
 */
public class DocumentTreeBuilder extends AbstractTreeBuilder implements ITreeBuilder {

	private static final Logger logger = Logger.getLogger(DocumentTreeBuilder.class);

	private UserDto user;

	private Integer projectId;

	private HttpServletRequest request;

	private ArtifactDao artifactDao;

	/**
	 * Directory types shown in the tree. Type 12 is handled as a baseline folder below.
	 */
	private static final List<Integer> DIR_TYPES = Arrays.asList(new Integer[] {2, 12});


	/**
	 * @param user user logged in
	 * @param projectId current project invoked from
	 */
	public DocumentTreeBuilder(UserDto user, Integer projectId, HttpServletRequest request, ArtifactDao artifactDao) {
		this.user = user;
		this.projectId = projectId;
		this.request = request;
		this.artifactDao = artifactDao;
	}


	/**
	 * Parse baseline and artifact data from nodeId
	 */
	protected ArtifactRevision<ArtifactDto> parseNodeId(String nodeId) {
		// Node id is "artifactId" or "baselineId/artifactId". For example, "57" gives artifact 57
		// with no baseline, "90/57" gives baseline 90 and artifact 57, and "90/" gives baseline 90
		// with a null artifact. A null nodeId returns null. Non-numeric parts throw
		// NumberFormatException.
		ArtifactRevision<ArtifactDto> parent = null;
		if (nodeId != null) {
			Integer artifactId = null;
			Integer baselineId = null;
			int sepIdx = nodeId.indexOf('/');
			if (sepIdx < 0) {
				artifactId = NumberUtils.createInteger(StringUtils.trimToNull(nodeId));
			} else {
				baselineId = NumberUtils.createInteger(StringUtils.trimToNull(nodeId.substring(0, sepIdx)));
				artifactId = NumberUtils.createInteger(StringUtils.trimToNull(nodeId.substring(sepIdx + 1)));
			}
			parent = new ArtifactRevision<ArtifactDto>(artifactId, null, artifactDao.getBaseline(baselineId));
		}

		return parent;
	}


	public List<TreeNode> getSubNodes(String nodeId) {
		List<TreeNode> subNodes = Collections.emptyList();
		ArtifactRevision<ArtifactDto> parent = parseNodeId(nodeId);

		// Baseline branch: children come from the baseline's directory snapshot, and deleted nodes
		// are skipped.
		if (parent != null && parent.getBaseline() != null) {
			Directory baseline = parent.getBaseline();

			List<ArtifactRevision<ArtifactDto>> children = artifactDao.getChildRevisions(user, parent, DIR_TYPES, ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE, null);
			if (children != null && children.size() > 0) {
				// With baseline root 90 and child 57, this gives node id "90/57" and a link ending
				// "doc_id=57&revision=90". The prefix keeps deeper lookups inside the same
				// baseline.
				String prefix = baseline.getRoot().getId().toString() + "/";
				String suffix = "&revision=" + baseline.getRoot().getId();

				subNodes = new ArrayList<TreeNode>(children.size());

				for (ArtifactRevision<ArtifactDto> child : children) {
					Directory.Node childNode = baseline.getNode(child.getId());

					if (childNode != null && !childNode.isDeleted()) {
						TreeNode subNode = new TreeNode(prefix + childNode.getId(), childNode.getName());
						subNode.setLink(request.getContextPath() + "/proj/doc.do?doc_id=" + child.getId() + suffix);

						// No need for Artifact object for this simple Tree
						subNode.setHasChildren(! childNode.getChildren(false).isEmpty());

						subNodes.add(subNode);
					}
				}
			}
		} else {
			// Live branch: a null nodeId or an id without an artifact part starts at the project
			// root.
			Directory project = artifactDao.getDirectory(projectId);
			Directory.Node node = (parent != null && parent.getId() != null) ? project.getNode(parent.getId()) : project.getRoot();
			List<Directory.Node> children = (node != null) ? node.getChildren(false) : Collections.<Directory.Node>emptyList();

			if (! children.isEmpty()) {
				// Fill parent related object with the required data and Children list with Artifact objects
				ArtifactDto parentArtifact = null;

				// Stays null for top-level folders.
				if (parent != null && parent.getId() != null) {
					parentArtifact = new ArtifactDto();
					parentArtifact.setId(parent.getId());
				}

				List<ArtifactDto> artifacts = new ArrayList<ArtifactDto>(children.size());

				for (Directory.Node child : children) {
					if (child.getType() == 2 || child.getType() == 12) {
						// Ignore special folders
						if (ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE.contains(child.getName())) {
							continue;
						}

						ArtifactDto childDir = new ArtifactDto();
						childDir.setId(child.getId());
						childDir.setName(child.getName());
						childDir.setTypeId(child.getType());
						childDir.setDeleted(child.getDeleted());
						childDir.setParent(parentArtifact);

						// Number of children
						childDir.setNotification(child.getChildren(false).size());

						artifacts.add(childDir);
					}
				}

				if (! artifacts.isEmpty()) {
					// Permissions must be set before the isReadable filter below, otherwise every
					// folder could be dropped or shown wrongly.
					AclArtifactDtoPermission.setUserPermissions(user, artifacts);

					if (artifacts.size() > 1) {
						Collections.sort(artifacts);
					}

					// Fill the Tree node list with all attributes.
					subNodes = new ArrayList<TreeNode>(artifacts.size());

					for (ArtifactDto childArtifact : artifacts) {
						if (childArtifact.isReadable()) { // Do not add hidden folders to simple Document tree
							String childNodeId = childArtifact.getId().toString();

							// Use the default (trunk) URL
							String openDirUrl = ArtifactListContextActionMenuBuilder.getOpenDirectoryURL(request, childArtifact);

							// Allow browsing (and opening links) in baseline directories too
							if (childArtifact.isA(12)) {
								Directory baseline = artifactDao.getBaseline(childArtifact.getId());

								// A baseline folder gets id "baselineId/". If its root has a
								// parent, the original artifact id is appended, for example
								// "90/57", so parseNodeId resolves both parts.
								childNodeId += "/";

								if (baseline.getRoot().getParentId() != null) {
									// Use the original artifact id too
									childArtifact.setId(baseline.getRoot().getParentId());
									childNodeId += childArtifact.getId().toString();

									openDirUrl = request.getContextPath() + childArtifact.getUrlLinkVersioned(baseline.getRoot().getId());
								}

								// For baseline folders: Number of children
								childArtifact.setNotification(baseline.getRoot().getChildren(false).size());
							}

							TreeNode childNode = new TreeNode(childNodeId, childArtifact.getName());
							childNode.setLink(openDirUrl);
							childNode.setHasChildren(childArtifact.getNotification() > 0);

							subNodes.add(childNode);
						}
					}
				}
			}
		}

		return subNodes;
	}


	public String getParentNodeId(String nodeId) {
		ArtifactRevision<ArtifactDto> child = parseNodeId(nodeId);

		if (child != null) {
			Directory.Node node = null;
			Directory baseline = child.getBaseline();

			if (baseline != null) {
				// Inside a baseline the parent is returned in the same "rootId/parentId" form. A
				// standalone baseline root returns "rootId/".
				if ((node = baseline.getNode(child.getId())) != null) {
					if (node.getParentId() != null) {
						return baseline.getRoot().getId().toString() + "/" + node.getParentId();
					} else if (baseline.getRoot().getParentId() == null) {
						// Baseline's root is a standard folder: Link to the fake root of the document
						return baseline.getRoot().getId().toString() + "/";
					}
				}

				// Fall back to the baseline's root in the live document
				child.setId(baseline.getRoot().getId());
			}

			Directory directory = artifactDao.getDirectory(projectId);

			// For a "baseline/artifact" id, the fallback's Integer.valueOf throws
			// NumberFormatException. This is logged, and the result is null.
			if ((node = directory.getNode(child.getId())) == null) {
				// Try to find parent node by retrieving the file's own data
				return getParentNodeIdForAnyFile(nodeId);
			}

			if (node.getParentId() != null) {
				return node.getParentId().toString();
			}
		}

		// No such node
		return null;
	}


	/**
	 * Fallback method to get parent node id of a regular file.
	 */
	private String getParentNodeIdForAnyFile(String nodeId) {
		if (nodeId!=null){
			try {
				// Get Artifact data to get parent info
				ArtifactDto artifact = artifactDao.findById(user, Integer.valueOf(nodeId));
				// findById returning null is treated as the user lacking access.
				if (artifact==null){
					logger.warn("User ("+user+") has no access to document (id: "+nodeId+")");
					return null;
				}
				Integer parentId = (artifact.getParent() == null) ? null : artifact.getParent().getId();
				return (parentId == null) ? null : parentId.toString();
			} catch (NumberFormatException ex) {
				logger.warn("getParentNodeIdForAnyFile, invalid node-id <" + nodeId + ">");
			}
		}
		return null;
	}
}
