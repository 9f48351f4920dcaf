/*
 * Writes a small online marker for a user who is both logged in and activated, and writes nothing
 * otherwise. The user is resolved by id for the viewer and checked against UserManager's set of
 * logged-in ids. The id is reset after each use.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.tags.RequestContextAwareTag;

public class UserLoginIndicator extends RequestContextAwareTag {

    private static final String MARKUP = "<span class=\"loggedInIndicator\" title=\"Online\">&#9679;</span>";

    private static final UserManager userManager = UserManager.getInstance();

    private Integer userId = null;

    @Override
    protected int doStartTagInternal() throws Exception {
        try {
            final HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
            final UserDto currentUser = ControllerUtils.getCurrentUser(request);
            final UserDto targetUser = userManager.findById(currentUser, userId);
            if (targetUser != null) {
                final boolean isLoggedIn = userManager.getLoggedInUserIds().contains(targetUser.getId());                
                // Deactivated accounts never show the marker, even while their login is active.
                if (isLoggedIn && targetUser.isActivated()) {
                    pageContext.getOut().write(MARKUP);
                }
            }
        } catch (IOException e) {
        }

        release();

        return SKIP_BODY;
    }

    @Override
    public void release() {
        super.release();
        this.userId = null;
    }

    /**
     * Null is ignored rather than stored. The id is cleared after every rendering through release.
     */
    public void setUserId(Integer userId) {
        if (userId != null) {
            this.userId = userId;
        }                
    }

}
