/*
 * Drives the admin form for LDAP settings. formBackingObject builds a separate
 * LdapRealmConfigurator from the stored configuration, and the form edits that copy.
 * onBindAndValidate checks the search patterns and the test user name. A submit carrying _test
 * runs onTest, which tries to authenticate the test user against the edited realm and redisplays
 * the form without saving. Any other submit saves the copy through Config.save; the injected live
 * configurator then re-reads the saved configuration and rebuilds its beans, so new settings take
 * effect only after a successful save.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ISaveableToConfig;
import com.oblavel.codebeamer.controller.form.LdapConfigurationForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.realm.LdapRealm;
import com.oblavel.codebeamer.security.realm.LdapRealmConfigurator;
import com.oblavel.codebeamer.security.realm.LdapSynchronizingRealm;

import java.util.HashMap;
import java.util.Map;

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

	/**
	 * The configurator in actual use; this class changes it only in onSubmit, after the save
	 * succeeds.
	 */
	@Autowired
	private LdapRealmConfigurator liveLDAPRealmConfigurator;

	/**
	 * A new configurator per form, so edits and tests work on a copy rather than the injected live
	 * one. The application context and configuration are set before buildLdapBeans runs.
	 */
	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		LdapRealmConfigurator configurator = new LdapRealmConfigurator();
		configurator.setApplicationContext(applicationContext);
		configurator.setConfig(Config.getConfiguration());
		configurator.buildLdapBeans();

		return new LdapConfigurationForm(configurator);
	}

	/**
	 * Precondition: command is the LdapConfigurationForm made by formBackingObject.
	 */
	private LdapRealmConfigurator getConfigurator(Object command) {
		return ((LdapConfigurationForm)command).getConfig();
	}

	@Override
	protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors) throws Exception {
		super.onBindAndValidate(request, command, errors);

		LdapConfigurationForm form = (LdapConfigurationForm)command;

		LdapRealmConfigurator configurator = getConfigurator(command);
		LdapRealm realm = configurator.getRealm();

		// A disabled realm that is only saved may lack both patterns, but an enabled realm, or any
		// test run, needs at least one. Both fields are rejected so the page marks each of them.
		if ((realm.isEnabled() || isTestSubmit(request))	//validate only configurations that will be used or tested
			 	&& StringUtils.isEmpty(realm.getUserPattern()) && StringUtils.isEmpty(realm.getUserSearch())) {
			errors.rejectValue("realm.userPattern", "configLDAP.error.missing.search.patterns",
					"Either user lookup-pattern or search-pattern must be provided");
			errors.rejectValue("realm.userSearch", "configLDAP.error.missing.search.patterns",
					"Either user lookup-pattern or search-pattern must be provided");
		}

		// A test run also needs a user name; the password is not checked here.
		if (isTestSubmit(request) && StringUtils.isEmpty(form.getTestUser().getName())) {
			errors.rejectValue("testUser.name", "configLDAP.error.missing.test.user",
			             "Please provide an user-name for test!");
		}
	}

	/**
	 * True when the request has a _test submit parameter; Spring also accepts the image-button
	 * forms _test.x and _test.y.
	 */
	private boolean isTestSubmit(HttpServletRequest request) {
		return WebUtils.hasSubmitParameter(request, "_test");
	}

    @Override
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response,
    		Object command, BindException errors) throws Exception {

    	LdapRealmConfigurator configurator = getConfigurator(command);

    	// Test submissions branch off before the save, so a test never persists the settings.
    	if (isTestSubmit(request)) {
    		return onTest(request, response, command, errors);
    	}

    	// On a failed save the live configurator is left unchanged. The error is logged, shown as
    	// a global message with the exception text, and the form is shown again with the user's
    	// input.
    	try {
        	//save the LDAP configuration
			Config.save(new ISaveableToConfig[] { configurator });
        } catch (Exception ex) {
    		logger.warn("Could not save LDAP configuration", ex);

    		GlobalMessages.getInstance(request).error("error.io.error", ex.getMessage());
    		return showForm(request, response, errors);
        }

		//replace the current LDAP realm with the newly configured one
		logger.info("Replacing the current LDAP-realm with the newly configured: " + configurator);

		// The live configurator must receive the freshly saved configuration before
		// buildLdapBeans; otherwise it would rebuild from the configuration it held before.
		liveLDAPRealmConfigurator.setConfig(Config.getConfiguration()); //re-read configuration
		liveLDAPRealmConfigurator.buildLdapBeans();

		return new ModelAndView(getSuccessView());
    }

    /**
     * The result map goes to showForm as extra model data; after a successful login it holds the
     * authenticated UserDto under testResult.
     */
    @SuppressWarnings("unchecked")
	protected ModelAndView onTest(HttpServletRequest request, HttpServletResponse response,
    		Object command, BindException errors) throws Exception {

    	LdapConfigurationForm form = (LdapConfigurationForm) command;
    	Map<String, Object> result = new HashMap<String, Object>(2);

    	try {
    		LdapRealmConfigurator configuration = form.getConfig();
    		// Beans are rebuilt so the test runs against the values just bound from the form.
    		configuration.reinitBeans();

    		final LdapRealm realm = configuration.getRealm();
    		LdapSynchronizingRealm syncRealm = null;

    		//Save original mode and disable synchronization
    		boolean syncEnabled = false;
    		// For a synchronizing realm the current flag is saved and synchronization is switched
    		// off for the test. The finally block restores the saved flag even when authentication
    		// throws.
    		if (realm instanceof LdapSynchronizingRealm) {
    			syncRealm = (LdapSynchronizingRealm) realm;
				syncEnabled = syncRealm.isSynchronizationEnabled();
				syncRealm.setSynchronizationEnabled(false);
    		}

			try {
				final UserDto testUser = form.getTestUser();

    			final UserDto user = realm.ldapAuthenticate(testUser.getName(), testUser.getPassword());
				// There are three outcomes. An authenticated user goes into the model with a
				// success message. A returned but unauthenticated user, or a null user, becomes a
				// testUser field error naming the user.
				if (user != null) {
    				if (user.isAuthenticated()) {
    					result.put("testResult", user);
    					GlobalMessages.getInstance(request).info("configLDAP.successfully.authentication.test");
    				} else {
               			errors.rejectValue("testUser", "ldap.error.user.not.authenticated",
                					new Object[] {testUser.getName()}, "User {0} not authenticated");
    				}
    			} else {
           			errors.rejectValue("testUser", "ldap.error.user.not.found",
                				new Object[] {testUser.getName()}, "User {0} not found");
    			}
			} finally {
        		//restore mode
        		if (syncRealm != null) {
        			syncRealm.setSynchronizationEnabled(syncEnabled);
        		}
			}
    	} catch (Throwable ex) {
    		// Any failure, including Errors and not only Exceptions, is logged at info level and
    		// shown as a testUser field error carrying the exception message.
    		logger.info("Failed to test authentication", ex);

    		errors.rejectValue("testUser", "ldap.error.authentication.failed",
    				new Object[] {ex.getMessage()}, "LDAP/Active Directory authentication failed: {0}");
    	}

    	// The form is redisplayed in every case, showing either the test result or the rejected
    	// errors.
    	return showForm(request, response, errors, result);
    }
}
