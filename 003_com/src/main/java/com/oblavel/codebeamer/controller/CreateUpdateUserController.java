/*
 * Spring form controller that shows and processes the page for creating a user account or editing
 * an existing one. formBackingObject supplies either a clone of the stored user or a new user with
 * the configured license defaults. showForm turns away robots, unknown ids and users without the
 * right to edit or register, while referenceData and onBindOnNewForm fill in choice lists,
 * location defaults and preselected roles. On submit, onBind first records whether the current
 * user may administer accounts; onSubmit then creates or updates through the user manager and
 * picks the email registration page, a redirect to a local referrer or a configured success view.
 * Cancel follows the same referrer rule.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.form.UserForm;
import com.oblavel.codebeamer.controller.support.CountryOptions;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.TimeZoneOptions;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.GroupUserRoleDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.GeoLocationDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.search.GeoLocation;
import com.oblavel.codebeamer.security.acl.Acl;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

public class CreateUpdateUserController extends CancellableFormController {

	/**
	 * log4j category
	 */
	private static Logger logger = Logger.getLogger(CreateUpdateUserController.class);


	/**
	 * Looks up stored users by id, both to load the user being edited and to reload the executor
	 * after a self-edit.
	 */
	private UserDao userDao = null;
	/**
	 * Performs create and update, and through canAdministrateAccounts decides who counts as an
	 * account administrator.
	 */
	private UserManager userManager = null;
	/**
	 * Maps the client IP address to a location that pre-fills country, city, zip and state on new
	 * accounts.
	 */
	private GeoLocation geoLocation;
	private TimeZoneOptions timeZoneOptions;
	private CountryOptions countryOptions;

	/**
	 * Supplies the product and user license of a user, and the product licenses whose user license
	 * types feed the kind list.
	 */
	private LicenseCode licenseCode;
	/**
	 * Receives the message of a vetoed change so it can be shown with the success view.
	 */
	private GlobalMessages globalMessages;
	/**
	 * Used after an administrator submits, and on cancel by an administrator when there is no
	 * local referrer.
	 */
	private String adminSuccessView;
	/**
	 * Shown on cancel to users who cannot administer accounts, when there is no local referrer.
	 */
	private String adminCancelView;
	/**
	 * Shown after a new account registers by email, together with the text about the activation
	 * mail.
	 */
	private String registrationSuccessView;
	/**
	 * Returned for robots, unknown user ids and users not allowed to edit the account or to
	 * register one.
	 */
	private String permissionDeniedView;


	/**
	 * Sets the view for successful account administration.
	 *
	 * @param adminView
	 * 		The adminSuccessView to set.
	 */
	public void setAdminSuccessView(String adminView) {
		this.adminSuccessView = adminView;
	}


	/**
	 * Returns the view for successful account administration.
	 *
	 * @return Returns the adminSuccessView.
	 */
	public String getAdminSuccessView() {
		return adminSuccessView;
	}


	/**
	 * Sets the view for cancelled account administration.
	 *
	 * @param adminCancelView
	 * 		The adminCancelView to set.
	 */
	public void setAdminCancelView(String adminCancelView) {
		this.adminCancelView = adminCancelView;
	}

	/**
	 * Returns the view for account administration permission denied.
	 *
	 * @return the view name
	 */
	public String getPermissionDeniedView() {
		return permissionDeniedView;
	}


	/**
	 * Sets the view for account administration permission denied.
	 *
	 * @param permissionDeniedView
	 * 		The permissionDeniedView to set.
	 */
	public void setPermissionDeniedView(String permissionDeniedView) {
		this.permissionDeniedView = permissionDeniedView;
	}

	/**
	 * Returns the view for registration.
	 *
	 * @return the view name
	 */
	public String getRegistrationSuccessView() {
		return registrationSuccessView;
	}


	/**
	 * Sets the view for registration.
	 *
	 * @param registrationView
	 * 		The registrationSuccessView to set.
	 */
	public void setRegistrationSuccessView(String registrationView) {
		this.registrationSuccessView = registrationView;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}


	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}


	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}


	public void setGeoLocation(GeoLocation geoLocation) {
		this.geoLocation = geoLocation;
	}

	public void setGroupUserRoleDao(GroupUserRoleDao groupUserRoleDao) {
	}


	public void setGlobalMessages(GlobalMessages globalMessages) {
		this.globalMessages = globalMessages;
	}


	/**
	 * Returns a form_backing bean that is used as base for binding the posted form data.
	 */
	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		UserForm userForm = new UserForm();

		// The id may come as user_id or as the bound field name user.id; the first wins unless it
		// is missing or empty.
		String user_id = StringUtils.defaultIfEmpty(request.getParameter("user_id"), request.getParameter("user.id"));
		// toInt yields 0 for a missing or non-numeric value, so for example user_id=abc falls into
		// the new-account branch below.
		Integer userId = NumberUtils.toInt(StringUtils.trimToNull(user_id));

		if (userId > 0) {
			// edit user
			UserDto user = userDao.findById(userId);
			// An unknown id leaves the form without a user, and showForm then answers with the
			// permission denied view.
			if (user != null) {
				// Works on a clone so that form binding changes this copy and not the object
				// returned by the DAO; type and kind are then set from the licenses the user
				// currently holds, or null when there is none.
				user = (UserDto)user.clone();
				ProductLicense product = licenseCode.getProductLicense(user);
				UserLicense license = licenseCode.getUserLicense(user);
				user.setType(product != null ? product.getType() : null);
				user.setKind(license != null ? license.getType() : null);
				userForm.setUser(user);
			}
		} else {
			// A new account starts with the configured default product license and the default
			// user license type.
			UserDto user = new UserDto();
			user.setType(Config.getDefaultNewAccountLicense());
			user.setKind(Config.getDefaultNewUserLicenseType());
			userForm.setUser(user);
		}

		return userForm;
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.web.servlet.mvc.SimpleFormController#showForm(javax.servlet.http.HttpServletRequest,
	 * org.springframework.validation.Errors)
	 */
	@Override
	protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException bindErrors) throws Exception {
		UserAgent userAgent = new UserAgent(request);
		// Checked first, so robots get the denied view whatever the registration mode is.
		if (userAgent.isRobot()) {
			logger.warn("Robot <" + userAgent.getName() + "> cannot create accounts");
			return new ModelAndView(getPermissionDeniedView(), new HashMap());  // do not allow robot to create accounts
		}

		UserForm userForm = (UserForm)bindErrors.getTarget();

		// A null user here means formBackingObject found no stored user for a positive id.
		if (userForm.getUser() == null) {
			return new ModelAndView(getPermissionDeniedView(), new HashMap());
		}

		UserDto executor = ControllerUtils.getCurrentUser(request);
		// When editing, only the user themselves or an account administrator may go on; anyone
		// else gets an error naming the executor, stored under the Struts error key for the denied
		// view.
		if (userForm.getUser().getId() != null) {
			if (!userForm.getUser().equals(executor) && !isAccountAdmin(executor)) {
				ActionMessages errors = new ActionMessages();
				errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.account.modification", executor));
				request.setAttribute(Globals.ERROR_KEY, errors);
                return new ModelAndView(getPermissionDeniedView(), new HashMap());
			}
		} else if ("sysadmin".equals(Config.getRegistration()) && !isAccountAdmin(executor)) {
            // A new account while registration is set to sysadmin: only an account administrator
            // may open the form.
            ActionMessages errors = new ActionMessages();
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("errors.only.sysadmin.registration"));
            request.setAttribute(Globals.ERROR_KEY, errors);
            return new ModelAndView(getPermissionDeniedView(), new HashMap());
		}

		return super.showForm(request, response, bindErrors);
	}


	@Override
	@SuppressWarnings("unchecked")
	protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws Exception {
		logger.debug("Populating reference data...");

		UserForm userForm = (UserForm)command;
		// The Referer header is taken only while the form has no referrer yet, so a value carried
		// back in a redisplayed form is kept.
		if (StringUtils.isBlank(userForm.getReferrerURL())) {
            String referrer = request.getHeader("Referer");
            logger.debug("Referrer <" + referrer + ">");
            userForm.setReferrerURL(referrer);
		}

		// A stored id means editing; email registration applies only to a new account opened by a
		// non-administrator, which is also the combined value put into the model.
		boolean isAccountEditing = (userForm.getUser().getId() != null);
		boolean isEmailRegistry = "email".equals(Config.getRegistration());
		boolean isAccountAdministrator = isAccountAdmin(ControllerUtils.getCurrentUser(request));
        if (isAccountEditing || isAccountAdministrator) {
            isEmailRegistry = false;  // in these cases registry cannot be by email
        }

		// Defaults are filled only for new accounts whose country is still blank, so values
		// already entered survive a redisplay; the lookup is used only when it has a country, and
		// the region only when it consists of letters.
		if (!isAccountEditing && StringUtils.isBlank(userForm.getUser().getCountry())) {
			// initializes default location fields according to client's IP
			GeoLocationDto location = geoLocation.findByIpAddress(request.getRemoteAddr());
			if (location != null && StringUtils.isNotBlank(location.getCountry())) {
				userForm.getUser().setCountry(location.getCountry());
				userForm.getUser().setCity(location.getCity());
				userForm.getUser().setZip(location.getZip());
				if (StringUtils.isAlpha(location.getRegion())) {
					userForm.getUser().setState(location.getRegion());
				}
			}
		}

		// The model gives the view the date format and license kind choices, the roles of the
		// account group, a title key matching edit or create, and the flags that switch parts of
		// the page.
		Map<String, Object> referenceData = new HashMap<String, Object>();
		referenceData.put("availableDateFormats", getAvailableDateFormats());
		referenceData.put("availableKinds", getUserLicenseTypes());
		referenceData.put("isEmailRegistry", isEmailRegistry && !isAccountAdministrator && !isAccountEditing);
		referenceData.put("isAccountAdministrator", isAccountAdministrator);
		referenceData.put("availableRoles", Acl.getGroupRoles(GroupDto.ACCOUNT_GROUP));
		referenceData.put("dialogTitleKey", isAccountEditing ? "account.edit.accout.title" : "account.new.account.title");
		referenceData.put("isAccountEditing", isAccountEditing);
		referenceData.put("timeZoneOptions", this.timeZoneOptions.getValues());
		referenceData.put("countryOptions", this.countryOptions.getValues());

		return referenceData;
	}


    /** Available lookup patterns */
    public static final String[] ALL_DATE_FORMATS = new String[] {
            "MMM dd yyyy", "MMM dd yyyy z",
            "MMM dd, yy", "MMM dd, yyyy",
            "dd/MM/yy", "yyyy/MM/dd",
            "EEEE, MMMM d, yyyy",
            "dd. MMM. yyyy", "dd. MMM. yy",
            "dd.MM.yyyy", "dd.MM.yy",
            "MMMM d, yyyy", "dd. MMMM yyyy",
            "EEE, MMM d, yy", "EEE d/MM yy", "EEE MMMM d, yyyy",
            "MM-dd", "yy-MM-dd", "yyyy-MM-dd", "yyyy.MM.dd",
            "dd-MMM-yyyy", "dd-MMM-yy",
            "MMM dd"
    };


	/**
	 * Each choice pairs a sample rendering, used as the label, with the pattern as the value. The
	 * sample date is 31 December 1999 (Calendar months count from 0, so 11 is December):
	 * dd.MM.yyyy shows 31.12.1999 and yyyy-MM-dd shows 1999-12-31. Month and day names follow the
	 * default locale.
	 */
	@SuppressWarnings("unchecked")
	protected List<PropertyValue> getAvailableDateFormats() {
		List<PropertyValue> list = new ArrayList<PropertyValue>(ALL_DATE_FORMATS.length);

		Calendar dateExample = Calendar.getInstance();
		dateExample.set(Calendar.YEAR, 1999);
		dateExample.set(Calendar.MONTH, 11);
		dateExample.set(Calendar.DAY_OF_MONTH, 31);

		for (int i=0; i < ALL_DATE_FORMATS.length; i++) {
			String df = ALL_DATE_FORMATS[i];
			SimpleDateFormat sdf = new SimpleDateFormat(df);
			list.add(new PropertyValue(sdf.format(dateExample.getTime()),df));
		}

		return list;
	}


	/**
	 * Lists only the user license types that at least one product license uses, kept in the enum's
	 * declaration order by the LinkedHashSet. The first entry is the -- placeholder with an empty
	 * value, so with no product licenses the list holds only that entry. Labels come from toString
	 * and values from name.
	 */
	@SuppressWarnings("unchecked")
	protected List<PropertyValue> getUserLicenseTypes() {
		Set<UserLicenseType> availTypes = new LinkedHashSet<UserLicenseType>(Arrays.asList(UserLicenseType.values()));
		Set<UserLicenseType> usedTypes = new HashSet<UserLicenseType>(UserLicenseType.values().length);
		for (ProductLicense product : licenseCode.getProductLicenses()) {
			usedTypes.addAll(product.getUserLicenseTypes());
		}
		availTypes.retainAll(usedTypes);

		List<PropertyValue> list = new ArrayList<PropertyValue>(availTypes.size()+1);
		list.add(new PropertyValue("--",""));

		for (UserLicenseType value : availTypes) {
			list.add(new PropertyValue(value.toString(), value.name()));
		}

		return list;
	}


	public void setCountryOptions(CountryOptions countryOptions) {
		this.countryOptions = countryOptions;
	}


	public void setTimeZoneOptions(TimeZoneOptions timeZoneOptions) {
		this.timeZoneOptions = timeZoneOptions;
	}




	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.web.servlet.mvc.BaseCommandController#initBinder(javax.servlet.http.HttpServletRequest,
	 * org.springframework.web.bind.ServletRequestDataBinder)
	 */
	@Override
	protected void initBinder(HttpServletRequest request, ServletRequestDataBinder binder) throws Exception {
		super.initBinder(request, binder);
		// Trims every bound String; the false flag keeps an all-blank field as an empty string
		// instead of turning it into null.
		binder.registerCustomEditor(String.class, new StringTrimmerEditor(false));
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.web.servlet.mvc.BaseCommandController#onBind(javax.servlet.http.HttpServletRequest, java.lang.Object)
	 */
	@Override
	protected void onBind(HttpServletRequest request, Object command) throws Exception {
		// onBind runs after request parameters are bound, so the admin flag is taken from the
		// current session user and overwrites any posted value.
		UserForm userForm = (UserForm)command;
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		userForm.setAccountAdmin(isAccountAdmin(currentUser));
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.web.servlet.mvc.AbstractFormController#onBindOnNewForm(javax.servlet.http.HttpServletRequest, java.lang.Object)
	 */
	@Override
	protected void onBindOnNewForm(HttpServletRequest request, Object command) throws Exception {
		UserForm userForm = (UserForm)command;

		UserDto user = userForm.getUser();
		// No user means the id was unknown, and showForm answers with the denied view, so there is
		// nothing to preset.
		if (user == null) {
			return;
		}
		// A new account preselects the default new-account roles and the configured date format;
		// an edited account preselects the roles it holds in the account group and has its
		// password reset through the form.
		List<RoleDto> roles = null;
		if (user.getId() == null) {
			// creating user
			roles = Acl.getDefaultNewAccountRoles();
			user.setDateFormatPattern(Config.getDateFormat());
		} else {
			// editing user
			roles = Acl.getUserGroupRoles(user, GroupDto.ACCOUNT_GROUP);
			userForm.resetPassword();
		}
		userForm.setRole(PersistenceUtils.grabIds(roles)); // set the default roles
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.web.servlet.mvc.SimpleFormController#onSubmit(javax.servlet.http.HttpServletRequest, java.lang.Object)
	 */
	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		UserDto executor = ControllerUtils.getCurrentUser(request);
		UserForm userForm = (UserForm)command;
		UserDto user = userForm.getUser();
		// Unless the form marks the password as changed, an empty string replaces it before it
		// reaches create or update.
		if (!userForm.isPasswordChanged()) {
			user.setPassword(""); // password not changed before the submit
		}

        boolean isNewAccount = (user.getId() == null);
        // An email registration needs a new account, a non-administrator submitting it, and the
        // registration mode set to email; only this case ends on the registration success view.
        boolean emailRegistryNewAccount = isNewAccount && !userForm.isAccountAdmin() && "email".equals(Config.getRegistration());
		if (emailRegistryNewAccount) {  // registration by email
			user.setStatus("inactivation");  // account stays inactive until it is activated
		}

        // The referrer stored on the account comes from the session attribute referrer.url, not
        // from the form's referrer URL used for navigation.
        String referrerUrl = (String)request.getSession().getAttribute("referrer.url");
        user.setReferrerUrl(referrerUrl);

		ActionData actionData = new ActionData(request);

		ModelAndView modelAndView = new ModelAndView();
		try {
			if (isNewAccount) {
                logger.info("Creating user... " + user.getName());
				userManager.create(executor, user, userForm.getRole(), actionData);
			} else {
                logger.info("Updating user...");
				userManager.update(executor, user, userForm.getRole(), actionData);
				// When users edit themselves, the stored record is read back and its properties
				// are copied onto the executor object, so the session user bean shows the saved
				// values; any exception from the copy is swallowed and the submit still succeeds.
				if (executor != null && executor.getId() != null && executor.getId().equals(userForm.getUser().getId())) {
					// copy into session user bean
					UserDto userInDb = userDao.findById(executor.getId());
					try {
						BeanUtils.copyProperties(executor, userInDb);
					} catch (Exception ex) {
						// ignore
					}
				}
			}

			if (emailRegistryNewAccount) {  // registration by email
				modelAndView.setViewName(registrationSuccessView);
				// The address is HTML-escaped because it is placed inside markup in the message
				// text.
				modelAndView.addObject("text", "An email was sent to <b>" + StringEscapeUtils.escapeHtml(userForm.getUser().getEmail()) +
						"</b>. Please refresh your mailbox and click the link in the email to complete your registration.");
				logger.info("onSubmit (registry) view: " + modelAndView.getViewName());
			}
			else {
				// For example, an administrator who came from a local user list is redirected back
				// to it. A self-registering new account never follows the referrer and gets the
				// plain success view. A referrer on another host is ignored in favour of the admin
				// or plain success view.
				String viewName;
				// back to the referrer, unless a new account registered itself
				if (StringUtils.isNotBlank(userForm.getReferrerURL()) && !(isNewAccount && !userForm.isAccountAdmin())
						&& isLocalUrl(request, userForm.getReferrerURL())) {
				    viewName = "redirect:" + userForm.getReferrerURL();
				}
				else {
					viewName = userForm.isAccountAdmin() ? getAdminSuccessView() : getSuccessView();
				}
				logger.info("onSubmit view: " + viewName);
	            modelAndView.setViewName(viewName);
                // The session user is replaced by the submitted user after a self-registration or
                // a self-edit, so the session then holds the account just saved.
                if ((isNewAccount && !userForm.isAccountAdmin()) || (executor != null && executor.equals(user))) {
                    ControllerUtils.setCurrentUser(request, user);
                }
			}
		} catch (Throwable ex) {
			// A vetoed change does not fail the request: the plain success view is shown and the
			// veto message is passed to globalMessages with the value 2. Any other throwable,
			// Errors included, is wrapped in PersistenceException and rethrown.
			modelAndView.setViewName(getSuccessView());
			if (ex instanceof ChangeVetoedException) {
				globalMessages.addMessage(2, ex.getMessage());
			} else {
				throw new PersistenceException(ex);
			}
		}

		return modelAndView;
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see org.springframework.web.servlet.mvc.CancellableFormController#onCancel(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object)
	 */
	@Override
	protected ModelAndView onCancel(HttpServletRequest request, HttpServletResponse response, Object command) throws Exception {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		boolean isAccountAdministrator = isAccountAdmin(currentUser);
		UserForm userForm = (UserForm)command;

		String viewName = null;
		// Cancel follows any local referrer, even for new accounts; otherwise administrators go to
		// the admin success view and everyone else to the cancel view.
		if (StringUtils.isNotBlank(userForm.getReferrerURL()) && isLocalUrl(request, userForm.getReferrerURL())) {
			viewName = "redirect:" + userForm.getReferrerURL();
		}
		else {
			viewName = isAccountAdministrator ? getAdminSuccessView() : adminCancelView;
		}
		logger.info("onCancel View: " + viewName);
		ModelAndView mv = new ModelAndView(viewName);

		return mv;
	}

	protected boolean isAccountAdmin(UserDto user) {
		return this.userManager.canAdministrateAccounts(user);
	}

	/**
	 * Returns true if the URL is relative or points to the host serving this request.
	 */
	private static boolean isLocalUrl(HttpServletRequest request, String url) {
		try {
			URI uri = new URI(url.trim());
			if (uri.getScheme() == null) {
				return uri.getRawAuthority() == null;
			}
			String scheme = uri.getScheme();
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException ex) {
			return false;
		}
	}

}
