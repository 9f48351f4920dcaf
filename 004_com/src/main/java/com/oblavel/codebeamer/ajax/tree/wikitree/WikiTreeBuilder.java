/*
 * Builds wiki tree nodes one level at a time for a fixed user. getSubNodes splits a node id at "/"
 * into a page reference and an optional revision. An empty reference lists the top-level pages of
 * the type ids in artifactTypesOnly. Otherwise it lists the page's same-type children, plus pages
 * its content links to when showLinkedPages is set and attachments when showAttachments is set.
 * createNodes merges children and linked pages, applies entityFilter and sorts by label then id.
 * The DAO and managers arrive by autowiring or the setters and must be present before any lookup.
 */
package com.oblavel.codebeamer.ajax.tree.wikitree;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiMarkupParser;
import com.oblavel.codebeamer.wiki.ReferenceElement;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * builds up a piece of the tree, on demand
 */
public class WikiTreeBuilder extends AbstractTreeBuilder {

	/**
	 * Reference filter handed to findAndResolveBySource when collecting the outgoing links of a
	 * page that has no baseline.
	 */
	public static final List<Integer> bodyRefs = Collections.singletonList(99);

	/**
	 * Passed to every DAO and manager call; set only by the constructor.
	 */
	private UserDto user;

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private WikiPageManager wikiPageManager;

	@Autowired
	private EntityReferenceManager entityReferenceManager;

	private boolean showAttachments = true;

	/**
	 * When false, getSubNodes passes an empty linked list, so only child pages and attachments
	 * come back; CopyWikiTreeBuilderFactory clears it.
	 */
	private boolean showLinkedPages = true;

	/**
	 * Null keeps everything; otherwise it is applied to page revisions in createNodes and to
	 * attachment DTOs in createAttachmentChildren.
	 */
	private Predicate entityFilter;

	/**
	 * Limits only the top-level query for type 6; the type 8 query always passes null here.
	 */
	private Integer projectId;

	/**
	 * Read only by getTopLevelWikiNodes, which checks just for 6 and 8, so any other value in the
	 * list has no effect.
	 */
	private List<Integer> artifactTypesOnly = Arrays.asList(6, 8);

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public Integer getProjectId() {
		return projectId;
	}

	public List<Integer> getArtifactTypesOnly() {
		return artifactTypesOnly;
	}

	public void setArtifactTypesOnly(List<Integer> artifactTypesOnly) {
		this.artifactTypesOnly = artifactTypesOnly;
	}

	public WikiTreeBuilder(UserDto user) {
		this.user = user;
	}

	/**
	 * Returns the filter
	 *
	 * @return
	 */
	public Predicate getEntityFilter() {
		return entityFilter;
	}

	/**
	 * Sets the filter
	 *
	 * @param entityFilter
	 */
	public void setEntityFilter(Predicate entityFilter) {
		this.entityFilter = entityFilter;
	}

	/**
	 * Parses the nodeId and returns the artifact revision. Returns null for an invalid nodeId
	 *
	 * @param nodeId
	 * @return
	 */
	public ArtifactRevision<ArtifactDto> parseNodeId(String nodeId) {
		// Only NumberFormatException is mapped to null; any other failure of findRevision
		// propagates to the caller.
		try {
			return (ArtifactRevision) artifactDao.findRevision(user, nodeId);
		} catch (NumberFormatException ex) {
			return null; // invalid node id
		}
	}

	/**
	 * assemble a nodeId
	 *
	 * @param artifact
	 * @return
	 */
	public static String createNodeId(ReferenceDto<? extends ArtifactDto> artifact) {
		if (artifact != null) {
			// A revision is reduced to its version reference so the id carries the version; plain
			// references are turned into strings as they are, and null yields null.
			if (artifact instanceof ArtifactRevision) {
				artifact = ((ArtifactRevision) artifact).getVersionReference();
			}

			return artifact.toString();
		}

		return null;
	}

	/**
	 * Create the node id of the parent node for a wiki page
	 *
	 * @param nodeId
	 * @return
	 */
	public String getParentNodeId(String nodeId) {
		ArtifactRevision<ArtifactDto> child = parseNodeId(nodeId);
		// Null for an id that does not parse or a revision without a DTO.
		if (child == null || child.getDto() == null) {
			return null;
		} else {
			Directory baseline = child.getBaseline();
			// Inside a baseline the parent comes from the baseline directory: the result combines
			// the child's type id, the parent id found there and the baseline root id, or is null
			// when the child is not in the directory.
			if (baseline != null) {
				Directory.Node node = baseline.getNode(child.getId());
				if (node != null) {
					return new VersionReferenceDto<>(child.getTypeId(), node.getParentId(), baseline.getRoot().getId()).toString();
				}
			} else if (child.getDto().getParent() != null && child.getDto().getParent().getId() != null) {
				// Without a baseline the DTO's own parent is used; a missing parent or parent id
				// gives null.
				return new ReferenceDto<>(child.getDto().getParent()).toString();
			}
		}

		return null;
	}

	@Override
	public List<TreeNode> getSubNodes(String nodeId) {
		// Example: "abc/5" gives revision 5 and reference "abc"; "/5" gives an empty reference, so
		// the top-level pages at revision 5 are listed; "abc" has no "/" and so no revision.
		Integer rev = this.extractRevision(nodeId);
		String nodeIdWithoutRevision = StringUtils.substringBefore(nodeId, "/");

		if (StringUtils.isEmpty(nodeIdWithoutRevision)) {
			return getTopLevelWikiNodes(rev);
		} else {
			List<TreeNode> nodes = Collections.emptyList();
			// The full id, revision included, is parsed; an id that does not resolve to a wiki
			// page yields an empty list.
			ArtifactRevision<ArtifactDto> node = parseNodeId(nodeId);

			if (node != null && node.getDto() instanceof WikiPageDto) {
				// Only children sharing the page's own type id are fetched; attachments are added
				// separately below.
				List<ArtifactRevision<ArtifactDto>> children = artifactDao.findChildRevisions(user, null, node, Collections.singletonList(node.getDto().getTypeId()), null);
				List<ArtifactRevision<WikiPageDto>> linked = showLinkedPages ? getLinkedWikiPages(node) : Collections.EMPTY_LIST;

				nodes = createNodes(children, linked);

				if (showAttachments) {
					// createNodes returns a modifiable ArrayList, so attachments can be appended;
					// they stay after the sorted pages, in the order the DAO returned them.
					nodes.addAll(createAttachmentChildren(node));
				}
			}

			return nodes;
		}
	}

	private Integer extractRevision(String nodeId) {
		// Anything after the first "/" must be an integer: "abc/x" or "abc/5/6" throws
		// IllegalArgumentException, while an empty suffix gives null.
		String revision = StringUtils.substringAfter(nodeId, "/");
		Integer rev = null;

		if (StringUtils.isNotEmpty(revision)) {
			try {
				rev = Integer.valueOf(revision);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Invalid revision number:" + revision, e);
			}
		}
		return rev;
	}

	private List<TreeNode> getTopLevelWikiNodes(Integer revision) {
		List<ArtifactRevision<ArtifactDto>> topLevel = new ArrayList<ArtifactRevision<ArtifactDto>>();

		// Type 6 pages are scoped to projectId; with a revision, each one is reloaded at that
		// revision separately, one lookup per page.
		if (this.artifactTypesOnly.contains(6)) {
			List<ArtifactRevision<ArtifactDto>> topLevelProjectPage = artifactDao.findChildRevisions(user, projectId, null,
					Arrays.asList(6), null);
			if (revision != null) {
				for (ArtifactRevision<ArtifactDto> projectPage : topLevelProjectPage) {
					ArtifactRevision<ArtifactDto> reloaded = (ArtifactRevision) artifactDao.findRevision(user, projectPage.getId(), revision);
					topLevel.add(reloaded);
				}
			}
			else {
				topLevel.addAll(topLevelProjectPage);
			}
		}

		// Type 8 pages are queried without a project and are never reloaded at the requested
		// revision.
		if (this.artifactTypesOnly.contains(8)) {
			List<ArtifactRevision<ArtifactDto>> topLevelUserPage = artifactDao
					.findChildRevisions(user, null, null, Arrays.asList(8), null);
			topLevel.addAll(topLevelUserPage);
		}

		// Top-level nodes never carry linked pages.
		List<TreeNode> nodes = createNodes(topLevel, Collections.EMPTY_LIST);

		return nodes;
	}

	@Override
	public TreeNode buildTreeNode(String nodeId) {
		// Builds a single node with both flags false; null unless the id resolves to a wiki page.
		ArtifactRevision<ArtifactDto> node = parseNodeId(nodeId);

		if (node != null && node.getDto() instanceof WikiPageDto) {
			return createWikiPageNode(node, false, false);
		}

		return null;
	}

	private List<TreeNode> createNodes(List<ArtifactRevision<ArtifactDto>> pageChildren, List<ArtifactRevision<WikiPageDto>> linked) {
		// Linked pages go in first, then children; revisions that are equal collapse into one
		// entry, which is then flagged as both child and linked. Insertion order does not affect
		// the result, since the list is sorted at the end.
		LinkedHashSet<ArtifactRevision<? extends ArtifactDto>> all = new LinkedHashSet<ArtifactRevision<? extends ArtifactDto>>();
		all.addAll(linked);
		all.addAll(pageChildren);

		HashSet<ArtifactRevision<ArtifactDto>> pageChildrenSet = new HashSet<ArtifactRevision<ArtifactDto>>(pageChildren);
		HashSet<ArtifactRevision<WikiPageDto>> linkedSet = new HashSet<ArtifactRevision<WikiPageDto>>(linked);

		List<TreeNode> nodes = new ArrayList<TreeNode>();

		if (entityFilter != null) {
			// CollectionUtils.filter removes every element for which the predicate is false; here
			// it sees ArtifactRevision objects, not DTOs.
			CollectionUtils.filter(all, entityFilter);
		}

		for (ArtifactRevision<? extends ArtifactDto> artifact : all) {
			boolean isChildren = pageChildrenSet.contains(artifact);
			boolean isLinked = linkedSet.contains(artifact);
			nodes.add(createWikiPageNode(artifact, isChildren, isLinked));
		}

		// Sorted by label, with ties broken by node id: two pages both named "Intro" are ordered
		// by their id strings.
		Collections.sort(nodes, new Comparator<TreeNode>() {
			@Override
			public int compare(TreeNode o1, TreeNode o2) {
				int c = o1.getLabel().compareTo(o2.getLabel());
				if (c != 0) {
					return c;
				} else {
					return o1.getId().compareTo(o2.getId());
				}
			}
		});

		return nodes;
	}

	/**
	 * Returns the linked wikipages
	 *
	 * @param wikiPage
	 * @return
	 */
	private List<ArtifactRevision<WikiPageDto>> getLinkedWikiPages(ArtifactRevision<? extends ArtifactDto> wikiPage) {
		List<ArtifactRevision<WikiPageDto>> result = Collections.emptyList();

		if (wikiPage != null) {
			// Without a baseline, links come from stored entity references; only targets that are
			// wiki pages are kept, wrapped as revisions with no version and no baseline.
			if (wikiPage.getBaseline() == null) {
				/*
				 * No baseline, so check the entity references in wiki page
				 */
				List<EntityReferenceDto<?, ?>> pageOutgoingLinks = entityReferenceManager.findAndResolveBySource(user, wikiPage, bodyRefs);
				result = new ArrayList<ArtifactRevision<WikiPageDto>>(pageOutgoingLinks.size());

				for (EntityReferenceDto<?, ?> link : pageOutgoingLinks) {
					if (link.getTo() != null && link.getTo().getDto() instanceof WikiPageDto) {
						result.add(new ArtifactRevision<WikiPageDto>((WikiPageDto) link.getTo().getDto(), null, null));
					}
				}
			} else {
				/*
				 * Baseline has been set here, so parse the wiki markup
				 */
				String markup = this.wikiPageManager.download(user, (VersionReferenceDto<ArtifactDto>) wikiPage, ArtifactManager.SILENTLY);

				// With a baseline, the page markup is downloaded silently and parsed, so links
				// reflect the content at that version; blank markup leaves the empty result.
				if (StringUtils.isNotBlank(markup)) {
					// The page context is set to the baseline for the parse and cleared in
					// finally, even when parsing throws.
					ProviderUtils.setPageContext(wikiPage.getBaseline());

					try {
						CodeBeamerWikiContext context = new CodeBeamerWikiContext(null, wikiPage.getDto().getProject(), wikiPage.getDto(), user);

						CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(context, new StringReader(markup));
						parser.parse();

						if (parser.getReferences() != null && parser.getReferences().size() > 0) {
							result = new ArrayList<ArtifactRevision<WikiPageDto>>();

							for (ReferenceElement holder : parser.getReferences()) {
								// Only versioned references to wiki pages count; each becomes a
								// revision keeping the referenced version and this page's
								// baseline.
								if (holder.getReference() instanceof VersionReferenceDto && holder.getReference().getDto() instanceof WikiPageDto) {
									VersionReferenceDto<?> vref = (VersionReferenceDto<?>) holder.getReference();
									result.add(new ArtifactRevision<WikiPageDto>((WikiPageDto) vref.getDto(), vref.getVersion(), wikiPage.getBaseline()));
								}
							}
						}
					} catch (Throwable ex) {
						// Any throwable ends parsing and returns what has been collected so far,
						// which may be empty.
						return result;
					} finally {
						ProviderUtils.setPageContext(null);
					}
				}
			}
		}

		return result;
	}

	private List<TreeNode> createAttachmentChildren(ArtifactRevision<ArtifactDto> wikiPage) {
		List<TreeNode> nodes = Collections.emptyList();
		// Type 13 children of the page are taken as attachment candidates.
		List<ArtifactRevision<ArtifactDto>> attachments = artifactDao.findChildRevisions(user, null, wikiPage,
				Collections.singletonList(13), null);

		if (attachments != null && attachments.size() > 0) {
			nodes = new ArrayList<TreeNode>(attachments.size());

			for (ArtifactRevision<ArtifactDto> attachment : attachments) {
				boolean add = true;

				if (entityFilter != null) {
					// Here the filter receives the attachment DTO rather than the revision, unlike
					// in createNodes.
					add = entityFilter.evaluate(attachment.getDto());
				}

				// skip attachments without a file size
				add = add && (attachment.getDto().getFileSize() != null && attachment.getDto().getFileSize() > 0);

				if (add) {
					nodes.add(createAttachmentNode(attachment));
				}
			}
		}
		return nodes;
	}

	protected TreeNode createWikiPageNode(ArtifactRevision<? extends ArtifactDto> wiki, boolean isChildren, boolean linked) {
		// The DTO's name becomes the label that createNodes sorts on.
		String label = wiki.getDto().getName();
		WikiTreeNode node = new WikiTreeNode(createNodeId(wiki), label, isChildren, linked);
		return node;
	}

	private TreeNode createAttachmentNode(ArtifactRevision<ArtifactDto> attachment) {
		TreeNode attachmentNode = new TreeNode(createNodeId(attachment), attachment.getDto().getName());
		attachmentNode.setHasChildren(false); // no children for attachments
		return attachmentNode;
	}

	public boolean isShowAttachments() {
		return showAttachments;
	}

	public void setShowAttachments(boolean showAttachments) {
		this.showAttachments = showAttachments;
	}

	public boolean isShowLinkedPages() {
		return showLinkedPages;
	}

	public void setShowLinkedPages(boolean showLinkedPages) {
		this.showLinkedPages = showLinkedPages;
	}

	public void setEntityReferenceManager(EntityReferenceManager entityReferenceManager) {
		this.entityReferenceManager = entityReferenceManager;
	}

	public void setWikiPageManager(WikiPageManager wikiPageManager) {
		this.wikiPageManager = wikiPageManager;
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

}
