package com.oblavel.codebeamer.controller.support.shared.factory;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import org.springframework.stereotype.Component;

/**
 * Component that hands out the TrackerItemFieldHandler instance of a user.
 */
@Component
public class TrackerItemFieldHandlerFactory {

	/**
	 * Delegates to TrackerItemFieldHandler.getInstance for the given user, which lets the static
	 * lookup be replaced by injecting this component.
	 */
	public TrackerItemFieldHandler createInstance(UserDto currentUser) {
		return TrackerItemFieldHandler.getInstance(currentUser);
	}
}
