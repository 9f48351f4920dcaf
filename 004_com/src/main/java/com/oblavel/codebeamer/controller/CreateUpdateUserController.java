/*
 * Shows and saves the account form, both for a user editing their own or another account and for
 * creating a new one. formBackingObject loads a clone of the requested user, or a new user with
 * default license settings. onBindOnNewForm then fills in roles, showForm checks permissions, and
 * referenceData records the referrer and supplies the option lists. On submit, onBind stores
 * whether the current user may administrate accounts, and onSubmit hands the user to UserManager
 * to create or update it before choosing a view. The referrer URL recorded on the form when it is
 * first shown is the redirect target that onSubmit and onCancel use, once isLocalUrl accepts it.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.form.UserForm;
import com.oblavel.codebeamer.controller.support.CountryOptions;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.TimeZoneOptions;
import com.oblavel.codebeamer.controller.support.UserSessionLocaleController;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.GroupUserRoleDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.InterceptedUrl;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.security.realm.LdapRealmConfigurator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.context.MessageSource;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * Suppresses the unchecked warnings caused by raw collection types used below, such as new
 * HashMap(), new ArrayList(...) and Collections.EMPTY_LIST.
 */
@SuppressWarnings("unchecked")
public class CreateUpdateUserController extends CancellableFormController {

	private static Logger logger = Logger.getLogger(CreateUpdateUserController.class);

	private UserDao userDao = null;

	private UserManager userManager = null;

	private MessageSource messageSource;

	private UserSessionLocaleController localeController;

	private TimeZoneOptions timeZoneOptions;

	private LicenseCode licenseCode;

    /**
     * When this is set and its realm is enabled, suppressValidation skips all form validation.
     */
    private LdapRealmConfigurator ldapRealmConfigurator;

	/**
	 * View used after a save, and as the cancel fallback, when the current user may administrate
	 * accounts.
	 */
	private String adminSuccessView;

	/**
	 * Cancel fallback for users who are not account administrators, used when no local referrer is
	 * available.
	 */
	private String adminCancelView;

	/**
	 * Redirect target after a new account is self-registered in email registration mode.
	 */
	private String registrationSuccessView;

	/**
	 * View rendered by showForm when the current user may not edit the requested account or create
	 * a new one.
	 */
	private String permissionDeniedView;

	/**
	 * @param adminSuccessView the adminSuccessView to set
	 */
	public void setAdminSuccessView(String adminSuccessView) {
		this.adminSuccessView = adminSuccessView;
	}

	/**
	 * @return the adminSuccessView
	 */
	public String getAdminSuccessView() {
		return adminSuccessView;
	}

	/**
	 * @param adminCancelView the adminCancelView to set
	 */
	public void setAdminCancelView(String adminCancelView) {
		this.adminCancelView = adminCancelView;
	}

	/**
	 * @return the permissionDeniedView
	 */
	public String getPermissionDeniedView() {
		return permissionDeniedView;
	}

	/**
	 * @param permissionDeniedView the permissionDeniedView to set
	 */
	public void setPermissionDeniedView(String permissionDeniedView) {
		this.permissionDeniedView = permissionDeniedView;
	}

	/**
	 * @see registrationSuccessView
	 */
	public String getRegistrationSuccessView() {
		return registrationSuccessView;
	}

	/**
	 * @see registrationSuccessView
	 */
	public void setRegistrationSuccessView(String registrationView) {
		this.registrationSuccessView = registrationView;
	}

	/**
	 * @param userDao the userDao to set
	 */
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	/**
	 * @param userManager
	 *            the userManager to set
	 */
	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	/**
	 * @param licenseCode the licenseCode to set
	 */
	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	/**
	 * Ignored; the given dao is not used.
	 */
	public void setGroupUserRoleDao(GroupUserRoleDao groupUserRoleDao) {
	}

	/**
	 * @param messageSource the messageSource to set
	 */
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public void setLocaleController(UserSessionLocaleController localeController) {
		this.localeController = localeController;
	}

    /**
     * @param ldapRealmConfigurator the ldapRealmConfigurator to set
     */
    public void setLdapRealmConfigurator(LdapRealmConfigurator ldapRealmConfigurator) {
        this.ldapRealmConfigurator = ldapRealmConfigurator;
    }

    @Override
    protected boolean suppressValidation(HttpServletRequest request, Object command) {
        // An enabled LDAP realm switches off validation for every request, whatever the command
        // holds; otherwise the superclass decides.
        if (ldapRealmConfigurator != null && ldapRealmConfigurator.getRealm() != null && ldapRealmConfigurator.getRealm().isEnabled()) {
            return true;
        }

        return super.suppressValidation(request, command);
    }

	/* (non-Javadoc)
	 * @see org.springframework.web.servlet.mvc.SimpleFormController#formBackingObject(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		UserForm userForm = new UserForm();
		// Accepts the id under either parameter name, and "user_id" wins when it is non-empty.
		String user_id = StringUtils.defaultIfEmpty(request.getParameter("user_id"), request.getParameter("user.id"));
		// NumberUtils.toInt returns 0 for a missing or non-numeric value. For example, "abc" or no
		// parameter leads to the new-user branch below.
		Integer userId = NumberUtils.toInt(StringUtils.trimToNull(user_id));

		if (userId > 0) {
			UserDto user = userDao.findById(userId);
			// If no user has that id, no user is set on the form here.
			if (user != null) {
				// Binding then works on a copy rather than on the instance the DAO returned.
				user = (UserDto)user.clone();
				ProductLicense product = licenseCode.getProductLicense(user);
				UserLicense license = licenseCode.getUserLicense(user);

				// Type and kind come from the license code, not from the stored user. Either one
				// is null when no matching license exists.
				user.setType(product != null ? product.getType() : null);
				user.setKind(license != null ? license.getType() : null);

				userForm.setUser(user);
			}
		} else {
			UserDto user = new UserDto();
			user.setType(Config.getDefaultNewAccountLicense());
			user.setKind(Config.getDefaultNewUserLicenseType());
			userForm.setUser(user);
		}
		return userForm;
	}

	@Override
	protected ModelAndView showForm(final HttpServletRequest request,
			final HttpServletResponse response,
			final BindException bindErrors) throws Exception {
		// When denyIfRobot reports true, returning null renders no view for this request.
		if (ControllerUtils.denyIfRobot(request, response, false)) {
			return null;
		}

		final UserForm userForm = (UserForm)bindErrors.getTarget();
		final UserDto executor = ControllerUtils.getCurrentUser(request);

		// Editing an account other than one's own needs account administration rights. Editing
		// one's own account does not.
		if (userForm.getUser().getId() != null) {
			if (!userForm.getUser().getId().equals(executor.getId()) && !isAccountAdmin(executor)) {
				final ActionMessages errors = new ActionMessages();
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.account.modification", executor));
				request.setAttribute(Globals.ERROR_KEY, errors);

				return new ModelAndView(getPermissionDeniedView(), new HashMap());
			}
		} else if ("sysadmin".equals(Config.getRegistration())
			    && !isAccountAdmin(executor)) {
			// sysadmin mode, only sysadmin can create new users
			final ActionMessages errors = new ActionMessages();
			errors.add(ActionMessages.GLOBAL_MESSAGE,
					new ActionMessage("errors.only.sysadmin.registration"));
			request.setAttribute(Globals.ERROR_KEY, errors);

			return new ModelAndView(getPermissionDeniedView(), new HashMap());
		}

		// Permission checks passed, so the superclass renders the form view together with
		// referenceData.
		return super.showForm(request, response, bindErrors);
	}

	/* (non-Javadoc)
	 * @see org.springframework.web.servlet.mvc.AbstractFormController#referenceData(javax.servlet.http.HttpServletRequest, java.lang.Object, org.springframework.validation.Errors)
	 */
	@Override
	protected Map referenceData(HttpServletRequest request, Object command, Errors errors)
			throws Exception {
		logger.debug("Populating reference data...");

		UserForm userForm = (UserForm)command;
		// The referrer is captured only when the form has none yet, so a redisplay of the same
		// command after validation errors keeps the first one.
		if (StringUtils.isBlank(userForm.getReferrerURL())) {

			final String referrer = request.getHeader("Referer");	// transition url of the referrer
			logger.debug("Referrer <" + referrer + ">");

			userForm.setReferrerURL(referrer);
		}

		boolean isAccountEditing = userForm.getUser().getId() != null;
		boolean isEmailRegistry = "email".equals(Config
				.getRegistration());
		boolean isAccountAdministrator = isAccountAdmin(ControllerUtils
				.getCurrentUser(request));

		// Email registration applies only to a new account that a non-administrator creates. For
		// example, an administrator creating a user always gets the password fields.
		if (isAccountEditing || isAccountAdministrator) {
			isEmailRegistry = false; // force password for administrators
		}

		// in case we are at new user dialog we need to set these country fields
		// according to geo ip lookup
		if (!isAccountEditing && StringUtils.isBlank(userForm.getUser().getCountry())) {
			// Only new accounts without a country are pre-filled from the request's geo location.
			userManager.updateUserWithGeoLocation(userForm.getUser(), request, true);
		}

		Locale locale = localeController.resolveLocale(request);
		// For new accounts, this replaces the date format pattern that onBindOnNewForm set, which
		// happens whenever a locale is resolved. The language is filled only when empty.
		if (!isAccountEditing && locale != null) {
			userForm.getUser().setDateFormatPattern(FastDateFormat.getDateInstance(FastDateFormat.MEDIUM, locale).getPattern());
			// if user language is not set fill with current
			userForm.getUser().setLanguage(StringUtils.defaultIfEmpty(userForm.getUser().getLanguage(), locale.getLanguage()));
		} else if (StringUtils.isBlank(userForm.getUser().getLanguage()) && locale != null) {
			userForm.getUser().setLanguage(locale.getLanguage());
		}

		Map<String, Object> referenceData = new HashMap<>();

		referenceData.put("availableDateFormats",
				getAvailableDateFormats(locale));
		referenceData.put("availableKinds", getUserLicenseTypes());
		referenceData.put("isEmailRegistry", isEmailRegistry
				&& !isAccountAdministrator && !isAccountEditing);
		referenceData.put("isAccountAdministrator", isAccountAdministrator);
		// Only roles of the account group are offered.
		referenceData.put("availableRoles",
				Acl.getGroupRoles(GroupDto.ACCOUNT_GROUP));
		referenceData.put("dialogTitleKey", isAccountEditing ? "account.edit.accout.title" : "account.new.account.title");
		referenceData.put("isAccountEditing", isAccountEditing);

		referenceData.put("timeZoneOptions", timeZoneOptions.getValues(locale));
		referenceData.put("countryOptions", CountryOptions.getCountries(locale).entrySet());
		referenceData.put("languageOptions", localeController.getAvailableLanguages(locale).entrySet());

		return referenceData;
	}

	/** All available date formats */
	public static final String[] ALL_DATE_FORMATS = new String[] {
		"MMM dd yyyy", "MMM dd, yy", "MMM dd, yyyy",	// May 21 2008
		"dd/MM/yy", "dd/MM/yyyy",						// 21/05/08
		"dd MMM yyyy",									// 21 May 2008
		"yyyy/MM/dd",									// 2008/05/21
		"EEEE, MMMM d, yyyy",							// Wednesday, May 21, 2008
		"dd. MMM. yyyy", "dd. MMM. yy",					// 21. May. 08
		"dd.MM.yyyy", "dd.MM.yy", 						// 21.05.08
		"MMMM d, yyyy",									// March 3, 2009
		"dd. MMMM yyyy",								// 21. March 2009
		"EEE, MMM d, yy",								// Thu, Mar 5, 09
		"EEE d/MM yy",									// Thu 5/03 09
		"EEE MMMM d, yyyy",								// Thu March 5, 2009
		"MM-dd",										// 09-04
		"yy-MM-dd", "yyyy-MM-dd",						// 2009-03-24
		"yyyy.MM.dd",									// 2009.03.24
		"dd-MMM-yyyy", "dd-MMM-yy",						// 24-Mar-2009
		"MMM dd"
	};

	/** @return the available date formats, each paired with a sample date rendered in the given locale */
	public static List<PropertyValue> getAvailableDateFormats(Locale locale,
			String... additionalFormats) {
		// Each entry pairs a sample date rendered with a pattern (the name) with the pattern
		// itself (the value). For example, "dd.MM.yyyy" gives the name "31.12.1999".
		List<PropertyValue> list = new ArrayList<>(ALL_DATE_FORMATS.length);
		// The time-of-day fields keep the current time, which none of the patterns display.
		final Calendar dateExample = Calendar.getInstance();
		// Day 31 and month 12 cannot be mistaken for each other in the samples.
		dateExample.set(Calendar.YEAR, 1999);
		dateExample.set(Calendar.MONTH, Calendar.DECEMBER);
		dateExample.set(Calendar.DAY_OF_MONTH, 31);

		List<String> formats = new ArrayList(Arrays.asList(ALL_DATE_FORMATS));
		// Extra formats are appended after the built-in ones, and duplicates are not removed.
		if (additionalFormats != null)
			formats.addAll(Arrays.asList(additionalFormats));
		for (final String format : formats) {
			// A null locale falls back to Locale.US.
			list.add(new PropertyValue(FastDateFormat.getInstance(format,
					locale != null ? locale : Locale.US).format(dateExample
					.getTime()), format));
		}

		return list;
	}

	/**
	 * @return available user license types
	 */
	protected List<PropertyValue> getUserLicenseTypes() {
		// A LinkedHashSet keeps the enum declaration order for the option list.
		final Set<UserLicenseType> availTypes = new LinkedHashSet<UserLicenseType>(Arrays.asList(UserLicenseType.values()));
		final Set<UserLicenseType> usedTypes = new HashSet<UserLicenseType>(UserLicenseType.values().length);

		for (final ProductLicense product : licenseCode.getProductLicenses()) {
			usedTypes.addAll(product.getUserLicenseTypes());
		}

		// Keeps only the types that at least one product license uses. With no product licenses,
		// the list below holds only the "--" entry.
		availTypes.retainAll(usedTypes);

		final List<PropertyValue> list = new ArrayList<PropertyValue>(availTypes.size()+1);
		// The first entry, with an empty value, stands for no selection.
		list.add(new PropertyValue("--", ""));
		for (final UserLicenseType value : availTypes) {
			// The label comes from toString(), and the submitted value is the enum constant name.
			list.add(new PropertyValue(value.toString(), value.name()));
		}

		return list;
	}


	public void setTimeZoneOptions(TimeZoneOptions timeZoneOptions) {
		this.timeZoneOptions = timeZoneOptions;
	}

	/* (non-Javadoc)
	 * @see org.springframework.web.servlet.mvc.BaseCommandController#initBinder(javax.servlet.http.HttpServletRequest, org.springframework.web.bind.ServletRequestDataBinder)
	 */
	@Override
	protected void initBinder(HttpServletRequest request,
			ServletRequestDataBinder binder) throws Exception {
		super.initBinder(request, binder);

		// Trims every bound String. Passing false keeps an empty input as "" instead of turning it
		// into null.
		binder.registerCustomEditor(String.class, new StringTrimmerEditor(false));
	}

	@Override
	protected void onBind(HttpServletRequest request, Object command) throws Exception {
		final UserForm userForm = (UserForm)command;
		final UserDto currentUser = ControllerUtils.getCurrentUser(request);
		// onBind runs after request parameters are bound, so this value replaces anything binding
		// may have set. It is recomputed from the session user on every submit.
		userForm.setAccountAdmin(isAccountAdmin(currentUser));
	}

	@Override
	protected void onBindOnNewForm(HttpServletRequest request,
			Object command) throws Exception {
		final UserForm userForm = (UserForm)command;
		final UserDto user = userForm.getUser();

		List<RoleDto> roles = null;
		// New users start with the default new-account roles and the configured date format.
		if (user.getId() == null) {
			// new user
			roles = Acl.getDefaultNewAccountRoles();

			user.setDateFormatPattern(Config.getDateFormat());
		} else {
			// Existing users start with their current account-group roles, and the form's password
			// state is reset.
			roles = Acl.getUserGroupRoles(user, GroupDto.ACCOUNT_GROUP);
			userForm.resetPassword();
		}

		// The form holds role ids, not role objects.
		userForm.setRole(PersistenceUtils.grabIds(roles));
	}

	@Override
	protected ModelAndView onSubmit(final HttpServletRequest request,
			final HttpServletResponse response, final Object command, final BindException errors) throws Exception {

		final UserDto executor = ControllerUtils.getCurrentUser(request);

		final UserForm userForm = (UserForm)command;
		final UserDto user = userForm.getUser();

		if (!userForm.isPasswordChanged()) {
			// If setting password wasn't enabled, we must force the password to blank.
			user.setPassword("");
		}

		final boolean isNewAccount = user.getId() == null;
		// Example: a visitor submitting a new account while registration is "email" gets true; an
		// administrator creating the same account gets false.
		final boolean emailRegistryNewAccount = isNewAccount
				&& !userForm.isAccountAdmin()
				&& "email".equals(Config.getRegistration());

		// set new user status for verification
		if (emailRegistryNewAccount) {
			user.setStatus("inactivation");
		}

		// This referrer is read from the session attribute "referrer.url", not from the form's
		// referrerURL field, which is used only for redirects.
		String referrerUrl = (String) request.getSession()
				.getAttribute("referrer.url");
		user.setReferrerUrl(referrerUrl);

		final ActionData actionData = new ActionData(request);

		final ModelAndView modelAndView = new ModelAndView();
		try {
			if (isNewAccount) {
				// no user ID
				logger.info("Creating user... " + user.getName());

				// create user
				userManager.create(executor, user, userForm.getRole(), actionData);
			} else {
				logger.info("Updating user...");
				// On update, a missing role selection is passed as an empty list. On create, the
				// form's value is passed as is.
				userManager.update(executor, user, userForm.getRole() != null ? userForm.getRole() : Collections.EMPTY_LIST, actionData);
				//update executor fields
				Integer executorId = (executor == null) ? null : executor.getId();
				// When users edit their own account, the saved state is reloaded and copied into
				// the executor object, so the current user reflects the change. Copy failures are
				// ignored.
				if (executorId != null && executorId.equals(userForm.getUser().getId())) {
					final UserDto userInDb = userDao.findById(executorId);
					try {
						BeanUtils.copyProperties(executor, userInDb);
					} catch (final Exception ignore) {}
				}
			}

			if (emailRegistryNewAccount) {
				// The "text" and "targetURL" model entries travel with this redirect view. The
				// message text uses the new user's email address.
				modelAndView.setViewName("redirect:"+registrationSuccessView);
				modelAndView.addObject("text", messageSource.getMessage("user.email.verification.message", new Object[] {
						userForm.getUser().getEmail() }, null, request.getLocale()));

				// URL where submitting the form originates
				String url = request.getContextPath() + StringUtils.defaultIfEmpty(InterceptedUrl.getInterceptedPageUrl(request), "/");
				modelAndView.addObject("targetURL", url);
				logger.info("onSubmit (registry) view: " + modelAndView.getViewName());
			} else {
				String viewName = null;
				// Redirects back to the referrer only for edits or for creation by an
				// administrator, and only when the URL is local. For example, a self-registered
				// new user always lands on the success view.
				if (StringUtils.isNotBlank(userForm.getReferrerURL()) && (!isNewAccount || userForm.isAccountAdmin())
						&& isLocalUrl(request, userForm.getReferrerURL())) {
					viewName = "redirect:" + userForm.getReferrerURL();
				} else {
					viewName = userForm.isAccountAdmin() ? getAdminSuccessView()
							: getSuccessView();
				}
				logger.info("onSubmit view: " + viewName);
				modelAndView.setViewName(viewName);

				Integer executorId = (executor == null) ? null : executor.getId();
				if ((isNewAccount && !userForm.isAccountAdmin()) || (executorId != null && executorId.equals(user.getId()))) {
					// Set current user if:
					// - A new user registered and not set by admin.
					// - An existing user modified its own account. In this case, we set the current user because his/her info needs to update.
					ControllerUtils.setCurrentUser(request, user);
				}
			}
		} catch (Throwable ex) {
			// Every failure path ends at the plain success view. Vetoed changes and illegal
			// arguments show their message, and any other throwable is wrapped and rethrown.
			modelAndView.setViewName(getSuccessView());

			if (ex instanceof ChangeVetoedException ||
				ex instanceof IllegalArgumentException) {
				// give a known error message....
				GlobalMessages.getInstance(request).error(ex.getMessage());
			} else {
				// Wrapping in PersistenceException means the method still declares only Exception,
				// even for Errors and other Throwables.
				final PersistenceException e = new PersistenceException(ex);
				throw e;
			}
		}

		return modelAndView;
	}

	@Override
	protected ModelAndView onCancel(HttpServletRequest request,
			HttpServletResponse response, Object command) throws Exception {
		final UserDto currentUser = ControllerUtils.getCurrentUser(request);
		final boolean isAccountAdministrator = isAccountAdmin(currentUser);

		final UserForm userForm = (UserForm)command;
		String viewName = null;
		// A local referrer wins for every user. The view fallback is chosen only when there is
		// none.
		if (StringUtils.isNotBlank(userForm.getReferrerURL()) && isLocalUrl(request, userForm.getReferrerURL())) {
			viewName = "redirect:" + userForm.getReferrerURL();
		} else {
			viewName = isAccountAdministrator ? getAdminSuccessView() : adminCancelView;
		}

		logger.info("onCancel View: " + viewName);
		final ModelAndView mv = new ModelAndView(viewName);
		return mv;
	}

	/**
	 * @return whether the given user may administrate accounts
	 */
	protected boolean isAccountAdmin(UserDto user) {
		// Delegates to UserManager. Both the permission checks and the admin flag on the form rely
		// on this answer.
		return userManager.canAdministrateAccounts(user);
	}

	/**
	 * @return whether the given url is relative or points to the host serving this request
	 */
	private static boolean isLocalUrl(HttpServletRequest request, String url) {
		try {
			// The callers have already checked that the URL is not blank, so trim cannot see null.
			URI uri = new URI(url.trim());
			// A URL with neither scheme nor authority, such as "/project/5", counts as local.
			// "//other.host/x" has an authority, so it goes on to the checks below and fails on
			// its null scheme.
			if (uri.getScheme() == null && uri.getRawAuthority() == null) {
				return true;
			}
			String scheme = uri.getScheme();
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null
					&& uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			// Unparseable URLs are treated as not local, so the callers fall back to a configured
			// view.
			return false;
		}
	}
}
