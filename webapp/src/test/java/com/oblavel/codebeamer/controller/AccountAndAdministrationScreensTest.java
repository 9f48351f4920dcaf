package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.ApplicationContextTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.net.http.HttpRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The account and system administration screens through the real dispatcher and Tomcat's JSP engine, in the system
 * administrator's signed-in session ({@link WebTestServer}).
 */
class AccountAndAdministrationScreensTest extends ApplicationContextTestBase {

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
	void accountScreens() throws Exception {
		HttpResponse<String> account = admin.get("userdata.spr");
		assertEquals(200, account.statusCode(), account.body());
		assertTrue(account.body().contains("bond"), account.body());

		HttpResponse<String> saved = admin.post("userPreferences.spr", "browserTabOpeningSupported=true&_browserTabOpeningSupported=on");
		assertEquals(200, saved.statusCode(), saved.body());
		HttpResponse<String> preferences = admin.get("userPreferences.spr");
		assertTrue(preferences.body().contains("name=\"browserTabOpeningSupported\" type=\"checkbox\" value=\"true\" checked=\"checked\""), preferences.body());

		HttpResponse<String> noName = post("createUser.spr", "user.name=&user.password=x&password2=x&user.firstName=J&user.lastName=D&user.email=j%40d.org");
		assertEquals(200, noName.statusCode(), noName.body());
		assertTrue(noName.body().contains("The user name is required."), noName.body());

		HttpResponse<String> created = post("createUser.spr",
				"user.name=jdoe&user.password=secret&password2=secret&user.firstName=John&user.lastName=Doe&user.email=jdoe%40example.org");
		assertEquals(302, created.statusCode(), created.body());
		UserDto jdoe = userDao().findByName("jdoe");
		assertNotNull(jdoe);
		assertTrue(jdoe.isActivated());
	}

	@Test
	void systemAdministrationScreens() throws Exception {
		HttpResponse<String> users = admin.get("sysadmin/users.spr");
		assertEquals(200, users.statusCode(), users.body());
		assertTrue(users.body().contains("bond"), users.body());

		HttpResponse<String> group = admin.post("sysadmin/editGroup.spr", "name=&description=x");
		assertEquals(200, group.statusCode(), group.body());
		assertTrue(group.body().contains("Name is required."), group.body());

		HttpResponse<String> mail = admin.post("sysadmin/configMail.spr", "mailServerConfig.host=&locationURL.hostName=localhost&locationURL.port=8080");
		assertEquals(200, mail.statusCode(), mail.body());
		assertTrue(mail.body().contains("class=\"invalidfield\""), mail.body());

		HttpResponse<String> ldap = admin.post("sysadmin/configLdap.spr", "realm.enabled=true&serverUrls=&realm.userPattern=&realm.userSearch=");
		assertEquals(200, ldap.statusCode(), ldap.body());
		assertTrue(ldap.body().contains("The server URL cannot be empty!"), ldap.body());
	}

	/** a form POST as a browser sends it (the account form turns robots away) */
	private static HttpResponse<String> post(String path, String form) throws Exception {
		return admin.send(admin.request(path).header("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0")
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form, StandardCharsets.UTF_8)));
	}

	private static UserDao userDao() {
		return (UserDao) getBean("userDao");
	}
}
