/*
 * Struts form that prepares the SCM task list for a page. setRequest stores the request and at
 * once publishes the result of getTasks as the "tasklist" request attribute. The form's taskscope
 * and sccTaskFilter values must be filled in before that call. getTasks loads the current
 * project's tasks for the scope, then narrows them with a case-insensitive text filter. validate
 * separately flags a "filter" error when the filter button was sent.
 */
package com.oblavel.codebeamer.scm;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ScmProjectManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;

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

public class ScmTasksListForm extends DynaValidatorForm {
    
    private static final ScmProjectManager scmProjectManager = ScmProjectManager.getInstance();
	
	/**
	 * Null until setRequest runs; getTasks reads the current project from it.
	 */
	private HttpServletRequest request = null;

	private List<ScmTaskEntry> getTasks() throws ScmException {
		ProjectDto project = ControllerUtils.getCurrentProject(request);

		String scope = getString("taskscope");
		List<ScmTaskEntry> tasks = scmProjectManager.tasks(project.getId(), scope, null);
		
		// Now do the filtering
		String filter = (String) getString("sccTaskFilter");
		// A null, empty or whitespace-only filter keeps the manager's list unchanged.
		if (StringUtils.isNotBlank(filter)) {
			// build the filtered list
			List<ScmTaskEntry> result = new ArrayList<ScmTaskEntry>(tasks.size());
			for (Iterator<ScmTaskEntry> it=tasks.iterator(); it.hasNext();) {
				ScmTaskEntry task = (ScmTaskEntry) it.next();
				// Case-insensitive substring match on any of four fields: filter "bob" keeps a
				// task whose author is "Bob".
				if (StringUtils.containsIgnoreCase(task.getId(), filter) ||
					StringUtils.containsIgnoreCase(task.getAuthor(), filter) ||
					StringUtils.containsIgnoreCase(task.getSynopsis(), filter) ||
					StringUtils.containsIgnoreCase(task.getStatus(), filter)) {
					result.add(task);
				}
			}
			tasks = result;
		}
		
		return tasks;
	}

	/**
	 * Validates the form; a "FILTER_GO" request parameter adds a "filter" error.
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest req) {
		ActionErrors errors = super.validate(mapping, req);			
		// super.validate can return null, so an empty container is created for errors.add below.
		if (errors == null) errors = new ActionErrors();

		Enumeration<String> e = req.getParameterNames();
		while (e.hasMoreElements()) {
			String param = (String) e.nextElement();
			// Prefix match, so a parameter such as "FILTER_GO.x" also triggers the error.
			if (param.startsWith("FILTER_GO")) {
				errors.add("filter", new ActionMessage("filter"));
				return errors;
			}
		}
		return errors;
	}

	/**
	 * Set the request
	 *
	 * @param req
	 */	
	public void setRequest(HttpServletRequest req) throws ScmException {
		this.request = req;
		// The request must be assigned first, because getTasks reads it.
		req.setAttribute("tasklist", getTasks());
	}
}
