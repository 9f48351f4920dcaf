/*
 * Tests for license handling: the host id of the physical machine, the signed set of defined
 * license types, the checksum of a LicenseCodeImpl, counting days to expiry, detecting evaluation
 * licenses, named and floating user availability, and digesting the license class bytecode. Most
 * tests build a fresh LicenseCodeImpl, give it a product license and an expiry date, then change
 * one input and compare checksums or availability figures. The injected licenseCode field is the
 * only state shared between tests. The host-id, class-checksum and CB-4.x tests read it, so it
 * must be set through setLicenseCode before they run.
 */
package com.oblavel.codebeamer.license;

import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.StreamDigester;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;

public class LicenseCodeTests extends AbstractCodeBeamerTests {

	private static final Logger logger = Logger.getLogger(LicenseCodeTests.class);

	/**
	 * Assigned only through setLicenseCode. Tests that call getPhysicalHostId or digest its class
	 * depend on it being set.
	 */
	private LicenseCode	licenseCode;

	public void	testPhysicalHostId() {
		String hostId = licenseCode.getPhysicalHostId();

		assertTrue(StringUtils.isNotBlank(hostId));
		logger.info("Host-ID <" + hostId + ">");

		assertEquals(hostId, hostId.trim());

		String htmlId = System.getProperty("os.name").substring(0, 3) + '-';
		hostId.startsWith(htmlId.toUpperCase());

		// The whole string must match, but the leading .* can absorb anything, so in effect the id
		// must end in two uppercase hex digits. For example, an id ending in "00A1" passes, while
		// one ending in "a1" fails.
		assertTrue(hostId.matches(".*([0-9A-F][0-9A-F])+"));
		// assertSame, not assertEquals: a second call must return the very same String instance,
		// so the host id is expected to be computed once and reused.
		assertSame(hostId, licenseCode.getPhysicalHostId());
	}

	public void testLicenseTypes() {
		final LicenseType.Cache licenses = LicenseType.getDefinedTypes();
		// The defined types are signed as a whole; checkSignature must succeed before any single
		// type is inspected.
		assertFalse("No LicenseTypes defined", licenses.isEmpty());
		assertTrue("LicenseTypes signature is invalid !", licenses.checkSignature());

		final LicenseType freeEdition = licenses.get("codeBeamer FREE Edition");
		assertNotNull("codeBeamer FREE Edition not defined", freeEdition);
		assertTrue("codeBeamer FREE Edition should not have any options", freeEdition.getOptions().isEmpty());

		// The default is null, so a missing property surfaces as null and fails the next assertion
		// instead of yielding a fallback.
		final Number maxNumberOfProjects = freeEdition.getNumber("maxNumberOfProjects", null);
		assertNotNull("codeBeamer FREE Edition.maxNumberOfProjects not defined", maxNumberOfProjects);
		assertTrue("codeBeamer FREE Edition.maxNumberOfProjects is <= 0", maxNumberOfProjects.intValue() > 0);

		// The default is false, so this passes both when customLogo is set to false and when it is
		// absent.
		assertFalse("codeBeamer FREE Edition.customLogo is not disabled", freeEdition.getBoolean("customLogo", false));
		// Compares with Boolean.TRUE, so the property must be a Boolean true; a string "true" or a
		// missing value fails.
		assertTrue("codeBeamer FREE Edition.trackers is not enabled", Boolean.TRUE.equals(freeEdition.getProperty("trackers")));

		final LicenseType enterpriseEdition = licenses.get("codeBeamer Enterprise");
		assertNotNull("codeBeamer Enterprise not defined", enterpriseEdition);
		assertFalse("codeBeamer Enterprise should have options", enterpriseEdition.getOptions().isEmpty());
	}

	public void testValid() {
		final LicenseCodeImpl license = new LicenseCodeImpl();
		// Math.abs keeps the random license count non-negative; the value only needs to vary the
		// checksum input.
		license.setProductLicense(new ProductLicenseImpl(null, new UserLicense(UserType.USER, LicenseKind.FLOATING, Math.abs(TestObjectFactory.nextRandomInt()))));

		final Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		license.setExpiringDate(cal.getTime());

		//Wrong checksum should not be valid
		assertFalse(license.isValid(0));

		final long checksum = license.getCheckSum();
		logger.info("checksum: " + checksum);

		assertTrue("checksum: " + checksum, license.isValid(checksum));
		final long absChecksum = Math.abs(checksum);
		// Checks that the checksum is not a trivially small number: its magnitude must exceed 1000
		// whatever its sign.
		assertTrue("abs: " + absChecksum + " checksum: " + checksum, absChecksum > 1000);
	}

	/**
	 * Ensures that the checksum changes with the expiring date.
	 */
	public void testCheckSumDateDependency() {
		final Date now = new Date();
		final LicenseCodeImpl license = new LicenseCodeImpl();
		license.setProductLicense(new ProductLicenseImpl("codeBeamer Enterprise", new UserLicense(UserType.USER, LicenseKind.FLOATING, Math.abs(TestObjectFactory.nextRandomInt()))));
		final Calendar cal = Calendar.getInstance();
		// The expiry is moved by one day, one month and one year in turn. Each change must give a
		// date and a checksum not seen before.
		final int[] dateField = { Calendar.DAY_OF_YEAR, Calendar.MONTH, Calendar.YEAR };

		final Set<Date> dates = new HashSet<Date>();
		final Set<Long> checkSums = new HashSet<Long>();

		for (int i = 0; i < dateField.length; ++i) {
			final int fld = dateField[i];
			// The calendar is reset to now on each pass, so the offsets do not add up. The three
			// dates are now plus one day, now plus one month and now plus one year.
			cal.setTime(now);
			cal.add(fld, 1);
			final Date dt = cal.getTime();

			assertTrue(!dates.contains(dt));
			dates.add(dt);

			license.setExpiringDate(dt);
			final Long checksum = new Long(license.getCheckSum());
			assertTrue(checksum.longValue() != 0);
			assertTrue(!checkSums.contains(checksum));
			checkSums.add(checksum);
		}

		assertFalse(dates.isEmpty());
		assertFalse(checkSums.isEmpty());
	}

	public void testCheckSumNumberOfLicensesDependency() {
		final LicenseCodeImpl license = new LicenseCodeImpl();
		license.setProductLicense(new ProductLicenseImpl("codeBeamer Enterprise", new UserLicense(UserType.USER, LicenseKind.FLOATING, Math.abs(TestObjectFactory.nextRandomInt()))));
		license.setExpiringDate(new Date());
		final long checksum1 = license.getCheckSum();

		// Only the random user count differs from the first license; the same name, kind and
		// expiry keep the comparison focused on the count.
		license.setProductLicense(new ProductLicenseImpl("codeBeamer Enterprise", new UserLicense(UserType.USER, LicenseKind.FLOATING, Math.abs(TestObjectFactory.nextRandomInt()))));
		final long checksum2 = license.getCheckSum();
		assertTrue(checksum1 != checksum2);
	}

	public void testExpireDateInDays() {
		final Calendar cal = Calendar.getInstance();
		// Truncating to the start of today makes each later step exactly whole days away. Today,
		// tomorrow and the day after must then give 0, 1 and 2.
		cal.setTime(DateUtils.truncate(cal.getTime(), Calendar.DAY_OF_MONTH));

		final LicenseCodeImpl license = new LicenseCodeImpl();
		license.setExpiringDate(cal.getTime());
		license.setProductLicense(new ProductLicenseImpl(null, new UserLicense(UserType.USER, LicenseKind.FLOATING, Math.abs(TestObjectFactory.nextRandomInt()))));
		assertEquals(0, license.getExpireDateInDays());

		cal.add(Calendar.DAY_OF_YEAR, 1);
		license.setExpiringDate(cal.getTime());
		assertEquals(1, license.getExpireDateInDays());

		cal.add(Calendar.DAY_OF_YEAR, 1);
		license.setExpiringDate(cal.getTime());
		assertEquals(2, license.getExpireDateInDays());

		// Sets a fixed date in the past. An expired license must report zero or a negative day
		// count, never a positive one.
		cal.set(2007, 5, 29);
		license.setExpiringDate(cal.getTime());
		int expireDateInDays = license.getExpireDateInDays();
		assertTrue("Days: " + expireDateInDays, expireDateInDays <= 0);
	}

	/**
	 * Ensures that the checksum changes with the license kind.
	 */
	public void testCheckSumFloatingDependency() {
		final LicenseCodeImpl license = new LicenseCodeImpl();
		// Both licenses use the same name and count (10); only FLOATING versus NAMED changes, so
		// any checksum difference comes from the kind.
		license.setProductLicense(new ProductLicenseImpl("codeBeamer Enterprise", new UserLicense(UserType.USER, LicenseKind.FLOATING, 10)));
		license.setExpiringDate(new Date());
		final long checksum1 = license.getCheckSum();

		license.setProductLicense(new ProductLicenseImpl("codeBeamer Enterprise", new UserLicense(UserType.USER, LicenseKind.NAMED, 10)));
		final long checksum2 = license.getCheckSum();
		assertTrue(checksum1 != checksum2);
	}

	/**
	 * Ensures that the checksum changes with the host id.
	 */
	public void testCheckSumHostIdDependency() {
		final LicenseCodeImpl license = new LicenseCodeImpl();
		license.setExpiringDate(new Date());
		license.setProductLicense(new ProductLicenseImpl("codeBeamer Enterprise", new UserLicense(UserType.USER, LicenseKind.FLOATING, Math.abs(TestObjectFactory.nextRandomInt()))));

		license.setHostId(TestObjectFactory.getRandomString());
		final long checksum1 = license.getCheckSum();

		license.setHostId(TestObjectFactory.getRandomString());
		final long checksum2 = license.getCheckSum();
		assertTrue(checksum1 != checksum2);
	}

	/**
	 * Ensures that the checksum changes with the license type.
	 */
	public void testCheckSumTypeDependency() {
		final LicenseCodeImpl license = new LicenseCodeImpl();
		// A count of 0 and the NAMED kind are shared by both licenses, so only the product name
		// differs.
		license.setProductLicense(new ProductLicenseImpl("codeBeamer FREE Edition", new UserLicense(UserType.USER, LicenseKind.NAMED, 0)));
		license.setExpiringDate(new Date());
		final long checksum1 = license.getCheckSum();

		license.setProductLicense(new ProductLicenseImpl("codeBeamer Enterprise", new UserLicense(UserType.USER, LicenseKind.NAMED, 0)));
		final long checksum2 = license.getCheckSum();
		assertTrue(checksum1 != checksum2);
	}

	/**
	 * Ensures if a license is an EVAL license
	 */
	public void testEval() {
		final LicenseCodeImpl license = new LicenseCodeImpl();
		license.setHostId(TestObjectFactory.getRandomString());
		assertFalse(license.isEval());
		// The literal host id "EVAL" is what marks an evaluation license; a random host id must
		// not.
		license.setHostId("EVAL");
		assertTrue(license.isEval());
	}

	public void testWhetherNameUsersAvailable() {
		final int activeCustomers = Acl.getActiveCustomers().size();
		// The activated-user list includes the active customers, so they are subtracted to get
		// plain users. For example, 5 activated users, 2 of them customers, give 3 USER and 2
		// CUSTOMER named licenses.
		final int activatedUsers = Acl.getActivatedUsers().size() - activeCustomers;

		final LicenseCodeImpl license = new LicenseCodeImpl();
		// The license is sized exactly to current usage, so every license type must report 0
		// available seats.
		license.setProductLicense(new ProductLicenseImpl("codeBeamer Enterprise",
				new UserLicense(UserType.USER, LicenseKind.NAMED, activatedUsers),
				new UserLicense(UserType.CUSTOMER, LicenseKind.NAMED, activeCustomers)));

		final Map<String, LicenseUsers> licensedUsers = license.getLicensedUsers();
		assertTrue(licensedUsers != null && !licensedUsers.isEmpty());

		final LicenseUsers enterpriseUsers = licensedUsers.get("codeBeamer Enterprise");
		assertTrue(enterpriseUsers != null);
		assertEquals(2, enterpriseUsers.getUserLicenses().size());

		for (UserLicense userLicense : enterpriseUsers.getUserLicenses()) {
			assertEquals(0, enterpriseUsers.getAvailable(userLicense.getType()));
			// Each user license must carry the count it was created with, both as iterated and as
			// looked up by its type.
			assertEquals(userLicense.getUserType() == UserType.USER ? activatedUsers : activeCustomers, userLicense.getLicenses());
			assertEquals(userLicense.getUserType() == UserType.USER ? activatedUsers : activeCustomers, enterpriseUsers.getUserLicense(userLicense.getType()).getLicenses());
		}

		//is "named-user" licensed
		assertEquals(0, enterpriseUsers.getAvailable(UserLicenseType.USER_WITH_NAMED_LICENSE));
		// Floating types were never licensed here, yet they must also report 0 available.
		assertEquals(0, enterpriseUsers.getAvailable(UserLicenseType.USER_WITH_FLOATING_LICENSE));
		assertEquals(0, enterpriseUsers.getAvailable(UserLicenseType.CUSTOMER_WITH_NAMED_LICENSE));
		assertEquals(0, enterpriseUsers.getAvailable(UserLicenseType.CUSTOMER_WITH_FLOATING_LICENSE));

		// With no seats left, a request for 0 new users succeeds and a request for 1 fails, for
		// both users and customers. The product name passed here is null.
		assertTrue(license.isNewUsersAvailable(0, null, UserLicenseType.USER_WITH_NAMED_LICENSE));
		assertFalse(license.isNewUsersAvailable(1, null, UserLicenseType.USER_WITH_NAMED_LICENSE));

		assertTrue(license.isNewUsersAvailable(0, null, UserLicenseType.CUSTOMER_WITH_NAMED_LICENSE));
		assertFalse(license.isNewUsersAvailable(1, null, UserLicenseType.CUSTOMER_WITH_NAMED_LICENSE));

		//set one more license
		license.setProductLicense(new ProductLicenseImpl("codeBeamer Enterprise",
				new UserLicense(UserType.USER, LicenseKind.NAMED, activatedUsers + 1),
				new UserLicense(UserType.CUSTOMER, LicenseKind.NAMED, activeCustomers + 1)));
		assertTrue(license.isNewUsersAvailable(1, "codeBeamer Enterprise", UserLicenseType.USER_WITH_NAMED_LICENSE));
		assertTrue(license.isNewUsersAvailable(1, "codeBeamer Enterprise", UserLicenseType.CUSTOMER_WITH_NAMED_LICENSE));
		assertFalse(license.isNewUsersAvailable(2, "codeBeamer Enterprise", UserLicenseType.CUSTOMER_WITH_NAMED_LICENSE));
		assertEquals(1, license.getLicensedUsers("codeBeamer Enterprise").getAvailable(UserLicenseType.USER_WITH_NAMED_LICENSE));
	}

	public void testWhetherFloatingUsersAvailable() {
		final LicenseCodeImpl license = new LicenseCodeImpl();
		license.setProductLicense(new ProductLicenseImpl("codeBeamer Enterprise", new UserLicense(UserType.USER, LicenseKind.FLOATING, 1)));

		// With a single floating user license, a request for 2000 users is still accepted, so
		// floating seats do not cap how many users can be added. Customers have no license at all,
		// so they are refused.
		assertTrue(license.isNewUsersAvailable(2000, "codeBeamer Enterprise", UserLicenseType.USER_WITH_FLOATING_LICENSE));
		assertFalse(license.isNewUsersAvailable(2000, "codeBeamer Enterprise", UserLicenseType.CUSTOMER_WITH_FLOATING_LICENSE));
	}

	public void testClassCheckSum() throws Exception {
		// Writes the bytecode of the runtime class of licenseCode to a file, which the finally
		// block must be able to delete whether or not the checks pass.
		final File file = Common.getClassCodeAsFile(licenseCode.getClass());
		try {
			assertTrue(file.length() > 0);

			final StreamDigester digester = new StreamDigester();
			final String checkSum = digester.createCheckSum(file);
			assertTrue(StringUtils.isNotBlank(checkSum));
			// The digest must be free of leading and trailing whitespace.
			assertEquals(checkSum.trim(), checkSum);
			assertTrue(checkSum.length() >= 1);

			// Called twice to show that the result is false and does not change between calls.
			final boolean isManipulated1 = Common.isProxyTransaction();
			assertFalse(isManipulated1);
			final boolean isManipulated2 = Common.isProxyTransaction();
			assertEquals(isManipulated1, isManipulated2);
		} finally {
			assertTrue(file.delete());
		}
	}

	/*
	 * Tests that the product license is kept when a further product license is added.
	 */
	public void testCB4xLicenseGeneration() {
		final LicenseCodeImpl cb4License = new LicenseCodeImpl();
		final Calendar cal = Calendar.getInstance();
		// The expiry is three months ahead and the host id is this machine's, so the license is
		// set up as current and bound to this host.
		cal.add(Calendar.MONTH, 3);
		cb4License.setExpiringDate(cal.getTime());
		cb4License.setHostId(licenseCode.getPhysicalHostId());
		cb4License.setProductLicense(new ProductLicenseImpl("CB-4.x", new UserLicense(UserLicenseType.USER_WITH_FLOATING_LICENSE, 50)));
		// Adding a second product license "--" must leave the CB-4.x license intact: still one
		// user license, with 50 floating seats.
		cb4License.addProductLicense(new ProductLicenseImpl("--"));

		assertNotNull(cb4License.getProductLicense());
		assertNotNull(cb4License.getProductLicense().getUserLicenses());
		assertEquals(1, cb4License.getProductLicense().getUserLicenses().size());
		assertNotNull(cb4License.getProductLicense().getUserLicense(UserLicenseType.USER_WITH_FLOATING_LICENSE));
		assertEquals(50, cb4License.getProductLicense().getUserLicense(UserLicenseType.USER_WITH_FLOATING_LICENSE).getLicenses());
	}

	/**
	 * The only way licenseCode is assigned; tests that read the field need it called first.
	 */
	public void setLicenseCode(final LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}
}
