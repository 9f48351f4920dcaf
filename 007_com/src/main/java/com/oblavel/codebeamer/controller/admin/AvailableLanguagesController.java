/*
 * Form controller for the admin page that picks which of the installed languages users may choose.
 * A new form is filled with the current choice from the locale resolver, and the page also
 * receives the installed languages, named in the request's locale. On submit an empty choice sends
 * the form back with an error. A changed choice is written to the configuration, saved, and then
 * pushed into the resolver.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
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

public class AvailableLanguagesController extends CancellableFormController {

    private UserSessionLocaleController localeResolver;

    public void setLocaleResolver(UserSessionLocaleController localeResolver) {
        this.localeResolver =localeResolver;
    }

    /**
     * Runs only for a new form, so the check boxes start from the languages currently offered, not
     * from an empty set.
     */
    protected void onBindOnNewForm(HttpServletRequest request, Object form, BindException errors) throws Exception {
        AvailableLanguagesCommand command = (AvailableLanguagesCommand)form;
        command.setLanguages(localeResolver.getAvailableLanguages());
    }

    @Override
    protected Map referenceData(HttpServletRequest request, Object form, Errors errors) throws Exception {
        // Only the installed languages are added; the entry set lets the view iterate key and
        // display-name pairs.
        Map<String,Object> model = new HashMap<String,Object>(4);
        model.put("installed", localeResolver.getInstalledLanguages(request.getLocale()).entrySet());
        return model;
    }

    @Override
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object form, BindException errors) throws Exception {
        AvailableLanguagesCommand command = (AvailableLanguagesCommand)form;
        // Rejects both a missing list and an empty one, because users must keep at least one
        // language.
        if ((command.getLanguages()==null) || (command.getLanguages().isEmpty())) {
        	errors.rejectValue("languages", "sysadmin.languages.required");
        	return showForm(request, response, errors);
        }
        // Nothing is written or saved when the submitted list equals the current one, so
        // resubmitting an unchanged form costs no configuration save.
        if (!localeResolver.getAvailableLanguages().equals(command.getLanguages())) {
            // When the choice equals every installed language, null is stored instead of an
            // explicit list.
            if (localeResolver.getInstalledLanguages().equals(command.getLanguages())) {
                Config.setLanguages(null);
            } else {
                // Stores a comma-separated list, for example ["en", "de"] becomes "en,de".
                Config.setLanguages(StringUtils.join(command.getLanguages(), ','));
            }
            Config.save(ControllerUtils.getCurrentUser(request));
            // The resolver is updated only after the save returns, so if the save throws, the
            // resolver keeps the old languages.
            localeResolver.setAvailableLanguages(command.getLanguages());
        }
        return super.onSubmit(request, response, command, errors);
    }

}
