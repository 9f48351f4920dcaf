/*
 * Struts form behind the login page. reset prepares request attributes for the view, copies
 * proj_id, targetURL and message into the form, and clears the principal. validate trims the user
 * name and authenticates it against the realm stored in the servlet context. It can then require a
 * configured permission and allocates a license through Ellenorzo. Callers read the result through
 * getPrincipal, so validate must have run on the same form first.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.search.GeoLocation;
import com.oblavel.codebeamer.search.GeoLocationImpl;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.security.acl.Ellenorzo;
import com.oblavel.codebeamer.security.realm.RealmBase;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.DynaActionForm;
import org.springframework.validation.ObjectError;

/**
 * LoginForm - check the user's login name and password.
 */
public class LoginForm extends DynaActionForm {
	private static final Logger log = Logger.getLogger( LoginForm.class );
	private static final GeoLocation geoLocation = GeoLocationImpl.getInstance();
	/**
	 * Holds the authenticated user after a successful validate; it is null after reset and after
	 * any failed check.
	 */
	private Principal principal = null;

	public Principal getPrincipal() {
		return principal;
	}

	@Override
	public ActionErrors validate( ActionMapping mapping, HttpServletRequest request ) {
		ActionErrors errors = super.validate(mapping, request);
		// The parent may return null, so an empty collection is created to let the errors.add
		// calls below work.
		if ( errors == null ) {
			errors = new ActionErrors();
		}

		// A null user name becomes "" and is written back trimmed, so later lookups get the
		// trimmed name.
		final String user = StringUtils.trimToEmpty( getString("user") );
		set("user", user);

		final String passwordProperty = "password";
		final String password = getString(passwordProperty);

		final RealmBase realm = (RealmBase)getServlet().getServletContext().getAttribute("realm");

		// With no realm the principal keeps the null set by reset, so the login fails with
		// login.error.
		if (realm == null) {
			log.error("No realm found");
		} else {
			// Host name and geo location are recorded on the user found by name before
			// authentication, so they are set even if the password is wrong.
			final UserDto existingUser = Acl.findUser( user );
			if ( existingUser != null ) {
				existingUser.setHostName( request.getRemoteAddr() );
				existingUser.setGeoLocation( geoLocation.findByIpAddress( request.getRemoteAddr() ) );
			}

			principal = realm.authenticate( user, password );

			final String loginPermission = Config.getLoginPermission();

			if ( principal != null && loginPermission != null ) {
				final UserDto usr = (UserDto)principal;
				final UserPermission perm = EnumUtils.getEnum( UserPermission.class, loginPermission );
				// An unknown permission name makes getEnum return null; this is only logged and
				// the permission check is skipped, so the login proceeds.
				if ( perm == null ) {
					log.error( "Wrong permission <" + loginPermission + ">" );
				} else if ( !EntityCache.getInstance( usr ).hasPermission( perm )) {
					log.info( "User is not allowed to login" );
					principal = null;
				}
			}
		}

		if ( principal == null ) {
			errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionMessage( "login.error" ));
		} else {
			// The license is allocated only once authentication and the permission check have
			// passed.
			final ObjectError error = Ellenorzo.allocateLicense( request, principal );
			if ( error != null ) {
				errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionMessage( error.getCode(), error.getArguments() ));
			}
		}

		// Any error blanks the password so it is not redisplayed in the form.
		if ( !errors.isEmpty() ) {
			set(passwordProperty, "");
		}

		return( errors );
	}

	/**
	 * Reads a value from the request attributes, falling back to the request parameter.
	 * Returns the trimmed value, or null if it is blank.
	 */
	private String getValue(HttpServletRequest request, String key) {
		// A non-blank attribute wins over the parameter, e.g. attribute "  " with parameter " 12 "
		// yields "12".
		String value = (String)request.getAttribute(key);
		if (StringUtils.isBlank(value)) {
			value = request.getParameter(key);
		}
		return StringUtils.trimToNull( value );
	}

	@Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);

		request.setAttribute( "userAgent", UserAgent.get(request) );
		request.setAttribute( "sslPort", Integer.toString( Config.getSSLPort() ));
		// Registration is offered unless the configured mode is exactly "sysadmin".
		request.setAttribute( "canRegister", !"sysadmin".equals( Config.getRegistration())  );
		request.setAttribute( "isCookiesAllowed", Config.isCookiesAllowed()  );

		set("remember", false);

		// Only non-blank values are copied, so absent ones keep the defaults set by super.reset.
		String proj_id = getValue(request, "proj_id");
		if ( proj_id != null ) {
			log.debug("Attribute proj_id: <" + proj_id + ">");
			set("proj_id", proj_id);
		}

		String targetURL = getValue(request, "targetURL");
		if ( targetURL != null ) {
			log.debug("Attribute targetURL: <" + targetURL + ">");
			set("targetURL", targetURL);
		}

		String message = getValue(request, "message");
		if ( message != null ) {
			log.debug("Attribute message: <" + message + ">");
			set("message", message);
		}

		// Cleared so that a reused form instance never carries over the principal from an earlier
		// request.
		principal = null;
	}
}
