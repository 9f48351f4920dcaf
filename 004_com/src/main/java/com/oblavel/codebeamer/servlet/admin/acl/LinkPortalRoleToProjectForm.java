/*
 * Struts form for the page that links project roles to portal roles. reset() sets the project id
 * from the "proj_id" parameter, or from the current project if that parameter is missing. On a
 * first display it also fills items from the stored links and puts the localized role lists into
 * request attributes. LinkPortalRoleToProjectAction later reads getItem() and getProj_id() to save
 * the submitted pairs.
 */
package com.oblavel.codebeamer.servlet.admin.acl;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.impl.LinkedRoleDaoImpl;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.LinkedRoleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.ui.view.table.RoleDecorator;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class LinkPortalRoleToProjectForm extends ActionForm {

	/**
	 * Each entry has the form "projectRoleId,portalRoleId", for example "3,7". The action splits
	 * it at the comma into parent and child role ids.
	 */
	private String[] items = null;

	private String proj_id = null;

	public void setItem(String[] value) { items = value; }

	public String[] getItem() { return items; }

	/* (non-Javadoc)
	 * @see org.apache.struts.action.ActionForm#reset(org.apache.struts.action.ActionMapping, javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);

		proj_id = request.getParameter("proj_id");
		// proj_id stays null when there is neither a request parameter nor a current project.
		if (proj_id == null) {
			ProjectDto project = ControllerUtils.getCurrentProject(request);

			if (project != null) {									// codebeamer is now accessed in the context of a project
				proj_id = project.getId().toString();
			}
		}

		// Struts calls reset before it populates the form. Clearing here makes getItem() return
		// null when no checkbox is submitted, instead of keeping values from an earlier request.
		items = null;
		// Stored links are loaded only when "initialized" is not "true". A submit carrying
		// initialized=true keeps only the items posted in the request.
		if(!"true".equals(request.getParameter("initialized"))) {
			setInitValues(request);
		}
	}

	public void setInitialized(String v) { }

	private void setInitValues(HttpServletRequest request) {
		// proj_id must hold a numeric id by now, or the Integer conversion throws.
		List<LinkedRoleDto> linkedRoles = LinkedRoleDaoImpl.getInstance().findByProjectId(new Integer(proj_id));

		items = new String[linkedRoles.size()];
		int counter = 0;
		for (LinkedRoleDto linkedRole : linkedRoles)
		{
			// A link with parent role 3 and child role 7 becomes "3,7", the same shape the action
			// splits apart.
			items[counter++] = linkedRole.getParentRole().getId() + "," + linkedRole.getChildRole().getId();
		}

		final GroupDto group = Acl.findGroup(Integer.parseInt(proj_id), 2);
		RoleDecorator decorator = new RoleDecorator(request);
		request.setAttribute("projectRoles", decorator.localize(Acl.getGroupRoles(group), true));
		request.setAttribute("portalRoles", decorator.localize(Acl.getGroupRoles(GroupDto.ACCOUNT_GROUP), true));
		request.setAttribute("hasMemberRoleAdmin", Boolean.valueOf(request.isUserInRole("member_role_admin")));
	}

	public String getProj_id() {
		return proj_id;
	}

	public void setProj_id(String proj_id) {
		this.proj_id = proj_id;
	}

}
