/*
 * Base tree node wrapping a wiki page: it reads name, owner and description from the page, always
 * allows children and is selectable, and bases node identity on both the page and its position in
 * the tree, while subclasses use the tree model reference to load children.
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

import javax.swing.tree.TreeNode;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a wiki page in the tree.
 *
 */
abstract class AbstractWikiRefNode extends WikiTreeNode<WikiPageDto> {
	WikiStructureTreeModel treeModel;

	public AbstractWikiRefNode() {
	}

	public AbstractWikiRefNode(TreeNode parent, WikiPageDto wikiPage, WikiStructureTreeModel treeModel) {
		super(parent);
		setContent(wikiPage);
		this.treeModel = treeModel;
	}

	/**
	 * Builds a slash path from the descriptions of this node and its wiki-page ancestors, the top
	 * node giving an empty string; e.g. root R, child described Alpha and grandchild with a blank
	 * description give /Alpha/-- for the grandchild.
	 */
	private String getPath() {
		if (getParent() instanceof AbstractWikiRefNode) {
			return ((AbstractWikiRefNode)getParent()).getPath() + "/" + getDescription();
		}
		return "";
	}

	public WikiPageDto getWikiPage() {
		return getContent();
	};

	@Override
	public String toString() {
		return "AbstractWikiRefNode[wikiPage=" + getWikiPage() + "]";
	}

	public WikiStructureTreeModel getTreeModel() {
		return treeModel;
	}

	/**
	 * Mixes the page id, or 0 when absent, with the path hash, so the same page under two parents
	 * hashes differently, matching equals below.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getContent() == null || getContent().getId() == null) ? 0 : getContent().getId().intValue());
		result += getPath().hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AbstractWikiRefNode other = (AbstractWikiRefNode)obj;
		if (getContent() == null) {
			if (other.getContent() != null)
				return false;
		} else if (!getContent().equals(other.getContent()))
			return false;
		if (!getPath().equals(other.getPath()))
			return false;
		return true;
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
	 * Trims the text and falls back to -- when it is null or blank; AttachmentsNode reuses this.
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

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public String getIcon() {
		return "/images/entity/wikipage.gif";
	}
}
