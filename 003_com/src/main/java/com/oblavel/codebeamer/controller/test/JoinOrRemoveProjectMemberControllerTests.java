/*
 * Drives the project join/leave controller with mock servlet requests and checks the outcome
 * through projectManager membership lookups and MailTransporter's last message. Requests without a
 * user or without a "targetProjectId" simply get the controller's form view back. The two
 * membership flows first give the populated project a default member role (the first group role
 * not named "Project Admin"), change its propagation setting and save it. They then compare the
 * project's member set before and after a join (and, in the automatic case, a later leave). Users
 * created here are registered in the shared garbage collection of the base class.
 */
package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.controller.JoinOrRemoveProjectMemberController;
import com.oblavel.codebeamer.mail.MailTransporter;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletResponse;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * JoinOrRemoveProjectMemberController test,
 */
public class JoinOrRemoveProjectMemberControllerTests extends AbstractControllerTests {

	/**
	 * Request parameter carrying the id of the project to join or leave.
	 */
	private final static String PARAM_PROJECT_ID = "targetProjectId";
	/**
	 * Request flag: "true" asks to join the project, "false" asks to leave it.
	 */
	private final static String JOIN = "join";
	
	/**
	 * Assigned through setController; every test dereferences it, so it must be set before any
	 * test runs.
	 */
	private JoinOrRemoveProjectMemberController controller;

	public void setController(JoinOrRemoveProjectMemberController controller) {
		this.controller = controller;
	}

    /**
     * An anonymous request with no parameters at all still gets the form view rather than an
     * error.
     */
    public void testWithoutUserAndProject() throws Exception {
		MockHttpServletRequest request  = MockObjectFactory.createHttpServletRequest();
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		ModelAndView mav = controller.handleRequest(request, response);
		assertEquals(controller.getFormView(), mav.getViewName());
	}

    /**
     * A signed-in user who names no project also lands on the form view.
     */
    public void testWithoutProject() throws Exception {
		UserDto user = TestObjectFactory.createUser();
		userDao.create(user);
        garbage.add(user);

		MockHttpServletRequest request  = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		ModelAndView mav = controller.handleRequest(request, response);
		assertEquals(mav.getViewName(), controller.getFormView());
    }

    /**
     * With propagation "A", a join request does not add the user: the controller answers with the
     * form view, puts the project into the model as "projectToJoin", leaves the member count
     * unchanged and sends no mail.
     */
    public void testJoinWithApproval() throws Exception {
    	ProjectDto project = findPopulatedProject();
    	{
    		// modifying the default membership role
        	GroupDto projectGroup = new GroupDto();
        	projectGroup.setId(project.getGroupId());
        	
        	// Takes the first role in iteration order whose name is not "Project Admin"; if no
        	// such role exists, the default role is left untouched and the assertNotNull below is
        	// what catches a missing value.
        	for (RoleDto role : Acl.getGroupRoles(projectGroup)) {
				if (!role.getName().equals("Project Admin")) {
					project.setDefaultMemberRoleId(role.getId());
					break;
				}
			}
        	assertNotNull(project.getDefaultMemberRoleId());
    		// modifying the propagate to all approval method
    		project.setPropagation("A");
        	projectDao.update(project);
    	}
    	Integer projectId = project.getId();
    	List<ProjectDto> projects = PersistenceUtils.createSingleItemList(project);
    	
    	// Snapshot of members keyed by project id, taken after the project update and before the
    	// new user exists, so the later size comparison isolates the join request.
    	Map<Integer, Set<UserDto>> originalMembers = projectManager.findMemberUsers(projects, null);

    	UserDto user = TestObjectFactory.createUser();
        userDao.create(user);
        garbage.add(user);

    	// The test relies on no message being pending at start; a leftover message from earlier
    	// work would fail here rather than at the final check.
    	assertNull(MailTransporter.getLastMessage());
    	MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
        HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
        
        // The id comes from a fresh findPopulatedProject call; the "projectToJoin" equality check
        // below depends on it being the same project that was updated above.
        request.addParameter(PARAM_PROJECT_ID, findPopulatedProject().getId().toString());
        request.addParameter(JOIN, Boolean.TRUE.toString());
        
        ModelAndView mav = controller.handleRequest(request, response);
        
        assertEquals(controller.getFormView(), mav.getViewName());
        assertEquals(project, mav.getModelMap().get("projectToJoin"));
        
        Map<Integer, Set<UserDto>> members = projectManager.findMemberUsers(projects, null);
        Set<UserDto> currentProjectMembers = getProjectMembers(members, projectId);
        // Equal sizes plus the absence of the user show that the request created no membership,
        // not even a replacement of another member.
        assertEquals(getProjectMembers(originalMembers, projectId).size(), currentProjectMembers.size());
        assertFalse(currentProjectMembers.contains(user));

        // no mail is sent yet
        assertNull(MailTransporter.getLastMessage());
    }
    
	/**
	 * With propagation "*", a POST join first fails binding with one error because no "comment" is
	 * given; the same request with a comment then redirects to the project's URL link, adds
	 * exactly one member and sends a mail, after which a separate join=false request removes the
	 * user again.
	 */
	public void testAutoJoinAndLeave() throws Exception {
    	ProjectDto project = findPopulatedProject();
    	{
    		// modifying the default membership role
        	GroupDto projectGroup = new GroupDto();
        	projectGroup.setId(project.getGroupId());
        	
        	for (RoleDto role : Acl.getGroupRoles(projectGroup)) {
				if (!role.getName().equals("Project Admin")) {
					project.setDefaultMemberRoleId(role.getId());
					break;
				}
			}
        	assertNotNull(project.getDefaultMemberRoleId());
    		// modifying the propagate to all automatic method
    		project.setPropagation("*");
        	projectDao.update(project);
    	}
    	Integer projectId = project.getId();
    	List<ProjectDto> projects = PersistenceUtils.createSingleItemList(project);
    	
    	Map<Integer, Set<UserDto>> originalMembers = projectManager.findMemberUsers(projects, null);

    	UserDto user = TestObjectFactory.createUser();
        userDao.create(user);
        garbage.add(user);

    	assertNull(MailTransporter.getLastMessage());
    	MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
        // The POST method is set here, unlike the approval test, and the binding assertions below
        // expect a submitted command.
        request.setMethod("POST");
    	HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
        
        request.addParameter(PARAM_PROJECT_ID, findPopulatedProject().getId().toString());
        request.addParameter(JOIN, Boolean.TRUE.toString());
        
        ModelAndView mav = controller.handleRequest(request, response);
        // The expected view name is taken from mav itself, so this call effectively checks only
        // the command name and that exactly one binding error is reported.
        assertViewNameAndBinding(mav, mav.getViewName(), controller.getCommandName(), 1 /* comment field is missing */);

        // The comment is added to the same request object, so targetProjectId and join=true are
        // still present on the second submission.
        request.addParameter("comment", TestObjectFactory.getRandomString());
        mav = controller.handleRequest(request, response);
        String viewName = "redirect:" + project.getUrlLink();
        assertViewNameAndSuccessfulBinding(mav, viewName, controller.getCommandName());
        
        Map<Integer, Set<UserDto>> members = projectManager.findMemberUsers(projects, null);
        Set<UserDto> currentProjectMembers = getProjectMembers(members, projectId);
        // One more member than before: for example, 3 original members must become 4.
        assertEquals(getProjectMembers(originalMembers, projectId).size()+1, currentProjectMembers.size());
        assertTrue(currentProjectMembers.contains(user));

        // making sure that the project admin was notified as well
        MimeMessage message = MailTransporter.getLastMessage();
        // getLastMessage must be non-null by now; a null message would end the test with an
        // exception here instead of an assertion failure.
        assertTrue(message.getAllRecipients().length > 0);
        
        // now return the user from the project again
        // first step is the standard flow
		request = MockObjectFactory.createHttpServletRequest(user);
    	response = MockObjectFactory.createHttpServletResponse();
        request.addParameter(PARAM_PROJECT_ID, findPopulatedProject().getId().toString());
        request.addParameter(JOIN, Boolean.FALSE.toString());
        mav = controller.handleRequest(request, response);
        assertEquals(mav.getViewName(), controller.getSuccessView());
        members = projectManager.findMemberUsers(projects, null);
        currentProjectMembers = getProjectMembers(members, projectId);
        // Back to the original count and without the user, so the leave undid the join.
        assertEquals(getProjectMembers(originalMembers, projectId).size(), currentProjectMembers.size());
        assertFalse(currentProjectMembers.contains(user));
    }

    /**
     * Plain map lookup by project id; returns null when the map has no entry for that id, in which
     * case a caller's size() call would throw.
     */
    private Set<UserDto> getProjectMembers(Map<Integer, Set<UserDto>> collection, Integer projectId) {
        return collection.get(projectId);
	}
}
