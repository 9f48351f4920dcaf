/*
 * Reads and writes one group line of an SVN authorization file in the form "name = member,member",
 * with an optional preceding "#project: role" comment. The parsing constructor can rename a group
 * to its role-based name and record the old-to-new name in a shared groupMapping. Member
 * references of the form "@group" on lines parsed later are then rewritten through that mapping,
 * so groups must be parsed in file order. The second constructor builds a role's group from its
 * users, and write prints both the comment and the line in the format the parser reads back.
 */
package com.oblavel.codebeamer.scm.provider.support;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * SVN ACL group definition
 */
public class SvnAclGroup implements Comparable, Serializable {

	/**
	 * Prefix for all group
	 */
	public static final String GROUP_PREFIX = "group";
	/**
	 * Prefix for role groups
	 */
	public static final String ROLE_PREFIX = "role";

	/**
	 * Returns group name of a role
	 */
	public static String name(ProjectDto project, Integer roleId) {
		// With a project id above zero the name joins project and role ids, e.g. project 5 and
		// role 3 give "role5_3"; otherwise, e.g. role 3 gives "group3".
		if (roleId != null) {
			return (project != null && project.getId() != null && project.getId().intValue() > 0
					? ROLE_PREFIX + project.getId() + '_' + roleId
					: GROUP_PREFIX + roleId);
		}
		// A missing role id yields the literal text "null", not a null reference.
		return "null";
	}

	/**
	 * Returns group name of a role
	 */
	public static String name(ProjectDto project, RoleDto role) {
		return (role != null ? name(project, role.getId()) : "null");
	}

	private String project;
	private String role;
	private String name;
	/**
	 * Stays an empty immutable list when no members are given, and write then emits "name = " with
	 * nothing after it.
	 */
	private List<String> members = Collections.emptyList();

	/**
	 * Parses a group definition line and its preceding comment
	 */
	public SvnAclGroup(String line, String comment, Map<String, String> groupMapping, Map<String, NamedDto> groupPerName, Map<String, ProjectDto> projectPerName, Map<String, RoleDto> rolePerName) {
		// A line without '=' is rejected; everything before the first '=' is the group name.
		int i = (line != null ? line.indexOf('=') : -1);
		if (i < 0)
			throw new IllegalArgumentException("Wrong SVN group format: " + line);
		// A comment "#Proj: Dev" yields project "Proj" and role "Dev"; j must be above zero, so an
		// empty project part is ignored.
		if (comment != null && comment.startsWith("#")) {
			int j = comment.indexOf(": ");
			if (j > 0) {
				project = comment.substring(1, j).trim();
				role = comment.substring(j+2).trim();
			}
		}
		name = line.substring(0, i).trim();
		line = line.substring(i+1).trim();
		// When groupMapping is given and the comment was parsed, projectPerName and rolePerName
		// must not be null, since they are read without checks.
		if (groupMapping != null && project != null && role != null) {
			ProjectDto p = projectPerName.get(project);
			RoleDto r = rolePerName.get(role);
			String n = null;
			if (p != null && r != null) {
				n = name(p, r);
			} else if (project.equals("System group")) {
				NamedDto g = groupPerName.get(role);
				if (g != null)
					n = name(null, g.getId());
			}
			if (n != null) {
				// The old name is recorded so that "@old" members on lines parsed later are
				// rewritten; earlier lines are not revisited.
				groupMapping.put(name, n);
				name = n;
			}
		}
		if (line.length() > 0) {
			members = new ArrayList<>();
			StringTokenizer st = new StringTokenizer(line, ",", false);
			while (st.hasMoreTokens()) {
				String m = st.nextToken().trim();
				// For example "@dev" becomes "@role5_3" if "dev" was mapped; unmapped references
				// stay as written.
				if (groupMapping != null && StringUtils.startsWith(m, "@")) { // Can be a group name
					String g = groupMapping.get(m.substring(1));
					if (g != null) {
						m = "@" + g;
					}
				}
				members.add(m);
			}
		}
	}
	/**
	 * Creates the group of a role from its users
	 */
	public SvnAclGroup(ProjectDto project, RoleDto role, Collection<?> users) {
		// role must not be null, because its name is read directly.
		this.project = (project != null ? project.getName() : null);
		this.role = role.getName();
		this.name = name(project, role);
		if (users != null && !users.isEmpty()) {
			members = new ArrayList<>(users.size());
			for (Object o : users) {
				// Inactive users are left out; any other object is added by its trimmed toString
				// text.
				if (o instanceof UserDto) {
					UserDto u = (UserDto)o;
					if (u.isActivated())
						members.add(u.getName().trim());
				} else {
					members.add(o.toString().trim());
				}
			}
			// The sort ignores case, so "bob" comes before "Carl".
			Collections.sort(members, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return o1.compareToIgnoreCase(o2);
				}
			});
		}
	}

	/**
	 * Gets the project
	 * @return the project
	 */
	public String getProject() {
		return project;
	}
	/**
	 * Gets the role
	 * @return the role
	 */
	public String getRole() {
		return role;
	}
	/**
	 * Gets the name
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * Gets the members
	 * @return the members
	 */
	public List<String> getMembers() {
		return members;
	}

	/**
	 * Object equals
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj instanceof SvnAclGroup) {
			String s = ((SvnAclGroup)obj).getName();
			return StringUtils.equals(name, s);
		}
		return false;
	}

	/*
	 * Comparing
	 */
	@SuppressWarnings("unchecked")
	public int compareTo(Object obj) {
		if (!(obj instanceof SvnAclGroup))
			return 0;
		return this.getName().compareTo(((SvnAclGroup)obj).getName());
	}

	/**
	 * Writes the definition onto a writer
	 */
	public void write(Writer out) throws IOException {
		// The comment is written only when both project and role are known, in the same "#project:
		// role" form the parser accepts.
		if (project != null && role != null) {
			out.write(SvnAclCache.LINE_SEPARATOR);
			out.write('#');
			out.write(project);
			out.write(": ");
			out.write(role);
			out.write(SvnAclCache.LINE_SEPARATOR);
		}
		out.write(name);
		out.write(" = ");
		int i = 0;
		// Members are joined with commas and no spaces.
		for (Iterator<String> it = members.iterator(); it.hasNext(); ++i) {
			if (i > 0)
				out.write(",");
			out.write(it.next());
		}
		out.write(SvnAclCache.LINE_SEPARATOR);
	}

	/**
	 * Object toString
	 */
	@Override
	public String toString() {
		StringWriter out = new StringWriter(120);
		try {
			write(out);
		} catch (IOException ex) {
			// Ignore it
		}
		return out.toString();
	}
}
