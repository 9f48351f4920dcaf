/*
 * Creates the single VelocityEngine used by the template renderer, reading templates from a
 * directory given through a static setter.
 */
package com.oblavel.codebeamer.export.msword.application.context;

import com.oblavel.codebeamer.export.infrastructure.renderer.word.template.VelocityLog4jLogger;

import java.util.Properties;

import org.apache.velocity.app.VelocityEngine;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class VelocityContextDi {

    private static String VELOCITY_LOGGER_NAME = "velocity";
    /**
     * Must be set through setVelocityLibPath before the context creates velocityEngine. If it is
     * left null, Properties.setProperty throws NullPointerException and bean creation fails.
     */
    private static String velocityLibPath = null;

    /**
     * Sets the path the velocity file resource loader reads templates from.
     * @param velocityLibPath the template directory
     */
    public static void setVelocityLibPath(String velocityLibPath) {
        VelocityContextDi.velocityLibPath = velocityLibPath;
    }

    @Bean
    public VelocityEngine velocityEngine() {
        VelocityLog4jLogger.setSupressErrors(true);

        Properties p = new Properties();
        p.setProperty("file.resource.loader.path", velocityLibPath);
        p.setProperty("runtime.log.logsystem.class", VelocityLog4jLogger.class.getName());
        p.setProperty("runtime.log.logsystem.log4j.logger", VELOCITY_LOGGER_NAME);

        VelocityEngine engine = new VelocityEngine();
        engine.init(p);
        // If mergefields.vm is not under velocityLibPath, getTemplate throws and the context fails
        // at startup instead of on the first export.
        engine.getTemplate("mergefields.vm"); // loads the template once to finish initializing the engine
        return engine;
    }
}
