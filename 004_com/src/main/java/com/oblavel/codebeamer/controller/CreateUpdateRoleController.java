package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.EditRoleForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.ui.view.table.RoleDecorator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.context.MessageSource;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

public class CreateUpdateRoleController extends CancellableFormController implements Validator {

	private com.oblavel.codebeamer.manager.SecurityManager securityManager;

	private RoleDao roleDao;

	private GroupDao groupDao;

	private ProjectDao projectDao;

	private GroupRolePermissionDao groupRolePermissionDao;

	private MessageSource messageSource;

	@Override
	protected ModelAndView onCancel(Object command) throws Exception {
		return new ModelAndView(getReturnView(command));
	}

	/**
	 * Appends proj_id only for a group tied to a positive project id, so account-level groups
	 * return to the plain success view.
	 */
	protected String getReturnView(Object command) {
		String successView = getSuccessView();
		EditRoleForm form = (EditRoleForm) command;
		GroupDto group = groupDao.findById(form.getGroup_id());
		if (group != null && group.getProjectId() != null
				&& group.getProjectId().intValue() > 0) {
			successView += "?proj_id=" + group.getProjectId();
		}

		return successView;
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response, Object command, BindException errors)
			throws Exception {

		// get the modified form data
		EditRoleForm form = (EditRoleForm) command;

		// A template change reloads the form without the SUBMIT parameter. In that case the form
		// is redisplayed with the new template's values and nothing is saved; suppressValidation
		// skips validation for this same case.
		if (request.getParameter("SUBMIT") == null && form.getTemplateRoleId() != null) {
			return showForm(request, errors, getFormView());
		}

		UserDto user = ControllerUtils.getCurrentUser(request);
		ActionData actionData = new ActionData(request);
		ProjectDto project = null;

		GroupDto group = groupDao.findById(form.getGroup_id());
		if (group != null && group.getProjectId() != null) {
			project = projectDao.findById(group.getProjectId());
		}

		RoleDto role = new RoleDto();
		role.setDescription(StringUtils.trimToNull(form.getDescription()));
		role.setDetails(StringUtils.trimToNull(form.getDetails()));
		// The role name is taken from the trimmed description, so a blank description gives a null
		// name.
		role.setName(role.getDescription());

		role.setId(form.getRole_id());

		// If the name or description of the role has not changed then we need to use the object from the database
		// not the one we just created above. This is because we don't set all the fields in the object above, only
		// those that are present in the form.
		if (role.getId() != null) {
			RoleDto existing = roleDao.findById(role.getId());
			if (existing != null) {
				RoleDecorator decorator = new RoleDecorator(request);
				// The comparison uses the localized description and details of the stored role,
				// because the form was filled with localized text by referenceData. Comparing
				// against the raw stored values would treat an untouched localized role as
				// renamed.
				if (StringUtils.equals(role.getDescription(), decorator.getName(existing))
						&& StringUtils.equals(role.getDetails(), decorator.getDetails(existing))) {
					// Name/description hasn't changed so use the object from the DB for the update
					role = (RoleDto) existing.clone();
				}
			}
		}

		List<PermissionDto> permissions = new ArrayList<PermissionDto>();
		if (form.getPermission() != null) {
			for(Integer permissionId : form.getPermission()) {
				permissions.add(new PermissionDto(permissionId));
			}
		}

		try {

			// A null role id means create, optionally copied from the template role. An existing
			// id is deleted when DELETE was sent, otherwise it is updated.
			if (role.getId() == null) {
				securityManager.createRole(user, role, project, permissions, actionData, form.getTemplateRoleId());
			} else {
				if (isDeleting(request)) {
					securityManager.deleteRole(user, role, project, actionData);
				} else {
					securityManager.updateRole(user, role, project, permissions, actionData);
				}
			}
		} catch (Throwable ex) {
			GlobalMessages.getInstance(request).error(ex.getMessage());
		}

		return new ModelAndView(getReturnView(form));
	}

	/*
	 * Initialize the StringTrimmer
	 */
	@Override
	protected void initBinder(HttpServletRequest request,
			ServletRequestDataBinder binder) throws Exception {
		super.initBinder(request, binder);
		// StringTrimmerEditor(false) trims input but keeps empty strings instead of turning them
		// into null. The name check in validate therefore sees "" for an empty description.
		binder.registerCustomEditor(String.class, new StringTrimmerEditor(false));
	}

	@Override
	protected Map referenceData(HttpServletRequest request, Object command,
			Errors errors) throws Exception {
		EditRoleForm form = (EditRoleForm) command;

		Map model = new HashMap();

		boolean notEditableRole = false;  // default is that roles are editable

		Integer groupId = form.getGroup_id();

		// The account group's roles use the "group." message prefix and all others use "role.".
		// The same choice selects "Group" or "Role" in the duplicate message.
		String roleType = (GroupDto.ACCOUNT_GROUP.getId().equals(groupId)) ? "group" : "role";

		Integer roleId = form.getRole_id();

		if (roleId != null) {
			RoleDto role = roleDao.findById(roleId);
			if (role != null) {
				role = localize(roleType + ".", role, request.getLocale());
				model.put("role", role);
				form.setDescription(role.getDescription());
				form.setDetails(role.getDetails());

				// These two built-in roles are matched by their raw names, not localized text. For
				// them the administration check below is skipped and accountCanAdminRoles stays
				// false.
				notEditableRole = "sysadmin".equals(role.getName())
						|| "Project Admin".equals(role.getName());
			}
		} else if (form.getTemplateRoleId() != null) {
			RoleDto role = roleDao.findById(form.getTemplateRoleId());
			if (role != null) {
				// The prefix gets one more space, e.g. "Copy of " becomes "Copy of  ". Text that
				// already starts with it is regenerated, so switching templates replaces an
				// earlier copy's text instead of stacking prefixes.
				String copyOf =  messageSource.getMessage("role.template.prefix", null, "Copy of ", request.getLocale()) + " ";
				role = localize(roleType + ".", role, request.getLocale());
				if (StringUtils.isBlank(form.getDescription()) || form.getDescription().startsWith(copyOf)) {
					form.setDescription(copyOf + StringUtils.defaultString(role.getDescription()));
				}
				if (StringUtils.isBlank(form.getDetails()) || form.getDetails().startsWith(copyOf)) {
					form.setDetails(copyOf + StringUtils.defaultString(role.getDetails()));
				}
			} else {
				// An unknown template id clears both fields rather than keeping text from an
				// earlier template.
				form.setDescription("");
				form.setDetails("");
			}
		}

		List<RoleDto> availableRoles = getGroupRoles(groupId);

		if (availableRoles != null && availableRoles.size() > 0) {
			List<RoleDto> localizedRoles = new ArrayList<RoleDto>(availableRoles.size());

			for (RoleDto role : availableRoles) {
				localizedRoles.add(localize(roleType + ".", role, request.getLocale()));
			}
			
			// Sorting is skipped for a single role; the order shown depends on the localized
			// descriptions.
			if (localizedRoles.size() > 1) {
				Collections.sort(localizedRoles, new DescribeableDto.DescriptionComparator());
			}

			availableRoles = localizedRoles;
		}

		// A template id of 0 or less is ignored, so roleId is used instead. When both are absent
		// the first available role is used, which assumes the group has at least one role; an
		// empty or null list fails here.
		Integer roleIdForPermission = form.getTemplateRoleId() != null && form.getTemplateRoleId() > 0 ? form.getTemplateRoleId() : roleId;
		if(roleIdForPermission == null) {
			roleIdForPermission = availableRoles.get(0).getId();
		}

		// Supported permissions of the group, each with the roles that grant it
		Map<PermissionDto, Set<RoleDto>> supportedPermissions = groupRolePermissionDao.findSupportedPermissions(groupId, roleIdForPermission);

		List<PermissionDto> permissions = new ArrayList<PermissionDto>();
		List<Integer> checked = new ArrayList<Integer>(supportedPermissions.size());

		// A permission is pre-checked when at least one role grants it. This replaces whatever the
		// user had checked, unless the form is redisplayed with errors.
		for (Map.Entry entry : supportedPermissions.entrySet()) {
			PermissionDto permission = (PermissionDto) entry.getKey();
			permissions.add(localize(permission, request.getLocale()));

			Set<RoleDto> granted = (Set) entry.getValue();
			if (granted != null && !granted.isEmpty()) {
				checked.add(permission.getId());
			}
		}

		Collections.sort(permissions, new DescribeableDto.DescriptionComparator());

		if (!errors.hasErrors()) {
			form.setPermission(checked);
		}

		boolean accountCanAdminRoles = false; // default for sysadmin

		if (!notEditableRole) {
			accountCanAdminRoles = securityManager.canAdministerRoles(ControllerUtils.getCurrentUser(request), getProjectByGroupId(groupId));
		}

		String actionType = roleId == null ? "create" : "edit";
		String submitType = roleId == null ? "create" : "save";

		model.put("permissions", permissions);
		model.put("notEditableRole", notEditableRole);
		model.put("accountCanAdminRoles", accountCanAdminRoles);

		model.put("roleType", roleType);
		model.put("actionType", actionType);
		model.put("submitType", submitType);

		model.put("availableRoles", availableRoles);

		return model;
	}

	/**
	 * Works on a clone so that localized text never changes the DTO returned by the DAO. The label
	 * and tooltip keys are built from the role name, e.g. "role.Developer.label", with the stored
	 * text as the fallback.
	 */
	protected RoleDto localize(String type, RoleDto role, Locale locale) {
		if (role != null && locale != null && messageSource != null) {
			role = (RoleDto) role.clone();

			role.setDescription(messageSource.getMessage(type + role.getName() + ".label", null, role.getDescription(), locale));
			role.setDetails(messageSource.getMessage(type + role.getName() + ".tooltip", null, role.getDetails(), locale));
		}

		return role;
	}

	/**
	 * Works on a clone, like {@link #localize(String, RoleDto, Locale)}: the label and tooltip keys are built from the
	 * permission name, e.g. "permission.issue_view.label", with the stored text as the fallback.
	 */
	protected PermissionDto localize(PermissionDto permission, Locale locale) {
		if (permission != null && locale != null && messageSource != null) {
			permission = new PermissionDto(permission);

			permission.setDescription(messageSource.getMessage("permission." + permission.getName() + ".label", null, permission.getDescription(), locale));
			permission.setDetails(messageSource.getMessage("permission." + permission.getName() + ".tooltip", null, permission.getDetails(), locale));
		}

		return permission;
	}

	/**
	 * The roles of a group: the roles of the group's project, or all roles for a group without project.
	 */
	private List<RoleDto> getGroupRoles(Integer groupId) {
		ProjectDto project = getProjectByGroupId(groupId);
		return (project != null) ? roleDao.findById(projectDao.getProjectRoles(project.getId()).keySet()) : roleDao.findAll();
	}

	private ProjectDto getProjectByGroupId(Integer groupId) {
		ProjectDto project = null;

		GroupDto group = groupDao.findById(groupId);
		if (group != null && group.getProjectId() != null) {
			project = projectDao.findById(group.getProjectId());
		}

		return project;
	}

	/**
	 * Indicates whether the 'delete' button in the form was pressed.
	 *
	 * @param request
	 * @return true if the delete button was pressed
	 */
	private boolean isDeleting(HttpServletRequest request) {
		return request.getParameter("DELETE") != null;
	}


	/**
	 * Returns true if validation is suppressed by the superclass, if the form is
	 * being deleted, or if it was reloaded from a template role without submitting.
	 */
	@Override
	protected boolean suppressValidation(HttpServletRequest request, Object command) {
		if (super.suppressValidation(request, command)) {
			return true;
		}

		EditRoleForm form = (EditRoleForm) command;

		// Deleting needs no name check, and a template reload has not been submitted yet.
		return isDeleting(request) || (request.getParameter("SUBMIT") == null && form.getTemplateRoleId() != null);
	}

	public boolean supports(Class clazz) {
		return EditRoleForm.class.equals(clazz);
	}

	/**
	 * Rejects a name that is already used by another role of the same group.
	 */
	public void validate(final Object target, final Errors errors) {
		EditRoleForm form = (EditRoleForm) target;

		RoleDto role = null;
		for (RoleDto groupRole : getGroupRoles(form.getGroup_id())) {
			if (StringUtils.equals(groupRole.getName(), form.getDescription())) {
				role = groupRole;
				break;
			}
		}

		if (role != null) {
			// A match is only a duplicate if it is not the role being edited
			if (form.getRole_id() == null || !role.getId().equals(form.getRole_id())) {
				String roleType = (GroupDto.ACCOUNT_GROUP.getId().equals(form.getGroup_id())) ? "Group" : "Role";
				errors.rejectValue("description", null, roleType + " already exists");
			}
		}
	}

	public void setSecurityManager(com.oblavel.codebeamer.manager.SecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}

	public void setGroupDao(GroupDao groupDao) {
		this.groupDao = groupDao;
	}

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	public void setGroupRolePermissionDao(GroupRolePermissionDao groupRolePermissionDao) {
		this.groupRolePermissionDao = groupRolePermissionDao;
	}

	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}
}
