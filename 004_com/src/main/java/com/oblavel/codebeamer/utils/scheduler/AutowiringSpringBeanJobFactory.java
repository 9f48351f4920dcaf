package com.oblavel.codebeamer.utils.scheduler;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;
import org.springframework.web.context.ServletContextAware;

/**
 * Extends SpringBeanJobFactory with loading the spring autowired properties.
 */
public class AutowiringSpringBeanJobFactory extends SpringBeanJobFactory implements ServletContextAware {

	/** logger */
	private static final Logger logger = Logger.getLogger(AutowiringSpringBeanJobFactory.class);
	
	/** servletContext */
	private ServletContext servletContext = null;
	
	/**
	 * Wraps any checked failure from instantiation into an unchecked exception, so the scheduler
	 * sees a runtime error naming the fired bundle.
	 */
	protected Object createJobInstance(TriggerFiredBundle bundle) {
		Object job;
		try {
			job = super.createJobInstance(bundle);
		} catch (Exception ex) {
			throw new CodebeamerRuntimeException("Can not initiate job for " + bundle, ex);
		}
		
		// Without a servlet context the job is returned as created, with no dependencies injected;
		// only a warning is logged.
		if (servletContext != null) {
			ControllerUtils.autoWire(job, servletContext);
			// Jobs that need the context get it directly, in addition to autowiring.
			if (job instanceof ServletContextAware) {
				((ServletContextAware)job).setServletContext(servletContext);
			}			
			
		} else {
			logger.warn("The servletContext is unknown, can not autowire!");
		}
		
		return job;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
}
