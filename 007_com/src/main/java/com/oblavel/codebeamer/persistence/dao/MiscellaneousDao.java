package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dto.DatabaseVersionDto;
import com.oblavel.codebeamer.persistence.dto.SqlProcessListDto;

import java.util.List;

/**
 * Database housekeeping: version records, license codes, server heart beat and the process list.
 */
public interface MiscellaneousDao {

	/**
	 * Flushes the database tables.
	 */
	void flushTables();
	
	/**
	 * Returns the PID of the (first) server based on the heart beat table,
	 * null if there is no server or no heart beat.
	 */
	Integer findServerPid();
	
	/**
	 * Returns the version record the database was created with, as opposed to its current version.
	 */
	DatabaseVersionDto findInitialDatabaseVersion();
	
	/**
	 * Returns database version information
	 * 
	 * @return DatabaseVersionDto found or null if not found
	 */
	DatabaseVersionDto findDatabaseVersion();

	/**
	 * Writes back the given database version record.
	 */
	void update(DatabaseVersionDto version);
	
	/**
	 * Inserts a new license code.
	 */
	void createLicenseCode(LicenseCode licenseCode);

	/**
	 * Checks if the product is licensed
	 * 
	 * @param productNameCode 
	 * @return
	 */
	boolean isLicensed(String productNameCode);
	
	/**
 	 * Returns the current process list (runs "SHOW FULL PROCESSLIST" SQL command).
	 */
	List<SqlProcessListDto> findProcessListResult();
}
