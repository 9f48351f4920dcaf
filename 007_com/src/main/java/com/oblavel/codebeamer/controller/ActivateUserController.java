/*
 * Runs the two steps of account activation from an emailed link, checking the activation code,
 * letting the user fill in their profile, and signing them in. The GET handler checks the code and
 * email and renders the form around the found user. The POST handler binds and validates the same
 * form, runs the same checks again, copies the edited fields onto the stored user, and enforces
 * the password policy. It then saves the user, clears the activation parameters and makes the user
 * current. validateRequest is shared by both handlers: on any failed check it adds an error
 * message and the showForm flag to the model and returns null. Every path except a successful
 * activation ends by rendering the form through showForm.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.form.UserForm;
import com.oblavel.codebeamer.controller.support.CountryOptions;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.TimeZoneOptions;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springmodules.validation.valang.ValangValidator;

/**
 * This class responsible for activating user account
 */
@Controller
public class ActivateUserController {
	
	/**
	 * Parses the expiry half of the stored activation parameter: fourteen digits, year to second,
	 * with no separators.
	 */
	public static final SimpleDateFormat EXPIRE_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
	
	public static final String ACTIVATE_USER_PATH = "/activateUser.spr";
	
	/**
	 * Model key for a Boolean flag. It is false for failures in validateRequest and true for
	 * failures after the user passed validation.
	 */
	protected static final String SHOW_FORM = "showForm";
	
	protected static final String TIME_ZONE_OPTIONS = "timeZoneOptions";
	protected static final String COUNTRY_OPTIONS = "countryOptions";
	
	protected static final String AVAILABLE_DATE_FORMATS = "availableDateFormats";
	protected static final String USER_ACTIVATION_FORM = "userActivationForm";

	protected static final String ADMIN_USER_ACTIVATION_JSP = "/admin/userActivation.jsp";

	private static Logger logger = Logger.getLogger(ActivateUserController.class);

	@Autowired
	protected UserDao userDao;
	
	@Autowired
	protected UserManager userManager;
	
	@Autowired
	private ValangValidator valangUserFormValidator;
	
	@Autowired
	private TimeZoneOptions timeZoneOptions;
	
	@InitBinder
	private void initBinder(WebDataBinder binder) {
        binder.setValidator(valangUserFormValidator);
	}
	
	@RequestMapping(value = ActivateUserController.ACTIVATE_USER_PATH, method = RequestMethod.GET)
    public String getUserActivationPage(HttpServletRequest request, Locale locale, Model model, @RequestParam(required = false) String code, // activation code
    		@RequestParam(required = false) String email // user email
    		) {
		UserActivationForm userActivationForm = new UserActivationForm();
		
		// A failed check leaves the user null. The form is still rendered, with showForm=false and
		// an error message already in the model.
		final UserDto user = this.validateRequest(code, email, request, model);
		userActivationForm.setUser(user);
		userActivationForm.setActivationCode(code);
		
		return this.showForm(userActivationForm, model, locale);
	}
	
	/**
	 * Make all checking for activation
	 * @return - the user to be activated
	 */
	private UserDto validateRequest(final String code, final String email, HttpServletRequest request, Model model) {
		// Checks run in a fixed order and stop at the first failure.
		if (StringUtils.isBlank(code)) {
			this.showFormWithError(request, model, false, "Activation code cannot be empty!", "project.newMember.activation.error.nocode");
			return null;
		}

		if (StringUtils.isBlank(email)) {
			this.showFormWithError(request, model, false, "User email cannot be empty!", "project.newMember.activation.error.email");
			return null;
		}

		// The lookup is by email only, since the name argument is null, and only the first match
		// is used.
		final List<UserDto> users = userDao.findByNameOrEmail(null, email);
		if (users == null || users.isEmpty()) {
			this.showFormWithError(request, model, false, "User cannot be found for email: " + email, "project.newMember.activation.error.nouser", email);
			return null;
		}

		// The new UserDto built from the match is what the POST handler later modifies and saves.
		final UserDto user = new UserDto(users.get(0));
		logger.info("User found: " + user);
		// Reads only the activation parameters preference, stored as "code;expiry".
		final Map<Integer, String> userPreferences = userDao.getUserPreferences(user.getId(), Collections.singletonList(UserSetting.ACTIVATION_PARAMS.getId()));
		if (userPreferences == null || userPreferences.isEmpty()) {
			this.showFormWithError(request, model, false, "User references is empty!", "project.newMember.activation.error.invalid");
			return null;
		}

		final String userActivationParams = userPreferences.get(UserSetting.ACTIVATION_PARAMS.getId());
		if (StringUtils.isBlank(userActivationParams)) {
			this.showFormWithError(request, model, false, "There is no activation code for user!", "project.newMember.activation.error.invalid");
			return null;
		}

		// Commons split drops empty tokens. "abc;" and ";abc" both give one part and are rejected,
		// and "a;b;c" gives three parts.
		final String[] activationParamParts = StringUtils.split(userActivationParams, ";");
		if (activationParamParts.length != 2) {
			this.showFormWithError(request, model, false, "Invalid activation details", "project.newMember.activation.error.invalid");
			return null;
		}

		String storedActivationCode = activationParamParts[0];
		if (!StringUtils.equals(storedActivationCode, code)) {
			this.showFormWithError(request, model, false, "Activation code is not match", "project.newMember.activation.error.invalid");
			return null;
		}

		String expireDateString = activationParamParts[1];
		Date expireDate = null;
		try {
			// Any parse exception, not only ParseException, is reported as invalid activation
			// details.
			expireDate = EXPIRE_DATE_FORMAT.parse(expireDateString);
		} catch (Exception e) {
			this.showFormWithError(request, model, false, "Expire date cannot be parsed: <" + expireDateString + ">", "project.newMember.activation.error.invalid");
			return null;
		}
		// The code expires once the current time is strictly after the stored expiry.
		if (new Date().after(expireDate)) {
			this.showFormWithError(request, model, false, "The activation code is expired!", "project.newMember.activation.error.expired");
			return null;
		}

		if (user.getStatus().equalsIgnoreCase("disabled")) {
			this.showFormWithError(request, model, false, "User account is disabled!", "project.newMember.activation.error.disabled");
			return null;
		}
		
		return user;
	}

	/**
	 * Form bean for both handlers. It carries the activation code through the page so the POST can
	 * validate it again.
	 */
	public static class UserActivationForm extends UserForm {
		private String activationCode;

		public String getActivationCode() {
			return activationCode;
		}

		public void setActivationCode(String activationCode) {
			this.activationCode = activationCode;
		}
		
	}
	
	/**
	 * Only errorCode and its parameters reach the user as a message. errorMessage goes to the log
	 * only.
	 */
	private void showFormWithError(HttpServletRequest request, Model model, boolean showForm, final String errorMessage, String errorCode, Object... parameters) {
		model.addAttribute(SHOW_FORM, Boolean.valueOf(showForm));
		GlobalMessages.getInstance(request).error(errorCode, parameters);
		logger.info(errorMessage);
	}
	
	/**
	 * Date formats, time zones and countries are computed for the request locale on every render,
	 * including re-renders after errors.
	 */
	private String showForm(UserActivationForm userActivationForm, Model model, Locale locale) {
		model.addAttribute(USER_ACTIVATION_FORM, userActivationForm);
		
        model.addAttribute(AVAILABLE_DATE_FORMATS, CreateUpdateUserController.getAvailableDateFormats(locale));
        model.addAttribute(TIME_ZONE_OPTIONS, timeZoneOptions.getValues(locale));
        model.addAttribute(COUNTRY_OPTIONS, CountryOptions.getCountries(locale).entrySet());
		
		return ADMIN_USER_ACTIVATION_JSP;
	}

	@RequestMapping(value = ActivateUserController.ACTIVATE_USER_PATH, method = RequestMethod.POST)
    public String activateUser(HttpServletRequest request, Locale locale, Model model,  
    		@Valid @ModelAttribute(USER_ACTIVATION_FORM) UserActivationForm userActivationForm, 
    		BindingResult result) {
		logger.info("Start activation.");
		
		// Binding or validator errors re-render the form without running the activation checks.
		if (result.hasErrors()) {
			logger.warn("Found some warnings: " + (result.getAllErrors() != null ? StringUtils.join(result.getAllErrors(), ",") : "empty error list"));
			return this.showForm(userActivationForm, model, locale);
		}
		
		logger.info("Start activation validation.");
		
		// The code and email come from the posted form, so expiry and code match are checked again
		// at submission time.
		UserDto user = this.validateRequest(userActivationForm.getActivationCode(), userActivationForm.getUser().getEmail(), request, model);
		logger.info("User: " + user);
		if (user == null) {
			// validations is failed
			return this.showForm(userActivationForm, model, locale);
			
		} else {
			// OK, update user infos
			final UserDto modifiedUser = userActivationForm.getUser();
			
			// set properties
			user.setName(modifiedUser.getName());
			// Apart from the name, only the profile fields and password below are copied from the
			// form; all other stored fields are kept.
			user.setActivated(true);
			
			user.setFirstName(modifiedUser.getFirstName());
			user.setLastName(modifiedUser.getLastName());
			user.setTimeZonePattern(modifiedUser.getTimeZonePattern());
			user.setDateFormatPattern(modifiedUser.getDateFormatPattern());
			user.setPassword(modifiedUser.getPassword());
			// Set now because the user is made the current user at the end of a successful
			// activation.
			user.setLastLogin(new Date());
            
            logger.info("Password policy check: " + Config.getPasswordPolicyExpression());
			String passwordPolicy = Config.getPasswordPolicyExpression();
			// The policy is a regex that must match the whole password (String.matches). A blank
			// policy skips the check, and a null password is tested as "".
			if (StringUtils.isNotBlank(passwordPolicy) && !StringUtils.defaultString(user.getPassword()).matches(passwordPolicy)) {
				this.showFormWithError(request, model, true, "Password does not match password policy.", 
						"error.user.invalid.password", passwordPolicy);
            	
            	return this.showForm(userActivationForm, model, locale);
            }
            
            logger.info("Update geo location");
            // Runs outside the try block below, so its exceptions are not turned into the form
            // error.
            userManager.updateUserWithGeoLocation(user, request, true);
            
            try {
            	final ActionData info = new ActionData<>(request);
            	// The update below is called with null as its first argument and carries this
            	// option set in the ActionData.
            	info.setData(EnumSet.of(UserManager.Option.DontCheckUserAdminPermission));
            	
            	logger.info("Update user info");
            	userManager.update(null, user, null, null, info);
            	
            	// Reloads the saved user so the session gets the persisted state.
            	user = userManager.findById(null, user.getId());
            	
            	logger.info("Reset user activation code.");
            	// Copied into a HashMap so the activation entry can be set to null before all
            	// preferences are written back.
            	Map<Integer, String> preferences = new HashMap<Integer, String>(
            			userDao.getUserPreferences(user.getId(), null)
            	); 
            	preferences.put(UserSetting.ACTIVATION_PARAMS.getId(), null);
            	userDao.setUserPreferences(user.getId(), preferences);
            	
                ControllerUtils.setCurrentUser(request, user);
            	
            	logger.info("Finish activation.");
            	// An empty view name is returned on success.
            	return "";
            	
            } catch (Throwable ex) {
            	// Any Throwable re-renders the form with showForm=true. The user name is
            	// HTML-escaped for the message, while the exception message is passed as it is.
            	this.showFormWithError(request, model, true, ex.getMessage(), 
            			"user.activate.failed.technical", StringEscapeUtils.escapeHtml(user.getName()), ex.getMessage());
            	
            	return this.showForm(userActivationForm, model, locale);
            }
		}
	}
	
}
