/*
 * Validates the project settings form before GeneralProjectSettingsAction saves it. A DELETE
 * request or a non-empty synchronization field skips validation entirely. Otherwise the form
 * autowires its ProjectDao and runs the date checks of the base form. Only if those pass does it
 * look for other projects with the same name or key name, and it rejects an all-digit key name.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.struts.DateSelectorForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.springframework.beans.factory.annotation.Autowired;

public class GeneralProjectSettingsForm extends DateSelectorForm {

	@Autowired
	private ProjectDao projectDao;

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
	{
		if ((request.getParameter("DELETE") == null) && !isSynchronizeButtonPressed()) {
			// Autowiring must come before the uniqueness checks, which use projectDao.
			ControllerUtils.autoWire(this, request);
			
			ActionErrors errors = super.validate( mapping, request );
			if (errors.isEmpty()) {
				/**
				 * check uniqueness of the modified project name
				 */
				Integer projectId = Integer.valueOf(getString("proj_id"));
				ProjectDto currentProject = projectDao.findById(projectId);
				String newProjectName = getString("name");
				// The name is looked up only when it changed; a null stored name compares as "".
				if (!newProjectName.equals(StringUtils.defaultString(currentProject.getName()))) {
					ProjectDto newProject = projectDao.findByName(newProjectName);
					if (newProject != null) {
						errors.add( ActionMessages.GLOBAL_MESSAGE, new ActionMessage("proj.create.exists", newProjectName ));
					}
				}
				
				/**
				 * check uniqueness of the modified project key name
				 */
				String newProjectKeyName = StringUtils.trimToNull(getString("keyName"));
				if (newProjectKeyName!=null) {
					if (!newProjectKeyName.equals(StringUtils.defaultString(currentProject.getKeyName()))) {
						ProjectDto newProject = projectDao.findByKeyName(null, newProjectKeyName);
						// A key-name match is ignored when it is the project being edited.
						if (newProject != null && !newProject.getId().equals(projectId)) {
							errors.add( ActionMessages.GLOBAL_MESSAGE, new ActionMessage("proj.key_name.exists", newProjectKeyName ));
						}
					}
					// A key such as "123" is rejected; the value is already trimmed and non-null
					// here.
					if (StringUtils.isNumeric(newProjectKeyName)) {
						errors.add( ActionMessages.GLOBAL_MESSAGE, new ActionMessage("proj.key_name.no.integer", newProjectKeyName ));
					}
				}
			}
			return errors;
		}

		// A null return means Struts treats the form as valid.
		return null;
	}

	public boolean isSynchronizeButtonPressed() {
		return StringUtils.isNotEmpty((String) get("synchronization"));
	}
}
