/*
 * Quartz listener that emails the user who started a branch-creation job once the job ends,
 * whether it succeeded or failed. It reads the job instance and the branches the job stored as its
 * result. It then fills a Velocity context for the branch-created templates and hands it to
 * EmailNotifications. The other two callbacks do nothing.
 */
package com.oblavel.codebeamer.controller.support.branch.jobs;

import com.oblavel.codebeamer.controller.KeyAndIdUtils;
import com.oblavel.codebeamer.event.util.EmailNotificationContext;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.utils.velocitytool.TextFormatter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component public class CreateBranchJobListener implements JobListener {

	private static final Logger logger = Logger.getLogger(CreateBranchJobListener.class);

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private MessageSource messageSource;

	@Override
	public String getName() {
		// BackgroundBranchCreator attaches the listener to each JobDetail under this name, so the
		// name must stay stable.
		return CreateBranchJobListener.class.getSimpleName();
	}

	@Override
	public void jobToBeExecuted(JobExecutionContext context) {

	}

	@Override
	public void jobExecutionVetoed(JobExecutionContext context) {

	}

	@Override
	public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
		logger.debug("job execution finished, sending emails " + context.getJobInstance().toString());

		// Null when the job threw, since CreateBranchJob sets the result only on success; the
		// branches entry is then left out of the template context.
		final List<BranchDto> result = (List<BranchDto>)context.getResult();

		CreateBranchJob job = (CreateBranchJob)context.getJobInstance();
		UserDto user = job.getUser();

		VelocityContext velocityContext = new VelocityContext();
		velocityContext.put("user", user);
		velocityContext.put("exception", jobException);
		TextFormatter textFormatter = new TextFormatter(user.getLocale(), true, applicationContext);
		velocityContext.put("textFormatter", textFormatter);
		if (result != null) {
			// LinkedHashMap keeps the result order, so the mail lists branches in the order the
			// job produced them.
			Map<BranchDto, String> branchToName = new LinkedHashMap<BranchDto, String>();
			for (BranchDto branch : result) {
				String branchName = KeyAndIdUtils.getBranchNameWithTrackerName(messageSource, user, branch, false);
				branchToName.put(branch, branchName);
			}

			velocityContext.put("branches", branchToName);
		}

		// The mail goes to the starting user alone. A reference to the first created branch is
		// attached only on success, because a failed run has no result to point to.
		EmailNotificationContext ctx = EmailNotifications.getInstance().prepareEmailNotification(user,
																 Collections.singleton(user),
																 "branch_created_notification_script.groovy",
																 "branch_created_notification_email_subject.vm",
																 "branch_created_notification_email_body.vm",
																 velocityContext,
																 (jobException == null) ? ReferenceDto.of(result.get(0)) : null,
																 false);
		EmailNotifications.getInstance().sendEmails(ctx, null, false);
	}

}
