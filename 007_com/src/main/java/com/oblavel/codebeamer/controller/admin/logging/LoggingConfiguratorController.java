/*
 * Handles the sysadmin logging page. GET renders the form bound to a LoggingConfigurationCommand.
 * POST passes the submitted log4j properties text to LoggingChangeSupport.changeLogging and puts
 * the returned set of logger level changes into the model. Both requests render the same view.
 */
package com.oblavel.codebeamer.controller.admin.logging;

import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class LoggingConfiguratorController {

	private static final Logger logger = Logger.getLogger(LoggingConfiguratorController.class);

	private static final String MY_URL = "/sysadmin/logging.spr";
	private static final String JSP = "/sysadmin/logging.jsp";

	/**
	 * Model key under which onSubmit exposes the logger level changes to the view.
	 */
	public static final String REQUEST_ARG_LOG_LEVEL_CHANGES = "loggingChanges";

	

	@RequestMapping(value = MY_URL, method = RequestMethod.GET)
	public String get(@ModelAttribute("command") LoggingConfigurationCommand command) throws Exception {
		return JSP;
	}

	@RequestMapping(value = MY_URL, method = RequestMethod.POST)
	public String onSubmit(Model model, @ModelAttribute("command") LoggingConfigurationCommand command, BindingResult errors) throws Exception {
		// A new LoggingChangeSupport is made on each submit and given the raw properties text from
		// the form.
		Set<LoggingChangeSupport.LoggerLevelChanges> changes = new LoggingChangeSupport().changeLogging(command.getLog4jchanges());
		
		if (logger.isDebugEnabled()) {
			logger.debug("Logging changes:" + changes);
		}

		model.addAttribute(REQUEST_ARG_LOG_LEVEL_CHANGES, changes);
		
		// With log4j, getLevel returns only a level set on this logger itself, so this logs null
		// when the level is inherited.
		logger.debug("The log level for my logger is:"+logger.getLevel());

		
		return JSP;
	}

}
