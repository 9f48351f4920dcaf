/*
 * Builds a lazily expanded tree of wiki pages on top of Swing's DefaultTreeModel, with nodes for
 * child pages, outgoing wiki links and attachments. The constructor links the root node back to
 * this model, and createNodes builds WikiPageNodes from a page's children and linked pages.
 * getChildrenWikiPages asks the wiki page manager for child revisions, and in test mode appends
 * dummy pages. getLinkedWikiPages reads stored body references when the latest version is meant,
 * and parses the markup of an older version otherwise. Every lookup runs as the user given to the
 * constructor, and the Config options are passed on to each node created.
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

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.spring.injection.annot.SpringBean;

/**
 * Tree model for wiki structure browser.
 *
 */
public class WikiStructureTreeModel extends DefaultTreeModel implements Serializable {

	/**
	 * A single-element list of reference kinds, passed to findAndResolveBySource to pick the
	 * stored body references of a page.
	 */
	public static final List<Integer> bodyRefs = Collections.singletonList(99);

	private UserDto user;

	/**
	 * Nothing in this class sets these injected managers; getChildrenWikiPages checks
	 * wikiPageManager for null before using it.
	 */
	private @SpringBean EntityReferenceManager entityReferenceManager;
	private @SpringBean WikiPageManager wikiPageManager;
	private Config config;

	/**
	 * Display options handed to every WikiPageNode; with testMode on, each page gets NUM_DUMMY
	 * extra dummy children.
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
		// The root node gets a reference back to this model, the same model that createNodes
		// passes to every node it builds.
		root.treeModel = this;
		this.user = user;
		this.config = config;
	}

	public UserDto getUser() {
		return user;
	}

	/** Instantiate wiki tree nodes using the candidate wiki pages and mark the wiki children/links. */
	public List<? extends LazyTreeNode> createNodes(TreeNode parent,
			List<? extends VersionReferenceDto<WikiPageDto>> pageChildren,
			List<? extends VersionReferenceDto<WikiPageDto>> linked) {

		// Merge the pages ...
		LinkedHashSet<VersionReferenceDto<WikiPageDto>> all = new LinkedHashSet<VersionReferenceDto<WikiPageDto>>();
		// Linked pages are added first, so they come first in the insertion-ordered set. A page
		// that is also a child keeps its linked position and yields one node, judged by
		// VersionReferenceDto equality.
		all.addAll(linked);
		all.addAll(pageChildren);

		// ... but remember the wiki children and linked wiki pages
		HashSet<VersionReferenceDto<WikiPageDto>> pageChildrenSet = new HashSet<VersionReferenceDto<WikiPageDto>>(pageChildren);
		HashSet<VersionReferenceDto<WikiPageDto>> linkedSet = new HashSet<VersionReferenceDto<WikiPageDto>>(linked);

		List<LazyTreeNode> nodes = new ArrayList<LazyTreeNode>();
		for (VersionReferenceDto<WikiPageDto> wiki : all) {
			// The two sets give each node its flags; a page in both lists is marked as a child and
			// as linked.
			boolean isChildren = pageChildrenSet.contains(wiki);
			boolean isLinked = linkedSet.contains(wiki);
			nodes.add(new WikiPageNode(parent, wiki, this, isChildren, isLinked, config));
		}
		return nodes;
	}

	public static class DummyWikiPage extends WikiPageDto {

		public DummyWikiPage(int parentId, int idx) {
			// The dummy id is parentId * 1000 + idx, for example parent 7 and idx 3 give 7003.
			setId(parentId * 1000 + idx);
			setName("dummy - " + getId());
		}

	};

	/** Return the child wiki pages of a wiki page (plus dummy pages in test mode). */
	public List<VersionReferenceDto<WikiPageDto>> getChildrenWikiPages(VersionReferenceDto<WikiPageDto> wikiPage) {
		// The empty default is immutable, which is why test mode swaps in a new ArrayList before
		// adding dummies to an empty result.
		List<VersionReferenceDto<WikiPageDto>> result = Collections.emptyList();
		try {
			if (wikiPageManager == null) {
				// AssertionError is an Error, not an Exception, so the catch below does not wrap
				// it and it reaches the caller as it is.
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
				if (result.isEmpty()) {
					result = new ArrayList<VersionReferenceDto<WikiPageDto>>(Config.NUM_DUMMY);
				}
				for (int i = 0; i < Config.NUM_DUMMY; i++) {
					DummyWikiPage dummy = new DummyWikiPage(wikiPage.getId(), i);
					result.add(new VersionReferenceDto<WikiPageDto>(dummy, null));
				}
			}
			return result;
		} catch (Exception ex) {
			// Any checked or runtime exception from the lookup reaches the caller wrapped in a
			// RuntimeException.
			throw new RuntimeException(ex);
		}
	}

	/** Resolve out-going wiki links of a wiki page. */
	public List<VersionReferenceDto<WikiPageDto>> getLinkedWikiPages(VersionReferenceDto<WikiPageDto> wikiPage) {
		List<VersionReferenceDto<WikiPageDto>> result = Collections.emptyList();
		// A null version means the latest revision, whose links are already stored as entity
		// references.
		if (wikiPage != null && wikiPage.getVersion() == null) {
			// If referencing the latest version, use the stored body references
			List<EntityReferenceDto<?, ?>> pageOutgoingLinks = entityReferenceManager.findAndResolveBySource(getUser(), wikiPage, bodyRefs);
			if (pageOutgoingLinks != null && pageOutgoingLinks.size() > 0) {
				result = new ArrayList<VersionReferenceDto<WikiPageDto>>();
				for (EntityReferenceDto<?, ?> ref : pageOutgoingLinks) {
					// Only resolved targets that are wiki pages are kept, each as a reference to
					// its latest version (null version).
					if (ref.getTo() != null && ref.getTo().getDto() instanceof WikiPageDto) {
						result.add(new VersionReferenceDto<WikiPageDto>((WikiPageDto) ref.getTo().getDto(), null));
					}
				}
			}
		} else if (wikiPage != null) {
			// Parse the wiki markup of the specific wiki version, resolve and get the links manually
			ArtifactRevision<WikiPageDto> pageRevision = wikiPageManager.findRevision(getUser(), wikiPage.getId(), wikiPage.getVersion());

			// A blank or empty markup skips parsing, so the result stays the empty list.
			String markup = wikiPageManager.download(getUser(), pageRevision, ArtifactManager.SILENTLY);
			if (StringUtils.isNotBlank(markup)) {
				// The parser runs with the page context set to the revision's baseline; the
				// finally block clears it even when parsing fails.
				ProviderUtils.setPageContext(pageRevision.getBaseline());
				try {
					CodeBeamerWikiContext context = new CodeBeamerWikiContext(null, pageRevision.getDto().getProject(), pageRevision.getDto(), getUser());
					CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(context, new StringReader(markup));
					parser.parse();
					if (parser.getReferences() != null && parser.getReferences().size() > 0) {
						result = new ArrayList<VersionReferenceDto<WikiPageDto>>();
						for (ReferenceHolderDto<?> holder : parser.getReferences()) {
							// Only version references to wiki pages are kept, and each keeps its
							// own version, unlike the latest-version branch.
							if (holder.getReference() instanceof VersionReferenceDto<?>) {
								if (holder.getReference().getDto() instanceof WikiPageDto) {
									VersionReferenceDto<?> vref = (VersionReferenceDto<?>) holder.getReference();
									result.add(new VersionReferenceDto<WikiPageDto>((WikiPageDto) vref.getDto(), vref.getVersion()));
								}
							}
						}
					}
				} catch (Throwable ex) {
					// NOP
				} finally {
					// Any Throwable from parsing is swallowed above, so links collected before the
					// failure are still returned.
					ProviderUtils.setPageContext(null);
				}
			}
		}
		return result;
	}

	/** Return the attachments of a wiki page. */
	public List<? extends LazyTreeNode> createAttachmentChildren(TreeNode parent, VersionReferenceDto<WikiPageDto> wikiPage) {
		List<AttachmentsNode> nodes = new ArrayList<AttachmentsNode>();
		// Only attachment revisions with a DTO and a file size above zero become nodes; unknown or
		// zero sizes are skipped.
		List<ArtifactRevision<ArtifactDto>> attachments = ArtifactDaoImpl.getInstance().findChildRevisions(getUser(), null, wikiPage, Collections.singletonList(Integer.valueOf(13)), null);
		for (ArtifactRevision<ArtifactDto> attachment : attachments) {
			if (attachment.getDto() != null && attachment.getDto().getFileSize() != null && attachment.getDto().getFileSize() > 0) {
				nodes.add(new AttachmentsNode(parent, attachment));
			}
		}
		return nodes;
	}

}
