package com.oblavel.codebeamer.utils.scheduler;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyAccessorFactory;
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
			// (Quartz 1.8's JobDetail: Spring's own createJobInstance reads it as Quartz 2's interface)
			job = bundle.getJobDetail().getJobClass().newInstance();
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

	/**
	 * Quartz 1.8's JobFactory method (Spring's job factory implements Quartz 2's newJob(bundle, scheduler)).
	 */
	public Job newJob(TriggerFiredBundle bundle) {
		Job job = (Job) createJobInstance(bundle);
		// as Spring's newJob does: the job data become the job's bean properties (e.g. a synch job's "out")
		MutablePropertyValues pvs = new MutablePropertyValues();
		pvs.addPropertyValues(bundle.getJobDetail().getJobDataMap());
		pvs.addPropertyValues(bundle.getTrigger().getJobDataMap());
		PropertyAccessorFactory.forBeanPropertyAccess(job).setPropertyValues(pvs, true);
		return job;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
}
