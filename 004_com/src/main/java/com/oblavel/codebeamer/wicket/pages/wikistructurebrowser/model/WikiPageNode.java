package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.wicket.CBWicketApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreeNode;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.util.string.Strings;

/**
 * TreeNode containing a wiki page reference.
 */
public class WikiPageNode extends AbstractWikiRefNode {

	/**
	 * Indicating whether this node is a a child of it's parent.
	 * NOTE: an other parent MAYBE has same page in childs.
	 *
	 * @see #linked
	 */
	private boolean child;

	/**
	 * Indicating whether this node is a linked page of it's parent.
	 * NOTE: an other parent MAYBE has same page un-linked.
	 *
	 * @see #child
	 */
	private boolean linked;

	private WikiStructureTreeModel.Config config;

	private String labelLinked;
	private String labelchild;

	/**
	 * This limits the visible name; for example, a 40-character name is cut to 29 characters plus
	 * "...", and the full name goes in the tooltip.
	 */
	private static final int ABBREVIATE_LENGTH = 32;


	public WikiPageNode() {
		super();
	}

	/**
	 * @param parent - parent tree node, or null for the root node.
	 * @param wikiPage
	 * @param treeModel
	 * @param child - true if 'wikiPage' is a child of 'parent'.
	 * @param linked - true if 'wikiPage' is linked by 'parent'.
	 * @param config
	 */
	public WikiPageNode(TreeNode parent, VersionReferenceDto<WikiPageDto> wikiPage, WikiStructureTreeModel treeModel, boolean child, boolean linked, WikiStructureTreeModel.Config config) {
		super(parent, wikiPage, treeModel);
		this.child = child;
		this.linked = linked;
		this.config = config;

		// The labels are resolved once in the constructor, so this needs a running Wicket
		// application.
		SimpleMessageResolver messageResolver = CBWicketApplication.get().getSimpleMessageResolver();
		labelLinked = messageResolver.getMessage("wiki.WikiBrowserTreeTable.label.linked");
		labelchild = messageResolver.getMessage("wiki.WikiBrowserTreeTable.label.child");
	}

	@Override
	Collection<? extends LazyTreeNode> loadChildren() {
		VersionReferenceDto<WikiPageDto> wikiPage = getContent();

		// treeModel is null on the root node, so this would throw if the root loaded its own
		// children.
		List<VersionReferenceDto<WikiPageDto>> childrenWikiPages = treeModel.getChildrenWikiPages(wikiPage);

		List<VersionReferenceDto<WikiPageDto>> linkedWikiPages = config.isShowLinkedPages()
				? treeModel.getLinkedWikiPages(wikiPage)
				: Collections.emptyList();

		List<? extends LazyTreeNode> attachments = config.isShowAttachments()
				? treeModel.createAttachmentChildren(this, wikiPage)
				: Collections.emptyList();

		List<LazyTreeNode> children = new ArrayList<>();

		// Child and linked pages come first and attachments come after them, so attachments always
		// end the list.
		children.addAll(treeModel.createNodes(this, childrenWikiPages, linkedWikiPages));

		children.addAll(attachments);

		return children;
	}

	@Override
	public String getName() {
		String name = super.getName();

		String abbr = StringUtils.abbreviate(name, ABBREVIATE_LENGTH);
		// Both the tooltip and the visible text are escaped, because the result is inserted as
		// HTML.
		name = String.format("<span title='%s'>%s</span>", Strings.escapeMarkup(name), Strings.escapeMarkup(abbr));

		// The root never shows the linked or child labels.
		if (getParent() == null) {
			return name;
		}

		if (config.isShowLinkReason()) {
			String labelFragment = " <small>(%s)</small>";
			// A page can be both linked and a child; the labels are then appended in the order
			// linked, then child.
			if (this.linked) {
				name +=  String.format(labelFragment, labelLinked);
			}
			if (this.child) {
				name +=  String.format(labelFragment, labelchild);
			}
		}

		return name;
	}

	public boolean isChild(){
		return child;
	}

	public boolean isLinked(){
		return linked;
	}

	@Override
	public String getIcon() {
		if (!linked && !child) {
			return super.getIcon();
		}

		// For example, a page that is both gives "images/wikipage-linked-child.png".
		String icon = "images/wikipage";

		if (linked) {
			icon += "-linked";
		}

		if (child) {
			icon += "-child";
		}

		icon += ".png";
		return icon;
	}

}
