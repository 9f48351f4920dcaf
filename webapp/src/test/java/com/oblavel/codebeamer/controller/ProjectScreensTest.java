package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.ApplicationContextTestBase;
import com.oblavel.codebeamer.test.Browser;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The project screens (settings, members) through the real dispatcher and Tomcat's JSP engine, in the system
 * administrator's signed-in session ({@link WebTestServer}).
 */
class ProjectScreensTest extends ApplicationContextTestBase {

	private static WebTestServer server;
	private static SignedInSession admin;

	@BeforeAll
	static void signIn() throws Exception {
		server = WebTestServer.start(context);
		admin = server.signIn(userDao().findById(Integer.valueOf(1)));
	}

	@AfterAll
	static void stopServer() throws Exception {
		if (server != null) {
			server.close();
		}
	}

	@Test
	void settingsAndMembersOfAProject() throws Exception {
		ProjectDto project = new ProjectDto();
		project.setName("Apollo");
		project.setDescription("The moon");
		((ProjectManager) getBean("projectManager")).create(userDao().findById(Integer.valueOf(1)), project, new ActionData<Void>(new MockHttpServletRequest()));
		UserDto first = user("alice");
		UserDto second = user("bob");

		HttpResponse<String> settings = admin.get("proj/admin.spr?proj_id=" + project.getId());
		assertEquals(200, settings.statusCode(), settings.body());
		assertTrue(settings.body().contains("value=\"Apollo\""), settings.body());

		HttpResponse<String> noRole = admin.post("proj/addMembers.spr", "proj_id=" + project.getId() + "&member=%5BUSER%3A" + first.getId() + "%5D");
		assertEquals(200, noRole.statusCode(), noRole.body());
		assertTrue(noRole.body().contains("You must at least select one role!"), noRole.body());

		HttpResponse<String> members = admin.get("proj/members.spr?proj_id=" + project.getId());
		String roleId = members.body().replaceAll("(?s).*<option value=\"(\\d+)\">.*", "$1");
		HttpResponse<String> added = admin.post("proj/addMembers.spr", "proj_id=" + project.getId() + "&role_id=" + roleId
				+ "&member=%5BUSER%3A" + first.getId() + "%5D&member=%5BUSER%3A" + second.getId() + "%5D");
		assertEquals(200, added.statusCode(), added.body());

		members = admin.get("proj/members.spr?proj_id=" + project.getId());
		assertEquals(200, members.statusCode(), members.body());
		assertTrue(members.body().contains(">alice</a>") && members.body().contains(">bob</a>"), members.body());
	}

	@Test
	void onlyMemberAdministratorsInviteByEmail() throws Exception {
		ProjectDto project = new ProjectDto();
		project.setName("Vostok");
		project.setDescription("The orbit");
		((ProjectManager) getBean("projectManager")).create(userDao().findById(Integer.valueOf(1)), project, new ActionData<Void>(new MockHttpServletRequest()));
		UserDto member = user("yuri");
		admin.post("proj/admin/editRole.spr", "proj_id=" + project.getId() + "&name=Observer&description=x");
		String roleId = admin.get("proj/addMembers.spr?proj_id=" + project.getId()).body().replaceAll("(?s).*name=\"role_id\" value=\"(\\d+)\"/> Observer.*", "$1");
		admin.post("proj/addMembers.spr", "proj_id=" + project.getId() + "&role_id=" + roleId + "&member=%5BUSER%3A" + member.getId() + "%5D");

		// a member without the right to administer the members: no account is made for the address
		server.signIn(member).post("proj/inviteViaEmail.spr", "projectId=" + project.getId() + "&roleId=" + roleId + "&addedEmails=newcomer%40example.com");
		assertNull(userDao().findByName("newcomer@example.com"));
	}

	@Test
	void joinRequestAnswers() throws Exception {
		// a project that takes join requests, to be approved, and one that takes none
		ProjectManager projects = (ProjectManager) getBean("projectManager");
		ProjectDto open = new ProjectDto(), closed = new ProjectDto();
		open.setName("Gemini");
		closed.setName("Mercury");
		for (ProjectDto project : new ProjectDto[] { open, closed }) {
			project.setDescription("A mission");
			projects.create(userDao().findById(Integer.valueOf(1)), project, new ActionData<Void>(new MockHttpServletRequest()));
		}
		open.setPropagation("A");
		open.setDefaultMemberRoleId(((RoleDao) getBean("roleDao")).findByName("Developer").getId());
		projects.update(userDao().findById(Integer.valueOf(1)), open, new ActionData<Void>(new MockHttpServletRequest()));
		UserDto applicant = user("dana");

		// the applicant joins from the projects to join: the page after the form tells that the request was sent, and stays
		try (Browser browser = server.browser(applicant)) {
			browser.open(server.getBase() + "projects/getProjectJoinTab.spr?filter=Gemini");
			browser.clickAndWait("#joinableProjects a[href*=applyMembership]");
			browser.eval("document.getElementById('comment').value = 'I can fly'");
			browser.clickAndWait("#content input[type=submit]:not([name])");
			assertTrue(browser.text().contains("Your join request was sent.") && !browser.text().contains("Your changes were saved."), browser.text());
		}
		// a repeated request, and one to a project that takes none, read otherwise
		SignedInSession session = server.signIn(applicant);
		String repeated = session.post("proj/applyMembership.spr", "targetProjectId=" + open.getId() + "&comment=Again").body();
		assertTrue(repeated.contains("Your join request, sent before, is waiting for approval."), repeated);
		String refused = session.post("proj/applyMembership.spr", "targetProjectId=" + closed.getId() + "&comment=Me+too").body();
		assertTrue(refused.contains("<div class=\"error\">You cannot join this project.</div>"), refused);
	}

	private static UserDto user(String name) {
		UserDto user = new UserDto();
		user.setName(name);
		user.setActivated(true);
		user.setFirstName(name);
		user.setLastName("Tester");
		user.setEmail(name + "@example.com");
		userDao().create(user);
		return userDao().findById(user.getId());
	}

	private static UserDao userDao() {
		return (UserDao) getBean("userDao");
	}
}
