/*
 * A servlet that returns a user's photo as JPEG. The user id is taken from the request URI, and a
 * URI ending in "/large" asks for the large size. The requested id is replaced by the invalid id 0
 * unless the caller is that user or holds the account_email_view permission. userPhotoManager must
 * be injected through its setter before requests arrive, because service() uses it for every
 * request.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.UserPhotoManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.servlet.AbstractDownloadServlet;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.FileCopyUtils;

public class UserPhotoServlet extends AbstractDownloadServlet {
    private static final Pattern userIdPattern = Pattern.compile("/(\\d+)");

    protected static final Integer invalidUserId = 0;
    
    private UserPhotoManager userPhotoManager;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String requestURI = StringUtils.trimToNull(request.getRequestURI());
        // Only a URI ending exactly in "/large" selects the large image. Any other URI, including
        // a null one, asks for the normal size.
        boolean showLarge = StringUtils.endsWith(requestURI, "/large");

        // used by getWriter() to convert char to byte. UTF-8 works always.
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-type", "image/jpeg");

        Integer requestedUserId = getUserId(requestURI);
        requestedUserId = getTargetUserId(request, requestedUserId);

        byte[] bytes = userPhotoManager.getPhotoImage(request, requestedUserId, showLarge);
        // When the manager returns no image, only the headers set above are sent. The no-cache
        // header is added only when a photo is written.
        if (bytes != null) {
            ControllerUtils.setNoCache(response);
            response.setContentLength(bytes.length);
            FileCopyUtils.copy(bytes, response.getOutputStream());
        }
    }

    protected Integer getTargetUserId(HttpServletRequest request, Integer requestedUserId) {
    	// A null id maps to 0, and 0 is passed through unchanged. Any other id survives only for
    	// the current user or for a logged-in user with account_email_view. For example, user 5
    	// asking for 9 without that permission, or an anonymous caller, gets 0.
    	if (requestedUserId==null) {
    		requestedUserId = invalidUserId;
    	}
    	else if(requestedUserId.intValue()!=invalidUserId) {
	        UserDto currentUser = ControllerUtils.getCurrentUser(request);
	        Integer currentUserId = currentUser==null ? null : currentUser.getId();
	        if(!requestedUserId.equals(currentUserId) && (currentUserId==null || !EntityCache.getInstance(currentUser).hasPermission(UserPermission.account_email_view))) {
	            requestedUserId = invalidUserId;    
	        }
    	}	
        
        return requestedUserId;
    }

    /**
     * Takes the digits after the first slash that is directly followed by digits. For example,
     * "/sysadmin/ajax/user/photo/42/tiny" gives 42. No match, a null URI, or a number too large
     * for Integer all give 0.
     */
    protected Integer getUserId(String requestURI) {
        Integer userId = invalidUserId;
        try {    
            Matcher m = userIdPattern.matcher(requestURI);
            if (m.find()) {
                String userIdString = m.group(1);
                userId = Integer.valueOf(userIdString);
            } 
        } catch (Exception e) {
            //ignore invalid URI which is not valid "/sysadmin/ajax/user/photo/{id}/tiny"
        }
        return userId;
    }

    public void setUserPhotoManager(UserPhotoManager userPhotoManager) {
        this.userPhotoManager = userPhotoManager;
    }
}
