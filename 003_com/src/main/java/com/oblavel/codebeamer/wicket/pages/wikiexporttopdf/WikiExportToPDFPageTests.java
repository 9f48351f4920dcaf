/*
 * Exercises the PDF export page against a real wiki hierarchy: setup builds a parent page with
 * children under the project home page, then the tests render the page for that parent.
 * testTreeHierarchyOpening checks that the children appear only after the parent node is opened,
 * and testWikiPageSelection builds on that state to toggle tree checkboxes through Ajax and check
 * the selection model. Component paths are found in the rendered response by regular expressions,
 * so they depend on the component ids in the page's markup.
 */
package com.oblavel.codebeamer.wicket.pages.wikiexporttopdf;

import com.oblavel.codebeamer.manager.test.WikiPageWithChildrenBuilder;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.wicket.AbstractWicketTests;
import com.oblavel.codebeamer.wicket.pages.wikiexporttopdf.model.SelectedWikiPagesModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.wicket.PageParameters;
import org.apache.wicket.util.tester.TagTester;

public class WikiExportToPDFPageTests extends AbstractWicketTests {

    private UserDto user;

    private ProjectDto project;

    private WikiPageDto projectHomeWikiPage;

    private WikiPageWithChildrenBuilder wikiPagesBuilder;

    private TagTester wikiTree;

    private WikiExportToPDFPage page;

    @Override
    protected void onSetUp() throws Exception {
        super.onSetUp();

        user = findPopulatedCustomer();
        project = findPopulatedProject();

        projectHomeWikiPage = wikiPageManager.findOrCreateProjectHomePage(user, project, null);

        // Create the parent wiki and children too
        wikiPagesBuilder = new WikiPageWithChildrenBuilder(user, project, projectHomeWikiPage, wikiPageManager);
        wikiPagesBuilder.build();
        // Registered so the created pages are cleaned up with the other test data.
        garbage.add(wikiPagesBuilder);
    }
    
    static class WikiExportToPDFPageForTests extends WikiExportToPDFPage {

		public WikiExportToPDFPageForTests(PageParameters params) {
			super(params);
		}
		
		/**
		 * Overridden so the page under test runs with test mode switched off.
		 */
		@Override
		protected boolean isTestMode() {
			return false;
		}
    }

    private WikiExportToPDFPage initialPageRender() {
        // Render the export page for the parent wiki and check the tree rendering
        PageParameters params = new PageParameters();
        super.setCurrentProject(project);
        super.setCurrentUser(user);
        // The doc_id parameter selects the parent page built in setup as the root of the export
        // tree.
        params.put("doc_id", String.valueOf(wikiPagesBuilder.getWikiPage().getId()));

        page = new WikiExportToPDFPageForTests(params);
        tester.startPage(page);
        assertTrue(tester.getLastRenderedPage() instanceof WikiExportToPDFPage);
        // Re-reads the rendered instance so later assertions use the page the tester actually
        // holds.
        page = (WikiExportToPDFPage) tester.getLastRenderedPage();
        
        wikiTree = tester.getTagByWicketId("wikiTree");
        assertNotNull(wikiTree);

        return page;
    }
    
    public void testTreeHierarchyOpening() {
    	initialPageRender();
    	assertWikiTreeNodeShown(true, wikiPagesBuilder.getWikiPage());
    	assertWikiTreeNodeShown(false, wikiPagesBuilder.getChildren().toArray(new WikiPageDto[0]));

    	// Open node
    	String parentPath = findResponsePart("body:wikiExportToPDF:(.*?):wikiTree:(.*?):middleColumns:(.*?):link");

    	// The second argument makes the tester fire the link through Ajax, as the browser would.
    	tester.clickLink(parentPath, true);
    	
    	// Re-read the tree tag after opening
    	wikiTree = tester.getTagByWicketId("wikiTree");
    	
    	assertWikiTreeNodeShown(true, wikiPagesBuilder.getWikiPage());
    	assertWikiTreeNodeShown(true, wikiPagesBuilder.getChildren().toArray(new WikiPageDto[0]));
    }

	private void assertWikiTreeNodeShown(boolean shown, WikiPageDto... wikiPages) {
		// A page counts as shown if its name occurs anywhere in the last response body, so the
		// test relies on page names that do not appear elsewhere in the output.
		String lastResponseContent = tester.getServletResponse().getDocument();
		
		for (WikiPageDto wikiPage : wikiPages) {
			boolean found = lastResponseContent.indexOf(wikiPage.getName()) != -1;
			assertEquals("wikiPage  " + wikiPage.getName() + " should be shown:" + shown, shown, found);
		}
	}
	
	final String WIKI_TREE_PATH_REGEXP = "body:wikiExportToPDF:(.*?):wikiTree:(.*?)";
	
	public void testWikiPageSelection() {
		// Runs the opening test first so every child is rendered and has a checkbox.
		testTreeHierarchyOpening();
		
    	List<String> checkboxPaths = findResponseParts(WIKI_TREE_PATH_REGEXP + ":middleColumns:(.*?):nodeLink:label:checkbox");
    	
    	// The regex can match the same path more than once; a LinkedHashSet drops repeats but
    	// keeps document order, so index 0 is the parent and index 1 its first child.
    	List<String> uniqueCheckboxPaths = new ArrayList<String>(new LinkedHashSet<String>(checkboxPaths));
    	// Expects one checkbox for the parent plus one for each child, for example 4 when the
    	// builder makes 3 children.
    	assertEquals(wikiPagesBuilder.getChildren().size() + 1, uniqueCheckboxPaths.size());
    	
    	// Select Nodes
    	SelectedWikiPagesModel selectionModel = page.getSelectedWikiPagesModel(); 
    	
    	assertTrue("Initially no pages are selected", selectionModel.getSelectedPages().isEmpty());
    	
    	
    	String firstCheckboxPath = findResponsePart(WIKI_TREE_PATH_REGEXP + ":middleColumns:0:nodeLink:label:checkbox");
    	assertClickCheckbox(firstCheckboxPath, true, selectionModel, wikiPagesBuilder.getWikiPage());
    	// Clicking the same box with false must clear the selection again, so selecting and
    	// deselecting are both covered.
    	assertClickCheckbox(firstCheckboxPath, false, selectionModel, wikiPagesBuilder.getWikiPage());
    	
    	// Select first
    	assertClickCheckbox(uniqueCheckboxPaths.get(0), true, selectionModel, wikiPagesBuilder.getWikiPage());

    	// Select first child
    	assertClickCheckbox(uniqueCheckboxPaths.get(1), true, selectionModel, (WikiPageDto) wikiPagesBuilder.getChildren().get(0));
	}
	
	private void assertClickCheckbox(String checkboxPath, boolean selected, SelectedWikiPagesModel selectionModel, WikiPageDto wiki) {
		// The checkbox value is posted as the strings "true" or "false", which is what the form
		// component reads on the next request.
		tester.setParameterForNextRequest(checkboxPath, selected ? "true" : "false");
		
		tester.setupRequestAndResponse();
		tester.executeAjaxEvent(checkboxPath, "onclick");
		assertEquals(selected, selectionModel.isSelected(wiki));
	}
}
