package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model;

import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreeNode;

import org.apache.wicket.util.string.Strings;

/**
 * Represents a wiki page in the tree.
 *
 */
public class WikiPageNode extends AbstractWikiRefNode {
	/**
	 * True if this wiki page is child to the parent one.
	 */
	private boolean child;
	/**
	 * True if this wiki page is linked to the parent one.
	 */
	private boolean linked;
	/**
	 * Display configuration
	 */
	private WikiStructureTreeModel.Config config;

	public WikiPageNode() {
	}

	public WikiPageNode(TreeNode parent, WikiPageDto wikiPage, WikiStructureTreeModel treeModel, boolean child, boolean linked, WikiStructureTreeModel.Config config) {
		super(parent, wikiPage, treeModel);
		this.child = child;
		this.linked = linked;
		this.config = config;
	}

	/**
	 * Children are loaded lazily from the tree model, and the config decides whether linked pages
	 * and attachments are fetched at all.
	 */
	@Override
	Collection<? extends LazyTreeNode> loadChildren() {
		WikiPageDto wikiPage = getContent();

		List<WikiPageDto> childrenWikiPages = treeModel.getChildrenWikiPages(wikiPage);
		List<WikiPageDto> linkedWikiPages = config.isShowLinkedPages() ? treeModel.getLinkedWikiPages(wikiPage) : Collections.<WikiPageDto>emptyList();
		List<? extends LazyTreeNode> attachments = config.isShowAttachments() ? treeModel.createAttachmentChildren(this, wikiPage) : Collections.<LazyTreeNode>emptyList();

		// Order matters for display: wiki pages come first, then attachments.
		List<LazyTreeNode> children = new ArrayList<>();
		// wiki pages first
		children.addAll(treeModel.createNodes(this, childrenWikiPages, linkedWikiPages));
		// then the attachments
		children.addAll(attachments);

		return children;
	}

	@Override
	public String getName() {
		// need to sanitize the name by escaping HTML
		String name = super.getName();
		// The name is escaped before markup is appended, so only the small tags below stay as
		// HTML.
		name = Strings.escapeMarkup(name).toString();

		// The root has no parent and therefore no link reason to show.
		if (getParent() == null) {
			// the root node
			return name;
		}

		if (config.isShowLinkReason()) {
			if (linked) {
				name += " <small>(linked)</small>";
			}
			if (child) {
				name += " <small>(child)</small>";
			}
		}
		return name;
	}

	public boolean isChild() {
		return child;
	}

	public boolean isLinked() {
		return linked;
	}
	
	/**
	 * Icon path is built from the flags. For example, a page that is both linked and a child gives
	 * "/images/wikipage-linked-child.png".
	 */
	@Override
	public String getIcon() {
		// choose a wikipage icon based on hierarchy
		if (linked || child)
		{
			String icon="/images/wikipage";
			if(linked) {
				icon+="-linked";
			}
			if(child) {
				icon+="-child";
			}
			icon+=".png";
			return icon;
		}
		else
		{
			return super.getIcon();
		}
		
	}
}
