/*
 * Drives ActivateAccountController end to end against beans wired in by name. Users are registered
 * through CreateUpdateUserController with status "inactivation", then activated by a request whose
 * "user" parameter is the secure id generated from the user's name. The tests check the Apache
 * authentication file, login through the DAO, the session's current user, the geolocation stored
 * from the remote address, the resulting view, and the notification mail caught by
 * MailTransporter. onSetUp resets the static Config registration settings, clears the extra
 * notification rules and deletes the authentication file, so the tests start from the same global
 * state.
 */
package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ActivateAccountController;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.CreateUpdateUserController;
import com.oblavel.codebeamer.event.NotificationByUserProperties;
import com.oblavel.codebeamer.mail.MailTransporter;
import com.oblavel.codebeamer.manager.support.ApacheAuthenticationWriter;
import com.oblavel.codebeamer.persistence.dto.GeoLocationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.search.GeoLocation;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

public class ActivateAccountControllerTests extends AbstractControllerTests {
	private ActivateAccountController activateAccountController;
	private CreateUpdateUserController userController;
	private GeoLocation geoLocation;
	private ApacheAuthenticationWriter apacheAuthenticationWriter;

	public ActivateAccountControllerTests() {
		// Autowiring by name matches each setter below to the bean whose name equals its property,
		// e.g. setGeoLocation to the bean named geoLocation.
		setAutowireMode(org.springframework.beans.factory.config.AutowireCapableBeanFactory.AUTOWIRE_BY_NAME);
	}

	/**
	 * @param controller The userController to set.
	 */
	public void setCreateUpdateUserController(CreateUpdateUserController controller) {
		this.userController = controller;
	}

	/**
	 * @param controller The activateAccountController to set.
	 */
	public void setActivateAccountController(ActivateAccountController controller) {
		this.activateAccountController = controller;
	}

	public void setGeoLocation(GeoLocation geoLocation) {
		this.geoLocation = geoLocation;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.test.AbstractCodeBeamerTests#isPopulateData()
	 */
	@Override
	protected boolean isPopulateData() {
		return false;
	}

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();

		// These Config settings are static and outlive a single test, so they are reset here:
		// registration mode "email", no registration notification address, and no extra
		// notification rules left from executeNotifictionTest.
		Config.setRegistration("email");
		Config.setRegistrationNotificationAddress(null);
		Config.extraNotificationConfig.getExtraNotificationList().clear();
		// Starting without the authentication file lets a later exists() check show that
		// activation wrote it.
		apacheAuthenticationWriter.getFile().delete();
	}

	private void addUserParam(MockHttpServletRequest req, String name) {
		UserDto user2 = new UserDto();
		user2.setName(name);
		// Only the name is set on the throwaway DTO before the secure id is generated from it and
		// sent as the "user" parameter.
		req.addParameter("user", ActivateAccountController.generateSecureId(user2 ));
	}

	/**
	 * Test method for
	 * {@link com.oblavel.codebeamer.controller.ActivateAccountController#handleRequestInternal(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)}.
	 */
	public void testActivation() throws Exception {
		// precondition of the test: the authentication file must not exist before
		assertFalse(apacheAuthenticationWriter.getFile().exists());

		// Registration alone must not put the user into the authentication file; the checks before
		// and after the controller call show that activation does.
		UserDto user = TestObjectFactory.createUser();
		createUser(user);

		// after creation still the authentication file should not exist
		// because actually, our new user is not activated yet
		assertFalse(apacheAuthenticationWriter.getFile().exists());

		// Registration sends a mail whose first recipient is the new user's address.
		MimeMessage sentMessage = MailTransporter.getLastMessage();
		InternetAddress recipient = (InternetAddress) sentMessage.getAllRecipients()[0];
		assertEquals(user.getEmail(), recipient.toString());

		MailTransporter.clearLastMessage(); // activation will create a mail, so reset it

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		// This remote address is looked up through GeoLocation later, and the result must match
		// the location activation stored on the user.
		String remoteAddr = "203.0.113.10";
		request.setRemoteAddr(remoteAddr);

		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		addUserParam(request, user.getName());

		// make sure the precondition of the next test is met: the authentication file must not exist before.
		apacheAuthenticationWriter.getFile().delete();
		assertFalse(apacheAuthenticationWriter.getFile().exists());

		// The request carries no logged-in user, yet afterwards the session's current user must be
		// the activated one.
		ModelAndView mav = activateAccountController.handleRequest(request, response);

		// after activation, the authentication file should exist
		assertTrue(apacheAuthenticationWriter.getFile().exists());
		assertTrue(apacheAuthenticationWriter.isUserNameKnown(user.getName()));

		// A non-null result means the account can now log in with the password it registered with.
		assertNotNull(userDao.authenticate(user.getName(), user.getPassword()));

		// also, the user should have logged in after the activation
		assertEquals(user, ControllerUtils.getCurrentUser(request));

		// The rename is persisted and the user is reloaded by id, so the geolocation compared
		// below comes from the stored record.
		user.setName(TestObjectFactory.getRandomString());
		userDao.update(user);

		user = userDao.findById(user.getId()); // test: reload

		GeoLocationDto geoLoc = geoLocation.findByIpAddress(remoteAddr);
		GeoLocationDto userGeoLoc = user.getGeoLocation();

		assertEquals(geoLoc.getCity(), userGeoLoc.getCity());
		assertEquals(geoLoc.getCountry(), userGeoLoc.getCountry());
		assertEquals(geoLoc.getLatitude(), userGeoLoc.getLatitude());
		assertEquals(geoLoc.getLongitude(), userGeoLoc.getLongitude());
		assertEquals(geoLoc.getRegion(), userGeoLoc.getRegion());

		userDao.delete(user);

		assertEquals(activateAccountController.getSuccessView(), mav.getViewName());
	}

	/**
	 * Test method for
	 * {@link com.oblavel.codebeamer.controller.ActivateAccountController#handleRequestInternal(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)}.
	 */
	public void testActivationIfAlreadyLoggedInAsAnOtherUser() throws Exception {
		// The logged-in user is stored directly through the DAO, while the user to activate goes
		// through registration.
		UserDto loggedIn = TestObjectFactory.createUser();
		userDao.create(loggedIn);

		UserDto user = TestObjectFactory.createUser();
		createUser(user);

		MailTransporter.clearLastMessage(); // activation will create a mail, so reset it

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(loggedIn);
		String remoteAddr = "203.0.113.10";
		request.setRemoteAddr(remoteAddr);

		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		addUserParam(request, user.getName());

		// Activation replaces the session's current user: afterwards it is the activated account,
		// not loggedIn.
		activateAccountController.handleRequest(request, response);

		assertNotNull(userDao.authenticate(user.getName(), user.getPassword()));

		// also, the newly activated user should have logged in now
		assertEquals(user, ControllerUtils.getCurrentUser(request));
	}

	/**
	 * Test method for
	 * {@link com.oblavel.codebeamer.controller.ActivateAccountController#handleRequestInternal(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)}.
	 */
	public void testDisabledAccount() throws Exception {
		// Stored directly with activated set to false, without the "inactivation" status that
		// createUser sets.
		UserDto user = TestObjectFactory.createUser();
		user.setActivated(false);
		userDao.create(user);

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		String remoteAddr = "203.0.113.10";
		request.setRemoteAddr(remoteAddr);

		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		addUserParam(request, user.getName());

		// Here activation fails: login still returns null, and the result has no view name but a
		// View object that renders with Config's content type.
		ModelAndView mav = activateAccountController.handleRequest(request, response);

		assertNull(userDao.authenticate(user.getName(), user.getPassword()));
		assertNull(mav.getViewName());

		mav.getView().render(mav.getModel(), request, response);
		assertEquals(Config.getContentType(), response.getContentType());
	}

	/**
	 * Test method for
	 * {@link com.oblavel.codebeamer.controller.ActivateAccountController#handleRequestInternal(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)}.
	 */
	public void testActivationIfAlreadyLoggedIn() throws Exception {
		// Stored directly through the DAO and already logged in; activating the same account must
		// give the success view and keep this user in the session.
		UserDto loggedIn = TestObjectFactory.createUser();
		userDao.create(loggedIn);

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(loggedIn);
		String remoteAddr = "203.0.113.10";
		request.setRemoteAddr(remoteAddr);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		addUserParam(request, loggedIn.getName());

		ModelAndView mav = activateAccountController.handleRequest(request, response);

		assertEquals(activateAccountController.getSuccessView(), mav.getViewName());
		assertEquals(loggedIn, ControllerUtils.getCurrentUser(request));
	}

	/**
	 * Test method for
	 * {@link com.oblavel.codebeamer.controller.ActivateAccountController#handleRequestInternal(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)}.
	 */
	public void testNonExisting() throws Exception {
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		// No user named "-1" is created in this test, so the token points to no account and the
		// controller answers with a View instead of a view name.
		addUserParam(request, "-1");

		ModelAndView mav = activateAccountController.handleRequest(request, response);
		assertNull(mav.getViewName());

		mav.getView().render(mav.getModel(), request, response);
		assertEquals(Config.getContentType(), response.getContentType());
	}

	public void testExtraNotifictionByPhone() throws Exception {
		UserDto user = TestObjectFactory.createUser();
		// The number starts with +49, which matches ^((\+49)|(0049)).*, so the rule's address must
		// receive the mail.
		user.setPhone("+49-89-12345-678");

		NotificationByUserProperties notif = new NotificationByUserProperties();
		notif.setPhoneExpression("^((\\+49)|(0049)).*");

		executeNotifictionTest(user, notif, true);

		user.setStatus("inactivation");
		// The same DTO is registered again after executeNotifictionTest deleted it and cleared its
		// id; the 0049 prefix matches the second branch.
		user.setPhone("0049-89-12345-678");

		executeNotifictionTest(user, notif, true);

		user.setStatus("inactivation");
		// 0099 matches neither prefix, so no notification mail is expected.
		user.setPhone("0099-12345");

		executeNotifictionTest(user, notif, false);
	}

	public void testBasicNotifiction() throws Exception {
		UserDto user = TestObjectFactory.createUser();
		user.setStatus("inactivation");
		user.setEmail(TestObjectFactory.getRandomEmailAddress());
		// Stored directly with status "inactivation" and added to the base class's garbage list
		// instead of being registered through the controller.
		userDao.create(user);
		garbage.add(user);

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		addUserParam(request, user.getName());

		String email = TestObjectFactory.getRandomEmailAddress();
		// Set after onSetUp cleared it; the mail sent on activation must have this address as its
		// first recipient.
		Config.setRegistrationNotificationAddress(email);

		MailTransporter.clearLastMessage();
		ModelAndView mav = activateAccountController.handleRequest(request, response);

		assertEquals(user, ControllerUtils.getCurrentUser(request));
		assertEquals(activateAccountController.getSuccessView(), mav.getViewName());

		MimeMessage message = MailTransporter.getLastMessage();
		assertNotNull(message);

		InternetAddress recipient = (InternetAddress) message.getAllRecipients()[0];
		assertEquals(email, recipient.toString());
	}

	public void testExtraNotifictionByEmailAddress() throws Exception {
		UserDto user = TestObjectFactory.createUser();

		// substringBeforeLast cuts at the last ".com", or keeps the whole string if there is none,
		// and ".tw" is appended. The address then ends in "tw" and matches .*(tw|cn)$.
		String emailAddress = StringUtils.substringBeforeLast(TestObjectFactory.getRandomEmailAddress(), ".com") + ".tw";
		user.setEmail(emailAddress);

		// Removes a stored user holding the same address before this one is registered.
		userDao.delete(userDao.findByNameOrEmail(null, user.getEmail()));

		NotificationByUserProperties notif = new NotificationByUserProperties();
		notif.setEmailExpression(".*(tw|cn)$");

		executeNotifictionTest(user, notif, true);

		user.setStatus("inactivation");
		// The appended "x" makes the address end in "twx", which the $ anchor of the pattern
		// rejects.
		user.setEmail(user.getEmail() + "x");

		executeNotifictionTest(user, notif, false);
	}

	public void testExtraNotifictionByCountry() throws Exception {
		UserDto user = TestObjectFactory.createUser();
		// Taiwan is one alternative of China|Taiwan; the later value Taiwanx is expected to send
		// no notification.
		user.setCountry("Taiwan");

		NotificationByUserProperties notif = new NotificationByUserProperties();
		notif.setCountryExpression("China|Taiwan");

		executeNotifictionTest(user, notif, true);

		user.setStatus("inactivation");
		user.setCountry(user.getCountry() + "x");

		executeNotifictionTest(user, notif, false);
	}

	/**
	 * Registers the user, adds the rule with a fresh notification address, and activates. It then
	 * deletes the user and clears its id so the caller can register the same DTO again. When a
	 * mail is expected, its first recipient must be the rule's address; otherwise only the login
	 * and the success view are checked.
	 */
	private void executeNotifictionTest(UserDto user, NotificationByUserProperties notif,
			boolean assertValue) throws Exception {
		createUser(user);

		String registryEmail = TestObjectFactory.getRandomEmailAddress();
		notif.setNotificationEmailAddress(registryEmail);

		// The rule goes into the static list; onSetUp empties it per test, but within one test
		// each call appends the same rule object again.
		Config.extraNotificationConfig.getExtraNotificationList().add(notif);

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		addUserParam(request, user.getName());

		// Cleared right before activation, so the registration mail sent by createUser is not
		// mistaken for the notification.
		MailTransporter.clearLastMessage();
		ModelAndView mav = activateAccountController.handleRequest(request, response);

		assertEquals(user, ControllerUtils.getCurrentUser(request));

		userDao.delete(user);
		user.setId(null);

		assertEquals(activateAccountController.getSuccessView(), mav.getViewName());

		MimeMessage message = MailTransporter.getLastMessage();

		if (assertValue) {
			assertNotNull(message);

			InternetAddress recipient = (InternetAddress) message.getAllRecipients()[0];
			assertEquals(assertValue, registryEmail.equals(recipient.toString()));
		}
	}

	/**
	 * Creates the user by calling the CreateUpdateUserController's handleRequest()
	 * method.
	 */
	protected void createUser(UserDto user) throws Exception {
		user.setStatus("inactivation"); // must have "inactivation" status when registering

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		// The account fields are sent as form parameters of a POST request.
		request.setMethod("POST");
		addAccountDataAsRequestParameters(request, user);

		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		ModelAndView mav = userController.handleRequest(request, response);
		// Registration must end at the registration success view.
		assertEquals(userController.getRegistrationSuccessView(), mav.getViewName());

		UserDto foundUser = userDao.findByName(user.getName());
		assertNotNull("Not found user: " + user.getName(), foundUser);

		// The stored id is copied onto the caller's DTO so later findById, update and delete calls
		// reach the stored user.
		user.setId(foundUser.getId());
	}

	protected void addAccountDataAsRequestParameters(MockHttpServletRequest request, UserDto user) {
		// The id is sent only when the DTO already has one; a new user is registered without it.
		if (user.getId() != null) {
			request.addParameter("user.id", user.getId().toString());
		}
		request.addParameter("user.email", user.getEmail());
		request.addParameter("user.name", user.getName());

		request.addParameter("user.password", user.getPassword());
		// The password is sent twice, as user.password and password2.
		request.addParameter("password2", user.getPassword());

		request.addParameter("user.firstName", user.getFirstName());
		request.addParameter("user.lastName", user.getLastName());
		request.addParameter("user.phone", user.getPhone());

		request.addParameter("user.company", user.getCompany());
		request.addParameter("user.address", user.getAddress());
		request.addParameter("user.city", user.getCity());
		request.addParameter("user.zip", user.getZip());
		request.addParameter("user.country", user.getCountry());

		request.addParameter("user.dateFormatPattern", "x");
		request.addParameter("user.timeZonePattern", "x");
	}


	public void setApacheAuthenticationWriter(ApacheAuthenticationWriter apacheAuthenticationWriter) {
		this.apacheAuthenticationWriter = apacheAuthenticationWriter;
	}
}
