/*
 * Edits, validates, tests and saves the LDAP realm settings through Spring's form workflow. Each
 * form gets its own LdapRealmConfigurator built from the current configuration, so editing and
 * testing work on a separate copy. The injected live configurator is reloaded from the
 * configuration and rebuilt only after Config.save succeeds. Binding stores any hidden password,
 * and validation checks the required fields depending on whether the realm is enabled or a test
 * was requested. Submit resolves the hidden password and then branches to either the
 * authentication test or the save.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ISaveableToConfig;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.form.LdapConfigurationForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.realm.LdapRealm;
import com.oblavel.codebeamer.security.realm.LdapRealmConfigurator;
import com.oblavel.codebeamer.security.realm.LdapSynchronizingRealm;
import com.oblavel.codebeamer.taglib.PasswordTag;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;
import org.springframework.web.util.WebUtils;

public class LdapConfigurationController extends CancellableFormController {
	
	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private LdapRealmConfigurator liveLDAPRealmConfigurator;

	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		// This is a fresh configurator rather than the injected one, so a test or a failed save
		// leaves the running realm as it was.
		LdapRealmConfigurator configurator = new LdapRealmConfigurator();
		configurator.setApplicationContext(applicationContext);
		configurator.setConfig(Config.getConfiguration());
		configurator.buildLdapBeans();
		return new LdapConfigurationForm(configurator);
	}
	
	private LdapRealmConfigurator getConfigurator(Object command) {
		return ((LdapConfigurationForm) command).getConfig();
	}

	/**
	 * Adapts the configurator to PasswordTag's hidden-password handling. The handler writes a
	 * password into the configurator's server bean, reads it back through the configurator, and is
	 * given the configurator's default password.
	 */
	private PasswordTag.HiddenPasswordHandler getHiddenPasswordHandler(HttpServletRequest request, final LdapRealmConfigurator configurator) {
		return new PasswordTag.HiddenPasswordHandler(request) {
			
			@Override
			public void setPassword(String pass) {
				configurator.getServer().setPassword(pass);
			}

			@Override
			public String getPassword() {
				return configurator.getPassword();
			}
		}.setDefaultPassword(configurator.getDefaultPassword());
	}

	@Override
	protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors) throws Exception {
		super.onBindAndValidate(request, command, errors);
		
		LdapConfigurationForm form = (LdapConfigurationForm) command;
		LdapRealmConfigurator configurator = getConfigurator(command);

		// Runs on every bind, before the checks below and before onSubmit calls
		// resolveHiddenPassword through a new handler over the same configurator.
		getHiddenPasswordHandler(request, configurator).saveHiddenPasswordOnBind();

		LdapRealm realm = configurator.getRealm();
		// A lookup pattern or a search pattern is required when the realm is enabled, and also for
		// a test even when the realm is disabled. Both fields get the same error so the form marks
		// each of them.
		if (realm.isEnabled() || isTestSubmit(request)) {
			if (StringUtils.isEmpty(realm.getUserPattern()) && StringUtils.isEmpty(realm.getUserSearch())) {
				errors.rejectValue("realm.userPattern", "configLDAP.error.missing.search.patterns", "Either user lookup-pattern or search-pattern must be provided");
				errors.rejectValue("realm.userSearch", "configLDAP.error.missing.search.patterns", "Either user lookup-pattern or search-pattern must be provided");
			}
		}

		if (isTestSubmit(request)) {
			String userName = form.getTestUser().getName();
			if (StringUtils.isEmpty(userName)) {
				errors.rejectValue("testUser.name", "configLDAP.error.missing.test.user", "Please provide an user-name for test!");
			}
		}

		// The server URL is only required when the realm is enabled.
		if (realm.isEnabled()) {
			if (StringUtils.isBlank(form.getServerUrls())) {
				errors.rejectValue("server.urls", "configLDAP.error.missing.url", "The server URL cannot be empty!");
			}
		}
	}
	
	/**
	 * A test is signalled by a submit parameter named _test, and both validation and onSubmit
	 * branch on this same check.
	 */
	private boolean isTestSubmit(HttpServletRequest request) {
		return WebUtils.hasSubmitParameter(request, "_test");
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		LdapRealmConfigurator configurator = getConfigurator(command);

		// The password is resolved before the branch, so the test and the save both use the
		// resolved password.
		getHiddenPasswordHandler(request, configurator).resolveHiddenPassword();

		if (isTestSubmit(request)) {
			return onTest(request, response, command, errors);
		}

		//saving the config
		try {
			// On failure, the error is shown as a global message and the form is redisplayed, and
			// the live configurator is left untouched.
			Config.save(new ISaveableToConfig[]{configurator}, ControllerUtils.getCurrentUser(request) );
		} catch (Exception ex) {
			logger.warn("Could not save LDAP configuration", ex);
			final String errorMsg = GlobalMessages.getMessage(ex, false);
			GlobalMessages.getInstance(request).error("error.io.error", errorMsg);
			return showForm(request, response, errors);
		}

		//activating the new config at the live config
		logger.info("Replacing the current LDAP-realm with the newly configured: " + configurator);
		// The live configurator reads the configuration that was just saved, not the form's
		// configurator, and then rebuilds its beans.
		liveLDAPRealmConfigurator.setConfig(Config.getConfiguration());
		liveLDAPRealmConfigurator.buildLdapBeans();

		return new ModelAndView(getSuccessView());
	}

	/**
	 * Makes one authentication attempt against the form's realm with the test user's name and
	 * password, then redisplays the form. An authenticated user is put in the model as testResult
	 * with a success message. A null user, an unauthenticated user or a LoginException becomes a
	 * field error on testUser. Any other Throwable is logged and reported with its message.
	 */
	protected ModelAndView onTest(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors)
			throws Exception {
		LdapConfigurationForm form = (LdapConfigurationForm) command;
		Map<String, Object> result = new HashMap<String, Object>(2);
		try {
			LdapRealmConfigurator configurator = form.getConfig();
			// The beans are rebuilt so that the test uses the values bound from this request.
			configurator.reinitBeans();
			
			LdapRealm realm = configurator.getRealm();
			LdapSynchronizingRealm syncRealm = null;
			boolean syncEnabled = false;
			// Synchronisation is switched off for the test, and the finally block restores the
			// earlier setting even when authentication throws.
			if (realm instanceof LdapSynchronizingRealm) {
				// switching off synchronisation
				syncRealm = (LdapSynchronizingRealm) realm;
				syncEnabled = syncRealm.isSynchronizationEnabled();
				syncRealm.setSynchronizationEnabled(false);
			}

			UserDto testUser = form.getTestUser();
			try {
				UserDto user = realm.ldapAuthenticate(testUser.getName(), testUser.getPassword(), false);
				if (user != null) {
					if (user.isAuthenticated()) {
						result.put("testResult", user);
						GlobalMessages.getInstance(request).info("configLDAP.successfully.authentication.test");
					} else {
						errors.rejectValue("testUser", "ldap.error.user.not.authenticated", new Object[] {testUser.getName()}, "User {0} not authenticated");
					}
				} else {
					errors.rejectValue("testUser", "ldap.error.user.not.found", new Object[] {testUser.getName()}, "User {0} not found");
				}
			}
			catch (LoginException ex) {
				// The exception message is used as the error code, with the not-found text as the
				// default.
				errors.rejectValue("testUser", ex.getMessage(), new Object[] {testUser.getName()}, "User {0} not found");
			}
			finally {
				if (syncRealm != null) {
					syncRealm.setSynchronizationEnabled(syncEnabled);
				}
			}
		}
		catch (Throwable ex) {
			logger.info("Failed to test authentication", ex);
			errors.rejectValue("testUser", "ldap.error.authentication.failed", new Object[] {ex.getMessage()}, "LDAP/Active Directory authentication failed: {0}");
		}
		return showForm(request, response, errors, result);
	}
}
