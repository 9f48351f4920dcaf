/*
 * Stand-in for the profile type of the spring-social-google legacy profile API (not served): the
 * fields of Google's OAuth2 "userinfo" answer that the connection needs.
 */
package org.springframework.social.google.api.legacyprofile;

public class LegacyGoogleProfile {

	private final String id;
	private final String name;
	private final String email;
	private final String link;
	private final String profilePictureUrl;

	public LegacyGoogleProfile(String id, String name, String email, String link, String profilePictureUrl) {
		this.id = id;
		this.name = name;
		this.email = email;
		this.link = link;
		this.profilePictureUrl = profilePictureUrl;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getLink() {
		return link;
	}

	public String getProfilePictureUrl() {
		return profilePictureUrl;
	}
}
