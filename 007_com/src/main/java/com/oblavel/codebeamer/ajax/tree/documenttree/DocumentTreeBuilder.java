package com.oblavel.codebeamer.ajax.tree.documenttree;

import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilder;
import com.oblavel.codebeamer.ajax.tree.JsTreeNode;
import com.oblavel.codebeamer.ajax.tree.NodeState;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.impl.CacheEntryHandler;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.servlet.docs.ArtifactConstants;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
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
 * Class for building the document tree structure.
 */
public class DocumentTreeBuilder extends AbstractTreeBuilder implements ITreeBuilder {
	/**
	 * Logger for this class.
	 */
	private static final Logger logger = Logger.getLogger(DocumentTreeBuilder.class);

	/**
	 * The document types - directories (2) and baselines (12).
	 */
	private static final List<Integer> DIR_TYPES = Arrays.asList( 2, 12 );
	
	/**
	 * The project identifier for which the document tree will be returned.
	 */
	private Integer projectId;

	/**
	 * The http request.
	 */
	private HttpServletRequest request;

	/**
	 * The DAO for extracting artifact data from database.
	 */
	private ArtifactDao artifactDao;
	
	/**
	 * User with whose credentials the DB queries have to be run.
	 */
	private UserDto user;
	
	/**
	 * Creates a new instance of {@link DocumentTreeBuilder}.
	 *
	 * @param user the current user, used to fetch {@link ProjectPermission} values
	 * @param projectId the project id to which the documents are available
	 * @param request the current http request, used to extract additional information for a node, as well as the context path
	 * @param artifactDao the {@link ArtifactDao} used to get all the document related information
	 */
	public DocumentTreeBuilder(UserDto user, Integer projectId, HttpServletRequest request, ArtifactDao artifactDao) {
		this.user = user;
		this.projectId = projectId;
		this.request = request;
		this.artifactDao = artifactDao;
	}


	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.ajax.tree.ITreeBuilder#getSubNodes(java.lang.String)
	 */
	@Override
	public List<TreeNode> getSubNodes(String nodeId) {
		// A null nodeId yields a null revision, which is treated as the project root in head
		// coordinates.
		ArtifactRevision<ArtifactDto> parent = getArtifactRevision(nodeId);
		List<TreeNode> subNodes;

		if(parent==null || parent.getBaseline()==null) {
			subNodes = getTreeNodesForHeadRevision(parent);
		} else {
			subNodes = getTreeNodesForBaseline(parent);
		}

		return subNodes;
	}

	private List<TreeNode> getTreeNodesForHeadRevision(ArtifactRevision<ArtifactDto> parent) {
		Directory project = artifactDao.getDirectory(projectId);
		// With no artifact id the children of the project root are listed; an id that is not in
		// the directory gives a null node and so an empty list.
		Directory.Node parentNode = parent!=null && parent.getId()!=null ? project.getNode(parent.getId()) : project.getRoot();
		
		List<Directory.Node> children = getChildrenNodes(parentNode);

		if (!children.isEmpty()) {
			// The project holds only the id; it is shared by all child artifacts and used for the
			// add-document permission check.
			ProjectDto projectDto = projectId != null ? new ProjectDto(projectId, null) : null;

			List<ArtifactDto> artifacts = convertChildrenToArtifacts(parent, children, projectDto);

			if (!artifacts.isEmpty()) {
				// Sorted before the permission check so the resulting tree nodes keep the
				// artifacts' natural order.
				Collections.sort(artifacts);
				
				return convertArtifactsToTreeNodes(artifacts, projectDto);
			}
		}

		return Collections.emptyList();
	}

	private List<Directory.Node> getChildrenNodes(Directory.Node node) {
		return node != null ? node.getChildren(Boolean.FALSE) : Collections.<Directory.Node> emptyList();
	}


	private ArtifactDto getParentArtifact(ArtifactRevision<ArtifactDto> parent, ProjectDto project) {
		ArtifactDto parentArtifact = null;

		if (parent!=null && parent.getId() != null) {
			parentArtifact = new ArtifactDto();
			parentArtifact.setId(parent.getId());
			parentArtifact.setProject(project);
		}

		return parentArtifact;
	}

	private ArtifactDto getChildDirectoryArtifact(ArtifactRevision<ArtifactDto> parent, Directory.Node child, ProjectDto project) {
		ArtifactDto childDir = new ArtifactDto();
		childDir.setId(child.getId());
		childDir.setName(child.getName());
		childDir.setTypeId(child.getType());
		childDir.setDeletedLevel(child.getDeletedLevel());
		childDir.setParent(getParentArtifact(parent, project));
		childDir.setProject(project);

		// The notification field is reused here to carry the number of direct subdirectories, read
		// back as childCount when building tree nodes.
		childDir.setNotification(countSubDirectories(child.getChildren(Boolean.FALSE)));
		return childDir;
	}

	private List<ArtifactDto> convertChildrenToArtifacts(ArtifactRevision<ArtifactDto> parent, List<Directory.Node> children, ProjectDto project) {
		List<ArtifactDto> artifacts = new ArrayList<ArtifactDto>(children.size());

		for (Directory.Node child : children) {
			// Only type 2 children are listed, and names in DOCUMENT_NAMES_TO_IGNORE are skipped.
			boolean isPermittedDirectoryNode = child.isA(2) && !ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE.contains(child.getName());
			if (isPermittedDirectoryNode) {
				ArtifactDto childDir = getChildDirectoryArtifact(parent, child, project);
				artifacts.add(childDir);
			}
		}

		return artifacts;
	}

	private List<TreeNode> convertArtifactsToTreeNodes(List<ArtifactDto> artifacts, ProjectDto project) {
		EntityCache cache = EntityCache.getInstance(user);
		CacheEntryHandler<ArtifactDto> checker = (CacheEntryHandler<ArtifactDto>)artifactDao;
		// Permission data is prepared for the whole batch once, before the per-artifact checks
		// below.
		checker.preparePermissionCheck(cache, artifacts);

		List<TreeNode> treeNodes = new ArrayList<TreeNode>(artifacts.size());

		for (ArtifactDto childArtifact : artifacts) {

			// checkPermissions may return a replacement or null; the loop variable is reassigned
			// so later reads use the checked artifact.
			boolean permissionsAreOkay =
				(childArtifact = checker.checkPermissions(cache, childArtifact)) != null
					&& childArtifact.isReadable();

			boolean isBaseline = childArtifact != null && childArtifact.isA(12);

			if (permissionsAreOkay) {
				String childNodeId = childArtifact.getId().toString();
				int childCount = childArtifact.getNotification();
				String openDirUrl = ArtifactListContextActionMenuBuilder.getOpenDirectoryURL(request, childArtifact);

				// Baseline artifacts are skipped in the head tree.
				if (!isBaseline) {
					JsTreeNode childNode = new JsTreeNode(childNodeId, childArtifact.getName());
					childNode.setLink(openDirUrl);
					childNode.setHref(childArtifact.getUrlLink());
					// Nodes with subdirectories are marked for lazy loading of their children.
					if (childCount > 0) {
						childNode.setAjaxLoaded();
					}
					childNode.setIcon(request.getContextPath() + "/images/newskin/item/directory-m.png");
					childNode.setIconBgColor(ColoredEntityIconProvider.neutralColor);
					childNode.getAttr().put("baseline", Boolean.toString(false));

					boolean canAddNewDocuments = childArtifact.isWritable() && cache.hasPermission(project, ProjectPermission.document_add);
					childNode.getAttr().put("canAddNewDocuments", Boolean.toString(canAddNewDocuments));

					treeNodes.add(childNode);
				}
			}
		}

		return treeNodes;
	}


	/**
	 * Populate a sub-tree of the related baseline structure.
	 * 
	 * @param parent the root revision of the baseline sub-tree to populate. Not <code>null</code>, has non-null baseline.
	 * @return an empty list or the direct children of the specified baseline node (in baseline coordinates).
	 */
	private List<TreeNode> getTreeNodesForBaseline(ArtifactRevision<ArtifactDto> parent) {
		List<TreeNode> subNodes = Collections.emptyList();

		Directory baseline = parent.getBaseline();

		// Only directory and baseline types are fetched, excluding the ignored document names.
		List<ArtifactRevision<ArtifactDto>> children = artifactDao.getChildRevisions(user, parent, DIR_TYPES, ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE, null);
		if (children != null && children.size() > 0) {
			// root baseline directory is the baseline id
			String prefix = baseline.getRoot().getId().toString()+"-";
			String suffix = "&revision=" + baseline.getRoot().getId();

			subNodes = new ArrayList<TreeNode>(children.size());
			for (ArtifactRevision<ArtifactDto> child : children) {
				// only the provided baseline coordinates are looked at
				Directory.Node childNode = baseline.getNode(child.getId());
				if (childNode==null) {
					// children without a node in the baseline structure are not displayed
					continue;
				}
				int childCount = countSubDirectories(childNode.getChildren(Boolean.FALSE));
				if (!childNode.isDeleted()) {
					String href = "/proj/doc.do?doc_id=" + child.getId() + suffix;
					JsTreeNode subNode = new JsTreeNode(prefix+childNode.getId(), childNode.getName());
					subNode.setHref(href);
					subNode.setLink(request.getContextPath() + href);
					subNode.setHasChildren(childCount > 0);
					// Nodes without subdirectories get the undefined state so no expand control is
					// offered.
					subNode.setState(childCount > 0 ? NodeState.closedState : NodeState.undefinedState);
					subNode.setIcon( request.getContextPath() + "/images/newskin/item/directory-m.png" );
					subNode.setIconBgColor( ColoredEntityIconProvider.expiredColor );
					subNodes.add(subNode);
				}
			}
		}

		return subNodes;
	}

	/**
	 * Convenience method to build an {@link ArtifactRevision} from a <i>nodeId</i>, which is either an artifact id
	 * or a baseline id and an artifact id separated by '-' or '/'.
	 * 
	 * @param nodeId the tree node id
	 * @return the representation according to the input.
	 */
	protected ArtifactRevision<ArtifactDto> getArtifactRevision(String nodeId) {
		ArtifactRevision<ArtifactDto> parent = null;
		if (nodeId != null) {
			int artifactId = 0, baselineId = 0;
			// '/' is accepted as an alternative separator; "1234/56" and "1234-56" parse the same.
			nodeId = nodeId.replace("/", "-");
			final int sepIdx = nodeId.indexOf('-');
			if (sepIdx < 0) {
				// Unparsable or empty parts become 0 through NumberUtils.toInt, which below turns
				// into a null id.
				artifactId = NumberUtils.toInt(StringUtils.trimToNull(nodeId));
			} else {
				baselineId = NumberUtils.toInt(StringUtils.trimToNull(nodeId.substring(0, sepIdx)));
				artifactId = NumberUtils.toInt(StringUtils.trimToNull(nodeId.substring(sepIdx + 1)));
			}

			// A baseline is looked up only for ids above 1000; smaller baseline parts are ignored
			// and the node is read in head coordinates.
			parent = new ArtifactRevision<ArtifactDto>(
					artifactId > 0 ? artifactId : null,
							null, // latest revision
							baselineId>1000 ? artifactDao.getBaseline(baselineId) : null);
		}
		return parent;
	}

	private int countSubDirectories(List<Directory.Node> subNodes) {
		if (subNodes != null && !subNodes.isEmpty()) {
			int count = 0;
			for (Directory.Node n : subNodes) {
				if (n.getType() == 2) {
					count++;
				}
			}
			return count;
		}

		return 0;
	}


	@Override
	public String getParentNodeId(String nodeId) {
		ArtifactRevision<ArtifactDto> child = getArtifactRevision(nodeId);
		if (child==null) return null;
		Directory.Node node = null;
		Directory baseline = child.getBaseline();
		if (baseline!=null) {
			if ((node = baseline.getNode(child.getId()))!=null) {
				Integer parentId = node.getParentId();
				if (parentId!=null) {
					// Parents inside a baseline are returned in the same "baselineId-artifactId"
					// form the subnodes use.
					return baseline.getRoot().getId().toString() + "-" + parentId;
				} else if (baseline.getRoot().getParentId()==null) {
					// A trailing '-' with no artifact id makes getArtifactRevision return a
					// revision with a null id in the baseline, i.e. the baseline root level.
					return baseline.getRoot().getId().toString() + "-";
				}
				// else: we could not resolve any parentId in the baseline coordinates,
				// proceed to head coordinates
			}
			// continue with the root node from baseline coordinates
			child.setId(baseline.getRoot().getId());
		}

		Directory directory = artifactDao.getDirectory(projectId);

		if ((node = directory.getNode(child.getId()))==null)
			return getParentNodeIdForAnyFile(nodeId);
		
		final Integer parentId = node.getParentId();
		return parentId != null ? parentId.toString() : null;
	}

	/**
	 * Tries to fetch the parent artifact id of the specified artifact.
	 *
	 * @param nodeId the artifact id
	 * @return the parent id of <code>nodeId</code>, or <code>null</code> if it cannot be determined
	 */
	private String getParentNodeIdForAnyFile(String nodeId) {
		if (nodeId != null) {
			try {
				// A baseline-form nodeId like "1234-56" is not a plain integer and ends in the
				// NumberFormatException branch, returning null.
				ArtifactDto artifact = artifactDao.findById(user, Integer.valueOf(nodeId));

				if (artifact == null) {
					// A null result is logged as missing access, as findById is run with the
					// user's credentials.
					logger.warn("User (" + user + ") has no access to document (id: " + nodeId + ")");
					return null;
				}

				Integer parentId = artifact.getParent() == null ? null : artifact.getParent().getId();
				return parentId == null ? null : parentId.toString();
			} catch (NumberFormatException ex) {
				logger.warn("getParentNodeIdForAnyFile, invalid node-id <" + nodeId + ">");
				return null;
			}
		}

		return null;
	}

	@Override
	protected void processOpenNode(TreeNode node) {
		final JsTreeNode jsNode = (JsTreeNode)node;
		if (jsNode.isHasChildren()) {
    		jsNode.setState(NodeState.openedState);
    	}
	}
}
