/*
 * Holds the directory-permission form bound from a request: a repository id, the base directory
 * being browsed, optional selected names, a recursive flag and two sets of role ids with read and
 * with write permission. The controller fills the two sets from the access controller's
 * role-to-string map through setPermissionsMap. getPermissionsMap turns them back into such a map
 * for saving, and getDirectories joins the base directory and names into the target paths.
 */
package com.oblavel.codebeamer.controller.scm.dirpermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class DirPermissionsForm {

	private Integer repositoryId;
	private String basedir = "";
	private String dirname[];
	private boolean recursive = false;

	private Set<Integer> rolesWithReadPermissions = new HashSet<Integer>();
	private Set<Integer> rolesWithWritePermissions = new HashSet<Integer>();

	public Set<Integer> getRolesWithReadPermissions() {
		return rolesWithReadPermissions;
	}

	public void setRolesWithReadPermissions(Set<Integer> rolesWithReadPermissions) {
		this.rolesWithReadPermissions = rolesWithReadPermissions;
	}

	public Set<Integer> getRolesWithWritePermissions() {
		return rolesWithWritePermissions;
	}

	public void setRolesWithWritePermissions(Set<Integer> rolesWithWritePermissions) {
		this.rolesWithWritePermissions = rolesWithWritePermissions;
	}

	public Integer getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Integer repositoryId) {
		this.repositoryId = repositoryId;
	}

	public String[] getDirname() {
		return dirname;
	}

	public void setDirname(String[] dirname) {
		this.dirname = dirname;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public String getBasedir() {
		return basedir;
	}

	public void setBasedir(String basedir) {
		// Backslashes become forward slashes, so a value such as "a\b\" is stored as "a/b/".
		this.basedir = StringUtils.replace(basedir, "\\", "/");
	}

	/**
	 * The dirname array is individual names, the base dir is the current navigation dir
	 * @return directory list
	 */
	public List<String> getDirectories() {
		List<String> dirs = new ArrayList<String>();
		// With no selected names the base directory itself is the only target, e.g. basedir
		// "trunk/" gives ["trunk/"].
		if (dirname == null || dirname.length == 0) {
			dirs.add(basedir);
			return dirs;
		}

		for (String dir : dirname) {
			// Names are appended with no separator, so basedir "trunk/" and name "src" give
			// "trunk/src".
			dirs.add(basedir + dir);
		}
		return dirs;
	}

	public boolean hasReadPermission(Integer roleId) {
		return rolesWithReadPermissions.contains(roleId);
	}

	public boolean hasWritePermission(Integer roleId) {
		return rolesWithWritePermissions.contains(roleId);
	}

	public void setPermissionsMap(Map<Integer, String> permissions) {
		// Both sets are cleared first, so a null or empty map leaves no role with any permission.
		rolesWithReadPermissions.clear();
		rolesWithWritePermissions.clear();
		if (permissions == null || permissions.size() <= 0) {
			return;
		}

		for (Map.Entry<Integer, String> entry : permissions.entrySet()) {
			Integer roleId = entry.getKey();
			String perm = entry.getValue();
			// A value containing "r" grants read and one containing "w" grants write, so "rw" puts
			// the role in both sets and null or "" in neither.
			boolean readPermission = perm != null && perm.indexOf("r") != -1;
			boolean writePermission = perm != null && perm.indexOf("w") != -1;
			if (readPermission) {
				rolesWithReadPermissions.add(roleId);
			}
			if (writePermission) {
				rolesWithWritePermissions.add(roleId);
			}
		}
	}

	public Map<Integer, String> getPermissionsMap() {
		Map<Integer, String> perms = new HashMap<Integer, String>();
		// Only roles with read permission become entries, valued "r" or "rw"; a role in the write
		// set alone is not emitted.
		for (Integer roleId: rolesWithReadPermissions) {
			String perm = "r";
			if (hasWritePermission(roleId)) {
				perm = "rw";
			}
			perms.put(roleId, perm);
		}
		return perms;
	}


	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
