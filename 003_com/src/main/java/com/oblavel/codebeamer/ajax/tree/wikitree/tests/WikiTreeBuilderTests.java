/*
 * Integration tests for the wiki tree builder, using a populated customer and project. Setup
 * creates the project home page and, under it, a page with child pages whose wiki text links to
 * the builder's parent. It then runs post-save markup processing so those links become references.
 * The tests check that node ids round-trip. They also check that expanding the built page yields
 * the linked home page first and then each child, or only the children when linked pages are
 * hidden.
 */
package com.oblavel.codebeamer.ajax.tree.wikitree.tests;

import com.oblavel.codebeamer.ajax.tree.TreeNode;
import com.oblavel.codebeamer.ajax.tree.TreeState;
import com.oblavel.codebeamer.ajax.tree.wikitree.WikiTreeBuilder;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.test.WikiPageWithChildrenBuilder;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class WikiTreeBuilderTests extends AbstractControllerTests {

    private WikiPageDto projectHomeWikiPage;
    private WikiPageWithChildrenBuilder childrenBuilder;

    private UserDto user;
    private ProjectDto project;

    @Override
    protected void onSetUp() throws Exception
    {
        super.onSetUp();

        user = findPopulatedCustomer();
        project = findPopulatedProject();

        projectHomeWikiPage = wikiPageManager.findOrCreateProjectHomePage(user, project, null);

        childrenBuilder = new WikiStructureBuilderForCopyTesting(user, project, projectHomeWikiPage, wikiPageManager);
        childrenBuilder.build();
        // Registering the builder with the inherited garbage list hands its created pages to the
        // base fixture.
        garbage.add(childrenBuilder);
    }


    public static class WikiStructureBuilderForCopyTesting extends WikiPageWithChildrenBuilder {

        public WikiStructureBuilderForCopyTesting(UserDto user, ProjectDto project, WikiPageDto parent, WikiPageManager wikiPageManager) {
            super(user, project, parent, wikiPageManager);
        }

        @Override
        protected String setupWikiPage(WikiPageDto page) {
            // The random suffix gives each created page a different name.
            page.setName("WikiPage-name-"+Math.random());
            // This back-link is the reference the tests later expect to see as the linked
            // home-page node.
            String wikiContent = "Here is a link back to the project home page: " + getParent().getInterwikiLink();
            return wikiContent;
        }

        @Override
        protected void afterWikiPageCreated(WikiPageDto wiki) {
            // The markup processing below runs without a servlet request.
            HttpServletRequest request = null;
            String wikiContent;
            try {
                wikiContent = wikiPageManager.download(user, wiki, null);
            } catch (DocumentSccException e) {
                throw new RuntimeException(e);
            }
            CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, wiki.getProject(), wiki, user);
            // Processing the saved content afterwards is what the tests rely on to turn the link
            // into a reference that the builder resolves as a linked page.
            WikiMarkupProcessor.getInstance().processAfterSaving(request, wikiContent, wikiContext);
        }
    }


    public void testparseWikiId() {
        // An unresolvable id yields null rather than an exception, while a generated id resolves
        // back to an equal page.
        assertNull( WikiTreeBuilder.parseNodeId(user, "invalid") );
        String nodeId = WikiTreeBuilder.createNodeId(projectHomeWikiPage);
        assertNotNull(nodeId);
        ReferableDto ref = WikiTreeBuilder.parseNodeId(user, nodeId);
        assertEquals(projectHomeWikiPage, ref);
    }

    /**
     * Wired the same way as WikiTreeBuilderFactory.createTreeBuilder, so attachments and linked
     * pages are shown by default.
     */
    private WikiTreeBuilder createWikiTreeBuilder() {
        WikiTreeBuilder wikiTreeBuilder = new WikiTreeBuilder(user);
        wikiTreeBuilder.setEntityReferenceManager(entityReferenceManager);
        wikiTreeBuilder.setWikiPageCommentDao(wikiPageCommentDao);
        wikiTreeBuilder.setWikiPageManager(wikiPageManager);
        return wikiTreeBuilder;
    }

    public void testWikiTreeBuilderStructure() throws Exception {
        testWikiTreeBuilderStructure( true );
    }

    public void testWikiTreeBuilderStructureWithoutLinkedPages() throws Exception {
        testWikiTreeBuilderStructure( false );
    }

    private void testWikiTreeBuilderStructure(boolean showLinkedPages) throws Exception {
        WikiTreeBuilder wikiTreeBuilder = createWikiTreeBuilder();
        wikiTreeBuilder.setShowLinkedPages(showLinkedPages);

        TreeState treeState = new TreeState();

        String topNodeId = WikiTreeBuilder.createNodeId(childrenBuilder.getWikiPage());
        // Marking the built page as open lets the structure built from the home page include it.
        treeState.addOpenNode(topNodeId);

        TreeNode node = null;

        // The built page must appear among the home page's nodes, with the id from createNodeId
        // and the page name as its label.
        List<TreeNode> treeStructure = wikiTreeBuilder.buildTreeStructure(WikiTreeBuilder.createNodeId(projectHomeWikiPage), treeState);
        node = findNodeById(treeStructure, topNodeId);
        assertTreeNodeContent(node, childrenBuilder.getWikiPage());

        List<TreeNode> childrenNodes = wikiTreeBuilder.buildTreeStructure(topNodeId, treeState);
        assertChildrenTreeNodesOfWikiPage(childrenNodes, showLinkedPages);
    }

    private void assertChildrenTreeNodesOfWikiPage(List<TreeNode> childrenNodes, boolean showLinkedPages) {
        if ( showLinkedPages) {
            // The home page comes first because createNodes adds linked pages to its ordered set
            // before children. For example, three children give four nodes: the home page at index
            // 0 and child i at index i+1. The counts also assume that no attachment with a
            // positive data length is appended.
            assertEquals(childrenBuilder.getChildren().size()+1, childrenNodes.size()); // also the projectHome wiki page is linked
            assertTreeNodeContent(childrenNodes.get(0), projectHomeWikiPage);
        } else {
            assertEquals(childrenBuilder.getChildren().size(), childrenNodes.size());
        }

        // This assumes children come back in the order the builder created them.
        for (int i = 0; i < childrenBuilder.getChildren().size(); i++) {
            WikiPageDto child = (WikiPageDto) childrenBuilder.getChildren().get(i);
            TreeNode node;
            if (showLinkedPages) {
                node = childrenNodes.get(i+1);
            } else {
                node = childrenNodes.get(i);
            }
            assertTreeNodeContent(node, child);
            // getSubNodes does not set any children
            assertTrue("The child-nodes are not loaded, be they are not open", node.getChildren().isEmpty());
        }
    }

    /**
     * Calling getSubNodes directly with default settings must give the same list as the
     * linked-pages case.
     */
    public void testWikiTreeBuilderChildren() throws Exception {
        WikiTreeBuilder wikiTreeBuilder = createWikiTreeBuilder();

        List<TreeNode> childrenNodes = wikiTreeBuilder.getSubNodes(WikiTreeBuilder.createNodeId(childrenBuilder.getWikiPage()));
        assertChildrenTreeNodesOfWikiPage(childrenNodes, true);
    }

    /**
     * A linear scan by id that returns null when nothing matches, which the later assertNotNull
     * then reports.
     */
    private TreeNode findNodeById(List<TreeNode> nodes, String nodeId) {
        for (TreeNode treeNode : nodes) {
            if ( treeNode.getId().equals(nodeId) ) {
                return treeNode;
            }
        }
        return null;
    }

    private void assertTreeNodeContent(TreeNode node, WikiPageDto wikiPage) {
        assertNotNull(node);
        // These match how createWikiPageNode fills a node: the id comes from createNodeId and the
        // label from the page name.
        assertEquals(WikiTreeBuilder.createNodeId(wikiPage), node.getId());
        assertEquals(wikiPage.getName(), node.getLabel());
    }
}
