/*
 * Lists user groups, either all of them or only those of one user, ordered by their localized
 * labels. Each group's label is looked up under "group.<name>.label", falling back to the plain
 * name, and is used as the key of a map sorted by the locale's collator.
 */
package com.oblavel.codebeamer.controller.support.admin;

import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UsersAndGroupsSupport {

	@Autowired
	private UserManager userManager;

	public List<UserGroup> getLocalizedUserGroupOrder(final Locale locale) {
		return getLocalizedUserGroupOrder(locale, null);
	}

	public List<UserGroup> getLocalizedUserGroupOrder(final Locale locale, final UserDto subject) {
		List<UserGroup> groups = null;
		Map<String, UserGroup> groupNames = new TreeMap<String, UserGroup>(Collator.getInstance(locale));

		if (subject == null) {
			groups = userManager.getUserGroups();
		} else {
			groups = userManager.getUserGroups(subject);
		}

		for (UserGroup group : groups) {
			// Groups whose labels compare equal under the collator share one key, so only the last
			// of them stays in the result.
			groupNames.put(userManager.getText(locale, "group." + group.getName() + ".label", group.getName()), group);
		}

		return new ArrayList<UserGroup>(groupNames.values());
	}

}
