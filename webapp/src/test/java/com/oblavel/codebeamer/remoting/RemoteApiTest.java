package com.oblavel.codebeamer.remoting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.SessionListener;
import com.oblavel.codebeamer.test.DispatcherTestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSessionEvent;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The remote API (Hessian, /remote-api: RemoteApiImpl behind RemoteApiServiceExporter) through the dispatcher on
 * MariaDB. No licence type is defined, so a login gets the licence answer; calls with a session signed in behind the
 * licence check (test code) find their items.
 */
class RemoteApiTest extends DispatcherTestBase {

	/** @return the reply of the Hessian call (written and read as RemoteApiFactory's proxy does), thrown if it is a fault */
	private static Object invoke(String method, Object... args) throws Throwable {
		// A fault also comes back with status 200; readReply throws it as the exception.
		ByteArrayOutputStream call = new ByteArrayOutputStream();
		HessianOutput out = new HessianOutput(call);
		out.call(method, args);
		out.flush();
		MockHttpServletResponse response = call(null, "POST", "/remote-api", "x-application/hessian", call.toByteArray());
		assertEquals(200, response.getStatus());
		HessianInput in = new HessianInput(new ByteArrayInputStream(response.getContentAsByteArray()));
		// The reply is read with the remote service's serializers layered over Hessian's own, as
		// the client reads it.
		in.setSerializerFactory(new RemoteServiceSerializerFactory(in.getSerializerFactory()));
		return in.readReply(Object.class);
	}

	/** the signed-in sessions, which the session listener holds only weakly */
	private static final List<MockHttpSession> SESSIONS = new ArrayList<>();

	/** @return the id of a session signed in behind the licence check (test code only): the token the login would answer */
	private static String signIn(UserDto user) {
		// The session lives on the dispatcher's servlet context, so the API can find it by its id.
		MockHttpSession session = new MockHttpSession(context.getServletContext());
		// This attribute is what makes the session count as signed in.
		session.setAttribute("userData", user);
		// Registering with the session listener lets the API resolve the returned id as a token.
		new SessionListener().sessionCreated(new HttpSessionEvent(session));
		// Holding the session here keeps it reachable while the listener holds it only weakly.
		SESSIONS.add(session);
		return session.getId();
	}

	@Test
	void loginTakesALicence() throws Throwable {
		UserDto admin = admin();
		// The login below uses this user's credentials.
		json(admin, "POST", "/rest/user", Map.of("name", "remote", "password", "remote-pass", "email", "remote@example.com"));

		assertEquals("Invalid username, password or host", assertThrows(AccessControlException.class, () -> invoke("login", "remote", "wrong")).getMessage());
		// The right password fails only because no floating license is available.
		assertEquals("No floating license is available.", assertThrows(AccessControlException.class, () -> invoke("login", "remote", "remote-pass")).getMessage());
	}

	@Test
	void callsOfASignedInSessionFindItems() throws Throwable {
		licenseModules();
		UserDto admin = admin();
		String project = create(admin, "/rest/project", Map.of("name", "Remote API", "keyName", "RAPI"));
		String tracker = create(admin, "/rest/tracker", Map.of("project", project, "type", "/tracker/type/6", "name", "Remote tasks", "keyName", "RTSK"));
		// The non-ASCII name checks that text survives the Hessian round trip.
		Integer item = id(create(admin, "/rest/item", Map.of("tracker", tracker, "name", "Hatodik – ő")));

		String session = signIn(admin);
		assertEquals("Hatodik – ő", ((TrackerItemDto) invoke("findTrackerItemById", session, item)).getName());
	}

	@Test
	void itemsWithAnAttachmentAreReadWhole() throws Throwable {
		licenseModules();
		UserDto admin = admin();
		String project = create(admin, "/rest/project", Map.of("name", "Remote attachments", "keyName", "RATT"));
		String tracker = create(admin, "/rest/tracker", Map.of("project", project, "type", "/tracker/type/6", "name", "Remote tasks", "keyName", "RTASK"));
		Integer item = id(create(admin, "/rest/item", Map.of("tracker", tracker, "name", "Hetedik – ő")));
		// 201 means the attachment was stored.
		assertEquals(201, upload(admin, "/rest/item/" + item + "/attachment", "jegyzet.txt", "Szöveg – ű").getStatus());

		// the reply's lists (the item's attachments) are written whole
		String session = signIn(admin);
		ArtifactDto attachment = ((TrackerItemDto) invoke("findTrackerItemById", session, item)).getAttachments().get(0);
		assertEquals("jegyzet.txt", attachment.getName());
		// Items listed by tracker carry their attachments too.
		Object[] items = (Object[]) invoke("findTrackerItemsByTrackerId", session, id(tracker));
		assertEquals("jegyzet.txt", ((TrackerItemDto) items[0]).getAttachments().get(0).getName());
		// and the replies of its content carry the bytes
		for (Object content : new Object[] { invoke("getTrackerItemAttachment", session, item, attachment.getId()),
				invoke("loadTrackerItemAttachmentBlob", session, attachment.getId()), invoke("getArtifactBody", session, attachment.getId()),
				invoke("loadArtifactCommentBlob", session, attachment.getId()) }) {
			assertEquals("Szöveg – ű", new String(((BinaryStreamDto) content).getBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void aTestCaseRunResultIsRecordedInTheTestSetRun() throws Throwable {
		licenseModules();
		UserDto admin = admin();
		String project = create(admin, "/rest/project", Map.of("name", "Remote tests", "keyName", "RTST"));
		String cases = create(admin, "/rest/tracker", Map.of("project", project, "type", "/tracker/type/102", "name", "Smoke test cases", "keyName", "STC"));
		String runs = create(admin, "/rest/tracker", Map.of("project", project, "type", "/tracker/type/9", "name", "Smoke test runs", "keyName", "STR"));
		Integer testCase = id(create(admin, "/rest/item", Map.of("tracker", cases, "name", "Belépés rossz jelszóval")));
		Integer testSetRun = id(create(admin, "/rest/item", Map.of("tracker", runs, "name", "Füstpróba")));

		String session = signIn(admin);
		Object setRun = invoke("findTrackerItemById", session, testSetRun);
		Object caseItem = invoke("findTrackerItemById", session, testCase);

		// Boolean.FALSE records a failed result: the run is finished with the resolution "Failed".
		TrackerItemDto result = (TrackerItemDto) invoke("createTestCaseRunResult", session, setRun, caseItem, Boolean.FALSE, "Nem sikerült – ő", "W");
		// The result is created under the test set run.
		assertEquals(testSetRun, result.getParent().getId());
		assertEquals("Finished", result.getStatus().getName());
		assertEquals("Failed", result.getResolutions().get(0).getName());
		// the run names its test case in its "Test Cases" table
		TrackerItemDto saved = getBean(TrackerItemManager.class).findById(admin, result.getId());
		// The run is re-read through the manager, so the test case must have been saved in its
		// table.
		assertEquals(List.of(testCase), new TestRun(saved, admin, context).getTestCases().stream().map(TrackerItemDto::getId).toList());
	}
}
