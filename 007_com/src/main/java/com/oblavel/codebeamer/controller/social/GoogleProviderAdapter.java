/*
 * Adapts a Google connection for social sign-up. It adds no details to the user record, and it
 * gets the profile photo by reading the picture URL from the legacy profile operations and
 * downloading it.
 */
package com.oblavel.codebeamer.controller.social;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import org.apache.log4j.Logger;
import org.springframework.social.connect.Connection;
import org.springframework.social.google.api.Google;
import org.springframework.social.google.api.legacyprofile.LegacyProfileOperations;

class GoogleProviderAdapter implements ProviderAdapter<Google> {
	private static final Logger logger = Logger.getLogger(GoogleProviderAdapter.class);
	@Override
	public void fillUserDtoDetails(UserDto user, Connection<Google> connection) {
	}

	@Override
	public byte[] getUserProfileImage(Connection<Google> connection) {
		Google api = connection.getApi();
		LegacyProfileOperations userOperations = api.userOperations();
		String url = userOperations.getUserProfile().getProfilePictureUrl();
		try {
			return ControllerUtils.downloadUrl(url);
		} catch (Throwable t) {
			logger.info("Failed to download user image from " + url, t);
		}
		// Any failure during the download is logged at info level and turns into null, so callers
		// handle a failed download the same way as a missing photo.
		return null;
	}
}
