/*
 * A Struts dynamic form that admins use for user registration and account settings. reset() runs
 * setInitValues() to load the current configuration, the two registration email templates and the
 * page's lists. For submissions that are not GET requests, reset() then clears the checkbox and
 * multi-select fields. validate() runs the inherited validation and, only when no errors come
 * back, calls save(). save() writes the templates and the configuration values back and persists
 * them. Saving therefore happens as a side effect of a successful validation, not in a separate
 * action.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.license.LicenseUsers;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.DynaTrimValidatorForm;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.WikiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.LabelValueBean;

public class MiscellaneousForm extends DynaTrimValidatorForm {
	private static final Logger log = Logger.getLogger(MiscellaneousForm.class);

	private static final String REGISTRATION = "registration";
	private static final String REGISTRATION_TEXT = "registrationConfirmationText";

	private static final String NOTIFICATION_SENDER = "notificationFrom";
	private static final String NOTIFICATION_ADDRESS = "notificationAddress";

	private static final String DISALLOWED_ADDRESSES = "disallowedAddresses";

	private static final String REGISTRATION_TEMPLATE_FILE_NAME = "email/user_registration_confirmation_email_body.vm";

	private static final String REGISTRATION_EMAIL_SUBJECT = "registrationEmailSubject";
	private static final String REGISTRATION_EMAIL_SUBJECT_TEMPLATE_FILE_NAME = "email/user_registration_confirmation_email_subject.vm";

	private static final String COOKIES_ALLOWED = "cookiesAllowed";

	private static final String ANONYMOUS_USER = "anonymousUser";

	private static final String DISPLAY_LAST_ACCOUNT_ACTIVITY_DATE = "displayLastAccountActivityDate";

	private static final String ACCOUNT_AUTO_LOGIN_FROM_REQUEST_HEADER = "accountAutoLoginFromRequestHeader";
	private static final String ACCOUNT_AUTO_LOGIN_FROM_REQUEST_HEADER_ENABLED = "accountAutoLoginFromRequestHeaderEnabled";

	private static final TemplateRenderer templateRenderer = TemplateRenderer.getInstance();

	@SuppressWarnings("deprecation")
	protected void setInitValues(HttpServletRequest request) {
		set(REGISTRATION_TEXT, templateRenderer.readTemplateFile(REGISTRATION_TEMPLATE_FILE_NAME));
		set(REGISTRATION_EMAIL_SUBJECT, templateRenderer.readTemplateFile(REGISTRATION_EMAIL_SUBJECT_TEMPLATE_FILE_NAME));

		String notifSender = Config.getRegistrationNotificationSender();
		set(NOTIFICATION_SENDER, notifSender);

		String notifAddress = Config.getRegistrationNotificationAddress();
		// A null or empty notification address falls back to the sender. For example, a sender
		// "admin@x" with no address set shows "admin@x" in both fields.
		if (notifAddress == null || notifAddress.length() == 0) {
			notifAddress = notifSender;
		}

		set(NOTIFICATION_ADDRESS, notifAddress);

		set(DISALLOWED_ADDRESSES, Config.getDisallowedEmailAddressExpression());

		set(COOKIES_ALLOWED, Config.isCookiesAllowed());

		List<UserGroup> userGroups = UserManager.getInstance().getUserGroups();
		request.setAttribute("userGroups", userGroups);

		List<UserGroup> defaultUserGroups = UserManager.getInstance().getDefaultUserGroups();
		// The default groups are preselected in the "role" multi-select by their ids as strings.
		// For example, groups with ids 3 and 7 become {"3", "7"}.
		String[] roleId = new String[defaultUserGroups.size()];
		for (int i = 0; i < defaultUserGroups.size(); i++) {
			UserGroup group = defaultUserGroups.get(i);
			roleId[i] = group.getId().toString();
		}

		set("role", roleId);

		String reg = Config.getRegistration();
		set(REGISTRATION, reg);
		// The three registration mode values are exposed so the page can match them against the
		// stored "registration" value.
		request.setAttribute("SYSADMIN_REGISTRATION", "sysadmin");
		request.setAttribute("IMMEDIATE_REGISTRATION", "");
		request.setAttribute("EMAIL_REGISTRATION", "email");
		
		request.setAttribute("anonymousLogin", Boolean.TRUE);
		UserDto anonymous = Config.getAnonymousUser();
		// The anonymous user is sent as a reference string that joins the group type and the id
		// with a dash. save() reads the submitted anonymousUser field back and decodes it with
		// decodeInterwikiLink.
		request.setAttribute(ANONYMOUS_USER, anonymous != null ? WikiUtils.objectToGroupType(anonymous) + "-" + anonymous.getId().toString() : "");

		set(DISPLAY_LAST_ACCOUNT_ACTIVITY_DATE, Config.isDisplayLastAccountActivityDate());
		
		set(ACCOUNT_AUTO_LOGIN_FROM_REQUEST_HEADER, Config.getAccountAutoLoginRequestHeader());
		set(ACCOUNT_AUTO_LOGIN_FROM_REQUEST_HEADER_ENABLED, Config.isAccountAutoLoginRequestHeaderEnabled());

		List<LabelValueBean> userTypes = new ArrayList<LabelValueBean>(5);
		// The first option has an empty value and stands for "Default".
		userTypes.add(new LabelValueBean("Default", ""));

		Map<String, LicenseUsers> licensedUsers = UserManager.getInstance().getUsersPerProductLicense(null);
		for (LicenseUsers users : licensedUsers.values()) {
			for (UserLicense license : users.getUserLicenses()) {
				// add user type if there is an available or floating user license to be assigned
				if (license.getLicenses() > 0 && (license.kindOf(LicenseKind.FLOATING) || users.getAvailable(license.getType()) > 0)) {
					String name = users.getType() + ":" + license.getType().name();
					userTypes.add(new LabelValueBean(users.getType() + " " + license.getType() + " [" + (license.kindOf(LicenseKind.FLOATING) ? "unlimited" : (users.getAvailable(license.getType()) + " available")) + "]", name));
				}
			}
		}

		set("availableAccountTypes", userTypes);
		
		set("defaultAccountType", Config.getDefaultNewAccountType());
	}

	@SuppressWarnings("deprecation")
	private void save(HttpServletRequest request, ServletContext context) {
		String registrationEmailSubject = getString(REGISTRATION_EMAIL_SUBJECT);
		templateRenderer.writeTemplateFile(REGISTRATION_EMAIL_SUBJECT_TEMPLATE_FILE_NAME, registrationEmailSubject);

		String text = getString(REGISTRATION_TEXT);
		templateRenderer.writeTemplateFile(REGISTRATION_TEMPLATE_FILE_NAME, text);

		String registration = getString(REGISTRATION);
		Config.setDefaultNewAccountType(getString("defaultAccountType"));
		Config.setDefaultNewAccountRoles(getStrings("role"));
		Config.setRegistration(registration);
		Config.setRegistrationNotificationAddress(getString(NOTIFICATION_ADDRESS));
		Config.setRegistrationNotificationSender(getString(NOTIFICATION_SENDER));
		Config.setDisallowedEmailAddressExpression(getString(DISALLOWED_ADDRESSES));
		// Boolean.TRUE.equals makes a null or missing field count as false.
		Config.setCookiesAllowed(Boolean.TRUE.equals(get(COOKIES_ALLOWED)));

		Config.setDisplayLastAccountActivityDate(Boolean.TRUE.equals(get(DISPLAY_LAST_ACCOUNT_ACTIVITY_DATE)));
		
		Config.setAccountAutoLoginRequestHeader(getString(ACCOUNT_AUTO_LOGIN_FROM_REQUEST_HEADER));
		boolean headerEnabled = Boolean.TRUE.equals(get(ACCOUNT_AUTO_LOGIN_FROM_REQUEST_HEADER_ENABLED));
		Config.setAccountAutoLoginRequestHeaderEnabled(headerEnabled);

		// save Anonymous user
		String anonymous_user = getString(ANONYMOUS_USER);
		EntityReferenceResolver entityReferenceResolver = EntityReferenceResolver.getInstance();
		// A blank field clears the anonymous user, because the reference, and then the user,
		// becomes null.
		ReferenceDto<?> reference = StringUtils.isBlank(anonymous_user) ? null : entityReferenceResolver.decodeInterwikiLink(anonymous_user);
		UserDto anonymousUser = reference == null ? null : Acl.findUser(reference.getId());
		// A null user (clearing) or an activated user is accepted. A deactivated user only
		// produces a warning, and the previously configured anonymous user stays in place.
		if (anonymousUser == null || anonymousUser.isActivated()) {
			Config.setAnonymousUser(anonymousUser);
		} else {
			GlobalMessages.getInstance(request).warn("sysadmin.userRegistration.anonymus.deactivated", anonymousUser.getName());
		}

			try {
				// save
				Config.save(ControllerUtils.getCurrentUser(request));

			} catch (ConfigurationException e) {
				log.error("ConfigurationException", e);
			}

	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);

		// Config values are reloaded on every reset, so fields that the submission does not carry
		// keep their stored values.
		setInitValues(request);

		// GET only displays the form. For other methods, the fields are cleared so that a missing
		// parameter means "off" or "none" instead of the stored value.
		if (!"GET".equalsIgnoreCase(request.getMethod())) {
			// checkbox is not checked if false
			set(COOKIES_ALLOWED, false);
			set(DISPLAY_LAST_ACCOUNT_ACTIVITY_DATE, false);
			set(ACCOUNT_AUTO_LOGIN_FROM_REQUEST_HEADER_ENABLED, false);
			// a multi-select with nothing selected sends no parameter either
			set("role", new String[0]);
		}
	}

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {

		// Validation errors stop the save. An empty or null error set leads to save() being
		// called.
		ActionErrors errors = super.validate(mapping, request);

		if ((errors == null) || errors.isEmpty()) {
			save(request, request.getSession().getServletContext());
		}

		return errors;
	}

}
