/*
 * Maps user status keys to enum constants, matching keys without regard to case.
 */
package com.oblavel.codebeamer.controller.rest.v2.model;

import java.util.Arrays;

public enum UserStatus {

	ACTIVATED("activated"), DISABLED("disabled"), INACTIVATION("inactivation");

	private String key;

	private UserStatus(String key) {
		this.key = key;
	}

	/**
	 * Throws IllegalArgumentException for an unknown or null key; for example, "Disabled" gives
	 * DISABLED.
	 */
	public static UserStatus resolveBy(String keyParam) {
		return Arrays.stream(UserStatus.values()).filter(s -> s.key.equalsIgnoreCase(keyParam)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Status cannot be resolve by " + keyParam));
	}
}
