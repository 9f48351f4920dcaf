/*
 * Struts form that loads the task list for one SCM repository and stores it as the request
 * attribute "tasklist". setRequest saves the request first and then calls getTasks, because
 * getTasks reads the repositoryId parameter from it. getTasks fetches tasks for the form's
 * taskscope through the repository manager. If sccTaskFilter is not blank, it keeps only tasks
 * whose id, author, synopsis or status contains that text, ignoring case. validate adds a "filter"
 * error when a parameter starting with FILTER_GO is present.
 */
package com.oblavel.codebeamer.scm;

import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.validator.DynaValidatorForm;

/**
 * Form to show all SCM tasks.
 */

public class ScmTasksListForm extends DynaValidatorForm {
	private static final ScmRepositoryManager scmRepositoryManager = ScmRepositoryManager.getInstance();

	private HttpServletRequest request = null;

	private List getTasks() throws ScmException {
		// Throws NumberFormatException if repositoryId is missing or not an integer.
		Integer repositoryId = Integer.valueOf(request.getParameter("repositoryId"));
		ScmRepositoryDto repository = scmRepositoryManager.findById(repositoryId);
		String scope = getString("taskscope");
		List tasks = scmRepositoryManager.tasks(repository, scope, null);

		 // filter with text box
		String filter = getString("sccTaskFilter");
		if (StringUtils.isNotBlank(filter))
		{
			List result = new ArrayList(tasks.size());
			Iterator it = tasks.iterator();
			while (it.hasNext())
			{
				ScmTaskEntry task = (ScmTaskEntry) it.next();
				// A task is added once if any field matches; containsIgnoreCase gives false for a
				// null field, so filter "bob" keeps a task with author "Bob" even if its synopsis
				// is null.
				if (
						StringUtils.containsIgnoreCase(task.getId(), filter)
						|| StringUtils.containsIgnoreCase(task.getAuthor(), filter)
						|| StringUtils.containsIgnoreCase(task.getSynopsis(), filter)
						|| StringUtils.containsIgnoreCase(task.getStatus(), filter)
					)
				{
					result.add(task);
				}
			}
			tasks = result;
		}

		return tasks;
	}

	/* (non-Javadoc)
	 * @see org.apache.struts.validator.ValidatorForm#validate(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest req) {
		ActionErrors errors = super.validate(mapping, req);
		if (errors == null) {
			errors = new ActionErrors();
		}
		Enumeration e = req.getParameterNames();
		while (e.hasMoreElements()) {
			String param = (String) e.nextElement();
			if (param.startsWith("FILTER_GO")) {
				errors.add("filter",new ActionMessage("filter"));
				return errors;
			}
		}
		return errors;
	}

	public void setRequest(HttpServletRequest req) throws ScmException {
		this.request = req;
		req.setAttribute("tasklist",getTasks());
	}
}
