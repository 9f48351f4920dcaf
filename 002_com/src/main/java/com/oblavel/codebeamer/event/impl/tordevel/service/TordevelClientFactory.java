package com.oblavel.codebeamer.event.impl.tordevel.service;

import ai.tordevel.integration.client.TordevelClient;

import com.oblavel.codebeamer.BuildInformation;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.impl.tordevel.listener.ConfigChangeListener;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.configuration2.Configuration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Factory service responsible for initializing the Tordevel client.
 */
@Component
public class TordevelClientFactory {

	private static final Logger log = LogManager.getLogger(TordevelClientFactory.class);

	/**
	 * Holds null while no valid configuration has been loaded; get() treats null as the signal to
	 * retry initialization.
	 */
	private final AtomicReference<TordevelClient>tordevelClient = new AtomicReference<>(null);

	/**
	 * Event listener for configuration changes.
	 * This method will reinitialize the Tordevel client if the configuration changes and the event is fired from ConfigChangeListener.
	 * 
	 * @param event {@link ConfigChangeListener.ConfigChangedEvent} 
	 */
	@EventListener(ConfigChangeListener.ConfigChangedEvent.class)
	public void configChanged(ConfigChangeListener.ConfigChangedEvent event) {
		log.info("TORDEVEL: Codebeamer configuration changed, re-initializing client...");
		reloadClient();
	}

	
	/**
	 * Get the TordevelClient instance, if it is not initialized, it will reload the configuration and initialize it.
	 * 
	 * @return TordevelClient instance.
	 */
	public TordevelClient get() {
		// A missing client is re-read from configuration on every call, so fixing the
		// configuration takes effect without a restart.
		if(tordevelClient.get() == null) {
			synchronized (this) {
				if(tordevelClient.get() == null) {
					log.info("TORDEVEL: Configuration has changed or client is not initialized, reloading...");
					reloadClient();
				}
			}
		}
		
		return tordevelClient.get();
	}
		

	/**
	 * Reload the Tordevel client configuration, this is thread-safe and will also close previous instance.
	 */
	private void reloadClient() {
		// Building the new instance and closing the old one happen under one lock, so
		// concurrent reloads never leave two live clients.
		synchronized (this) {
			// May return null when configuration is incomplete; the reference is then cleared and
			// the next get() tries again.
			TordevelClient existingClient = tordevelClient.getAndSet(initializeClientFromConfig());
			if(existingClient != null) {
				existingClient.close(); // close existing instance if it was initialized before
			}
		}
	}

	
	/**
	 * Initialize the Tordevel client with the configuration from Codebeamer.
	 * It uses the Config class to retrieve the necessary values.
	 * If any of the required values are missing, the error is logged and null is returned.
	 * 
	 * @return Initialized TordevelClient instance, or null if any required configuration value is missing.
	 */
	private TordevelClient initializeClientFromConfig() {
		// read the version from package
		final String packageVersion = this.getClass().getPackage().getImplementationVersion();
		final var codebeamerVersion = BuildInformation.getRuntimeVersion();
		log.info("Initializing TORDEVEL client version {} running on {}...", packageVersion, codebeamerVersion);

		Configuration config = Config.getConfiguration();

		try {
			// Required settings throw if absent, which is caught below so a missing value leaves
			// the client uninitialized instead of failing startup.
			final String clientId = getConfigValue(config, "iqnox.tordevel[@clientId]");
			final String clientSecret = getConfigValue(config, "iqnox.tordevel[@clientSecret]");
			final String tokenUrl = getConfigValue(config, "iqnox.tordevel[@tokenUrl]");
			final String baseUrl = getConfigValue(config, "iqnox.tordevel[@url]");
			// Optional settings fall back to defaults: 50 items per batch, 30000 ms maximum wait
			// and 225280 bytes maximum payload (220 KB).
			int maxSize = config.getInteger("iqnox.tordevel[@queueMaxSize]", 50);
			long maxTime = config.getLong("iqnox.tordevel[@queueMaxWait]", 30000);
			Long maxPayloadSize = config.getLong("iqnox.tordevel[@maxPayloadSize]",225280L);	

			final String userAgent = String.format("TordevelClient/%s Codebeamer/%s", packageVersion, codebeamerVersion);

			return new TordevelClient(clientId, clientSecret, tokenUrl, baseUrl, maxSize, maxTime, userAgent, maxPayloadSize);
		} catch (NoSuchElementException ex) {
			log.error("TORDEVEL: Error initializing client, missing configuration: {}", ex.getMessage(), ex);
			return null;
		}
	}

	
	/**
	 * Get a configuration value from the Config class, throwing an exception if it is null.
	 * 
	 * @param config The Configuration instance to retrieve values from.
	 * @param key The configuration key to retrieve the value for.
	 * @return The configuration value.
	 * @throws NoSuchElementException if the value is null.
	 */
	private String getConfigValue(Configuration config, String key) throws NoSuchElementException {
		// Only a null value counts as missing; an empty string passes through unchanged.
		return Optional.ofNullable(config.getString(key)).orElseThrow(() -> new NoSuchElementException("Missing configuration: " + key));
	}

}
