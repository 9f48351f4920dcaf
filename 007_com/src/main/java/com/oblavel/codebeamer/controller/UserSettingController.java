/*
 * Exposes one URL for the current user's settings: a GET reads a named setting and returns it as
 * JSON, and a POST stores a new value for it. Both handlers map the name to a UserSetting
 * constant, then delegate to the injected support object.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.support.UserSettingSupport;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * This simple controller reads and updates settings of the current user.
 * Values are returned to the browser as JSON.
 */
@Controller
public class UserSettingController {

    @Autowired
    UserSettingSupport support;

    /**
     * Interpret given setting name case insensitively.
     */
    @RequestMapping(value = "/userSetting.spr", method = RequestMethod.GET)
    public JsonView handleRequest(HttpServletRequest request,
            @RequestParam("name") String settingName) throws IOException {
        // Upper-casing means name=abc and name=ABC both look up constant ABC; valueOf throws
        // IllegalArgumentException when no constant matches.
        UserSetting setting = UserSetting.valueOf(settingName.toUpperCase());
        String value = support.getUserSetting(ControllerUtils.getCurrentUser(request), setting);
        ObjectMapper jsonMapper = new ObjectMapper();
        // Jackson writes the String as a JSON string literal, so value abc is sent as "abc" with
        // quotes, and a null value as null.
        return new JsonView(jsonMapper.writeValueAsString(value));
    }

    @RequestMapping(value = "/userSetting.spr", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    public void handleUpdate(HttpServletRequest request,
            @RequestParam("name") String settingName,
            @RequestParam("value") String settingValue) {
        // Same case-insensitive lookup as the GET handler; success returns an empty 200 response.
        UserSetting setting = UserSetting.valueOf(settingName.toUpperCase());
        support.setUserSetting(ControllerUtils.getCurrentUser(request), setting, settingValue);
    }

}
