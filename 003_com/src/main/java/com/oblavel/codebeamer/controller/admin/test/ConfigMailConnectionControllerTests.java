/*
 * Exercises the mail-connection admin controller through its form workflow: a plain request shows
 * a command pre-filled from the global Config, a POST with checkConnection=true must report errors
 * and leave Config untouched, and a POST with checkConnection=false must store the submitted
 * values and show the success view. onSetUp keeps the current global mail and location settings
 * and builds altered clones of them as test input. onTearDown puts the kept settings back so
 * changes made by a test do not reach other tests. putParamsToRequest copies the clones into
 * request parameters whose names are nested property paths of the command. The tests use the
 * controller field as set through setController.
 */
package com.oblavel.codebeamer.controller.admin.test;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.LocationURL;
import com.oblavel.codebeamer.config.MailServerConfig;
import com.oblavel.codebeamer.controller.admin.ConfigMailCommand;
import com.oblavel.codebeamer.controller.admin.ConfigMailConnectionController;
import com.oblavel.codebeamer.test.AbstractControllerTests;

import java.util.Iterator;
import java.util.List;

import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.web.servlet.ModelAndView;

public class ConfigMailConnectionControllerTests extends AbstractControllerTests {
	/**
	 * Kept before any change: testValidation compares them by identity with Config, and onTearDown
	 * writes them back.
	 */
	private MailServerConfig originalMailServerConfig;
	private LocationURL originalLocationURL;

	private ConfigMailConnectionController controller;

	/**
	 * Altered copies used as form input, so setting their values leaves the kept originals as they
	 * were.
	 */
	private MailServerConfig testMailConfig;
	private LocationURL testLocationURL;

	//~ Methods ------------------------------------------------------------------------------------

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();

		this.originalMailServerConfig = Config.getMailServerConfig();
		this.originalLocationURL = Config.getLocationURL();

		this.testMailConfig = this.originalMailServerConfig.clone();
		this.testMailConfig.setHost("mailhost.example");
		// The random suffixes make user and password differ from any stored value, so
		// testSavingSuccessfully can see that the save really happened.
		this.testMailConfig.setUser("bond" + Math.random());
		this.testMailConfig.setPassword("pass" + Math.random());
		this.testMailConfig.setSSL(true);
		this.testMailConfig.setPort(898);
		this.testMailConfig.setFromAddress("any@nowhere.com");

		this.testLocationURL = this.originalLocationURL.clone();
		this.testLocationURL.setHostName("google.com");
		// The scheme is picked at random on each run, so across runs both http and https are
		// posted.
		this.testLocationURL.setScheme(Math.random() > .5 ? "http" : "https");
		this.testLocationURL.setPort(2342);
	}

	@Override
	protected void onTearDown() throws Exception {
		super.onTearDown();

		// Restoring runs even after a successful save has replaced the global settings with the
		// test values.
		Config.setMailServerConfig(originalMailServerConfig);
		Config.setLocationURL(originalLocationURL);
	}

	/**
	 * Sends the request as it stands, with no method or parameters set here, and expects the form
	 * view with a bound command whose two parts equal the current Config. The other tests call it
	 * first as a warm-up.
	 */
	public void testShowForm() throws Exception {
		ModelAndView mav = this.controller.handleRequest(_request, _response);
		assertViewNameAndSuccessfulBinding(mav, this.controller.getFormView(), this.controller.getCommandName());

		final ConfigMailCommand command = (ConfigMailCommand) mav.getModel().get(this.controller.getCommandName());
		assertBeanEquals(Config.getMailServerConfig(), command.getMailServerConfig());
		assertBeanEquals(Config.getLocationURL(), command.getLocationURL());
	}

	/** Try to check bad mail-server configuration arguments. */
	public void testValidation() throws Exception {
		// check index page (editing does not matter)
		testShowForm();

		// Setting checkConnection to true asks for the connection check instead of a save, which
		// is why the test expects errors and no change.
		_request.setMethod("POST");
		_request.setParameter("checkConnection", String.valueOf(Boolean.TRUE));

		// make bad changes
		testMailConfig.setHost("invalid-hostname-" + Math.random());
		testMailConfig.setFromAddress("invalid-email-" + Math.random());
		testLocationURL.setHostName("invalid-hostname-" + Math.random());

		// Parameters are copied only after the bad values are set, so the request carries the
		// invalid host, from address and location host.
		this.putParamsToRequest();
		System.err.println("ConfigMailConnectionControllerTests - " + testMailConfig.toString());
		System.err.println("ConfigMailConnectionControllerTests - " + Config.getLocationURL());

		ModelAndView mav = this.controller.handleRequest(_request, _response);
		assertEquals(controller.getFormView(), mav.getViewName());

		BeanPropertyBindingResult result = getBindingResultByCommandName(mav, this.controller.getCommandName());
		List errors = result.getAllErrors();
		// At least one error must come back, otherwise the invalid host was accepted.
		assertTrue("Mail server connection must fail", errors.size() > 0);
		// only the first error is the connection error
		Iterator iterator = errors.iterator();
		// Only the first error is inspected, and either the unknown-host code or the I/O error
		// code is accepted for it.
		if (iterator.hasNext()) {
			Object error = iterator.next();
			String code = ((ObjectError) error).getCode();
			assertTrue(code.equals("error.net.unknown.host") || code.equals("error.io.error"));
		}

		// The invalid from address must produce a field error whose first argument is the rejected
		// address itself.
		FieldError err = assertContainsFieldError(result.getFieldErrors(), "mailServerConfig.fromAddress",
				"sysadmin.mail.invalid.email.address");
		assertEquals(testMailConfig.getFromAddress(), err.getArguments()[0]);

		//II. make sure that nothing has been changed
		assertTrue(originalMailServerConfig == Config.getMailServerConfig());
		// Identity checks: Config must still hold the very same objects, not merely equal ones.
		assertTrue(originalLocationURL == Config.getLocationURL());
	}

	/** Try to save the changed mail server arguments. */
	public void testSavingSuccessfully() throws Exception {

		// check index page (editing does not matter)
		testShowForm();

		// do the save
		_request.setMethod("POST");
		this.putParamsToRequest();
		// Set after putParamsToRequest, so checkConnection=false asks for a plain save.
		_request.setParameter("checkConnection", String.valueOf(Boolean.FALSE));

		ModelAndView mav = this.controller.handleRequest(_request, _response);
		assertViewNameAndSuccessfulBinding(mav, this.controller.getSuccessView(), this.controller.getCommandName());

		// After the save, Config must equal the test values field by field.
		assertBeanEquals(testMailConfig, Config.getMailServerConfig());
		assertBeanEquals(testLocationURL, Config.getLocationURL());
	}

	// helpers ==================================================================

	private void putParamsToRequest() {
		// Each value goes in as text under a nested path; for example the port 898 becomes "898"
		// under mailServerConfig.port and SSL becomes "true".
		_request.setParameter("mailServerConfig.host", testMailConfig.getHost());
		_request.setParameter("mailServerConfig.user", testMailConfig.getUser());
		_request.setParameter("mailServerConfig.password", testMailConfig.getPassword());
		_request.setParameter("mailServerConfig.SSL", String.valueOf(testMailConfig.isSSL()));
		_request.setParameter("mailServerConfig.port", String.valueOf(testMailConfig.getPort()));
		_request.setParameter("mailServerConfig.fromAddress", testMailConfig.getFromAddress());

		_request.setParameter("locationURL.hostName", this.testLocationURL.getHostName());
		_request.setParameter("locationURL.scheme", this.testLocationURL.getScheme());
		_request.setParameter("locationURL.port", String.valueOf(this.testLocationURL.getPort()));
	}

	//~ Accessors ----------------------------------------------------------------------------------

	public void setController(ConfigMailConnectionController controller) {
		this.controller = controller;
	}
}
