/*
 * Runs the project list controller for anonymous and signed-in users and inspects the model it
 * returns. With "displayAllProjects" false, the model holds the user's own projects as rows under
 * "myProjects" and no "allProjects". With it true, the controller returns a paginated
 * "allProjects" search, which the test narrows by category and then by public-only, alongside the
 * membership, admin and category maps. The four public test methods only delegate to two helpers,
 * passing either null or a populated user. A separate test creates a working set through
 * workingSetManager and switches the "activatedSelector" between it and "-1" over repeated
 * requests, checking the manager's configuration value after each.
 */
package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.controller.ListProjectsController;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * ListProjectsController test
 */
public class ListProjectsControllerTests extends AbstractControllerTests {

    /**
     * Assigned through setController; every test uses it.
     */
    private ListProjectsController controller;

    public void setController(ListProjectsController controller) {
        this.controller = controller;
    }

    /**
     * A null user makes MockObjectFactory build a request without a signed-in user.
     */
    public void testNoUserWithoutSearching() throws Exception {
        testWithoutSearching(null);
    }

    public void testSignedInUserWithoutSearching() throws Exception {
        testWithoutSearching(findPopulatedUser());
    }

    public void testNoUserWithSearching() throws Exception {
        execTestWithSearching(null);
    }

    public void testSignedInUserWithSearching() throws Exception {
        execTestWithSearching(findPopulatedUser());
    }

    /**
     * Shared by the two "WithoutSearching" wrappers; the user argument decides whether the sidebar
     * flag and the own-project rows should be present.
     */
    protected void testWithoutSearching(UserDto user) throws Exception {
        boolean isUserSignedIn = (user != null);

        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
        HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

        request.setMethod("POST");
        // "false" selects the own-projects mode, which is why "allProjects" must be absent at the
        // end.
        request.setParameter("displayAllProjects", "false");

        ModelAndView mav = controller.handleRequest(request, response);

        assertViewNameAndSuccessfulBinding(mav, controller.getSuccessView(), controller.getCommandName());

        // User's name in the sidebar
        assertEquals(isUserSignedIn, ((Boolean)mav.getModel().get("userLoggedIn")).booleanValue());

        // "myProjects" is a list of rows, each row a list of projects; every project listed must
        // carry a positive id.
        List<List> projects = (List)mav.getModel().get("myProjects");
        for (List<ProjectDto> projectRow : projects) {
	    for (ProjectDto project : projectRow) {
	        assertTrue(project.getId().intValue() > 0);
	    }
	}

        // A signed-in populated user must see at least one project row, and an anonymous visitor
        // none.
        assertTrue((isUserSignedIn && !projects.isEmpty()) || (!isUserSignedIn && projects.isEmpty()));

        // Not searching
        Object allProjects = mav.getModel().get("allProjects");
        assertNull(allProjects);
    }

    /**
     * One request object is reused for all searches, so parameters accumulate:
     * "displayAllProjects" stays "true" throughout, and "category" is removed before "onlyPublic"
     * is added so the two filters are tested separately.
     */
    protected void execTestWithSearching(UserDto user) throws Exception {
        boolean isUserSignedIn = (user != null);

        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
        HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

        request.setMethod("POST");

        // Search for all projects
        request.setParameter("displayAllProjects", "true");
        ModelAndView mav = controller.handleRequest(request, response);

        // findAll
        PaginatedDtoList<Map<String, Object>> allProjects = (PaginatedDtoList<Map<String, Object>>)mav.getModel().get("allProjects");
        // The unfiltered search must return at least one project.
        assertNotNull(allProjects);

        // at least one
        assertTrue(allProjects.getFullListSize() >= 1);

        // Search by category
        request.setParameter("category", "Middleware (2)");
        // Signed-in users must find at least two projects in this category, anonymous users at
        // least one.
        mav = controller.handleRequest(request, response);

        allProjects = (PaginatedDtoList<Map<String, Object>>)mav.getModel().get("allProjects");
        assertTrue((isUserSignedIn && allProjects.getFullListSize() >= 2) ||
                   (!isUserSignedIn && allProjects.getFullListSize() >= 1));
        request.removeParameter("category");

        // Search for only public projects
        request.setParameter("onlyPublic", "true");
        // The same thresholds apply to the public-only search: two or more when signed in, one or
        // more otherwise.
        mav = controller.handleRequest(request, response);

        allProjects = (PaginatedDtoList<Map<String, Object>>)mav.getModel().get("allProjects");
        assertTrue(allProjects.getFullListSize() >= 1);
        assertTrue((isUserSignedIn && allProjects.getFullListSize() >= 2) ||
                   (!isUserSignedIn && allProjects.getFullListSize() >= 1));

        // Is any user joining?
        assertTrue(((Map)mav.getModel().get("isPendingApproval")).isEmpty());

        // Is already member?
        Map<Integer, Object> isAlreadyMember = (Map<Integer, Object>)mav.getModel().get("isAlreadyMember");
        assertTrue(isAlreadyMember.size() >= 0);
        for (Integer key : isAlreadyMember.keySet()) {
            assertEquals(Boolean.TRUE, isAlreadyMember.get(key));
        }

        // Is project admin?
        Map<Integer, Object> isProjectAdmin = (Map<Integer, Object>)mav.getModel().get("isProjectAdmin");
        assertTrue(isProjectAdmin.size() >= 0);
        for (Integer key : isProjectAdmin.keySet()) {
            assertEquals(Boolean.TRUE, isProjectAdmin.get(key));
        }

        // Category list
        List categories = (List)mav.getModel().get("categories");
        // Each category label must end in a number in parentheses: "Middleware (2)" gives last
        // token "(2)", whose inner text "2" is numeric; a label without parentheses yields null
        // and fails isNumeric.
        assertTrue(!categories.isEmpty());
        for (Iterator it = categories.iterator(); it.hasNext(); ) {
            assertTrue(StringUtils.isNumeric(StringUtils.substringBetween(StringUtils.substringAfterLast(it.next().toString(), " "), "(", ")")));
        }

        // Not display user's projects
        assertNull(mav.getModel().get("myProjects"));
    }

    // Make a new working set with a project and switch over them via the handler
    public void testSwitchingWorkingSet() throws Exception {

        // Making a new working set
        UserDto user = findPopulatedUser();
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
        HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

        WorkingSetDto workingSet = new WorkingSetDto();
        // The random suffix keeps the name distinct across runs.
        workingSet.setName("dummy" + Math.random());

        List workingSetProjects = new LinkedList();
        workingSetProjects.add(findPopulatedProject());

        // create assigns the working set its id, which is then used as the selector value below.
        workingSetManager.create(user, workingSet, workingSetProjects);
        garbage.add(workingSet);

        // A plain first request, with no method or selector set, must already list the new working
        // set.
        ModelAndView mav = controller.handleRequest(request, response);
        assertWorkingSetsOfModel(user, workingSet, mav);

        // Switching to the working set
        request.setMethod("POST");
        // Selecting the working set by id must make getConfiguration return 2 and the selected
        // projects equal the one-project list.
        request.setParameter("activatedSelector", workingSet.getId() + "");

        mav = controller.handleRequest(request, response);
        assertWorkingSetsOfModel(user, workingSet, mav);

        assertEquals(2, workingSetManager.getConfiguration(user));
        assertEqualCollections(workingSetProjects, workingSetManager.getSelectedWorkingsetProjects(user));

        // Switching to all projects
        request.setParameter("activatedSelector", "-1");

        mav = controller.handleRequest(request, response);
        assertWorkingSetsOfModel(user, workingSet, mav);

        assertEquals(1, workingSetManager.getConfiguration(user));

        // Same request -> cancelling the switch (Working Set must not change)
        request.setMethod("GET");
        request.setParameter("activatedSelector", (String)null);

        mav = controller.handleRequest(request, response);
        assertWorkingSetsOfModel(user, workingSet, mav);

        assertEquals(1, workingSetManager.getConfiguration(user));
    }

    /**
     * Checks that the model's "workingSets" list exists, contains the new set and matches
     * workingSetManager.findAll(user) as a collection.
     */
    private void assertWorkingSetsOfModel(final UserDto user, final WorkingSetDto workingSet, final ModelAndView mav) {
        final List workingSets = (List)mav.getModel().get("workingSets");
        assertNotNull(workingSets);
        assertTrue(workingSets.contains(workingSet));
        assertEqualCollections(workingSetManager.findAll(user), workingSets);
    }
}
