/*
 * Handles the web form for creating, editing, copying and deleting a role within a group, with the
 * group's project deciding where the user goes back to. On display, referenceData fills the form
 * from the edited role or from a template role and builds the permission checklist and labels. On
 * submit, a missing SUBMIT parameter with a template set only redisplays the form; otherwise the
 * form becomes a RoleDto and permission list that is passed to securityManager to create, delete
 * or update. The controller is its own Validator, rejecting a name already used by another role in
 * the same group, and validation is skipped for deletes and template reloads. Failures from the
 * security manager are reported through globalMessages instead of propagating.
 */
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.propertyeditors.StringTrimmerEditor;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * This class used to Create/Update/Delete roles belonging to a given Account of Project.
 */
public class CreateUpdateRoleController extends CancellableFormController implements Validator {

    /**
     * Fully qualified because the simple name SecurityManager would otherwise resolve to
     * java.lang.SecurityManager.
     */
    private com.oblavel.codebeamer.manager.SecurityManager securityManager;
    private RoleDao roleDao;
    private GroupDao groupDao;
    private ProjectDao projectDao;
    private GroupRolePermissionDao groupRolePermissionDao;
    private GlobalMessages globalMessages;

    @Override
    protected ModelAndView onCancel(Object command) throws Exception {
        return new ModelAndView(getReturnView(command));       //get back on click Cancel
    }

    protected String getReturnView(final Object command) {
        // The success view gets a project query only when the group belongs to a project with a
        // positive id; for example project 5 gives the success view followed by "?proj_id=5".
        String view = getSuccessView();
        EditRoleForm selectKrUserRoleForm = (EditRoleForm) command;
        GroupDto group = groupDao.findById(selectKrUserRoleForm.getGroup_id());
        if (group != null && group.getProjectId() != null && group.getProjectId() > 0) {
            view += "?proj_id=" + group.getProjectId();
        }

        return view;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ModelAndView onSubmit(final HttpServletRequest request,
                                    final HttpServletResponse response,
                                    final Object command, final BindException errors) throws Exception {
        EditRoleForm form = (EditRoleForm) command;
        // Picking a template without pressing SUBMIT only redisplays the form, so that
        // referenceData can prefill it from the template; suppressValidation skips validation for
        // the same case.
        if (request.getParameter("SUBMIT") == null && form.getTemplateRoleId() != null)
        	return showForm(request, errors, getFormView());

        UserDto user = ControllerUtils.getCurrentUser(request);
        ActionData actionData = new ActionData(request);

        ProjectDto project = null;
        GroupDto group = groupDao.findById(form.getGroup_id());
        if (group != null && group.getProjectId() != null) {
            project = projectDao.findById(group.getProjectId());
        }

        RoleDto role = new RoleDto();
        role.setDescription(form.getDescription());
        // The role name is always copied from the description, so the uniqueness check in
        // validate, which looks roles up by description, protects the name.
        role.setName(role.getDescription());
        role.setDetails(form.getDetails());
        role.setId(form.getRole_id());
        List<PermissionDto> permissions = new ArrayList<PermissionDto>();
        if (form.getPermission() != null) {
            for (Integer permissionId : form.getPermission()) {
                permissions.add(new PermissionDto(permissionId));
            }
        }
        try {
            // A role with no id is new; an existing id means delete when the DELETE parameter is
            // present and update otherwise.
            if (role.getId() == null) {
                securityManager.createRole(user, role, project, permissions, actionData, form.getTemplateRoleId());
            } else if (isDeleting(request)) {
                securityManager.deleteRole(user, role, project, actionData);
            } else {
                securityManager.updateRole(user, role, project, permissions, actionData);
            }
        } catch (Throwable ex) {
            // Any failure is reported as a global message and the user still goes to the return
            // view, so errors never reach the form's field bindings.
            globalMessages.addMessage(2, ex.getMessage());
        }

        return new ModelAndView(getReturnView(form));
    }

    /**
     * Registers an editor that trims bound String values.
     */
    @Override
    protected void initBinder(final HttpServletRequest request, final ServletRequestDataBinder binder) throws Exception {
        super.initBinder(request, binder);

        // With false, the trimmer keeps empty strings as "" instead of turning them into null.
        binder.registerCustomEditor(String.class, new StringTrimmerEditor(false));
    }

    /**
     * Load the required state for the form.
     */
    protected Map<String, Object> referenceData(
        HttpServletRequest request, Object command, Errors errors) throws Exception {

        EditRoleForm form = (EditRoleForm) command;

        Map<String, Object> model = new HashMap<String, Object>();

        boolean notEditableRole = false;
        Integer groupId = form.getGroup_id();

        Integer roleId = form.getRole_id();
        if (roleId != null) {
            RoleDto role = roleDao.findById(roleId);
            model.put("role", role);

            if (role != null) {
                form.setDescription(role.getDescription());
                form.setDetails(role.getDetails());

                //set up if this role can be editable
                notEditableRole = "sysadmin".equals(role.getName()) || "Project Admin".equals(role.getName());
            }
        } else if (form.getTemplateRoleId() != null) {
        	RoleDto role = roleDao.findById(form.getTemplateRoleId());
        	if (role != null) {
        		String copyOf = "Copy of ";
        		// The "Copy of " prefix is added only when the field is blank or still prefixed,
        		// so text the user typed survives redisplays; a template described as "Developer"
        		// gives "Copy of Developer".
        		if (StringUtils.isBlank(form.getDescription()) || form.getDescription().startsWith(copyOf))
        			form.setDescription(copyOf + StringUtils.defaultString(role.getDescription()));

        		if (StringUtils.isBlank(form.getDetails()) || form.getDetails().startsWith(copyOf))
        			form.setDetails(copyOf + StringUtils.defaultString(role.getDetails()));
        	} else {
				// An unknown template id clears both fields instead of keeping stale copies.
				form.setDescription("");
				form.setDetails("");
        	}
        }


        // Permissions

        List<PermissionDto> permissions = new ArrayList<PermissionDto>();

        // A positive template id takes priority over the edited role id, so permissions are
        // pre-checked from the template when copying.
        Integer sourceRoleId = ((form.getTemplateRoleId() != null && form.getTemplateRoleId() > 0) ? form.getTemplateRoleId() : roleId);
		Map<PermissionDto, Set<RoleDto>> supportedPermissions =
            groupRolePermissionDao.findSupportedPermissions(groupId, sourceRoleId);
        List<Integer> checked = new ArrayList<Integer>(supportedPermissions.size());

        for (Map.Entry<PermissionDto, Set<RoleDto>> entry : supportedPermissions.entrySet()) {
            final PermissionDto permission = entry.getKey();
            permissions.add(permission);
            final Set<RoleDto> granted = entry.getValue();
            // A permission is pre-checked only when its set of granting roles is non-null and not
            // empty.
            if (granted != null && ! granted.isEmpty()) {
                checked.add(permission.getId());
            }
        }
		form.setPermission(checked);

        boolean accountCanAdminRoles = false;
        if (!notEditableRole) {
            try {
                // Being allowed to administer roles is worked out by whether validate throws for
                // the group's project; any exception means the user cannot.
                securityManager.validate(ControllerUtils.getCurrentUser(request), getProjectByGroupId(groupId));
                accountCanAdminRoles = true;
            } catch (Exception ignore) {
            }
        }

        String roleType = GroupDto.ACCOUNT_GROUP.getId().equals(groupId) ? "Group" : "Role";
        // For example editing role 7 outside the account group gives the title "Edit Role" and the
        // button label "Save".
        String title = (roleId == null ? "Create New" : "Edit") + " " + roleType;
        String submitButtonLabel = roleId == null ? "Create" : "Save";

        List<RoleDto> availableRoles = roleDao.findByGroupId(groupId);

        model.put("permissions", permissions);
        model.put("notEditableRole", notEditableRole);
        model.put("accountCanAdminRoles", accountCanAdminRoles);
        model.put("roleType", roleType);
        model.put("title", title);
        model.put("submitButtonLabel", submitButtonLabel);
        model.put("availableRoles", availableRoles);

        return model;
    }

    private ProjectDto getProjectByGroupId(Integer groupId) {
        ProjectDto project = null;
        GroupDto group = groupDao.findById(groupId);
        if (group != null && group.getProjectId() != null) {
            project = projectDao.findById(group.getProjectId());
        }
        return project;
    }

    private boolean isDeleting(HttpServletRequest request) {
    	// Only the presence of the DELETE parameter counts, not its value.
    	return request.getParameter("DELETE") != null;
	}

	@Override
    protected boolean suppressValidation(HttpServletRequest request, Object command) {
        if (super.suppressValidation(request, command)) {
            return true;
        }

    	EditRoleForm form = (EditRoleForm)command;
    	// Deletes and template reloads skip validation, matching the early return in onSubmit for
    	// the reload case.
    	return isDeleting(request) || (request.getParameter("SUBMIT") == null && form.getTemplateRoleId() != null);
	}

	/**
     * Validator servlet methods.
     */
    public boolean supports(Class clazz) {
        return EditRoleForm.class.equals(clazz);
    }

    /**
     * Validator servlet methods.
     */
    public void validate(Object target, Errors errors) {
        EditRoleForm form = (EditRoleForm) target;

        RoleDto role = roleDao.findByNameAndGroupId(form.getDescription(), form.getGroup_id());
        // A role found under the same name counts as a duplicate unless it is the very role being
        // edited, so saving a role without renaming it is accepted.
        if (role != null && (form.getRole_id() == null || ! role.getId().equals(form.getRole_id()))) {
            String roleType = GroupDto.ACCOUNT_GROUP.getId().equals(form.getGroup_id()) ? "Group" : "Role";

            errors.rejectValue("description", null, roleType + " already exists");
        }
    }

    // Spring injected properties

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

    public void setGlobalMessages(GlobalMessages globalMessages) {
        this.globalMessages = globalMessages;
    }
}
