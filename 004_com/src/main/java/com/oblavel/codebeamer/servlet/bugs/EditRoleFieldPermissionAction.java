/*
 * Handles the page that sets per-role field permissions of a tracker. When the mapping has an
 * "editing" forward, it puts the form's permissions, member fields, the project's roles and the
 * caller's admin flag into request attributes for display. Otherwise it follows "cancel", or, for
 * a member_role_admin user, turns the posted checkbox parameters into one TrackerLayoutLabelDto
 * per field and saves them in one call. Each posted field id in label_ids is joined with each
 * role_id into a key "labelId,roleId", and that key is looked up in the editable, visible and
 * onlyVisible parameter sets. The success forward is rebuilt to carry tracker_id and any statusId,
 * then passed through TrackerConfigAction.resolveRestfulIds.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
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

	

	/**
	 * The three DAOs are set through the setters below; populateForm and exec call them with no
	 * null check.
	 */
	private RoleDao roleDao;

	private TrackerDao trackerDao;

	private TrackerLayoutDao trackerLayoutDao;

	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.struts.AutowiringAction#doExecute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ActionForward doExecute(ActionMapping mapping,
			ActionForm frm,
			HttpServletRequest request,
			HttpServletResponse response) {

		// Whether the mapping declares an "editing" forward, not a request parameter, picks
		// display mode over save mode.
		ActionForward forw = mapping.findForward("editing");
		RoleTrackerFieldPermissionForm form = (RoleTrackerFieldPermissionForm) frm;
		if (forw != null) {
			populateForm(request, form);
		} else if (isCancelled(request)) {
			forw = mapping.findForward("cancel");
		} else {
			String tracker_id = form.getTracker_id();

			// A user without member_role_admin still reaches the success forward, but nothing is
			// saved.
			if (request.isUserInRole("member_role_admin")) {
				exec(request, tracker_id, form);
			}

			forw = mapping.findForward("success");
			// Example: a success path "/cfg.do" with tracker 5 and statusId 2 becomes
			// "/cfg.do?tracker_id=5&statusId=2", wrapped in a new ActionForward instead of
			// altering the mapping's one.
			String path = forw.getPath() + "?tracker_id=" + tracker_id;
			if(StringUtils.isNotBlank(form.getStatusId()))
	        {
	            path = path + "&statusId=" + form.getStatusId();
	        }
	        forw = new ActionForward(forw.getName(), path, forw.getRedirect());
		}

		forw = TrackerConfigAction.resolveRestfulIds(request, forw);

		// With from_tile present, null is returned so Struts performs no forward.
		if (request.getParameter("from_tile") != null) {
			return null;
		} else {
			log.info("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + "> redirect: " + forw.getRedirect());
			return forw;
		}
	}

	private void populateForm(HttpServletRequest request, RoleTrackerFieldPermissionForm form) {
		request.setAttribute("permissions", form.getPermissions());
		request.setAttribute("memberFields", form.getMemberFields());
		UserDto user = ControllerUtils.getCurrentUser(request);
		// tracker_id must parse as an integer; Integer.valueOf throws on null or non-numeric text.
		TrackerDto tracker = trackerDao.findById(user, Integer.valueOf(form.getTracker_id()));
		
		Collection<RoleDto> roles = roleDao.findByProjectId(tracker.getProject().getId());
		request.setAttribute("roles", roles);

		boolean canAdmin = request.isUserInRole("member_role_admin");
		request.setAttribute("canAdminPermission", canAdmin);
	}

	private void exec(HttpServletRequest request, String tracker_id, RoleTrackerFieldPermissionForm form) {
		Integer trackerId = Integer.valueOf(tracker_id);
		Integer statusId = form.getStatusIdInteger();

		String[] label_ids = request.getParameterValues("label_ids");
		List<Integer> roleIds = PersistenceUtils.grabIds(Arrays.asList(request.getParameterValues("role_id")));

		// Nothing is saved unless field ids were posted and role ids were obtained.
		if (label_ids != null && roleIds!= null) {
			// getParameterSet returns an empty set for an absent parameter, so the contains checks
			// below need no null test.
			Set<String> editableLabelIds = getParameterSet(request, "editable");
			Set<String> visibleLabelIds = getParameterSet(request, "visible");
			Set<String> onlyVisibleLabelIds = getParameterSet(request, "onlyVisible");

			Set<String> requiredLabelIds = getParameterSet(request, "required");

            Set<String> flag1LabelIds = getParameterSet( request, "flags1");

			List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(32);
			TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(trackerId);

            ReferenceHandlerSupport refHandler = form.getReferenceHandlerSupport();

			for (int i = 0; i < label_ids.length; i++) {
				TrackerLayoutLabelDto field =layout.getField(label_ids[i]);
				// Field ids not found in the basic layout are skipped silently.
				if (field != null) {
					Boolean isRequired = requiredLabelIds.contains(label_ids[i]);
					String filter = null;
					String defaultValue = null;
					// For user reference, choice, language and country fields, the filter and
					// default come from the form's ReferenceHandlerSupport; every other field
					// takes plain form values keyed by its label id.
					if (field.isUserReferenceField() || field.isChoiceField() || field.isLanguageField() || field.isCountryField()) {
						filter = getFilterValue(refHandler, trackerId, field.getId());
						defaultValue = refHandler.getCurrentValue(trackerId, field.getId());
					} else {
						filter = form.getFilter(label_ids[i]);
						defaultValue = form.getDefaultValue(label_ids[i]);
					}

					TrackerLayoutLabelDto defaultVal = new TrackerLayoutLabelDto();
					defaultVal.setId(field.getId());
					defaultVal.setStatusId(statusId);
					defaultVal.setFilter(StringUtils.trimToNull(filter));
					// flags is 1 when the field id was posted in flags1, otherwise null.
					defaultVal.setFlags(flag1LabelIds.contains(label_ids[i]) ? Integer.valueOf(1) : null);
					defaultVal.setDefaultValue(StringUtils.trimToNull(defaultValue));
                    defaultVal.setRequired(isRequired);

					List<AccessPermissionDto> perms = new ArrayList<AccessPermissionDto>(roleIds.size());

					for(Integer roleId: roleIds) {
						// Example: label "7" with role 3 gives key "7,3" and a role permission;
						// role -4 gives key "7,-4" and a permission for member field 4 with no
						// role.
						String key = label_ids[i] + ',' + roleId;
						// negative ids denote member fields instead of roles
						Integer fieldId = roleId.intValue() < 0 ? Integer.valueOf(-roleId.intValue()) : null;
						AccessPermissionDto perm = new AccessPermissionDto(fieldId == null ? roleId : null, fieldId, 0);
						// Editable (3) wins only if the key is not also in onlyVisible; otherwise
						// visible grants 1, and with neither the permission stays 0 but is still
						// stored.
						if (!onlyVisibleLabelIds.contains(key) && editableLabelIds.contains(key)) {
							perm.grant(3);
						} else if (visibleLabelIds.contains(key)) {
							perm.grant(1);
						}
						perms.add(perm);
					}
					defaultVal.setAccessPermissions(perms);
					fields.add(defaultVal);
				}
			}

			// Resetting all states is only possible when saving the "any state" configuration
			boolean resetAllStates = statusId == null && request.getParameter("SET_FOR_ALL_STATES") != null;

			// A null statusId saves the "any state" configuration.
			trackerLayoutDao.setStatusConfig(trackerId, statusId, resetAllStates, fields);
		}
	}

	private Set<String> getParameterSet(HttpServletRequest request, String param) {
		Set<String> paramSet = Collections.emptySet();
		String[] params = request.getParameterValues(param);
		if (params != null && params.length > 0) {
			paramSet = new HashSet<String>(Arrays.asList(params));
		}
		return paramSet;
	}


	/**
	 * Returns the filter stored for the field in the reference data, or the default reference value if there is none.
	 */
	private String getFilterValue(ReferenceHandlerSupport refHandler, Integer tracker_id, Integer label_id) {
		String key = ReferenceHandlerSupport.buildKey(tracker_id, label_id);
		// The reference data map stores a field's filter under its built key plus "_filter".
		String value = (String) refHandler.getFieldReferenceData().get(key + "_filter");
		if (value == null) {
			return refHandler.getReferencesDefaultValue();
		}
		return value;
	}
}
