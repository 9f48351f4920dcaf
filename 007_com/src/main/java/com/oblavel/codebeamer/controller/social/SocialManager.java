/*
 * Creates a local user account from a social provider connection. The provider profile is copied
 * into a new UserDto, a unique login name is chosen, the user is stored, and then the provider's
 * photo is saved under the stored user's id. Provider-specific work goes through the
 * ProviderAdapter that SupportedProviders finds for the connection. Connections without an adapter
 * get only the generic profile fields and no photo.
 */
package com.oblavel.codebeamer.controller.social;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.UserPhotoManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.UserProfile;

public class SocialManager {
	private static final Logger logger = Logger.getLogger(SocialManager.class);

	@Autowired
	private UserManager userManager;

	@Autowired
	private UserPhotoManager userPhotoManager;

	public UserDto createCodebeamerAccount(Connection<?> connection, ActionData actionData) throws ChangeVetoedException, IOException, AccessRightsException {
		UserDto user = new UserDto();

		// Must run before setupUserName, which reads the email and name set here.
		fillUserDtoFromConnection(user, connection, true);
		setupUserName(user);

		if (actionData != null) {
			// With a request context, this option set turns off the user-admin permission check,
			// and the location is taken from the request. Without one, the internal operation
			// context is used instead.
			actionData.setData(EnumSet.of(UserManager.Option.DontCheckUserAdminPermission));

			userManager.updateUserWithGeoLocation(user, actionData.getRequest(), true);
		} else {
			actionData = UserManager.INTERNAL_OPERATION;
		}

		userManager.create(null, user, null, null, actionData);

		// Runs after create so the photo is saved against the new user's id.
		updateUserPhoto(user, connection);

		return user;
	}

	private void setupUserName(UserDto user) {
		userManager.sanitizeUserData(user);

		//By default, the user's email is used as user name:
		if (StringUtils.isNotEmpty(user.getEmail())) {
			user.setName(user.getEmail());
		}

		String originalName = user.getName();
		int idx = 1;
		while (userManager.findByName(null, user.getName()) != null) {
			logger.info("User with name " + user.getName() + " already exists, trying an other one");
			user.setName(originalName + "-" + (idx++));
			if (idx > 100) {
				throw new IllegalArgumentException("Can not generate unique name for user " + user);
			}
		}
	}

	private void fillUserDtoFromConnection(UserDto user, Connection<?> connection, boolean details) {
		UserProfile userProfile = connection.fetchUserProfile();

		user.setName(userProfile.getName());
		user.setFirstName(userProfile.getFirstName());
		user.setLastName(userProfile.getLastName());
		user.setEmail(userProfile.getEmail());
		// The password is filled with a random UUID, because the provider profile carries none.
		user.setPassword(UUID.randomUUID().toString());
		user.setReferrerUrl(connection.getProfileUrl());

		if (details) {
			@SuppressWarnings("rawtypes")
			ProviderAdapter adapter = SupportedProviders.findProviderAdapter(connection);
			if (adapter != null) {
				adapter.fillUserDtoDetails(user, connection);
			} else {
				logger.warn("fillUserDtoFromConnection() can not handle connection type:" + connection);
			}
		}
	}

	/**
	 * Does nothing for connections without an adapter. A null image from the adapter is only
	 * logged, and no photo is saved.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void updateUserPhoto(UserDto user, Connection<?> connection) throws IOException {
		ProviderAdapter adapter = SupportedProviders.findProviderAdapter(connection);
		if (adapter == null) {
			return;
		}

		byte[] image = adapter.getUserProfileImage(connection);
		if (image != null) {
			logger.info("Updating user's photo from " + connection.getKey() + " for " + user + ", photo size:" + image.length);

			userPhotoManager.savePhoto(user.getId(), new ByteArrayInputStream(image));
		} else {
			logger.info("User photo is not found on " + connection.getKey());
		}
	}
}
