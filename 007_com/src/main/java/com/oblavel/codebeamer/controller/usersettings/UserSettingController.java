/*
 * Serves /userSetting.spr for reading and writing one named setting of the current user. GET
 * returns the stored value as a JSON string, and POST stores or clears it and reports success.
 * Both handlers resolve the name parameter through getUserSetting and hand storage to the injected
 * UserSettingSupport, keyed by the user taken from the request.
 */
package com.oblavel.codebeamer.controller.usersettings;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.ResponseView;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class UserSettingController {
    private static final Logger logger = Logger.getLogger(UserSettingController.class);

    @Autowired
    UserSettingSupport support;

    /**
     * An unknown name resolves to null, and the support lookup then returns null, so the body is
     * the JSON literal null rather than an error.
     */
    @RequestMapping(value = "/userSetting.spr", method = RequestMethod.GET)
    public JsonView handleRequest(HttpServletRequest request, @RequestParam(value = "name") String settingName) throws IOException {
        UserSetting setting = getUserSetting(settingName);
        String value = support.getUserSetting(ControllerUtils.getCurrentUser(request), setting);

        // writeValueAsString quotes and escapes the value, so a stored abc is sent as the JSON
        // text "abc".
        ObjectMapper jsonMapper = new ObjectMapper();
        return new JsonView(jsonMapper.writeValueAsString(value));
    }

    /**
     * Matches the name case-insensitively against the UserSetting constant names by upper-casing
     * it, so expiry_date finds EXPIRY_DATE. Any failure is logged and yields null.
     */
    private UserSetting getUserSetting(String settingName) {
        try {
            return UserSetting.valueOf(settingName.toUpperCase());
        } catch (Throwable th) {
            logger.warn("Failed to find UserSetting definition <" + settingName + ">", th);
        }
        return null;
    }

    @RequestMapping(value = "/userSetting.spr", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    @ResponseView
    public Map<String, Boolean> handleUpdate(HttpServletRequest request, @RequestParam(value = "name") String settingName, @RequestParam(value = "value") String settingValue) {
        UserSetting setting = getUserSetting(settingName);
        boolean success = false;
        // success only says that the name matched a setting, not whether the store or clear
        // changed anything.
        if (setting != null) {
            success = true;
            UserDto user = ControllerUtils.getCurrentUser(request);
            // A null, empty or whitespace-only value clears the setting instead of storing it. Any
            // other value is stored untrimmed.
            if (StringUtils.trimToNull(settingValue) != null) {
                support.setUserSetting(user, setting, settingValue);
            } else {
                support.clearUserSetting(user, setting);
            }
        }
        return Collections.singletonMap("success", success);
    }

}
