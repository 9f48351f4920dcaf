/*
 * Stand-in for org.springframework.social.google.api.Google of the spring-social-google legacy
 * profile API (the only served release, 1.0.0, lacks it). Only what
 * controller/social/GoogleProviderAdapter calls.
 */
package org.springframework.social.google.api;

import org.springframework.social.ApiBinding;
import org.springframework.social.google.api.legacyprofile.LegacyProfileOperations;

public interface Google extends ApiBinding {

	/** The signed-in user's profile. */
	LegacyProfileOperations userOperations();
}
