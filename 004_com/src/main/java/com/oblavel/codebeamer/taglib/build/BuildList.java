/*
 * Exposes a repository's builds to a JSP page, each annotated with when it will next run. The
 * current user and repository id go to the build DAO. For a non-empty result, each build's
 * scheduler trigger is looked up by name and its next fire time is copied onto the build. A build
 * with no trigger gets the shared nightly time instead, but only if it is flagged for server runs.
 * The list is then stored as a page attribute under var, and the tag's attributes are cleared
 * before the body is evaluated.
 */
package com.oblavel.codebeamer.taglib.build;

import com.oblavel.codebeamer.persistence.dao.impl.BuildDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.build.BackgroundBuildTimerTask;
import com.oblavel.codebeamer.utils.scheduler.ScheduleStarter;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.springframework.web.servlet.tags.RequestContextAwareTag;

/**
 * Gets all <tt>BuildDto</tt> for the specified repository.
 */
public class BuildList extends RequestContextAwareTag {

	private static final Logger log = Logger.getLogger(BuildList.class);

	private String var = null;
	
	private Integer repositoryId = null;

	
	/** @see RequestContextAwareTag */
	@Override
	protected int doStartTagInternal() throws Exception {
		// A SchedulerException is only logged, so the attribute is then not set, yet the body
		// still runs.
		try {
			HttpServletRequest request = ((HttpServletRequest)this.pageContext.getRequest());
			UserDto user = (UserDto)request.getUserPrincipal();
			List<BuildDto> builds = BuildDaoImpl.getInstance().findByRepositoryId(user, this.repositoryId);
			if (builds != null && builds.size() > 0) {
				Scheduler scheduler = ScheduleStarter.getScheduler(request);
				final Date nextNightlyFireTime = BackgroundBuildTimerTask.getNextScheduledNightlyBuildExecutionTime(request);
				
				for (BuildDto build: builds) {
					final String triggerName = BackgroundBuildTimerTask.getBuildTriggerName(build);
					SimpleTrigger trg = null;
					// With no scheduler no build has a trigger, so only the server-run flag
					// decides its time.
					if (scheduler != null) {
						trg = (SimpleTrigger)scheduler.getTrigger(triggerName, Scheduler.DEFAULT_GROUP);
					}
					Date nextFireTime = null;
					if (trg != null) {
						nextFireTime = trg.getNextFireTime();
					} else if ("Y".equalsIgnoreCase(build.getServerRun())) {
						nextFireTime = nextNightlyFireTime;
					}
					build.setNextFireTime(nextFireTime);
				}
				
			}
			
   		    this.pageContext.setAttribute(this.var, builds);
		} catch (SchedulerException e) {
			log.error("SchedulerException", e);
		}
		
        // Clears var and repositoryId right after use, so they do not carry into a later use of
        // the instance unless set again.
        release();
        
		return EVAL_BODY_INCLUDE;	   
		
    }
	
	public void setVar(String v) {
		this.var = v;
    }	
	
	public void setRepositoryId(Integer v) {
		this.repositoryId = v;
	}
	
	
	/** @see RequestContextAwareTag */
	@Override
	public void release() {		
		super.release();
		
		this.var = null;		
		this.repositoryId = null;
	}

}
