/*
 * Declares one method that writes an object's settings into a Configuration.
 */
package com.oblavel.codebeamer.config;

import org.apache.commons.configuration2.Configuration;

public interface ISaveableToConfig {
	void save(Configuration config);
}
