/*
 * Lets an administrator choose which installed languages are offered. The form opens with the
 * locale resolver's current language set and lists the installed languages for the request locale.
 * On submit, any change is written to the configuration before the resolver is updated.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.UserSessionLocaleController;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

public class AvailableLanguagesController extends CancellableFormController 
{
	private UserSessionLocaleController localeResolver;
	

	public void setLocaleResolver(UserSessionLocaleController localeResolver) {
		this.localeResolver = localeResolver;
	}
	
	/**
	 * Prefills the choices with the languages offered now, so submitting them unchanged saves
	 * nothing.
	 */
	@Override
	protected void onBindOnNewForm(HttpServletRequest request, Object form, BindException errors) throws Exception {
		AvailableLanguagesCommand command = (AvailableLanguagesCommand) form;
		command.setLanguages(localeResolver.getAvailableLanguages());
	}

    @SuppressWarnings("unchecked")
	@Override
    protected Map referenceData(HttpServletRequest request, Object form, Errors errors)
        throws Exception
    {
        Map<String, Object> model = new HashMap<String, Object>(4);
        
        // The installed languages, keyed by language code (the same codes the submit compares
        // against), are handed to the view as map entries built for the browser's locale.
        model.put("installed", localeResolver.getInstalledLanguages(request.getLocale()).entrySet());
        
        return model;
    }
	
    @Override
    protected ModelAndView onSubmit(
    		HttpServletRequest request, HttpServletResponse response, Object form,
            BindException errors)
        throws Exception
    {
		AvailableLanguagesCommand command = (AvailableLanguagesCommand) form;
		// An empty or null selection is rejected as a field error and the form is shown again, so
		// at least one language stays enabled.
		if (command.getLanguages() == null || command.getLanguages().isEmpty()) {
			errors.rejectValue("languages", "sysadmin.languages.required");
			return showForm(request, response, errors);
		}
		// When the selection equals the current set, neither the configuration nor the resolver is
		// touched.
		if (!localeResolver.getAvailableLanguages().equals(command.getLanguages())) {
			if (localeResolver.getInstalledLanguages().keySet().equals(command.getLanguages())) {
				// Use the default setting if exactly the installed languages are enabled
				Config.setLanguages(null);
			} else {
				// Any other selection is stored comma-joined; for example, en and de become
				// "en,de".
				Config.setLanguages(StringUtils.join(command.getLanguages(), ','));
			}
			// Saving comes before updating the resolver, so a save that throws leaves the running
			// language set as it was.
			Config.save();
			// Update the locale resolver with the new languages
			localeResolver.setAvailableLanguages(command.getLanguages());
		}
		return super.onSubmit(request, response, command, errors);
	}
}
