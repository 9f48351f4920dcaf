/*
 * Lists the social providers the application handles. Each constant builds its Spring Social
 * connection factory from a client id and secret, and recognises its own connections by the type
 * of the connection's API object. findProviderAdapter asks the constants in declaration order,
 * Facebook before Google. It returns a new adapter from the first match, or logs a warning and
 * returns null.
 */
package com.oblavel.codebeamer.controller.social;

import org.apache.log4j.Logger;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionFactory;
import org.springframework.social.facebook.api.Facebook;
import org.springframework.social.facebook.connect.FacebookConnectionFactory;
import org.springframework.social.google.api.Google;
import org.springframework.social.google.connect.GoogleConnectionFactory;

enum SupportedProviders {

	facebook("Facebook") {
		@Override
		protected ConnectionFactory createConnectionFactory(SocialConfigReader.ProviderConfig providerConfig) {
			return new FacebookConnectionFactory(providerConfig.clientId, providerConfig.clientSecret);
		}

		@Override
		public ProviderAdapter getProviderAdapter(Connection<?> connection) {
			// Matching is on the API object's type rather than on a provider id string, so any
			// connection whose getApi() is a Facebook binding is handled here.
			if (connection.getApi() instanceof Facebook) {
				return new FacebookProviderAdapter();
			}
			return null;
		}
	},

	google("Google") {
		@Override
		protected ConnectionFactory createConnectionFactory(SocialConfigReader.ProviderConfig providerConfig) {
			return new GoogleConnectionFactory(providerConfig.clientId, providerConfig.clientSecret);
		}

		@Override
		public ProviderAdapter getProviderAdapter(Connection<?> connection) {
			if (connection.getApi() instanceof Google) {
				return new GoogleProviderAdapter();
			}
			return null;
		}
	};

	private static final Logger logger = Logger.getLogger(SupportedProviders.class);

	private String displayName;

	SupportedProviders(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	protected abstract ConnectionFactory createConnectionFactory(SocialConfigReader.ProviderConfig providerConfig);

	/**
	 * Implementations return null for another provider's connection; findProviderAdapter relies on
	 * that to move on to the next constant.
	 */
	protected abstract ProviderAdapter getProviderAdapter(Connection<?> connection);

	/**
	 * Each call creates a fresh adapter instance. SocialManager calls this once for profile
	 * details and again for the photo.
	 */
	public static ProviderAdapter findProviderAdapter(Connection connection) {
		for (SupportedProviders provider : SupportedProviders.values()) {
			ProviderAdapter adapter = provider.getProviderAdapter(connection);
			if (adapter != null) {
				return adapter;
			}
		}
		logger.warn("Connection " + connection.getKey() + " is not supported yet");
		return null;
	}

}
