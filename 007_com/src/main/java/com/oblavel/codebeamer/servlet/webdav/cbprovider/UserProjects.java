/*
 * Holds one user's license map and project-name-to-id map, and resolves project ids and scope
 * names from javax.naming.Name paths whose first component is a project name.
 */
package com.oblavel.codebeamer.servlet.webdav.cbprovider;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.naming.Name;

public class UserProjects implements Serializable {

	private UserDto user;
	private Map<String, UserLicenseType> licenses = Collections.emptyMap();
	private Map<String,Integer> projects = Collections.emptyMap();

	public UserProjects(UserDto user, Map<String, UserLicenseType> licenses, Map<String,Integer> projects) {
		this.user = user;
		// Null or empty input keeps the empty map; otherwise a read-only view wraps the caller's
		// map, so the caller's later changes still show through.
		if (licenses != null && licenses.size() > 0) {
			this.licenses = Collections.unmodifiableMap(licenses);
		}
		if (projects != null && projects.size() > 0) {
			this.projects = Collections.unmodifiableMap(projects);
		}
	}

	public UserDto getUser() {
		return user;
	}

	public Map<String, UserLicenseType> getLicenses() {
		return licenses;
	}

	public Set<String> getNames() {
		return projects.keySet();
	}

	public Integer getId(String name) {
		return name != null ? projects.get(name) : null;
	}

	public String getName(Name path) {
		return path != null && path.size() > 0 ? path.get(0) : null;
	}

	public Integer getId(Name path) {
		return path != null && path.size() > 0 ? getId(path.get(0)) : null;
	}

	/**
	 * Joins the components between the first and last with slashes: a/b/c/d gives b/c, while paths
	 * of two or fewer components give null.
	 */
	public static String getScopeName(Name path) {
		if (path.size() <= 2) {
			return null;
		}

		StringBuilder buffer = new StringBuilder((path.size() - 2) * 16);
		int last = path.size() - 1;
		for (int i = 1; i<last; i++) {
			buffer.append(path.get(i));
			// The slash is skipped after index last-1, the final joined component.
			if (i < last - 1) {
				buffer.append('/');
			}
		}
		return buffer.toString();
	}

	@Override
	public String toString() {
		return String.valueOf(projects);
	}
}
