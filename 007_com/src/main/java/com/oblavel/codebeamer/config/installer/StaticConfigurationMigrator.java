/*
 * Moves settings from the static configuration file into Config and the user table. migrate()
 * initialises Config, loads a StaticConfiguration, copies the installation, license, mail, SVN and
 * location sections into Config, and rewrites the existing sysadmin user. It then saves Config and
 * writes the static file back with only its database section. Config.init must run before the
 * setters, and the file is trimmed only after Config.save, so an exception earlier in the run
 * leaves the static file as it was.
 */
package com.oblavel.codebeamer.config.installer;

import com.oblavel.codebeamer.ApplicationServerInfo;
import com.oblavel.codebeamer.BuildInformation;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.Installation;
import com.oblavel.codebeamer.config.LocationURL;
import com.oblavel.codebeamer.config.MailServerConfig;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseSetter;
import com.oblavel.codebeamer.license.LicenseStorage;
import com.oblavel.codebeamer.manager.configuration.DaoBasedConfigurationManager;
import com.oblavel.codebeamer.manager.configuration.PropertyFileStaticConfigurationManager;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyUserDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;

import javax.servlet.ServletContext;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class StaticConfigurationMigrator {

	private static final Logger logger = Logger.getLogger(StaticConfigurationMigrator.class);

	private PropertyFileStaticConfigurationManager staticConfigurationManager;

	private DaoBasedConfigurationManager configurationManager;

	private ServletContext servletContext;

	private LicenseCode licenseCode;

	@Autowired
	public StaticConfigurationMigrator(final PropertyFileStaticConfigurationManager staticConfigurationManager,
									   final DaoBasedConfigurationManager configurationManager, final ServletContext servletContext, final LicenseCode licenseCode) {
		this.staticConfigurationManager = staticConfigurationManager;
		this.configurationManager = configurationManager;
		this.servletContext = servletContext;
		this.licenseCode = licenseCode;
	}

	/**
	 * License and configuration-manager exceptions propagate and stop the run before either save.
	 * Failures while updating the user are only logged.
	 */
	public void migrate() throws CodebeamerException, ConfigurationException {
		Config.init(configurationManager, new ApplicationServerInfo(servletContext));
		StaticConfiguration staticConfiguration = staticConfigurationManager.load();

		setInstallation(staticConfiguration);
		setLicence(licenseCode, staticConfiguration);
		setEmailConfiguration(staticConfiguration);
		setSvnConfiguration(staticConfiguration);
		setLocationURLConfig(staticConfiguration);

		updateSystemAdministrator(staticConfiguration);

		Config.save(null);
		// The migrated sections are dropped from the file, and the location section is written
		// from its no-argument constructor.
		staticConfigurationManager.save(new StaticConfiguration(staticConfiguration.getDatabaseConfig()));
	}

	private void setLocationURLConfig(final StaticConfiguration staticConfiguration) {
		StaticLocationConfig locationConfig = staticConfiguration.getLocationConfig();
		// This mutates the shared default LocationURL in place and then hands that same object to
		// Config, so every holder of the default instance sees the new scheme, port and host.
		LocationURL.getDefaultLocationURL().setScheme(locationConfig.getScheme());
		LocationURL.getDefaultLocationURL().setPort(locationConfig.getPort());
		LocationURL.getDefaultLocationURL().setHostName(locationConfig.getHostName());
		Config.setLocationURL(LocationURL.getDefaultLocationURL());
	}

	private void setInstallation(final StaticConfiguration staticConfiguration) {
		Config.setInstallation(new Installation(staticConfiguration.getInstallation()));
	}

	private void setSvnConfiguration(final StaticConfiguration staticConfiguration) {
		// BooleanUtils.isTrue maps a null Boolean to false, so an absent flag switches that option
		// off.
		Config.setStartSvnserve(BooleanUtils.isTrue(staticConfiguration.getSvnServerConfig().getStartSvnServe()));
		Config.setExportSvnPasswords(BooleanUtils.isTrue(staticConfiguration.getSvnServerConfig().getExportSvnPasswords()));
	}

	private void setLicence(final LicenseCode licenseCode, final StaticConfiguration staticConfiguration) throws LicenseStorage.InvalidLicenseException {
		// A blank or missing license string leaves the current license as it is. Otherwise the
		// parsed license is set through a LicenseSetter cast, which needs the injected LicenseCode
		// to implement LicenseSetter.
		if (StringUtils.isNotBlank(staticConfiguration.getLicenseConfig().getLicense())) {
			((LicenseSetter)licenseCode).setLicenseCode(getLicenseCode(staticConfiguration.getLicenseConfig()));
		}
	}

	private void setEmailConfiguration(final StaticConfiguration staticConfiguration) {
		Config.setMailServerConfig(new MailServerConfig(staticConfiguration.getEmailConfig()));
	}

	private LicenseCode getLicenseCode(final StaticLicenseConfig licenseConfig) throws LicenseStorage.InvalidLicenseException {
		final LicenseStorage storage = new LicenseStorage();
		return storage.readLicenseAuto(getReleaseId(licenseConfig), licenseConfig.getLicense());
	}

	private ReleaseId getReleaseId(final StaticLicenseConfig licenseConfig) {
		// A null releaseId falls back to BuildInformation's release id; a given one is wrapped
		// as-is.
		return licenseConfig.getReleaseId() == null ? BuildInformation.getReleaseId() : new ReleaseId(licenseConfig.getReleaseId());
	}

	private void updateSystemAdministrator(final StaticConfiguration configuration) {
		StaticSystemAdminConfig sysadminConfig = configuration.getSystemAdminConfig();

		// A missing section or user name skips the whole update, so setting only a password or
		// email changes nothing.
		if (sysadminConfig == null || sysadminConfig.getUserName() == null) {
			logger.warn("There is no set system administrator, default user will not be updated");
			return;
		}

		UserDao userDao = UserDaoImpl.getInstance();
		// Only an existing user with this fixed name is updated. No user is created when it is
		// absent.
		UserDto sysAdmin = userDao.findByName("bond");
		if (sysAdmin == null) {
			logger.warn("Default system administrator is not found, default user will not be updated");
			return;
		}

		logger.debug("updating sysadmin based on configuration: " + sysadminConfig.toString());
		try {
			// A ReadOnlyUserDto is cloned first, so the setters and update act on the copy rather
			// than on the read-only instance.
			if (sysAdmin instanceof ReadOnlyUserDto) {
				sysAdmin = (UserDto)sysAdmin.clone();
			}
			sysAdmin.setName(sysadminConfig.getUserName());
			sysAdmin.setPassword(sysadminConfig.getPassword());
			sysAdmin.setEmail(sysadminConfig.getEmail());
			sysAdmin.setLastName(sysadminConfig.getLastName());
			sysAdmin.setFirstName(sysadminConfig.getFirstName());
			userDao.update(sysAdmin);
		} catch (Exception ex) {
			// Failures in clone, the setters or update are logged without the exception and not
			// rethrown, so migrate() still saves Config and trims the file.
			logger.error("Couldn't create default sysadmin");
		}
	}

}
