/*
 * Admin form controller that applies submitted log4j properties text to the running log4j
 * hierarchy through LoggingChangeSupport. It passes the resulting per-logger level changes to the
 * success view. Spring binds the request into a LoggingConfigurationCommand, then onSubmit builds
 * the view and adds the change set to its model.
 */
package com.oblavel.codebeamer.controller.admin;

import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

public class LoggingConfiguratorController extends SimpleFormController {
	/** logger */
	private static final Logger logger = Logger.getLogger(LoggingConfiguratorController.class);
	/**
	 * The view will use this dynamic parameter in the request scope to access the changes
	 */
	public static final String REQUEST_ARG_LOG_LEVEL_CHANGES = "loggingChanges";

	public LoggingConfiguratorController() {
		setCommandClass(LoggingConfigurationCommand.class);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected ModelAndView onSubmit(Object command, BindException errors) throws Exception {
		LoggingConfigurationCommand myCommand = (LoggingConfigurationCommand) command;
		ModelAndView mav = super.onSubmit(command, errors);
		
		// An IOException from parsing the properties propagates out of onSubmit. The returned set
		// holds only loggers whose level differs from before, ordered by logger name.
		Set<LoggingChangeSupport.LoggerLevelChanges> changes = new LoggingChangeSupport().changeLogging(myCommand.getLog4jchanges());
		
		if ( logger.isDebugEnabled() ) {
			logger.debug( "Logging changes:" + changes );
		}
		mav.getModel().put(REQUEST_ARG_LOG_LEVEL_CHANGES, changes);
		
		logger.debug("The log level for my logger is:" + logger.getLevel());

		return mav;
		
	}

}
