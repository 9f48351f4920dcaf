/*
 * Maps email addresses to the activated members of one project. The first lookup loads the members
 * through the user DAO and builds an index keyed by trimmed, lowercased address. Later lookups
 * reuse that index, so membership changes made after it is built are not seen.
 */
package com.oblavel.codebeamer.inbox.emailresolver;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ProjectMembersResolver implements IUserEmailResolver {

	private Integer projectId;

	private ListMultimap<String, UserDto> projectUserEmails = null;

	public ProjectMembersResolver(Integer projectId) {
		this.projectId = projectId;
	}

	/**
	 * Synchronized so concurrent first calls build the index only once per instance.
	 */
	private synchronized ListMultimap<String, UserDto> getProjectUserEmails() {
		if (projectUserEmails == null) {
			List<UserDto> projectMembers = findProjectMembers();
			projectUserEmails = ArrayListMultimap.create();

			for (UserDto user : projectMembers) {
				// A user whose primary email is blank is skipped even if getEmails holds other
				// addresses.
				if (user == null || !user.isActivated() || StringUtils.isBlank(user.getEmail())) {
					continue;
				}
				List<String> emails = user.getEmails();
				for (String email : emails) {
					// Two users sharing an address are both kept under that key.
					projectUserEmails.put(normaliseEmail(email), user);
				}
			}
		}
		return projectUserEmails;
	}

	public static String normaliseEmail(String email) {
		return StringUtils.trimToEmpty(email).toLowerCase();
	}

	public List<UserDto> findProjectMembers() {
		return UserDaoImpl.getInstance().findByProjectId(null, projectId);
	}

	public List<UserDto> resolveUserEmail(String email) {
		List<UserDto> users = getProjectUserEmails().get(normaliseEmail(email));

		// An unknown address yields an empty list rather than null.
		if (CollectionUtils.isNotEmpty(users)) {
			return users;
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public String toString() {
		return "ProjectMembersResolver[" + "projectId='" + projectId + "']";
	}

}
