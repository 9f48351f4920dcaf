/*
 * Checks how ProductLicenseImpl resolves features, limits, modes, options and user licenses for
 * several license type names. Each test builds a license from a type name, with optional options
 * and user licenses. It then asserts on the looked-up values. Property lookups go through the
 * selected options first and the license type last. Numeric limits treat "~" as unlimited and
 * return null for it. The expected values depend on the license type definitions that
 * LicenseType.getDefinition loads for these names.
 */
package com.oblavel.codebeamer.license.test;

import com.oblavel.codebeamer.license.LicenseType;
import com.oblavel.codebeamer.license.LicenseUsers;
import com.oblavel.codebeamer.license.ProductLicense;
import com.oblavel.codebeamer.license.ProductLicenseImpl;
import com.oblavel.codebeamer.license.UserLicense;
import com.oblavel.codebeamer.persistence.dto.base.LicenseKind;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;
import com.oblavel.codebeamer.persistence.dto.base.UserType;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.List;

public class ProductLicenseTests extends AbstractCodeBeamerTests {

	/** test behavior of the Managed Repository license */
	public void testProductLicenseIMS() {
		// With no '+' in the name and no option list, the license's options stay empty and only
		// the type's own properties are consulted.
		ProductLicense productLicense = new ProductLicenseImpl("codeBeamer Managed Repository");
		
		assertFalse("Changing license must be disabled", productLicense.isEnabled("customLicense"));
		assertFalse("Groups must be disabled", productLicense.isEnabled("userGroups"));
		assertTrue ("Roles must be enabled", productLicense.isEnabled("projectRoles"));
		// getNumber returns null when any config holds "~" or when no config holds a parsable
		// number, so non-null means a finite limit was found.
		assertNotNull("Roles must be limited", productLicense.getNumber("maxNumberOfRoles"));

		assertFalse("Wiki must be not enabled", productLicense.isEnabled("wikispace"));
		assertFalse("Documents must be not enabled", productLicense.isEnabled("documents"));
		assertFalse("Reports must be not enabled", productLicense.isEnabled("reports"));
		assertFalse("Chats must be not enabled", productLicense.isEnabled("chats"));
		assertFalse("Builds must be not enabled", productLicense.isEnabled("builds"));
		
		assertTrue("Trackers must be enabled", productLicense.isEnabled("trackers"));
		assertNotNull("Trackers must be limited", productLicense.getNumber("maxNumberOfTrackers"));
		assertFalse("Tracker customization must be disabled", productLicense.isEnabled("customTrackers"));
		assertFalse("Workflow customization must be disabled", productLicense.isEnabled("customWorkflow"));
		
		assertTrue("SCM must be enabled", productLicense.isEnabled("scm"));
		assertFalse("SCM Metrics must be disabled", productLicense.isEnabled("scmMetrics"));
	}
	
	/** test behavior of the Enterprise license and its options */
	public void testProductLicenseCbEnterprise() {
		ProductLicense productLicense = new ProductLicenseImpl("codeBeamer Enterprise");
		
		// A plain type name yields the shared empty options list, not null.
		assertTrue("License should have no additional options", productLicense.getOptions().isEmpty());
				
		// checks various license properties of the product
		assertTrue("Reports must be 'enabled'",    productLicense.isEnabled("reports"));
		assertTrue("Custom DB must be 'enabled'",  productLicense.isEnabled("customDatabase"));
		assertTrue("Forums must be 'enabled'",     productLicense.isEnabled("forums"));
		assertTrue("Chats must be 'enabled'",      productLicense.isEnabled("chats"));
		assertTrue("Builds must be 'enabled'",     productLicense.isEnabled("builds"));
		// getMode turns any value that LicenseType.string2Boolean reads as true into "enabled" and
		// returns other values unchanged; the test requires that the value is not the "buy_me"
		// mode.
		assertFalse("Builds must be not in mode 'buy_me'", "buy_me".equals(productLicense.getMode("builds")));
		// Null here means some config for these keys holds "~", which makes the whole lookup
		// unlimited.
		assertNull("MAX_NO_OF_PERSONAL_WIKI_PAGES_PER_USER must be unlimited",      productLicense.getNumber("maxNumberOfPersonalWikiPagesPerUser"));
		assertNull("MAX_NO_OF_WIKI_PAGES_PER_PROJECTS must be unlimited",           productLicense.getNumber("maxNumberOfWikiPagesPerProject"));
		assertNull("MAX_NO_OF_TRACKER_ITEMS_PER_WEEK must be unlimited",            productLicense.getNumber("maxNumberOfTrackerItemsPerWeek"));
		
		// The constructor keeps an option name only when the type returns an option for it, so an
		// unknown name leaves options empty.
		productLicense = new ProductLicenseImpl("codeBeamer Enterprise", PersistenceUtils.createSingleItemList("noSuchOption"));
		
		assertTrue("License should have no additional options", productLicense.getOptions().isEmpty());
		assertFalse("Expected 'documentApproval' to be disabled in " +
					productLicense, productLicense.isEnabled("documentApproval"));
		
		LicenseType enterpriseEdition = LicenseType.getDefinition("codeBeamer Enterprise");
		// Only runs when the Enterprise definition declares options; otherwise these assertions
		// are skipped.
		if (! enterpriseEdition.getOptions().isEmpty()) {
			List<String> options = new ArrayList<String>(enterpriseEdition.getOptions().keySet());
			options.add("NoSuchOption");
			// Known names are accepted in list order, and the appended unknown name is dropped.
			productLicense = new ProductLicenseImpl("codeBeamer Enterprise", options);
			assertFalse("License should have additional options", productLicense.getOptions().isEmpty());
			assertTrue(productLicense.getOptions().containsAll(enterpriseEdition.getOptions().keySet()));
			assertFalse(productLicense.getOptions().contains("NoSuchOption"));
			
			assertTrue("Expected 'documentApproval' to be enabled in " +
					   productLicense, productLicense.isEnabled("documentApproval"));
	
			String firstOption = productLicense.getOptions().get(0);
			// Splitting on '+' gives "codeBeamer Enterprise ", "XYZOption " and the option name;
			// each part is trimmed, and the unknown one is discarded, leaving exactly one option.
			productLicense = new ProductLicenseImpl("codeBeamer Enterprise +XYZOption +" + firstOption);
			assertFalse("License should have additional options", productLicense.getOptions().isEmpty());
			assertEquals(1, productLicense.getOptions().size());
			assertTrue("License should have '" + firstOption + "' option", productLicense.getOptions().contains(firstOption));
		}
	}
	
	/**
	 * Tests behavior with a nonexistent product property
	 */
	public void testInvalidProductMode() {
		ProductLicense productLicense = new ProductLicenseImpl("codeBeamer Enterprise");
		
		// A key that no config defines gives a null string, and getMode is expected to pass that
		// null through.
		assertNull(productLicense.getMode(TestObjectFactory.getRandomString()));
	}
	
	public void testUserLicense() {
		// Enterprise Edition
		ProductLicense productLicense = new ProductLicenseImpl("codeBeamer Enterprise",
																new UserLicense(UserType.USER, LicenseKind.NAMED, 10));
		
		assertNotNull(productLicense.getUserLicenses());
		assertEquals(1, productLicense.getUserLicenses().size());
		for (UserLicense user : productLicense.getUserLicenses()) {
			assertEquals(UserType.USER, user.getUserType());
			assertEquals(LicenseKind.NAMED, user.getLicenseKind());
			assertEquals(10, user.getLicenses());
		}
		// A key that parses as a UserLicenseType name is answered from the user licenses, not from
		// the configs; the count comes back boxed as an Integer.
		assertEquals(Integer.valueOf(10), productLicense.getNumber(UserLicenseType.USER_WITH_NAMED_LICENSE.name()));
		
		// FREE Edition
		ProductLicense freeEdition = new ProductLicenseImpl("codeBeamer FREE Edition",
												 			new UserLicense(UserType.USER, LicenseKind.FLOATING, 10));
		
		assertNotNull(freeEdition.getUserLicenses());
		assertEquals(1, freeEdition.getUserLicenses().size());
		for (UserLicense user : freeEdition.getUserLicenses()) {
			assertEquals(UserType.USER, user.getUserType());
			assertEquals(LicenseKind.NAMED, user.getLicenseKind());
			assertEquals(6, user.getLicenses());
		}
		
		productLicense = new ProductLicenseImpl("codeBeamer Enterprise",
				 								new UserLicense(UserType.USER,     LicenseKind.NAMED,    10),
												new UserLicense(UserType.USER,     LicenseKind.FLOATING,  5),
												new UserLicense(UserType.CUSTOMER, LicenseKind.FLOATING,  5));
		
		assertNotNull(productLicense.getUserLicenses());
		// Each license maps to a different UserLicenseType key, so none is dropped; for a repeated
		// key only the first would be kept.
		assertEquals(3, productLicense.getUserLicenses().size());
		
		UserLicense namedUsers = productLicense.getUserLicense(UserLicenseType.USER_WITH_NAMED_LICENSE);
		assertNotNull(namedUsers);
		assertEquals(UserType.USER, namedUsers.getUserType());
		assertEquals(LicenseKind.NAMED, namedUsers.getLicenseKind());
		assertEquals(10, namedUsers.getLicenses());
		
		UserLicense floatingUsers = productLicense.getUserLicense(UserLicenseType.USER_WITH_FLOATING_LICENSE);
		assertNotNull(floatingUsers);
		assertEquals(UserType.USER, floatingUsers.getUserType());
		assertEquals(LicenseKind.FLOATING, floatingUsers.getLicenseKind());
		assertEquals(5, floatingUsers.getLicenses());
		
		// No named customer license was given, so the key is absent, yet getUserLicense still
		// returns a new zero-count license for it without storing it.
		assertFalse(productLicense.getUserLicenseTypes().contains(UserLicenseType.CUSTOMER_WITH_NAMED_LICENSE));
		UserLicense namedCustomers = productLicense.getUserLicense(UserLicenseType.CUSTOMER_WITH_NAMED_LICENSE);
		assertNotNull(namedCustomers);
		assertEquals(UserType.CUSTOMER, namedCustomers.getUserType());
		assertEquals(LicenseKind.NAMED, namedCustomers.getLicenseKind());
		assertEquals(0, namedCustomers.getLicenses());
		
		UserLicense floatingCustomers = productLicense.getUserLicense(UserLicenseType.CUSTOMER_WITH_FLOATING_LICENSE);
		assertNotNull(floatingCustomers);
		assertEquals(UserType.CUSTOMER, floatingCustomers.getUserType());
		assertEquals(LicenseKind.FLOATING, floatingCustomers.getLicenseKind());
		// The customer floating entry is expected to keep its type, kind and count, so the
		// Enterprise type is not expected to override them.
		assertEquals(5, floatingCustomers.getLicenses());
	}

	/*
	 * Enterprise Edition:
	 */
	public void testLicensedUsers() {
		ProductLicense productLicense = new ProductLicenseImpl("codeBeamer Enterprise",
				 								new UserLicense(UserType.USER,     LicenseKind.NAMED,    10),
												new UserLicense(UserType.USER,     LicenseKind.FLOATING,  5),
												new UserLicense(UserType.CUSTOMER, LicenseKind.FLOATING,  5));
		// Wraps the product license to count used and available seats per user license type.
		LicenseUsers users = new LicenseUsers(productLicense);
		assertNotNull(users.getUserLicenses());
		
		int inUse = users.getUsedLicenses(UserLicenseType.USER_WITH_FLOATING_LICENSE);
		assertEquals(0, inUse);
		
		// With no floating users in use, the available count is expected to equal the licensed
		// count of 5; the named count is likewise expected to be 10.
		int avail = users.getAvailable(UserLicenseType.USER_WITH_FLOATING_LICENSE);
		assertEquals(5, avail);
		avail = users.getAvailable(UserLicenseType.USER_WITH_NAMED_LICENSE);
		assertEquals(10, avail);
	}
}
