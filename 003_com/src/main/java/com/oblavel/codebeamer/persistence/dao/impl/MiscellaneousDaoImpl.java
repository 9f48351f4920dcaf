/*
 * Groups database housekeeping: flushing tables, reading the server PID from a file whose path the
 * database supplies, reading and updating the schema version, and recording license host ids. The
 * static initialDatabaseVersion holds the first version read through findDatabaseVersion and is
 * shared by every caller. A license host id is inserted only when the profile query finds no row
 * for it yet.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.MiscellaneousDao;
import com.oblavel.codebeamer.persistence.dto.DatabaseVersionDto;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * DAO implementation for miscellaneous database tasks
 *
 */
public class MiscellaneousDaoImpl extends AbstractDao implements MiscellaneousDao {
	private static final Logger log = Logger.getLogger(PersistenceUtils.class);

	private static final MiscellaneousDao instance = new MiscellaneousDaoImpl();

	/**
	 * Filled by the first call to findDatabaseVersion. It stays null, and is retried on later
	 * calls, while that query returns null.
	 */
	private static DatabaseVersionDto initialDatabaseVersion;

	public static MiscellaneousDao getInstance() {
		return instance;
	}

	/**
	 * Execute the "flushTables" query to flush all the tables
	 */
	public void flushTables() {
		SqlMapClient sqlMap = getSqlMapInstance();

		try {
			String sqlId = "flushTables";
			log.info(sqlId);

			// Runs the statement as an update with no parameter object. An SQLException is logged
			// and rethrown as PersistenceException.
			sqlMap.update(sqlId, null);
		}
		catch (SQLException ex) {
			log.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		}
		finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.MiscellaneousDao#findServerPid()
	 */
	public Integer findServerPid() {
		// The path comes from the database and is trimmed; a null or blank path skips file access
		// and returns null.
		String fileName = StringUtils.trimToNull((String) super.findObject("findPidFilePath"));
		log.info("Pid-file <" + fileName + ">");
		if (fileName != null) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(fileName));
				try {
					// Only the first line is read. A blank line yields null, and text that is not
					// a decimal integer makes new Integer throw NumberFormatException, which is
					// not caught here.
					String p = StringUtils.trimToNull(reader.readLine());
					log.info("Pid <" + p + ">");
					if (p == null) {
						return null;
					}

					return new Integer(p);
				} finally {
					reader.close();
				}
			} catch (IOException ex) {
				// Read or open failures are logged and reported as a null PID rather than thrown.
				log.error(ex.getMessage(), ex);
				return null;
			}
		}

		return null;
	}

	/**
	 * Triggers a version read only when nothing has been cached yet. After that it returns the
	 * first version seen, even if a later update changes the stored one.
	 */
	public DatabaseVersionDto findInitialDatabaseVersion() {
		if (initialDatabaseVersion == null) {
			findDatabaseVersion();
		}

		return initialDatabaseVersion;
	}

	public DatabaseVersionDto findDatabaseVersion() {
		// Each call queries the database afresh; only the very first non-null result is copied
		// into the static field.
		DatabaseVersionDto version = (DatabaseVersionDto) super.findObject("findDatabaseVersion");

		if (initialDatabaseVersion == null) {
			initialDatabaseVersion = version;
		}

		return version;
	}

	public void update(DatabaseVersionDto databaseVersion) {
		// A null version is ignored.
		if (databaseVersion != null) {
			super.update("updateDatabaseVersion", databaseVersion);
		}
	}

	/**
	 * Returns early when a profile row already exists for the host id, so each host is stored
	 * once, together with the current time as submittedAt.
	 */
	public void createLicenseCode(LicenseCode licenseCode) {
		if (isLicensed(licenseCode.getHostId())) {
			return;
		}

		Map parameters = new HashMap();
		parameters.put("hostId", licenseCode.getHostId());
		parameters.put("submittedAt", new Date());

		super.execute("createProfileMet", parameters);
	}

	public boolean isLicensed(String hostId) {
		Map parameters = new HashMap();
		parameters.put("hostId", hostId);

		// Any non-null row counts as licensed; the row's contents are not inspected.
		return findObject("findProfileMetByHostId", parameters) != null;
	}
}
