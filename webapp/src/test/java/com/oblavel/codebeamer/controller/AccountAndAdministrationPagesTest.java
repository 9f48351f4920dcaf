package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.ApplicationContextTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The account page at its URL (/userdata/{id}, the URL rewrite filter), the Wicket pages of the user photo and the IP
 * filters (their markup) and the Struts error list of the lost-password page, in the system administrator's signed-in
 * session ({@link WebTestServer}).
 */
class AccountAndAdministrationPagesTest extends ApplicationContextTestBase {

	private static WebTestServer server;
	private static SignedInSession admin;

	@BeforeAll
	static void signIn() throws Exception {
		server = WebTestServer.start(context);
		admin = server.signIn(((UserDao) getBean("userDao")).findById(Integer.valueOf(1)));
	}

	@AfterAll
	static void stopServer() throws Exception {
		if (server != null) {
			server.close();
		}
	}

	@Test
	void accountPageAtItsUrl() throws Exception {
		UserDto jane = new UserDto();
		jane.setName("jane");
		jane.setActivated(true);
		jane.setFirstName("Jane");
		jane.setLastName("Roe");
		jane.setEmail("jane@example.com");
		((UserDao) getBean("userDao")).create(jane);

		HttpResponse<String> page = admin.get(jane.getUrlLink().substring(1));
		assertEquals(200, page.statusCode(), page.body());
		assertTrue(page.body().contains("jane@example.com"), page.body());
	}

	@Test
	void ownAccountPageCreatesThePersonalDashboard() throws Exception {
		UserDto kim = new UserDto();
		kim.setName("kim");
		kim.setActivated(true);
		kim.setFirstName("Kim");
		kim.setLastName("Lee");
		kim.setEmail("kim@example.com");
		UserDao userDao = (UserDao) getBean("userDao");
		userDao.create(kim);

		// the account page's menu creates the owner's personal home page (a dashboard) from the template
		HttpResponse<String> page = server.signIn(kim).get(kim.getUrlLink().substring(1));
		assertEquals(200, page.statusCode(), page.body());
		WikiPageManager wikiPageManager = (WikiPageManager) getBean("wikiPageManager");
		String content = wikiPageManager.getWikiContent(wikiPageManager.findById(kim, userDao.findById(kim.getId()).getWikiHomepageId()));
		assertTrue(content.startsWith("{") && content.contains("My Start"), content);
	}

	@Test
	void photoPageAfterAFailedUpload() throws Exception {
		String boundary = "----photo";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"userId\"\r\n\r\n1\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"upload\"\r\n\r\nUpload\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"me.png\"\r\nContent-Type: image/png\r\n\r\n"
				+ "no image\r\n--" + boundary + "--\r\n";
		HttpResponse<String> uploaded = admin.send(admin.request("updateUserPhoto.spr").header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body)));
		assertEquals("/cb/updateUserPhoto?user_id=1", uploaded.headers().firstValue("Location").orElse(null), uploaded.body());

		HttpResponse<String> page = follow("updateUserPhoto?user_id=1");
		assertEquals(200, page.statusCode(), page.body());
		assertTrue(page.body().contains("type=\"file\""), page.body());
	}

	@Test
	void ipFilterPage() throws Exception {
		HttpResponse<String> page = follow("sysadmin/IPFilterConfiguration");
		assertEquals(200, page.statusCode(), page.body());
		// the editors of the two filters, each a text area with its messages, and the form's buttons
		assertEquals(2, page.body().split("<textarea").length - 1, page.body());
		assertTrue(page.body().contains("IP filter of the source code views") && page.body().contains("value=\"Save\""), page.body());

		// a rule of the source views' filter is saved and shown again; a wrong one gets the parser's message
		HttpResponse<String> saved = saveIPFilter(page, "allow from 127.0.0.1");
		assertEquals(302, saved.statusCode(), saved.body());
		HttpResponse<String> sysadmin = admin.get(relative(saved.uri(), saved.headers().firstValue("Location").get()));
		assertTrue(sysadmin.statusCode() == 200 && sysadmin.body().contains("sysadmin/configLicense.spr"), sysadmin.body());
		page = follow("sysadmin/IPFilterConfiguration");
		assertTrue(page.body().contains(">allow from 127.0.0.1\n</textarea>"), page.body());
		HttpResponse<String> refused = saveIPFilter(page, "permit everyone");
		assertEquals(200, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("Invalid directive at line #1 &lt;permit everyone&gt;"), refused.body());
		// the context root, where the forms post, still leads to the start page
		assertTrue(follow("").body().contains("<title>Browse Projects</title>"));
	}

	@Test
	void ipFilterWithABlankLineBetweenRules() throws Exception {
		// a browser sends the text area's lines ended by CR LF: the empty line between two rules is skipped, not refused
		HttpResponse<String> saved = saveIPFilter(follow("sysadmin/IPFilterConfiguration"), "allow from 127.0.0.1\r\n\r\nallow from ::1");
		assertEquals(302, saved.statusCode(), saved.body());
	}

	/** @return the answer to a Save of the IP filter page's own form (posted where its action points), with the rules in the source views' filter */
	private static HttpResponse<String> saveIPFilter(HttpResponse<String> page, String rules) throws Exception {
		Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(page.body());
		assertTrue(action.find(page.body().indexOf("<div id=\"content\">")), page.body());
		return admin.post(relative(page.uri(), action.group(1).replace("&amp;", "&")),
				"globalIPFilter%3AipFilterEditor=&sourceViewingFilter%3AipFilterEditor=" + URLEncoder.encode(rules, StandardCharsets.UTF_8) + "&saveButton=Save");
	}

	@Test
	void lostPasswordErrorList() throws Exception {
		HttpResponse<String> page = admin.post("lostPassword.do", "user=&email=&send=Send");
		assertEquals(200, page.statusCode(), page.body());
		assertTrue(page.body().contains("<ul><li>Please enter your user name or your email address.</li></ul>"), page.body());
		assertFalse(page.body().contains("errors."), page.body());
	}

	/** @return the page at the path (relative to /cb/), after the redirects */
	private static HttpResponse<String> follow(String path) throws Exception {
		HttpResponse<String> response = admin.get(path);
		while (response.statusCode() == 302) {
			response = admin.get(relative(response.uri(), response.headers().firstValue("Location").get()));
		}
		return response;
	}

	/** @return the link on the page at the URI (a query alone: the page's path with it, as browsers take it), relative to /cb/ */
	private static String relative(URI page, String link) {
		return (link.startsWith("?") ? page.getPath() + link : page.resolve(link).toString()).replaceFirst("^.*?/cb/", "");
	}
}
