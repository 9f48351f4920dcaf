/*
 * Builds the ordered list of settings shown on the installer's summary page, as pairs of message
 * key and display value. It loads the stored static configuration once, then reads the database,
 * administrator, SVN and mail sections from it. For an external database it opens a real JDBC
 * connection to read the actual URL and schema. For the built-in database it uses fixed values.
 * Any failure while reading the database details becomes a DatabaseConnectionException.
 */
package com.oblavel.codebeamer.installer.step;

import com.google.common.base.Joiner;
import com.oblavel.codebeamer.config.DatabaseConfig;
import com.oblavel.codebeamer.config.installer.StaticConfiguration;
import com.oblavel.codebeamer.config.installer.StaticMailServerConfig;
import com.oblavel.codebeamer.config.installer.StaticSystemAdminConfig;
import com.oblavel.codebeamer.installer.DatabaseConnectionException;
import com.oblavel.codebeamer.installer.InstallerSupport;
import com.oblavel.codebeamer.installer.forms.DatabaseConnectionForm;
import com.oblavel.codebeamer.manager.configuration.PropertyFileStaticConfigurationManager;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("summaryStep")
public class SummaryStep extends AbstractConfigurationStep {
	/**
	 * Fixed host and schema reported for the built-in database, which is never connected to here.
	 */
	private static final String DERBY_HOST = "localhost";
	private static final String DERBY_DB = "codebeamer";

	@Autowired
	private PropertyFileStaticConfigurationManager configurationManager;

	/**
	 * Keys are message keys and values are display text, so the page can render the map in
	 * insertion order. A value may be null, for example the database type of an unrecognised
	 * driver or a blank mail host.
	 */
	public Map<String, String> getSummaryInformation() throws CodebeamerException {
		StaticConfiguration config = configurationManager.load();
		DatabaseConfig databaseConfig = config.getDatabaseConfig();

		// LinkedHashMap keeps the summary rows in the order they are added below: database, admin,
		// SVN, then mail.
		Map<String, String> result = new LinkedHashMap<String, String>();

		String databaseDriver = databaseConfig.getDriver();
		// The type row is added only when a driver is configured; an unknown driver still adds the
		// row with a null value.
		if (StringUtils.isNotBlank(databaseDriver)) {
			result.put("post.installer.database.summary.type.label", resolveDatabaseType(databaseDriver));
		}

		String connectionUrl = databaseConfig.getConnectionURL();
		if (StringUtils.isNotBlank(connectionUrl)) {
			String host = null, schema = null;
			Connection connection = null;

			try {
				// Only external databases are probed; the built-in driver takes the fixed
				// localhost/codebeamer values instead.
				if (!databaseDriver.equals(InstallerSupport.driverClassNames.get(DatabaseConnectionForm.DatabaseType.builtin))) {
					// Registers the configured driver class before asking DriverManager for a
					// connection with it.
					DriverManager.registerDriver((Driver) Class.forName(databaseDriver).newInstance());

					connection = DriverManager.getConnection(connectionUrl, databaseConfig.getUsername(), databaseConfig.getPassword());
					// The host row shows the driver's full connection URL as reported by the
					// metadata, not just a host name.
					host = connection.getMetaData().getURL();
					// MySQL keeps the schema as the connection's catalog
					schema = StringUtils.defaultIfEmpty(connection.getSchema(), connection.getCatalog());
				} else {
					host = DERBY_HOST;
					schema = DERBY_DB;
				}
			} catch (Exception e) {
				// Any exception in this block, including a missing driver class or a refused
				// login, is reported with this single fixed message.
				throw new DatabaseConnectionException("Error occurred when tried to connect to the database!");
			} finally {
				// Runs on success and on failure. On the built-in path the connection is still
				// null here.
				closeQuetly(connection);
			}

			result.put("post.installer.database.summary.host.label", host);
			result.put("post.installer.database.summary.schema.label", schema);
		}

		StaticSystemAdminConfig systemAdminConfig = config.getSystemAdminConfig();
		result.put("post.installer.admin.summary.user.name.label", systemAdminConfig.getUserName());
		result.put("post.installer.admin.summary.name.label", join(systemAdminConfig.getFirstName(), systemAdminConfig.getLastName()));
		// A null start flag is shown as "disabled", the same as false.
		result.put("post.installer.repositories.svn.summary", BooleanUtils.toString(config.getSvnServerConfig()
				.getStartSvnServe(), "enabled", "disabled", "disabled"));


		StaticMailServerConfig emailConfig = config.getEmailConfig();
		result.put("post.installer.mail.summary.host.label", resolveHost(emailConfig));

		return result;
	}

	/**
	 * Returns a display name by matching the driver class against the installer's table; any other
	 * driver yields null.
	 */
	private String resolveDatabaseType(String databaseDriver) {
		String type = null;

		if (databaseDriver.equals(InstallerSupport.driverClassNames.get(DatabaseConnectionForm.DatabaseType.builtin))) {
			type = "Built-in";
		} else if (databaseDriver.equals(InstallerSupport.driverClassNames.get(DatabaseConnectionForm.DatabaseType.mysql))) {
			type = "MySQL";
		} else if (databaseDriver.equals(InstallerSupport.driverClassNames.get(DatabaseConnectionForm.DatabaseType.oracle))) {
			type = "Oracle";
		}

		return type;
	}

	/**
	 * A blank host or the literal "#" counts as no mail server and gives null. Otherwise the
	 * result is "host:port", e.g. host "mail" and port 25 give "mail:25".
	 */
	private String resolveHost(StaticMailServerConfig emailConfig) {

		String host = emailConfig.getHost();

		if (StringUtils.isBlank(host) || "#".equals(host)) {
			return null;
		}

		return Joiner.on(":").join(host, emailConfig.getPort());
	}

	/**
	 * Falls back to the first name alone when the last name is blank, e.g. ("Jane", "") gives
	 * "Jane" and ("Jane", "Doe") gives "Jane Doe".
	 */
	private String join(String firstName, String lastName) {
		if (StringUtils.isBlank(lastName)) {
			return firstName;
		}

		return Joiner.on(" ").join(firstName, lastName);
	}
}
