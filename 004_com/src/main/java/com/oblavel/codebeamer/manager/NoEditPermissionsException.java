/*
 * Signals denied edit access to an artifact, using the artifact's path as the message and keeping
 * the user and artifact for the handler.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

public class NoEditPermissionsException extends AccessRightsException {
	
	private UserDto user;
	
	private ArtifactDto path;
	
	/**
	 * path must not be null, because its getPath() supplies the message.
	 */
	public NoEditPermissionsException(UserDto user, ArtifactDto path) {
		super(path.getPath());
		this.user = user;
		this.path = path;
	}

	public ArtifactDto getPath() {
		return path;
	}

	public UserDto getUser() {
		return user;
	}
	
	

}
