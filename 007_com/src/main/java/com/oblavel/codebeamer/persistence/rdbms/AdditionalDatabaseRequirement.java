/*
 * Describes one extra database requirement: a probe query, its error code and whether it is
 * critical.
 */
package com.oblavel.codebeamer.persistence.rdbms;

public interface AdditionalDatabaseRequirement {
	public String getSql();
	public String getErrorCode();
	public boolean isCritical();
}
