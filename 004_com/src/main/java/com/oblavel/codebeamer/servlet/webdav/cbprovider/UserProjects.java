package com.oblavel.codebeamer.servlet.webdav.cbprovider;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.naming.Name;

public class UserProjects implements Serializable {

	private UserDto user;

	/**
	 * Stays the shared empty map for null or empty input, so getNames() and getId() never see
	 * null.
	 */
	private Map<String, Integer> projects = Collections.emptyMap();

	public UserProjects(final UserDto user, final Map<String, Integer> projects) {
		this.user = user;
		if (projects != null && projects.size() > 0) {
			// Wrapped unmodifiable so callers cannot change the mapping; changes to the passed map
			// still show through.
			this.projects = Collections.unmodifiableMap(projects);
		}
	}

	/**
	 * Get user object.
	 *
	 * @return
	 */
	public UserDto getUser() {
		return this.user;
	}

	/**
	 * Get projects names for user.
	 *
	 * @return
	 */
	public Set<String> getNames() {
		return this.projects.keySet();
	}

	/**
	 * Get projectID by name for user.
	 *
	 * @param name
	 * @return
	 */
	public Integer getId(final String name) {
		return name != null ? this.projects.get(name) : null;
	}

	/**
	 * Get project name associated with resource path.
	 *
	 * @param path
	 * @return
	 */
	public String getName(final Name path) {
		// The first path component is the project name, e.g. "ABC" for /ABC/Tracker1/file.doc.
		return path != null && path.size() > 0 ? path.get(0) : null;
	}

	/**
	 * Get project ID associated with resource path.
	 *
	 * @param path
	 * @return
	 */
	public Integer getId(final Name path) {
		return path != null && path.size() > 0 ? getId(path.get(0)) : null;
	}

	/**
	 * Utility method to get only the container names. E.g. for path /ABC/Tracker1/file.doc it return just "Tracker1".
	 *
	 * @param path
	 * @return
	 */
	public static String getScopeName(final Name path) {
		// Paths of two or fewer components have no container between project and file, so null is
		// returned.
		if (path.size() <= 2) {
			return null;
		}
		final StringBuilder buffer = new StringBuilder((path.size() - 2) * 16);
		final int last = path.size() - 1;
		// Joins the middle components: /ABC/T1/Sub/file.doc gives "T1/Sub".
		for (int i = 1; i < last; ++i) {
			buffer.append(path.get(i));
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
