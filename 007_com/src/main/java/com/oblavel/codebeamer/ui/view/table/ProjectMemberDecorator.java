/*
 * Decorates rows of a displaytag project member table, where a row may be a user, a user group, or
 * a map holding "user" and "roles" entries. The request, current project and permission cache come
 * from either the request constructor or init, and finish clears them. Row objects become member
 * references through getReference. The first getProjectRoleAssocs call loads role associations for
 * every member on the current page in one ProjectManager call and keeps them in memberRoles until
 * finish. getName renders group names, and getRoles renders each role with a status tooltip,
 * styling and approval icons.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.ProjectController;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.displaytag.model.Row;
import org.displaytag.model.TableModel;

public class ProjectMemberDecorator extends UserDecorator
{
	private HttpServletRequest request;
	private ProjectDto project;
	private EntityCache resolver;
	/**
	 * Optional status id filter read from the "statusId" request attribute; when null, getRoles
	 * shows associations of any status, otherwise only those whose status id equals it.
	 */
	private Integer memberStatus;

	/**
	 * Page-wide cache of role associations keyed by member reference, then by role id; built
	 * lazily by getProjectRoleAssocs and reset in finish, so it spans one table rendering.
	 */
	private Map<ReferenceDto<?>, Map<Integer, ArtifactDto>> memberRoles;
	/**
	 * Blank user created on first need and handed out by cast for every UserGroup row.
	 */
	private UserDto pseudoUser;

	/**
	 * Creates a new instance.
	 */
	public ProjectMemberDecorator()
	{
	}

	/**
	 * Creates a new instance.
	 *
	 * @param request the servlet request
	 */
	public ProjectMemberDecorator(HttpServletRequest request)
	{
		super(request);

		this.request = request;
		this.project = ControllerUtils.getCurrentProject(request);
		this.resolver = EntityCache.getInstance(user);
		
		// A missing attribute yields null, meaning no status filter; a non-Integer value makes
		// this cast throw.
		this.memberStatus = (Integer)request.getAttribute("statusId");
	}

	/**
	 * @see com.oblavel.codebeamer.ui.view.table.UserDecorator#init(javax.servlet.jsp.PageContext, java.lang.Object, org.displaytag.model.TableModel)
	 */
	@Override
	public void init(PageContext context, Object decorated, TableModel tblModel)
	{
		super.init(context, decorated, tblModel);

		// Repeats the constructor's setup from the page context's request, so an instance built
		// with the no-arg constructor is usable once init has run.
		this.request = (HttpServletRequest)context.getRequest();
		this.project = ControllerUtils.getCurrentProject(request);
		this.resolver = EntityCache.getInstance(user);

		this.memberStatus = (Integer)request.getAttribute("statusId");
	}

	/**
	 * @see com.oblavel.codebeamer.ui.view.table.UserDecorator#finish()
	 */
	@Override
	public void finish()
	{
		// Drops per-render state so a reused instance does not carry the previous page's cached
		// roles, filter or pseudo user into the next table.
		this.request = null;
		this.project = null;
		this.resolver = null;
		this.memberRoles = null;

		this.memberStatus = null;

		this.pseudoUser = null;

		super.finish();
	}

	@Override
	protected UserDto cast(Object object)
	{
		// Map rows carry the user under key "user"; the unwrapped value then goes through
		// super.cast like any other row object.
		if (object instanceof Map<?, ?>) {
			object = ((Map<?, ?>)object).get("user");
		} else if (object instanceof UserGroup) {
			/*
			 * For user groups, simply return a shared pseudo user instance
			 */
			if (pseudoUser == null) {
				pseudoUser = new UserDto();
			}
			// The same instance is returned for every group row, so anything set on it is shared
			// by all of them.
			return pseudoUser;
		}

		return super.cast(object);
	}

	/**
	 * Returns the project member or user group.
	 *
	 * @param object the object
	 *
	 * @return the reference
	 */
	protected ReferenceDto<?> getReference(Object object)
	{
		ReferenceDto<?> result = null;

		// Groups are keyed by ARTIFACT_TYPE and group id; other rows go through cast, and a null
		// cast result leaves the reference null.
		if (object instanceof UserGroup) {
			/*
			 * User groups are referenced as artifacts.
			 */
			result = new ReferenceDto<UserGroup>(EntityCache.ARTIFACT_TYPE, ((UserGroup)object).getId());
		} else {
			UserDto member = cast(object);
			if (member != null) {
				result = ReferenceDto.of(member);
			}
		}

		return result;
	}

	/**
	 * Returns the project role association for the current project member from the current user
	 *
	 * @return the map of roles (role->assoc.)
	 */
	public Map<Integer, ArtifactDto> getProjectRoleAssocs()
	{
		Map<Integer, ArtifactDto> result = null;

		ReferenceDto<?> subject = getReference(getCurrentRowObject());

		if (project != null && subject != null) {
			// Lazy load on the first row: references of all rows on the page are collected so one
			// query serves the page, e.g. 25 rows cost one call instead of 25. Rows whose
			// reference is null are skipped.
			if (memberRoles == null) {
				List<Row> rowsOnPage = null;
				List<ReferenceDto<?>> membersOnPage = Collections.emptyList();

				if (tableModel != null && (rowsOnPage = tableModel.getRowListPage()) != null) {
					membersOnPage = new ArrayList<ReferenceDto<?>>(rowsOnPage.size());
					for (Row row: rowsOnPage) {
						ReferenceDto<?> ref = getReference(row.getObject());
						if (ref != null) {
							membersOnPage.add(ref);
						}
					}
				} else if (subject != null) {
					membersOnPage = new ArrayList<ReferenceDto<?>>(1);
					membersOnPage.add(subject);
				}

				// load all the role associations for the members
				memberRoles = ProjectManager.getInstance().getProjectMemberAssociations(project.getId(), membersOnPage);
			}

			// The cache is not reloaded, so a subject not among the loaded members gets null here
			// and an empty map below.
			result = memberRoles.get(subject);
		}

		// Never returns null, so callers only need an isEmpty check.
		return (result != null) ? result : Collections.<Integer, ArtifactDto> emptyMap();
	}

	/**
	 * @see com.oblavel.codebeamer.ui.view.table.UserDecorator#getName()
	 */
	@Override
	public String getName()
	{
		return getName(null);
	}

	/**
	 * @param linkTarget the link target, null for no target (default), "_blank" for new window
	 */
	@Override
	protected String getName(String linkTarget)
	{
		Object object = getCurrentRowObject();

		if (object instanceof UserGroup) {
			UserGroup group = (UserGroup)object;

			// Label comes from the message key "group.<name>.label", falling back to the raw group
			// name.
			String name = getText("group." + group.getName() + ".label", group.getName());

			// Export output gets the plain label without escaping or markup; HTML output escapes
			// the label and tooltip before wrapping them.
			if (!export) {
				String title = StringEscapeUtils.escapeHtml(getText("group." + group.getName() + ".tooltip", group.getShortDescription()));
				name = StringEscapeUtils.escapeHtml(name);

				StringBuilder buf = new StringBuilder(128);

				// System admins get a link to the group's user administration page; other users
				// get a span carrying only the tooltip.
				if (resolver.isSystemAdmin()) {
					buf.append("<a href=\"").append(request.getContextPath()).append("/sysadmin/users.spr?groupId=").append(group.getId()).append("\"");
					if (linkTarget != null) {
						// linkTarget is appended as given; getName() passes null and
						// getNameOpenInNewWindow passes "_blank".
						buf.append(" target=\"").append(linkTarget).append("\"");
					}
					buf.append(" title=\"").append(title).append("\">").append(name).append("</a>");
				} else {
					buf.append("<span title=\"").append(title).append("\">").append(name).append("</span>");
				}
				name = buf.toString();
			}

			return name;
		}

		return super.getName(linkTarget);
	}

	/**
	 * @return the name of the member and a link to the member page in current project
	 */
	public String getNameOpenInNewWindow()
	{
		return getName("_blank");
	}

	/**
	 * @return the list of roles assigned to the project member
	 */
	public String getRoles()
	{
		Object object = getCurrentRowObject();

		// Map rows already carry their roles under "roles" and are rendered by getRoles(Set)
		// without the permission check or status filter.
		if (object instanceof Map<?, ?>) {
			return getRoles((Set<?>)((Map<?, ?>)object).get("roles"));
		}

		// Without member_role_view the cell is empty, whereas "--" below means roles may be viewed
		// but none exist.
		if (!resolver.hasPermission(project, ProjectPermission.member_role_view)) {
			return "";
		}

		Map<Integer, ArtifactDto> roleAssocs = getProjectRoleAssocs();
		if (roleAssocs == null || roleAssocs.isEmpty()) {
			return "--";
		}
		
		boolean isProjectAdmin = resolver.hasPermission(project, ProjectPermission.project_admin);

		// Roles are rendered in the order findById returns them, not in map order.
		List<RoleDto> roles = RoleDaoImpl.getInstance().findById(roleAssocs.keySet());
		StringBuilder buf = new StringBuilder(roles.size() * 100);

		for (RoleDto role: roles) {
			ArtifactDto assoc = roleAssocs.get(role.getId());

			// Status filter: a missing status or status id compares as 0, e.g. with filter 3 an
			// association with status id 3 is shown and one with no status is hidden.
			if (assoc != null && (memberStatus == null || memberStatus.intValue() == ((assoc.getStatus() != null && assoc.getStatus().getId() != null) ? assoc.getStatus().getId().intValue() : 0))) {
				// Associations never modified fall back to their owner and creation date.
				UserDto modifiedBy = (assoc.getLastModifiedBy() != null) ? assoc.getLastModifiedBy() : assoc.getOwner();
				Date modifiedAt = (assoc.getLastModifiedAt() != null) ? assoc.getLastModifiedAt() : assoc.getCreatedAt();

				String status = getStatus(assoc);

				StringBuilder title = new StringBuilder(128);
				// Tooltip reads "<status>: <modifier name>, <date>", followed by " - <comment>"
				// when a non-blank comment exists.
				title.append(status).append(": ")
					.append(modifiedBy.getName()).append(", ").append(formatDate(modifiedAt));

				if (StringUtils.isNotBlank(assoc.getComment())) {
					title.append(" - ").append(assoc.getComment());
				}

				// The separator is added only between rendered roles, so roles dropped by the
				// status filter leave no stray commas.
				if (buf.length() > 0) {
					buf.append(", ");
				}

				String roleLabel = getText("role." + role.getName() + ".label", role.getName());

				if (!export) {
					// Project admins get an anchor to the role editor, others a span; the closing
					// tag below uses the same flag, so opening and closing tags always match.
					if (isProjectAdmin) {
						buf.append("<a href=\"")
							.append(request.getContextPath()).append("/proj/admin/editRole.spr?proj_id=").append(project.getId())
							.append("&amp;role_id=").append(role.getId())
							.append("\" ");
					} else {
						buf.append("<span ");
					}

				buf.append("title=\"").append(StringEscapeUtils.escapeHtml(title.toString())).append("\"");
				// A missing status or a rejected membership is struck through; a submitted one is
				// shown in italics.
				if (assoc.getStatus() == null || assoc.getStatus().getId() == null
					|| ProjectDao.MEMBERSHIP_REJECTED.equals(assoc.getStatus().getId())) {
					buf.append(" style=\"text-decoration: line-through\"");
				} else if (ProjectDao.MEMBERSHIP_SUBMITTED.equals(assoc.getStatus().getId())) {
					buf.append(" style=\"font-style:italic\"");
				}
				buf.append(">")
				.append(StringEscapeUtils.escapeHtml(roleLabel));

				buf.append(isProjectAdmin ? "</a>" : "</span>");

					if (assoc.getStatus() != null && ProjectDao.MEMBERSHIP_SUBMITTED.equals(assoc.getStatus().getId()) && resolver.hasPermission(project, ProjectPermission.members_admin)) {
						/*
						 * Render accept/reject icons for the project members still in "Submitted" status
						 * if the current user can approve/reject this membership application.
						 * The icons are rendered only if not exporting the table (xls, xml, csv, pdf etc)
						 */
						ReferenceDto<?> member = getReference(object);

						// The URL ends in "accept=" so appending "true" or "false" builds the
						// accept and reject targets; ampersands are written as &amp; because the
						// URL goes into an HTML attribute.
						String url = request.getContextPath() + "/proj/approveMembership.spr?proj_id="
							+ project.getId() + "&amp;role_id=" + role.getId() + "&amp;member_type=" + member.getTypeId()
							+ "&amp;member_id=" + member.getId() + "&amp;accept=";

						buf.append("&nbsp;");
						buf.append("<a href=\"#\" title=\"").append(StringEscapeUtils.escapeHtml(getText("project.member.accept.tooltip", "Accept this project membership application")));
						buf.append("\" onclick=\"showPopupInline('").append(url).append("true"); buf.append("'); return false;\">");
						buf.append("<img src=\"").append(request.getContextPath()).append("/images/icon_accept.png").append("\"/></a>");
						buf.append("&nbsp;");
						buf.append("<a href=\"#\" title=\"").append(StringEscapeUtils.escapeHtml(getText("project.member.reject.tooltip", "Reject this project membership application")));
						buf.append("\" onclick=\"showPopupInline('").append(url).append("false"); buf.append("'); return false;\">");
						buf.append("<img src=\"").append(request.getContextPath()).append("/images/icon_reject.png").append("\"/></a>");
					}
				} else {
					// Export output is the bare label, with no tooltip, styling or escaping.
					buf.append(roleLabel);
				}
			}
		}

		return buf.toString();
	}

	/**
	 * @return the list of roles assigned to the project member
	 */
	protected String getRoles(Set<?> roles)
	{
		// A null or empty set renders as "--", the same placeholder getRoles() uses.
		if (roles == null || roles.isEmpty()) {
			return "--";
		}

		StringBuilder buf = new StringBuilder(roles.size() * 20);

		for (Object elem: roles) {
			String roleName = null;

			// RoleDto elements use their name, other non-null elements their toString; both are
			// translated via "role.<name>.label". Null elements are skipped and add no separator.
			if (elem instanceof RoleDto) {
				RoleDto role = (RoleDto)elem;
				roleName = getText("role." + role.getName() + ".label", role.getName());
			} else if (elem != null) {
				roleName = elem.toString();
				roleName = getText("role." + roleName + ".label", roleName);
			}

			if (roleName != null) {
				if (buf.length() > 0) {
					buf.append(", ");
				}
				buf.append(export ? roleName : StringEscapeUtils.escapeHtml(roleName));
			}
		}

		return buf.toString();
	}

	/**
	 * Returns the status of the member association.
	 *
	 * @param member the association object
	 *
	 * @return the status
	 */
	protected String getStatus(ArtifactDto member)
	{
		// Default used when the association has no status id or its status is not in
		// ProjectController.memberStatus.
		String statusName = "Resigned";

		if (member != null && member.getStatus() != null && member.getStatus().getId() != null) {
			for (NamedDto status: ProjectController.memberStatus) {
				if (IdentifiableDto.equals(member.getStatus(), status)) {
					statusName = status.getName();
					break;
				}
			}
		}

	// The chosen name is translated via "project.member.status.<name>", falling back to the name
	// itself.
	return getText("project.member.status." + statusName, statusName);
	}
}
