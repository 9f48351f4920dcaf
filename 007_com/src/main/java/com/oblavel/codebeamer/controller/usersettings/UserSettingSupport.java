package com.oblavel.codebeamer.controller.usersettings;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Helper methods to store and retrieve {@link UserSetting}s of a {@link UserDto}.
 */
@Component
public class UserSettingSupport {

    public static final String TOP_STRING = "_top";
    public static final String BLANK_STRING = "_blank";

    /**
     * Lazily created by getInstance when no Spring context supplies the bean; the check-then-set
     * is not synchronized.
     */
    private static UserSettingSupport INSTANCE;

    /**
     * Settings that are no longer read; their default value is always returned.
     */
    private static final Set<UserSetting> DISABLED_SETTINGS = new HashSet<>();

    static {
        DISABLED_SETTINGS.add(UserSetting.VERSION_STATS_SHOW_RELEASED);
    }

    /**
     * The instance built here gets its UserDao from UserDaoImpl.getInstance() instead of by
     * injection.
     */
    public static UserSettingSupport getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UserSettingSupport();
            INSTANCE.userDao = UserDaoImpl.getInstance();
        }

        return INSTANCE;
    }

    @Autowired
    private UserDao userDao;

    /**
     * Returns false and writes nothing when the value is null or empty or the setting is null.
     * Every stored preference is reloaded and written back, with only this setting's id replaced.
     */
    public boolean setUserSetting(UserDto user, UserSetting setting, String value) {
    	if (!StringUtils.isEmpty(value) && null != setting) {
    		// Copied into a new HashMap so the map returned by the DAO is never modified in place.
    		Map<Integer, String> preferences = new HashMap<>(userDao.getUserPreferences(user.getId(), null));
    		preferences.put(setting.getId(), value);
    		userDao.setUserPreferences(user.getId(), preferences);
    		return true;
    	}
        return false;
    }

    /**
     * Stores the key-value pairs of the given map as the value of UserSetting
     */
    public <T> boolean setUserSettingMap(UserDto user, UserSetting setting, Map<String, T> value) {
        // If the map cannot be serialized, fromMap yields null and nothing is stored.
        return setUserSetting(user, setting, fromMap(value));
    }

    /**
     * Stores null under the setting's id inside the full preference map rather than removing the
     * key; getUserSetting treats a null as unset. A null setting throws here.
     */
    public void clearUserSetting(UserDto user, UserSetting setting) {
        Map<Integer, String> preferences = new HashMap<Integer,String>(userDao.getUserPreferences(user.getId(), null));
        preferences.put(setting.getId(), null);
        userDao.setUserPreferences(user.getId(), preferences);
    }


    public String getUserSetting(UserDto user, UserSetting setting) {
        return getUserSetting(user, setting, null);
    }

    public String getUserSetting(UserDto user, UserSetting setting, String defaultValue) {
        // Checked before the null test; a null setting is simply absent from the set and falls
        // through to the default.
        if (DISABLED_SETTINGS.contains(setting)) {
            return defaultValue;
        }

        if (null != setting) {
            Map<Integer, String> preferences = getUserSetting(user);
            String storedValue = preferences.get(setting.getId());
            // An empty stored string counts as unset, just like a missing one.
            return StringUtils.isNotEmpty(storedValue) ? storedValue : defaultValue;
        }
        return defaultValue;
    }

    public Map<Integer, String> getUserSetting(UserDto user) {
        Map<Integer, String> loaded = userDao.getUserPreferences(user.getId(), null);
        // A null result from the DAO becomes an immutable empty map; otherwise the caller gets a
        // mutable copy.
        Map<Integer, String> preferences = (loaded == null ? Collections.<Integer, String> emptyMap() : new HashMap<Integer, String> (loaded));
        return preferences;
    }

    /**
     * Get the user preference as a map
     */
    public <T> Map<String, T> getUserSettingMap(UserDto user, UserSetting setting) {
        // When the setting is unset, a null string reaches toMap, which fails to parse it and
        // returns an empty map.
        return toMap(getUserSetting(user, setting, null));
    }

    /**
     * Converts a map to JSON String
     * 
     * @param map
     *            Map which has to be converted to JSON String
     * @return a JSON string if the map could be serialized; null otherwise
     */
    public  <T> String fromMap(Map<String, T> map) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(map);
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Converts a JSON string to a Map
     * 
     * @param jsonString
     *            a JSON string
     * @return a Map if the JSON string could be deserialized; empty Map otherwise
     */
    @SuppressWarnings("unchecked")
    public <T> Map<String, T> toMap(String jsonString) {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, T> map;
        try {
            map = mapper.readValue(jsonString, new TypeReference<HashMap<String, T>>() {});
        } catch (Exception e) {
            // Any parse failure, including null input, yields an immutable empty map, so callers
            // must not add to it.
            map = Collections.<String, T> emptyMap();
        }
        return map;
    }

    /*
     * Helper methods for particular settings
     */
    public static Date getExpiryDate(UserDto user, Date defaultValue) {
        String expiryDate = UserSetting.EXPIRY_DATE.getValue(user, null);
        // The setting holds epoch milliseconds as a decimal string, for example "86400000" is one
        // day after the epoch. A non-numeric value makes Long.valueOf throw.
        if (null == expiryDate || StringUtils.isBlank(expiryDate)) {
            return defaultValue;
        }
        return new Date(Long.valueOf(expiryDate).longValue());
    }
    
    public static boolean setExpiryDate(UserDto user, Date date) {
        // A null date is stored as "", which getExpiryDate then reads back as unset.
        String expiryDate = (null == date) ? "" : String.valueOf(date.getTime());
        return UserSetting.EXPIRY_DATE.setValue(user, expiryDate);        
    }

    public static String getNewBrowserWindowTarget(UserDto user) {
        // Without a user, or with no stored value, the target falls back to "_top".
        return null == user ? TOP_STRING : UserSettingSupport.getInstance().getUserSetting(user, UserSetting.NEW_BROWSER_WINDOW_TARGET, TOP_STRING);
    }
}
