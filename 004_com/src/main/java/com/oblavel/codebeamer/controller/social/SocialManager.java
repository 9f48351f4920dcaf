/*
 * Creates a local user account from a social sign-in connection. The provider's profile fills a
 * new UserDto, a unique login name is chosen, the user is stored through UserManager, and the
 * provider's profile image becomes the user's photo. Extra profile details and the image come from
 * the adapter that SupportedProviders picks for the connection's API type. When no adapter
 * matches, those steps are skipped and only the basic profile fields are used.
 */
package com.oblavel.codebeamer.controller.social;

import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.UserPhotoManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SecureRandom;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.UserProfile;

import sun.awt.image.ImageFormatException;

public class SocialManager {
	private static final Logger logger = Logger.getLogger(SocialManager.class);

	/**
	 * Shared by all calls; it supplies the random password string given to every account built
	 * from a connection.
	 */
	private static final SecureRandom random = new SecureRandom();

	@Autowired
	private UserManager userManager;

	@Autowired
	private UserPhotoManager userPhotoManager;

	/**
	 * Order matters: the name is made unique before create. Geo-location is applied only when
	 * actionData is non-null. The photo is saved last because savePhoto is keyed by user.getId(),
	 * which is read after create has run.
	 */
	public UserDto createCodebeamerAccount(Connection<?> connection, ActionData actionData) throws ChangeVetoedException, IOException, ImageFormatException {
		UserDto user = new UserDto();
		fillUserDtoFromConnection(user, connection, true);

		setupUserName(user);

		if (actionData != null) {
			userManager.updateUserWithGeoLocation(user, actionData.getRequest(), true);
		}

		userManager.create(null, user, null, actionData);

		updateUserPhoto(user, connection);

		return user;
	}

	/**
	 * sanitizeUserData runs first. The login name then becomes the email if one is present,
	 * otherwise the profile name is kept.
	 */
	private void setupUserName(UserDto user) {
		userManager.sanitizeUserData(user);

		if (StringUtils.isNotEmpty(user.getEmail())) {
			user.setName(user.getEmail());
		}

		String originalName = user.getName();

		// append a numeric suffix until the name is unique
		int idx = 1;
		while (userManager.findByName(null, user.getName()) != null) {
			logger.info("User with name " + user.getName() + " already exists, trying an other one");
			user.setName(originalName + "-" + idx++);
			if (idx > 100) {
				throw new IllegalArgumentException("Can not generate unique name for user " + user);
			}
		}
	}

	/**
	 * When details is true, the matching adapter copies extra fields. Without an adapter only a
	 * warning is logged and the basic profile fields stand.
	 */
	private void fillUserDtoFromConnection(UserDto user, Connection<?> connection, boolean details) {
		UserProfile userProfile = connection.fetchUserProfile();

		user.setName(userProfile.getName());
		user.setFirstName(userProfile.getFirstName());
		user.setLastName(userProfile.getLastName());
		user.setEmail(userProfile.getEmail());
		// nextDouble gives a value in [0,1), stored as its decimal string.
		user.setPassword(String.valueOf(random.nextDouble()));

		user.setReferrerUrl(connection.getProfileUrl());

		if (details) {
			ProviderAdapter adapter = SupportedProviders.findProviderAdapter(connection);
			if (adapter != null) {
				adapter.fillUserDtoDetails(user, connection);
			} else {
				logger.warn("fillUserDtoFromConnection() can not handle connection type:" + connection);
			}
		}
	}

	/**
	 * Returns quietly when no adapter matches, since findProviderAdapter has already logged that.
	 * A null image is only logged and savePhoto is not called.
	 */
	public void updateUserPhoto(UserDto user, Connection<?> connection) throws IOException, ImageFormatException {
		ProviderAdapter adapter = SupportedProviders.findProviderAdapter(connection);
		if (adapter == null) {
			return;
		}
		byte[] image = adapter.getUserProfileImage(connection);
		if (image != null) {
			logger.info("Updating user's photo from " + connection.getKey() + " for " + user+", photo size:"+image.length);
			userPhotoManager.savePhoto(user.getId(), new ByteArrayInputStream(image));
		} else {
			logger.info("User photo is not found on "+connection.getKey());
		}
	}

}
