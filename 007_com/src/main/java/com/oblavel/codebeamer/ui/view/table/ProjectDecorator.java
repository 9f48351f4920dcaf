/*
 * Renders the column values of a table of projects, one row at a time. getProject turns the
 * current row object into a ProjectDto, and each column getter reads one property of it. When
 * export is set, a getter returns plain values; otherwise it returns HTML-escaped text, links or
 * wiki-rendered markup. Roles and members come from the same row object, either from a map entry's
 * value or from the "roles" or "members" key of a map row.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.util.Collections;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Table decorator for project instances.
 */
public class ProjectDecorator extends FancyDateDecorator {

	/**
	 * Used by getCreatedBy: it gives the creator's alias name when exporting and a user reference
	 * for the page otherwise.
	 */
	private UserManager userManager = UserManager.getInstance();

	public ProjectDecorator() {}

	/**
	 * Initializes the table.
	 * @param request can be null
	 */
	public ProjectDecorator(HttpServletRequest request) {
		super(request);
	}

	/**
	 * @return HTTP request of the page context.
	 */
	public HttpServletRequest getRequest() {
		// Takes the request from the page context, not from the constructor argument, so the link
		// and wiki getters need a page context to be set.
		return (HttpServletRequest)getPageContext().getRequest();
	}

	@SuppressWarnings({"rawtypes","unchecked"})
	public ProjectDto getProject() {
		// Row shapes are tried in this order: a ProjectDto itself, a ProjectAwareDto, a map entry
		// whose key is the project, or a map holding it under "project". An entry key that is not
		// a ProjectDto raises ClassCastException.
		ProjectDto project = null;

		final Object subject = getCurrentRowObject();
		if (subject instanceof ProjectDto) {
			project = (ProjectDto)subject;
		} else if (subject instanceof ProjectAwareDto) {
			project = ((ProjectAwareDto)subject).getProject();
		} else if (subject instanceof Entry) {
			project = (ProjectDto)((Entry)subject).getKey();
		} else if (subject instanceof Map) {
			project = (ProjectDto)((Map)subject).get("project");
		}
		// A row with no project fails here, so every column getter throws for it rather than
		// rendering an empty cell.
		if (project == null) {
			throw new IllegalArgumentException("Cannot find the project of: " + subject);
		}
		return project;
	}

	@SuppressWarnings("unchecked")
	public Set<RoleDto> getRoles() {
		Set<RoleDto> roles = null;
		final Object subject = getCurrentRowObject();
		// An entry's value is either the role set itself or a map whose keys are the roles; any
		// other value leaves roles null.
		if (subject instanceof Entry) {
			final Object value = ((Entry)subject).getValue();
			if (value instanceof Set) {
				roles = (Set<RoleDto>)value;
			} else if (value instanceof Map) {
				roles = ((Map)value).keySet();
			}
		} else if (subject instanceof Map) {
			roles = (Set<RoleDto>)((Map)subject).get("roles");
		}
		// Never returns null; rows without roles give an empty set.
		return roles != null ? roles : Collections.<RoleDto>emptySet();
	}

	public String getName() {
		final ProjectDto project = getProject();
		// Export returns the raw name. Otherwise the link href is the context path plus the
		// project's URL link, and only the name text is escaped.
		if (export) {
			return project.getName();
		} else {
			final StringBuilder buf = new StringBuilder(80);
			buf.append("<a class=\"").append(project.getStyleClass()).append("\"");
			buf.append(" href=\"").append(getRequest().getContextPath()).append(project.getUrlLink());
			buf.append("\">");
			buf.append(StringEscapeUtils.escapeHtml(project.getName()));
			buf.append("</a>");
			return buf.toString();
		}
	}

	public String getDescription() {
		final ProjectDto project = getProject();
		if (export) {
			return project.getDescription();
		} else {
			final String result = WikiMarkupProcessor.getInstance()
					.transformToHtml(
						getRequest(),
						project.getDescription(),
						project.getDescriptionFormat(),	// transform with description format
						false,
						project,
						user);
			// An empty wiki rendering shows as "--". The export branch returns the raw
			// description, which may be null.
			return StringUtils.defaultIfEmpty(result, "--");
		}
	}

	/**
	 * Returns the string, HTML escaped unless exporting, or "--" if it's blank.
	 * @param value string value or null
	 * @return given string or "--" if it's blank
	 */
	@SuppressWarnings("null")
	protected String getString(final String value) {
		// For example, "   " gives "--", and "a<b" gives "a&lt;b" unless exporting.
		return StringUtils.isBlank(value) ? "--" : (export ? value : StringEscapeUtils.escapeHtml(value));
	}

	public String getKeyName() {
		return getString(getProject().getKeyName());
	}

	public String getCategory() {
		final ProjectDto project = getProject();
		// A category such as X is looked up as "project.category.X.label", falling back to X
		// itself, and the result is then escaped.
		return project.getCategory() == null ? "--" : getString(getText("project.category."+project.getCategory()+".label", project.getCategory()));
	}

	public String getStatus() {
		return getString(getProject().getStatus());
	}

	public String getNatureLanguage() {
		return getString(getProject().getNatureLanguage());
	}

	public String getDevelopmentLanguage() {
		return getString(getProject().getDevelopmentLanguage());
	}

	public String getMountPoint() {
		return getString(getProject().getMountPoint());
	}

	public String getVirtualHost() {
		return getString(getProject().getVirtualHost());
	}

	public String getEnvironment() {
		return getString(getProject().getEnvironment());
	}

	public String getCopyright() {
		return getString(getProject().getCopyright());
	}
	
	public String getCreatedBy() {
		final UserDto creator = getProject().getCreatedBy();
		if (export) {
			return userManager.getAliasName(creator);
		} else {
			return userManager.getReference(getRequest(), creator);
		}
	}

	public Object getCreatedAt() {
		return formatDate(getProject().getCreatedAt());
	}

	public Object getStartDate() {
		return formatDate(getProject().getStartDate());
	}

	public Object getEndDate() {
		return formatDate(getProject().getEndDate());
	}

	@SuppressWarnings({"rawtypes","unchecked"})
	public Set<UserDto> getMembers() {
		Set<UserDto> members = null;
		final Object subject = getCurrentRowObject();
		// Mirrors getRoles. For entry rows, members and roles are read from the same entry value.
		if (subject instanceof Entry) {
			final Object value = ((Entry)subject).getValue();
			if (value instanceof Set) {
				members = (Set<UserDto>)value;
			} else if (value instanceof Map) {
				members = ((Map)value).keySet();
			}
		} else if (subject instanceof Map) {
			members = (Set<UserDto>)((Map)subject).get("members");
		}
		return members != null ? members : Collections.<UserDto>emptySet();
	}

	public String getMemberLinks() {
		final String members = RoleMemberDecorator.getMemberLinks(getRequest(), getMembers(), 20, null);
		// A member list that renders empty shows as "--".
		return StringUtils.defaultIfEmpty(members, "--");
	}

	public Integer getMemberCount() {
		// Returns 0 when no member set is found, because getMembers falls back to an empty set.
		return getMembers().size();
	}
}
