package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

/**
 * Indicates that the user has no permission to edit a resource (file/artifact).
 */
public class NoEditPermissionsException extends AccessRightsException {

	private UserDto user;
	private ArtifactDto path;
    public NoEditPermissionsException(UserDto user, ArtifactDto path) {
        // The message is the artifact's path, so path must not be null here.
        super(path.getPath());
        this.user = user;
        this.path = path;
    }
    
    public ArtifactDto getPath()
    {
    	return path;
    }
    
    public UserDto  getUser()
    {
    	return user;
    }
}
