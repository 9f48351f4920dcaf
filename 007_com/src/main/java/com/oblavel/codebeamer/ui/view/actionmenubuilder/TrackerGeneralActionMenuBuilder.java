/*
 * Supplies a tracker action menu builder whose build step returns an empty action map, taking no
 * account of the request, user or subject it receives.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class TrackerGeneralActionMenuBuilder extends AbstractActionMenuBuilder {
    public TrackerGeneralActionMenuBuilder() {
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Map doBuild(HttpServletRequest request, UserDto user, Object subject) throws Exception {
        // A new map is created on each call, so no entries are shared between calls.
        Map<String, ActionItem> actions = new HashMap<>();

        return actions;
    }

}
