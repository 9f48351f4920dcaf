package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.project.BaselineFilterType;
import com.oblavel.codebeamer.controller.support.DefaultBaselineKey;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.controller.validators.parameter.RequestParameterValidator;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.ui.view.BaselineRenderer;
import com.oblavel.codebeamer.ui.view.table.DocumentListDecorator;
import java.security.Principal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ProjectController extends AbstractJsonController {
	
	@Autowired
	private ProjectManager projectManager;
	@Autowired
	private UserManager userManager;
	@Autowired
	private ArtifactManager artifactManager;
	@Autowired
	private BaselineRenderer baselineRenderer;
	@Autowired
	private RequestParameterValidator<String, BaselineFilterType> baselineFilterTypeValidator;

	/**
	 * Set member roles in a project
	 *
	 * @return success=true/false
	 */
	@RequestMapping(value = "/ajax/proj/setMemberRole.spr", method = RequestMethod.POST)
	public JsonView setMemberRoleAjax(HttpServletRequest request,
									  @RequestParam("proj_id") Integer projectId,
									  @RequestParam(value = "member_type", required=false) Integer memberTypeId,
									  @RequestParam("member_id") Integer memberId,
									  @RequestParam("role_ids") String roleIds[]) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);
		ProjectDto project = cache.getProject(projectId);
		if (!cache.hasPermission(project, ProjectPermission.members_admin)) {
			return new JsonView("{\"success\":false}");
		}
		try {
			Principal member = EntityCache.ARTIFACT_TYPE.equals(memberTypeId) ? userManager.getUserGroup(memberId) : cache.getUser(memberId);
			List<String> roles = roleIds != null ? Arrays.asList(roleIds) : Collections.EMPTY_LIST;
			projectManager.setProjectMemberRoles(user, project, member, roles, new ActionData<>(null, null, request));
		} catch (Exception ex) {
			if (ex.getCause() != null && ex.getCause() instanceof AccessRightsException) {
				return getAccessRightJsonView(ex);
			}
	        return new JsonView("{\"success\":false}");
	    }
		return new JsonView("{\"success\":true}");
	}

	private JsonView getAccessRightJsonView(Exception ex){
		String message = new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(ex.getCause().getMessage())));
		return new JsonView("{\"success\":false, \"message\": \"" + message + "\"}");
	}

	/**
	 * Remove a member from a project
	 *
	 * @return return to back to the "proj/members" page
	 */
	@RequestMapping(value = "/proj/removeMember.spr", method = RequestMethod.GET)
	public String removeMember(HttpServletRequest request,
							   @RequestParam("proj_id") Integer projectId,
							   @RequestParam(value = "member_type", required = false) Integer memberTypeId,
							   @RequestParam("member_id") Integer memberId, Model model) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);
		ProjectDto project = cache.getProject(projectId);
		Principal member = EntityCache.ARTIFACT_TYPE.equals(memberTypeId) ? userManager.getUserGroup(memberId) : cache.getUser(memberId);
		try {
			projectManager.setProjectMemberRoles(user, project, member, null, new ActionData<String, Object>(request));
		} catch (Exception ex) {
			GlobalMessages.getInstance(request).error("errors.message", GlobalMessages.getMessage(ex, false));
			if (ex instanceof AccessRightsException) {
				throw (AccessRightsException)ex;
			}
		}
		return "redirect:" + StringUtils.defaultIfEmpty(request.getHeader("referer"), "/proj/members.spr?proj_id=" + projectId);
	}

	/**
	 * Remove a member from a project
	 *
	 * @return success=true/false
	 */
	@RequestMapping(value = "/ajax/proj/removeMember.spr", method = RequestMethod.POST)
	public JsonView removeMemberAjax(HttpServletRequest request,
									 @RequestParam("proj_id") Integer projectId,
									 @RequestParam(value = "member_type", required = false) Integer memberTypeId,
									 @RequestParam("member_id") Integer memberId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);
		ProjectDto project = cache.getProject(projectId);
		Principal member = EntityCache.ARTIFACT_TYPE.equals(memberTypeId) ? userManager.getUserGroup(memberId) : cache.getUser(memberId);
		try {
			projectManager.setProjectMemberRoles(user, project, member, null, new ActionData<String, Object>(request));
		} catch (Exception ex) {
			if (ex.getCause() != null && ex.getCause() instanceof AccessRightsException) {
				return getAccessRightJsonView(ex);
			}
			return new JsonView("{\"success\":false}");
		}
		return new JsonView("{\"success\":true}");
	}
	
	/**
	 * Leave a project
	 * @return redirect back to the given URL
	 */
	@RequestMapping(value = "/proj/leaveProject.spr", method = RequestMethod.POST)
	public String leaveProject(HttpServletRequest request,
							   @RequestParam("proj_id") Integer projectId,
							   @RequestParam(value = "referrer", required = false) String referrer,
							   @RequestParam(value = "comment", required = false) String comment,
							   Model model) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		EntityCache cache = EntityCache.getInstance(user);
		ProjectDto project = cache.getProject(projectId);
		ActionData<String,Set<ProjectManager.ActionOptions>> options = new ActionData<>(request);
		options.setComment(StringUtils.trimToNull(comment));
		options.setData(EnumSet.of(ProjectManager.ActionOptions.NO_PERMISSION_CHECK));
		try {
			projectManager.setProjectMemberRoles(user, project, user, null, options);
		}catch (Exception ex){
			GlobalMessages.getLocalMessages(request).error(ex);
		}
		return "redirect:" + getBackURL(request, referrer, null);
	}

	/**
	 * Show a list of baseline for the given project
	 *
	 * @return the JSP to show all baselines of a project
	 */
	@RequestMapping(value = "/proj/baselines.spr", method = RequestMethod.GET)
	public String showProjectBaselines(HttpServletRequest request,
									   HttpServletResponse response,
									   @RequestParam(value = "proj_id", required = false) Integer projectId,
									   @RequestParam(value = "create_new_baseline", required = false)boolean createNewBaseline,
									   @RequestParam(value = "compare_with", required = false) Integer compareWith,
									   @RequestParam(value = "baseline1", required = false) Integer baseline1,
									   @RequestParam(value = "baseline2", required = false) Integer baseline2,
									   @RequestParam(value = "baselineFilterType", required = false) String baselineFilterTypeAsString,
									   @RequestParam(value = "artifactType", required = false) Integer artifactType,
									   Model model,
									   Locale locale) {
		BaselineFilterType baselineFilterType = null;
		if (baselineFilterTypeAsString != null) {
			baselineFilterTypeValidator.validate(request, response, baselineFilterTypeAsString);
			baselineFilterType = baselineFilterTypeValidator.translate(baselineFilterTypeAsString);
		}

		UserDto user = ControllerUtils.getCurrentUser(request);

		ProjectDto project = projectId != null ? projectManager.findById(user, projectId):  ControllerUtils.getCurrentProject(request);
      List<ArtifactDto> baselines = (baselineFilterType == null || baselineFilterType.equals(BaselineFilterType.ALL) || baselineFilterType.equals(BaselineFilterType.ARTIFACT_BASELINE))
			? artifactManager.findBaselineTagsByTypeId(request, user, project, artifactType) : artifactManager.findProjectBaselineTags(request, user, project);

		model.addAttribute("user", user);
		model.addAttribute("locale", locale);

		model.addAttribute("baselines", ArtifactRevision.wrap(baselines));
		model.addAttribute("completedBaselines", ArtifactRevision.wrap(baselines));

		model.addAttribute("createNewBaseline", Boolean.valueOf(createNewBaseline));
		model.addAttribute("isBaselineCreationRunning", Boolean.FALSE);

		model.addAttribute("compareWith", compareWith);
		model.addAttribute("baseline1", baseline1);
		model.addAttribute("baseline2", baseline2);
		model.addAttribute("isComparisonPage", Boolean.valueOf(baseline1 != null && baseline2 != null));
		model.addAttribute("baselineRenderer", baselineRenderer);
		model.addAttribute("baselineDecorator", new DocumentListDecorator(request));

		return "/admin/project/baselines.jsp";
	}

	/**
	 * Show a list of baseline for the given project
	 *
	 * @return the JSP to show all baselines of a project
	 */
	@RequestMapping(value = "/proj/ajax/baselines.spr", method = RequestMethod.GET)
	public String showProjectBaselineSelector(HttpServletRequest request,
												@RequestParam(value = "proj_id", required = false) Integer projectId,
												@RequestParam(value = "baseline_param_name", required = false) String baselineParamName,
												@RequestParam(value = "selection_side", required = false) String selectionSide,
												Model model,
												Locale locale) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		ProjectDto project = projectId != null ? projectManager.findById(user, projectId):  ControllerUtils.getCurrentProject(request);
		List<ArtifactDto> baselines = artifactManager.findBaselineTags(request, user, project, null);

		model.addAttribute("user", user);
		model.addAttribute("locale", locale);
		model.addAttribute("project", project);
		model.addAttribute("baselines", baselines);
		model.addAttribute("completedBaselines", baselines);
		model.addAttribute("baselineParamName", baselineParamName);
		model.addAttribute("baselineRenderer", baselineRenderer);
		model.addAttribute("baselineDecorator", new DocumentListDecorator(request));
		if (selectionSide != null) {
			model.addAttribute("selectionSide",selectionSide);
		}
		return "/admin/project/selectDefaultBaseline.jsp";
	}

	/**
	 * Set the default baseline for the given session
	 *
	 * @return success=true, if the baseline was set for the given session
	 */
	@RequestMapping(value = "/proj/ajax/default/baseline.spr", method = RequestMethod.POST)
	public JsonView setDefaultBaselineForSession(HttpServletRequest request,
												 @RequestParam(value = "baseline_id", required = false) Integer baselineId) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		JsonView result = new JsonView("{\"success\":false}");
		try {
			ArtifactDto baseline = artifactManager.findById(user, baselineId);
			// only artifacts of type 12 are accepted as default baseline
			if (baseline != null && baseline.isA(12)) {
				request.getSession().setAttribute(DefaultBaselineKey.DEFAULT_BASELINE_KEY.getName(), baselineId);
				result = new JsonView("{\"success\":true}");
			}
		}
		catch (Exception ex) {
			result = new JsonView("{\"success\":false}");
		}

		return result;
	}

	/**
	 * Grant the given {@link ProjectRole} principal on the given project.
	 */
	protected void grantProjectRole(final HttpServletRequest request, final ProjectRole projectRole, Principal principal, String comment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = projectRole.getProject();
		final RoleDto role = projectRole.getType();

		projectManager.grantProjectRole(user, project, role, principal, new ActionData<>(comment, "", request));
	}
	
	/**
	 * Revoke the given {@link ProjectRole} principal on the given project.
	 */
	protected void revokeProjectRole(final HttpServletRequest request, final ProjectRole projectRole, Principal principal, String comment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = projectRole.getProject();
		final RoleDto role = projectRole.getType();
		
		projectManager.revokeProjectRole(user, project, role, principal, new ActionData<>(comment, "", request));
	}
	
	protected Map<String, Object> getProjectReferenceConfig(final Locale locale, final Set<ProjectDto> projects, final Set<EntityPermission> permissions, final Set<String> qualifiers) {
		List<LabelValueBean> qualifierList = Collections.emptyList();
		if (qualifiers != null && qualifiers.size() > 0) {
			qualifierList = new ArrayList<LabelValueBean>(qualifiers.size());
			
			for (String qualifier : qualifiers) {
				qualifierList.add(new LabelValueBean(projectManager.getText(locale, "project.category." + qualifier + ".label", qualifier), qualifier));
			}
			
			if (qualifierList.size() > 1) {
				Collections.sort(qualifierList, new Comparator<LabelValueBean>() {
					Collator collator = Collator.getInstance(locale);
						
					@Override
					public int compare(final LabelValueBean category1, final LabelValueBean category2) {
						return this.collator.compare(category1.getLabel(), category2.getLabel());
					}
				});
			}
		}
		
		List<Map<String, Object>> permissionList = Collections.emptyList();
		if (permissions != null && permissions.size() > 0) {
			permissionList = new ArrayList<Map<String, Object>>(permissions.size());
			
			for (EntityPermission permission : permissions) {
				if (permission instanceof ProjectPermission) {
					final Map<String, Object> permissionInfo = new HashMap<String, Object>(4);
					permissionInfo.put("id", permission.bit());
					permissionInfo.put("name", projectManager.getText(locale, "permission." + permission.name() + ".label", permission.name()));
					permissionInfo.put("title", projectManager.getText(locale, "permission." + permission.name() + ".tooltip", ""));
					permissionList.add(permissionInfo);
				}
			}
		}
		
		List<NamedDto> projectList = Collections.emptyList();
		if (projects != null && projects.size() > 0) {
			projectList = new ArrayList<NamedDto>(projects.size());
			
			for (ProjectDto project : projects) {
				projectList.add(new ReadOnlyNamedDto(project));
			}
		}
		
		Map<String, Object> config = new HashMap<String, Object>(4);
		config.put("qualifiers", qualifierList);
		config.put("permissions", permissionList);
		config.put("projects", projectList);
		return config;
	}
	
	protected Collection<? extends ReferenceFilterDto> getProjectReferenceFilters(final Locale locale, final JsonNode config) {
		List<ReferenceFilterDto> references = Collections.emptyList();
			
		if (config != null) {
			final Set<String> qualifiers = new LinkedHashSet<String>();
			final JsonNode permissions = config.get("permissions");
			if (permissions != null && permissions.isArray() && permissions.size() > 0) {
				long bitmask = 0L;
				for (final Iterator<JsonNode> it = permissions.iterator(); it.hasNext();) {
					final JsonNode permission = it.next();
					if (permission != null && permission.has("id")) {
						bitmask |= permission.get("id").asInt();
					}
				}
				
				for (ProjectPermission permission : EnumSetHandler.decode(ProjectPermission.class, bitmask)) {
					qualifiers.add(permission.name());
				}
			}
			final JsonNode qualifiers_ = config.get("qualifiers");
			if (qualifiers_ != null && qualifiers_.isArray() && qualifiers_.size() > 0) {
				for (final Iterator<JsonNode> it = qualifiers_.iterator(); it.hasNext();) {
					final JsonNode qualifier = it.next();
					if (qualifier != null && qualifier.has("value")) {
						final String category = normalizeCategory(locale, qualifier.get("value").asText());
						if (category != null) {
							qualifiers.add(category);
						}
					}
				}
			}
		
			final JsonNode projects = config.get("projects");
			if (projects != null && projects.isArray() && projects.size() > 0) {
				references = new ArrayList<ReferenceFilterDto>((qualifiers.size() > 0 ? 1 : 0) + projects.size());
				if (qualifiers.size() > 0) {
					references.add(new ReferenceFilterDto(null, StringUtils.join(qualifiers, ","), EntityCache.PROJECT_TYPE, null, null));
				}
				for (final Iterator<JsonNode> it = projects.iterator(); it.hasNext();) {
					final JsonNode project = it.next();
					if (project != null && project.has("id")) {
						final int projId = project.get("id").asInt(); 
						if (projId > 0) {
							references.add(new ReferenceFilterDto(null, null, EntityCache.PROJECT_TYPE, new ReferenceDto(EntityCache.PROJECT_TYPE, Integer.valueOf(projId)), null));
						}
					}
				}
			} else {
				references = Collections.singletonList(new ReferenceFilterDto(null, (qualifiers.isEmpty() ? null : StringUtils.join(qualifiers, ",")), EntityCache.PROJECT_TYPE, null, null));
			}
		} else {
			references = Collections.singletonList(new ReferenceFilterDto(null, null, EntityCache.PROJECT_TYPE, null, null));
		}
		
		return references;
	}

	protected Map<String, Object> getProjectMembersConfig(final HttpServletRequest request, final ProjectDto project, final Set<EntityPermission> permissions, final Set<String> qualifiers) {
		List<Map<String, Object>> roleList = Collections.emptyList();
		final List<RoleDto> roles = getDefinedRoles(request, project.getId());
		if (roles != null && roles.size() > 0) {
			roleList = new ArrayList<Map<String, Object>>(roles.size());
			
			for (RoleDto role : roles) {
				final Map<String, Object> roleInfo = new HashMap<String, Object>(4);
				roleInfo.put("id", role.getId());
				roleInfo.put("name", role.getName());
				roleInfo.put("description", role.getDescription());
				roleInfo.put("selected", (qualifiers != null && qualifiers.contains(role.getId().toString())));
				roleList.add(roleInfo);
			}
		}
		
		List<Map<String, Object>> permissionList = Collections.emptyList();
		if (permissions != null && permissions.size() > 0) {
			permissionList = new ArrayList<Map<String, Object>>(permissions.size());
			
			for (EntityPermission permission : permissions) {
				if (permission instanceof ProjectPermission) {
					final Map<String, Object> permissionInfo = new HashMap<String, Object>(4);
					permissionInfo.put("id", permission.bit());
					permissionInfo.put("name", projectManager.getText(request, "permission." + permission.name() + ".label", permission.name()));
					permissionInfo.put("title", projectManager.getText(request, "permission." + permission.name() + ".tooltip", ""));
					permissionList.add(permissionInfo);
				}
			}
		}
		
		final Map<String, Object> memberConfig = new HashMap<String, Object>(8);
		memberConfig.put("id", project.getId());
		memberConfig.put("name", project.getName());
		memberConfig.put("roles", roleList);
		memberConfig.put("permissions", permissionList);
		return memberConfig;
	}

	protected ReferenceFilterDto getProjectMembersFilter(final Locale locale, final JsonNode project) {
		ReferenceFilterDto projectMembersReference = null;
		
		if (project != null && project.has("id")) {
			projectMembersReference = new ReferenceFilterDto(null, null, EntityCache.USER_TYPE, new ReferenceDto(EntityCache.PROJECT_TYPE, Integer.valueOf(project.get("id").asInt())), null);
			
			final Set<String> qualifiers = new LinkedHashSet<String>();
			final JsonNode roles = project.get("roles");
			if (roles != null && roles.isArray() && roles.size() > 0) {
				for (final Iterator<JsonNode> it = roles.iterator(); it.hasNext();) {
					final JsonNode role = it.next();
					if (role != null && role.has("id") && role.has("selected") && role.get("selected").asBoolean()) {
						qualifiers.add(role.get("id").asText());
					}
				}
			}
			
			final JsonNode permissions = project.get("permissions");
			if (permissions != null && permissions.isArray() && permissions.size() > 0) {
				long bitmask = 0L;
				for (final Iterator<JsonNode> it = permissions.iterator(); it.hasNext();) {
					final JsonNode permission = it.next();
					if (permission != null && permission.has("id")) {
						bitmask |= permission.get("id").asInt();
					}
				}
				
				for (ProjectPermission permission : EnumSetHandler.decode(ProjectPermission.class, bitmask)) {
					qualifiers.add(permission.name());
				}
			}
			
			if (qualifiers.size() > 0) {
				projectMembersReference.setName(StringUtils.join(qualifiers, ","));
			}
		}
		
		return projectMembersReference;
	}
}
