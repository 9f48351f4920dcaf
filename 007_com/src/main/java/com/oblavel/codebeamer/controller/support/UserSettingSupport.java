/*
 * Stores per-user settings as strings in a map keyed by setting id, read and written through a
 * user DAO. The class also parses JSON into maps and keeps an expiry date as epoch milliseconds.
 * An instance comes either from Spring injection or from getInstance, which wires in the DAO's own
 * singleton.
 */
package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserSettingSupport {
	
	/**
	 * Built lazily by getInstance and separate from any Spring-managed bean of this class.
	 */
	private static UserSettingSupport INSTANCE = null;
	/**
	 * Reads of these keys skip storage and return the caller's default; writes are not blocked.
	 */
	private static final Set<UserSetting> DISABLED_SETTINGS = new HashSet<>();
	
	static {
		//users's setting not supported by UserSettingSupport
		DISABLED_SETTINGS.add(UserSetting.VERSION_STATS_TREE_STATE);
		DISABLED_SETTINGS.add(UserSetting.VERSION_STATS_SHOW_RELEASED);	
	}

	@Autowired
	private UserDao userDao;

	public static UserSettingSupport getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new UserSettingSupport();
			INSTANCE.userDao = UserDaoImpl.getInstance();
		}
		return INSTANCE;
	}

	/**
	 * An empty value or a null key returns false and writes nothing.
	 */
	public boolean setUserSetting(UserDto user, UserSetting key, String value) {
		if (StringUtils.isEmpty(value) || key == null) {
			return false;
		}

		// Copies the whole stored map, replaces one entry and writes the full map back, so other
		// settings are kept.
		Map<Integer, String> preferences = new HashMap<Integer, String>(userDao.getUserPreferences(user.getId(), null));
		preferences.put(key.getId(), value);

		userDao.setUserPreferences(user.getId(), preferences);
		return true;
	}
	
	public String getUserSetting(UserDto user, UserSetting key) {
		return getUserSetting(user, key, null);
	}

	public String getUserSetting(UserDto user, UserSetting key, String defaultValue) {
		
		if (DISABLED_SETTINGS.contains(key)) {
			return defaultValue;
		}
					
		Map<Integer, String> preferences = new HashMap<Integer, String>(userDao.getUserPreferences(user.getId(), null));
		String storedValue = preferences.get(key.getId());

		// An empty stored value counts as absent, so the default is returned.
		return StringUtils.isNotEmpty(storedValue) ? storedValue : defaultValue;
	}

	public <T> Map<String, T> toMap(UserDto user, String jsonString) {
		ObjectMapper mapper = new ObjectMapper();

		Map<String, T> map;
		try {
			// Any parse failure yields an empty map; T is erased at runtime, so value types are
			// not checked.
			map = mapper.readValue(jsonString, new TypeReference<HashMap<String, T>>(){});
		} catch (Exception e) {
			map = Collections.emptyMap();
		}

		return map;
	}

	public static Date getExpiryDate(UserDto user, Date defaultValue) {
		String expiryDate = UserSetting.EXPIRY_DATE.getValue(user, null);
		if (expiryDate == null || StringUtils.isBlank(expiryDate)) {
			return defaultValue;
		} else {
			// Stored as epoch milliseconds, e.g. "0" gives 1970-01-01 UTC; a non-numeric value
			// throws NumberFormatException.
			return new Date(Long.valueOf(expiryDate));
		}
	}

	public static boolean setExpiryDate(UserDto user, Date date) {
		// A null date is stored as an empty string.
		String expiryDate = date == null ? StringUtils.EMPTY : String.valueOf(date.getTime());
		return UserSetting.EXPIRY_DATE.setValue(user, expiryDate);
	}
	
}
