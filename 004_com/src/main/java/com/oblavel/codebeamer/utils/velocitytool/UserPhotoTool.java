/*
 * Renders a user's photo as HTML through UserPhotoWrapper, using the request given at
 * construction.
 */
package com.oblavel.codebeamer.utils.velocitytool;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.taglib.tagwrappers.ui.UserPhotoWrapper;

import javax.servlet.http.HttpServletRequest;

/**
 * Velocity tool that allows for rendering user photos.
 */
public class UserPhotoTool {
    
    private HttpServletRequest request;
    
    public UserPhotoTool(HttpServletRequest request) {
        this.request = request;
    }
    
    public String render(UserDto user, boolean large) {
    	if (user == null) {
    		return "";
    	}
    	
        // Without a request only the user's name is returned, as plain text.
        if(request==null) {
            return user.getName();
        }
        
        UserPhotoWrapper userPhoto = new UserPhotoWrapper();
        userPhoto.userId = String.valueOf(user.getId());
        userPhoto.userName = user.getName();
        // The wrapper takes string fields, so the id and the large flag are converted.
        userPhoto.large = Boolean.toString(large);
        
        return userPhoto.render(request);
    }

}
