/*
 * Swing tree model that loads wiki structure on demand for one user: WikiPageNode.loadChildren
 * calls back into it for child pages, outgoing linked pages and attachment comments, and
 * createNodes turns the page lists into child nodes flagged as child, linked or both. Its Spring
 * beans are injected after construction by the locator, and the Config flags control test data and
 * what the nodes load and show.
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model;

import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.WikiPageCommentDao;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageCommentDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.apache.wicket.spring.injection.annot.SpringBean;

public class WikiStructureTreeModel extends DefaultTreeModel implements Serializable {
	private UserDto user;
	@SpringBean
	private EntityReferenceManager entityReferenceManager;
	@SpringBean
	private WikiPageCommentDao wikiPageCommentDao;
	@SpringBean
	private WikiPageManager wikiPageManager;
	private Config config;

	/**
	 * Display and loading options shared by reference between the tree model and its nodes; every
	 * flag except testMode starts true.
	 */
	public static class Config implements Serializable {
		private boolean testMode = false;
		private static final int NUM_DUMMY = 20;
		private boolean showLinkReason = true;
		private boolean showLinkedPages = true;
		private boolean showAttachments = true;

		public boolean isTestMode() {
			return testMode;
		}

		public void setTestMode(boolean testMode) {
			this.testMode = testMode;
		}

		public boolean isShowLinkReason() {
			return showLinkReason;
		}

		public void setShowLinkReason(boolean showLinkReason) {
			this.showLinkReason = showLinkReason;
		}

		public boolean isShowLinkedPages() {
			return showLinkedPages;
		}

		public void setShowLinkedPages(boolean showLinkedPages) {
			this.showLinkedPages = showLinkedPages;
		}

		public boolean isShowAttachments() {
			return showAttachments;
		}

		public void setShowAttachments(boolean showAttachments) {
			this.showAttachments = showAttachments;
		}

	}

	public WikiStructureTreeModel(WikiPageNode root, UserDto user, Config config) {
		super(root);

		// Ties the root back to this model so its loadChildren can reach the lookup methods; the
		// locator creates the root without one.
		root.treeModel = this;
		this.user = user;

		this.config = config;
	}

	public UserDto getUser() {
		return user;
	}

	/**
	 * Merges both lists in a LinkedHashSet, linked pages first, so a page in both yields one node
	 * with both flags; e.g. linked [A,B] and children [B,C] give A linked, B child and linked, C
	 * child.
	 */
	public List<? extends LazyTreeNode> createNodes(TreeNode parent, List<WikiPageDto> pageChildren, List<WikiPageDto> linked) {
		Set<WikiPageDto> all = new LinkedHashSet<>();
		all.addAll(linked);
		all.addAll(pageChildren);

		Set<WikiPageDto> pageChildrenSet = new HashSet<>(pageChildren);
		Set<WikiPageDto> linkedSet = new HashSet<>(linked);

		List<LazyTreeNode> nodes = new ArrayList<>();
		for (WikiPageDto wiki : all) {
			boolean isChildren = pageChildrenSet.contains(wiki);
			boolean isLinked = linkedSet.contains(wiki);
			nodes.add(new WikiPageNode(parent, wiki, this, isChildren, isLinked, config));
		}
		return nodes;
	}

	public static class DummyWikiPage extends WikiPageDto {
		public DummyWikiPage(int parentId, int idx) {
			// Ids are parentId * 1000 + idx, e.g. parent 12 and index 3 give 12003.
			setId(parentId * 1000 + idx);
			setName("dummy - " + getId());
		}
	}

	public List<WikiPageDto> getChildrenWikiPages(WikiPageDto wikiPage) {
		try {
			if (wikiPageManager == null) {
				// AssertionError is an Error, not an Exception, so it passes the catch below
				// unwrapped.
				throw new AssertionError("WikiPageManager is null!");
			}
			List<WikiPageDto> pageChildren = wikiPageManager.findByParent(getUser(), wikiPage.getId());

			if (config.testMode) {
				// Copied before the dummies are appended so the list returned by the manager is
				// not modified.
				pageChildren = new ArrayList<>(pageChildren);
				for (int i = 0; i < Config.NUM_DUMMY; ++i) {
					final DummyWikiPage dummy = new DummyWikiPage(wikiPage.getId(), i);
					pageChildren.add(dummy);
				}
			}

			return pageChildren;
		} catch (Exception ex) {
			// Any checked or runtime exception from the lookup is printed and rethrown wrapped in
			// a RuntimeException.
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	public List<WikiPageDto> getLinkedWikiPages(WikiPageDto wikiPage) {
		// 5 is the entity type id of wiki pages
		List<EntityReferenceDto> pageOutgoingLinks = entityReferenceManager.findAndResolveBySource(getUser(),
				5, wikiPage.getId());

		List<WikiPageDto> referencedWikiPages = new ArrayList<>();
		for (EntityReferenceDto ref : pageOutgoingLinks) {
			// References whose target is not a wiki page are skipped.
			if (ref.getToDto() instanceof WikiPageDto) {
				referencedWikiPages.add((WikiPageDto)ref.getToDto());
			}
		}
		return referencedWikiPages;
	}

	public List<? extends LazyTreeNode> createAttachmentChildren(TreeNode parent, WikiPageDto wikiPage) {
		List<AttachmentsNode> nodes = new ArrayList<>();

		List<WikiPageCommentDto> pageComments = wikiPageCommentDao.findByWikiPageId(getUser(), wikiPage.getId());
		for (WikiPageCommentDto wikiPageCommentDto : pageComments) {
			// Only comments with a known data length above zero become attachment nodes; a null or
			// 0 length is left out.
			if (wikiPageCommentDto.getDataLength() != null && wikiPageCommentDto.getDataLength() > 0L) {
				nodes.add(new AttachmentsNode(parent, wikiPageCommentDto));
			}
		}
		return nodes;
	}
}
