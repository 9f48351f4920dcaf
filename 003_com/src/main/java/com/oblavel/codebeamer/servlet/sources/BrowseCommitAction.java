/*
 * Shows the commits (change sets) of one project, either as a page filtered by matching commit
 * ids, committer name, date range and file pattern, or as the single commit for a given revision.
 * Before any query it asks whether a project synchronization job has state for the project. If it
 * does, only that state goes to the view and no commits are loaded. Otherwise the view gets the
 * project id, the user's subscription to the project, commit statistics and the commits page. Both
 * DAO and subscription manager come through the setters, which must run before doExecute.
 */
package com.oblavel.codebeamer.servlet.sources;

import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.servlet.admin.project.AbstractProjectSynchJob;
import com.oblavel.codebeamer.servlet.admin.project.ProjectSynchState;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.struts.DateRange;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class BrowseCommitAction extends AutowiringAction {
	
	private static final Logger log = Logger.getLogger(BrowseCommitAction.class);
	
	private ScmChangeSetDao scmChangeSetDao;

	private SubscriptionManager subscriptionManager;

	public ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// All output goes into request attributes, and the forward is "success" even when the
		// synchronization check ends exec early.
		exec(mapping, request, (BrowseCommitForm)form);
		
		ActionForward forw = mapping.findForward("success");
		return forw;
	}

	private void exec(ActionMapping mapping, HttpServletRequest request, BrowseCommitForm form) {
		UserDto user = (UserDto)request.getUserPrincipal();
		
		// Only non-POST requests fill the form from the query parameters here; a population error
		// is only logged, leaving whatever fields were already set.
		if (!"POST".equalsIgnoreCase(request.getMethod())) {
			try {
				BeanUtils.populate(form, request.getParameterMap());
			} catch (Throwable ex) {
				log.error(ex.getMessage(), ex);
			}
		}
		
		// A ProjectDto holding just the id is all the synchronization check and the subscription
		// lookup are given.
		ProjectDto project = new ProjectDto();
		project.setId(form.getProjectId());
		
		ProjectSynchState projectSynchState = AbstractProjectSynchJob.getProjectSynchronizationJobsState(getServletContext(), project);
		// While a synchronization job reports state, the view receives only projectSynchState;
		// proj_id, entitySubscription, commitsStat and commits are never set.
		if (projectSynchState != null) {
			request.setAttribute("projectSynchState", projectSynchState);
			return;
		}
		
		request.setAttribute("proj_id", form.getProjectId().toString());
		request.setAttribute("entitySubscription", subscriptionManager.findSubscriptionByUserAndEntity(user, 7, project));
		
		ScmChangeSetStatsDto commitsStat = scmChangeSetDao.findChangeSetStatsByProject(form.getProjectId());
		request.setAttribute("commitsStat", commitsStat);

		int pageNumber = form.getPageNumber();
		int pageSize = form.getPageSize();

		PaginatedDtoList<ScmChangeSetDto> commits = null;

		// A non-blank revision overrides every other filter on the form.
		String revision = StringUtils.trimToNull(form.getString("revision"));
		if (revision == null) {
			// Phew: too many parameters
			DateRange dateRange = form.getDateRange();
			String filePattern = form.getString("filePattern");
			if (StringUtils.isNotBlank(filePattern)) {
				// Wraps a non-blank pattern in % characters, e.g. "Foo.java" becomes "%Foo.java%";
				// a blank pattern is passed through unchanged.
				filePattern = "%" + filePattern + "%";
			}
			// The form's page number is 1-based while this call takes pageNumber-1, so page 1 is
			// requested as 0; a null date range sends null for both bounds.
			commits = scmChangeSetDao.findChangeSetPage(user,
										form.getMatchingCommitIds(),
										form.getProjectId(),
										form.getString("userName"),
										dateRange == null ? null : dateRange.getBeginTime(),
										dateRange == null ? null : dateRange.getEndTime(),
										filePattern,
										pageNumber-1,
										pageSize);

		}
		else {
			// search commit by revision
			ScmChangeSetDto set = scmChangeSetDao.findByRevision(user, form.getProjectId(), revision);
			if (set != null) {
				// A found revision becomes a one-item page with total 1; here the form's page
				// number is used as it is, not reduced by one as for the search above.
				commits = new PaginatedDtoList<ScmChangeSetDto>(pageNumber, pageSize, PersistenceUtils.createSingleItemList(set), 1);
			}
			else {
				// create emty list
				commits = new PaginatedDtoList<ScmChangeSetDto>(pageNumber, pageSize, Collections.EMPTY_LIST, 0);
			}
		}
		request.setAttribute("commits", commits);
	}

	public void setScmChangeSetDao(ScmChangeSetDao scmChangeSetDao) {
		this.scmChangeSetDao = scmChangeSetDao;
	}

	public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
		this.subscriptionManager = subscriptionManager;
	}
	
}
