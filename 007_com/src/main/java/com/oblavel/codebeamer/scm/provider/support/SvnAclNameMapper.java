package com.oblavel.codebeamer.scm.provider.support;

import java.util.HashMap;
import java.util.Map;

/**
 * ACL name mapper to map subversion user/group names to existing users/groups
 * for a given project.
 */
public class SvnAclNameMapper extends HashMap<String, SvnAclName> {

	private Map<String, SvnAclGroup> groups;
	private Integer projectId;

	/**
	 * Creates a mapper for the groups of a project
	 */
	public SvnAclNameMapper(Map<String, SvnAclGroup> groups, Integer projectId) {
		this.groups = groups;
		this.projectId = projectId;
	}

	/**
	 * Gets a name mapping 
	 */
	@Override
	public SvnAclName get(Object key) {
		SvnAclName name = super.get(key);
		// A key mapped to null is cached too, so a missing group is looked up only once.
		if (name == null && key != null && !containsKey(key) && groups != null) {
			String k = key.toString();
			SvnAclGroup g = groups.get(k);
			if (g != null) {
				int i = -1;
				// A role group name ends in "_<roleId>"; that suffix is reattached to this
				// project's id, e.g. "role7_3" becomes "role12_3" for project 12.
				if (projectId != null && g.getName().startsWith(SvnAclGroup.ROLE_PREFIX) && (i = g.getName().lastIndexOf('_')) > 0) {
					g = groups.get(SvnAclGroup.ROLE_PREFIX + projectId + g.getName().substring(i));
				}
				// If no group exists for the role in this project, null is cached and returned.
				if (g != null) {
					name = new SvnAclName(g.getName(), true);
				}
			}
			put(k, name);
		}
		return name;
	}
}
