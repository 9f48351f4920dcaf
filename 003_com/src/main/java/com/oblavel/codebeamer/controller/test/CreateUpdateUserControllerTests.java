package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.CreateUpdateUserController;
import com.oblavel.codebeamer.controller.form.UserForm;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.mail.MailTransporter;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

public class CreateUpdateUserControllerTests extends AbstractControllerTests {

	private CreateUpdateUserController createUpdateUserController;

	private LicenseCode licenseCode;

	private static final String notificationSenderEmailAdress = "test-registration@company.example";

	public CreateUpdateUserControllerTests() {
		setAutowireMode(AUTOWIRE_BY_NAME);
	}

	/**
	 * @param createUpdateUserController the createUpdateUserController to set
	 */
	public void setCreateUpdateUserController(final CreateUpdateUserController createUpdateUserController) {
		this.createUpdateUserController = createUpdateUserController;
	}

	/**
	 * @param licenseCode the licenseCode to set
	 */
	public void setLicenseCode(final LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}


	@Override
	protected void onSetUp() throws Exception {
		// The license must allow at least one more named user of both kinds; otherwise creating
		// users would fail for license reasons and not for what the tests check.
		assertTrue(licenseCode.isNewUsersAvailable(1,null, UserLicenseType.USER_WITH_NAMED_LICENSE));
		assertTrue(licenseCode.isNewUsersAvailable(1, null, UserLicenseType.CUSTOMER_WITH_NAMED_LICENSE));

		// The checks come before super.onSetUp, so a missing license stops the test before any
		// setup of the parent class.
		super.onSetUp();

		// An empty registration mode is the default for every test; the tests that need "sysadmin"
		// or "email" set it themselves.
		Config.setRegistration("");
		Config.setRegistrationNotificationSender(notificationSenderEmailAdress);
	}

	@Override
	protected void populateData() throws Exception {
		// do not populate any data
	}


	/**
	 * Tests user creation
	 */
	public void testCreateUser() throws Exception {

		// A request of an existing user, so the form is opened by someone allowed to create users
		// and isAccountAdministrator is true.
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		// press the "New User" button ==> it forwards to the create user page (never redirects) with the user data prefilled
		ModelAndView mav = createUpdateUserController.handleRequest(request, response);
		this.assertViewNameAndSuccessfulBinding(mav, createUpdateUserController.getFormView(), createUpdateUserController.getCommandName());
		assertFalse(((List<?>)mav.getModel().get("availableDateFormats")).isEmpty());
		assertFalse(((Set<?>)mav.getModel().get("availableRoles")).isEmpty());
		assertFalse(((List<?>)mav.getModel().get("timeZoneOptions")).isEmpty());
		assertFalse(((List<?>)mav.getModel().get("countryOptions")).isEmpty());
		Boolean isAccountAdministrator = (Boolean)mav.getModel().get("isAccountAdministrator");
		assertTrue(isAccountAdministrator.booleanValue());

		UserForm userForm = (UserForm)mav.getModel().get(createUpdateUserController.getCommandName());
		assertNull(userForm.getUser().getId());
		assertTrue(StringUtils.isBlank(userForm.getUser().getEmail()));
		assertTrue(StringUtils.isBlank(userForm.getUser().getName()));
		assertTrue(StringUtils.isBlank(userForm.getUser().getPassword()));
		assertTrue(StringUtils.isBlank(userForm.getPassword2()));

		assertTrue(StringUtils.isBlank(userForm.getUser().getFirstName()));
		assertTrue(StringUtils.isBlank(userForm.getUser().getLastName()));
		assertTrue(StringUtils.isBlank(userForm.getUser().getPhone()));
		assertTrue(StringUtils.isBlank(userForm.getUser().getCompany()));
		assertTrue(StringUtils.isBlank(userForm.getUser().getAddress()));
		assertEquals("Sindelfingen", userForm.getUser().getCity());	// default value
		assertTrue(StringUtils.isBlank(userForm.getUser().getZip()));
		assertEquals(Locale.GERMANY.getDisplayCountry(), userForm.getUser().getCountry());	// default value

		assertFalse(userForm.getRole().isEmpty());

		// now fill the form and submit
		UserDto user = TestObjectFactory.createUser();
		// A request without a user, so the submit acts as self-registration and the new user is
		// then logged in.
		request = MockObjectFactory.createHttpServletRequest();
		request.setMethod("POST");

		addRequestParameters(request, user);

		// do submit
		mav = createUpdateUserController.handleRequest(request, response);
		this.assertViewNameAndSuccessfulBinding(mav, createUpdateUserController.getSuccessView(), createUpdateUserController.getCommandName());

		// The success view gets no isAccountAdministrator entry, unlike the form view.
		assertNull(mav.getModel().get("isAccountAdministrator"));

		// and now check whether registration was successful
		// check also whether the auto-login was successful (in case of first registration)
		UserDto loggedInUser = ControllerUtils.getCurrentUser(request);
		assertEquals(user.getName(), loggedInUser.getName());
		assertEquals(user.getFirstName(), loggedInUser.getFirstName());
		assertEquals(user.getLastName(), loggedInUser.getLastName());
		assertEquals(user.getEmail(), loggedInUser.getEmail());

		UserDto user2 = userDao.findByName(user.getName());
		assertEquals(loggedInUser, user2);
		// With registration mode "" the account is active at once.
		assertTrue(user2.isActivated());

		userDao.delete(user);
	}


	/**
	 * Verifies that user cannot be created without login
	 * @throws Exception
	 */
	public void testCreateUserOnlyViaRegistration() throws Exception {

		// registration by the system administrator only
		Config.setRegistration("sysadmin");

		// registration not available -> create user not allowed
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		// press the "New User" button ==> it forwards to the create user page (never redirects) with the user data prefilled
		ModelAndView mav = createUpdateUserController.handleRequest(request, response);
		// With "sysadmin" mode an anonymous request gets the permission-denied view, while a
		// logged-in user still gets the form.
		this.assertViewNameAndSuccessfulBinding(mav, createUpdateUserController.getPermissionDeniedView(), createUpdateUserController.getCommandName());

		// now try connected user...
		request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());
		response = MockObjectFactory.createHttpServletResponse();

		// press the "New User" button ==> it forwards to the create user page (never redirects) with the user data prefilled
		mav = createUpdateUserController.handleRequest(request, response);
		this.assertViewNameAndSuccessfulBinding(mav, createUpdateUserController.getFormView(), createUpdateUserController.getCommandName());

	}


	/**
	 * Verifies that email is sent in case of "Registration via email" enabled
	 * @throws Exception
	 */
	public void testCreateUserWithEmailNotification() throws Exception {

		// No logged-in user, and the form is still offered, since registration is "" at this
		// point.
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		// press the "New User" button ==> it forwards to the create user page (never redirects) with the user data prefilled
		ModelAndView mav = createUpdateUserController.handleRequest(request, response);
		this.assertViewNameAndSuccessfulBinding(mav, createUpdateUserController.getFormView(), createUpdateUserController.getCommandName());
		assertFalse(((List<?>)mav.getModel().get("availableDateFormats")).isEmpty());
		assertFalse(((Set<?>)mav.getModel().get("availableRoles")).isEmpty());

		UserForm userForm = (UserForm)mav.getModel().get(createUpdateUserController.getCommandName());
		assertNull(userForm.getUser().getId());
		assertTrue(StringUtils.isBlank(userForm.getUser().getEmail()));
		assertTrue(StringUtils.isBlank(userForm.getUser().getName()));
		assertTrue(StringUtils.isBlank(userForm.getUser().getPassword()));
		assertTrue(StringUtils.isBlank(userForm.getPassword2()));

		assertTrue(StringUtils.isBlank(userForm.getUser().getFirstName()));
		assertTrue(StringUtils.isBlank(userForm.getUser().getLastName()));
		assertTrue(StringUtils.isBlank(userForm.getUser().getPhone()));
		assertTrue(StringUtils.isBlank(userForm.getUser().getCompany()));
		assertTrue(StringUtils.isBlank(userForm.getUser().getAddress()));
		assertEquals("Sindelfingen", userForm.getUser().getCity());	// default value
		assertTrue(StringUtils.isBlank(userForm.getUser().getZip()));
		assertEquals(Locale.GERMANY.getDisplayCountry(), userForm.getUser().getCountry());	// default value

		assertFalse(userForm.getRole().isEmpty());

		// now fill the form and submit
		UserDto user = TestObjectFactory.createUser();
		request = MockObjectFactory.createHttpServletRequest();
		request.setMethod("POST");

		addRequestParameters(request, user);

		// set the registration via email
		Config.setRegistration("email");

		// do submit
		mav = createUpdateUserController.handleRequest(request, response);
		this.assertViewNameAndSuccessfulBinding(mav, createUpdateUserController.getRegistrationSuccessView(), createUpdateUserController.getCommandName());

		// and now check whether registration was successful
		// the user must not be logged in before the account is activated
		UserDto loggedInUser = ControllerUtils.getCurrentUser(request);
		// In email mode no one is logged in, and the account stays inactive with status
		// "inactivation" until it is confirmed.
		assertNull(loggedInUser);

		UserDto user2 = userDao.findByName(user.getName());
		assertEquals(user.getEmail(), user2.getEmail());
		assertEquals(user.getName(), user2.getName());
		assertEquals(user.getFirstName(), user2.getFirstName());
		assertEquals(user.getLastName(), user2.getLastName());
		assertFalse(user2.isActivated());
		assertEquals("inactivation", user2.getStatus());

		userDao.delete(user);

		// check that the email has been sent
		MimeMessage message = MailTransporter.getLastMessage();
		Address[] recipients = message.getAllRecipients();
		// The mail goes to the registered address and comes from the sender set in onSetUp.
		assertEquals(user.getEmail(), recipients[0].toString());

		Address[] from = message.getFrom();
		assertEquals(notificationSenderEmailAdress, from[0].toString());

	}

	/**
	 * Checks that a user without permissions cannot edit another user
	 * @throws Exception
	 */
	public void testUpdateUserPermissions() throws Exception {

		UserDto newUser = TestObjectFactory.createUser();

		userDao.create(newUser);

		try {
			MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(newUser);
			HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

			UserDto user = findPopulatedUser();
			// updating a user without permissions - needed to update own info only
			request.addParameter("user_id", user.getId().toString());
			ModelAndView mav = createUpdateUserController.handleRequest(request, response);
			this.assertViewNameAndSuccessfulBinding(mav, createUpdateUserController.getPermissionDeniedView(), createUpdateUserController.getCommandName());
		} finally {
			userDao.delete(newUser);
		}
	}

	/**
	 * Tests user license type setting
	 * @throws Exception
	 */
	public void testUpdateUserLicenseType() throws Exception {

		UserDto user = TestObjectFactory.createUser();
		// The name has to match a product license known to licenseCode, or getProductLicense gives
		// nothing usable.
		ProductLicense codeBeamerProductLicense = licenseCode.getProductLicense("codeBeamer Enterprise");
		user.setType(codeBeamerProductLicense.getType());

		user.setKind(UserLicenseType.CUSTOMER_WITH_NAMED_LICENSE);
		userDao.create(user);

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		// updating a user through named parameters (user_id)
		request.addParameter("user_id", user.getId().toString());
		ModelAndView mav = createUpdateUserController.handleRequest(request, response);

		UserForm userForm = (UserForm)mav.getModel().get(createUpdateUserController.getCommandName());

		assertEquals(codeBeamerProductLicense.getType(), userForm.getUser().getType());
		UserLicense license = licenseCode.getUserLicense(userForm.getUser());
		// A null license is compared as "", so the assertion fails with a clear message rather
		// than a NullPointerException.
		assertEquals(UserLicenseType.CUSTOMER_WITH_NAMED_LICENSE.name(), license != null? license.getType().name() : "");

		ProductLicense participateProductLicense = licenseCode.getProductLicense("Participate Enterprise");

		// change user type to Participate Enterprise
		user.setPassword(TestObjectFactory.getRandomString());		// user password cannot be read, so the controller does not set it
		user.setType(participateProductLicense.getType());

		// test without kind in the request
		request = MockObjectFactory.createHttpServletRequest();
		request.setMethod("POST");
		addRequestParameters(request, user);

		// do submit
		mav = createUpdateUserController.handleRequest(request, response);
		this.assertViewNameAndSuccessfulBinding(mav, createUpdateUserController.getSuccessView(), createUpdateUserController.getCommandName());

		// check if this is saved properly
		UserDto userReloaded = userDao.findById(user.getId());
		assertEquals("Wrong user type", participateProductLicense.getType(), userReloaded.getType());
		// Without "kind" in the request the stored kind is kept, not reset.
		assertEquals(UserLicenseType.CUSTOMER_WITH_NAMED_LICENSE, userReloaded.getKind());

		// test with kind=UserLicenseType.CUSTOMER_WITH_FLOATING_LICENSE
		request = MockObjectFactory.createHttpServletRequest();
		request.setMethod("POST");
		// Added before addRequestParameters, which adds no "kind" itself, so this is the only
		// value the controller sees.
		request.addParameter("kind", UserLicenseType.CUSTOMER_WITH_FLOATING_LICENSE.name());	// here we set it as a request parameter

		addRequestParameters(request, user);

		// do submit
		mav = createUpdateUserController.handleRequest(request, response);
		this.assertViewNameAndSuccessfulBinding(mav, createUpdateUserController.getSuccessView(), createUpdateUserController.getCommandName());

		// check if this is saved properly
		userReloaded = userDao.findById(user.getId());
		assertEquals("Wrong user type", participateProductLicense.getType(), userReloaded.getType());
		assertEquals(UserLicenseType.CUSTOMER_WITH_FLOATING_LICENSE, userReloaded.getKind());


		// test without kind in the request again
		request = MockObjectFactory.createHttpServletRequest();
		request.setMethod("POST");

		addRequestParameters(request, user);

		// do submit
		mav = createUpdateUserController.handleRequest(request, response);
		this.assertViewNameAndSuccessfulBinding(mav, createUpdateUserController.getSuccessView(), createUpdateUserController.getCommandName());

		// check if this is saved properly
		userReloaded = userDao.findById(user.getId());
		// Kind stays floating, which shows an absent "kind" never overwrites a stored one.
		assertEquals("Wrong user type", participateProductLicense.getType(), userReloaded.getType());
		assertEquals(UserLicenseType.CUSTOMER_WITH_FLOATING_LICENSE, userReloaded.getKind());

		// test with no license
		user.setType(codeBeamerProductLicense.getType());
		request = MockObjectFactory.createHttpServletRequest();
		request.setMethod("POST");
		addRequestParameters(request, user);
		// An empty "kind" together with the Enterprise type set above must end with both type and
		// kind cleared, as asserted below.
		request.addParameter("kind", "");

		// do submit
		mav = createUpdateUserController.handleRequest(request, response);
		this.assertViewNameAndSuccessfulBinding(mav, createUpdateUserController.getSuccessView(), createUpdateUserController.getCommandName());

		// check if this is saved properly
		userReloaded = userDao.findById(user.getId());
		assertNull("Wrong user type", userReloaded.getType());
		assertNull(userReloaded.getKind());
	}

	/**
	 * Tests user updating
	 */
	public void testUpdateUser() throws Exception {

		UserDto user = TestObjectFactory.createUser();

		userDao.create(user);
		assertNotNull(user.getId());

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		// updating a user through named parameters (user_id)
		request.addParameter("user_id", user.getId().toString());
		ModelAndView mav = createUpdateUserController.handleRequest(request, response);
		this.assertViewNameAndSuccessfulBinding(mav, createUpdateUserController.getFormView(), createUpdateUserController.getCommandName());
		assertFalse(((List<?>)mav.getModel().get("availableDateFormats")).isEmpty());
		assertFalse(((Set<?>)mav.getModel().get("availableRoles")).isEmpty());

		UserForm userForm = (UserForm)mav.getModel().get(createUpdateUserController.getCommandName());
		assertFalse(userForm.isPasswordChanged());

		assertEquals(user.getId(), userForm.getUser().getId());
		assertEquals(user.getEmail(), userForm.getUser().getEmail());
		assertEquals(user.getName(), userForm.getUser().getName());
		assertEquals(user.getFirstName(), userForm.getUser().getFirstName());
		assertEquals(user.getLastName(), userForm.getUser().getLastName());
		assertEquals(user.getPhone(), userForm.getUser().getPhone());
		assertEquals(user.getCompany(), userForm.getUser().getCompany());
		assertEquals(user.getAddress(), userForm.getUser().getAddress());
		assertEquals(user.getCity(), userForm.getUser().getCity());
		assertEquals(user.getZip(), userForm.getUser().getZip());
		assertEquals(user.getCountry(), userForm.getUser().getCountry());
		assertEquals(user.getDateFormatPattern(), userForm.getUser().getDateFormatPattern());
		assertEquals(user.getTimeZonePattern(), userForm.getUser().getTimeZonePattern());

		// A user opened for editing has no role preselected, while the create form always has one.
		assertTrue(userForm.getRole().isEmpty());

		// now fill the form and submit
		UserDto user2 = TestObjectFactory.createUser();
		request = MockObjectFactory.createHttpServletRequest();
		request.setMethod("POST");
		// Binding goes to the existing id, so user2's fields overwrite user, and the lookup below
		// uses user2's name.
		request.addParameter("user.id", user.getId().toString());

		addRequestParameters(request, user2);

		// do submit
		mav = createUpdateUserController.handleRequest(request, response);
		this.assertViewNameAndSuccessfulBinding(mav, createUpdateUserController.getSuccessView(), createUpdateUserController.getCommandName());

		UserDto user3 = userDao.findByName(user2.getName());
		assertNotNull("Not found: " + user2, user3);
		assertEquals(user.getId(), user3.getId());
		assertEquals(user2.getEmail(), user3.getEmail());
		assertEquals(user2.getName(), user3.getName());
		assertEquals(user2.getFirstName(), user3.getFirstName());
		assertEquals(user2.getLastName(), user3.getLastName());
		assertEquals(user2.getPhone(), user3.getPhone());
		assertEquals(user2.getCompany(), user3.getCompany());
		assertEquals(user2.getAddress(), user3.getAddress());
		assertEquals(user2.getCity(), user3.getCity());
		assertEquals(user2.getZip(), user3.getZip());
		assertEquals(user2.getCountry(), user3.getCountry());
		assertEquals(user2.getDateFormatPattern(), user3.getDateFormatPattern());
		assertEquals("x", user3.getTimeZonePattern());
		assertTrue(user3.isActivated());

		userDao.delete(user);
	}


	/**
	 * Tests user updating when it is initiated from the "admin user admin" page
	 */
	public void testUpdateUserInSession() throws Exception {

		UserDto user = TestObjectFactory.createUser();

		userDao.create(user);
		assertNotNull(user.getId());

		// a user should have a role, as it will be checked upon registration
		RoleDto systemAdminRole = Acl.findRole("sysadmin", GroupDto.ACCOUNT_GROUP);
		Acl.setUserRole(user, systemAdminRole);

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		// updating a user through named parameters (user_id)
		request.addParameter("user_id", user.getId().toString());
		ModelAndView mav = createUpdateUserController.handleRequest(request, response);
		this.assertViewNameAndSuccessfulBinding(mav, createUpdateUserController.getFormView(), createUpdateUserController.getCommandName());
		assertFalse(((List<?>)mav.getModel().get("availableDateFormats")).isEmpty());
		assertFalse(((Set<?>)mav.getModel().get("availableRoles")).isEmpty());

		// now fill the form and submit
		String germanDateFormat = "dd.MM.yy";
		user.setDateFormatPattern(germanDateFormat);

		user.setPassword(TestObjectFactory.getRandomString());		// user password cannot be read, so the controller does not set it

		// The request is bound to the clone, not to the submitted object, so the check that the
		// current user's date format changed proves that the controller refreshed the session user
		// rather than that both sides share one instance.
		UserDto sessionUser = (UserDto)user.clone();	// separate copy for the session, the original is submitted

		request = MockObjectFactory.createHttpServletRequest(sessionUser);	// create a request that is associated with the sessionUser
		request.setMethod("POST");
		addRequestParameters(request, user);

		// addRequestParameters already added "user.id" from user, so the old value is removed
		// first; MockHttpServletRequest.addParameter appends, and leaving both would send the id
		// twice as a multi-valued parameter.
		request.removeParameter("user.id");
		request.addParameter("user.id", user.getId().toString());
		// do submit
		mav = createUpdateUserController.handleRequest(request, response);
		// When editing in session, the admin success view is used instead of the normal success
		// view.
		this.assertViewNameAndSuccessfulBinding(mav, createUpdateUserController.getAdminSuccessView(), createUpdateUserController.getCommandName());

		UserDto user2 = userDao.findByName(user.getName());
		assertEquals(user.getId(), user2.getId());
		assertEquals(user.getEmail(), user2.getEmail());
		assertEquals(user.getName(), user2.getName());
		assertEquals(user.getFirstName(), user2.getFirstName());
		assertEquals(user.getLastName(), user2.getLastName());
		assertEquals(user.getPhone(), user2.getPhone());
		assertEquals(user.getCompany(), user2.getCompany());
		assertEquals(user.getAddress(), user2.getAddress());
		assertEquals(user.getCity(), user2.getCity());
		assertEquals(user.getZip(), user2.getZip());
		assertEquals(user.getCountry(), user2.getCountry());
		assertEquals(germanDateFormat, user2.getDateFormatPattern());
		assertEquals("x", user2.getTimeZonePattern());
		assertTrue(user2.isActivated());

		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		assertEquals(germanDateFormat, currentUser.getDateFormatPattern());

		userDao.delete(user);
	}


	/**
	 * Tests whether a user account can be created with leading and trailing whitespaces in the user name.
	 * The whitespaces should be automatically trimmed.
	 */
	public void testTrimming() throws Exception {

		UserDto user = TestObjectFactory.createUser();

		String accountName = user.getName();
		// Three spaces on each side; the name has to be stored without them, so the lookup by the
		// trimmed name below must find it.
		String originalName = "   " + accountName + "   ";
		user.setName(originalName);
		user.setFirstName("   " + user.getFirstName() + "   ");
		user.setLastName("   " + user.getLastName() + "   ");
		user.setEmail("   " + user.getEmail() + "   ");
		user.setCompany("   " + user.getCompany() + "   ");

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		request.setMethod("POST");
		addRequestParameters(request, user);

		// do submit
		ModelAndView mav = createUpdateUserController.handleRequest(request, response);
		this.assertViewNameAndSuccessfulBinding(mav, createUpdateUserController.getSuccessView(), createUpdateUserController.getCommandName());

		//the whitespace characters must be trimmed
		UserDto user2 = userDao.findByName(user.getName().trim());
		// The stored name must differ from the padded one, which shows that trimming took place.
		assertFalse(originalName.equals(user2.getName()));
		assertEquals(user.getName().trim(), user2.getName());
		assertEquals(user.getFirstName().trim(), user2.getFirstName());
		assertEquals(user.getLastName().trim(), user2.getLastName());
		assertEquals(user.getEmail().trim(), user2.getEmail());
		assertEquals(user.getCompany().trim(), user2.getCompany());
	}

	/**
	 * Tests registering with the email address of a disabled account.
	 */
	public void testDisabledAccount() throws Exception {

		UserDto user = TestObjectFactory.createUser();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		request.setMethod("POST");
		addRequestParameters(request, user);

		// do submit
		ModelAndView mav = createUpdateUserController.handleRequest(request, response);
		this.assertViewNameAndSuccessfulBinding(mav, createUpdateUserController.getSuccessView(), createUpdateUserController.getCommandName());

		UserDto user2 = userDao.findByName(user.getName());
		assertTrue(user2.isActivated());

		//disable the account
		user2 = (UserDto)user2.clone();
		user2.setActivated(false);
		userDao.update(user2);

		// register with the same email address: it should *not* be possible
		UserDto user3 = TestObjectFactory.createUser();
		user3.setEmail(user2.getEmail());
		// The request belongs to user, so this submit counts as a logged-in create; one binding
		// error is expected because the address belongs to the disabled account.
		request = MockObjectFactory.createHttpServletRequest(user);
		response = MockObjectFactory.createHttpServletResponse();
		request.setMethod("POST");
		addRequestParameters(request, user3);

		// do submit
		mav = createUpdateUserController.handleRequest(request, response);
		this.assertViewNameAndBinding(mav, createUpdateUserController.getFormView(), createUpdateUserController.getCommandName(), 1); // expect 1 error

		// create another account with the same email address
		UserDto user4 = TestObjectFactory.createUser();
		user4.setEmail(user2.getEmail());
		// Once an active account has the same address, registration with it is accepted again.
		userDao.create(user4);

		// register with the same email address: it should be possible
		UserDto user5 = TestObjectFactory.createUser();
		user5.setEmail(user2.getEmail());
		// Without a user this submit is a self-registration, which is what the success view below
		// expects.
		request = MockObjectFactory.createHttpServletRequest();	//note: without user!!!
		response = MockObjectFactory.createHttpServletResponse();
		request.setMethod("POST");
		addRequestParameters(request, user5);

		// do submit
		mav = createUpdateUserController.handleRequest(request, response);
		this.assertViewNameAndSuccessfulBinding(mav, createUpdateUserController.getSuccessView(), createUpdateUserController.getCommandName());
	}

	/**
	 * Tests whether the account admin is found
	 */
	public void testAccountAdmin() throws Exception {

		List<UserDto> admins = userManager.findSysAdmins();
		// Relies on at least one system administrator existing, or get(0) throws.
		UserDto sysadmin = admins.get(0);

		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(sysadmin);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();

		// press the "New User" button ==> it forwards to the create user page (never redirects) with the user data prefilled
		ModelAndView mav = createUpdateUserController.handleRequest(request, response);

		Boolean isAccountAdministrator = (Boolean)mav.getModel().get("isAccountAdministrator");
		assertTrue(isAccountAdministrator.booleanValue());

		request = MockObjectFactory.createHttpServletRequest();
		response = MockObjectFactory.createHttpServletResponse();

		// press the "New User" button ==> it forwards to the create user page (never redirects) with the user data prefilled
		mav = createUpdateUserController.handleRequest(request, response);

		isAccountAdministrator = (Boolean)mav.getModel().get("isAccountAdministrator");
		// Anonymous requests still carry isAccountAdministrator, but set to false.
		assertFalse(isAccountAdministrator.booleanValue());
	}

	/**
	 * Adds the user's fields to the request as form parameters
	 * @param request
	 * @param user
	 */
	protected void addRequestParameters(MockHttpServletRequest request, UserDto user) {

		// A new user has no id yet, so no "user.id" is sent and the submit is bound as a create
		// rather than an update.
		if (user.getId() != null) {
			request.addParameter("user.id", user.getId().toString());
		}

		request.addParameter("user.email", user.getEmail());
		request.addParameter("user.name", user.getName());
		// The password is sent twice, as "user.password" and "password2", so the confirmation
		// check always sees matching values.
		request.addParameter("user.password", user.getPassword());
		request.addParameter("password2", user.getPassword());

		request.addParameter("user.firstName", user.getFirstName());
		request.addParameter("user.lastName", user.getLastName());
		request.addParameter("user.phone", user.getPhone());
		request.addParameter("user.company", user.getCompany());
		request.addParameter("user.address", user.getAddress());
		request.addParameter("user.city", user.getCity());
		request.addParameter("user.zip", user.getZip());
		request.addParameter("user.country", user.getCountry());

		request.addParameter("user.dateFormatPattern", user.getDateFormatPattern());
		// Every submit sends the fixed time zone "x", which is why the update tests expect "x"
		// back from the database instead of the value held by the test object.
		request.addParameter("user.timeZonePattern", "x");

		// The type parameter is only sent when set, so a user without a product license submits no
		// "user.type" at all.
		if (user.getType() != null ) {
			request.addParameter("user.type", user.getType());
		}
	}

}
