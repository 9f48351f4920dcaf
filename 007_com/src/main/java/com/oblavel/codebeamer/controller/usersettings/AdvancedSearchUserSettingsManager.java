/*
 * Contract for reading and storing one user's advanced search settings.
 */
package com.oblavel.codebeamer.controller.usersettings;

import com.oblavel.codebeamer.persistence.dto.UserDto;

public interface AdvancedSearchUserSettingsManager {

	AdvancedSearchUserSettings load(UserDto user);
	
	void save(UserDto user, AdvancedSearchUserSettings advancedSearchUserSettings);
	
}
