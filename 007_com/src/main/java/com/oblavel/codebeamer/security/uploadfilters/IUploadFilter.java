package com.oblavel.codebeamer.security.uploadfilters;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.File;

/**
 * Decides per upload whether the file may be kept; implementations see the owner, the
 * client-supplied name and the temporary copy.
 */
public interface IUploadFilter {
	/**
	 * Tells whether the uploaded file should be allowed to be saved to the server.
	 */
	boolean isUploadFileAllowed(UserDto owner, String fileName, File tempFile);
}
