package com.oblavel.codebeamer.remoting.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.remoting.bean.ServerInfo;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.test.TestObjectFactory;

import lombok.SneakyThrows;

/**
 * Tests to verify the correctness of some general function of the remote API.
 * Tests are NOT about individual services but about concerns like error
 * handling and security.
 */
public class GeneralRemotingTests extends AbstractRemotingTests {

	/**
	 * Every server info field must be filled, even when the remote API is called without a token.
	 */
	public void testServerInfo() {
		final ServerInfo serverInfo = api.getServerInfo();
		assertNotNull(serverInfo.getMajorVersion());
		assertNotNull(serverInfo.getMinorVersion());
		assertNotNull(serverInfo.getBuildDate());
		assertNotNull(serverInfo.getOs());
		assertNotNull(serverInfo.getJavaVersion());
	}

	/**
	 * SneakyThrows lets checked exceptions from the anonymous operations pass through without
	 * being declared.
	 */
	@SneakyThrows
	public void testErrorHandling() {

		// verify that there is no false alarm
		assertNoErrorHappened(new RemoteOperation() {
			@Override public void execute() {
				api.getServerInfo(); // should return server version and build info
			}
		});

		// 1st level of detection: system exception
		assertErrorHappened(new RemoteOperation() {
			@Override public void execute() throws ChangeVetoedException {
				// A null user must be rejected before any business logic runs.
				api.createUser(token, null); // should complain about empty user
			}
		});

		// 2nd level of detection: business logic
		assertErrorHappened(new RemoteOperation() {
			@Override public void execute() {
				// Id 0 is expected to match no user, so this call must report an error.
				api.findUserById(token, Integer.valueOf(0)); // getting non-existing user
			}
		});

		final WikiPageDto wikiPage = TestObjectFactory.createWikiPage();

		// see that access exception errors don't hide business cause
		// this situation is unlikely, but if it happens then at least be able to tell what the problem is
		assertErrorHappened(new RemoteOperation() {
			@Override public void execute() throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
				// The empty content together with the empty project id must still give an error
				// that names the business cause, not only an access failure.
				api.createWikiPage(token, wikiPage, "", "Initial checkin.", "");
			}
		});

		// 3rd level of detection: access control
		assertErrorHappened(new RemoteOperation() {
			@Override public void execute() throws IllegalArgumentException, AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
				api.createWikiPage(token, wikiPage, "This is my page.", "Initial checkin.", "X"); // should complain about invalid project id
			}
		});
	}

	/**
	 * Test if an exception with unsupported cause can get transferred properly over HTTP.
	 */
	public void testExceptionSerialization() {
		// The server must fail this logout call on purpose; reaching the next line means the test
		// failed.
		try {
			// we just want the service to send an exception
			api.logout("Zazi9-1410180662763");
			fail("must throw an exception!");

		} catch (Throwable th) {
			// The exception class and message must cross HTTP unchanged.
			assertTrue("The original exception message is kept", th.getMessage().startsWith("Testing exception serialization"));
			assertEquals("The original exception class is kept", CodebeamerRuntimeException.class, th.getClass());
			assertNotNull("The cause exception must be kept", th.getCause());
			// A cause class the client does not know is sent as a plain RuntimeException that
			// still carries its message and its class name.
			assertEquals("but the cause exception is a simple RuntimeException", RuntimeException.class, th.getCause().getClass());
			assertTrue("The cause message must stay!",
					th.getCause().getMessage().indexOf("This is the cause exception, must not be serialized!") != -1);
			assertTrue("The cause message must contain the original exception's name!",
					th.getCause().getMessage().indexOf(IllegalArgumentException.class.getName()) != -1);
		}
	}
}
