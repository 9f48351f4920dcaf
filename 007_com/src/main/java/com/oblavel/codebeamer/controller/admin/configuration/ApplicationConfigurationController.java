/*
 * Serves the admin page that shows, selects and saves the application configuration. A GET asks
 * buildConfigurationModel for the current configuration, an optionally chosen older version and up
 * to 50 stored versions. It then fills the editor with the chosen configuration merged with the
 * override configuration. POSTs are routed by request parameter: "_cancel" goes back to the admin
 * start page, "_select" redirects to the GET with the chosen version as "v", and anything else
 * saves the submitted text and reloads the global Config. A failed save re-renders the form with
 * the submitted text kept, so edits are not lost.
 */
package com.oblavel.codebeamer.controller.admin.configuration;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.utils.ConfigWriter;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.GlobalMessagesFactory;
import com.oblavel.codebeamer.manager.configuration.DaoBasedConfigurationManager;
import com.oblavel.codebeamer.persistence.dao.configuration.ApplicationConfiguration;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
public class ApplicationConfigurationController {

    private static final Logger logger = Logger.getLogger(ApplicationConfigurationController.class);

    /**
     * View name shared by the GET handler and both failed-save paths of onSubmit.
     */
    private static final String FORM_JSP = "/admin/configuration/setConfigurationForm.jsp";

    @Autowired
    private DaoBasedConfigurationManager configurationManager;

    @Autowired
    private GlobalMessagesFactory globalMessagesFactory;

    /**
     * A missing "v" means the current configuration. For example, "v=3" while version 5 is current
     * shows version 3 together with the previous-version notice.
     */
    @RequestMapping(value = "/sysadmin/configConfiguration.spr", method = RequestMethod.GET)
    protected ModelAndView viewSelectedConfiguration(HttpServletRequest request,
            @RequestParam(value = "v", required = false) Integer version) throws org.apache.commons.configuration2.ex.ConfigurationException {
        ConfigurationPageModel configurationPageModel = buildConfigurationModel(request, version);
        ApplicationConfiguration configuration = configurationPageModel.getConfiguration();

        // When nothing is stored yet, the command gets a null version and empty content, so the
        // form renders blank instead of failing on a null configuration.
        ConfigurationCommand configurationCommand = new ConfigurationCommand(configuration == null ? null : configuration.getVersion(),
            configuration == null ? "" : mergeConfigurations(configuration));

        return new ModelAndView(FORM_JSP).addObject("configurationModel", configurationPageModel)
            .addObject("configurationCommand", configurationCommand);
    }

    /**
     * Spring picks this mapping whenever the POST carries a "_cancel" parameter, whatever its
     * value.
     */
    @RequestMapping(value = "/sysadmin/configConfiguration.spr", method = RequestMethod.POST, params = "_cancel")
    protected ModelAndView onCancel() {
        return new ModelAndView("redirect:/sysadmin.do");
    }

    @RequestMapping(value = "/sysadmin/configConfiguration.spr", method = RequestMethod.POST, params = "_select")
    protected ModelAndView onSelect(ConfigurationCommand configurationCommand) {
        // addQueryParameter drops "v" when the submitted version is null, so the redirect then
        // shows the current configuration.
        return new ModelAndView(addQueryParameter("redirect:/sysadmin/configConfiguration.spr", "v", configurationCommand.getVersion()));
    }

    /**
     * The negated params keep this mapping apart from the cancel and select mappings, so each POST
     * to the URL matches exactly one handler.
     */
    @RequestMapping(value = "/sysadmin/configConfiguration.spr", method = RequestMethod.POST, params = { "!_cancel", "!_select" })
    protected ModelAndView onSubmit(HttpServletRequest request, ConfigurationCommand configurationCommand) throws Exception {
        GlobalMessages gm = globalMessagesFactory.createGlobal(request);

        try {
            UserDto user = ControllerUtils.getCurrentUser(request);
            // Without a logged-in user nothing is saved; the page redirects back to the same
            // version with an error message.
            if (user == null) {
                gm.error("sysadmin.configuration.error.user.message");
                return new ModelAndView("redirect:/sysadmin/configConfiguration.spr?v=" + configurationCommand.getVersion());
            }

            // Blank or missing content is rejected before anything reaches the configuration
            // manager.
            if (configurationCommand == null || configurationCommand.isEmpty()) {
                gm.error("sysadmin.configuration.error.content.message");
                return new ModelAndView("redirect:/sysadmin/configConfiguration.spr?v=" + configurationCommand.getVersion());
            }

            // The configuration manager stores the text as a new configuration attributed to the
            // user and returns the parsed configuration. Config.reload runs only after the save
            // returns, so a save that throws leaves the running configuration untouched.
            Configuration config = configurationManager.saveConfiguration(configurationCommand.getContent(), user);
            Config.reload(config);

            logger.info("Configuration is saved and reloaded");
            gm.info("sysadmin.configuration.info.save.message");

            // No "v" is sent here, so the GET shows the newly saved configuration as the current
            // one.
            return new ModelAndView("redirect:/sysadmin/configConfiguration.spr");
        } catch (ConfigurationException e) {
            logger.error("Configuration is cannot be saved", e);
            gm.error("sysadmin.configuration.error.save.message", e.getCause().getMessage());

            // The form is returned directly rather than through a redirect, so the user's edited
            // content in configurationCommand is shown again.
            ConfigurationPageModel configurationPageModel = buildConfigurationModel(request, configurationCommand.getVersion());
            return new ModelAndView(FORM_JSP).addObject("configurationModel", configurationPageModel)
                .addObject("configurationCommand", configurationCommand);
        } catch (Exception e) {
            logger.error("Configuration is cannot be saved", e);
            gm.error("sysadmin.configuration.error.save.message", e.getMessage());

            ConfigurationPageModel configurationPageModel = buildConfigurationModel(request, configurationCommand.getVersion());
            return new ModelAndView(FORM_JSP).addObject("configurationModel", configurationPageModel)
                .addObject("configurationCommand", configurationCommand);
        }
    }

    /**
     * Picks the configuration to display and gathers the page data. If the requested version
     * cannot be found, it adds an info message and falls back to the current configuration.
     */
    private ConfigurationPageModel buildConfigurationModel(HttpServletRequest request, Integer version) {
        ApplicationConfiguration configuration = configurationManager.getConfiguration().orElse(null);

        // For example, with current version 7, asking for 4 raises the notice, while asking for 7
        // or passing null does not.
        if (isPreviousVersionSelected(version, configuration)) {
            globalMessagesFactory.createGlobal(request).info("sysadmin.configuration.info.previous.message");
        }

        ApplicationConfiguration selectedConfiguration = version == null ? configuration : configurationManager.getConfiguration(version);

        if (selectedConfiguration == null) {
            globalMessagesFactory.createGlobal(request).info("sysadmin.configuration.error.wrongVersion.message");
            selectedConfiguration = configuration;
        }

        ConfigurationPageModel configurationPageModel = new ConfigurationPageModel();
        // This dereferences the current user, so a request reaching this method must have a
        // logged-in user.
        configurationPageModel.setDateTimeFormatPattern(ControllerUtils.getCurrentUser(request).getDateTimeFormatPattern());
        configurationPageModel.setPreviusConfigurationSelected(isPreviousVersionSelected(version, configuration));
        // Only the 50 configurations returned by the manager are offered for selection.
        configurationPageModel.setConfigurations(configurationManager.getConfigurations(50));
        configurationPageModel.setConfiguration(selectedConfiguration);

        return configurationPageModel;
    }

    /**
     * True only when a version was requested and the current configuration is newer. For example,
     * current 7 and requested 4 gives true; requested 7, 9 or null gives false.
     */
    private boolean isPreviousVersionSelected(Integer version, ApplicationConfiguration configuration) {
        return version != null && configuration != null && configuration.getVersion() > version;
    }

    /**
     * Appends one query parameter, or returns the URL unchanged when the value is null. For
     * example, with the base URL, "v" and 3, the result is the base URL followed by "?v=3".
     */
    private String addQueryParameter(String url, String paremeterName, Integer parameterValue) {
        if (parameterValue == null) {
            return url;
        }

        return UriComponentsBuilder.fromPath(url).queryParam(paremeterName, parameterValue).build().toString();
    }

    /**
     * Combines the manager's override configuration with the stored configuration of the selected
     * version into the text shown in the editor.
     */
    private String mergeConfigurations(ApplicationConfiguration selectedConfiguration) throws org.apache.commons.configuration2.ex.ConfigurationException {
        return ConfigWriter.merge(configurationManager.loadOverrideConfiguration(), selectedConfiguration.getConfiguration());
    }
}
