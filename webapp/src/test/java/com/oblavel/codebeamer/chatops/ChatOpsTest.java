package com.oblavel.codebeamer.chatops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.chatops.slack.config.SlackWorkspaceConfig;
import com.oblavel.codebeamer.chatops.slack.vo.SlackPayload;
import com.oblavel.codebeamer.controller.support.UserSettingSupport;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.security.SecurityRequestWrapper;
import com.oblavel.codebeamer.test.DispatcherTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.context.MessageSource;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The chat platform's parts with the platform enabled: the chat channel dialog of an item (/chatops/channelManagement.spr)
 * in the system administrator's signed-in session behind the licence check ({@link WebTestServer}), and the commands
 * that the help lists, answered by their own executors.
 */
class ChatOpsTest extends DispatcherTestBase {

	@Test
	void dialogAsksForTheAccountThenOffersTheChannelForms() throws Exception {
		licenseModules();
		ProjectDto project = new ProjectDto();
		project.setName("Chat");
		((ProjectManager) getBean("projectManager")).create(admin(), project, new ActionData<Void>(new MockHttpServletRequest()));
		TrackerDto tracker = new TrackerDto();
		tracker.setProject(project);
		tracker.setName("Printer tasks");
		tracker.setKeyName("TSK");
		tracker.setType(TrackerTypeDto.TASK);
		((TrackerManager) getBean("trackerManager")).create(admin(), tracker, null);
		TrackerItemDto item = new TrackerItemDto();
		item.setTracker(tracker);
		item.setName("Printer jams");
		item.setStatus(new NamedDto(Integer.valueOf(1)));
		((TrackerItemManager) getBean("trackerItemManager")).create(admin(), item, null);

		Config.getSlackConfig().setEnabled(true);
		try (WebTestServer server = WebTestServer.start(context)) {
			SignedInSession admin = server.signIn(admin());
			HttpResponse<String> notConnected = admin.get("chatops/channelManagement.spr?workItem_id=" + item.getId());
			assertEquals(200, notConnected.statusCode(), notConnected.body());
			assertTrue(notConnected.body().contains("Your Slack account is not connected."), notConnected.body());
			assertFalse(notConnected.body().contains("joinWorkItemToChatOpsChannel.spr"), notConnected.body());

			// a connected account: the forms call the handlers, with the item's link as the first message
			getBean(UserSettingSupport.class).setUserSetting(admin(), UserSetting.SLACK_USER_TOKEN, "xoxp-local");
			HttpResponse<String> dialog = admin.get("chatops/channelManagement.spr?workItem_id=" + item.getId());
			assertEquals(200, dialog.statusCode(), dialog.body());
			assertTrue(dialog.body().contains("action=\"/cb/chatops/joinWorkItemToChatOpsChannel.spr\""), dialog.body());
			assertTrue(dialog.body().contains("action=\"/cb/chatops/createChatOpsChannelAndJoinhWorkItem.spr\""), dialog.body());
			assertTrue(dialog.body().contains("This channel is about"), dialog.body());
		} finally {
			Config.getSlackConfig().setEnabled(false);
		}
	}

	@Test
	void statusChangeByATransitionNotOfferedToTheUserIsRefused() throws Exception {
		licenseModules();
		ProjectDto project = new ProjectDto();
		project.setName("Chat transitions");
		((ProjectManager) getBean("projectManager")).create(admin(), project, new ActionData<Void>(new MockHttpServletRequest()));
		TrackerDto tracker = new TrackerDto();
		tracker.setProject(project);
		tracker.setName("Scanner tasks");
		tracker.setKeyName("SCN");
		tracker.setType(TrackerTypeDto.TASK);
		((TrackerManager) getBean("trackerManager")).create(admin(), tracker, null);
		TrackerItemDto item = new TrackerItemDto();
		item.setTracker(tracker);
		item.setName("Scanner stalls");
		item.setStatus(new NamedDto(Integer.valueOf(1)));
		((TrackerItemManager) getBean("trackerItemManager")).create(admin(), item, null);

		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setUserPrincipal(admin());
		String answer = getBean(ChatOpsMessageSupport.class).changeWorkItemStatus(request, item.getId(), Integer.valueOf(-1));
		assertTrue(answer.startsWith("You have no permission to change the status of"), answer);
	}

	@Test
	void recentCommandIsAnsweredByItsExecutorNotByTheHelp() throws Exception {
		SlackWorkspaceConfig workspace = new SlackWorkspaceConfig();
		workspace.setTeamId("T0LOCAL");
		workspace.setVerificationToken("local-token");
		Config.getSlackConfig().setWorkspaceConfig(workspace);
		Config.getSlackConfig().setEnabled(true);
		try {
			getBean(UserSettingSupport.class).setUserSetting(admin(), UserSetting.SLACK_USER_ID, "U0LOCAL");
			MockHttpServletRequest request = new MockHttpServletRequest("POST", "/cb/rest/chatops/command");
			request.setContextPath("/cb");
			request.setContentType("application/x-www-form-urlencoded");
			request.addParameter("token", "local-token");
			request.addParameter("team_id", "T0LOCAL");
			request.addParameter("user_id", "U0LOCAL");
			SecurityRequestWrapper checked = getBean(ChatOpsPlatformImplHelper.class).getRequestValidator(request).processRequest(request,
					new MockHttpServletResponse(), (UserManager) getBean("userManager"), (MessageSource) getBean("messageSource"));
			SlashCommandRequestData command = new SlashCommandRequestData();
			command.setCommand("/cb");
			command.setText("recent");
			ResponseEntity<?> answer = getBean(ChatOpsCommandProcessor.class).processSlashCommand(checked, command);
			assertEquals("Your 0 most recent items", ((SlackPayload) answer.getBody()).getText());
		} finally {
			Config.getSlackConfig().setEnabled(false);
		}
	}
}
