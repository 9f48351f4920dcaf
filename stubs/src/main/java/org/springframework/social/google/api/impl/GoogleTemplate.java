/*
 * Stand-in for the Google API binding of the spring-social-google legacy profile API (not served):
 * calls Google's OAuth2 userinfo endpoint with the connection's access token.
 */
package org.springframework.social.google.api.impl;

import java.util.Map;

import org.springframework.social.google.api.Google;
import org.springframework.social.google.api.legacyprofile.LegacyGoogleProfile;
import org.springframework.social.google.api.legacyprofile.LegacyProfileOperations;
import org.springframework.social.oauth2.AbstractOAuth2ApiBinding;

public class GoogleTemplate extends AbstractOAuth2ApiBinding implements Google {

	private static final String USERINFO_URL = "https://www.googleapis.com/oauth2/v1/userinfo";

	public GoogleTemplate(String accessToken) {
		super(accessToken);
	}

	@Override
	public LegacyProfileOperations userOperations() {
		return new LegacyProfileOperations() {
			@Override
			public LegacyGoogleProfile getUserProfile() {
				Map<?, ?> info = getRestTemplate().getForObject(USERINFO_URL, Map.class);
				return new LegacyGoogleProfile(string(info, "id"), string(info, "name"), string(info, "email"),
						string(info, "link"), string(info, "picture"));
			}
		};
	}

	private static String string(Map<?, ?> map, String key) {
		Object value = map.get(key);
		return (value != null ? value.toString() : null);
	}
}
