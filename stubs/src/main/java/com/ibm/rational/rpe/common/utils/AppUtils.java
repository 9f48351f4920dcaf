/*
 * Stand-in for the document generation engine's client API (com.ibm.rational.rpe), which no registry
 * serves: a plain stand-in that lets manager/rpe and controller/support/rpe run. Written from those
 * callers only; it generates no documents and reaches no document generation service.
 */
package com.ibm.rational.rpe.common.utils;

import java.io.File;

public class AppUtils {
	private static String productHome;

	public static void setProductHome(String home) {
		productHome = home;
	}

	/** The engine's configuration file below the product home. */
	public static String getConfigFilePath() {
		return new File(new File(productHome == null ? "." : productHome, "config"), "rpeconfig.xml").getPath();
	}
}
