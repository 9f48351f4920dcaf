package com.oblavel.codebeamer.ajax.tree.wikitree;

import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilder;
import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.WikiPageCommentDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageCommentDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.log4j.Logger;

/**
 * Tree model of <i>Wiki Pages</i>: the sub-nodes of a wiki page are its children pages,
 * optionally the wiki pages linked from it and optionally its attachments (<i>Wiki Page Comments</i>).
 */
public class WikiTreeBuilder extends AbstractTreeBuilder {


    private static final Logger logger = Logger.getLogger(WikiTreeBuilder.class);

    private UserDto user;
    private EntityReferenceManager entityReferenceManager;
    private WikiPageCommentDao wikiPageCommentDao;
    private WikiPageManager wikiPageManager;

    /**
     * Shared by all builders and the static helpers, so node ids are created and parsed the same
     * way everywhere.
     */
    private static ReferenceHandlerSupport referenceHandlerSupport = new ReferenceHandlerSupport();

    private boolean showAttachments = true;

    private boolean showLinkedPages = true;


    /**
     * A predicate that accepts wantedEntities.
     */
    private Predicate entityFilter;


    /**
     * Creates the tree builder for the given user.
     * @param user the user whose view of the wiki pages is built
     */
    public WikiTreeBuilder( UserDto user) {
        super();
        this.user = user;
    }


    public Predicate getEntityFilter() {
        return entityFilter;
    }

    public void setEntityFilter(Predicate entityFilter) {
        this.entityFilter = entityFilter;
    }

    /** {@inheritDoc} */
    public String getParentNodeId(String nodeId) {
        // Only wiki pages report a parent; comments and unresolvable ids give null, which makes
        // them roots as far as this builder knows.
        ReferableDto resolved = parseNodeId(user, nodeId);
        if (resolved == null)
            return null;

        if ( resolved instanceof WikiPageDto ) {
            return createNodeId(((WikiPageDto)resolved).getParent());
        } else {
            return null;
        }
    }

    /**
     * Resolves the wiki-page or wiki-page-comment entity.
     *
     * @param user the user who does the parsing
     * @param nodeId gives the wiki-page or wiki-page-comment reference id
     * @return the wiki-page or wiki-page-comment instance
     */
    public static ReferableDto parseNodeId(UserDto user, String nodeId) {
        List<ReferableDto> resolved = referenceHandlerSupport.resolveReferences(user, nodeId);
        // An id that resolves to nothing, as an unknown reference text does, yields null instead
        // of an error.
        if ( CollectionUtils.isEmpty(resolved)) {
            return null;
        }
        // A node id must name exactly one entity; more than one is treated as a broken invariant
        // rather than a choice to make.
        if ( resolved.size()>1 ) {
            throw new AssertionError("Invalid node-id: <"+nodeId+">, resolved to multiple entities:"+resolved);
        }
        return resolved.get(0);
    }

    /**
     * Generates the node-id for the given wiki page or wiki page comment.
     *
     * @param identifiable the entity - wiki-page or wiki-page-comment - to build the node-id for
     * @return the node-id of the entity
     */
    public static String createNodeId(IdentifiableDto identifiable) {
        return referenceHandlerSupport.getReferenceId(identifiable);
    }

    /** {@inheritDoc} */
    public List<TreeNode> getSubNodes(String nodeId) {
        // Empty result, never null, when the id is not a wiki page.
        List<TreeNode> nodes = new ArrayList<TreeNode>();
        WikiPageDto wiki = findWikiPageByNodeId(nodeId);
        if (wiki==null) {
            return nodes;
        }

        List<WikiPageDto> children = getChildrenWikiPages(wiki);

        List<WikiPageDto> linked;
        if ( showLinkedPages ) {
            linked = getLinkedWikiPages(wiki);
        } else {
            linked = Collections.emptyList();
        }

        List<TreeNode> childrenOrLinkedWikiPages = createNodes(children, linked);
        nodes.addAll(childrenOrLinkedWikiPages);

        // Attachments always follow the page nodes and are not de-duplicated against them.
        if ( showAttachments ) {
            nodes.addAll(createAttachmentChildren(wiki));
        }
        return nodes;
    }

    private WikiPageDto findWikiPageByNodeId(String nodeId) {
        ReferableDto referred = parseNodeId(user, nodeId);
        if (referred==null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Not a wiki node, can not have children. nodeId="+nodeId);
            }
            return null;
        }
        // Only artifacts are looked up as wiki pages, so a wiki page comment node has no sub-nodes
        // and builds no node of its own.
        if (  !(referred instanceof ArtifactDto) ) {
            return null;
        }
        WikiPageDto wiki = wikiPageManager.findById(user, ((ArtifactDto)referred).getId());
        return wiki;
    }

    /**
     * {@inheritDoc}
     * Returns null if a non-wiki node was requested.
     */
    public TreeNode buildTreeNode(String nodeId) {
        WikiPageDto wiki = findWikiPageByNodeId(nodeId);
        if (wiki==null) {
            return null;
        }
        return createWikiPageNode(wiki, false, false);
    }

    /**
     * @return the user this builder was created for
     */
    private UserDto getUser() {
        return this.user;
    }

    /**
     * Creates {@link TreeNode}s using the {@link #createWikiPageNode(WikiPageDto, boolean, boolean)} for the given children and linked wiki-pages
     * @param pageChildren children of a wikiPage
     * @param linked wikiPages the pages linked from the given wikiPage
     * @return TreeNodes created for the two collections of wikiPages
     */
    private List<TreeNode> createNodes(List<WikiPageDto> pageChildren, List<WikiPageDto> linked) {
        // Linked pages go in first, so they come before children in the result; a page that is
        // both linked and a child appears once, at its linked position, with both flags set.
        LinkedHashSet<WikiPageDto> all = new LinkedHashSet<WikiPageDto>();
        all.addAll(linked);
        all.addAll(pageChildren);
        // Lookup sets are built from the unfiltered lists, so the flags reflect membership before
        // filtering.
        HashSet<WikiPageDto> pageChildrenSet = new HashSet<WikiPageDto>(pageChildren);
        HashSet<WikiPageDto> linkedSet = new HashSet<WikiPageDto>(linked);

        List<TreeNode> nodes = new ArrayList<TreeNode>();
        if ( entityFilter!=null ) {
            // The filter runs on the merged set, so a rejected page is dropped whether it came as
            // a child or as a link.
            CollectionUtils.filter(all, entityFilter);
        }

        for (WikiPageDto wiki : all) {
            boolean isChildren = pageChildrenSet.contains(wiki);
            boolean isLinked = linkedSet.contains(wiki);
            nodes.add(createWikiPageNode(wiki, isChildren, isLinked));
        }
        return nodes;
    }

    /**
     * @param wikiPage the parent of the requested children pages
     * @return the children wikiPages of the given wikiPage
     */
    private List<WikiPageDto> getChildrenWikiPages(WikiPageDto wikiPage) {
        try {
            List<WikiPageDto> pageChildren = wikiPageManager.findByParent(getUser(), wikiPage.getId());
            return pageChildren;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure is rethrown unchecked, so one broken child lookup fails the whole
            // sub-node request.
            throw new RuntimeException(ex);
        }
    }

    /**
     * @param wikiPage the source of all the links of the wiki page
     * @return the linked (referenced) wikiPages of the given wikiPage
     */
    private List<WikiPageDto> getLinkedWikiPages(WikiPageDto wikiPage) {
        // Outgoing references are filtered to those whose target resolves to a wiki page; other
        // targets are skipped.
        List<EntityReferenceDto> pageOutgoingLinks = entityReferenceManager.findAndResolveBySource(getUser(), 5, wikiPage.getId());
        List<WikiPageDto> referencedWikiPages = new ArrayList<WikiPageDto>();
        for (EntityReferenceDto ref : pageOutgoingLinks) {
            if (ref.getToDto() instanceof WikiPageDto) {
                referencedWikiPages.add( (WikiPageDto)ref.getToDto() );
            }
        }
        return referencedWikiPages;
    }

    /**
     * @param wikiPage the wikiPage to list the attachments for
     * @return the attachments of the given wikiPage
     */
    private List<TreeNode> createAttachmentChildren(WikiPageDto wikiPage) {
        List<TreeNode> nodes = new ArrayList<TreeNode>();
        List<WikiPageCommentDto> pageComments = wikiPageCommentDao.findByWikiPageId(getUser(), wikiPage.getId());
        for (WikiPageCommentDto wikiPageCommentDto : pageComments) {
            boolean add = true;
            if ( entityFilter!=null ) {
                add = entityFilter.evaluate(wikiPageCommentDto);
            }
            // Comments with no data, a null or zero length, are left out, so only comments
            // carrying a file appear as attachments.
            add = add && wikiPageCommentDto.getDataLength()!=null && wikiPageCommentDto.getDataLength()>0;
            if (add) {
                nodes.add(createAttachmentNode(wikiPageCommentDto));
            }
        }
        return nodes;
    }

    /**
     * @param wiki the wikiPage that the node will point to
     * @param isChildren is the given wikiPage a children of the wikiPage currently requesting it's children
     * @param isLinked is the given wikiPage a linked wikiPage of the wikiPage currently requesting it's children
     * @return a node for the given wikiPage
     */
    protected TreeNode createWikiPageNode(WikiPageDto wiki, boolean isChildren, boolean isLinked) {
        String label = wiki.getName();
        // The node records whether the page is a child of the expanded page, linked from it, or
        // both.
        TreeNode node = new WikiTreeNode(createNodeId(wiki), label, isChildren, isLinked);
        return node;
    }

    /**
     * @param wikiPageCommentDto the attachment represented as a treeNode
     * @return the node for the given attachment
     */
    private TreeNode createAttachmentNode(WikiPageCommentDto wikiPageCommentDto) {
        String id = createNodeId(wikiPageCommentDto);
        TreeNode attachmentNode = new TreeNode(id, wikiPageCommentDto.getFilename());
        // Attachments are leaves, marked so the tree shows no expand control for them.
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

    public void setWikiPageCommentDao(WikiPageCommentDao wikiPageCommentDao) {
        this.wikiPageCommentDao = wikiPageCommentDao;
    }

    public void setWikiPageManager(WikiPageManager wikiPageManager) {
        this.wikiPageManager = wikiPageManager;
    }

    /**
     * Joins one topNodeId parameter per page with "&", e.g. two pages give
     * "topNodeId=a&topNodeId=b"; an empty list gives an empty string. Ids are appended without URL
     * encoding.
     */
    public static String buildTopNodeURLParams(List<WikiPageDto> topWikiPages) {
        StringBuilder buf = new StringBuilder();
        for (WikiPageDto wikiPage : topWikiPages) {
            if ( buf.length()>0 ) {
                buf.append("&");
            }
            buf.append("topNodeId").append("=").append(createNodeId(wikiPage));
        }
        return buf.toString();
    }
}
