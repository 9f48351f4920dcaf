/*
 * Checks two MiscellaneousDao features against the database: the stored schema version and the
 * initial version, and license codes stored and looked up by host id.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.persistence.dto.DatabaseVersionDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

import org.apache.log4j.Logger;

public class MiscellaneousDaoTests extends AbstractPersistenceTests {
	/** The constant logger. */
	private static final Logger	logger	= Logger.getLogger(MiscellaneousDaoTests.class);

	/**
	 * Test the database versioning methods of MiscellaneousDao.
	 */
	public void testDatabaseVersioning() {
		// The initial version is read before the update so that the identity check at the end
		// shows updating the current version neither alters nor reloads it.
		DatabaseVersionDto initialDatabaseVersion1 = miscellaneousDao.findInitialDatabaseVersion();

		DatabaseVersionDto databaseVersion = miscellaneousDao.findDatabaseVersion();
		assertNotNull(databaseVersion);
		logger.info("Major: <" + databaseVersion.getMajor() + "> minor: <" + databaseVersion.getMinor() + ">");

		assertNotNull(databaseVersion.getMajor());
		assertNotNull(databaseVersion.getMinor());

		miscellaneousDao.update(databaseVersion);

		DatabaseVersionDto initialDatabaseVersion2 = miscellaneousDao.findInitialDatabaseVersion();

		assertSame(initialDatabaseVersion1, initialDatabaseVersion2);
	}

	public void testLicenseCode() {
		LicenseCode licenseCode = new LicenseCodeImpl();
		licenseCode.setHostId("host-" + TestObjectFactory.getRandomString());

		miscellaneousDao.createLicenseCode(licenseCode);

		// The same license code is stored twice; the test expects the repeated create not to fail
		// and the host to still count as licensed.
		miscellaneousDao.createLicenseCode(licenseCode);

		assertTrue(miscellaneousDao.isLicensed(licenseCode.getHostId()));

		// A host id never stored must report unlicensed.
		assertFalse(miscellaneousDao.isLicensed("NO-SUCH-HOSTID"));
	}
}
