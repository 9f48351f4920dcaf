/*
 * Connects Spring context lifecycle events to the initializer bean. Once installation is finished,
 * the first refresh event runs initialize and a close event runs destroy; start and stop events do
 * nothing. Before installation finishes, every event is ignored.
 */
package com.oblavel.codebeamer.context;

import com.oblavel.codebeamer.Config;

import java.util.Optional;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStartedEvent;
import org.springframework.context.event.ContextStoppedEvent;
import org.springframework.web.context.WebApplicationContext;

public class CodebeamerApplicationListener implements ApplicationListener {

	private boolean initialized = false;

	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		if (Config.isInstallationFinished()) {
			if (event instanceof ContextRefreshedEvent) {
				// prevents the double init of CB
				if (initialized) {
					return;
				}
				getApplicationInitializer(event).ifPresent(CodebeamerApplicationInitializer::initialize);
				// Set only after initialize returns, so if initialize throws, the flag stays false
				// and the next refresh event tries again.
				initialized = true;
			}
			if (event instanceof ContextClosedEvent) {
				getApplicationInitializer(event).ifPresent(CodebeamerApplicationInitializer::destroy);
			}
			if (event instanceof ContextStartedEvent) {

			}
			if (event instanceof ContextStoppedEvent) {

			}
		}
	}

	/**
	 * Any failure yields an empty result and the event is skipped: an event that is not a context
	 * event, a context that is not a web context, or a missing initializer bean.
	 */
	private Optional<CodebeamerApplicationInitializer> getApplicationInitializer(ApplicationEvent event) {
		try {
			WebApplicationContext appCtx = (WebApplicationContext) ((ApplicationContextEvent) event).getApplicationContext();
			return Optional.of(appCtx.getBean(CodebeamerApplicationInitializer.class));
		} catch (Exception e) {
			return Optional.empty();
		}
	}
}
