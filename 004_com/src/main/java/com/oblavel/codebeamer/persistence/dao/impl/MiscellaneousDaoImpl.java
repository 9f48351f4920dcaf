/*
 * Gathers database-level tasks: flushing tables, reading the server process id from a pid file
 * whose path comes from the database, reading and updating the schema version record, and
 * recording host ids for license codes. The first version read successfully is kept in a static
 * field, so findInitialDatabaseVersion reports that first value even after later version updates.
 * createLicenseCode checks isLicensed first and skips hosts that are already recorded.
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

public class MiscellaneousDaoImpl extends AbstractDao implements MiscellaneousDao {
	
	private static final Logger log = Logger.getLogger(PersistenceUtils.class);
	
	private static final MiscellaneousDao instance = new MiscellaneousDaoImpl();
	
	public static MiscellaneousDao getInstance() {
		return instance;
	}
	
	/**
	 * Set by the first successful findDatabaseVersion call and not replaced afterwards.
	 */
	private static DatabaseVersionDto initialDatabaseVersion;

	@Override
	public void flushTables() {
		SqlMapClient sqlMap = getSqlMapInstance();
		
		try {
			String sqlId = "flushTables";
			log.info(sqlId);
			
			// Any SQLException is logged and rethrown as PersistenceException. endTransaction runs
			// in every case, and its own failure is only logged.
			sqlMap.update(sqlId, null);
		} catch (SQLException ex) {
			log.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		} finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
	}
	
	@Override
	public Integer findServerPid() {
		// A blank or missing path yields null without touching the file system.
		String fileName = StringUtils.trimToNull((String)super.findObject("findPidFilePath"));
		log.info("Pid-file <" + fileName + ">");
		if (fileName != null) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(fileName));
				try {
					// Only the first line is read, with whitespace trimmed. An empty line gives
					// null, and a non-numeric line throws NumberFormatException, which the
					// IOException handler does not catch.
					String p = StringUtils.trimToNull(reader.readLine());
					log.info("Pid <" + p + ">");
					
					return p == null ? null : new Integer(p);
				} finally {
					reader.close();
				}
			} catch (IOException ex) {
				log.error(ex.getMessage(), ex);
				
				return null;
			}
		} else {
			return null;
		}
	}
	
	@Override
	public DatabaseVersionDto findInitialDatabaseVersion() {
		// If the query fails nothing is stored, so the next call queries again.
		if (initialDatabaseVersion == null) { // calculate it only once
			findDatabaseVersion();
		}
		
		return initialDatabaseVersion;
	}
	
	@Override
	public DatabaseVersionDto findDatabaseVersion() {
		try {
			DatabaseVersionDto version = (DatabaseVersionDto) getSqlMapInstance().queryForObject("findDatabaseVersion");
			if (initialDatabaseVersion == null) { // remember the first queried version
				initialDatabaseVersion = version;
			}
			
			return version;
		} catch (SQLException ex) {
			// A failed query is logged as a warning and reported as null rather than thrown.
			log.warn(ex.getMessage());
			return null;
		}
	}
	
	@Override
	public void update(DatabaseVersionDto databaseVersion) {
		if (databaseVersion != null) {
			super.update("updateDatabaseVersion", databaseVersion);
		}
	}
	
	@Override
	public void createLicenseCode(LicenseCode licenseCode) {
		if (isLicensed(licenseCode.getHostId())) {
			return;
		}
		Map parameters = new HashMap();
		parameters.put("hostId", licenseCode.getHostId());
		parameters.put("submittedAt", new Date());

		super.execute("createProfileMet", parameters);
	}

	@Override
	public boolean isLicensed(String hostId) {
		Map parameters = new HashMap();
		parameters.put("hostId", hostId);

		return findObject("findProfileMetByHostId", parameters) != null;
	}

}
