package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.provider.external.ExternalScmProviderImpl;
import com.oblavel.codebeamer.scm.provider.external.SupportedExternalScmProvider;
import com.oblavel.codebeamer.test.DispatcherTestBase;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;

/**
 * The REST API (v1, /rest/*) through the dispatcher on MariaDB: bodies read and answers written by the views of
 * RequestView.properties / ResponseView.properties; a push of an external source repository (/rest/scm/{provider}/{projectId},
 * signed with the provider's secret) and a new item with a named attachment (basic authentication) through the security filter.
 */
class RestApiTest extends DispatcherTestBase {

	@BeforeAll
	static void licensed() {
		licenseModules();
	}

	@Test
	void projectTrackerAndItemAreWrittenAndReadInTheirViews() throws Exception {
		UserDto admin = admin();
		String project = create(admin, "/rest/project", Map.of("name", "REST v1", "keyName", "RONE", "description", "Leírás", "descriptionFormat", "Wiki"));
		String tracker = create(admin, "/rest/tracker", Map.of("project", project, "type", "/tracker/type/6", "name", "Team tasks", "keyName", "TTSK"));
		String item = create(admin, "/rest/item", Map.of("tracker", tracker, "name", "Első – ű"));

		assertEquals(200, json(admin, "PUT", "/rest/item", List.of(Map.of("uri", item, "name", "Második – ő"))).getStatus());

		Map<?, ?> read = (Map<?, ?>) read(json(admin, "GET", "/rest" + item, null));
		assertEquals("Második – ő", read.get("name"));
		assertEquals(tracker, ((Map<?, ?>) read.get("tracker")).get("uri"));
		assertEquals(2, read.get("version"));
		// an update answers nothing of the controller's page models
		assertEquals("null", json(admin, "PUT", "/rest/project", Map.of("uri", project, "description", "Leírás – ő")).getContentAsString());
		assertEquals("Leírás – ő", ((Map<?, ?>) read(json(admin, "GET", "/rest" + project, null))).get("description"));

		MockHttpServletResponse unknown = json(admin, "GET", "/rest/item/999999", null);
		assertEquals(404, unknown.getStatus());
		assertEquals(Map.of("exception", "ResourceNotFoundException", "message", "/item/999999"), read(unknown));
	}

	@Test
	void itemHistoryListsItsRevisions() throws Exception {
		UserDto admin = admin();
		String project = create(admin, "/rest/project", Map.of("name", "REST history", "keyName", "RHIS"));
		String tracker = create(admin, "/rest/tracker", Map.of("project", project, "type", "/tracker/type/6", "name", "Team tasks", "keyName", "TTSK"));
		String item = create(admin, "/rest/item", Map.of("tracker", tracker, "name", "Első"));
		assertEquals(200, json(admin, "PUT", "/rest/item", Map.of("uri", item, "name", "Második", "status", Map.of("name", "In Progress"))).getStatus());

		MockHttpServletResponse history = json(admin, "GET", "/rest" + item + "/history", null);
		assertEquals(200, history.getStatus(), history.getContentAsString());
		List<?> revisions = (List<?>) read(history);
		assertEquals(2, revisions.size(), history.getContentAsString());
	}

	@Test
	void signedPushOfAnExternalRepositoryIsStoredAsItsChangeSets() throws Exception {
		Integer project = id(create(admin(), "/rest/project", Map.of("name", "Webhooks", "keyName", "HOOK")));
		String push = JSON.writeValueAsString(Map.of("ref", "refs/heads/master", "repository", Map.of("name", "hooked", "url", "https://scm.example/hooked"),
				"pusher", Map.of("name", admin().getName()), "sender", Map.of("login", admin().getName()), "commits", List.of(
						Map.of("id", "1111111111111111111111111111111111111111", "message", "First pushed commit", "timestamp", "2026-12-01T10:00:00Z",
								"committer", Map.of("name", "Bond"), "added", List.of("src/README")),
						Map.of("id", "2222222222222222222222222222222222222222", "message", "Second pushed commit", "timestamp", "2026-12-01T11:00:00Z",
								"committer", Map.of("name", "Bond"), "modified", List.of("src/README")))));
		String signature = "sha1=" + ExternalScmProviderImpl.encodedHexString(Config.getExternalRepositorySecret(SupportedExternalScmProvider.GitHub), push).toLowerCase();

		MockHttpServletResponse forged = filtered(webhook(project, push, "sha1=" + "0".repeat(40)));
		assertEquals(417, forged.getStatus());
		assertTrue(forged.getContentAsString().startsWith("Invalid X-Hub-Signature"), forged.getContentAsString());
		MockHttpServletResponse pushed = filtered(webhook(project, push, signature));
		assertEquals(200, pushed.getStatus(), pushed.getContentAsString());
		ScmRepositoryDto repository = getBean(ScmRepositoryManager.class).findByProjectAndName(admin(), project, "hooked");
		List<ScmChangeSetDto> changeSets = getBean(ScmChangeSetDao.class).findByRevisions(admin(), repository.getId(),
				List.of("1111111111111111111111111111111111111111", "2222222222222222222222222222222222222222"));
		assertEquals(2, changeSets.size());
	}

	@Test
	void pushOfAPusherWithoutAccountIsStored() throws Exception {
		Integer project = id(create(admin(), "/rest/project", Map.of("name", "Webhooks of strangers", "keyName", "HOOKS")));
		String push = JSON.writeValueAsString(Map.of("ref", "refs/heads/master", "repository", Map.of("name", "strange", "url", "https://scm.example/strange"),
				"pusher", Map.of("name", "no-such-account"), "sender", Map.of("login", admin().getName()), "commits", List.of(
						Map.of("id", "3333333333333333333333333333333333333333", "message", "Pushed by a stranger", "timestamp", "2026-12-01T12:00:00Z",
								"committer", Map.of("name", "Bond"), "added", List.of("src/README")))));
		String signature = "sha1=" + ExternalScmProviderImpl.encodedHexString(Config.getExternalRepositorySecret(SupportedExternalScmProvider.GitHub), push).toLowerCase();

		MockHttpServletResponse pushed = filtered(webhook(project, push, signature));
		assertEquals(200, pushed.getStatus(), pushed.getContentAsString());
		ScmRepositoryDto repository = getBean(ScmRepositoryManager.class).findByProjectAndName(admin(), project, "strange");
		assertEquals(1, getBean(ScmChangeSetDao.class).findByRevisions(admin(), repository.getId(), List.of("3333333333333333333333333333333333333333")).size());
	}

	@Test
	void wikiPageMovesUnderAnotherPageOfItsProject() throws Exception {
		UserDto admin = admin();
		String project = create(admin, "/rest/project", Map.of("name", "REST wiki moves", "keyName", "RWIK"));
		String alpha = create(admin, "/rest/wikipage", Map.of("project", project, "name", "R3 Alpha", "markup", "A"));
		String beta = create(admin, "/rest/wikipage", Map.of("project", project, "name", "R3 Beta", "markup", "B"));
		String other = create(admin, "/rest/project", Map.of("name", "REST wiki others", "keyName", "RWIO"));
		String otherBeta = create(admin, "/rest/wikipage", Map.of("project", other, "name", "R3 Beta", "markup", "B"));

		MockHttpServletResponse moved = json(admin, "PUT", "/rest" + beta + "/moveTo" + alpha, null);
		assertEquals(200, moved.getStatus(), moved.getContentAsString());
		assertEquals(alpha, ((Map<?, ?>) ((Map<?, ?>) read(json(admin, "GET", "/rest" + beta, null))).get("parent")).get("uri"));
		// a page of the same name at the destination is still a conflict
		MockHttpServletResponse conflict = json(admin, "PUT", "/rest" + otherBeta + "/moveTo" + alpha, null);
		assertEquals(Map.of("exception", "ArtifactNameConflictException", "message", "R3 Beta"), read(conflict));
	}

	/** @return a GitHub push to /rest/scm/github/{project}: the event, its signature and its JSON */
	private static MockHttpServletRequest webhook(Integer project, String push, String signature) {
		MockHttpServletRequest request = new MockHttpServletRequest(context.getServletContext(), "POST", "/cb/rest/scm/github/" + project);
		request.setContextPath("/cb");
		request.setServletPath("/rest");
		request.setPathInfo("/scm/github/" + project);
		request.setContentType("application/json");
		request.setCharacterEncoding("UTF-8");
		request.addHeader("X-GitHub-Event", "push");
		request.addHeader("X-Hub-Signature", signature);
		request.setContent(push.getBytes(StandardCharsets.UTF_8));
		return request;
	}

	@Test
	void deletedAssociationIsGone() throws Exception {
		UserDto admin = admin();
		String project = create(admin, "/rest/project", Map.of("name", "REST associations", "keyName", "RASS"));
		String tracker = create(admin, "/rest/tracker", Map.of("project", project, "type", "/tracker/type/6", "name", "Associated tasks", "keyName", "ASTASK"));
		String first = create(admin, "/rest/item", Map.of("tracker", tracker, "name", "Első"));
		String second = create(admin, "/rest/item", Map.of("tracker", tracker, "name", "Második"));
		String association = create(admin, "/rest/association", Map.of("from", first, "to", second, "type", "/association/type/4"));

		assertEquals(200, json(admin, "DELETE", "/rest" + association, null).getStatus());
		assertEquals(404, json(admin, "GET", "/rest" + association, null).getStatus());
		assertEquals(List.of(), read(json(admin, "GET", "/rest" + first + "/associations", null)));
	}

	@Test
	void updatedAssociationIsReadBack() throws Exception {
		UserDto admin = admin();
		String project = create(admin, "/rest/project", Map.of("name", "REST association updates", "keyName", "RAUP"));
		String tracker = create(admin, "/rest/tracker", Map.of("project", project, "type", "/tracker/type/6", "name", "Linked tasks", "keyName", "LTASK"));
		String first = create(admin, "/rest/item", Map.of("tracker", tracker, "name", "Első"));
		String second = create(admin, "/rest/item", Map.of("tracker", tracker, "name", "Második"));
		String association = create(admin, "/rest/association", Map.of("from", first, "to", second, "type", "/association/type/4", "description", "Régi"));
		assertEquals("Régi", ((Map<?, ?>) read(json(admin, "GET", "/rest" + association, null))).get("description"));

		assertEquals(200, json(admin, "PUT", "/rest/association", Map.of("uri", association, "description", "Új – ű")).getStatus());
		assertEquals("Új – ű", ((Map<?, ?>) read(json(admin, "GET", "/rest" + association, null))).get("description"));
	}

	@Test
	void namedAttachmentOfANewItemIsStoredThroughTheSecurityFilter() throws Exception {
		UserDto admin = admin();
		String project = create(admin, "/rest/project", Map.of("name", "REST attachments", "keyName", "RATT"));
		String tracker = create(admin, "/rest/tracker", Map.of("project", project, "type", "/tracker/type/6", "name", "Noted tasks", "keyName", "NTASK"));
		UserDto account = new UserDto(admin);
		account.setPassword("Admin123!");
		getBean(UserDao.class).updatePassword(account);

		// the multipart upload that the multipart filter resolved: the item's JSON in "body", the file in a part named as the attachment
		MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest(context.getServletContext());
		request.setRequestURI("/cb/rest/item");
		request.setContextPath("/cb");
		request.setServletPath("/rest");
		request.setPathInfo("/item");
		request.setContentType("multipart/form-data; boundary=part");
		request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((admin.getName() + ":Admin123!").getBytes(StandardCharsets.UTF_8)));
		request.addFile(new MockMultipartFile("body", "body", "application/json", ("{\"tracker\":\"" + tracker + "\",\"name\":\"Jegyzetelt\","
				+ "\"comments\":[{\"comment\":\"A jegyzet\",\"attachments\":[{\"name\":\"jegyzet.txt\"}]}]}").getBytes(StandardCharsets.UTF_8)));
		request.addFile(new MockMultipartFile("jegyzet.txt", "jegyzet.txt", "text/plain", "Szöveg – ű".getBytes(StandardCharsets.UTF_8)));
		MockHttpServletResponse created = filtered(request);
		assertEquals(201, created.getStatus(), created.getContentAsString());

		String item = json(admin, "GET", "/rest" + ((Map<?, ?>) read(created)).get("uri"), null).getContentAsString();
		assertTrue(item.contains("\"name\":\"jegyzet.txt\",\"size\":14"), item);
	}
}
