/*
 * Tests the directory-creation controller with mock requests. A GET shows the form, and its
 * scopeName shows whether the folder would be created at the project top level or under a parent
 * directory. A POST creates the folder, which the test then reads back by scope and name through
 * the inherited artifactDao and adds to garbage for cleanup. The tests check the folder's name,
 * project, parent and directory flag, and the redirect: to the project documents page for
 * top-level folders, or to the parent's URL link.
 */
package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.controller.CreateDirectoryController;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

public class CreateDirectoryControllerTests extends AbstractControllerTests {

	/**
	 * The request parameter that carries the folder name; the test with the duplicate wiki-page
	 * name posts the same "name" key as a literal.
	 */
	private final String FOLDER_NAME = "name";
	
	private CreateDirectoryController controller;

    /**
     * A folder may share its name with an existing wiki page in the same scope; the controller
     * must create it rather than reject it as a duplicate.
     */
    public void testWithWikiPageHavingSameName() throws Exception {
        UserDto user = findPopulatedUser();
        ProjectDto project = findPopulatedProject();

        ArtifactDto wikiPage = TestObjectFactory.createWikiPage();
        // The wiki page is stored directly through the DAO, so its random name is first stripped
        // of backslashes and double quotes.
        wikiPage.setName(fixName(wikiPage.getName()));
        wikiPage.setOwner(user);
        wikiPage.setProject(project);

        artifactDao.create(wikiPage);
        assertTrue(wikiPage.getId().intValue() > 0);

        // This seven-argument lookup returns a list, which lets the test count the artifacts with
        // this name before and after the POST.
        List<ArtifactDto> artifacts = artifactDao.findByScopeAndName(user, project, null, wikiPage.getName(), null, true, null);
        assertEquals(1, artifacts.size());

        MockHttpServletRequest request = createBoundRequest(user, project);
        request.setMethod("POST");
        request.addParameter("name", wikiPage.getName());

        HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
        response = MockObjectFactory.createHttpServletResponse();

        ModelAndView mav = controller.handleRequest(request, response);

        // clear db and test
        artifacts = artifactDao.findByScopeAndName(user, project, null, wikiPage.getName(), null, true, null);
        // The lookup returns both the folder and the pre-created wiki page, so adding all of them
        // cleans up both.
        garbage.addAll(artifacts);

        // expecting two artifacts with same name, one wiki the other folder
        assertEquals(2, artifacts.size());

        ArtifactDto artifact1 = artifacts.get(0);
        ArtifactDto artifact2 = artifacts.get(1);

        // didn't know the order on db return so it have to be considered in test too
        if (artifact1.isWikiPage()) {
            assertEquals(wikiPage, artifact1);
            assertTrue(artifact2.isDirectory());
        } else {
            assertTrue(artifact2.isWikiPage());
            assertEquals(wikiPage, artifact2);
            assertTrue(artifact1.isDirectory());
        }
        assertEquals(wikiPage.getName(), artifact1.getName());
        assertEquals(wikiPage.getName(), artifact2.getName());

        assertEquals("redirect:/proj/doc.do?proj_id=" + project.getId(), mav.getViewName());
	}
    
	public void testInProjectTopDirectory() throws Exception {
		UserDto user = findPopulatedUser();
		ProjectDto project = findPopulatedProject();
		
		/*
		 * request form in top level
		 */
		MockHttpServletRequest request = createBoundRequest(user, project);		
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		String folderName = "fld " + TestObjectFactory.getRandomString();
		
		// A plain GET with no doc_id should render the form with no scopeName, meaning the
		// project's top level.
		ModelAndView mav = controller.handleRequest(request, response);
		assertEquals(mav.getViewName(), controller.getFormView());
		Map model = mav.getModel();
		assertNull(model.get("scopeName"));
		
		/*
		 * create
		 */
		request = createBoundRequest(user, project);
		request.setMethod("POST");
		request.addParameter(FOLDER_NAME, "   " + folderName + "  ");
		/**
		 * doesn't matter what is the project id for this controller.
		 */
		request.addParameter("proj_id", Integer.toString(Integer.MAX_VALUE));
		// The folder is still expected to be created in the project bound by createBoundRequest,
		// whatever proj_id says.
		mav = controller.handleRequest(request, response);
		
		// The six-argument lookup returns a single artifact; a null parent scope restricts it to
		// the project's top level.
		ArtifactDto folder = artifactDao.findByScopeAndName(user, project, null, folderName, null, true);
		garbage.add(folder);

		// The name was posted with padding, so this also checks that the controller trims it.
		assertEquals(folderName, folder.getName());
		assertEquals(project.getId(), folder.getProject().getId());
		// A top-level folder has no parent, and the controller is then expected to redirect to the
		// project's documents page.
		assertNull(folder.getParent());
		assertTrue(folder.isDirectory());
		
		assertEquals("redirect:/proj/doc.do?proj_id=" + project.getId(), mav.getViewName());
	}
	
	public void testInProjectSubDirectory() throws Exception {
		UserDto user = findPopulatedUser();
		ProjectDto project = findPopulatedProject();
		ArtifactDto topdir = findPopulatedDirectory();
		
		String folderName = "fld " + TestObjectFactory.getRandomString();
		
		/*
		 * request form in the topdir
		 */
		MockHttpServletRequest request = createBoundRequest(user, project);		
		request.addParameter(FOLDER_NAME, folderName);
		// Passing doc_id makes the directory the scope, so the form model is expected to carry its
		// path as scopeName.
		request.addParameter("doc_id", topdir.getId().toString());
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		ModelAndView mav = controller.handleRequest(request, response);
		assertEquals(mav.getViewName(), controller.getFormView());
		Map model = mav.getModel();
		assertEquals(topdir.getPath(), model.get("scopeName"));
		
		/*
		 * create the folder.
		 */
		request = createBoundRequest(user, project);
		request.setMethod("POST");
		request.addParameter(FOLDER_NAME, folderName);
		request.addParameter("doc_id", topdir.getId().toString());
		response = MockObjectFactory.createHttpServletResponse();
		mav = controller.handleRequest(request, response);

		// The lookup is scoped to topdir, so it finds the folder only if it was created under that
		// parent.
		ArtifactDto folder = artifactDao.findByScopeAndName(user, project, topdir, folderName, null, true);
		garbage.add(folder);

		assertEquals(folderName, folder.getName());
		assertEquals(project.getId(), folder.getProject().getId());
		assertEquals(topdir.getId(), folder.getParent().getId());
		assertTrue(folder.isDirectory());
		
		// Creating a folder inside a directory is expected to redirect back to that parent's URL
		// link.
		assertEquals("redirect:" + topdir.getUrlLink(), mav.getViewName());
	}

	private String fixName(String name) {
		return name.replace('\\', '_').replace('"', '_');
	}
	
	public void setController(CreateDirectoryController controller) {
		this.controller = controller;
	}

}
