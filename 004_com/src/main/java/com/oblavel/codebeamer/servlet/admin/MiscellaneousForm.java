/*
 * Backs the admin settings page for self-registration, notification senders, cookies, anonymous
 * login and default account type and roles. On a GET request, reset fills the form from Config,
 * the registration email template and the license tables through setInitValues. On other requests
 * it only clears the checkbox fields before Struts populates the form. The sorted account-group
 * roles are put on the request on every reset. validate runs the inherited validation and, only
 * when that reports no errors, calls save, which writes the fields back into Config and persists
 * them.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.license.LicenseUsers;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.DynaTrimValidatorForm;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.LabelValueBean;

public class MiscellaneousForm extends DynaTrimValidatorForm {
    private static final Logger log = Logger.getLogger(MiscellaneousForm.class);

    private static final String REGISTRATION                             = "registration";
    private static final String REGISTRATION_TEXT                        = "registrationConfirmationText";
    private static final String NOTIFICATION_SENDER                      = "notificationFrom";
    private static final String NOTIFICATION_ADDRESS                     = "notificationAddress";
    private static final String DISALLOWED_ADDRESSES                     = "disallowedAddresses";
    private static final String REGISTRATION_TEMPLATE_FILE_NAME          = "email/user_registration_confirmation_email_body.vm";
    private static final String COOKIES_ALLOWED                          = "cookiesAllowed";
    private static final String ANONYMOUS_USER                           = "anonymousUser";
	private static final String DISPLAY_LAST_ACCOUNT_ACTIVITY_DATE       = "displayLastAccountActivityDate";
    private static final String ACCOUNT_AUTO_LOGIN_FROM_REQUEST_HEADER   = "accountAutoLoginFromRequestHeader";

    private static final LicenseCode licenseCode = LicenseCodeImpl.getInstance();
    private static final TemplateRenderer templateRenderer = TemplateRenderer.getInstance();

    /**
     * Loads the current settings into the form and places option lists on the request. Only reset
     * calls it, and only for GET requests.
     */
    protected void setInitValues(HttpServletRequest request) {
        String txt = templateRenderer.readTemplateFile(REGISTRATION_TEMPLATE_FILE_NAME);
        set(REGISTRATION_TEXT, txt);

        String notifSender = Config.getRegistrationNotificationSender();
        set(NOTIFICATION_SENDER, notifSender);
        String notifAddress = Config.getRegistrationNotificationAddress();
        // When no separate notification address is configured, the field shows the sender instead.
        // So an empty address with a configured sender displays the sender, and save later stores
        // that value as the address.
        if (notifAddress == null || notifAddress.length() == 0) {
            notifAddress = notifSender;
        }
        set(NOTIFICATION_ADDRESS, notifAddress);
        set(DISALLOWED_ADDRESSES, Config.getDisallowedEmailAddressExpression());

        set(COOKIES_ALLOWED, Config.isCookiesAllowed());

        // The multi-select property holds String ids, so each default role's Integer id is
        // converted to text before it is set.
        List roles = Acl.getDefaultNewAccountRoles();
        String[] roleId = new String[roles.size()];
        for (int i = 0; i < roles.size(); i++) {
            RoleDto role = (RoleDto) roles.get(i);
            roleId[i] = role.getId().toString();
        }
        set("role", roleId);

        set(REGISTRATION, Config.getRegistration());

        // These option values for the registration choices are shared with the page. The immediate
        // choice is represented by the empty string.
        request.setAttribute("SYSADMIN_REGISTRATION", "sysadmin");
        request.setAttribute("IMMEDIATE_REGISTRATION", "");
        request.setAttribute("EMAIL_REGISTRATION", "email");

        boolean anonymousLogin = licenseCode.isEnabled("anonymousLogin");
        request.setAttribute("anonymousLogin", anonymousLogin);
        // The anonymous user is kept as an id string, or as the empty string when none is defined.
        UserDto anonymous = Config.definedAnonymousUser();
        set(ANONYMOUS_USER,  (anonymous != null ? anonymous.getId().toString() : ""));
        // The user list is loaded when the license enables anonymous login or an anonymous user is
        // already configured. This lets the selector show an existing choice even without the
        // licensed feature.
        if (anonymousLogin || anonymous != null) {
            request.setAttribute("availableUsers", Acl.getActivatedUsers());
        }

        set(DISPLAY_LAST_ACCOUNT_ACTIVITY_DATE, Config.isDisplayLastAccountActivityDate());
        set(ACCOUNT_AUTO_LOGIN_FROM_REQUEST_HEADER, Config.getAccountAutoLoginRequestHeader());

        // Builds the account-type options. The first option is "Default" with an empty value,
        // followed by one option per user license that still has capacity.
        List<LabelValueBean> userTypes = new ArrayList<LabelValueBean>(5);
        userTypes.add(new LabelValueBean("Default", ""));
        Map<String, LicenseUsers> licensedUsers = LicenseCodeImpl.getInstance().getLicensedUsers();
        for (LicenseUsers users : licensedUsers.values()) {
            for (UserLicense license : users.getUserLicenses()) {
            	//ignore already exhausted or empty user types
				if (license.getLicenses() <= 0 || (!license.kindOf(LicenseKind.FLOATING) && users.getAvailable(license.getType()) <= 0)) {
					continue;
				}
                // The option value is "<users type>:<license type name>", and it is what save
                // stores as the default new account type.
                String name = users.getType() + ":" + license.getType().name();
                userTypes.add(new LabelValueBean(users.getType()
                		+ " " + license.getType() + " [" + (license.kindOf(LicenseKind.FLOATING)
                				? "unlimited" : String.valueOf(users.getAvailable(license.getType())) + " available") + "]"
				, name));
            }
        }
        set("availableAccountTypes", userTypes);
        set( "defaultAccountType", Config.getDefaultNewAccountType() );
    }

    /**
     * Writes the template text first, then every Config setter, then Config.save. An IOException
     * during the save is only logged, so the page reports no error and the in-memory Config keeps
     * the new values.
     */
    private void save(HttpServletRequest request, ServletContext context) {
        String text = getString(REGISTRATION_TEXT);
        templateRenderer.writeTemplateFile(REGISTRATION_TEMPLATE_FILE_NAME, text);

        String registration = getString(REGISTRATION);

        Config.setDefaultNewAccountType( getString( "defaultAccountType" ));
        Config.setDefaultNewAccountRoles(getStrings("role"));
        Config.setRegistration(registration);
        Config.setRegistrationNotificationAddress(getString(NOTIFICATION_ADDRESS));
        Config.setRegistrationNotificationSender(getString(NOTIFICATION_SENDER));
        Config.setDisallowedEmailAddressExpression(getString(DISALLOWED_ADDRESSES));
        // Boolean.TRUE.equals treats a missing or null checkbox value as false.
        Config.setCookiesAllowed(Boolean.TRUE.equals(get(COOKIES_ALLOWED)));
        Config.setDisplayLastAccountActivityDate(Boolean.TRUE.equals(get(DISPLAY_LAST_ACCOUNT_ACTIVITY_DATE)));
        Config.setAccountAutoLoginRequestHeader(getString(ACCOUNT_AUTO_LOGIN_FROM_REQUEST_HEADER));

        // The anonymous user is changed only when the license enables anonymous login; otherwise
        // the configured value stays. A blank selection clears it to null.
        if (licenseCode.isEnabled("anonymousLogin")) {
            String anonymous_user = getString(ANONYMOUS_USER);
            UserDto anonymousUser = StringUtils.isBlank(anonymous_user) ? null
                    : com.oblavel.codebeamer.security.acl.Acl.findUser(anonymous_user);
            Config.setAnonymousUser(anonymousUser);
        }

        try {
            Config.save();
        } catch (IOException e) {
            log.error("IOException", e);
        }
    }

    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        super.reset(mapping, request);

        // Browsers omit unchecked checkboxes from a submit, so both flags are reset to false here.
        // Struts populates the form after reset, so only boxes that were checked end up true.
        if("GET".equalsIgnoreCase(request.getMethod())) {
            setInitValues(request);
        } else {
            set(COOKIES_ALLOWED, false);
            set(DISPLAY_LAST_ACCOUNT_ACTIVITY_DATE, false);
        }
        // A copy is sorted so the collection Acl returned is not reordered.
        List groupRoles = new ArrayList(Acl.getGroupRoles(GroupDto.ACCOUNT_GROUP));
        Collections.sort(groupRoles);
        request.setAttribute("availableRoles", groupRoles);
    }

    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        // Saving happens inside validate, so every submit that passes validation persists the
        // settings before the action runs. A null result from the parent counts as no errors.
        ActionErrors errors = super.validate(mapping,request);
        if(errors==null || errors.isEmpty()) {
            save(request, request.getSession().getServletContext());
        }
        return errors;
    }
}
