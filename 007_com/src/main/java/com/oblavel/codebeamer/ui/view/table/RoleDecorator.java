package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.displaytag.model.TableModel;

/**
 * Localizes role names and descriptions through resource keys like "role.<name>.label", falling
 * back to the stored value. As a Comparator it orders roles by localized name, ignoring case.
 */
public class RoleDecorator extends FancyDateDecorator implements Comparator<RoleDto> {

	/** default static key prefix */
	public static final String ROLE_PREFIX = "role.";

	/** resource key postfix to select default name property */
	public static final String NAME_PROP = ".label";

	/** resource key postfix to select default description property */
	public static final String DESC_PROP = ".tooltip";

	private List<ProjectRole> projectRoles;

	public RoleDecorator() {
		super();
	}

	public RoleDecorator(HttpServletRequest request) {
		super(request);
	}

	/**
	 * Returns the decorated role.
	 * @return the decorated role.
	 */
	public RoleDto getRole() {
		return (RoleDto) getCurrentRowObject();
	}

	/**
	 * Returns the localized name of the given role.
	 *
	 * @return localized name of the given role
	 */
	public String getName(RoleDto role) {
		if (role != null) {
			// A null role name gives the key "role.null.label" with an empty fallback.
			return getText(ROLE_PREFIX + role.getName() + NAME_PROP, StringUtils.defaultString(role.getName()));
		}

		return null;
	}

	/**
	 * Returns the localized description of the given role.
	 *
	 * @return localized description of the given role
	 */
	public String getDescription(RoleDto role) {
		if (role != null) {
			// A non-empty project-role description whose id matches the role wins over the
			// resource text. projectRoles is set only in init, so before init this lookup is
			// skipped.
			if (CollectionUtils.isNotEmpty(this.projectRoles)) {
				for (ProjectRole projectRole : this.projectRoles) {
					String projectRoleDescription = projectRole.getAttributes().getDescription();
					int projectRoleId = projectRole.getAttributes().getGenericReferenceId();
					if (StringUtils.isNotEmpty(projectRoleDescription) && projectRoleId == role.getId()) {
						return projectRoleDescription;
					}
				}
			}
			return getText(ROLE_PREFIX + role.getName() + DESC_PROP, StringUtils.defaultString(role.getDescription()));
		}

		return null;
	}

	/**
	 * Returns the localized details (tooltip) of the given role.
	 *
	 * @return localized details of the given role
	 */
	public String getDetails(RoleDto role) {
		if (role != null) {
			return getText(ROLE_PREFIX + role.getName() + DESC_PROP, StringUtils.defaultString(role.getDetails()));
		}

		return null;
	}

	/**
	 * Returns the localized name for the current table row.
	 *
	 * @return localized name for the current table row
	 */
	public String getName() {
		return getName(getRole());
	}

	/**
	 * Returns the localized description for the current table row.
	 *
	 * @return localized description for the current table row
	 */
	public String getDescription() {
		return getDescription(getRole());
	}

	/**
	 * Returns a localized clone of the input role.
	 *
	 * @return localized clone of the input role
	 */
	public RoleDto localize(RoleDto role) {
		if (role != null) {
			// Returns a clone, so the caller's role keeps its stored name and description.
			RoleDto localized = (RoleDto) role.clone();

			localized.setName(getName(role));
			localized.setDescription(getDescription(role));

			return localized;
		}

		return role;
	}

	/**
	 * Returns a localized list of input roles.
	 *
	 * @param roles set of roles to localize
	 * @param sort true to sort the result list
	 * @return localized and sorted list of roles
	 */
	public List<RoleDto> localize(Collection<RoleDto> roles, boolean sort) {
		// Null or empty input gives an immutable empty list. Callers must not add to the result.
		List<RoleDto> result = Collections.emptyList();

		if (roles != null && roles.size() > 0) {
			result = new ArrayList<RoleDto>(roles.size());

			for (RoleDto role : roles) {
				if ((role = localize(role)) != null) {
					result.add(role);
				}
			}

			// Sorting uses the text locale and happens only when asked for and when there are at
			// least two roles.
			if (result.size() > 1 && sort) {
				Collections.sort(result, new NamedDto.NameComparator(getTextLocale(), false));
			}
		}

		return result;
	}

	@Override
	public int compare(RoleDto first, RoleDto second) {
		return NamedDto.compareStringIgnoreCase(getName(first), getName(second));
	}

	@Override
	public void init(PageContext context, Object decorated, TableModel tblModel) {
		super.init(context, decorated, tblModel);
		HttpServletRequest request = (HttpServletRequest) context.getRequest();

		ProjectDto project = ControllerUtils.getCurrentProject(request);
		// Without a current project no project-specific descriptions apply, so the list is empty
		// rather than null.
		if (project != null) {
			this.projectRoles = ProjectManager.getInstance().getProjectRoles(this.user, project.getId());
		} else {
			this.projectRoles = Collections.emptyList();
		}
	}
}
