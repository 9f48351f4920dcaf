/*
 * Jackson-mapped root of the static configuration, where each field maps to one top-level JSON
 * section and holds that section's object. Every field starts with a fresh default instance, so a
 * document that omits a section still gives a non-null section after reading.
 * StaticConfigurationMigrator loads one of these, copies its sections into Config, then saves a
 * new instance built from the database section only.
 */
package com.oblavel.codebeamer.config.installer;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.oblavel.codebeamer.config.DatabaseConfig;
import com.oblavel.codebeamer.config.LocationURL;

public class StaticConfiguration {

	@JsonProperty("database")
	private DatabaseConfig databaseConfig = new DatabaseConfig();

	@JsonProperty("installation")
	private StaticInstallation installation = new StaticInstallation();

	@JsonProperty("email")
	private StaticMailServerConfig emailConfig = new StaticMailServerConfig();

	/**
	 * The default location is built from the shared default LocationURL, unlike in the
	 * database-only constructor.
	 */
	@JsonProperty("location")
	private StaticLocationConfig locationConfig = new StaticLocationConfig(LocationURL.getDefaultLocationURL());

	@JsonProperty("systemAdmin")
	private StaticSystemAdminConfig systemAdminConfig = new StaticSystemAdminConfig();

	@JsonProperty("svn")
	private StaticSvnServerConfig svnServerConfig = new StaticSvnServerConfig();

	@JsonProperty("license")
	private StaticLicenseConfig licenseConfig = new StaticLicenseConfig();

	/** Public constructor for serialization */
	public StaticConfiguration() { }

	/**
	 * This constructor keeps only the supplied database section. The location section comes from
	 * the no-argument constructor rather than the default URL, and the other sections keep their
	 * fresh default instances; the migrator saves this form after moving the rest into Config.
	 */
	public StaticConfiguration(final DatabaseConfig databaseConfig) {
		this.databaseConfig = databaseConfig;
		this.locationConfig = new StaticLocationConfig();
	}

	public DatabaseConfig getDatabaseConfig() {
		return databaseConfig;
	}

	public void setDatabaseConfig(final DatabaseConfig databaseConfig) {
		this.databaseConfig = databaseConfig;
	}

	public StaticInstallation getInstallation() {
		return installation;
	}

	public void setInstallation(final StaticInstallation installation) {
		this.installation = installation;
	}

	public StaticMailServerConfig getEmailConfig() {
		return emailConfig;
	}

	public void setEmailConfig(final StaticMailServerConfig emailConfig) {
		this.emailConfig = emailConfig;
	}

	public StaticLocationConfig getLocationConfig() {
		return locationConfig;
	}

	public void setLocationConfig(final StaticLocationConfig locationConfig) {
		this.locationConfig = locationConfig;
	}

	public StaticSystemAdminConfig getSystemAdminConfig() {
		return systemAdminConfig;
	}

	public void setSystemAdminConfig(final StaticSystemAdminConfig systemAdminConfig) {
		this.systemAdminConfig = systemAdminConfig;
	}

	public StaticSvnServerConfig getSvnServerConfig() {
		return svnServerConfig;
	}

	public void setSvnServerConfig(final StaticSvnServerConfig staticSvnServerConfig) {
		this.svnServerConfig = staticSvnServerConfig;
	}

	public StaticLicenseConfig getLicenseConfig() {
		return licenseConfig;
	}

	public void setLicenseConfig(final StaticLicenseConfig licenseConfig) {
		this.licenseConfig = licenseConfig;
	}

}
