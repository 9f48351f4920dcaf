package com.oblavel.codebeamer.persistence.dao.configuration;

import java.io.Serializable;
import java.util.Date;

/**
 * One stored version of the application configuration: its text, version number, when and by
 * whom it was saved.
 */
public class ApplicationConfiguration implements Serializable {

	private Integer version;
	private String configuration;
	private Date createdAt;
	private ApplicationConfigCreator creator;

	public ApplicationConfiguration(String configuration) {
		this.configuration = configuration;
	}

	public ApplicationConfiguration(String configuration, ApplicationConfigCreator creator) {
		this.configuration = configuration;
		this.creator = creator;
	}

	public ApplicationConfiguration(Integer version, String configuration, Date createdAt, ApplicationConfigCreator creator) {
		this.version = version;
		this.configuration = configuration;
		this.createdAt = createdAt;
		this.creator = creator;
	}

	public Integer getVersion() {
		return version;
	}

	/**
	 * @return the configuration text (XML or JSON)
	 */
	public String getConfiguration() {
		return configuration;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public ApplicationConfigCreator getCreator() {
		return creator;
	}

	@Override
	public String toString() {
		return "ApplicationConfiguration[version=" + version + ", createdAt=" + createdAt + ", creator=" + creator + "]";
	}
}
