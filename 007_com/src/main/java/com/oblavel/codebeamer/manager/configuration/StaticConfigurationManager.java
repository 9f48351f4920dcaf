package com.oblavel.codebeamer.manager.configuration;

import com.oblavel.codebeamer.config.installer.StaticConfiguration;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;

/**
 * An interface to store changes of the static configuration.
 */
public interface StaticConfigurationManager {
	/**
	 * Reads the stored static configuration.
	 */
	StaticConfiguration load() throws CodebeamerException;

	/**
	 * Persists the given configuration, replacing what is stored.
	 */
	void save(StaticConfiguration config) throws CodebeamerException;
}
