/*
 * Builds the lazily loaded tree for the wiki structure browser. createNodes merges a page's child
 * pages and the pages it links to into WikiPageNode entries, each flagged by which list it came
 * from. getChildrenWikiPages and getLinkedWikiPages supply those two lists, and
 * createAttachmentChildren supplies the attachment nodes. All lookups run as the user given to the
 * constructor, and the same Config object is handed to every node created here.
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiMarkupParser;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.spring.injection.annot.SpringBean;

public class WikiStructureTreeModel extends DefaultTreeModel implements Serializable {

	/**
	 * Filter passed to entityReferenceManager.findAndResolveBySource when getLinkedWikiPages
	 * collects the stored outgoing links of an unversioned page.
	 */
	public static final List<Integer> bodyRefs = Collections.singletonList(99);

	/**
	 * Display and test switches shared by the model and, through createNodes, by every
	 * WikiPageNode; in test mode getChildrenWikiPages appends NUM_DUMMY (20) made-up children to
	 * each page.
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


	private UserDto user;

	@SpringBean
	private EntityReferenceManager entityReferenceManager;

	@SpringBean
	private WikiPageManager wikiPageManager;

	private Config config;


	public WikiStructureTreeModel(WikiPageNode root, UserDto user, Config config) {
		super(root);
		// Gives the root node a reference back to this model, just as each WikiPageNode built in
		// createNodes receives one.
		root.treeModel = this;
		this.user = user;
		this.config = config;
	}

	public UserDto getUser() {
		return user;
	}

	/**
	 * Linked pages are added to the ordered set first and children second, so linked pages come
	 * first, and a page in both lists yields one node with both flags set. Example: linked [A, B]
	 * and children [B, C] give A (linked), B (child and linked), C (child). Duplicates are found
	 * through equals and hashCode of the references.
	 */
	public List<? extends LazyTreeNode> createNodes(TreeNode parent, List<? extends VersionReferenceDto<WikiPageDto>> pageChildren, List<? extends VersionReferenceDto<WikiPageDto>> linked) {

		LinkedHashSet<VersionReferenceDto<WikiPageDto>> all = new LinkedHashSet<VersionReferenceDto<WikiPageDto>>();
		all.addAll(linked);
		all.addAll(pageChildren);

		// Hash sets keep each membership check in the loop below constant time instead of a scan
		// of the original lists.
		Set<VersionReferenceDto<WikiPageDto>> pageChildrenSet = new HashSet<VersionReferenceDto<WikiPageDto>>(pageChildren);
		Set<VersionReferenceDto<WikiPageDto>> linkedSet = new HashSet<VersionReferenceDto<WikiPageDto>>(linked);
		List<LazyTreeNode> nodes = new ArrayList<LazyTreeNode>();
		for (VersionReferenceDto<WikiPageDto> wiki : all) {
			boolean isChildren = pageChildrenSet.contains(wiki);
			boolean isLinked = linkedSet.contains(wiki);
			nodes.add(new WikiPageNode(parent, wiki, this, isChildren, isLinked, config));
		}
		return nodes;
	}

	/**
	 * Fake page for test mode whose id packs the parent id and the index, e.g. parent 7 and index
	 * 3 give id 7003, named "dummy - 7003".
	 */
	public static class DummyWikiPage extends WikiPageDto {
		public DummyWikiPage(int parentId, int idx) {
			setId(parentId*1000 + idx);
			setName("dummy - " + getId());
		}
	}

	/**
	 * Returns the child pages of the given page version as seen by the user; a null or empty
	 * result from findChildPageRevisions gives an empty list. The AssertionError is an Error, so
	 * it passes the catch below unchanged, while any Exception is rethrown wrapped in a
	 * RuntimeException.
	 */
	public List<VersionReferenceDto<WikiPageDto>> getChildrenWikiPages(VersionReferenceDto<WikiPageDto> wikiPage) {
		List<VersionReferenceDto<WikiPageDto>> result = Collections.emptyList();
		try {
			if (wikiPageManager == null) {
				throw new AssertionError("WikiPageManager is null!");
			}
			List<ArtifactRevision<WikiPageDto>> found = wikiPageManager.findChildPageRevisions(user, wikiPage);

			if (found != null && found.size() > 0) {
				result = new ArrayList<VersionReferenceDto<WikiPageDto>>(found.size());
				for (ArtifactRevision<WikiPageDto> page : found) {
					result.add(page.getVersionReference());
				}
			}

			if (config.testMode) {
				// Collections.emptyList() rejects additions, so a fresh list replaces it; a
				// non-empty result keeps its real pages and gets the dummies after them.
				if (result.isEmpty()) {
					result = new ArrayList<VersionReferenceDto<WikiPageDto>>(config.NUM_DUMMY);
				}
				for (int i = 0; i<config.NUM_DUMMY; ++i) {
					DummyWikiPage dummy = new DummyWikiPage(wikiPage.getId(), i);
					result.add(new VersionReferenceDto<WikiPageDto>(dummy, null));
				}
			}

			return result;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * With no version, the page's stored outgoing references are resolved and every target that is
	 * a wiki page is returned without a version. With a version, that revision's markup is parsed
	 * and each wiki page reference found keeps the version it names. A null page, blank markup or
	 * no matching reference gives an empty list.
	 */
	public List<VersionReferenceDto<WikiPageDto>> getLinkedWikiPages(VersionReferenceDto<WikiPageDto> wikiPage) {
		List<VersionReferenceDto<WikiPageDto>> result = Collections.emptyList();

		if (wikiPage != null && wikiPage.getVersion() == null ) {
			List<EntityReferenceDto<?, ?>> pageOutgoingLinks = entityReferenceManager.findAndResolveBySource(getUser(), wikiPage, bodyRefs);

			if (pageOutgoingLinks != null && pageOutgoingLinks.size() > 0) {
				result = new ArrayList<VersionReferenceDto<WikiPageDto>>();
				for (EntityReferenceDto<?, ?> ref : pageOutgoingLinks) {
					if (ref.getTo() != null && ref.getTo().getDto() instanceof WikiPageDto) {
						result.add(new VersionReferenceDto<WikiPageDto>((WikiPageDto)ref.getTo().getDto(), null));
					}
				}
			}
		} else if (wikiPage != null) {
			ArtifactRevision<WikiPageDto> pageRevision = wikiPageManager.findRevision(getUser(), wikiPage.getId(), wikiPage.getVersion());
			String markup = wikiPageManager.download(getUser(), pageRevision, ArtifactManager.SILENTLY);

			if (StringUtils.isNotBlank(markup)) {
				// The revision's baseline is set as page context only for the parse and is cleared
				// in the finally block even when parsing fails.
				ProviderUtils.setPageContext(pageRevision.getBaseline());
				try {
					CodeBeamerWikiContext context = new CodeBeamerWikiContext( null, pageRevision.getDto().getProject(), pageRevision.getDto(), getUser());
					CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(context, new StringReader(markup));
					parser.parse();
					if (parser.getReferences() != null && parser.getReferences().size() > 0) {
						result = new ArrayList<VersionReferenceDto<WikiPageDto>>();

						for (ReferenceHolderDto<?> holder : parser.getReferences()) {
							// Only references that carry a version and point to a wiki page are
							// kept; all others are skipped.
							if (holder.getReference() instanceof VersionReferenceDto && holder.getReference().getDto() instanceof WikiPageDto) {
								VersionReferenceDto<?> vref = (VersionReferenceDto<?>)holder.getReference();
								result.add(new VersionReferenceDto<WikiPageDto>((WikiPageDto)vref.getDto(), vref.getVersion()  ));
							}
						}
					}
				} catch (Throwable ex) {
					// swallow it for the moment...
				} finally {
					ProviderUtils.setPageContext(null);
				}
			}
		}

		return result;
	}
	/**
	 * Builds one node per child artifact revision of the page that matches the type filter;
	 * entries with no dto, an unknown size or a size of zero get no node.
	 */
	public List<? extends LazyTreeNode> createAttachmentChildren(TreeNode parent, VersionReferenceDto<WikiPageDto> wikiPage) {
		List<AttachmentsNode> nodes = new ArrayList<AttachmentsNode>();
		List<ArtifactRevision<ArtifactDto>> attachments = ArtifactDaoImpl.getInstance().findChildRevisions(getUser(), null, wikiPage, Collections.singletonList(Integer.valueOf(13)), null);
		for (ArtifactRevision<ArtifactDto> attachment : attachments) {
			if (attachment.getDto() != null && attachment.getDto().getFileSize() != null && attachment.getDto().getFileSize() > 0) {
				nodes.add( new AttachmentsNode(parent, attachment ));
			}
		}
		return nodes;
	}

}
