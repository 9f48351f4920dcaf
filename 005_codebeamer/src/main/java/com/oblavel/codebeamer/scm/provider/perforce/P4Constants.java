/*
 * Holds the double-slash prefix that starts a Perforce depot path.
 */
package com.oblavel.codebeamer.scm.provider.perforce;

public interface P4Constants {

	public static final String DEPOT_PREFIX = "//";
}
