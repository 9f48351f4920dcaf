/*
 * Keeps advanced search settings as a JSON string in one per-user setting slot, converting with
 * Gson in both directions through the injected user setting support. load falls back to defaults
 * when nothing usable is stored. save does nothing when given a null settings object.
 */
package com.oblavel.codebeamer.controller.usersettings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultAdvancedSearchUserSettingsManager implements AdvancedSearchUserSettingsManager {
	
	private static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";
	private static final String DEFAULT_LAST_MODIFIED_AT_DURATION = "all";
	/**
	 * This one empty list serves as both default lists, so every default settings object shares
	 * the same instance.
	 */
	private static final List<Integer> DEFAULT_LIST = new ArrayList<>(0);
	
	private final UserSettingSupport userSettingSupport;
	
	@Autowired
	public DefaultAdvancedSearchUserSettingsManager(final UserSettingSupport userSettingSupport ) {
		this.userSettingSupport = userSettingSupport;
	}

	@Override
	public AdvancedSearchUserSettings load (UserDto user) {
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");

		final String json = userSettingSupport.getUserSetting(user, UserSetting.ADVANCED_SEARCH_CONFIGURATION);

		GsonBuilder gsonBuiler = new GsonBuilder();
		Gson gson = gsonBuiler.create();

		// Gson yields null when the stored string is null or empty. Gson builds the object without
		// calling its constructor, so a key absent from the stored JSON leaves that field null
		// rather than defaulted.
		AdvancedSearchUserSettings advancedSearchUserSettings = gson.fromJson(json, AdvancedSearchUserSettings.class);
		if (advancedSearchUserSettings == null) {
			advancedSearchUserSettings = new AdvancedSearchUserSettings(DEFAULT_LAST_MODIFIED_AT_DURATION, DEFAULT_LIST, DEFAULT_LIST);
		}
		
		return advancedSearchUserSettings;
	}

	
	@Override
	public void save(UserDto user, AdvancedSearchUserSettings advancedSearchUserSettings) {
		Validate.notNull(user, NULL_MESSAGE_FORMAT, "user");

		// A null settings object leaves the stored value untouched; it does not clear it.
		if (advancedSearchUserSettings != null) {
			GsonBuilder gsonBuiler = new GsonBuilder();
			Gson gson = gsonBuiler.create();

			String json = gson.toJson(advancedSearchUserSettings);

			userSettingSupport.setUserSetting(user, UserSetting.ADVANCED_SEARCH_CONFIGURATION, json);
		}
	}

	
}
