/*
 * Copies a Facebook profile's first name, last name, full name, locale language, email and
 * timezone into a UserDto. It also fetches the user's profile image in the NORMAL size, both
 * through the Facebook user operations API.
 */
package com.oblavel.codebeamer.controller.social;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import org.springframework.social.connect.Connection;
import org.springframework.social.facebook.api.Facebook;
import org.springframework.social.facebook.api.ImageType;
import org.springframework.social.facebook.api.User;
import org.springframework.social.facebook.api.UserOperations;

class FacebookProviderAdapter implements ProviderAdapter<Facebook> {

	@Override
	public void fillUserDtoDetails(UserDto user, Connection<Facebook> connection) {
		UserOperations userOperations = connection.getApi().userOperations();
		User fbProfile = userOperations.getUserProfile();
		user.setFirstName(fbProfile.getFirstName());
		user.setLastName(fbProfile.getLastName());
		user.setLanguage(fbProfile.getLocale().getLanguage());
		user.setName(fbProfile.getName());
		user.setEmail(fbProfile.getEmail());
		if (fbProfile.getTimezone() != null) {
			// The timezone is written after "GMT+" as it stands, e.g. 2 gives "GMT+2"; a null
			// timezone leaves the user's pattern unchanged.
			user.setTimeZonePattern("GMT+" + fbProfile.getTimezone());
		}
	}

	@Override
	public byte[] getUserProfileImage(Connection<Facebook> connection) {
		UserOperations userOperations = connection.getApi().userOperations();
		return userOperations.getUserProfileImage(ImageType.NORMAL);
	}

}
