/*
 * Runs a Spring form for creating and editing user accounts, covering self-registration, edits by
 * administrators and restricted edits of one's own profile. On each request formBackingObject
 * loads a copy of the user, or a blank one, and onBindOnNewForm pre-fills groups, licenses, date
 * format and expiry date. Then showForm checks access and referenceData builds the flags and
 * option lists for the view, while onSubmit creates or updates the user through UserManager and
 * picks the next view. All permission decisions go through isAccountAdmin, isAccountAdminOwn and
 * isModifyTimeZoneAndDateFormat. The hasSubmissionGuid field is written in showForm and read back
 * in referenceData, so that value lives on the controller instance between the two calls.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.form.UserForm;
import com.oblavel.codebeamer.controller.saas.SaasManager;
import com.oblavel.codebeamer.controller.support.CountryOptions;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.TimeZoneOptions;
import com.oblavel.codebeamer.controller.support.UserSessionLocaleController;
import com.oblavel.codebeamer.controller.support.admin.UsersAndGroupsSupport;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.security.InterceptedUrl;
import com.oblavel.codebeamer.security.realm.LdapRealm;
import com.oblavel.codebeamer.security.realm.LdapRealmConfigurator;
import com.oblavel.codebeamer.utils.FancyDate;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.context.MessageSource;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * Controller servlet for creating and updating user accounts
 * 
 */
public class CreateUpdateUserController extends CancellableFormController {

	private static Logger logger = Logger.getLogger(CreateUpdateUserController.class);
    
    private UserDao userDao = null;
    private UserManager userManager = null;
    private MessageSource messageSource;
    private UserSessionLocaleController localeController;
    private TimeZoneOptions timeZoneOptions;
    private LdapRealmConfigurator ldapRealmConfigurator;
    
    @Autowired
	private UsersAndGroupsSupport usersAndGroups;
    
    @Autowired
	private SaasManager saasManager;
    
    /**
     * View names set through setters. adminSuccessView is used after saves by account admins and
     * on cancel by account admins; adminCancelView is used only when a non-admin cancels without a
     * referrer.
     */
    private String adminSuccessView;
    private String adminCancelView;
    
    /**
     * Recomputed on every showForm call from the SaaS flag and the presence of a submissionGuid
     * request parameter, including the re-display after a failed submit, then handed to the view
     * by referenceData.
     */
    private boolean hasSubmissionGuid;

	/**
	 * Redirect target after an email-verification registration; onSubmit adds the verification
	 * text and a targetURL to that redirect.
	 */
	private String registrationSuccessView;

	/** is used if the user has no permission to view the related content */
	private String permissionDeniedView;


	public CreateUpdateUserController() {
        super();
    }
    
	public void setAdminSuccessView(String adminSuccessView) {
		this.adminSuccessView = adminSuccessView;
	}
	
	public String getAdminSuccessView() {
		return this.adminSuccessView;
	}
	
	public void setAdminCancelView(String adminCancelView) {
		this.adminCancelView = adminCancelView;
	}

	public String getPermissionDeniedView() {
		return this.permissionDeniedView;
	}

	public void setPermissionDeniedView(String permissionDeniedView) {
		this.permissionDeniedView = permissionDeniedView;
	}

	public String getRegistrationSuccessView() {
		return registrationSuccessView;
	}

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
	 * @param userManager the userManager to set
	 */
	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	/**
	 * @param messageSource the messageSource to set
	 */
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

	/**
	 * @param localeController the localeController to set
	 */
	public void setLocaleController(UserSessionLocaleController localeController) {
		this.localeController = localeController;
	}

	public void setLdapRealmConfigurator(LdapRealmConfigurator ldapRealmConfigurator) {
		this.ldapRealmConfigurator = ldapRealmConfigurator;
	}

	/**
	 * Validation is skipped for encryption requests and for users limited to changing their own
	 * time zone and date format. For the latter, onSubmit rebuilds the saved user from the
	 * executor and keeps only those two fields, so other input is not used. In every other case
	 * the superclass decides.
	 */
	@Override
	protected boolean suppressValidation(HttpServletRequest request, Object command) {
		if (command instanceof UserForm) {
			UserForm form = (UserForm) command;
			if (form.isEncryptionRequest()) {
				return true;
			}
		}
		
        // This branch only writes a log line; the result of the method does not depend on LDAP.
        if (ldapRealmConfigurator != null && ldapRealmConfigurator.getRealm() != null && ldapRealmConfigurator.getRealm().isEnabled()) {
        	logger.info("Supressing validation for LDAP is disabled");
        }
		
        UserDto currentUser = ControllerUtils.getCurrentUser(request);
		if (isModifyTimeZoneAndDateFormatWithodAdminAccess(currentUser)) {
			return true;
		}
        
		return super.suppressValidation(request, command);
	}
	

	/**
	 * True only for users who hold the own time-zone/date-format permission but neither
	 * account-admin permission. For example, a user with just
	 * account_modify_own_timezone_dateformat gets true, while an account admin who also holds it
	 * gets false.
	 */
	private boolean isModifyTimeZoneAndDateFormatWithodAdminAccess(UserDto currentUser) {
		if (!isAccountAdmin(currentUser) && !isAccountAdminOwn(currentUser) 
				&& isModifyTimeZoneAndDateFormat(currentUser)) {
			return true;
		}
		return false;
	}


	/* (non-Javadoc)
     * @see org.springframework.web.servlet.mvc.BaseCommandController#formBackingObject(javax.servlet.http.HttpServletRequest)
     */
    @Override
    protected Object formBackingObject(HttpServletRequest request) throws Exception {

        // create a form
        UserForm userForm = new UserForm();
        
        //get the submitted or default user ID
		String user_id = StringUtils.defaultIfEmpty(request.getParameter("user_id"), request.getParameter("user.id"));
		// NumberUtils.toInt yields 0 for a missing or non-numeric id, so "abc" or an empty value
		// falls into the new-user branch. The "user_id" parameter wins over "user.id" unless it is
		// empty: user_id="" with user.id="42" loads user 42.
		Integer userId = NumberUtils.toInt(StringUtils.trimToNull(user_id));

		//if user ID is given get the user from the database
		if (userId > 0) {
			// When no user has that id, this method sets no user on the form.
			UserDto user = userDao.findById(userId);
			if (user != null) {
				// the form works on a copy of the loaded user
				userForm.setUser((UserDto) user.clone());
			}
		}
		else{
			//create new user and add the form
			userForm.setUser(new UserDto());
		}
		return userForm;
	}

    @Override
	protected ModelAndView showForm(HttpServletRequest request, HttpServletResponse response, BindException bindErrors)
			throws Exception {
    	// Returning null tells Spring the response is already handled and no view is rendered.
    	if (ControllerUtils.denyIfRobot(request, response, false)) {
    		return null; // robots cannot see this page.
    	}

    	hasSubmissionGuid = saasManager.isSaasEnabled() && request.getParameter("submissionGuid") != null;
    	
		UserForm userForm = (UserForm) bindErrors.getTarget();
		UserDto executor = ControllerUtils.getCurrentUser(request);

		GlobalMessages gm = GlobalMessages.getInstance(request);
		// Opening an existing account needs a logged-in executor who is that same user or an
		// account admin. Opening a new-account form is refused only when registration is
		// "sysadmin" and the executor is not an account admin. For example, user 7 without admin
		// rights opening user 9 gets the permission-denied view.
		if (userForm.getUser().getId() != null) {
			if (executor == null || (!userForm.getUser().getId().equals(executor.getId()) && !isAccountAdmin(executor))) {
				gm.error("error.account.modification", executor);
				return new ModelAndView(getPermissionDeniedView(),new HashMap());				
			}
		} else if ("sysadmin".equals(Config.getRegistration()) && !isAccountAdmin(executor)) {
			gm.error("errors.only.sysadmin.registration");
			return new ModelAndView(getPermissionDeniedView(),new HashMap());				
		}

		return super.showForm(request, response, bindErrors);
	}

	/* (non-Javadoc)
     * @see org.springframework.web.servlet.mvc.AbstractFormController#referenceData(javax.servlet.http.HttpServletRequest, java.lang.Object, org.springframework.validation.Errors)
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Map referenceData(HttpServletRequest request, Object command, Errors errors)
    		throws Exception {

    	logger.debug("Populating reference data...");

    	UserForm userForm = (UserForm) command;
		// The Referer header is captured only while the form's referrer is blank, so re-displays
		// keep the page first seen; onSubmit and onCancel later redirect back to it.
		if (StringUtils.isBlank(userForm.getReferrerURL())) {
			String referrer = request.getHeader("Referer");
			logger.debug("Referrer <"+referrer+">");
			userForm.setReferrerURL(referrer);
		}
		
		boolean isAccountEditing = userForm.getUser().getId() != null;
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		UserDto selectedUser = userForm.getUser();
		
		boolean isEmailRegistry = "email".equals(Config.getRegistration());
		boolean isAccountAdministrator = isAccountAdmin(currentUser);
		boolean isModifyTimeZoneAndDateFormat = isModifyTimeZoneAndDateFormat(currentUser);
		boolean isAccountAdministratorOwn = isAccountAdminOwn(currentUser);
		// Counts as own-account editing only with the account_admin_own permission; matching ids
		// alone are not enough.
		boolean isOwnAccountEditing = isAccountEditing && isAccountAdministratorOwn && IdentifiableDto.equals(currentUser, selectedUser);
		
		// Email registration applies only to fresh self-registrations, never to edits or accounts
		// created by an account admin.
		if (isAccountEditing || isAccountAdministrator) {
			isEmailRegistry = false;
		}
        
        boolean isLdapPasswordEditable = false;
        boolean isLdapUser = false;
        // LDAP is only consulted for existing accounts with an enabled realm. Any failure during
        // the lookup is logged, and the user is then treated as not managed by LDAP.
        if (isAccountEditing && ldapRealmConfigurator != null) {
        	LdapRealm ldapRealm = ldapRealmConfigurator.getRealm();
        
        	if (ldapRealm != null && ldapRealm.isEnabled()) {
				
				UserDto ldapUser = null;
				try {
					// check if LDAP/AD is configured properly and we can pull user with its name.
					ldapUser = ldapRealm.findUserByName(selectedUser.getName());
				} catch (Throwable ex) {
					logger.warn("Checking, if " + selectedUser + " is managed by LDAP/Active Directory, failed", ex);
				}
			
				if (ldapUser != null) {
					isLdapUser = true;
				}
				
				// If this user is managed by LDAP
				// and we do not use LDAP password recover feature then Ldap Password 
				// is not editable.
				if (ldapUser != null && !Config.allowLdapPasswordRecover(ldapRealmConfigurator)) {
					isLdapPasswordEditable = true;
				}
			}
        }
        
        // Email can be edited on new accounts and on own-account edits. Otherwise it needs a
        // system administrator and configuration that allows email editing.
        boolean isUserEmailEditable = !isAccountEditing || isOwnAccountEditing ||
        		(Config.isAllowToEditEmail() && userManager.isSystemAdministrator(currentUser));
                
        // Password can be edited on new accounts, or on own-account edits when the LDAP flag above
        // is false.
        boolean isUserPasswordEditable = !isAccountEditing || (isOwnAccountEditing && !isLdapPasswordEditable);
        
		// try to guess the country and timezone from the IP address
		if (!isAccountEditing && StringUtils.isBlank(selectedUser.getCountry())) {
			userManager.updateUserWithGeoLocation(selectedUser, request, true);
		}
        
        Locale locale = localeController.resolveLocale(request);
        // New accounts get the locale's medium date pattern when none is set, and the locale's
        // language when blank. Existing accounts only get the language filled in when blank.
        // Because onBindOnNewForm already sets a pattern from Config, the locale pattern applies
        // only when that value is null.
        if (!isAccountEditing && locale != null) {
        		if (selectedUser.getDateFormatPattern() == null) {
        			selectedUser.setDateFormatPattern(FastDateFormat.getDateInstance(FastDateFormat.MEDIUM, locale).getPattern());
        		}
        		
        		selectedUser.setLanguage(StringUtils.defaultIfEmpty(selectedUser.getLanguage(), locale.getLanguage()));
			} else if (StringUtils.isBlank(selectedUser.getLanguage()) && locale != null) {
			selectedUser.setLanguage(locale.getLanguage());
		}

		Map<String, Object> referenceData = new HashMap<String, Object>();
		referenceData.put("availableDateFormats", getAvailableDateFormats(locale));
		referenceData.put("isEmailRegistry", (isEmailRegistry && !isAccountAdministrator && !isAccountEditing));
		referenceData.put("isAccountAdministrator", isAccountAdministrator);
		// Group order uses the request's own locale, while the other option lists use the locale
		// from localeController.
		referenceData.put("userGroups", usersAndGroups.getLocalizedUserGroupOrder(request.getLocale()));
		referenceData.put("groupMembership", userManager.getGroupMemberships(selectedUser));
		referenceData.put("dialogTitleKey", isAccountEditing ? "account.edit.accout.title" : "account.new.account.title");
		referenceData.put("isAccountEditing", isAccountEditing);
		referenceData.put("timeZoneOptions", timeZoneOptions.getValues(locale));
		referenceData.put("countryOptions", CountryOptions.getCountries(locale).entrySet());
                referenceData.put("industryOptions", getIndustryOptions(locale).entrySet());
		referenceData.put("languageOptions", localeController.getAvailableLanguages(locale).entrySet());
		referenceData.put("userLicenses", userManager.getUserLicenses(selectedUser));
		// True when the license code lists more than one licensed product.
		referenceData.put("multiLicenses", userManager.getLicenseCode().getLicensedProducts().size() > 1);
		referenceData.put("captchaEnabled", Config.isCaptchaEnabled());
		referenceData.put("isModifyTimeZoneAndDateFormat", isModifyTimeZoneAndDateFormat);
		referenceData.put("isAccountAdministratorOwn", isAccountAdministratorOwn);
		referenceData.put("isUserEmailEditable", isUserEmailEditable);
		referenceData.put("isUserPasswordEditable", isUserPasswordEditable);
		referenceData.put("isSaas", saasManager.isSaasEnabled());
		referenceData.put("showPrivacyAgreement", saasManager.isSaasEnabled() || Config.isCodebeamerCom());
		referenceData.put("isCodebeamerCom", Config.isCodebeamerCom());
		referenceData.put("isLdap", isLdapUser);
		// A fresh random UUID is generated on every render of the form.
		referenceData.put("randomValue", UUID.randomUUID().toString());
		referenceData.put("isAccountDeactivated", selectedUser.isDisabled());
		referenceData.put("isAccountInActivation", selectedUser.isInActivation());
		referenceData.put("isAccountReactivationAllowed", Config.isAllowUserReactivation());
		referenceData.put("hasSubmissionGuid", hasSubmissionGuid);
		
		return referenceData;
	}

        /**
         * Labels come from the message keys "user.industry.option.<NAME>" and are sorted with the
         * locale's Collator; each label maps to the enum's key. A null locale falls back to US. If
         * two industries translate to the same label, they share one map entry and the later one
         * replaces the earlier.
         */
        private SortedMap<String, String> getIndustryOptions(Locale locale) {
            if(locale == null) {
                locale = Locale.US;
            }
            
            SortedMap<String,String> result = new TreeMap<String, String>(Collator.getInstance(locale));
            for (Industry industry : Industry.values()) {
                result.put(messageSource.getMessage(String.format("user.industry.option.%s", industry.name()), null, locale), industry.getkey());
            }
            return result;
        }
        
    public boolean isHasSubmissionGuid() {
		return hasSubmissionGuid;
	}

	public void setHasSubmissionGuid(boolean hasSubmissionGuid) {
		this.hasSubmissionGuid = hasSubmissionGuid;
	}

    /**
     * The key is the value submitted for an option, while its label is looked up by the constant's
     * name.
     */
    private enum Industry{
        AEROSPACE("Aerospace"),
        AUTOMOTIVE("Automotive"),
        DEFENCE("Defence"),
        EDUCATION("Education"),
        ELECTRONICS("Electronics"),
        FINANCE("Finance"),
        GOVERNMENT_AGENCY("Government agency"),
        HEALTHCARE("Healthcare"),
        HIGH_TECHNOLOGY("High technology"),
        INSURANCE("Insurance"),
        IT("IT"),
        MACHINERY_CONSTRUCTION("Machinery construction"),
        MANUFACTURING("Manufacturing"),
        MEDICAL("Medical"),
        PHARMA("Pharma"),
        RETAIL("Retail"),
        SOFTWARE_DEVELOPMENT("Software development"), 
        OTHER("Other");
        
        private String key; 
        private Industry(String key) {
            this.key = key;
        }
        
        public String getkey(){
            return key;
        }
    }
	
	/**
	 * All supported date format patterns.
	 * @see SimpleDateFormat
	 */
	public static final String[] ALL_DATE_FORMATS = {
		"MMM dd yyyy",		// 	Oct 03 2008
		"MMM dd, yy",		//	Nov 29, 61
		"MMM dd, yyyy",		//  Nov 01, 2003
		"dd/MM/yy",			//	03/09/24	=> differs from "MM/dd/yy"
		"dd/MM/yyyy",		//	03/09/2024	=> differs from "MM/dd/yyyy"
		"dd MMM yyyy",		//  16 Feb 2012
		"yyyy/MM/dd",		//  1999/11/09
		"EEEE, MMMM d, yyyy", // Wednesday, January 11, 2012
		"dd. MMM. yyyy",	//	03. Jun. 2012
		"dd. MMM. yy",		// 	20. Jun. 20
		"dd.MM.yyyy",		// 	15.03.2018
		"dd.MM.yy",			// 	03.09.24
		"MMMM d, yyyy",		// 	November 29, 2020
		"dd. MMMM yyyy",	//	03. November 2012
		"EEE, MMM d, yy",	// 	Mon, Jan 11, 60
		"EEE d/MM yy",		//	Sat 2/02 19
		"EEE MMMM d, yyyy",	//	Tue January 3, 2012
		"MM-dd",			//	02-28
		"yy-MM-dd",			//	53-12-22
		"yyyy-MM-dd",		// 	1999-11-09
		"yyyy.MM.dd",		//	2022.12.31
		"dd-MMM-yyyy",		//	28-Feb-2017
		"dd-MMM-yy",		//	31-Dec-11
		"MMM dd",			//	Jan 20
		"MMM/dd/yyyy",		//	Aug/11/2011
		"MM/dd/yyyy",		//	11/23/2022
	};
	
	/**
	 * Builds pairs of (sample text, pattern) for a date-format choice list, each sample being 31
	 * December 1999 formatted in the given locale. For example, "dd.MM.yyyy" yields "31.12.1999"
	 * and "yyyy-MM-dd" yields "1999-12-31". Extra formats come after the built-in ones, and the
	 * LinkedHashSet drops repeats while keeping first-seen order.
	 */
	public static List<PropertyValue> getAvailableDateFormats(Locale locale, String... additionalFormats) {
		List<PropertyValue> list = new ArrayList<PropertyValue>(ALL_DATE_FORMATS.length);
	
		// take an example date
		Calendar dateExample = Calendar.getInstance();
		// Only year, month and day are set, and the time of day stays the current one; none of the
		// patterns print time fields.
		dateExample.set(Calendar.YEAR, 1999);
		dateExample.set(Calendar.MONTH, Calendar.DECEMBER);
		dateExample.set(Calendar.DAY_OF_MONTH, 31);
		
		// add to a set to avoid duplicates
		Set<String> formats = new LinkedHashSet<String>(Arrays.asList(ALL_DATE_FORMATS));
		if (additionalFormats != null) {
			formats.addAll(Arrays.asList(additionalFormats));
		}
		
		// A null locale falls back to US, so month and weekday names still print.
		if (locale == null) {
			locale = Locale.US;
		}
		
		for (String format: formats) {
			list.add(new PropertyValue(FastDateFormat.getInstance(format, locale).format(dateExample.getTime()), format));
		}
		
		return list;
	}

	/**
	 * @param timeZoneOptions the timeZoneOptions to set
	 */
	public void setTimeZoneOptions(TimeZoneOptions timeZoneOptions) {
		this.timeZoneOptions = timeZoneOptions;
	}

	/* (non-Javadoc)
	 * @see org.springframework.web.servlet.mvc.BaseCommandController#initBinder(javax.servlet.http.HttpServletRequest, org.springframework.web.bind.ServletRequestDataBinder)
	 */
	@Override
	protected void initBinder(HttpServletRequest request, ServletRequestDataBinder binder) throws Exception {
		super.initBinder(request, binder);
		// Every bound String is trimmed; with false as the argument, an all-blank field binds as
		// an empty string rather than null.
		binder.registerCustomEditor(String.class, new StringTrimmerEditor(false));
	}

	/* (non-Javadoc)
	 * @see org.springframework.web.servlet.mvc.AbstractFormController#onBind(javax.servlet.http.HttpServletRequest, java.lang.Object)
	 */
	@Override
	protected void onBind(HttpServletRequest request, Object command) throws Exception {
		// Runs after binding, so the form's accountAdmin flag always comes from the current user's
		// permissions and overwrites any bound value.
		UserForm userForm = (UserForm) command;
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		userForm.setAccountAdmin(isAccountAdmin(currentUser));
	}
	
	/* (non-Javadoc)
	 * @see org.springframework.web.servlet.mvc.AbstractFormController#onBindOnNewForm(javax.servlet.http.HttpServletRequest, java.lang.Object)
	 */
	@Override
	protected void onBindOnNewForm(HttpServletRequest request, Object command) throws Exception {
        UserForm userForm = (UserForm) command;

        UserDto user = userForm.getUser();

        // New accounts start with the system-wide date format from Config; existing accounts have
        // the form's password reset before display.
        if (user.getId() == null) {
			user.setDateFormatPattern(Config.getDateFormat());
        } else {
        	// password reset when existing user is being edited
        	userForm.resetPassword();
        }
        
        // user groups
        List<UserGroup> userGroups = user.getId() != null ? userManager.getUserGroups(user) : userManager.getDefaultUserGroups();        
        // Pre-selects the ids of the user's groups, or of the default groups for a new account.
        userForm.setGroupId(PersistenceUtils.grabIds(new Collection[]{userGroups}));
        
        // user licences, finds the default ones if no user is being edited
        Map<String, UserLicenseType> userLicenseTypes = user.getId() != null ? userManager.getUserLicenseTypes(user) : userManager.getDefaultUserLicense(true);
        // The form keeps the selected license names plus, for each name, its license type id;
        // onSubmit turns these back into UserLicenseType values.
        if (userLicenseTypes != null && userLicenseTypes.size() > 0) {
	        userForm.setUserLicense(userLicenseTypes.keySet().toArray(new String[userLicenseTypes.size()]));
	        for (Map.Entry<String, UserLicenseType> userLicenseType: userLicenseTypes.entrySet()) {
	        	userForm.setUserLicenseType(userLicenseType.getKey(), userLicenseType.getValue().getId());
	        }
        }
        
        UserDto currentUser = ControllerUtils.getCurrentUser(request);

        // The expiry date is shown in the viewer's own date format, so a current user is required
        // here.
        readExpiryDate(userForm, user, currentUser);

        // Exposed as a request attribute rather than through referenceData.
        request.setAttribute("serviceDeskEnabled", Config.getServiceDeskConfig().isEnabled());
	}

    /* (non-Javadoc)
     * @see org.springframework.web.servlet.mvc.AbstractFormController#onSubmit(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, org.springframework.validation.BindException)
     */
	@Override
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response,
        Object command, BindException errors) throws Exception {

		UserDto executor = ControllerUtils.getCurrentUser(request);
		boolean isAccountAdministrator = isAccountAdmin(executor);

        UserForm userForm = (UserForm) command;
        UserDto user = userForm.getUser();
        if (saasManager.isSaasEnabled()) {
        	user.setRegistrationSource("SAAS");
        }
        
        // clear the password field unless it was changed
        boolean passwordChanged = userForm.isPasswordChanged();
        // Unless the form reports a change, the password is passed on as an empty string.
        if (!passwordChanged) {
            user.setPassword(StringUtils.EMPTY);
        }

        // is it create or update?
		boolean isNewAccount = user.getId() == null || StringUtils.startsWith(
				ControllerUtils.getOriginatingRequestUri(request, false, false, false), "/createUser");
		// Set only for email self-registration; it later selects the verification redirect.
		boolean emailRegistryNewAccount = false;
		// The referrer URL stored in the session is recorded on the user being saved.
		String referrerUrl = (String)request.getSession().getAttribute("referrer.url");
		user.setReferrerUrl(referrerUrl);
        ActionData actionData = new ActionData<UserManager.Option>(request);

        ModelAndView modelAndView = new ModelAndView();

        try {
			// Disabled users keep this empty map. For others, each selected license is added only
			// when UserLicenseType.findById resolves its submitted type id; if none resolve, the
			// map stays empty.
			Map<String, UserLicenseType> userLicenses = Collections.emptyMap();
			// disabled users get no licenses
			if (! user.isDisabled()) {
				String[] selectedLicenses = userForm.getUserLicense();
				if (selectedLicenses != null && selectedLicenses.length > 0) {
					userLicenses = new HashMap<String, UserLicenseType>(selectedLicenses.length);
					Map<String, Integer> userLicenseType = userForm.getUserLicenseType();
					if (userLicenseType != null && userLicenseType.size() > 0) {
						for (String license : selectedLicenses) {
							UserLicenseType userType = UserLicenseType.findById(userLicenseType.get(license));
							if (userType != null) {
								userLicenses.put(license, userType);
							}
						}
					}
				}
			}
			
        	if (isNewAccount) {				
        		// create a new user
        		logger.info("Creating user " + user.getName());

        		// The id is cleared so a request arriving through "/createUser" creates a new
        		// account even when an id was bound.
        		user.setId(null);				
        		// Without system-administrator rights only self-registration is possible. "email"
        		// leaves the account in inactivation, "" activates it at once, and any other
        		// setting throws AccessRightsException. Both allowed paths mark the action to skip
        		// the user-admin permission check in create.
        		if (!userManager.isSystemAdministrator(executor)) {
					String registration = Config.getRegistration();
					
					// if registration is email
					if ("email".equals(registration)) {
						// leave it in inactive state
						user.setStatus("inactivation");
						emailRegistryNewAccount = true;
					} else if ("".equals(registration)) {
						// if registration is direct, the user is activated
						user.setActivated(true);
        			} else {
        				throw new AccessRightsException((executor == null ? "Unknown user" : "User " + executor.getName()) + " has no permission to create accounts");
        			}
					
        			// self-registration skips the user admin permission check
        			actionData.setData(EnumSet.of(UserManager.Option.DontCheckUserAdminPermission));
       			}

				userManager.create(executor, user, userForm.getGroupId(), userLicenses, actionData);
        	} else {				
        		// update an existing user
        		if (executor == null) {
        			// Updates require a logged-in executor; from here on, executor is non-null.
        			throw new AccessRightsException("Unknown user can't update accounts");
        		}
        		
        		logger.info("Updating user " + user);

        		// For restricted users the ids must match. The saved object is then a copy of the
        		// executor with only the submitted date format and time zone, so all other
        		// submitted fields are dropped.
        		if (isModifyTimeZoneAndDateFormatWithodAdminAccess(executor)) {
					String dateFormatPattern = user.getDateFormatPattern();
					String timeZonePattern = user.getTimeZonePattern();
        			if (executor.getId().intValue() != user.getId().intValue()) {
        				throw new AccessRightsException("There isn't permission to modify another user!");
        			}
        			
        			user = new UserDto(executor);

					user.setDateFormatPattern(dateFormatPattern);
					user.setTimeZonePattern(timeZonePattern);
        		}
        		
        		// When editing someone else outside an encryption request, the password is set to
        		// null. The email reverts to the stored value unless email editing is allowed and
        		// the executor is a system administrator.
        		if (!userForm.isEncryptionRequest() && executor.getId().intValue() != user.getId().intValue()) {
        			UserDto originalUser = userDao.findById(user.getId());        			
        			user.setPassword(null);
        			
        			if (!Config.isAllowToEditEmail() || !userManager.isSystemAdministrator(executor)){
        				user.setEmail(originalUser.getEmail());
        			}
        		}
        		
				// A missing group selection is passed as an empty list.
				userManager.update(executor, user, userForm.getGroupId() != null ? userForm.getGroupId() : Collections.EMPTY_LIST,
						userLicenses, actionData);

        		// After a password change, the LDAP realm cache is cleared when one exists.
        		if (passwordChanged && ldapRealmConfigurator != null && ldapRealmConfigurator.getCache() != null) {
        			// clear the password cache as well
        			ldapRealmConfigurator.getCache().clear();
        		}
        		
        		// if anonymous user is disabled, set it to null
        		if (!user.isActivated()) {
        			UserDto anonymousUser = Config.getAnonymousUser();
        			if (anonymousUser != null && anonymousUser.getId().equals(user.getId())) {
            			Config.setAnonymousUser(null);
            			try {
            				Config.save(ControllerUtils.getCurrentUser(request));
            			} catch (ConfigurationException ex) {
            				logger.error("Error occurred when tried to delete disabled anonymus user from config.", ex);
            			}
            		}
        		}

                // Updating the user object while logged in so that it needn't to be reloaded
                Integer executorId = (executor == null ? null : executor.getId());
                // Applies only when the executor edited their own account; the session's executor
                // object receives the freshly loaded database state.
                if (executorId != null && executorId.equals(userForm.getUser().getId())) {
					UserDto userInDb = userDao.findById(executorId);
					try {
						BeanUtils.copyProperties(executor, userInDb);
                    } catch (Exception ex2) {
					}                    
                }
            }

			// Only account admins save the expiry date; others leave it untouched.
			if (user != null && isAccountAdministrator) {
				saveExpiryDate(request, executor, user, userForm.getExpiryDate());
			}

			// if registry is "email" redirect to "please verify your e-mail address" screen
			if (emailRegistryNewAccount) {
				modelAndView.setViewName("redirect:" + registrationSuccessView);
				modelAndView.addObject("text", messageSource.getMessage("user.email.verification.message", new Object[]{userForm.getUser().getEmail()}, null, request.getLocale()));
				// The verification page links back to the intercepted page, or to "/" when there
				// is none.
				String url = request.getContextPath() + StringUtils.defaultIfEmpty(InterceptedUrl.getInterceptedPageUrl(request), "/");
				modelAndView.addObject("targetURL", url);
				logger.info("onSubmit (registry) view: " + modelAndView.getViewName());
			} else {
				String viewName = null; 

				// Use the referrerURL if exists
				String referrerURL = ControllerUtils.safeReferrerURL(userForm.getReferrerURL(), request);
				// The referrer is used for edits and for accounts created by an account admin. A
				// self-registered new account always goes to the success view. For example, an
				// admin creating a user returns to the user list they came from.
				if (StringUtils.isNotBlank(referrerURL) && (!isNewAccount || userForm.isAccountAdmin())) {
					viewName = "redirect:"+referrerURL;
				} else {
					viewName = userForm.isAccountAdmin() ? this.getAdminSuccessView() : this.getSuccessView();
				}

				logger.info("onSubmit view: "+viewName);
				modelAndView.setViewName(viewName);
				
				Integer executorId = (executor == null ? null : executor.getId());
				// Because && binds tighter than ||, this reads as (new self-registration) or (own
				// account edit). The first logs the new user in; the second refreshes the session
				// user.
				if (isNewAccount && !userForm.isAccountAdmin() || (executorId!=null && executorId.equals(user.getId()))) {					
					// self-registered users get logged in, own account edits refresh the session user
					ControllerUtils.setCurrentUser(request, user);
				}
			}
                        
            return modelAndView;

        } catch (Throwable ex) {
        	// Access, veto and argument/state errors put a global message on the request and
        	// re-display the form, which runs the showForm checks again. Any other throwable is
        	// wrapped in CodebeamerRuntimeException.
        	modelAndView.setViewName(this.getSuccessView());

            if (ex instanceof AccessRightsException || ex instanceof ChangeVetoedException 
            		|| ex instanceof IllegalArgumentException || ex instanceof IllegalStateException) {
                GlobalMessages gm = GlobalMessages.getInstance(request);
                gm.error(ex);
                return this.showForm(request, response, errors);
            }

            throw new CodebeamerRuntimeException(ex);
        }
    }

	private void readExpiryDate(UserForm userForm, UserDto user, UserDto currentUser) {
		// An empty string means no expiry date is set; otherwise the date is formatted with the
		// current user's pattern.
		Date userExpiryDate = UserSettingSupport.getExpiryDate(user, null);

		userForm.setExpiryDate(userExpiryDate == null ? "" : currentUser.getDateFormat().format(userExpiryDate));
	}
	
	private void saveExpiryDate(HttpServletRequest request, UserDto executor, UserDto user, String expiryDateStr) {
		// A blank input becomes null before FancyDate parses it with the executor's settings and
		// request locale, and the result is stored unchanged.
		Date expiryDate = FancyDate.getInstance(StringUtils.trimToNull(expiryDateStr), executor, request.getLocale());

		UserSettingSupport.setExpiryDate(user, expiryDate);
	}

	/* (non-Javadoc)
     * @see org.springframework.web.servlet.mvc.CancellableFormController#onCancel(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object)
     **/
	@Override
	protected ModelAndView onCancel(HttpServletRequest request, HttpServletResponse response, Object command)
			throws Exception {
		UserDto currentUser = ControllerUtils.getCurrentUser(request);
		boolean isAccountAdministrator = isAccountAdmin(currentUser);
        UserForm userForm = (UserForm) command;

		String viewName = null; 

		// Use the referrerURL if exists
		String referrerURL = ControllerUtils.safeReferrerURL(userForm.getReferrerURL(), request);
		// Cancel goes to a valid referrer when there is one. Otherwise account admins go to
		// adminSuccessView and everyone else to adminCancelView.
		if (StringUtils.isNotBlank(referrerURL)) {
			viewName = "redirect:"+referrerURL;
		} else {
			viewName = isAccountAdministrator ? this.getAdminSuccessView() : this.adminCancelView;
		}

		logger.info("onCancel View: "+viewName);
		return new ModelAndView(viewName);
	}

    protected boolean isAccountAdmin(UserDto user) {
        // Each permission helper hands the user straight to UserManager, which makes every
        // decision.
        return userManager.canAdministrateAccounts(user);
	}
    
	protected boolean isAccountAdminOwn(UserDto user) {
		return userManager.hasUserPermission(user, UserPermission.account_admin_own);
	}

	protected boolean isModifyTimeZoneAndDateFormat(UserDto user) {
		return userManager.hasUserPermission(user, UserPermission.account_modify_own_timezone_dateformat);
	}


	
}
