/*
 * Quartz job that does the branch creation queued by BackgroundBranchCreator. Its inputs sit in
 * bean properties named like the data-map keys, and its helpers are injected by Spring. execute
 * builds a mock request and makes sure the thread has a session cache. It then calls BranchSupport
 * for one or many branches and stores the created branches as the context result for
 * CreateBranchJobListener. The static getJobKey also builds the Quartz job name on the scheduler
 * side from the same inputs.
 */
package com.oblavel.codebeamer.controller.support.branch.jobs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.controller.support.branch.CreateBranchParameterDto;
import com.oblavel.codebeamer.controller.support.branch.CreateBranchParameters;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.utils.scheduler.SchedulerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;

public class CreateBranchJob implements Job {

	private static final Logger logger = Logger.getLogger(CreateBranchJob.class);

	public static String TRACKER_ID_ATTRIBUTE = "TRACKER_ID_ATTRIBUTE";
	public static String BRANCH_NAME_ATTRIBUTE = "BRANCH_NAME_ATTRIBUTE";

	@Autowired
	private BranchSupport branchSupport;

	@Autowired
	private SchedulerFactory schedulerFactory;

	@Autowired
	private ApplicationContext applicationContext;

	private String branchName;

	private UserDto user;

	private BranchDto branch;

	private TrackerDto source;

	private CreateBranchParameters parameters;

	private List<CreateBranchParameterDto> parameterDtos;

	boolean multipleBranchCreation;

	boolean createNewFolderInTrackerHierarchy;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// BranchSupport's methods take a request, so a mock one is built on the Spring context and
		// the scheduler's servlet context.
		final MockHttpServletRequest request = ControllerUtils.createMockRequestWithSpringContext(applicationContext, schedulerFactory.getServletContext());
		// and the user's session cache for this thread, as a request has it: branchSupport's entity cache options (e.g. that
		// the new branch, removed while it is filled, is still found) hold for the whole creation
		SessionCache session = SessionCache.getInstance();
		// A cache is installed only when the thread has none, and session records that, so the
		// finally block clears only a cache this job installed and leaves a caller's cache
		// untouched.
		if (session == null) {
			SessionCache.setInstance(new SessionCache(user));
		}
		try {
			List<BranchDto> createdBranches = new ArrayList<BranchDto>();
			if (isMultipleBranchCreation()) {
				if (isCreateNewFolderInTrackerHierarchy()) {
					branchSupport.createBranchesWithNewFolder(request, user, parameterDtos);
				} else {
					branchSupport.createBranches(request, user, parameterDtos);
				}
				// The bulk calls' return values are not used; the created branches are read back
				// from each dto's branch parameter, in list order.
				for (CreateBranchParameterDto dto : parameterDtos) {
					createdBranches.add(dto.getBranchParam());
				}
			} else {
				BranchDto newBranch = branchSupport.createBranch(request, user, branch, source, parameters);
				createdBranches.add(newBranch);
			}
			// Set only on success; after a failure the result stays null, which the listener takes
			// to mean there are no branches.
			context.setResult(createdBranches);
		} catch (final Throwable ex) {
			// Any Throwable, errors included, is logged under the job name and rethrown as
			// JobExecutionException, so the listener gets it as jobException.
			logger.error("Couldn't create branch with id: " + getJobName(), ex);
			throw new JobExecutionException(ex);
		} finally {
			if (session == null) {
				SessionCache.setInstance(null);
			}
		}
	}

	public String getBranchName() {
		return branchName;
	}

	public void setBranchName(String branchName) {
		this.branchName = branchName;
	}

	/**
	 * Tracker id part plus branch name, e.g. source 12 and branch release give 12-release; in
	 * multi mode branchName is null, so the key ends in -null.
	 */
	public static String getJobKey(String branchName, TrackerDto source, List<CreateBranchParameterDto> parameterDtos, boolean multipleBranchCreation) {
		return getTrackerIds(source, parameterDtos, multipleBranchCreation) + "-" + branchName;
	}

	public String getJobKey() {
		return getJobKey(branchName, source, parameterDtos, multipleBranchCreation);
	}

	/**
	 * Appends -job to the key; it is used only in the log message, so it differs from the Quartz
	 * job name, which is the bare key.
	 */
	public String getJobName() {
		return getJobKey() + "-job";
	}

	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		this.user = user;
	}

	public TrackerDto getSource() {
		return source;
	}

	public void setSource(TrackerDto source) {
		this.source = source;
	}

	public CreateBranchParameters getParameters() {
		return parameters;
	}

	public void setParameters(CreateBranchParameters parameters) {
		this.parameters = parameters;
	}

	public boolean isMultipleBranchCreation() {
		return multipleBranchCreation;
	}

	public void setMultipleBranchCreation(boolean multipleBranchCreation) {
		this.multipleBranchCreation = multipleBranchCreation;
	}

	public BranchDto getBranch() {
		return branch;
	}

	public void setBranch(BranchDto branch) {
		this.branch = branch;
	}

	/**
	 * Multi mode needs a non-null parameterDtos in which every dto has a source; single mode needs
	 * a non-null source. The multi-mode ids pass through PersistenceUtils.grabIds before being
	 * joined with -.
	 */
	private static String getTrackerIds(TrackerDto source, List<CreateBranchParameterDto> parameterDtos, boolean multipleBranchCreation) {
		if (multipleBranchCreation) {
			List<Integer> ids = new ArrayList<Integer>();
			for (CreateBranchParameterDto dto : parameterDtos) {
				ids.add(dto.getSource().getId());
			}
			return StringUtils.join(PersistenceUtils.grabIds(new Collection[] {ids}), "-");
		} else {
			return source.getId().toString();
		}
	}

	public List<CreateBranchParameterDto> getParameterDtos() {
		return parameterDtos;
	}

	public void setParameterDtos(List<CreateBranchParameterDto> parameterDtos) {
		this.parameterDtos = parameterDtos;
	}

	public boolean isCreateNewFolderInTrackerHierarchy() {
		return createNewFolderInTrackerHierarchy;
	}

	public void setCreateNewFolderInTrackerHierarchy(boolean createNewFolderInTrackerHierarchy) {
		this.createNewFolderInTrackerHierarchy = createNewFolderInTrackerHierarchy;
	}

	@Override
	public String toString() {
		return "[JOB " + getJobKey() + " (CreateBranchJob)]";
	}
}
