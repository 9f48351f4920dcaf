/*
 * Backs the admin page for account registration settings. On a GET request, reset fills the form
 * from Config, the license, the default account roles and the stored registration email template.
 * On other requests it only clears the two checkbox fields, and Struts then fills the form from
 * the submitted parameters. validate runs the inherited validation and, only when that gives no
 * errors, calls save to write every field back to Config, the template file and the anonymous
 * user. save then persists Config. Every reset, GET or not, also puts the sorted account-group
 * roles on the request as availableRoles.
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

public class MiscellaneousForm extends DynaTrimValidatorForm
{
    private static final Logger log = Logger.getLogger( MiscellaneousForm.class );

    /**
     * These keys name the form's properties, shared by setInitValues, which fills them, and save,
     * which reads them back.
     */
    private static final String REGISTRATION 			= "registration";
    private static final String REGISTRATION_TEXT 		= "registrationConfirmationText";
    private static final String NOTIFICATION_SENDER 	= "notificationFrom";
    private static final String NOTIFICATION_ADDRESS 	= "notificationAddress";
    private static final String DISALLOWED_ADDRESSES 	= "disallowedAddresses";
    /**
     * The template is read and written under the "email/" folder, so the page edits the
     * registration confirmation body in place.
     */
    private static final String REGISTRATION_TEMPLATE_FILE_NAME = "user_registration_confirmation_email_body.vm";
    private static final String COOKIES_ALLOWED          = "cookiesAllowed";
    private static final String ANONYMOUS_USER           = "anonymousUser";
    private static final String DISPLAY_LAST_ACCOUNT_ACTIVITY_DATE = "displayLastAccountActivityDate";
    private static final String ACCOUNT_AUTO_LOGIN_FROM_REQUEST_HEADER = "accountAutoLoginFromRequestHeader";

    /**
     * Shared singletons, used by both the GET fill and the save path.
     */
    private static final LicenseCode licenseCode = LicenseCodeImpl.getInstance();

    private static final TemplateRenderer templateRenderer = TemplateRenderer.getInstance();

    /**
     * Only called for GET requests from reset, so a submitted form is never overwritten with
     * stored values before validation.
     */
    protected void setInitValues(HttpServletRequest request)
    {
		String txt = templateRenderer.readTemplateFile("email/" + REGISTRATION_TEMPLATE_FILE_NAME);
		set( REGISTRATION_TEXT, txt );

    	String notifSender = Config.getRegistrationNotificationSender();
		set( NOTIFICATION_SENDER, notifSender );

    	String notifAddress = Config.getRegistrationNotificationAddress();
    	// Falls back to the sender: with an empty or null stored address and a sender of S, the
    	// form shows S as the notification address.
    	if (notifAddress == null || notifAddress.length()==0) notifAddress = notifSender;
		set( NOTIFICATION_ADDRESS, notifAddress );

		set( DISALLOWED_ADDRESSES, Config.getDisallowedEmailAddressExpression() );

		set( COOKIES_ALLOWED,  Config.isCookiesAllowed() );

		// Role ids become strings so that the multi-value "role" property can preselect them; save
		// reads the same property back with getStrings("role").
		List roles = Acl.getDefaultNewAccountRoles();
		String[] roleId = new String[roles.size()];
		for ( int i = 0; i < roles.size(); i++ ) {
			RoleDto role = (RoleDto) roles.get( i );
			roleId[i] = role.getId().toString();
		}

		set("role", roleId);
		set( REGISTRATION, Config.getRegistration() );

		// Exposes the three registration mode values as request attributes, with immediate
		// registration being the empty string, so the registration field can be compared against
		// them.
		request.setAttribute("SYSADMIN_REGISTRATION", "sysadmin" );
		request.setAttribute("IMMEDIATE_REGISTRATION", "" );
		request.setAttribute("EMAIL_REGISTRATION", "email" );

        boolean anonymousLogin = licenseCode.isEnabled("anonymousLogin");
        request.setAttribute("anonymousLogin", anonymousLogin);

        // An empty string stands for "no anonymous user". The activated-user list is loaded only
        // when anonymous login is licensed or a user is already configured.
        UserDto anonymous = Config.definedAnonymousUser();
		set(ANONYMOUS_USER, anonymous != null ? anonymous.getId().toString() : "");
		if (anonymousLogin || anonymous != null) {
	        request.setAttribute("availableUsers", Acl.getActivatedUsers());
		}

        set(DISPLAY_LAST_ACCOUNT_ACTIVITY_DATE, Config.isDisplayLastAccountActivityDate());
        set(ACCOUNT_AUTO_LOGIN_FROM_REQUEST_HEADER, Config.getAccountAutoLoginRequestHeader());

		// The first option, "Default", has an empty value. The other options come from each
		// license entry that has licenses, and that is either floating or has seats left.
		List<LabelValueBean> userTypes = new ArrayList<LabelValueBean>(5);
		userTypes.add(new LabelValueBean("Default", ""));

		Map<String, LicenseUsers> licensedUsers = LicenseCodeImpl.getInstance().getLicensedUsers();
        for (LicenseUsers users: licensedUsers.values()) {
            for (UserLicense license: users.getUserLicenses()) {
            	// Example: users type U with a non-floating license type T, 5 licenses and 2
            	// available gives the label "U T [2 available]" and the value "U:T". A floating T
            	// gives "U T [unlimited]".
            	if ((license.getLicenses() > 0) && (license.kindOf(LicenseKind.FLOATING) || (users.getAvailable(license.getType()) > 0))) {
	            	String name = users.getType() + ":" + license.getType().name();
	    			userTypes.add(new LabelValueBean(users.getType() + " " + license.getType() + " [" + (license.kindOf(LicenseKind.FLOATING) ? "unlimited" : String.valueOf(users.getAvailable(license.getType())) + " available") + "]", name));
            	}
            }
        }

        set("availableAccountTypes", userTypes);
        set("defaultAccountType", Config.getDefaultNewAccountType());
    }

    /**
     * The template is written first, then each Config setter runs, and Config.save is called once
     * at the end. An IOException from that save is only logged, so validate still returns no
     * errors.
     */
    private void save( HttpServletRequest request, ServletContext context )
    {
    	String text		 	= getString( REGISTRATION_TEXT );
		templateRenderer.writeTemplateFile("email/" + REGISTRATION_TEMPLATE_FILE_NAME, text);

		String registration = getString(REGISTRATION);

		Config.setDefaultNewAccountType(getString("defaultAccountType"));
		Config.setDefaultNewAccountRoles(getStrings("role"));
		Config.setRegistration( registration );
		Config.setRegistrationNotificationAddress(getString( NOTIFICATION_ADDRESS )  );
		Config.setRegistrationNotificationSender( getString( NOTIFICATION_SENDER ) );
		Config.setDisallowedEmailAddressExpression( getString( DISALLOWED_ADDRESSES ) );
		// Boolean.TRUE.equals treats a missing or null checkbox value as false.
		Config.setCookiesAllowed( Boolean.TRUE.equals( get( COOKIES_ALLOWED ) ));
		Config.setDisplayLastAccountActivityDate( Boolean.TRUE.equals( get( DISPLAY_LAST_ACCOUNT_ACTIVITY_DATE ) ) );
		Config.setAccountAutoLoginRequestHeader(getString(ACCOUNT_AUTO_LOGIN_FROM_REQUEST_HEADER));

        // The anonymous user changes only when anonymous login is licensed. A blank selection
        // clears it to null; otherwise the id is looked up through Acl.findUser.
        if (licenseCode.isEnabled("anonymousLogin")) {
	        String anonymous_user = getString(ANONYMOUS_USER);
			UserDto anonymousUser = StringUtils.isBlank(anonymous_user) ? null :  Acl.findUser(anonymous_user);
	        Config.setAnonymousUser(anonymousUser);
        }

		try
		{
			 Config.save( );
		}
		catch ( IOException e )
		{
			log.error( "IOException", e );
		}
    }

    public void reset( ActionMapping mapping, HttpServletRequest request )
    {
        super.reset(mapping, request);
		// Browsers send no parameter for an unchecked checkbox, so both flags are preset to false
		// before population; otherwise unchecking a box could never be saved.
		if ("GET".equalsIgnoreCase(request.getMethod())) {
			setInitValues(request);
		} else {
			set(MiscellaneousForm.COOKIES_ALLOWED, false);
			set(MiscellaneousForm.DISPLAY_LAST_ACCOUNT_ACTIVITY_DATE, false);
		}
		// The roles are copied into a new list before sorting, using RoleDto's natural order.
		List<RoleDto> groupRoles = new ArrayList<RoleDto>(Acl.getGroupRoles(GroupDto.ACCOUNT_GROUP));
		Collections.sort(groupRoles);

		request.setAttribute("availableRoles", groupRoles);
    }

    /**
     * Saving happens inside validation, so any validation error leaves Config and the template
     * unchanged. Both a null and an empty error set count as success.
     */
    public ActionErrors validate( ActionMapping mapping, HttpServletRequest request )
    {
		ActionErrors errors = super.validate( mapping, request );
		if ( errors == null || errors.isEmpty()  )
		{
			save( request, request.getSession().getServletContext() );
		}
		return errors;
    }

}
