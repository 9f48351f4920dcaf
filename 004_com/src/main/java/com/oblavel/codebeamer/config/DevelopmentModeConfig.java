/*
 * Reads two development-mode flags once, in the constructor, from the properties
 * CBPaths.loadPropertiesFile returns. A missing "developmentMode.enabled" gives false, and a
 * missing delete-repository key defaults to "true".
 */
package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.servlet.CBPaths;

import java.util.Properties;

public class DevelopmentModeConfig {

	private boolean developmentMode = false;
	private boolean unitTestsAllowDeleteRepositoryDocDir = true;

	public DevelopmentModeConfig() {
		Properties props = CBPaths.loadPropertiesFile();

		developmentMode = Boolean.parseBoolean(props.getProperty("developmentMode.enabled"));
		unitTestsAllowDeleteRepositoryDocDir = Boolean.parseBoolean(
				props.getProperty("developmentMode.unitTestsAllowDeleteRepositoryDocDir", "true"));
	}

	public boolean isDevelopmentMode() {
		return developmentMode;
	}

	public boolean isUnitTestsAllowDeleteRepositoryDocDir() {
		return unitTestsAllowDeleteRepositoryDocDir;
	}

}
