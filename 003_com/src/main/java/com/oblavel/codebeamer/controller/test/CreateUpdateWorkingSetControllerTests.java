/*
 * Drives the working set controller with mock requests as the populated user and checks the
 * outcome through workingSetManager. testCrud first renders the form and checks its model, then
 * runs a filter that matches nothing, then creates, updates and deletes one working set. The
 * update and delete steps are keyed by the id read back after creation, so the order of steps
 * matters. testValidation posts an empty form and expects three binding errors.
 */
package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.controller.workingset.CreateUpdateWorkingSetController;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Unit test for the CreateUpdateWorkingSetController.
 * 
 */
public class CreateUpdateWorkingSetControllerTests extends AbstractControllerTests {
   
    private CreateUpdateWorkingSetController createUpdateWorkingSetController;

    public void testCrud() throws Exception {
        // The method is left unset rather than POST, so the controller only prepares the form,
        // with the available projects and the map of project admins keyed by Integer.
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());
        HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

        // Check the Filter with the getMethod
        ModelAndView mav = createUpdateWorkingSetController.handleRequest(request, response);
        Map model = mav.getModel();
        List<ProjectDto> projects = (List)model.get("availableItems");
        assertFalse(projects.isEmpty());
        Map<Integer, List<UserDto>> projectAdmins = (Map<Integer, List<UserDto>>)model.get("projectAdmins");
        assertFalse(projectAdmins.isEmpty());
        assertViewNameAndSuccessfulBinding(mav, createUpdateWorkingSetController.getFormView(), createUpdateWorkingSetController.getCommandName());

        // check filter
        request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());
        request.setMethod("POST");
        // The empty FILTER parameter selects the filter action and the lowercase filter parameter
        // carries the text; the text built from Integer.MAX_VALUE is expected to match no project,
        // so availableItems must come back empty.
        request.addParameter("FILTER", "");
        request.addParameter("filter", "NEVER-EVER-" + Integer.MAX_VALUE);
        mav = createUpdateWorkingSetController.handleRequest(request, response);
        model = mav.getModel();
        projects = (List)model.get("availableItems");
        assertTrue(projects.isEmpty());

        // Check the StoreInWorkingSet with the postMethod
        final UserDto user = findPopulatedUser();
        // The count is taken before creation and must grow by exactly one after the POST below.
        List<WorkingSetDto> wrks = workingSetManager.findAll(user);
        request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());
        request.setMethod("POST");
        WorkingSetDto wrk = TestObjectFactory.createWorkingSet();
        request.addParameter("name", wrk.getName());
        request.addParameter("description", wrk.getDescription());
        ProjectDto project = findPopulatedProject();
        // selectedItemId puts the populated project into the new working set, and the update step
        // sends the same project.
        request.addParameter("selectedItemId", project.getId().toString());
        createUpdateWorkingSetController.handleRequest(request, response);

        WorkingSetDto wrk2 = workingSetManager.findByName(user, wrk.getName());
        // A positive id shows the set was stored, and it is found by the posted name.
        assertTrue(wrk2.getId() > 0);
        assertEquals(wrk.getName(), wrk2.getName());
        assertEquals(wrk.getDescription(), wrk2.getDescription());

        List<WorkingSetDto> wrks2 = workingSetManager.findAll(user);
        assertEquals(wrks.size() + 1, wrks2.size());

        // check update
        request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());
        request.setMethod("POST");
        wrk = TestObjectFactory.createWorkingSet();
        // Sending the stored workingSetId makes this POST an update: the new random name and
        // description replace the old ones while the id stays the same.
        request.addParameter("workingSetId", wrk2.getId().toString());
        request.addParameter("name", wrk.getName());
        request.addParameter("description", wrk.getDescription());
        request.addParameter("selectedItemId", project.getId().toString());
        createUpdateWorkingSetController.handleRequest(request, response);

        WorkingSetDto wrk3 = workingSetManager.findById(user, wrk2.getId());
        assertEquals(wrk2.getId(), wrk3.getId());
        assertEquals(wrk.getName(), wrk3.getName());
        assertEquals(wrk.getDescription(), wrk3.getDescription());

        // check deleting
        request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());
        request.setMethod("POST");
        request.addParameter("workingSetId", wrk2.getId().toString());
        // The id together with an empty DELETE parameter removes the set, after which findById
        // must return null.
        request.addParameter("DELETE", "");
        createUpdateWorkingSetController.handleRequest(request, response);

        WorkingSetDto wrk4 = workingSetManager.findById(user, wrk2.getId());
        assertNull(wrk4);
    }

    /**
     * test that submitting an empty Working Set form returns the form view with binding errors.
     * 
     * @throws Exception
     */
    public void testValidation() throws Exception {
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());
        HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
        request.setMethod("POST");
        ModelAndView mav = createUpdateWorkingSetController.handleRequest(request, response);
        // An empty POST must leave the controller on the form view with exactly three binding
        // errors.
        assertViewNameAndBinding(mav, createUpdateWorkingSetController.getFormView(), createUpdateWorkingSetController.getCommandName(), 3);
    }

    public void setCreateUpdateWorkingSetController(CreateUpdateWorkingSetController createUpdateWorkingSetController) {
        this.createUpdateWorkingSetController = createUpdateWorkingSetController;
    }
}
