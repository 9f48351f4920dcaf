package com.oblavel.codebeamer.controller.social;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import org.springframework.social.connect.Connection;

/**
 * Adapter for Spring Social Connection API, each provider returns different details about the currently logged in user.
 * This class is responsible for converting the details to a codeBeamer compatible types.
 */
interface ProviderAdapter<Api> {

	void fillUserDtoDetails(UserDto user, Connection<Api> connection);

	byte[] getUserProfileImage(Connection<Api> connection);

}
