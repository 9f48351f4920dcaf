/*
 * Runs branch creation as a one-time Quartz job, off the request thread. Both public creation
 * methods funnel into one path. createJobDetail packs every argument into the job's data map,
 * under a name built from the source tracker ids and the branch name. runInBackground then
 * registers CreateBranchJobListener with the scheduler and fires the job once. The JobDetail
 * refers to the listener by name, so that name and the instance added to the scheduler must stay
 * in step.
 */
package com.oblavel.codebeamer.controller.support.branch.jobs;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.branch.CreateBranchParameterDto;
import com.oblavel.codebeamer.controller.support.branch.CreateBranchParameters;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.scheduler.ScheduleStarter;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component public class BackgroundBranchCreator {

	private static final Logger logger = Logger.getLogger(BackgroundBranchCreator.class);

	/**
	 * Quartz group for every branch-creation job; with the key from CreateBranchJob.getJobKey it
	 * names the job, e.g. group create-branch-group and name 12-release for tracker 12 and branch
	 * release.
	 */
	private static final String GROUP_KEY = "create-branch-group";

	@Autowired
	private CreateBranchJobListener createBranchJobListener;


	public void createBranchInBackground(HttpServletRequest request, UserDto user, String branchName, BranchDto branchParam, TrackerDto source,
			CreateBranchParameters parameters, List<CreateBranchParameterDto> parameterDtos, boolean isMultipleBranchCreation, boolean createNewFolderInTrackerHierarchy) throws SchedulerException {
		final JobDetail jobDetail = this.createJobDetail(request, user, branchName, branchParam, source, parameters, parameterDtos, isMultipleBranchCreation, createNewFolderInTrackerHierarchy);
		this.runInBackground(jobDetail, request);
	}


	public void createBranchInBackground(HttpServletRequest request, UserDto user, String branchName, BranchDto branchParam, TrackerDto source,
			CreateBranchParameters parameters) throws SchedulerException {
		// Single-branch form: no parameter list and both flags false, so the job takes the
		// createBranch path and its key uses the source tracker's id.
		this.createBranchInBackground(request, user, branchName, branchParam, source, parameters, null, false, false);
	}

	public void createMultipleBranchesInBackground(HttpServletRequest request, UserDto user, List<CreateBranchParameterDto> parameterDtos, boolean createNewFolderInTrackerHierarchy) throws SchedulerException {
		// Multi-branch form: branch name, branch and source are null, so the key is built from
		// each dto's source id and ends in -null.
		this.createBranchInBackground(request, user, null, null, null, null, parameterDtos, true, createNewFolderInTrackerHierarchy);
	}


	private JobDetail createJobDetail(HttpServletRequest request, UserDto user, String branchName, BranchDto branchParam, TrackerDto source,
			CreateBranchParameters parameters, List<CreateBranchParameterDto> parameterDtos,
			boolean isMultipleBranchCreation, boolean createNewFolderInTrackerHierarchy) {
		String name = CreateBranchJob.getJobKey(branchName, source, parameterDtos, isMultipleBranchCreation);

		final JobDetail jobDetail = new JobDetail(name, GROUP_KEY, CreateBranchJob.class);
		JobDataMap dataMap = jobDetail.getJobDataMap();

		// The keys equal CreateBranchJob's property names (branchName, user, branch, source and so
		// on); keep the two sides the same when renaming either.
		dataMap.put("branchName", branchName);
		dataMap.put("user", user);
		dataMap.put("branch", branchParam);
		dataMap.put("source", source);
		dataMap.put("parameters", parameters);
		dataMap.put("parameterDtos", parameterDtos);
		dataMap.put("multipleBranchCreation", isMultipleBranchCreation);
		dataMap.put("createNewFolderInTrackerHierarchy", createNewFolderInTrackerHierarchy);

		jobDetail.addJobListener(createBranchJobListener.getName());
		return jobDetail;
	}

	public boolean runInBackground(JobDetail jobDetail, HttpServletRequest request) throws SchedulerException {
		final ScheduleStarter scheduleStarter = new ScheduleStarter(request);
		// Done on every call, before scheduling, so the listener named in the JobDetail is
		// registered with this scheduler when the job fires.
		scheduleStarter.getScheduler().addJobListener(createBranchJobListener);
		try {
			logger.info("Scheduling job for running now:" + jobDetail);
			scheduleStarter.runJobOnce(jobDetail);
			return true;
		} catch (SchedulerException ex) {
			String msg = "Scheduling " + jobDetail.getName() + " job has failed!";
			logger.warn(msg, ex);
			if (request != null) {
				GlobalMessages.getInstance(request).error(msg + "<br/>Cause:" + GlobalMessages.getMessage(ex, true), ex);
			}
			return false;
		}
	}

}
