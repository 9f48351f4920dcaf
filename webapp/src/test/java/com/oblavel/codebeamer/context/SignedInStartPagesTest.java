package com.oblavel.codebeamer.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.ApplicationContextTestBase;
import com.oblavel.codebeamer.test.SignedInSession;
import com.oblavel.codebeamer.test.WebTestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The licence page as the security filter's licence check shows it, for the system administrator's session,
 * through the dispatcher's bean-name mapping, the JSP view and SiteMesh's layout.
 */
class SignedInStartPagesTest extends ApplicationContextTestBase {

	/**
	 * Started inside the test and closed once after all tests.
	 */
	private static WebTestServer server;

	@AfterAll
	static void stopServer() throws Exception {
		// The server is null when the test failed before starting it.
		if (server != null) {
			server.close();
		}
	}

	@Test
	void licencePageInTheLayout() throws Exception {
		server = WebTestServer.start(context);
		UserDto admin = ((UserDao) getBean("userDao")).findById(Integer.valueOf(1));
		SignedInSession session = server.signIn(admin);

		HttpResponse<String> page = session.get("sysadmin/configLicense.spr");
		assertEquals(200, page.statusCode(), page.body());
		assertTrue(page.body().contains("<h1>License</h1>"), page.body());
		// "Logged in as" comes from the layout, so finding it shows that SiteMesh decorated the
		// JSP view.
		assertTrue(page.body().contains("Logged in as " + admin.getName()), page.body());
	}
}
