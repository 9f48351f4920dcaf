/*
 * Stand-in for org.springframework.social.google.api.legacyprofile.LegacyProfileOperations of the
 * spring-social-google legacy profile API (not served).
 */
package org.springframework.social.google.api.legacyprofile;

public interface LegacyProfileOperations {

	/** The profile of the user the connection is authorized for. */
	LegacyGoogleProfile getUserProfile();
}
