/*
 * Dynamic form for general project settings whose validate checks name and key uniqueness against
 * the database. Validation is skipped, with a null result, for DELETE requests and synchronize
 * presses. Otherwise the inherited validation runs first, and projects are looked up only when it
 * produced no errors. The ProjectDao is fetched from the Spring web application context on each
 * call.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.struts.DateSelectorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Holds the common properties of a project edited by the user.
 */
public class GeneralProjectSettingsForm extends DateSelectorForm {
	@Override
	public ActionErrors validate(final ActionMapping mapping, final HttpServletRequest request) {
		if(request.getParameter("DELETE")==null && !isSynchronizeButtonPressed()) {
	        ApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(getServlet().getServletContext());
			ProjectDao projectDao = (ProjectDao) ctx.getBean("projectDao");

	        ActionErrors errors = super.validate(mapping, request);

	        if (errors.isEmpty()) {
				// new Integer throws NumberFormatException for a missing or non-numeric proj_id.
				Integer projectId = new Integer(getString("proj_id"));
		        ProjectDto currentProject = projectDao.findById(projectId);

		        String newProjectName = getString("name");
		        // Renaming to a name another project already uses is rejected. Keeping the current
		        // name skips the lookup; a null stored name compares as "".
		        if(!newProjectName.equals(StringUtils.defaultString(currentProject.getName()))) {
		        	ProjectDto newProject = projectDao.findByName(newProjectName);

					if (newProject != null) {
						errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("proj.create.exists", newProjectName));
					}
		        }

		        // A blank key is accepted without checks. A changed key is rejected only when it
		        // belongs to a project with a different id.
		        String newProjectKeyName = StringUtils.trimToNull( getString("keyName") );

		        if( newProjectKeyName != null && !newProjectKeyName.equals(StringUtils.defaultString(currentProject.getKeyName())))
		        {
		        	ProjectDto newProject = projectDao.findByKeyName( null, newProjectKeyName );

		        	if( newProject != null && !newProject.getId().equals(projectId))
		        	{
		        		errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("proj.key_name.exists", newProjectKeyName));
		        	}
		        }
	        }
	        return errors;
		}

		// Null tells Struts there are no errors when validation is skipped.
		return null;
	}

	/**
	 * True when the synchronization property holds any non-empty value. The cast expects a String
	 * or null to be stored there.
	 */
	public boolean isSynchronizeButtonPressed() {
		return StringUtils.isNotEmpty((String)get("synchronization"));
	}

	/**
	 * Exposes the inherited default format publicly; the action uses it to format start and close
	 * dates.
	 */
	@Override
	public FastDateFormat getDefaultDateFormat() {
		return super.getDefaultDateFormat();
	}


}
