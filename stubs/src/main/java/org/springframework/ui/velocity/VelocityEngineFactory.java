/*
 * Stand-in for org.springframework.ui.velocity.VelocityEngineFactory, which Spring removed in 5.0 (the web
 * application runs on Spring 5.3). Written for its caller only (utils/TemplateRenderer): it builds a Velocity 1.7
 * engine from the given properties.
 */
package org.springframework.ui.velocity;

import java.io.IOException;
import java.util.Properties;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;

/**
 * Spring's factory also took configLocation and resourceLoaderPath; this one does not.
 */
public class VelocityEngineFactory {

	private final Properties velocityProperties = new Properties();

	private boolean overrideLogging = true;

	public void setVelocityProperties(Properties velocityProperties) {
		this.velocityProperties.putAll(velocityProperties);
	}

	/** Whether the engine logs through commons-logging instead of the log system the properties name. */
	public void setOverrideLogging(boolean overrideLogging) {
		this.overrideLogging = overrideLogging;
	}

	public VelocityEngine createVelocityEngine() throws IOException, VelocityException {
		Properties properties = new Properties();
		properties.putAll(velocityProperties);
		if (overrideLogging) {
			properties.setProperty(VelocityEngine.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.CommonsLogLogChute");
		}
		VelocityEngine engine = new VelocityEngine();
		engine.init(properties);
		return engine;
	}
}
