/*
 * Serves user photos as JPEG. service reads a user id from the request URI and swaps it for the
 * invalid id 0 unless the caller is that user or holds the account_email_view permission on the
 * account group. It then writes the bytes UserPhotoManager returns for that id, large or small.
 * The manager arrives through setUserPhotoManager and must be set before requests are served.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.UserPhotoManager;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.AbstractDownloadServlet;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.FileCopyUtils;

public class UserPhotoServlet extends AbstractDownloadServlet {

    /**
     * Matches the first slash followed by digits anywhere in the URI, for example "/42" in
     * "/cb/userPhoto/42/large".
     */
    private static final Pattern userIdPattern = Pattern.compile("/(\\d+)");
    /**
     * Id 0 is passed to the manager in place of any id the caller may not see.
     */
    protected static final Integer invalidUserId = Integer.valueOf(0);

    private UserPhotoManager userPhotoManager;

    /**
     * Writes the photo of the user whose id is the first numeric path segment of the request URI.
     * The large version is returned if the URI ends with "/large", otherwise the small one.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String requestURI = StringUtils.trimToNull(request.getRequestURI());
        boolean showLarge = StringUtils.endsWith(requestURI, "/large");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-type", "image/jpeg");

        Integer requestedUserId = getUserId(requestURI);
        requestedUserId = getTargetUserId(request, requestedUserId);

        byte[] bytes = userPhotoManager.getPhotoImage(request, requestedUserId, showLarge);
        // When the manager returns null the headers are already set but no body is written.
        if (bytes != null) {
            response.setContentLength(bytes.length);
            FileCopyUtils.copy(bytes, response.getOutputStream());
        }
    }

    /**
     * Returns the id the caller may see: null becomes 0, 0 stays 0, and any other id survives only
     * for that user or a logged-in user with the permission; user 7 asking for 42 without it gets
     * 0.
     */
    protected Integer getTargetUserId(HttpServletRequest request, Integer requestedUserId) {
        if (requestedUserId == null) {
            // fall back to the invalid user id
            requestedUserId = invalidUserId;
        } else if (!(requestedUserId.intValue() == 0)) {
            UserDto currentUser = ControllerUtils.getCurrentUser(request);
            Integer currentUserId = (currentUser == null) ? null : currentUser.getId();

            if (!requestedUserId.equals(currentUserId)
                    && (currentUserId == null || !Acl.hasUserPermission(currentUser, "account_email_view", GroupDto.ACCOUNT_GROUP))) {
                // user not logged in or lacks the permission
                requestedUserId = invalidUserId;
            }
        }
        return requestedUserId;
    }

    protected Integer getUserId(String requestURI) {
        Integer userId = invalidUserId;
        try {
            // A null URI makes matcher throw and a digit run too large for an int makes valueOf
            // throw; both are caught, leaving 0.
            Matcher m = userIdPattern.matcher(requestURI);
            if (m.find()) {
                String userIdString = m.group(1);
                userId = Integer.valueOf(userIdString);
            }
        } catch (Exception ex) {
            // ignored
        }
        return userId;
    }

    public void setUserPhotoManager(UserPhotoManager userPhotoManager) {
        this.userPhotoManager = userPhotoManager;
    }

}
