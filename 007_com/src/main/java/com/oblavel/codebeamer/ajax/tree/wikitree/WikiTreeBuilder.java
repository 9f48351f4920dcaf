package com.oblavel.codebeamer.ajax.tree.wikitree;

import com.google.common.collect.Ordering;
import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilder;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.WikiReferencesParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Returns the children nodes asnyc on the referenced/linked wiki document tree (table of content)
 */
public class WikiTreeBuilder extends AbstractTreeBuilder<WikiTreeNode> {
	private static final Logger logger = Logger.getLogger(WikiTreeBuilder.class);
	public static final List<Integer> bodyRefs = Collections.singletonList(99);

	private UserDto user;

	@Autowired
	private ArtifactDaoImpl artifactDao;
	@Autowired
	private WikiPageManager wikiPageManager;
	@Autowired
	private EntityReferenceManager entityReferenceManager;
	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Flag to show/hide attachments.
	 */
	private boolean showAttachments = true;
	/**
	 * Flag to show/hide the linked pages
	 */
	private boolean showLinkedPages = true;
	/**
	 * Custom predicate to filter out entities.
	 */
	private Predicate entityFilter;

	/**
	 * Filter for project ID.
	 */
	private Integer projectId;

	/**
	 * Allowed artifact types.
	 */
	private List<Integer> artifactTypesOnly =  Arrays.asList(6, 8, 31, 32);

	/**
	 * Optimization; if not null, use it instead of querying the last TOC sub-pages from database.
	 */
	private Map<Integer, List<ArtifactDto>> preloadedWikiPages;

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

	public Predicate getEntityFilter() {
		return entityFilter;
	}

	public void setEntityFilter(Predicate entityFilter) {
		this.entityFilter = entityFilter;
	}

	/**
	 * Parses a {@link WikiTreeNode#getId() node ID} and return its parts.
	 * id is either a versioned type and or a baseline ID
	 */
	public ArtifactRevision<ArtifactDto> parseNodeId(String nodeId) {
		// A null result means neither a revision nor a baseline could be read from the ID; a
		// NumberFormatException from the lookup is swallowed so the baseline fallback still runs.
		ArtifactRevision<ArtifactDto> result = null;
		try {
			result = artifactDao.getRevisionInfo(nodeId);
		}
		catch (NumberFormatException ex) {}

		// Fallback for IDs with only a baseline part, e.g. "/123": the result has no artifact ID
		// or DTO, only the baseline, which callers treat as the baseline root.
		if (result == null) {
			Baseline baseline = artifactDao.getBaseline(extractRevision(nodeId));
			if (baseline != null) {
				result = new ArtifactRevision<ArtifactDto>((Integer)null, null, baseline);
			}
		}

		return result;
	}

	/**
	 * Creates a {@link WikiTreeNode#getId() node ID} for the passed versioned reference.
	 */
	@SuppressWarnings("unchecked")
	public static String createNodeId(ReferenceDto<? extends ArtifactDto> wikiPage) {
		if (wikiPage != null) {
			if (wikiPage instanceof ArtifactRevision<?>) {
				// Revisions are rendered through their version reference so the node ID carries
				// the version, matching what parseNodeId reads back.
				wikiPage = ((ArtifactRevision<ArtifactDto>)wikiPage).getVersionReference();
			}
			return wikiPage.toString();
		}
		return null;
	}

	/**
	 * Finds the parent wiki node and returns its node ID. Either a ProjectPage or the hidden top node.
	 * nodeId is a versioned type and or a baseline ID.
	 * 
	 * @return NULL if the parent of the passed node cannot be determined.
	 */
	@Override
	public String getParentNodeId(String nodeId) {
		ArtifactRevision<ArtifactDto> child = parseNodeId(nodeId);
		if (child != null && child.getDto() != null) {
			Baseline baseline = child.getBaseline();
			// Inside a baseline the parent comes from the baseline's directory snapshot, not the
			// live DTO, so the parent ID keeps the same baseline ID.
			if (baseline != null) {
				Directory.Node node = baseline.getNode(child.getId());
				if (node != null) {
					return new VersionReferenceDto<ArtifactDto>(child.getTypeId(), node.getParentId(), baseline.getId()).toString();
				}
			}
			else if (child.getDto().getParent() != null && child.getDto().getParent().getId() != null) {
				// Current structure: the parent ID has no revision part. A top-level page has no
				// parent ID, so null is returned.
				return new ReferenceDto<ArtifactDto>(child.getDto().getParent()).toString();
			}
		}

		return null;
	}

	/**
	 * Builds a list of the wiki page children of the given document id.
	 */
	public List<WikiTreeNode> getWikiNodes(String nodeId, boolean fetchArtifacts) {
		List<WikiTreeNode> result = Collections.emptyList();
		ArtifactRevision<ArtifactDto> parent = parseNodeId(nodeId);
		Baseline baseline = parent != null ? parent.getBaseline() : null;
		// Without a baseline the current directory of projectId is used, so projectId must be set
		// for non-baseline IDs.
		Directory directory = baseline != null ? baseline : artifactDao.getDirectory(projectId);
		Directory.Node parentNode = (parent != null && parent.getId() != null ? directory.getNode(parent.getId()) : directory.getRoot());

		List<Directory.Node> childNodes = Collections.emptyList();
		// The assignment inside the condition keeps childNodes empty when the parent is missing or
		// deleted, and the result stays the empty list.
		if (parentNode != null && !parentNode.isDeleted() && (childNodes = parentNode.getChildren()).size() > 0) {
			EntityCache cache = EntityCache.getInstance(user);
			ProjectDto project = cache.getProject(projectId);
			Integer pageType = 6;
			WikiPageDto parentPage = null;
			List<ArtifactRevision<ArtifactDto>> childPages = new ArrayList<ArtifactRevision<ArtifactDto>>(childNodes.size());
			if (parent != null && parent.getId() != null) {
				parentPage = new WikiPageDto();
				parentPage.setId(parent.getId());
				parentPage.setTypeId(pageType);
				parentPage.setProject(project);
				parentPage.setName(parentNode.getName());
			}

			if (preloadedWikiPages != null) {
				// Preloaded pages are keyed by parent page ID, and top-level pages by a null key.
				// A missing key yields no children, not a database query.
				List<ArtifactDto> children = preloadedWikiPages.get(parent != null ? parent.getId() : null);
				if (children != null) {
					for (ArtifactDto child : children) {
						childPages.add(new ArtifactRevision<ArtifactDto>(child, null, null));
					}
				}
			}
			else {
				childPages = artifactDao.findChildRevisions(user, projectId, parent, WikiPageManager.getDashboardWikiTypesByExample(pageType), null);
			}

			if (childPages.size() > 0) {
				Map<Integer, Integer> ordinals = null;
				// Ordinals are only fetched when there is something to sort; a null map leaves
				// ordering to the natural fallback.
				if (childPages.size() > 1) {
					ordinals = wikiPageManager.getWikiPageOrdinals(user, cache.getProject(projectId), baseline);
				}

				// The empty list from line 179 is returned when no children are found, so callers
				// must not add to it.
				result = createNodes(childPages, ordinals, Collections.<ArtifactRevision<WikiPageDto>> emptyList());
			}
		}

		return result;
	}

	/**
	 * Builds the list of child nodes of the given node, or the top level wiki and user pages
	 * if the node ID has no artifact part.
	 */
	public List<WikiTreeNode> getSubNodes(String nodeId, boolean fetchArtifacts) {
		List<WikiTreeNode> nodes = Collections.emptyList();
		// When a project is set and linked pages, attachments and user page types are all off, the
		// cheaper directory-based getWikiNodes is used.
		if (projectId == null || showLinkedPages || showAttachments || artifactTypesOnly.contains(8) || artifactTypesOnly.contains(32)) {
			String nodeIdWithoutRevision = StringUtils.substringBefore(nodeId, "/");
			// An ID like "/123" has no artifact part and asks for the top level of baseline 123.
			if(StringUtils.isEmpty(nodeIdWithoutRevision)) { //top level node
				nodes = getTopLevelWikiNodes(extractRevision(nodeId));
			} else { //sub-nodes
				ArtifactRevision<ArtifactDto> node = artifactDao.findRevision(user, nodeId);
				if (node == null) {
					return nodes;
				}
				//Getting subnodes of user wiki node
				List<Integer> types = null;
				// User pages (types 32 and 8) only have user page children; all other pages take
				// types 31 and 6.
				if (node.getDto().isA(32, 8))
					types = Arrays.asList(32, 8);
				else
					types = Arrays.asList(31, 6);

				List<ArtifactRevision<ArtifactDto>> children = artifactDao.findChildRevisions(user, null, node, types, null);

				List<ArtifactRevision<WikiPageDto>> linked = showLinkedPages ? getLinkedWikiPages(node) : Collections.<ArtifactRevision<WikiPageDto>>emptyList();
				Map<Integer, Integer> ordinals = null;
				// Ordinals are skipped when linked pages are shown, so a mixed list of children
				// and links sorts by the natural ordering only.
				if (children != null && children.size() > 1 && !showLinkedPages) {
					ordinals = wikiPageManager.getWikiPageOrdinals(user, node.getProject(), node.getBaseline());
				}
				nodes = createNodes(children, ordinals, linked);

				if (showAttachments) {
					// createNodes always returns a modifiable ArrayList, so appending here is
					// valid.
					nodes.addAll(createAttachmentChildren(node));
				}
			}
		}
		else {
			nodes = getWikiNodes(nodeId, fetchArtifacts);
		}
		return nodes;
	}

	/**
	 * Builds the list of child nodes of the given node, without fetching artifacts.
	 */
	@Override
	public List<WikiTreeNode> getSubNodes(String nodeId) {
		return getSubNodes(nodeId, false);
	}

	/**
	 * Finds the baseline (if any) for the given reference.
	 */
	private Integer extractRevision(String nodeId) {
		Integer rev = null;
		String revision = StringUtils.substringAfter(nodeId, "/");
		if (StringUtils.isNotEmpty(revision)) {
			// A non-numeric revision part raises an exception instead of being ignored.
			rev = Common.tryToCreateIntegerOrThrowException(revision);
		}
		return rev;
	}

	/**
	 * Gets the topmost wiki and user nodes.
	 */
	private List<WikiTreeNode> getTopLevelWikiNodes(Integer revision) {
		Map<Integer, Integer> ordinals = null;

		List<ArtifactRevision<ArtifactDto>> topLevel = new ArrayList<ArtifactRevision<ArtifactDto>>();
		if (artifactTypesOnly.contains(6)) {
			List<ArtifactRevision<ArtifactDto>> topLevelProjectPage = artifactDao.findChildRevisions(user, projectId, null, Arrays.asList(6), null);

			// For a baseline, each current top-level page is reloaded at that baseline; pages
			// absent from it are dropped.
			if (artifactDao.isBaseline(revision)) {
				for (ArtifactRevision<ArtifactDto> projectPage : topLevelProjectPage) {
					ArtifactRevision<ArtifactDto> reloaded = artifactDao.findRevision(user, projectPage.getId(), revision);
					if (reloaded != null) {
						topLevel.add(reloaded);
					}
				}
			}
			else {
				if (revision != null) {
					logger.info("Revision " + revision + " is not a baseline in project " + projectId + ", so using current structure to build the tree");
				}

				topLevel.addAll(topLevelProjectPage);
			}

			if (topLevel.size() > 1) {
				ArtifactRevision<ArtifactDto> first = topLevel.get(0);
				ordinals = wikiPageManager.getWikiPageOrdinals(user, first.getProject(), first.getBaseline());
			}
		}

		if (artifactTypesOnly.contains(8) || artifactTypesOnly.contains(32)) {
			List<ArtifactRevision<ArtifactDto>> topLevelUserPage = artifactDao.findChildRevisions(user, null, null, Arrays.asList(8, 32), null);
			topLevel.addAll(topLevelUserPage);
			// Replaces any project ordinals with global ones once user pages are mixed in, since
			// the list now spans both.
			if (topLevel.size() > 1) {
				ordinals = wikiPageManager.getWikiPageOrdinals(user, null, null);
			}
		}

		return createNodes(topLevel, ordinals, Collections.<ArtifactRevision<WikiPageDto>>emptyList());
	}

	/**
	 * Builds and creates a single tree node for the given node ID.
	 */
	public WikiTreeNode buildTreeNode(String nodeId) {
		ArtifactRevision<ArtifactDto> node = artifactDao.findRevision(user, parseNodeId(nodeId));
		if (node != null && node.getDto() instanceof WikiPageDto) {
			return createWikiPageNode(node, false, false);
		}
		return null;
	}

	/**
	 * Creates a list of tree nodes, for wiki documents and linked documents.
	 *
	 * @param pageChildren all child wiki documents on this hierarchical level
	 * @param ordinals on sorting order in its parent tree node
	 * @param linked all wiki documents linked from this page (maybe empty)
	 */
	private List<WikiTreeNode> createNodes(List<ArtifactRevision<ArtifactDto>> pageChildren, Map<Integer, Integer> ordinals, List<ArtifactRevision<WikiPageDto>> linked) {
		// Linked pages go first and children after; the set drops a page that is both, keeping one
		// node with both flags set.
		LinkedHashSet<ArtifactRevision<? extends ArtifactDto>> all = new LinkedHashSet<ArtifactRevision<? extends ArtifactDto>>();
		all.addAll(linked);
		all.addAll(pageChildren);

		HashSet<ArtifactRevision<ArtifactDto>> pageChildrenSet = new HashSet<ArtifactRevision<ArtifactDto>>(pageChildren);
		HashSet<ArtifactRevision<WikiPageDto>> linkedSet = new HashSet<ArtifactRevision<WikiPageDto>>(linked);

		List<WikiTreeNode> nodes = new ArrayList<WikiTreeNode>();
		WikiTreeNode child = null;

		if (entityFilter != null) {
			// Filtering runs after the membership sets are built; it only removes entries and does
			// not change the flags.
			CollectionUtils.filter(all, entityFilter);
		}

		for (ArtifactRevision<? extends ArtifactDto> artifact : all) {
			boolean isChildren = pageChildrenSet.contains(artifact);
			boolean isLinked = linkedSet.contains(artifact);
			child = createWikiPageNode(artifact, isChildren, isLinked);
			nodes.add(child);
		}

		// Pages with ordinals sort by ordinal; ties and pages without ordinals fall back to the
		// natural ordering of nodes.
		Ordering<WikiTreeNode> treeNodeOrdering = Ordering.from(new WikiPageManager.ComparatorByOrdinalMap<WikiTreeNode>(ordinals) {
			@Override
			protected Integer getId(WikiTreeNode compared) {
				return compared.getArtifactId();
			}
		}).compound(Ordering.natural()); //the fallback is the natural (alphabetic) ordering

		Collections.sort(nodes, treeNodeOrdering);
		return nodes;
	}

	/**
	 * Gets all linked wiki pages and its revision for the given wiki page.
	 * If the wiki page belongs to a baseline, parse the wiki page content to get all linked wiki pages (if any)
	 *
	 * @param wikiPage a wiki document
	 * @return all linked documents
	 */
	private List<ArtifactRevision<WikiPageDto>> getLinkedWikiPages(ArtifactRevision<? extends ArtifactDto> wikiPage) {
		List<ArtifactRevision<WikiPageDto>> result = new ArrayList<ArtifactRevision<WikiPageDto>>();
		if (wikiPage != null) {
			// A current page reads its outgoing links from stored references, and only body links
			// (reference type list bodyRefs) are used.
			if (wikiPage.getBaseline() == null) {
				// Current version, use DB.
				List<EntityReferenceDto<?, ?>> pageOutgoingLinks = entityReferenceManager.findAndResolveBySource(user, wikiPage, bodyRefs);
				result = new ArrayList<ArtifactRevision<WikiPageDto>>(pageOutgoingLinks.size());
				for (EntityReferenceDto<?, ?> link : pageOutgoingLinks) {
					if (link.getTo() != null) {
						VersionedReferableDto referenceDto = (VersionedReferableDto)link.getTo().getDto();
						if (referenceDto instanceof WikiPageDto) {
							result.add(new ArtifactRevision<WikiPageDto>((WikiPageDto)referenceDto, null, null));
						}
					}
				}
			}
			else {
				// Historical version, parse the wiki page text.
				String markup = wikiPageManager.download(user, (VersionReferenceDto)wikiPage, ArtifactManager.SILENTLY);
				WikiReferencesParser parser = new WikiReferencesParser(user, applicationContext, wikiPage);

				Collection<ReferenceDto<?>> refs = parser.parse(markup);
				for (ReferenceDto<?> ref :  refs) {
					if (ref instanceof VersionReferenceDto && ref.getDto() instanceof WikiPageDto) {
						VersionReferenceDto<?> vref = (VersionReferenceDto<?>)ref;
						result.add(new ArtifactRevision<WikiPageDto>((WikiPageDto)vref.getDto(), vref.getVersion(), wikiPage.getBaseline()));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Finds all non-empty attachment children of a wiki node.
	 */
	private List<WikiTreeNode> createAttachmentChildren(ArtifactRevision<ArtifactDto> wikiPage) {
		List<WikiTreeNode> nodes = Collections.<WikiTreeNode>emptyList();
		// Type 13 children are the attachments listed under a page.
		List<ArtifactRevision<ArtifactDto>> attachments = artifactDao.findChildRevisions(user, null, wikiPage, Collections.<Integer>singletonList(13), null);
		if (attachments != null && attachments.size() > 0) {
			nodes = new ArrayList<WikiTreeNode>(attachments.size());
			for (ArtifactRevision<ArtifactDto> attachment : attachments) {
				boolean add = true;
				if (entityFilter != null)
					add = entityFilter.evaluate(attachment.getDto());
				
				// Attachments with no size or size zero are always hidden, even when the filter
				// accepts them.
				add = add && (attachment.getDto().getFileSize() != null && attachment.getDto().getFileSize() > 0);
				
				if (add) {
					nodes.add(createAttachmentNode(attachment));
				}
			}
		}

		return nodes;
	}
	
	/**
	 * Creates a wiki page node but does not set its parent.
	 */
	protected WikiTreeNode createWikiPageNode(ArtifactRevision<? extends ArtifactDto> wiki, boolean isChildren, boolean isLinked) {
		String id = createNodeId(wiki);
		WikiTreeNode node = new WikiTreeNode(id, wiki.getDto().getName(), wiki.getUrlLink(), wiki.getDto(), isChildren, isLinked);
		// The node ID is also exposed as the "data-id" attribute on the list item.
		node.getLi_attr().put("data-id", id);
		if (wiki.getDto().isDashboard()) {
			//dashboard
			node.setIcon("icon-dashboard.png");
			node.setTypeName("dashboard");
			node.addClass("dashboard-node");
		}

		return node;
	}

	private WikiTreeNode createAttachmentNode(ArtifactRevision<ArtifactDto> attachment) {
		WikiTreeNode attachmentNode = new WikiTreeNode(createNodeId(attachment), attachment.getDto().getName(), attachment.getUrlLink(), attachment.getDto(), false, false);
		// Attachments are always leaves.
		attachmentNode.setHasChildren(false);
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

	public void setArtifactDao(ArtifactDaoImpl artifactDao) {
		this.artifactDao = artifactDao;
	}
	
	/**
	 * Sets the preloaded wiki pages, grouped by their parent page ID.
	 */
	public void setPreloadedWikiPages(Map<Integer, List<ArtifactDto>> preloadedWikiPages) {
		this.preloadedWikiPages = preloadedWikiPages;
	}

	public Map<Integer, List<ArtifactDto>> getPreloadedWikiPages() {
		return preloadedWikiPages;
	}
}
