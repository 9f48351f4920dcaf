package com.oblavel.codebeamer.persistence.dto;

import java.util.Date;

/**
 * A read-only view of a licensed project's details.
 */
public interface ProjectLicense {

	/**
	 * Return the licensed host ID.
	 *
	 * @return The host ID.
	 */
	public String getHostId();

	/**
	 * Return the licensed project ID.
	 *
	 * @return The project ID for which the license is valid.
	 */
	public Integer getProjectId();

	/**
	 * Return the expiry date of the license, or {@code null} if the license is valid
	 * forever.
	 *
	 * @return The expiry date, or {@code null} if the license never expires.
	 */
	public Date getValidUntil();

	/**
	 * Return the signature of this license.
	 *
	 * @return The signature bytes.
	 */
	public byte[] getSignature();

}
