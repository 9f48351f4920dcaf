/*
 * Serves the sysadmin service desk settings page from the config object returned by
 * Config.getServiceDeskConfig. The GET handler copies its enabled flag, title, description and
 * tracker order into the form command, then adds the ordered trackers and a license flag to the
 * model. The POST handler writes the submitted command back into that same config object and saves
 * it under the current user before redirecting to the sysadmin page.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ServiceDeskConfig;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.servicedesk.ServiceDeskSupport;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class ServiceDeskConfigurationController {

	private static final String JSP_NAME = "/sysadmin/serviceDeskConfig.jsp";

	@Autowired
	private LicenseCode licenseCode;

	@Autowired
	private ServiceDeskSupport serviceDeskSupport;

	@RequestMapping(value = "/sysadmin/serviceDeskConfiguration.spr", method = RequestMethod.GET)
	public String showForm(final HttpServletRequest request, @ModelAttribute("command") ServiceDeskConfigurationCommand command, Model model) {
		// The command is bound from the request first and then overwritten with the stored values,
		// so the form always opens showing the saved settings rather than request parameters.
		populateModel(request, command, model);

		return JSP_NAME;
	}

	private void populateModel(HttpServletRequest request, ServiceDeskConfigurationCommand command, Model model) {
		final ServiceDeskConfig config = Config.getServiceDeskConfig();

		command.setEnabled(config.isEnabled());
		command.setDescription(config.getDescription());
		command.setTitle(config.getTitle());
		command.setTrackerOrder(config.getTrackerOrder());

		List<TrackerDto> trackersOrdered = serviceDeskSupport.collectTrackersOrdered();

		model.addAttribute("trackers", trackersOrdered);

		// True when the license has no "serviceDesk" feature, letting the page show the settings
		// while marking the feature as unavailable.
		model.addAttribute("licenseDisabled", !licenseCode.isEnabled("serviceDesk"));
	}

	@RequestMapping(value = "/sysadmin/serviceDeskConfiguration.spr", method = RequestMethod.POST)
	public String saveConfig(@ModelAttribute("command") ServiceDeskConfigurationCommand command, BindingResult bindingResult, final HttpServletRequest request) throws ConfigurationException {
		// On binding errors the form is shown again and nothing is written to the config or saved.
		if (bindingResult.hasErrors()) {
			return JSP_NAME;
		}
		final ServiceDeskConfig config = Config.getServiceDeskConfig();

		config.setTitle(command.getTitle());
		config.setDescription(command.getDescription());
		config.setEnabled(command.isEnabled());
		config.setTrackerOrder(command.getTrackerOrder());
		// The four setters only change the config object in memory; this call persists them,
		// recording the current user, and a ConfigurationException propagates to the caller
		// instead of reaching the redirect.
		Config.save(ControllerUtils.getCurrentUser(request));

		return "redirect:/sysadmin.do";
	}
}
