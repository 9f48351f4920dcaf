/*
 * Provides one shared data-access object for assorted database tasks: flushing tables, reading the
 * database server's process id from its pid file, reading and updating the stored database
 * version, recording license host ids, and listing running SQL commands. Each method runs a named
 * statement through helpers inherited from AbstractDao. The first version read is cached in a
 * static field that findInitialDatabaseVersion and findDatabaseVersion share.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.MiscellaneousDao;
import com.oblavel.codebeamer.persistence.dto.DatabaseVersionDto;
import com.oblavel.codebeamer.persistence.dto.SqlProcessListDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MiscellaneousDaoImpl extends AbstractDao implements MiscellaneousDao {

	/**
	 * Log output goes under the PersistenceUtils category rather than this class's.
	 */
	private static final Logger log = Logger.getLogger(PersistenceUtils.class);

	private static final MiscellaneousDao instance = new MiscellaneousDaoImpl();

	/**
	 * Set from the first non-null result of findDatabaseVersion and not replaced afterwards.
	 */
	private static DatabaseVersionDto initialDatabaseVersion;

	/**
	 * The minimum run-time limit to show queries and command in the
	 * process list.
	 */
	private static final int RUNS_LONGER_THAN = 0;

	public static MiscellaneousDao getInstance() {
		return instance;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.MiscellaneousDao#flushTables()
	 */
	@Override
	public void flushTables() {
		getSqlSession().update("flushTables");
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.MiscellaneousDao#findServerPid()
	 */
	@Override
	public Integer findServerPid() {
		// The statement yields the pid file path; a blank result becomes null, so no file is
		// opened.
		String fileName = StringUtils.trimToNull(super.findObject("findPidFilePath"));
		log.info("Pid-file <" + fileName + ">");
		if (fileName != null) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(fileName));
				try {
					// Only the first line is read; an empty or whitespace-only line yields null.
					String p = StringUtils.trimToNull(reader.readLine());
					log.info("Pid <" + p + ">");
					if (p == null) {
						return null;
					}
					// Non-numeric text throws NumberFormatException, which is not caught below and
					// reaches the caller.
					return new Integer(p);
				} finally {
					// Closes the file whether the method returns a value or the parse fails.
					reader.close();
				}
			} catch (IOException ex) {
				// I/O failures are logged, and the method then falls through to return null.
				log.error(ex.getMessage(), ex);
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.MiscellaneousDao#findInitialDatabaseVersion()
	 */
	@Override
	public DatabaseVersionDto findInitialDatabaseVersion() {
		// Querying here fills the cache as a side effect; if the query returns null, the next call
		// queries again.
		if (initialDatabaseVersion == null) {
			findDatabaseVersion();
		}
		return initialDatabaseVersion;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.MiscellaneousDao#findDatabaseVersion()
	 */
	@Override
	public DatabaseVersionDto findDatabaseVersion() {
		DatabaseVersionDto version = (DatabaseVersionDto) getSqlSession().selectOne("findDatabaseVersion");
		// Later calls return fresh values but leave the first one cached.
		if (initialDatabaseVersion == null) {
			initialDatabaseVersion = version;
		}
		return version;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.MiscellaneousDao#update(com.oblavel.codebeamer.persistence.dto.DatabaseVersionDto)
	 */
	@Override
	public void update(DatabaseVersionDto appVersion) {
		// A null version is ignored rather than written.
		if (appVersion != null) {
			update("updateDatabaseVersion", appVersion);
		}
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.MiscellaneousDao#createLicenseCode(com.oblavel.codebeamer.license.LicenseCode)
	 */
	@Override
	public void createLicenseCode(LicenseCode licenseCode) {
		// An existing row for this host id makes the call a no-op.
		if (isLicensed(licenseCode.getHostId())) {
			return;
		}
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("hostId", licenseCode.getHostId());
		parameters.put("submittedAt", new Date());
		create("createProfileMet", parameters);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.MiscellaneousDao#isLicensed(java.lang.String)
	 */
	@Override
	public boolean isLicensed(String hostId) {
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("hostId", hostId);
		Map<String, Object> ret = this.findObject("findProfileMetByHostId", parameters);
		// Any row found counts as licensed; its contents are not inspected.
		return ret != null;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.MiscellaneousDao#findProcessListResult()
	 */
	@Override
	public List<SqlProcessListDto> findProcessListResult() {
		List<SqlProcessListDto> result = new ArrayList<SqlProcessListDto>();

		// Providers without a process-list command get an empty list.
		if (super.getDatabaseProvider().isProcessListCommandAvailable()) {
			try {
				List<SqlProcessListDto> cmds = super.findList("findProcessList");

				for (SqlProcessListDto cmd : cmds) {
					// Keeps commands that have query text and a run time above the limit, e.g.
					// time 3 is kept, while 0 or null is dropped.
					if (cmd.getInfo() != null && cmd.getTime() != null && cmd.getTime() > RUNS_LONGER_THAN) {
						result.add(cmd);
					}
				}
			} catch (Exception ex) {
				// Callers get the rows collected so far, possibly none, instead of an exception.
				log.warn(ex.toString(), ex);
			}
		}

		return result;
	}

}
