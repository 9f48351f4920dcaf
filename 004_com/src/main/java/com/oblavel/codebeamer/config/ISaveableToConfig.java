/*
 * Lets a settings object write its state into a Configuration tree.
 */
package com.oblavel.codebeamer.config;

import org.apache.commons.configuration.Configuration;

public interface ISaveableToConfig {

	void save(Configuration config);
}
