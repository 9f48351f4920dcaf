/*
 * Exercises the role editing controller by sending mock HTTP requests as the populated user, then
 * checks the results through the role, group and permission DAOs. testCrud takes one role through
 * create, load, update and delete in that order. Each step reuses the id found after creation, and
 * the test ends with the role count back at its starting value. testValidation posts an empty
 * form. testProjectMainWikiPageAccess creates a role with two permissions in the project's group,
 * then checks that a new user gains access to the project and its homepages when given the role
 * and loses it when the role is deleted.
 */
package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.controller.CreateUpdateRoleController;
import com.oblavel.codebeamer.controller.form.EditRoleForm;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.ProjectRequestWrapper;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.ModelAndView;

/**
 * Test cases for the CreateUpdateRoleController.
 * 
 */
public class CreateUpdateRoleControllerTests extends AbstractControllerTests {

    private CreateUpdateRoleController createUpdateRoleController;

    /**
     * Switching to by-name autowiring makes the container inject beans through setters matched by
     * property name, which is how setCreateUpdateRoleController receives the controller used by
     * every test.
     */
    public CreateUpdateRoleControllerTests() {
        super();
        setAutowireMode(AUTOWIRE_BY_NAME);
    }

    public void testCrud() throws Exception {

        // All roles are captured before any request so later counts can be compared: one more
        // after the create step, and the same number again after the delete step.
        List<RoleDto> originalRoles = this.roleDao.findAll();
        final UserDto systemAdmin = findPopulatedUser();
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(systemAdmin);
        // POST makes the controller bind and store the submitted fields; the loading step below
        // builds a fresh request without setting a method and gets the form back instead.
        request.setMethod("POST");
        HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

        // test that the same new RoleDto object will persisted
        RoleDto newRole = TestObjectFactory.createRole();
        // A random suffix makes the details unique across runs, which the following assertNull
        // depends on: no role with that name may exist before the request.
        newRole.setDetails(newRole.getDetails() + TestObjectFactory.getRandomString());

        request.addParameter("details", newRole.getDetails());
        request.addParameter("description", newRole.getDescription());
        assertNull(roleDao.findByName(newRole.getDetails()));
        ModelAndView mav = createUpdateRoleController.handleRequest(request, response);
        // The final 0 means the success view is expected with no binding errors on the command
        // object.
        assertViewNameAndBinding(mav, createUpdateRoleController.getSuccessView(), createUpdateRoleController.getCommandName(), 0);
        List<RoleDto> allRoles = this.roleDao.findAll();
        // Exactly one row must have been added; a duplicate or failed insert would break this
        // equality.
        assertEquals(originalRoles.size() + 1, allRoles.size());
        RoleDto role = this.roleDao.findByName(newRole.getDescription());
        assertEquals(newRole.getDescription(), role.getDescription());
        assertEquals(newRole.getDetails(), role.getDetails());

        // check loading
        request = MockObjectFactory.createHttpServletRequest(systemAdmin);
        response = MockObjectFactory.createHttpServletResponse();
        // Only the id of the stored role is sent, and the request is not a POST, so the controller
        // fills the form from the stored role rather than saving anything.
        request.addParameter("role_id", role.getId().toString());
        mav = createUpdateRoleController.handleRequest(request, response);
        assertEquals(createUpdateRoleController.getFormView(), mav.getViewName());
        EditRoleForm form = (EditRoleForm)mav.getModel().get(createUpdateRoleController.getCommandName());
        assertEquals(role.getDetails(), form.getDetails());
        assertEquals(role.getDescription(), form.getDescription());

        // Available Roles should be filled
        List<RoleDto> availableRoles = (List<RoleDto>)mav.getModel().get("availableRoles");
        assertFalse(availableRoles.isEmpty());
        
        // Submit button label should be available
        assertEquals("Save", mav.getModel().get("submitButtonLabel"));

        // check storing changes
        request = MockObjectFactory.createHttpServletRequest(systemAdmin);
        request.setMethod("POST");
        RoleDto role2 = TestObjectFactory.createRole();
        role2.setDetails(role2.getDetails() + TestObjectFactory.getRandomString());
        // Posting the existing role_id with new values turns this submission into an update of the
        // same row, which is then read back by the unchanged id.
        request.addParameter("role_id", role.getId().toString());
        request.addParameter("details", role2.getDetails());
        request.addParameter("description", role2.getDescription());
        // The response object from the loading step is reused here and again in the delete step.
        mav = createUpdateRoleController.handleRequest(request, response);
        assertViewNameAndBinding(mav, createUpdateRoleController.getSuccessView(), createUpdateRoleController.getCommandName(), 0);
        RoleDto role3 = this.roleDao.findById(role.getId());
        assertEquals(role2.getDetails(), role3.getDetails());
        assertEquals(role2.getDescription(), role3.getDescription());

        // check deleting
        request = MockObjectFactory.createHttpServletRequest(systemAdmin);
        request.setMethod("POST");
        request.addParameter("role_id", role.getId().toString());
        // The DELETE parameter selects deletion even with an empty value; the id again comes from
        // the create step.
        request.addParameter("DELETE", "");
        mav = createUpdateRoleController.handleRequest(request, response);
        assertViewNameAndBinding(mav, createUpdateRoleController.getSuccessView(), createUpdateRoleController.getCommandName(), 0);
        assertNull(this.roleDao.findById(role.getId()));
        allRoles = this.roleDao.findAll();
        // The count matches the snapshot again, so create added exactly one role and delete
        // removed exactly that one.
        assertEquals(originalRoles.size(), allRoles.size());
    }

    /**
     * test that submitting an empty role form returns the form view with a binding error
     *
     * @throws Exception
     */
    public void testValidation() throws Exception {
        final UserDto systemAdmin = findPopulatedUser();
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(systemAdmin);
        request.setMethod("POST");
        HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
        ModelAndView mav = createUpdateRoleController.handleRequest(request, response);
        // With no details and no description posted, the controller stays on the form view with
        // exactly one binding error.
        assertViewNameAndBinding(mav, createUpdateRoleController.getFormView(), createUpdateRoleController.getCommandName(), 1);
    }

    /**
     * Test if the newly created role can access the Wiki homepage of the project.
     * 
     * @throws Exception
     */
    public void testProjectMainWikiPageAccess() throws Exception {
        final UserDto systemAdmin = findPopulatedUser();
        final ProjectDto project = findPopulatedProject();

        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(systemAdmin);
        request.setMethod("POST");
        MockHttpServletResponse  response = MockObjectFactory.createHttpServletResponse();
        PermissionDto wikiViewPermission = permissionDao.findByName("wiki_space_view");
        PermissionDto trackerViewPermission = permissionDao.findByName("tracker_view");

        RoleDto newRole = TestObjectFactory.createRole();
        // The class name and a random string make the description unique, and it is then the key
        // for findByName below.
        newRole.setDescription("wiki-page-access-" + this.getClass().getName() + "-" + TestObjectFactory.getRandomString());
        request.addParameter("description", newRole.getDescription());
        request.addParameter("details", newRole.getDetails());
        // group_id places the role in the project's group; permission is added twice, so the
        // controller receives two values for one parameter name.
        request.addParameter("group_id", project.getGroupId().toString());
        request.addParameter("permission", wikiViewPermission.getId().toString());
        request.addParameter("permission", trackerViewPermission.getId().toString());
        createUpdateRoleController.handleRequest(request, response);

        RoleDto role = this.roleDao.findByName(newRole.getDescription());
        assertEquals(newRole.getDescription(), role.getDescription());

        // The group of type 5 for the wiki homepage must exist and must hold document_open for the
        // new role, although only wiki_space_view and tracker_view were posted.
        GroupDto projectWikiPageGroup = groupDao.findByTypeAndObjectId(Integer.valueOf(5), project.getWikiHomepageId());
        assertNotNull(projectWikiPageGroup);

        PermissionDto openDocumentPermission = permissionDao.findByName("document_open");

        List<GroupRolePermissionDto> result = groupRolePermissionDao.findByGroupAndRolePermissionId(projectWikiPageGroup.getId(), role.getId(), openDocumentPermission.getId());
        assertFalse(result.isEmpty());

        GroupDto trackerWikiPageGroup = groupDao.findByTypeAndObjectId(Integer.valueOf(5), project.getTrackerHomepageId());
        assertNotNull(trackerWikiPageGroup);

        result = groupRolePermissionDao.findByGroupAndRolePermissionId(trackerWikiPageGroup.getId(), role.getId(), openDocumentPermission.getId());
        assertFalse(result.isEmpty());

        UserDto user = TestObjectFactory.createUser();
        userDao.create(user);
        garbage.add(user);
        // The new user holds no role yet, so all three lookups must return null, which sets the
        // baseline before any access is granted.
        assertNull(projectManager.findById(user, project.getId()));
        assertNull(artifactManager.findById(user, project.getWikiHomepageId()));
        assertNull(artifactManager.findById(user, project.getTrackerHomepageId()));

        GroupDto projectGroup = new GroupDto(project.getGroupId());
        // Giving the user the new role in the project's group must make the same three lookups
        // return the project and both homepages.
        Acl.setUserRole(user, role, projectGroup);
        assertEquals(project, projectManager.findById(user, project.getId()));
        assertEquals(project.getWikiHomepageId(), artifactManager.findById(user, project.getWikiHomepageId()).getId());
        assertEquals(project.getTrackerHomepageId(), artifactManager.findById(user, project.getTrackerHomepageId()).getId());

        // Also check the tracker and project as well
        checkReferableDtoAccess(user, project.getUrlLink());
        checkReferableDtoAccess(user, project.getUrlLink() + "/tracker");

        // Deleting the role directly through the DAO must take the access away again, so the
        // lookups return null once more.
        roleDao.delete(role.getId());
        assertNull(projectManager.findById(user, project.getId()));
        assertNull(artifactManager.findById(user, project.getWikiHomepageId()));
        assertNull(artifactManager.findById(user, project.getTrackerHomepageId()));
    }

    /**
     * It will make a sub-request to a ReferableDto and assumes, everything is ok.
     *
     * @param user
     * @param url
     * @throws AccessRightsException
     */
    private void checkReferableDtoAccess(UserDto user, String url) throws AccessRightsException {
        final MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
        // Remove the leading slash '/'
        final String servletPath = "/" + StringUtils.substringBefore(url.substring(1), "/");
        final String pathInfo = "/" + StringUtils.substringAfter(url.substring(1), "/");

        // Build servlet path & path info
        request.setServletPath(servletPath);
        request.setPathInfo(pathInfo);
        // The wrapper is built only for what its constructor does; any exception it throws
        // propagates out of this method and fails the calling test.
        new ProjectRequestWrapper(request);
    }

    /**
     * injected by spring.
     * 
     * @param createUpdateRoleController
     */
    public void setCreateUpdateRoleController(CreateUpdateRoleController createUpdateRoleController) {
        this.createUpdateRoleController = createUpdateRoleController;
    }
}
