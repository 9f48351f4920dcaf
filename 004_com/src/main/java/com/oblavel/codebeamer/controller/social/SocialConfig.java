/*
 * Declares the Spring beans for social login. connectionFactoryLocator reads provider settings
 * from the application configuration and registers a connection factory for each enabled provider.
 * It also stores the reader that isFacebookLoginEnabled and isGoogleLoginEnabled query, so those
 * work only after that bean method has run. usersConnectionRepository builds and autowires a
 * SameEmailUserConnectionRepository, and request-scoped beans expose the current user's connection
 * repository and Facebook API. Two public flags control account creation and remembered logins for
 * SignUpController.
 */
package com.oblavel.codebeamer.controller.social;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.social.user.SameEmailUserConnectionRepository;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.social.connect.ConnectionFactoryLocator;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.connect.UsersConnectionRepository;
import org.springframework.social.connect.support.ConnectionFactoryRegistry;
import org.springframework.social.facebook.api.Facebook;

@Configuration
public class SocialConfig {

	private static final Logger logger = Logger.getLogger(SocialConfig.class);
	/**
	 * Null until connectionFactoryLocator runs, which assigns it.
	 */
	private SocialConfigReader config;

	/**
	 * SignUpController reads this field directly rather than through its getter.
	 */
	public boolean automaticallyCreateAccount = true;
	public boolean rememberSocialLogins = true;

	@Autowired
	private ApplicationContext applicationContext;

	@Bean
	public ConnectionFactoryLocator connectionFactoryLocator() {

		ConnectionFactoryRegistry registry = new ConnectionFactoryRegistry();
		config = new SocialConfigReader();
		config.readProviderConfigs(Config.getConfiguration());
		for (SocialConfigReader.ProviderConfig providerConfig : config.getProviderConfigs()) {
			// Disabled providers are only logged and get no connection factory, so they cannot be
			// used for sign-in.
			if (providerConfig.enabled) {
				logger.info("Registering provider:" + providerConfig.provider);
				registry.addConnectionFactory(providerConfig.provider.createConnectionFactory(providerConfig));
			} else {
				logger.info("Provider is disabled:" + providerConfig.provider);
			}
		}
		return registry;
	}

	@Bean
	public UsersConnectionRepository usersConnectionRepository() {
		SameEmailUserConnectionRepository repository = new SameEmailUserConnectionRepository();
		// The repository is built with new, outside the container, so its dependencies are
		// injected explicitly from the application context.
		ControllerUtils.autoWire(repository, applicationContext);
		return repository;
	}

	@Bean
	@Scope(value="request", proxyMode=ScopedProxyMode.INTERFACES)
	public ConnectionRepository connectionRepository(HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// With no logged-in user the bean method returns null.
		if (user == null) {
			return null;
		}

		// Inside a @Configuration class this call goes through the container, so the singleton
		// users repository is reused instead of built per request.
		return usersConnectionRepository().createConnectionRepository(String.valueOf(user.getId()));
	}

	@Bean
	@Scope(value="request", proxyMode=ScopedProxyMode.INTERFACES)
	public Facebook facebook(HttpServletRequest request) {
		// Returns the API of the current user's primary Facebook connection, looked up per
		// request.
		return connectionRepository(request).getPrimaryConnection(Facebook.class).getApi();
	}

	public boolean isFacebookLoginEnabled() {
		return config.isProviderEnabled(SupportedProviders.facebook);
	}

	public boolean isGoogleLoginEnabled() {
		return config.isProviderEnabled(SupportedProviders.google);
	}

	public boolean isAutomaticallyCreateAccount() {
		return automaticallyCreateAccount;
	}

	public void setAutomaticallyCreateAccount(boolean automaticallyCreateAccount) {
		this.automaticallyCreateAccount = automaticallyCreateAccount;
	}

	public boolean isRememberSocialLogins() {
		return rememberSocialLogins;
	}

	public void setRememberSocialLogins(boolean rememberSocialLogins) {
		this.rememberSocialLogins = rememberSocialLogins;
	}
}
