package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Immutable project licensing details.
 */
public final class ProjectLicenseDto implements Serializable, ProjectLicense {

	/** host ID */
	private String hostId;

	/** project ID */
	private Integer projectId;

	/** expiry date of this license */
	private Date validUntil;

	/** signature of this license */
	private byte[] signature;

	public ProjectLicenseDto(String hostId, Integer projectId, Date validUntil, byte[] signature) {
		this.hostId = hostId;
		this.projectId = projectId;
		this.validUntil = validUntil;
		this.signature = signature;
	}

	/**
	 * A null source yields an instance with every field null.
	 */
	public ProjectLicenseDto(ProjectLicense other) {
		if (other != null) {
			this.hostId = other.getHostId();
			this.projectId = other.getProjectId();
			this.validUntil = other.getValidUntil();
			// The array and date are shared with the source, not duplicated, so changes to either
			// show through this instance.
			this.signature = other.getSignature();
		}
	}

	/**
	 * @return host ID
	 */
	@Override
	public String getHostId() {
		return this.hostId;
	}

	/**
	 * @return project ID
	 */
	@Override
	public Integer getProjectId() {
		return this.projectId;
	}

	/**
	 * @return expiry date of this license
	 */
	@Override
	public Date getValidUntil() {
		return this.validUntil;
	}

	/**
	 * @return signature of this license
	 */
	@Override
	public byte[] getSignature() {
		return this.signature;
	}

	/**
	 * @return Return a string representation of this class.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(64);

		// A null expiry is printed as "never", matching a license that does not expire.
		buf.append("Project #").append(this.projectId).append("@").append(this.hostId)
				.append(" expires ").append(this.validUntil != null ? this.validUntil : "never");

		return buf.toString();
	}

	/**
	 * @return a hash code value for this object.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;

		// Only host and project id take part in hashing, matching equals; expiry and signature are
		// ignored.
		result = prime * result + ((hostId == null) ? 0 : hostId.hashCode());
		result = prime * result + ((projectId == null) ? 0 : projectId.hashCode());

		return result;
	}

	/**
	 * @return true if the given object is equals to this object, in the sense of Object.equals().
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof ProjectLicense) {
			ProjectLicense other = (ProjectLicense) obj;

			// Compares against any ProjectLicense implementation, with null-tolerant comparisons
			// of host and project id.
			return (StringUtils.equals(this.hostId, other.getHostId())
					&& (IdentifiableDto.compareInteger(this.projectId, other.getProjectId()) == 0)
			);
		}

		return false;
	}
}
