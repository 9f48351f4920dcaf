/*
 * Streams a user's photo as JPEG. The user id comes from the first slash-plus-digits segment of
 * the request URI, and a URI ending in /large asks for the large image. A non-zero id is replaced
 * by 0 unless a user is logged in and holds the account_email_view permission on the account
 * group. The resulting id goes to UserPhotoManager, and any bytes it returns are copied to the
 * response.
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

/**
 * Servlet for downloading user photo.
 */
public class UserPhotoServlet extends AbstractDownloadServlet {

    /**
     * Matches the first slash followed by digits, so "/cb/user/photo/42/large" yields 42.
     */
    private static final Pattern userIdPattern = Pattern.compile("/(\\d+)");
    
    private static final Integer invalidUserId = 0;

    private UserPhotoManager userPhotoManager;
    
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A null or blank URI becomes null; endsWith then gives false, and getUserId falls back to
        // 0.
        String requestURI = StringUtils.trimToNull(request.getRequestURI());

        boolean showLarge = StringUtils.endsWith(requestURI, "/large");
        Integer requestedUserId = getUserId(requestURI);
        
		// The content type is set before the id is checked, so even an empty body is sent as
		// image/jpeg.
		response.setHeader("Content-type", "image/jpeg");
        
        if (requestedUserId.intValue() != 0) {
            //load current user
            UserDto currentUser = ControllerUtils.getCurrentUser(request);
            if (currentUser == null || !Acl.hasUserPermission(currentUser, "account_email_view", GroupDto.ACCOUNT_GROUP)) {
                requestedUserId = invalidUserId;
            }         
        }
                
        byte[] bytes = userPhotoManager.getPhotoImage(request, requestedUserId, showLarge);
        // When the manager returns null, the body stays empty.
        if (bytes != null) {
            FileCopyUtils.copy(bytes, response.getOutputStream());
        }   
    }
    
    protected Integer getUserId(String requestURI) {
        Integer userId = invalidUserId;
        
        // The catch covers a null URI and digit runs too large for an int, such as "/99999999999";
        // both give 0.
        try {
            Matcher m = userIdPattern.matcher(requestURI);
            if (m.find()) {
                String userIdString = m.group(1);
                userId = Integer.valueOf(userIdString);
            }
        } catch (Exception ex) {
            // missing or unparsable id: fall back to the invalid user id
        }
        
        return userId;
    }

    public void setUserPhotoManager(UserPhotoManager userPhotoManager) {
        this.userPhotoManager = userPhotoManager;
    }
    
}
