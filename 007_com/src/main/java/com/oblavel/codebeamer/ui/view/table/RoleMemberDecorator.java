/*
 * Decorates table rows that are map entries from a role to its members, each member mapped to a
 * set of projects. It shows the role through a shared RoleDecorator and renders the members as
 * comma-joined names or as user links, capped at 20 links plus a count of the rest.
 */
package com.oblavel.codebeamer.ui.view.table;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.taglib.UserLink;
import com.oblavel.codebeamer.utils.BoundedList;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringUtils;
import org.displaytag.model.TableModel;

public class RoleMemberDecorator extends FancyDateDecorator {

	/**
	 * One instance serves every row; getRole re-targets it to the current row's role on each call.
	 */
	private RoleDecorator roleDecorator = new RoleDecorator();

	public void init(PageContext context, Object decorated, TableModel tblModel) {
		super.init(context, decorated, tblModel);
		// The role decorator gets only the page context here; its row is set later in getRole.
		roleDecorator.init(context, null, null);
	}

	@SuppressWarnings("unchecked")
	public Map.Entry<RoleDto, Map<UserDto, Set<ProjectDto>>> getRoleMembers() {
		return (Map.Entry<RoleDto, Map<UserDto, Set<ProjectDto>>>)this.getCurrentRowObject();
	}

	public RoleDecorator getRole() {
		roleDecorator.initRow(getRoleMembers().getKey(), 0, 0);
		return roleDecorator;
	}

	@SuppressWarnings("unchecked")
	public Set<UserDto> getMembers() {
		Map<UserDto, Set<ProjectDto>> membersInProjects = getRoleMembers().getValue();
		// A null member map gives an empty set, so names and links render as empty text.
		return membersInProjects != null ? membersInProjects.keySet() : Collections.EMPTY_SET;
	}

	public String getMemberNames() {
		Set<String> names = PersistenceUtils.grabNames(getMembers());
		return StringUtils.join(names, ", ");
	}

	public String getMemberLinks() {
		return getMemberLinks((HttpServletRequest)getPageContext().getRequest(), getMembers(), 20, null);
	}

	public String getMemberLinksOpenInNewWindow() {
		return getMemberLinks((HttpServletRequest)getPageContext().getRequest(), getMembers(), 20, "_blank");
	}

	public static String getMemberLinks(HttpServletRequest request, Set<UserDto> members, int max, String target) {
		if (members != null && members.size() > 0) {
			// Buffer size allows about 80 characters per link for at most max+1 entries, e.g. 21 ×
			// 80 = 1680 when max is 20.
			StringWriter writer = new StringWriter(Math.min(max + 1, members.size()) * 80);
			try {
				// With 25 members and max 20, links come from a BoundedList built with 0 and 20,
				// followed by "... 5 more ...".
				if (members.size() > max) {
					BoundedList<UserDto> firstMembers = new BoundedList<UserDto>(0, max);
					firstMembers.addAll(members);
					UserLink.write(request, target, firstMembers, writer);
					writer.write(" <small> ... ");
					writer.write(Integer.toString(members.size() - max));
					writer.write(" more ...</small>");
				} else {
					UserLink.write(request, target, members, writer);
				}
			} catch (IOException e) {
			}
			return writer.toString();
		}
		return "";
	}

}
