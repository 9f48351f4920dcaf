package com.oblavel.codebeamer.controller;
import com.oblavel.codebeamer.controller.form.EditRoleForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.util.HtmlUtils;

@Controller
public class ProjectController extends AbstractJsonController {
	public static final Logger logger = Logger.getLogger(ProjectController.class);

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private ProjectDao projectDao;

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private UserManager userManager;

	@Autowired
	private RoleDaoImpl roleDao;

	@RequestMapping(value="/proj/admin/editRole.spr", method = RequestMethod.GET)
	public String editRole(HttpServletRequest request, @RequestParam("proj_id")  Integer projectId,
			@RequestParam(value = "role_id", required = false) Integer roleId,
			@RequestParam(value = "templateId", required = false) Integer templateId,
			@ModelAttribute("command") EditRoleForm form,
			Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		EntityCache cache = EntityCache.getInstance(user);

		ProjectDto project = cache.getProject(projectId);

		boolean editable = cache.hasPermission(project, ProjectPermission.project_admin);

		RoleDto stereotype = null;

		ArtifactDto attributes = null;
		// A "role" already in the model comes from a failed POST and takes precedence, so the page
		// shows what was being edited rather than reloading it.
		if (model.containsAttribute("role")) {
			attributes = (ArtifactDto)model.asMap().get("role");
		} else if (roleId != null) {
			ProjectRole projectRole = projectManager.getProjectRole(user, projectId, roleId);
			if (projectRole != null) {
				stereotype = projectRole.getType();
				attributes = projectRole.getAttributes();
			}
		}

		ArtifactDto template = null;
		// A new role (no attributes, or attributes without an id) takes its default permissions
		// from a template: the requested one, or else the first role in the model's "roles" list,
		// whose id is then passed on as templateId.
		if (attributes == null || attributes.getId() == null) {
			addRoleInfo(request.getLocale(), model, user, project, ProjectDao.MEMBERSHIP_ACCEPTED, false);

			if (templateId != null) {
				ProjectRole templateRole = projectManager.getProjectRole(user, projectId, templateId);
				if (templateRole != null) {
					template = templateRole.getAttributes();
				}
			} else {
				@SuppressWarnings("unchecked")
				List<ProjectRole> roles = (List<ProjectRole>)model.asMap().get("roles");
				if (roles != null && roles.size() > 0) {
					ProjectRole templateRole = roles.get(0);
					templateId = templateRole.getId();
					template = templateRole.getAttributes();
				}
			}
		}

        // The role's status id is the permission bitmask; a missing status means no permissions
        // are checked.
        int bitmask = 0;
		if (attributes != null) {
			// The role named "Project Admin" is never editable, even by a project administrator.
			editable = editable && !"Project Admin".equals(attributes.getName());

			if (attributes.getStatus() != null && attributes.getStatus().getId() != null) {
				bitmask = attributes.getStatus().getId();
			}
		} else if (template != null && template.getStatus() != null && template.getStatus().getId() != null) {
			bitmask = template.getStatus().getId();
		}

        ProjectPermission[] supportedPermissions = ProjectPermission.values();
		Map<NamedDto, Boolean> permissions = new LinkedHashMap<NamedDto, Boolean>(supportedPermissions.length);
		for (ProjectPermission permission : supportedPermissions) {
        	// deprecated permissions are not offered for editing
        	try {
        		// Deprecation is declared on the enum constant's field, so reflection is needed to
        		// see it; a lookup failure silently drops that permission from the list.
        		Field field = ProjectPermission.class.getField(permission.name());
        		if (!field.isAnnotationPresent(Deprecated.class)) {
        			// The form keys each permission by its bit, and the POST handler ORs the
        			// submitted bits back into one mask, so the bit values must stay distinct.
        			permissions.put(new NamedDto(permission.bit(), permission.name()), permission.check(bitmask));
        		}
			} catch (Throwable e) {}
		}

        List<ArtifactDto> history = Collections.emptyList();
        // Version 1 has no earlier revisions, so history is only loaded when the version is above
        // 1 and covers versions before the current one.
        if (attributes != null && attributes.getId() != null && attributes.getVersion() > 1) {
        	history = artifactDao.getRevisionHistory(null, attributes.getId(), attributes.getVersion() - 1, null).getList();
        }

        String name;
        if (stereotype != null) {
			name = projectManager.getText(request, "role." + stereotype.getName() + ".label", StringUtils.defaultString(stereotype.getName()));
        } else {
        	name = request.getParameter("name");
        }

        String description = request.getParameter("description");
        // The assignments inside the condition are deliberate: with a stereotype, the role's own
        // description wins, then the stereotype's, then the localized tooltip; the request
        // parameter is only kept when there is no stereotype.
        if (stereotype != null && (description = attributes.getDescription()) == null && (description = stereotype.getDescription()) == null) {
        	description = projectManager.getText(request, "role." + stereotype.getName() + ".tooltip", "");
        }

		model.addAttribute("actionType", roleId == null ? "create" : "edit");
		model.addAttribute("project", project);
		model.addAttribute("role",  attributes);
		model.addAttribute("name", name);
		model.addAttribute("description", description);
		model.addAttribute("templateId", templateId);
		model.addAttribute("permissions", permissions.entrySet());
		model.addAttribute("history", history);
		model.addAttribute("editable", Boolean.valueOf(editable));

		// initialize the form from the resolved name and description
		if (form.getName() == null) {
			form.setName(name);
			form.setDescription(description);

			model.addAttribute("command", form);
		}

		return "/admin/project/editRole.jsp";
	}

	@ModelAttribute("command")
	public final EditRoleForm getForm() {
		return new EditRoleForm();
	}

	@RequestMapping(value="/proj/admin/editRole.spr", method = RequestMethod.POST)
	public String crudRole(HttpServletRequest request, @RequestParam("proj_id")  Integer projectId,
			@RequestParam(value = "role_id", required = false) Integer roleId,
			@RequestParam(value = "name", required = false) String name,
			@RequestParam(value = "description", required = false) String description,
			@RequestParam(value = "permission", required = false)  String[] permissions,
			@RequestParam(value = "templateId", required = false) Integer templateId,
			@ModelAttribute("command") @Valid EditRoleForm form, BindingResult result,
			Model model) throws AccessRightsException {
		// A cancel skips all validation and changes and goes straight back to the members page.
		if (request.getParameter("_cancel") == null) {
			if (result.hasErrors()) {
				for (FieldError error : result.getFieldErrors()) {
				    GlobalMessages.getLocalMessages(request).error(HtmlUtils.htmlEscape(error.getDefaultMessage()));
				}

				// On validation errors the GET view is rebuilt with the same form, so the user's
				// input stays on the page.
				return editRole(request, projectId, roleId, templateId, form, model);
			}

			UserDto user = ControllerUtils.getCurrentUser(request);

			EntityCache cache = EntityCache.getInstance(user);

			ProjectDto project = cache.getProject(projectId);

			if (!cache.hasPermission(project, ProjectPermission.project_admin)) {
				throw new AccessRightsException(projectManager.getText(request, "proj.admin.permission.denied", "The user {0} is not authorized to administer the project.", user != null ? user.getName() : "--"));
			}

			ProjectRole projectRole = projectManager.getProjectRole(user, projectId, roleId);
			try {
				ActionData info = new ActionData<>(request);

				// The presence of a DELETE parameter, whatever its value, selects deletion; a
				// delete with no existing role does nothing and redirects.
				if (request.getParameter("DELETE") == null) {
					RoleDto role = roleDao.findById(roleId);

					name = StringUtils.trimToNull(name);
					description = StringUtils.trimToNull(description);

					if (name == null) {
						throw new IllegalArgumentException(projectManager.getText(request, "role.name.required", "Name is required."));
					} else {
						// A role is renamed in place only when this project is its sole user;
						// otherwise a rename would change the role for other projects, so the
						// typed name selects an existing role or a new one instead.
						Set<Integer> usedBy = projectDao.findProjectIdsUsingRole(role != null ? role.getId() : null);
						if (usedBy.size() == 1 && usedBy.contains(projectId)) {
							String localName = projectManager.getText(request, "role." + role.getName() + ".label", role.getName());

							// Entering the role's stored name or its localized label counts as no
							// change, so showing a translated label does not trigger a rename.
							if (!StringUtils.equals(name, role.getName()) && !StringUtils.equals(name, localName)) {
								// The clone keeps the instance returned by the DAO unchanged when
								// the rename is applied.
								role = (RoleDto) role.clone();//don't touch the original
								role.setName(name);
								role.setDescription(null);

								try {
									roleDao.update(role);
								} catch (DuplicateKeyException ex) {
									// the name is already taken: resolve the existing role by its name
									role = getRoleByLocalName(request.getLocale(), name);
								}
							}
						} else {
							// the role is shared, so resolve the role by its (local) name instead of renaming it
							role = getRoleByLocalName(request.getLocale(), name);
						}
					}

					// A description equal to the stored or localized default is cleared to null,
					// so the role keeps following its default text instead of saving a copy of it.
					if (description != null && (description.equals(role.getDescription()) || description.equals(projectManager.getText(request, "role." + role.getName() + ".tooltip", role.getDescription())))) {
						description = null;
					}

					EnumSet<ProjectPermission> rolePermissions = EnumSet.noneOf(ProjectPermission.class);
					if (permissions != null && permissions.length > 0) {
						int bitmask=0;
						for (String permbit:permissions) {
							// Values that do not parse as integers count as 0 and add no
							// permission.
							bitmask |= NumberUtils.toInt(permbit, 0);
						}

						rolePermissions = EnumSetHandler.decode(ProjectPermission.class, bitmask);
					}

					// A role that does not yet exist in this project is created from the template
					// role; otherwise the existing project role is redefined.
					if (projectRole == null) {
						projectManager.createRole(user, project, role, description, rolePermissions, roleDao.findById(templateId), info);
					} else {
						projectManager.redefineRole(user, projectRole, role, description, rolePermissions, info);
					}
				} else if (projectRole != null) {
					projectManager.deleteRole(user, project, projectRole.getType(), info);
				}
			} catch (Throwable ex) {
				// Expected failures (bad input, access denied, vetoed change) are only shown to
				// the user; anything else is also logged.
				if (!(ex instanceof IllegalArgumentException || ex instanceof AccessRightsException || ex instanceof ChangeVetoedException)) {
					logger.error("crudRole() failed", ex);
				}

			    GlobalMessages.getLocalMessages(request).error(StringUtils.isEmpty(ex.getMessage()) ? ex.toString() : ex.getMessage());

			    // Putting the stored attributes back as "role" makes editRole show the existing
			    // role instead of looking it up again.
			    if (projectRole != null) {
			    	model.addAttribute("role", projectRole.getAttributes());
			    }

			    return editRole(request, projectId, roleId, templateId, form, model);
			}
		}

		return "redirect:/proj/members.spr?proj_id=" + projectId;
	}

	@RequestMapping(value = "/proj/admin/deleteRoleFromMembersPage.spr", method = RequestMethod.GET)
	public String deleteRoleFromMembersPage(HttpServletRequest request,
			@RequestParam("proj_id") Integer projectId,
			@RequestParam(value = "role_id") Integer roleId,
			Model model) throws AccessRightsException {

		UserDto user = ControllerUtils.getCurrentUser(request);

		EntityCache cache = EntityCache.getInstance(user);

		ProjectDto project = cache.getProject(projectId);

		if (!cache.hasPermission(project, ProjectPermission.project_admin)) {
			throw new AccessRightsException(projectManager.getText(request, "proj.admin.permission.denied", "The user {0} is not authorized to administer the project.", user != null ? user.getName() : "--"));
		}

		ProjectRole projectRole = projectManager.getProjectRole(user, projectId, roleId);
		try {

			// Failures are swallowed here, so the user is redirected back whether or not the
			// delete happened.
			projectManager.deleteRole(user, project, projectRole.getType(), null);
		} catch (Exception ex) {
			if (!(ex instanceof IllegalArgumentException || ex instanceof AccessRightsException || ex instanceof ChangeVetoedException)) {
				logger.error("crudRole() failed", ex);
			}
		}

		// Redirects only to a local referer, so the header cannot send the user to another host.
		return "redirect:" + StringUtils.defaultIfEmpty(getLocalReferer(request), "/proj/members.spr?proj_id=" + projectId);
	}

	private static String getLocalReferer(HttpServletRequest request) {
		String referer = request.getHeader("referer");
		if (StringUtils.isNotEmpty(referer)) {
			try {
				URI uri = new URI(referer);
				String host = uri.getHost();
				// Accepts the referer when its host matches the server name, or when it is a
				// relative reference with no scheme and no authority; any other absolute or
				// network-path reference yields null, so the caller falls back to the members
				// page.
				if (host == null ? (uri.getScheme() == null && uri.getRawAuthority() == null) : host.equalsIgnoreCase(request.getServerName())) {
					return referer;
				}
			} catch (URISyntaxException ex) {
				// not a usable location
			}
		}
		return null;
	}

	/**
	 * Returns the permission states for a provided project role in a select revision of the role.
	 */
	@RequestMapping(value = "/proj/admin/rolePermissions.spr", method = RequestMethod.GET)
	@ResponseView
	public Map<String, Boolean> getRolePermissions(HttpServletRequest request, @RequestParam("proj_id") Integer projectId, @RequestParam("role_id") Integer roleId, @RequestParam("revision") Integer revision) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);
		ProjectDto project = cache.getProject(projectId);
		// Without project admin permission, or when the role or revision is not found, an empty
		// map is returned.
		Map<String, Boolean> result = Collections.emptyMap();

		if (cache.hasPermission(project, ProjectPermission.project_admin)) {
			ProjectRole projectRole = projectManager.getProjectRole(user, projectId, roleId);
			if (projectRole != null) {
				@SuppressWarnings("unchecked")
				ArtifactRevision<ArtifactDto> roleAttributesRevision = (ArtifactRevision) artifactDao.findRevision(projectRole.getAttributes().getId(), revision);
				if (roleAttributesRevision != null && roleAttributesRevision.getDto() != null) {
					int bitmask = 0;
					if (roleAttributesRevision.getDto().getStatus() != null && roleAttributesRevision.getDto().getStatus().getId() != null) {
						bitmask = roleAttributesRevision.getDto().getStatus().getId();
					}

			        ProjectPermission[] supportedPermissions = ProjectPermission.values();
					result = new LinkedHashMap<String, Boolean>(supportedPermissions.length);
					for (ProjectPermission permission : supportedPermissions) {
						// Unlike the edit page, every permission is reported here, including
						// deprecated ones, keyed by its bit as a string.
						result.put(String.valueOf(permission.bit()), permission.check(bitmask));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Resolves in order: exact stored name, case-insensitive label in the given locale, then in
	 * English, and finally roleDao.getRole, which handles a name that matches nothing.
	 */
	protected RoleDto getRoleByLocalName(final Locale locale, String name) {
		// A blank name is rejected with a localized message before any lookup.
		if (StringUtils.isBlank(name)) {
			throw new IllegalArgumentException(userManager.getText(locale, "docs.document.name.required", "Name is required."));
		}

		RoleDto role = roleDao.findByName(name);
		if (role == null) {
			List<RoleDto> roles = roleDao.findAll();

			for (RoleDto check : roles) {
				if (StringUtils.equalsIgnoreCase(name, projectManager.getText(locale, "role." + check.getName() + ".label", check.getName()))) {
					role = check;
					break;
				}
			}

			if (role == null) {
				for (RoleDto check : roles) {
					if (StringUtils.equalsIgnoreCase(name, projectManager.getText(Locale.ENGLISH, "role." + check.getName() + ".label", check.getName()))) {
						role = check;
						break;
					}
				}

				if (role == null) {
					role = roleDao.getRole(name, null);
				}
			}
		}

		return role;
	}
}
