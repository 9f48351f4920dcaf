/*
 * Struts action for a tracker's per-status field settings. Each field has a default value and a
 * required flag, and each field and role pair has visible and editable flags. In display mode it
 * puts the form's permissions, the project's roles and an admin flag into the request. In save
 * mode it reads field ids, role ids and checkbox values from the request, builds a defaults list
 * and a permissions list, and hands both to TrackerManager.setStatusConfig in one call. Each
 * forward passes through TrackerConfigAction.resolveRestfulIds before it is returned.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.struts.AutowiringAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditRoleFieldPermissionAction extends AutowiringAction {

	private static final Logger log = Logger.getLogger(EditRoleFieldPermissionAction.class);

	private RoleDao roleDao;
	private TrackerDao trackerDao;
	private TrackerLayoutDao trackerLayoutDao;
	private TrackerManager trackerManager;

	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

	/**
	 * @see org.apache.struts.action.Action#execute(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)
	 */
	@Override
	public ActionForward doExecute(ActionMapping mapping, ActionForm frm, 
			HttpServletRequest request, HttpServletResponse response) {
		// An "editing" forward in the mapping selects display mode; without it the request either
		// cancels or saves.
		ActionForward forw = mapping.findForward("editing");

		RoleTrackerFieldPermissionForm form = (RoleTrackerFieldPermissionForm)frm;
		if (forw != null) {
			//	-------------------------------------------------------------
			//	------------------- Now, populate the Form ------------------
			//	-------------------------------------------------------------

			populateForm(request, form);
		} else if (isCancelled(request)) {
			// Cancel returns without storing anything.
			forw = mapping.findForward("cancel");
		} else {
			final String tracker_id = form.getTracker_id();

			/************** Now, check what has to do --------------------- */
			exec(request, tracker_id, form);

			//	-------------------------------------------------------------
			//	--------------------- Return to original page ---------------
			//	-------------------------------------------------------------

			forw = mapping.findForward("success");

			String path = forw.getPath() + "?tracker_id=" + tracker_id;

			// The status id is appended only when it is non-blank, so the success page reopens the
			// same status.
			if (StringUtils.isNotBlank(form.getStatusId())) {
				path += "&statusId="+form.getStatusId();
			}

			forw = new ActionForward( forw.getName(), path, forw.getRedirect() );
		}
		// Resolve the restful ids in the forward:
		forw = TrackerConfigAction.resolveRestfulIds(request, forw);

		if (request.getParameter("from_tile") != null) {
			// Returning null tells Struts not to forward, so a tile-included request ends here.
			// Any saving has already happened by this point.
			return null;
		}

		log.info("Forward - name: "+forw.getName()+" path: <"+forw.getPath()+"> redirect: "+forw.getRedirect());
		return forw;
	}

	//	-------------------------------------------------------------
	//	------------------- Private functions  ----------------------
	//	-------------------------------------------------------------

	/**
	 * Put the permissions and the roles of the tracker's project into the request
	 * @param request
	 * @param form
	 */
	private void populateForm(final HttpServletRequest request, final RoleTrackerFieldPermissionForm form) {
		request.setAttribute("permissions", form.getPermissions());

		// Get the roles:
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// The tracker id string is parsed with Integer.valueOf, so a non-numeric id throws
		// NumberFormatException. The tracker is looked up with the current user.
		final TrackerDto tracker = trackerDao.findById(user, Integer.valueOf(form.getTracker_id()));
		final Collection<RoleDto> roles = roleDao.findByProjectId(tracker.getProject().getId());
		request.setAttribute("roles", roles);

		// The admin flag comes from the servlet container's role check.
		boolean canAdmin = request.isUserInRole("member_role_admin");
		request.setAttribute("canAdminPermission", canAdmin);
	}

	/**
	 * Store the field default values and the role permissions of the fields for the status
	 * @param request
	 * @param tracker_id 
	 * @param form
	 */
	private void exec(final HttpServletRequest request, final String tracker_id, final RoleTrackerFieldPermissionForm form)
	{
		final Integer trackerId = new Integer(tracker_id);
		final Integer statusId = form.getStatusIdInteger();

		final String label_ids[] = request.getParameterValues("label_ids");
		final String role_ids[] = request.getParameterValues("role_id");
		// Without both field ids and role ids, nothing is stored and setStatusConfig is not called
		// at all.
		if (label_ids == null || role_ids == null) {
			return;
		}

		// Editable, visible and onlyVisible values are "labelId,roleId" pairs matched at the pair
		// key below, while required values are plain label ids.
		final Set<String> editableLabelIds = getParameterSet(request, "editable");
		final Set<String> visibleLabelIds = getParameterSet(request, "visible");
		final Set<String> onlyVisibleLabelIds = getParameterSet(request, "onlyVisible");
		final Set<String> requiredLabelIds = getParameterSet(request, "required");

		final List<TrackerLayoutLabelDto> defaultVals = new ArrayList<TrackerLayoutLabelDto>(10);
		final List<TrackerLayoutLabelDto> permissions = new ArrayList<TrackerLayoutLabelDto>(80);

		final TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(trackerId);

		for (int i=0; i<label_ids.length; ++i) {
			// Ids not found in the basic layout are skipped, so they produce no default row and no
			// permission rows.
			final TrackerLayoutLabelDto field = layout.getField(label_ids[i]);
			if (field == null) { // not valid
				continue;
			}

			final Boolean isRequired = requiredLabelIds.contains(label_ids[i]);

			// Parse the default value(s)
			String defaultValue = null;
			// Reference fields take their default from the form's reference handler; other fields
			// read the form's default value keyed by the label id string.
			if(TrackerItemFieldHandler.fieldIsReference(field))
			{
				defaultValue = form.getReferenceHandlerSupport().getCurrentValue(trackerId, field.getId());
			} else {
				defaultValue = form.getDefaultValue(label_ids[i]);
			}
			// A blank default is stored as null.
			defaultValue = StringUtils.trimToNull(defaultValue);

			final TrackerLayoutLabelDto defaultVal = new TrackerLayoutLabelDto();
			defaultVal.setId(field.getId());
			defaultVal.setStatusId(statusId);
			defaultVal.setDefaultValue(defaultValue);
			defaultVal.setRequired(isRequired);
			defaultVals.add(defaultVal);

			for (int j=0; j<role_ids.length; ++j) {
				final String role_id = role_ids[j];
				// For label "3" and role "7" the key is "3,7", matching the checkbox values.
				final String fld_role = label_ids[i] + "," + role_id;
				final boolean visible = visibleLabelIds.contains(fld_role);

				final TrackerLayoutLabelDto permission = new TrackerLayoutLabelDto();
				permission.setId(field.getId());
				permission.setStatusId(statusId);
				// A non-numeric role id throws here, partway through building the lists and before
				// anything is stored.
				permission.setRoleId(new Integer(role_id));
				permission.setVisible(Boolean.valueOf(visible));

				// fields marked as only visible are never editable
				Boolean editble = Boolean.FALSE;
				if (!onlyVisibleLabelIds.contains(fld_role)) {
					editble = editableLabelIds.contains(fld_role);
				}
				permission.setEditable(editble);

				// Each kept field yields one default row and one permission per role, so 10 fields
				// and 4 roles give 10 defaults and 40 permissions.
				permissions.add(permission);
			}
		}

		// all states are reset only if no status is selected
		final boolean resetAllStates = statusId == null && request.getParameter("SET_FOR_ALL_STATES") != null;

		// The reset-all flag is true only when no status is selected and SET_FOR_ALL_STATES was
		// sent.
		trackerManager.setStatusConfig(trackerId, statusId, resetAllStates, defaultVals, permissions);
	}

	/**
	 * Create a set containing instances of the parameters with the given parameter name.
	 * An empty set if parameter is not set.
	 * @param request the http request
	 * @param param the parameter name
	 * @return the set of the parameter instances
	 */
	private Set<String> getParameterSet(final HttpServletRequest request, final String param) {
		// The shared empty set cannot be changed, which works because callers only call contains
		// on it.
		Set<String> paramSet = Collections.<String>emptySet();
		final String[] params = request.getParameterValues(param);
		if (params != null && params.length > 0) {
			// Repeated parameter values collapse into a single entry.
			paramSet = new HashSet<String>(Arrays.asList(params));
		}
		return paramSet;
	}
}
