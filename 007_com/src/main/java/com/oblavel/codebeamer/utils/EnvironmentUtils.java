package com.oblavel.codebeamer.utils;

/**
 * Helpers for Java system properties and OS environment variables
 */
public class EnvironmentUtils {

	/**
	 * Does a variable exist either as a system property, or an environment variable?
	 */
	public static final boolean hasConfiguration(String key) {
		return getConfiguration(key) != null;
	}


	/**
	 * Get the value of a variable, either as a system property, or as an environment variable
	 */
	public static final String getConfiguration(String key) {
		// A system property wins; the environment variable is only the fallback, and null means
		// neither is set.
		return System.getProperty(key, System.getenv(key));
	}
}
