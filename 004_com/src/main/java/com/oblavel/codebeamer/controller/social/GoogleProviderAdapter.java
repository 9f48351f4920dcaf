/*
 * Fetches a Google user's profile picture by reading its URL from the legacy profile and
 * downloading it; fillUserDtoDetails leaves the UserDto untouched.
 */
package com.oblavel.codebeamer.controller.social;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import org.springframework.social.connect.Connection;
import org.springframework.social.google.api.Google;
import org.springframework.social.google.api.legacyprofile.LegacyProfileOperations;

class GoogleProviderAdapter implements ProviderAdapter<Google> {

	@Override
	public void fillUserDtoDetails(UserDto user, Connection<Google> connection) {

	}

	@Override
	public byte[] getUserProfileImage(Connection<Google> connection) {
		Google api = connection.getApi();
		LegacyProfileOperations userOperations = api.userOperations();
		String url = userOperations.getUserProfile().getProfilePictureUrl();
		// A null picture URL yields a null image, as downloadImage returns null for it.
		return ProviderAdapterUtils.downloadImage(url);
	}

}
