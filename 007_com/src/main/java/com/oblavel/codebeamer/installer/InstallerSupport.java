package com.oblavel.codebeamer.installer;

import com.google.common.collect.ImmutableMap;
import com.oblavel.codebeamer.config.DatabaseConfig;
import com.oblavel.codebeamer.config.installer.StaticConfiguration;
import com.oblavel.codebeamer.installer.forms.DatabaseConnectionForm;
import com.oblavel.codebeamer.installer.forms.DatabaseConnectionForm.DatabaseType;
import com.oblavel.codebeamer.manager.configuration.PropertyFileStaticConfigurationManager;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.rdbms.oracle.OracleDatabaseProvider;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;
import org.springframework.stereotype.Component;
import org.springframework.webflow.execution.RequestContext;

/**
 * Spring singleton used by the installer flow; every public method takes the form as input and may
 * change its admin and schema user names as a side effect of opening connections.
 */
@Component
public class InstallerSupport {

	/**
	 * Prefix required for common users on an Oracle multitenant container database; it is added to
	 * the schema user when the admin connection detects a CDB, or when a schema login only
	 * succeeds with it.
	 */
	private static final String ORACLE_12_USER_PREFIX = "C##";

	/** The logger. */
	private static final Logger logger = Logger.getLogger(InstallerSupport.class);

	/** Name of the test command properties file name. */
	private static final String ENCODING_TEST_COMMAND_FILE = "encoding-test.properties";

	/** Korean test text. */
	private static final String KOREAN_TEXT = "나는 유리를 먹을 수 있어요. 그래도 아프지 않아요";

	/** Hungarian test text. */
	private static final String HUNGARIAN_TEXT = "árvíztűrő ütvefúrógép";

	/** Default MySQL port. */
	private static final int MYSQL_DEFAULT_PORT = 3306;

	/**
	 * Flow outcome strings returned by storeDatabaseConfig and testDatabseConfig so the web flow
	 * can choose its next state.
	 */
	private static final String FAILED_STATE = "failed";
	private static final String SUCCESS_STATE = "success";

	/** Name of the create user command property. */
	private static final String CREATEUSER_PROPERTY = "createuser";

	/** Postfix for the oracle user. */
	private static final String ORACLE_SYSDBA_POSTFIX = " as sysdba";

	/** Name of the create schema properties init command list, oracle and mysql it its the same */
	private static final String INIT_SCHEMA_COMMAND = "initSchemaCommand";
	/** Name of the init command list, oracle and mysql it its the same */
	private static final String INIT_COMMAND = "initCommand";

	/** Name of the mysql create schema file. */
	private static final String MYSQL_CREATE_COMMAND_FILE = "mysql-create-schema.properties";
	/** Name of the oracle create schema file. */
	private static final String ORACLE_CREATE_COMMAND_FILE = "oracle-create-user.properties";
	/** Name of the oracle 12 create schema file. */
	private static final String ORACLE12_CREATE_COMMAND_FILE = "oracle12-create-user.properties";

	/** Constant to replace the schema name. */
	private static final String SCHEMA_PATTERN = "{schema}";

	/** Address where the schema should be allowed to login. Default value: %. */
	private static final String HOST_PATTERN = "{host}";

	/** Constant to replace the schema user name. */
	private static final String USER_PATTERN = "{user}";

	/** Value to insert into database to test it. */
	private static final String VALUE_PATTERN = "{value}";

	/** Counter to test the insert. */
	private static final String COUNTER_PATTERN = "{counter}";

	/** Constant to replace the schema user password. */
	private static final String PASSWORD_PATTERN = "{password}";

	/**
	 * Default schema credentials put into a new form, and forced again for MySQL when custom
	 * schema credentials are not chosen.
	 */
	private static final String DEFAULT_USER = "cbroot";

	private static final String DEFAULT_USER_PASSWORD = "CbPassword01!";

	/**
	 * Returns the Oracle version string, such as "12.1.0.2.0"; only the part before the first dot
	 * is used to choose the command file.
	 */
	private static final String ORACLE_VERSION_QUERY = "select VERSION from product_component_version where PRODUCT Like 'Oracle Database%'";

	/**
	 * The CDB column is "YES" on a multitenant container database; isMultitanent compares it
	 * without regard to case.
	 */
	private static final String ORACLE_MULTITENANT_QUERY = "select cdb from v$database";

	/**
	 * These two values feed the form defaults; DERBY_DB is also used as the MySQL schema name when
	 * the form switches to MySQL.
	 */
	private static final String DERBY_HOST = "localhost";

	private static final String DERBY_DB = "codebeamer";

	/** Whether the schema should be dropped if the script execution fails. */
	private boolean schemaShouldBeDroppedInCaseOfFailer = false;

	/**
	 * Loads and saves the static configuration; storeDatabaseConfig loads once, changes the
	 * database section and saves only on success.
	 */
	@Autowired
	private PropertyFileStaticConfigurationManager manager;

	/**
	 * Driver class per database type, looked up both to register the driver and to store it in the
	 * saved configuration.
	 */
	public static final Map<DatabaseType, String> driverClassNames = ImmutableMap.<DatabaseType, String> builder()
			.put(DatabaseType.mysql, "com.mysql.jdbc.Driver")
			.put(DatabaseType.oracle, "oracle.jdbc.driver.OracleDriver").put(DatabaseType.builtin, "org.apache.derby.jdbc.ClientDriver")
			.build();
	/**
	 * JDBC URL sub-protocol per type; only MySQL and Oracle have entries, so createConnectionUrl
	 * is meant for those two types.
	 */
	protected static final Map<DatabaseType, String> urlSchema = ImmutableMap.<DatabaseType, String> builder()
			.put(DatabaseType.mysql, "mysql:").put(DatabaseType.oracle, "oracle:thin:@").build();

	/**
	 * Create database form
	 * @return database connection form
	 */
	public DatabaseConnectionForm createDatabaseForm() {
		// A new form starts with default schema credentials and no admin password, so the user
		// must enter one.
		DatabaseConnectionForm form = new DatabaseConnectionForm();
		form.setSchemaPassword(DEFAULT_USER_PASSWORD);
		form.setSchemaUser(DEFAULT_USER);
		form.setAdminPassword(null);
		form.setWindowsPlatform(Common.isWinPlatform());
		// Without a Derby directory the built-in option cannot be offered, so it is marked
		// disabled on the form.
		if (!CBPaths.getInstance().isDerbyDirExist()) {
			form.setBuiltInDisabled(true);
		}

		// When the form's initial type is builtin and DataAccessSupport.isServerPortAvailable
		// reports false for localhost:3306, the form is preset for MySQL on localhost with admin
		// user "root" and schema "codebeamer" instead.
		if (form.getType() == DatabaseType.builtin) {
			if (!DataAccessSupport.isServerPortAvailable("localhost", MYSQL_DEFAULT_PORT, null)) {
				form.setAdminUser("root");
				form.setHost("localhost");
				form.setPort(MYSQL_DEFAULT_PORT);
				form.setType(DatabaseType.mysql);
				form.setSchema(DERBY_DB);
			}

		}

		return form;
	}

	/**
	 * Store the database config.
	 *
	 * @param form form with the admincredentials
	 * @param context success if the config stored.
	 * @return success or failed
	 */
	public String storeDatabaseConfig(DatabaseConnectionForm form, RequestContext context) throws Exception {
		// Declared outside the try so the catch block can still reach the drop command and the
		// last opened connection.
		String dropFailedSchemaCommand = null;
		InstallerJdbcConnectionWrapper connection = null;
		try {
			// The whole static configuration is loaded so that only its database section changes
			// before it is saved back.
			StaticConfiguration staticConfiguration = manager.load();
			DatabaseConfig config = staticConfiguration.getDatabaseConfig();
			// store specific CB parameters

			if (form.getType() == DatabaseType.builtin) {
				// The built-in option skips all connection work and just writes the fixed Derby
				// settings.
				storeDefaultConfig(config);
			} else {
				// The admin phase runs for MySQL always and for Oracle only when the admin
				// checkbox is set; otherwise the Oracle schema user must already exist and only
				// the schema phase runs.
				if (form.getType() != DatabaseType.oracle || form.getOracleAdminCheckbox()) {

					// Without custom credentials the MySQL schema user is reset to the defaults,
					// overriding whatever the form held.
					if ((form.getType() == DatabaseType.mysql) && !form.getUseCustomSchemaCredentials()) {
						form.setSchemaUser(DEFAULT_USER);
						form.setSchemaPassword(DEFAULT_USER_PASSWORD);
					}

					// Only if we have no oracle or we use the as sysdba, to create the
					// schema and
					// the other things
					connection = createAdminJdbcConnection(form);

					// The admin connection must be opened first: it may add "C##" to the schema
					// user, and on Oracle it is used to query the version that picks the command
					// file.
					String sqlCreateSchemaFileName = getSchemaCreationFileName(form.getType(), connection.getConnection());
					final Properties sqlCreateSchemaCommands = loadProperties(sqlCreateSchemaFileName);
					// Taken before the schema is created so the catch block can drop a
					// half-created schema; it stays null when the property is missing or blank.
					dropFailedSchemaCommand = StringUtils.trimToNull(sqlCreateSchemaCommands
							.getProperty("dropFailedSchema"));

					// Creates the schema or user and runs the numbered initSchemaCommand grants;
					// it sets the drop-on-failure flag once creation succeeds.
					initDBBeforeSchemaGeneration(connection.getConnection(), form, sqlCreateSchemaCommands);
					// The admin connection is closed here because the variable is reused for the
					// schema connection and would otherwise be left open.
					connection.getConnection().close();
				}

				// Now all other commands has to be executed with the new user,
				// if existing
				// the new user

				connection = createSchemaJdbcConnection(form);

				// Reloaded through the schema connection because the Oracle branch may not have
				// run the admin phase, so no command set exists yet.
				String sqlCreateSchemaFileName = getSchemaCreationFileName(form.getType(), connection.getConnection());
				final Properties sqlCreateSchemaCommands = loadProperties(sqlCreateSchemaFileName);
				// Runs initCommand1, initCommand2, and so on as the schema user.
				initDBAfterSchemaGeneration(connection.getConnection(), sqlCreateSchemaCommands);

				// Round-trips Hungarian and Korean text through a temporary table; a mismatch
				// throws and the install fails.
				validateSchemaProperties(connection.getConnection());

				List<String> settingsErrors = new ArrayList<String>();
				if (form.getType() == DatabaseType.oracle) {
					// Each Oracle settings check is a statement that throws when the setting is
					// wrong; only checks marked critical are collected as errors, others are just
					// logged.
					for (OracleDatabaseProvider.OracleSettingsCheck oracleSettingsCheck : OracleDatabaseProvider.OracleSettingsCheck.values()) {
						try {
							execJdbcStatement(connection.getConnection(), oracleSettingsCheck.getSql());
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
							if (oracleSettingsCheck.isCritical()) {
								settingsErrors.add(oracleSettingsCheck.getErrorCode());
							}
						}
					}
				}

				// Critical failures are added as messages one by one, then a single exception
				// sends control to the catch block so the generic error is shown and the schema
				// may be dropped.
				if (!settingsErrors.isEmpty()) {
					final MessageBuilder messageBuilder = new MessageBuilder();
					for (String settingsError : settingsErrors) {
						context.getMessageContext().addMessage(
								messageBuilder.error().code(settingsError).args().build());
					}
					throw new java.sql.SQLException("Please check the previous errors.");
				}

				// The stored URL is the one that actually connected, so it records whichever
				// Oracle separator worked.
				config.setConnectionURL(connection.getConnectionString());
				config.setDriver(driverClassNames.get(form.getType()));
				// Saved after the connection helpers ran, so the user name may already carry the
				// "C##" prefix.
				config.setUsername(form.getSchemaUser());
				config.setPassword(form.getSchemaPassword());
				config.setPasswordStorageType(form.getPasswordStorageType());
			}
			// Saving happens only on the success path; any exception above leaves the stored
			// configuration unchanged.
			manager.save(staticConfiguration);
			return SUCCESS_STATE;
		} catch (Exception e) {
			logger.error("Storing database properties failed!", e);

			final MessageBuilder builder = new MessageBuilder();
			context.getMessageContext().addMessage(
					builder.error().code("post.installer.validation.database.connection.error").args(e.getMessage()).build());

			if (connection != null) {
				// Closes the schema or admin connection that was open when the failure occurred
				// before a fresh admin connection is opened.
				closeQuetly(connection.getConnection());
			}

			try {
				// A drop is only attempted when an admin phase was possible; it also needs the
				// flag set by initDBBeforeSchemaGeneration and a non-blank dropFailedSchema
				// command, whose {schema} and {user} placeholders are filled from the form.
				if (form.getType() != DatabaseType.oracle || form.getOracleAdminCheckbox()) {
					// Dropping the failed schema needs the admin connection
					connection = createAdminJdbcConnection(form);
					if (connection != null && schemaShouldBeDroppedInCaseOfFailer && dropFailedSchemaCommand != null) {
						dropFailedSchemaCommand = dropFailedSchemaCommand.replace(SCHEMA_PATTERN, form.getSchema()).replace(
								USER_PATTERN, form.getSchemaUser());
						execJdbcStatement(connection.getConnection(), dropFailedSchemaCommand);
					}
				}
			} catch (Exception ine) {
				// A failure while dropping is reported as a second message but does not change the
				// failed outcome.
				logger.error(ine.getMessage(), ine);
				context.getMessageContext().addMessage(
						builder.error().code("post.installer.validation.database.connection.error").args(ine.getMessage()).build());
			}

			return FAILED_STATE;

		} finally {
			// Closes the admin connection opened by the catch block, or the schema connection
			// after success; closeQuetly ignores repeated closes.
			if (connection != null && connection.getConnection() != null) {
				closeQuetly(connection.getConnection());
			}
		}
	}

	/**
	 * Flow-facing variant: adds an error message only when the test fails and discards the details
	 * of a success.
	 */
	public void testConnection(DatabaseConnectionForm model, MessageContext messages) {
		DatabaseInfoModel result = testConnection(model);
		if (!result.isConnectionSuccess()) {
			final MessageBuilder messageBuilder = new MessageBuilder();
			messages.addMessage(messageBuilder.error().code("post.installer.validation.database.connection.error").args(result.getErrorMessage()).build());
		}
	}

	public DatabaseInfoModel testConnection(DatabaseConnectionForm model) {
		final DatabaseInfoModel result = new DatabaseInfoModel();

		// Built-in Derby is never tested and always reported as reachable.
		if (model.getType() == DatabaseType.builtin) {
			// shortcut, since we know it should work
			result.setConnectionSuccess(true);
			return result;
		}

		try {
			InstallerJdbcConnectionWrapper connection;
            // The admin user is normalised to end in " as sysdba" here so the form keeps that
            // suffix; createAdminJdbcConnection applies the same check, so it is not doubled.
            if (model.getType() == DatabaseType.oracle && !StringUtils.endsWithIgnoreCase(model.getAdminUser(), ORACLE_SYSDBA_POSTFIX)) {
				model.setAdminUser(model.getAdminUser() + ORACLE_SYSDBA_POSTFIX);
			}

			if (model.getType() == DatabaseType.oracle) {
				// Oracle is tested through testDatabseConfig, which also runs the init commands
				// and checks the schema is empty; its result is written into the same model and
				// its return value is ignored.
				testDatabseConfig(model, result);
			} else {
				// For MySQL, opening an admin connection and reading its metadata is the whole
				// test; the connection is always closed afterwards.
				connection = createAdminJdbcConnection(model);
				try {
					DatabaseMetaData metaData = connection.getConnection().getMetaData();
					result.setConnectionSuccess(true);
					result.setDatabaseMajorVersion(metaData.getDatabaseMajorVersion());
					result.setDatabaseMinorVersion(metaData.getDatabaseMinorVersion());
					result.setDatabaseProductName(metaData.getDatabaseProductName());
					result.setDatabaseProductVersion(metaData.getDatabaseProductVersion());
					logger.info("Database connection sucessful!");
				} finally {
					if (connection != null) {
						closeQuetly(connection.getConnection());
					}
				}
			}

			return result;
		} catch (Exception e) {
			// The form is logged with both password fields excluded.
			logger.warn("Database connection test failed: "
					+ ReflectionToStringBuilder.toStringExclude(model, "adminPassword", "schemaPassword"), e);

			result.setConnectionSuccess(false);
			result.setErrorMessage(e.getMessage());
			return result;
		}
	}

	/**
	 * Runs each command prefix as numbered keys, prefix1, prefix2 and so on, stopping at the first
	 * missing number, after replacing every parameter key with its value; the first failing
	 * statement stops the run by throwing.
	 */
	protected void testOracleSchema(final Connection connection, final DatabaseConnectionForm model,
			final Properties sqlCommands, List<String> commands, Map<String, String> parameters) throws SQLException {
		for (String currentCommand : commands) {
			for (int index = 1; sqlCommands.containsKey(currentCommand + index); ++index) {
				String command = sqlCommands.getProperty(currentCommand + index);
				for (Map.Entry<String, String> parameter : parameters.entrySet()) {
					command = command.replace(parameter.getKey(), parameter.getValue());
				}
				try {
					execJdbcStatement(connection, command);
				} catch (SQLException ex) {
					if (ex != null) {
						throw ex;
					}
				}
			}
		}
	}

	/**
	 * Oracle check used by testConnection: with the admin checkbox it connects as admin and runs
	 * initCommand statements without substitution; otherwise it connects as the schema user, fills
	 * {user}, and also requires the schema to be empty. Results go into the passed model; any
	 * exception yields "failed".
	 */
	public String testDatabseConfig(DatabaseConnectionForm form, DatabaseInfoModel result) throws Exception {
		InstallerJdbcConnectionWrapper connection = null;
		try {
			if (form.getType() == DatabaseType.oracle) {

				List<String> commands = null;
				Map<String, String> parameters = new HashMap<String, String>();
				if (form.getOracleAdminCheckbox()) {
					connection = createAdminJdbcConnection(form);
					// Both branches run the same initCommand list; they differ in the connection
					// used and in the {user} parameter.
					commands = Arrays.asList(INIT_COMMAND);
				} else {
					connection = createSchemaJdbcConnection(form);
					commands = Arrays.asList(INIT_COMMAND);
					parameters.put(USER_PATTERN, form.getSchemaUser());
				}

				// Must follow the connection call, because the Oracle version query runs on that
				// connection to choose the command file.
				String sqlCommandsFileName = getSchemaCreationFileName(form.getType(), connection.getConnection());
				final Properties sqlCommands = loadProperties(sqlCommandsFileName);
				testOracleSchema(connection.getConnection(), form, sqlCommands, commands, parameters);

				// Only an existing schema user is checked; any row returned by the file's
				// selectTables query means the schema already has content, and the test fails.
				if (!form.getOracleAdminCheckbox()
						&& !isOracleSchemaEmpty(connection.getConnection(), form, sqlCommands.getProperty("selectTables"))) {
					connection.getConnection().close();
					result.setConnectionSuccess(false);
					result.setErrorMessage("The selected schema is not empty!");
					return FAILED_STATE;
				}

				DatabaseMetaData metaData = connection.getConnection().getMetaData();
				result.setDatabaseMajorVersion(metaData.getDatabaseMajorVersion());
				result.setDatabaseMinorVersion(metaData.getDatabaseMinorVersion());
				result.setDatabaseProductName(metaData.getDatabaseProductName());
				result.setDatabaseProductVersion(metaData.getDatabaseProductVersion());

				connection.getConnection().close();
			}
			// Also reached for non-Oracle types, which return success without connecting.
			result.setConnectionSuccess(true);
			return SUCCESS_STATE;
		} catch (Exception e) {
			logger.error("Testing database failed!", e);
			result.setErrorMessage(e.getMessage());
			result.setConnectionSuccess(false);
			return FAILED_STATE;
		} finally {
			// Closing an already closed connection is harmless here, so the extra close in finally
			// covers the early-return and exception paths.
			if (connection != null) {
				closeQuetly(connection.getConnection());
			}
		}
	}

	/**
	 * Used in oracle to check whether the schema is empty or not.
	 *
	 * @param connection the jdbc connection
	 * @return true if the schema is empty
	 * @throws SQLException if an sql error occurs
	 */
	private boolean isOracleSchemaEmpty(final Connection connection, final DatabaseConnectionForm form, String command)
			throws SQLException {
		// A single row from the query is enough to call the schema not empty; the row content is
		// not read.
		boolean result = true;

		Statement sqlStatement = null;
		ResultSet resultSet = null;
		try {
			sqlStatement = connection.createStatement();
			resultSet = sqlStatement.executeQuery(command);
			if (resultSet.next()) {
				result = false;
			}

			return result;
		} finally {
			if (resultSet != null) {
				resultSet.close();
			}
			if (sqlStatement != null) {
				sqlStatement.close();
			}
		}
	}

	/**
	 * Every type other than MySQL is treated as Oracle and queries the database version, so the
	 * connection must be open.
	 */
	private String getSchemaCreationFileName(DatabaseType type, Connection connection) {
		if (DatabaseType.mysql == type) {
			return MYSQL_CREATE_COMMAND_FILE;
		} else {
			if (isOracleVersionAbove12(connection)) {
				return ORACLE12_CREATE_COMMAND_FILE;
			} else {
				return ORACLE_CREATE_COMMAND_FILE;
			}
		}
	}

	/**
	 * Any failure, including a missing row or no access to v$database, is logged and treated as
	 * not multitenant.
	 */
	private boolean isMultitanent(Connection connection) {
		boolean cdb = false;
		try {
			Statement sqlStatement = connection.createStatement();
			try {
				ResultSet resultSet = sqlStatement.executeQuery(ORACLE_MULTITENANT_QUERY);
				if (resultSet.next()) {
					String cdbString = resultSet.getString(1);
					if ("yes".equalsIgnoreCase(cdbString)) {
						cdb = true;
					}
				}
			} finally {
				sqlStatement.close();
			}
		} catch (Exception ex) {
			logger.warn("Failed to get cdb information from the database!", ex);
		}

		return cdb;
	}

	private boolean isOracleVersionAbove12(Connection connection) {
		try {
			Statement sqlStatement = connection.createStatement();
			try {
				ResultSet resultSet = sqlStatement.executeQuery(ORACLE_VERSION_QUERY);
				if (resultSet.next()) {
					String versionString = resultSet.getString(1);
					String[] split = StringUtils.split(versionString, ".");

					if (split.length > 0) {
						int mainVersion = Integer.parseInt(split[0]);
						return mainVersion >= 12;
					}
				}
			} finally {
				sqlStatement.close();
			}
		} catch (Exception ex) {
			logger.warn("Failed to get oracle version from the database!", ex);
		}

		return false;
	}

	/**
	 * Close the connectoin quietly.
	 *
	 * @param connection
	 */
	public void closeQuetly(Connection connection) {
		// Null and close failures are ignored so this can be called from finally and catch blocks.
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
			// NOP
		}
	}

	/**
	 * Executes a jdbc statement.
	 *
	 * @param connection the connection where the SQL will be executed
	 * @param command the sql command
	 * @throws SQLException if a jdbc error occurs
	 */
	protected void execJdbcStatement(final Connection connection, String command) throws SQLException {
		// Null or blank commands, such as a property missing from a file, are logged and skipped
		// instead of executed, so optional commands may be left out of a properties file.
		command = StringUtils.trimToNull(command);
		if (command == null) {
			logger.warn("Skipping empty statement");
		} else {
			logger.info("Execute command:" + command);

			Statement sqlStatement = connection.createStatement();
			try {
				sqlStatement.execute(command);
			} finally {
				sqlStatement.close();
			}
		}
	}

	/**
	 * Test if the schema hungarian characters handled correctly.
	 *
	 * @throws IOException
	 * @throws SQLException
	 */
	protected void validateSchemaProperties(final Connection connection) throws IOException, SQLException {
		// Uses the properties keys createTable, insertInto, query and removeTable.
		final Properties sqlCommands = loadProperties(ENCODING_TEST_COMMAND_FILE);

		// create test table
		String command = sqlCommands.getProperty("createTable");
		// Created outside the try, so a failed creation throws without attempting removal.
		execJdbcStatement(connection, command);

		ResultSet resultSet = null;
		Statement sqlStatement = null;

		try {
			// insert but test values
			command = sqlCommands.getProperty("insertInto");

			// Rows use id 1 for Hungarian and id 2 for Korean; the query must return the id in
			// column 1 and the text in column 2.
			String insert = command.replace(VALUE_PATTERN, HUNGARIAN_TEXT).replace(COUNTER_PATTERN, "1");
			execJdbcStatement(connection, insert);

			insert = command.replace(VALUE_PATTERN, KOREAN_TEXT).replace(COUNTER_PATTERN, "2");
			execJdbcStatement(connection, insert);

			// load back and compare
			command = sqlCommands.getProperty("query");
			sqlStatement = connection.createStatement();
			logger.info("Execute command:" + command);
			resultSet = sqlStatement.executeQuery(command);
			// Rows with other ids are ignored, and missing rows are not detected; only a returned
			// value that differs from what was inserted fails.
			while (resultSet.next()) {
				int id = resultSet.getInt(1);
				String value = resultSet.getString(2);
				switch (id) {
				case 1: {
					if (!StringUtils.equals(value, HUNGARIAN_TEXT)) {
						throw new SQLException("Encoding problem: inserted: " + HUNGARIAN_TEXT + ", after loaded from db: "
								+ value);
					}
					break;
				}
				case 2: {
					if (!StringUtils.equals(value, KOREAN_TEXT)) {
						throw new SQLException("Encoding problem: inserted: " + KOREAN_TEXT + ", after loaded from db: " + value);
					}
					break;
				}
				}
			}
		} finally {
			if (resultSet != null) {
				resultSet.close();
			}
			if (sqlStatement != null) {
				sqlStatement.close();
			}
			// remove test table
			command = sqlCommands.getProperty("removeTable");
			execJdbcStatement(connection, command);
		}
	}

	/**
	 * Load the properties with sql commands.
	 *
	 * @param fileName the property file name
	 * @return the loaded properties
	 */
	protected Properties loadProperties(String fileName) throws IOException {
		logger.info("Executable SQL commands loaded from " + fileName);
		final Properties sqlCommands = new Properties();
		// The name has no leading slash, so it resolves relative to this class's package; a
		// missing resource yields a null stream, which Properties.load rejects by throwing.
		InputStream inputStream = InstallerSupport.class.getResourceAsStream(fileName);
		try {
			sqlCommands.load(inputStream);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		return sqlCommands;
	}

	/**
	 * Create an SQL connection with the admin user/password.
	 *
	 * @param model the database model
	 *
	 * @return the sql connection
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	protected InstallerJdbcConnectionWrapper createAdminJdbcConnection(final DatabaseConnectionForm model)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {

        // Oracle admin logins must use the sysdba role, so the suffix is added once and stays on
        // the form for later calls.
        if (model.getType() == DatabaseType.oracle && !StringUtils.endsWithIgnoreCase(model.getAdminUser(), ORACLE_SYSDBA_POSTFIX)) {
			model.setAdminUser(model.getAdminUser() + ORACLE_SYSDBA_POSTFIX);
		}

		InstallerJdbcConnectionWrapper connection = getJdbcConnection(model, false, model.getAdminUser(), model.getAdminPassword());

		// On a container database the schema user gets the "C##" prefix, needed for common users;
		// the form is updated so creation commands and the saved configuration use the prefixed
		// name.
		if (model.getType() == DatabaseType.oracle && isMultitanent(connection.getConnection())
				&& !model.getSchemaUser().startsWith(ORACLE_12_USER_PREFIX)) {
			model.setSchemaUser(ORACLE_12_USER_PREFIX + model.getSchemaUser());
		}

		return connection;
	}

	/**
	 * Create a JDBC connection with the specified workspace user.
	 *
	 * @param model database connection form model
	 *
	 * @return the JDBC connection
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	protected InstallerJdbcConnectionWrapper createSchemaJdbcConnection(final DatabaseConnectionForm model)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
		// If the plain user name cannot log in on Oracle, the "C##" name is tried; the form is
		// only updated when that retry succeeds, and if it also fails the first exception is
		// rethrown.
		InstallerJdbcConnectionWrapper connection = null;
		try {
			connection = getJdbcConnection(model, true, model.getSchemaUser(), model.getSchemaPassword());
		} catch (Exception ex) {
			if (model.getType() != DatabaseType.oracle || model.getSchemaUser().startsWith(ORACLE_12_USER_PREFIX)) {
				throw ex;
			}

			try {
				connection = getJdbcConnection(model, true, ORACLE_12_USER_PREFIX + model.getSchemaUser(),
						model.getSchemaPassword());
				model.setSchemaUser(ORACLE_12_USER_PREFIX + model.getSchemaUser());
			} catch (Exception ex2) {
				throw ex;
			}
		}

		return connection;
	}

	/**
	 * Create a JDBC connection with the specified workspace user.
	 *
	 * @param model database connection form model
	 * @param useSchema useSchema in connection string (required for oracle)
	 *
	 * @return the JDBC connection
	 * @throws SQLException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 *
	 */
	protected InstallerJdbcConnectionWrapper getJdbcConnection(final DatabaseConnectionForm model, boolean useSchema, String user,
			String password) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {
		// The driver is looked up by type and registered on every call.
		final String driverClass = driverClassNames.get(model.getType());
		DriverManager.registerDriver((Driver) Class.forName(driverClass).newInstance());
		InstallerJdbcConnectionWrapper result = new InstallerJdbcConnectionWrapper();
		Connection connection;
		String connectionUrl;

		try {
			// Slash separator first, giving "jdbc:oracle:thin:@//host:1521/NAME" for a service
			// name; on Oracle failure it retries with ":", giving
			// "jdbc:oracle:thin:@host:1521:NAME" for a SID. Other types rethrow the first error.
			connectionUrl = createConnectionUrl(model, useSchema, "/");
			connection = DriverManager.getConnection(connectionUrl, user, password);
		} catch (SQLException e) {
			// Oracle: retry with ':' as the schema separator
			if (model.getType() != DatabaseType.oracle) {
				throw e;
			}

			connectionUrl = createConnectionUrl(model, useSchema, ":");
			connection = DriverManager.getConnection(connectionUrl, user, password);
		}
		if (connection != null) {
			// Auto-commit is forced on so each installer statement takes effect without an
			// explicit commit.
			connection.setAutoCommit(true);
		}
		result.setConnection(connection);
		result.setConnectionString(connectionUrl);
		return result;
	}

	/**
	 * Executes the initCommands after schema generation.
	 *
	 * @param connection the connection where the SQL will be executed
	 * @param sqlCommands the properties with SQL commands
	 * @throws SQLException if a JDBC error occurs
	 */
	protected void initDBAfterSchemaGeneration(final Connection connection, final Properties sqlCommands) throws SQLException {
		// Stops at the first missing number: with keys initCommand1, initCommand2 and
		// initCommand4, only the first two run.
		for (int index = 1; sqlCommands.containsKey(INIT_COMMAND + index); ++index) {
			String command = sqlCommands.getProperty(INIT_COMMAND + index);
			execJdbcStatement(connection, command);
		}
	}

	/**
	 * Executes the create schema and init schema command.
	 *
	 * @param connection the connection where the SQL will be executed
	 * @param model the database info form
	 * @param sqlCommands the sqlCommands
	 * @throws SQLException if a jdbc error occurs
	 */
	protected void initDBBeforeSchemaGeneration(final Connection connection, final DatabaseConnectionForm model,
			final Properties sqlCommands) throws SQLException {
		// Reset on every call so a drop is only attempted after this call's create statement
		// succeeded.
		schemaShouldBeDroppedInCaseOfFailer = false;

		String createSchemaCommand = null;
		String host = getHost(model, connection);

		if (model.getType() == DatabaseType.oracle) {
			// Oracle creates a user from the createuser template with all four placeholders
			// filled; MySQL uses createSchemaCommand with only {schema} filled, and a blank one
			// skips creation.
			final String createUserCommand = sqlCommands.getProperty(CREATEUSER_PROPERTY);
			createSchemaCommand = replacePatterns(createUserCommand, model.getSchema(), host, model.getSchemaUser(),
					model.getSchemaPassword());
		} else {
			createSchemaCommand = StringUtils.trimToNull(sqlCommands.getProperty("createSchemaCommand"));

			if (createSchemaCommand != null) {
				createSchemaCommand = createSchemaCommand.replace(SCHEMA_PATTERN, model.getSchema());
			}
		}

		if (createSchemaCommand != null) {
			execJdbcStatement(connection, createSchemaCommand);
			schemaShouldBeDroppedInCaseOfFailer = true;
		}

		// Numbered grant and setup statements run in order until a number is missing; each has all
		// placeholders filled, including {host}, which getHost computed.
		for (int index = 1; sqlCommands.containsKey(INIT_SCHEMA_COMMAND + index); ++index) {
			String command = sqlCommands.getProperty(INIT_SCHEMA_COMMAND + index);
			command = replacePatterns(command, model.getSchema(), host, model.getSchemaUser(), model.getSchemaPassword());
			try {
				execJdbcStatement(connection, command);
			} catch (SQLException e) {
				SQLException ex = e;
				// On hosts ending in .rds.amazonaws.com a failing GRANT statement is logged and
				// skipped; other failures, and any failure on other hosts, abort schema creation.
				if (isAmazonRDS(model.getHost()) && command.startsWith("GRANT")) {
					logger.warn("It's OK to have an error in GRANT SUPER,FILE... for Amazon RDS, because Amazon does not allow that, command:<"
							+ command + ">", ex);
					ex = null; // ignore the failed GRANT on Amazon RDS
				}
				if(ex != null){
					throw ex;
				}
			}
		}

		logger.info("Schema " + model.getSchema() + " created with permissions!");
	}

	/*
	 * Returns true if the host is an amazon rds endpoint
	 */
	public boolean isAmazonRDS(String host) {
		if (host == null) {
			return false;
		}
		return host.toLowerCase().endsWith(".rds.amazonaws.com");
	}

	/**
	 * Value for the {host} placeholder: the form's host, except for MySQL on a non-local host,
	 * where it is the client address as the server sees it.
	 */
	private String getHost(DatabaseConnectionForm model, Connection connection) throws SQLException {
		String host = model.getHost();

		// Calling the code only if it is MySQL and the host is not localhost.
		if (model.getType() == DatabaseType.mysql) {
			if (!Common.isLocalHost(host)) {
				Statement statement = null;
				ResultSet resultSet = null;
				try {
					statement = connection.createStatement();
					resultSet = statement
							.executeQuery("select SUBSTRING_INDEX(host,':',1) as 'ip' from information_schema.processlist WHERE ID=connection_id()");
					resultSet.next();
					host = resultSet.getString("ip");

					if (StringUtils.isBlank(host)) {
						logger.warn("Failed to load client ip info, Use default % value for host!");
						// A blank result or any query error falls back to "%", which matches any
						// client host in MySQL grants.
						host = "%";
					}

					logger.info("CB instance host address (db perspective): " + host);
				} catch (Exception e) {
					logger.warn("Failed to load client ip info, Use default % value for host!", e);
					host = "%";
				} finally {
					if (resultSet != null) {
						resultSet.close();
					}
					if (statement != null) {
						statement.close();
					}
				}
			}
		}
		return host;
	}

	/**
	 * Replace the variable patterns in the init command.
	 *
	 * @param command the init command
	 * @param schema the schema name
	 * @param host the host address
	 * @param user the schema user
	 * @param password the schema password
	 * @return the init commands
	 */
	private String replacePatterns(final String command, final String schema, final String host, final String user,
			final String password) {
		// All four values must be non-null, because String.replace throws on a null replacement
		// even when the placeholder is absent.
		String result = command.replace(SCHEMA_PATTERN, schema);
		result = result.replace(HOST_PATTERN, host);
		result = replaceUserPattern(result, user);
		result = result.replace(PASSWORD_PATTERN, password);

		return result;
	}

	/**
	 * Replace the user pattern variable.
	 *
	 * @param result the init command
	 * @param user the actual user name
	 * @return the command with the user name
	 */
	private String replaceUserPattern(String result, final String user) {
		result = result.replace(USER_PATTERN, user);
		return result;
	}

	/**
	 * Store the default config.
	 *
	 */
	private void storeDefaultConfig(DatabaseConfig config) {
		// Fixed Derby settings on localhost port 57001; the password storage type is cleared, and
		// no connection is tried.
		config.setConnectionURL("jdbc:derby://localhost:57001/codebeamer");
		config.setUsername("cbroot");
		config.setPassword(DEFAULT_USER_PASSWORD);
		config.setPasswordStorageType(null);
		config.setDriver(driverClassNames.get(DatabaseType.builtin));
	}

	protected String createConnectionUrl(final DatabaseConnectionForm model) {
		// MySQL URL without the schema name, with "/" as the separator.
		return createConnectionUrl(model, false, "/");
	}

	/**
	 * Creates the connection url from the database parameters.
	 *
	 * @param model the database parameters
	 * @param addSchemaNameToMySql appends the schema name to the MySQL connection string
	 * @param schemaSeparator
	 * @return the connection url
	 */
	protected String createConnectionUrl(final DatabaseConnectionForm model, boolean addSchemaNameToMySql,
			String schemaSeparator) {
		final StringBuilder buffer = new StringBuilder();

		buffer.append("jdbc:");
		buffer.append(urlSchema.get(model.getType()));
		// Only the "/" form gets the "//" host prefix; the ":" form is the Oracle host:port:SID
		// style.
		if (!":".equals(schemaSeparator)) {
			buffer.append("//");
		}

		buffer.append(model.getHost());
		if (model.getPort() != null) {
			buffer.append(":");
			buffer.append(model.getPort());
		}

		// Oracle always appends a non-blank schema; MySQL appends it only on request, so admin
		// connections reach the server without choosing a database.
		if (((model.getType() != DatabaseType.mysql) || addSchemaNameToMySql) && StringUtils.isNotBlank(model.getSchema())) {
			buffer.append(schemaSeparator);
			buffer.append(model.getSchema());
		}

		if (model.getType() == DatabaseType.mysql) {
			buffer.append("?autoReconnect=true&zeroDateTimeBehavior=convertToNull&emulateLocators=true&characterEncoding=UTF-8");
		}

		String connectionUrl = buffer.toString();
		logger.info("Connection-url <" + connectionUrl + ">");
		return connectionUrl;
	}

}
