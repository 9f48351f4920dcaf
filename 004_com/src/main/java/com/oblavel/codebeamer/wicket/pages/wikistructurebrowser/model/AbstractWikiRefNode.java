/*
 * Base class for tree nodes that wrap a wiki page reference and expose its name, description,
 * owner and icon to the tree. Content is reduced to a plain version reference each time it is set.
 * Node identity combines that reference with the path of ancestor descriptions, so the same page
 * reached by two routes gives two distinct nodes. Subclasses supply children through loadChildren.
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;

import java.util.Collection;

import javax.swing.tree.TreeNode;

import org.apache.commons.lang.StringUtils;

/*
 * Common parent class for WikiRefNodes.
 */
abstract class AbstractWikiRefNode extends WikiTreeNode<VersionReferenceDto<WikiPageDto>> {

	/**
	 * Set by the constructor and read directly by subclasses in this package when they fetch
	 * children.
	 */
	WikiStructureTreeModel treeModel;

	public AbstractWikiRefNode() {
	}

	public AbstractWikiRefNode(TreeNode parent, VersionReferenceDto<WikiPageDto> wikiPage, WikiStructureTreeModel treeModel) {
		super(parent);
		setContent(wikiPage);
		this.treeModel = treeModel;
	}

	@Override
	public void setContent(VersionReferenceDto<WikiPageDto> content) {
		// convert to a plain VersionReferenceDto<WikiPageDto>
		if (content instanceof ArtifactRevision) {
			// Stores the revision's plain version reference, so equals compares the same kind of
			// object whichever form was passed in.
			content = ((ArtifactRevision<WikiPageDto>) content).getVersionReference();
		}

		super.setContent(content);
	}

	@Override
	Collection<? extends LazyTreeNode> loadChildren() {
		// Should be overriden by child classes.
		return null;
	}

	/**
	 * Recurses while the parent is also a wiki reference node; the topmost such node yields "" and
	 * leaves out its own description. Example: root R, child A with description "a", grandchild B
	 * with "b" give "", "/a" and "/a/b".
	 */
	private String getPath() {
		if (getParent() instanceof AbstractWikiRefNode) {
			return ((AbstractWikiRefNode)getParent()).getPath() + "/" + getDescription();
		} else {
			return "";
		}
	}

	public WikiPageDto getWikiPage() {
		return getContent().getDto();
	}

	@Override
	public String toString() {
		return "AbstractWikiRefNode[wikiPage=" + getWikiPage() + "]";
	}

	public WikiStructureTreeModel getTreeModel() {
		return treeModel;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Null content or a null id contributes 0; the path hash is then added on without the
		// prime factor.
		result = prime * result + ((getContent() == null || getContent().getId() == null) ? 0 : getContent().getId());
		// use path because a wiki page can appear multiple times with diffrent path in the tree
		result += getPath().hashCode();
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class match, so nodes of different subclasses are never equal even for the same
		// page.
		if (getClass() != obj.getClass()) {
			return false;
		}
		AbstractWikiRefNode other = (AbstractWikiRefNode) obj;
		if (getContent() == null) {
			if (other.getContent() != null) {
				return false;
			}
		} else if (!getContent().equals(other.getContent())) {
			return false;
		}
		// Two nodes with the same page are equal only when they sit under the same description
		// path.
		return getPath().equals(other.getPath());
	}

	@Override
	public String getName() {
		return getWikiPage().getName();
	}

	@Override
	public String getDescription() {
		return renderDescription(getWikiPage().getDescription());
	}

	/**
	 * Trims the text; null, empty or blank input becomes "--", so "  x " gives "x".
	 */
	public static String renderDescription(String desc) {
		desc = StringUtils.trimToNull(desc);

		if (desc == null) {
			desc = "--";
		}

		return desc;
	}

	@Override
	public UserDto getOwner() {
		return getWikiPage().getOwner();
	}

	@Override
	public boolean getAllowsChildren() {
		return true;
	}

	/**
	 * Every wiki reference node is selectable, which makes its checkbox visible.
	 */
	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public String getIcon() {
		return "images/entity/wikipage.gif";
	}
}
