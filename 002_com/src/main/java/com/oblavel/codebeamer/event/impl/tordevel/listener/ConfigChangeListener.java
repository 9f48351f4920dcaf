package com.oblavel.codebeamer.event.impl.tordevel.listener;

import com.oblavel.codebeamer.Config;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Spring bean that polls the configuration version once a minute and republishes a change as a
 * ConfigChangedEvent to other listeners.
 */
@Component
public class ConfigChangeListener {
	public static class ConfigChangedEvent extends ApplicationEvent {
		public ConfigChangedEvent(Object source) {
			super(source);
		}
	}

	private static final Logger log = LogManager.getLogger(ConfigChangeListener.class);

	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	@Autowired
	ApplicationEventPublisher configChangeEventPublisher;

	private final AtomicInteger currentConfigVersion = new AtomicInteger(0);

	@SuppressWarnings("unused")
	@EventListener(ContextRefreshedEvent.class)
	public void contextRefreshedEvent() {
		log.info("TORDEVEL: Application context refreshed, initializing checker for config version...");
		// First check runs at once, then every minute on the single scheduler thread; a failing
		// check is logged so later runs of this task go on.
		executor.scheduleAtFixedRate(this::checkConfiguration, 0, 1, TimeUnit.MINUTES);
	}

	@SuppressWarnings("unused")
	@EventListener(ContextClosedEvent.class)
	public void contextClosedEvent() {
		executor.shutdownNow();
	}

	public void checkConfiguration() {
		try {
			Integer newVersion = Config.getLatestVersion();
			// Compares a boxed Integer to an int, so it unboxes and compares by value; a null version
			// (no configuration stored in the database) is no change.
			if (newVersion != null && newVersion != currentConfigVersion.get()) {
				log.info("TORDEVEL: Detected configuration change, new version: {}, old version: {}.", newVersion, currentConfigVersion.get());
				// The version is stored before publishing, so a listener that fails does not cause the
				// same change to be published again.
				currentConfigVersion.set(newVersion);
				configChangeEventPublisher.publishEvent(new ConfigChangedEvent(this));
			}
		} catch (RuntimeException e) {
			log.error("TORDEVEL: Configuration version check failed.", e);
		}
	}


}
