package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.realm.Realm;
import com.oblavel.codebeamer.test.ApplicationContextTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.net.http.HttpResponse;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Password recovery: the reset code that ResetPasswordController.sendResetPasswordEmail stores and mails, and its
 * page (/resetPassword.spr) through the real dispatcher and JSP.
 */
class ResetPasswordControllerTest extends ApplicationContextTestBase {

	/**
	 * One server and one signed-in session serve every test of the class.
	 */
	private static WebTestServer server;
	private static SignedInSession browser;

	@BeforeAll
	static void startServer() throws Exception {
		server = WebTestServer.start(context);
		// The reset page is requested in user 1's session; carol never signs in, so only the code
		// in the link identifies her.
		browser = server.signIn(userDao().findById(Integer.valueOf(1)));
	}

	@AfterAll
	static void stopServer() throws Exception {
		// Null when start failed, so the cleanup does not throw over the original failure.
		if (server != null) {
			server.close();
		}
	}

	@Test
	void mailedCodeResetsThePasswordOnce() throws Exception {
		UserDto carol = new UserDto();
		carol.setName("carol");
		carol.setPassword("old-secret");
		carol.setActivated(true);
		carol.setFirstName("Carol");
		carol.setLastName("Tester");
		carol.setEmail("carol@example.com");
		userDao().create(carol);

		((ResetPasswordController) getBean("resetPasswordController")).sendResetPasswordEmail(new UserDto(), Collections.singletonList(carol));
		// The stored preference holds the code before the first ';'; only that part goes into the
		// link.
		String code = storedCode(carol).split(";")[0];
		String link = "resetPassword.spr?user_id=" + carol.getId() + "&code=";

		// Prefixing "x" gives a code that cannot match.
		HttpResponse<String> wrongCode = browser.get(link + "x" + code);
		assertTrue(wrongCode.body().contains("This password reset link is not valid."), wrongCode.body());

		// A mismatch leaves the code stored, so the same link is used again below.
		HttpResponse<String> mismatch = browser.post(link + code, "password=new-secret&password2=other");
		assertEquals(200, mismatch.statusCode(), mismatch.body());
		assertTrue(mismatch.body().contains("The passwords do not match."), mismatch.body());

		HttpResponse<String> reset = browser.post(link + code, "password=new-secret&password2=new-secret");
		assertEquals(302, reset.statusCode(), reset.body());
		assertEquals("/cb/login.spr", reset.headers().firstValue("Location").orElse(null));
		assertNotNull(((Realm) getBean("cbRealm")).authenticate("carol", "new-secret", true));
		// A successful reset removes the stored code, so the link works once.
		assertNull(storedCode(carol));

		HttpResponse<String> again = browser.post(link + code, "password=third&password2=third");
		assertTrue(again.body().contains("This password reset link is not valid."), again.body());
	}

	/**
	 * Null once the PASSWORD_RESET preference is gone.
	 */
	private static String storedCode(UserDto user) {
		return userDao().getUserPreferences(user.getId(), Collections.singletonList(UserSetting.PASSWORD_RESET.getId())).get(UserSetting.PASSWORD_RESET.getId());
	}

	private static UserDao userDao() {
		return (UserDao) getBean("userDao");
	}
}
