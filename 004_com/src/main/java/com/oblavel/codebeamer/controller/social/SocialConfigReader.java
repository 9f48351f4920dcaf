/*
 * Reads social login provider settings from an Apache Commons Configuration tree and answers
 * whether a given provider is usable. readProviderConfigs must run before isProviderEnabled or
 * getProviderConfigs, because it creates the list they read, and each call replaces both that list
 * and the master flag.
 */
package com.oblavel.codebeamer.controller.social;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class SocialConfigReader {
	private static final Logger logger = Logger.getLogger(SocialConfigReader.class);

	private boolean socialProvidersEnabled = false;

	private List<ProviderConfig> providerConfigs;

	class ProviderConfig {
		boolean enabled = true;
		SupportedProviders provider;
		String clientId;
		String clientSecret;

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}

	}

	@SuppressWarnings("unchecked")
	protected void readProviderConfigs(Configuration config) {
		// The current field value is the default, so a missing attribute keeps the earlier
		// setting, which is false on the first call.
		socialProvidersEnabled = config.getBoolean("login[@social-providers-enabled]", socialProvidersEnabled);
		providerConfigs = new ArrayList<ProviderConfig>();
		if (!socialProvidersEnabled) {
			logger.info("All social providers are disabled!");
			return;
		}
		// This list only counts entries. Each index i then selects the i-th social-provider
		// element, so three entries give subsets 0, 1 and 2.
		List<Object> list = config.getList("login.social-provider[@provider]");
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				Configuration subset = config.subset("login.social-provider("+i+")");
				try {
					ProviderConfig pc = new ProviderConfig();
					pc.enabled = Boolean.valueOf(subset.getString("[@enabled]", "true"));
					// valueOf throws on an unknown or missing name, and the catch skips only that
					// entry.
					pc.provider = SupportedProviders.valueOf(subset.getString("[@provider]"));
					pc.clientId = subset.getString("[@clientId]");
					pc.clientSecret = subset.getString("[@clientSecret]");
					providerConfigs.add(pc);
				} catch (Throwable th) {
					logger.info("Ignoring social-provider configuration from general.xml #" + i + " ("
							+ subset + "), because of ", th);
				}
			}
		}
	}

	protected boolean isProviderEnabled(SupportedProviders provider) {
		for (ProviderConfig providerConfig : providerConfigs) {
			// Duplicate entries for one provider are allowed, and any enabled one gives true.
			if (providerConfig.provider.equals(provider) && providerConfig.enabled) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the providerConfigs
	 */
	public List<ProviderConfig> getProviderConfigs() {
		return providerConfigs;
	}

	/**
	 * @return the socialProvidersEnabled
	 */
	public boolean isSocialProvidersEnabled() {
		return socialProvidersEnabled;
	}

}
