/*
 * Stand-in for org.springframework.social.google.connect.GoogleConnectionFactory of the
 * spring-social-google legacy profile API (not served): OAuth2 sign-in with Google (application's
 * client id and secret) whose connections give the Google API binding.
 */
package org.springframework.social.google.connect;

import org.springframework.social.connect.ApiAdapter;
import org.springframework.social.connect.ConnectionValues;
import org.springframework.social.connect.UserProfile;
import org.springframework.social.connect.UserProfileBuilder;
import org.springframework.social.connect.support.OAuth2ConnectionFactory;
import org.springframework.social.google.api.Google;
import org.springframework.social.google.api.impl.GoogleTemplate;
import org.springframework.social.google.api.legacyprofile.LegacyGoogleProfile;
import org.springframework.social.oauth2.AbstractOAuth2ServiceProvider;
import org.springframework.social.oauth2.OAuth2Template;

public class GoogleConnectionFactory extends OAuth2ConnectionFactory<Google> {

	private static final String AUTHORIZE_URL = "https://accounts.google.com/o/oauth2/auth";
	private static final String ACCESS_TOKEN_URL = "https://accounts.google.com/o/oauth2/token";

	public GoogleConnectionFactory(String clientId, String clientSecret) {
		super("google", new GoogleServiceProvider(clientId, clientSecret), new GoogleAdapter());
	}

	private static class GoogleServiceProvider extends AbstractOAuth2ServiceProvider<Google> {

		GoogleServiceProvider(String clientId, String clientSecret) {
			super(createOAuthTemplate(clientId, clientSecret));
		}

		private static OAuth2Template createOAuthTemplate(String clientId, String clientSecret) {
			OAuth2Template template = new OAuth2Template(clientId, clientSecret, AUTHORIZE_URL, ACCESS_TOKEN_URL);
			// Google takes the client credentials as form parameters
			template.setUseParametersForClientAuthentication(true);
			return template;
		}

		@Override
		public Google getApi(String accessToken) {
			return new GoogleTemplate(accessToken);
		}
	}

	private static class GoogleAdapter implements ApiAdapter<Google> {

		@Override
		public boolean test(Google api) {
			try {
				api.userOperations().getUserProfile();
				return true;
			} catch (RuntimeException ex) {
				return false;
			}
		}

		@Override
		public void setConnectionValues(Google api, ConnectionValues values) {
			LegacyGoogleProfile profile = api.userOperations().getUserProfile();
			values.setProviderUserId(profile.getId());
			values.setDisplayName(profile.getName());
			values.setProfileUrl(profile.getLink());
			values.setImageUrl(profile.getProfilePictureUrl());
		}

		@Override
		public UserProfile fetchUserProfile(Google api) {
			LegacyGoogleProfile profile = api.userOperations().getUserProfile();
			return new UserProfileBuilder().setId(profile.getId()).setName(profile.getName()).setEmail(profile.getEmail())
					.setUsername(profile.getEmail()).build();
		}

		@Override
		public void updateStatus(Google api, String message) {
			throw new UnsupportedOperationException("Google has no status to update");
		}
	}
}
