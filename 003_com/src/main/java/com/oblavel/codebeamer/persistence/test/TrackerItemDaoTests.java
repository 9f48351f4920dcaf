/*
 * Exercises the tracker item DAO against the test database. Most tests build items with
 * TestObjectFactory, save them through trackerItemDao and then check what its finders, SQL sort
 * expressions, statistics and migration methods return. prepareDummy puts an item into the shared
 * bug tracker with the project admin as submitter, and onTearDown calls clearTracker on that
 * tracker after every test. Tests that need special layouts, permissions or association types
 * build their own trackers and groups and add them to the inherited garbage list. A few tests go
 * below the DAO through dataAccessSupport connections, either to evaluate sort expressions
 * directly or to move an item to another tracker by rewriting its type_id. Expected counts and
 * orders depend on the data each test creates step by step, so the steps inside a test must keep
 * their order.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.ObjectFilterDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEventDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserTrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserTrackerItemsGroupedByProjectDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.rdbms.AbstractDatabaseProvider;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;

/**
 * Test case built on the project and tracker fixtures of AbstractProjectTrackerPersistenceTests.
 * It takes from there the DAOs, the dataAccessSupport connection source, the garbage list and the
 * getters for users, roles and the bug tracker.
 */
public class TrackerItemDaoTests extends AbstractProjectTrackerPersistenceTests {

    /**
     * Used only by testIndexingHeapUsage, to report the measured heap growth and the elapsed time.
     */
    private static final Logger log = Logger.getLogger(TrackerItemDaoTests.class);

	/**
	 * Clears the bug tracker that prepareDummy fills before the inherited teardown runs. Each test
	 * therefore starts from the same bug tracker, however many items the previous test created in
	 * it.
	 */
	@Override
	protected void onTearDown() throws Exception {
		clearTracker(getBugTracker());

		super.onTearDown();
	}
	
	/**
	 * Checks that every element of a choice list loaded back from the database is present and
	 * carries a positive ID. A null list passes, since an item may have no value for the field.
	 */
	private void assertTrackerChoiceOptions(List<? extends IdentifiableDto> list) {
		if (list != null) {
			for (IdentifiableDto choice : list) {
				assertNotNull("Choice value should not be null", choice);
				assertNotNull("Choice value ID should not be null", choice.getId());
				assertTrue("Choice value ID should be > 0", choice.getId().intValue() > 0);
			}
		}
	}
	
	/**
	 * Checks the SQL sort expressions that TrackerItemRestrictions produces for status, priority,
	 * assignee, category and the custom field functions. It then uses them to order, page and
	 * filter five items in a fresh tracker, both through Criteria and through the sort settings of
	 * PaginatedDtoList.
	 */
	public void testSortFunctions() throws Exception {
		UserDto user = getProjectAdmin();
		UserDto customer = getCustomer();
		
		// The new tracker takes its project, type and template ID from the bug tracker. The choice
		// options read next are expected to include status, priority and category options with the
		// names the bug tracker uses.
		TrackerDto tracker = new TrackerDto();
		tracker.setProject(getBugTracker().getProject());
		tracker.setCreatedAt(new Date());
		tracker.setCreatedBy(user);
		tracker.setTemplateId(getBugTracker().getId());
		tracker.setName("Tests");
		tracker.setKeyName("TST");
		tracker.setDescription("Test tracker");
		tracker.setType(getBugTracker().getType());

		trackerDao.create(tracker);
		garbage.add(tracker);
		setupTrackerAcl(tracker);
		
		// Maps each field label ID to that field's options. The test reads options by lower-case
		// name such as "new" or "lowest" and asserts each one non-null, so a missing name fails at
		// once instead of surfacing later as an unrelated sort failure.
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> trackerLabelChoices = trackerLayoutDao.getTrackerChoiceOptions(tracker);
		assertNotNull("Did not find tracker choice values", trackerLabelChoices);
		
		Map<Object, TrackerChoiceOptionDto> statusChoices = trackerLabelChoices.get(7);
		assertNotNull("Did not find status choice values", statusChoices);
		
		Map<Object, TrackerChoiceOptionDto> priorityChoices = trackerLabelChoices.get(2);
		assertNotNull("Did not find priority choice values", priorityChoices);
		
		Map<Object, TrackerChoiceOptionDto> categoryChoices = trackerLabelChoices.get(13);
		assertNotNull("Did not find category choice values", categoryChoices);
		
		// item1 gets the first status and priority option, a customer assignee and the custom
		// values "X" and "12.5". It is therefore expected first in the status and priority orders
		// and last in the ascending text order tested later.
		TrackerItemDto item1 = TestObjectFactory.createTrackerItem();
        prepareDummy(item1);
        item1.setTracker(tracker);
        item1.setStatus(statusChoices.get("new"));
		assertNotNull("Status 'New' not found", item1.getStatus());
        item1.setNamedPriority(priorityChoices.get("lowest"));
		assertNotNull("Priority 'Lowest' not found", item1.getNamedPriority());
		item1.setAssignedTo(PersistenceUtils.createSingleItemList(customer));
		item1.setCategories(PersistenceUtils.createSingleItemList(categoryChoices.get("server")));
		item1.setCustomField(0, "X");
		item1.setCustomField(1, "12.5");
		
		trackerItemDao.create(item1);
		
		// Each sort expression is first checked in isolation by selecting it for item1 alone.
		// Every statement and result set is closed in its own finally block, and the connection in
		// the outer one.
		Connection con = dataAccessSupport.getConnection();
		try {
			PreparedStatement stmt = con.prepareStatement("SELECT " + TrackerItemRestrictions.getSqlOrderByName(7) + " FROM task TASK WHERE TASK.id = ?");
	        try {
	        	stmt.setInt(1, item1.getId());
	        	ResultSet result = stmt.executeQuery();
	        	try {
	        		TrackerChoiceOptionDto status = (TrackerChoiceOptionDto) item1.getStatus();
	        		// Rebuilds the expected status sort key: the option offset zero-padded to four
	        		// digits, or 9999 when there is none, followed by the option name cut to 20
	        		// characters and upper-cased. For example, offset 3 and name "New" give
	        		// "0003NEW". Only that many leading characters of the SQL value are compared,
	        		// so the value may carry more after the key.
	        		String expected = new Formatter(new StringBuilder(28), Locale.US).format("%1$04d%2$s", status.getOffset() != null ? status.getOffset() : new Integer(9999), (status.getName().length() > 20 ? status.getName().substring(0, 20) : status.getName()).toUpperCase()).toString(); 
	        		assertTrue(result.next());
	        		String value = result.getString(1);
	        		assertEquals(expected, StringUtils.substring(value, 0, expected.length()));
	        	} finally {
	        		result.close();
	        	}
	        } finally {
	        	stmt.close();
	        }
	        
			stmt = con.prepareStatement("SELECT " + TrackerItemRestrictions.getSqlOrderByName(2) + " FROM task TASK WHERE TASK.id = ?");
	        try {
	        	stmt.setInt(1, item1.getId());
	        	ResultSet result = stmt.executeQuery();
	        	try {
	        		TrackerChoiceOptionDto prio = (TrackerChoiceOptionDto) item1.getNamedPriority();
	        		// Builds the priority key the same way. A missing offset becomes 9999, which
	        		// puts such options after every option whose offset has four digits or fewer.
	        		String expected = new Formatter(new StringBuilder(28), Locale.US).format("%1$04d%2$s", prio.getOffset() != null ? prio.getOffset() : new Integer(9999), (prio.getName().length() > 20 ? prio.getName().substring(0, 20) : prio.getName()).toUpperCase()).toString(); 
	           		assertTrue(result.next());
	        		String value = result.getString(1);
	        		assertEquals(expected, StringUtils.substring(value, 0, expected.length()));
	        	} finally {
	        		result.close();
	        	}
	        } finally {
	        	stmt.close();
	        }
	        
			stmt = con.prepareStatement("SELECT " + TrackerItemRestrictions.getSqlOrderByName(5) + " FROM task TASK WHERE TASK.id = ?");
	        try {
	        	stmt.setInt(1, item1.getId());
	        	ResultSet result = stmt.executeQuery();
	        	try {
	        		// The assignee expression yields just the upper-cased user name, so the whole
	        		// value is compared rather than a prefix.
	        		String expected = customer.getName().toUpperCase();
	           		assertTrue(result.next());
	        		String value = result.getString(1);
	        		assertEquals(expected, value);
	        	} finally {
	        		result.close();
	        	}
	        } finally {
	        	stmt.close();
	        }
	        
			stmt = con.prepareStatement("SELECT " + TrackerItemRestrictions.getSqlOrderByName(13) + " FROM task TASK WHERE TASK.id = ?");
	        try {
	        	stmt.setInt(1, item1.getId());
	        	ResultSet result = stmt.executeQuery();
	        	try {
	        		TrackerChoiceOptionDto cat = (TrackerChoiceOptionDto) item1.getCategories().get(0);
	        		// Category values are checked with startsWith, because the expression for a
	        		// multi-valued field may append more after the first option's key.
	        		String expected = new Formatter(new StringBuilder(28), Locale.US).format("%1$04d%2$s", cat.getOffset() != null ? cat.getOffset() : new Integer(9999), (cat.getName().length() > 20 ? cat.getName().substring(0, 20) : cat.getName()).toUpperCase()).toString(); 
	           		assertTrue(result.next());
	        		String value = result.getString(1);
	        		assertTrue(value.startsWith(expected));
	        	} finally {
	        		result.close();
	        	}
	        } finally {
	        	stmt.close();
	        }
	        
			// Custom field 0, set on the DTO as "X", is expected back unchanged under ID 10000.
			stmt = con.prepareStatement("SELECT task_custom_field_value(TASK.id, 10000) FROM task TASK WHERE TASK.id = ?");
	        try {
	        	stmt.setInt(1, item1.getId());
	        	ResultSet result = stmt.executeQuery();
	        	try {
	        		String expected = item1.getCustomField(0);
	           		assertTrue(result.next());
	        		String value = result.getString(1);
	        		assertEquals(expected, value);
	        	} finally {
	        		result.close();
	        	}
	        } finally {
	        	stmt.close();
	        }
	        
			// Custom field 1 was set as the text "12.5" and is read back as a number under ID
			// 10001. Exact double equality is sound here because 12.5 is exactly representable in
			// binary.
			stmt = con.prepareStatement("SELECT task_numeric_field_value(TASK.id, 10001) FROM task TASK WHERE TASK.id = ?");
	        try {
	        	stmt.setInt(1, item1.getId());
	        	ResultSet result = stmt.executeQuery();
	        	try {
	        		double expected = 12.5;
	           		assertTrue(result.next());
	        		double value = result.getDouble(1);
	        		assertTrue(expected == value);
	        	} finally {
	        		result.close();
	        	}
	        } finally {
	        	stmt.close();
	        }
	        
			// Nothing was stored for ID 10002, so the function must return SQL NULL rather than an
			// empty string.
			stmt = con.prepareStatement("SELECT task_custom_field_value(TASK.id, 10002) FROM task TASK WHERE TASK.id = ?");
	        try {
	        	stmt.setInt(1, item1.getId());
	        	ResultSet result = stmt.executeQuery();
	        	try {
	           		assertTrue(result.next());
	        		Object value = result.getObject(1);
	        		assertNull(value);
	        	} finally {
	        		result.close();
	        	}
	        } finally {
	        	stmt.close();
	        }
		} finally {
			con.close();
		}
		
		// Items 2 to 5 step through the remaining status and priority options, so the assertions
		// below expect both orders to run from item1 to item5. Items 4 and 5 go to the admin. The
		// text values "W", "U", "R", "N" and the numbers 21, 100.5, 10000 and 2000 give text and
		// numeric orders that differ from the creation order.
		TrackerItemDto item2 = TestObjectFactory.createTrackerItem();
        prepareDummy(item2);
        item2.setTracker(tracker);
		item2.setStatus(statusChoices.get("unconfirmed"));
		assertNotNull("Status 'Unconfirmed' not found", item2.getStatus());
        item2.setNamedPriority(priorityChoices.get("low"));
		assertNotNull("Priority 'Low' not found", item2.getNamedPriority());
		item2.setAssignedTo(PersistenceUtils.createSingleItemList(customer));
		item2.setCategories(PersistenceUtils.createSingleItemList(categoryChoices.get("client")));
		item2.setCustomField(0, "W");
		item2.setCustomField(1, "21");
		
		trackerItemDao.create(item2);
		
		TrackerItemDto item3 = TestObjectFactory.createTrackerItem();
        prepareDummy(item3);
        item3.setTracker(tracker);
		item3.setStatus(statusChoices.get("verified"));
		assertNotNull("Status 'Verified' not found", item3.getStatus());
        item3.setNamedPriority(priorityChoices.get("normal"));
		assertNotNull("Priority 'Normal' not found", item3.getNamedPriority());
		item3.setAssignedTo(PersistenceUtils.createSingleItemList(customer));
		item3.setCategories(PersistenceUtils.createSingleItemList(categoryChoices.get("database")));
		item3.setCustomField(0, "U");
		item3.setCustomField(1, "100.5");
		
		trackerItemDao.create(item3);
		
		TrackerItemDto item4 = TestObjectFactory.createTrackerItem();
        prepareDummy(item4);
        item4.setTracker(tracker);
		item4.setStatus(statusChoices.get("resolved"));
		assertNotNull("Status 'Resolved' not found", item4.getStatus());
        item4.setNamedPriority(priorityChoices.get("high"));
		assertNotNull("Priority 'High' not found", item4.getNamedPriority());
		item4.setAssignedTo(PersistenceUtils.createSingleItemList(user));
		item4.setCategories(PersistenceUtils.createSingleItemList(categoryChoices.get("user interface")));
		item4.setCustomField(0, "R");
		item4.setCustomField(1, "10000");
		
		trackerItemDao.create(item4);
		
		TrackerItemDto item5 = TestObjectFactory.createTrackerItem();
        prepareDummy(item5);
        item5.setTracker(tracker);
		item5.setStatus(statusChoices.get("closed"));
		assertNotNull("Status 'Closed' not found", item5.getStatus());
        item5.setNamedPriority(priorityChoices.get("highest"));
		assertNotNull("Priority 'Highest' not found", item5.getNamedPriority());
		item5.setAssignedTo(PersistenceUtils.createSingleItemList(user));
		item5.setCategories(PersistenceUtils.createSingleItemList(categoryChoices.get("documentation")));
		item5.setCustomField(0, "N");
		item5.setCustomField(1, "2000");
		
		trackerItemDao.create(item5);
		
		// Restricting to the new tracker and to IDs from item1's upward limits the result to this
		// test's five items, since later items get higher IDs.
		Criteria criteria = new Criteria();
		criteria.add(Restrictions.eq(TrackerItemRestrictions.getSqlColumnName(1), item1.getTracker().getId()));
		criteria.add(Restrictions.ge(TrackerItemRestrictions.getSqlColumnName(0), item1.getId()));
		criteria.addOrder(Order.asc(TrackerItemRestrictions.getSqlOrderByName(7)));
		
		// The ascending status key must return the items in creation order. That holds only if the
		// options new, unconfirmed, verified, resolved and closed sort that way by offset and
		// name.
		List<TrackerItemDto> found = trackerItemDao.findByCriteria(user, criteria);
		assertEquals(5, found.size());
		assertEquals(item1, found.get(0));
		assertEquals(item2, found.get(1));
		assertEquals(item3, found.get(2));
		assertEquals(item4, found.get(3));
		assertEquals(item5, found.get(4));
		
		criteria = new Criteria();
		criteria.add(Restrictions.eq(TrackerItemRestrictions.getSqlColumnName(1), item1.getTracker().getId()));
		criteria.add(Restrictions.ge(TrackerItemRestrictions.getSqlColumnName(0), item1.getId()));
		criteria.addOrder(Order.asc(TrackerItemRestrictions.getSqlOrderByName(2)));

		found = trackerItemDao.findByCriteria(user, criteria);
		assertEquals(5, found.size());
		assertEquals(item1, found.get(0));
		assertEquals(item2, found.get(1));
		assertEquals(item3, found.get(2));
		assertEquals(item4, found.get(3));
		assertEquals(item5, found.get(4));
		
		criteria = new Criteria();
		criteria.add(Restrictions.eq(TrackerItemRestrictions.getSqlColumnName(1), item1.getTracker().getId()));
		criteria.add(Restrictions.ge(TrackerItemRestrictions.getSqlColumnName(0), item1.getId()));
		// Sorts by assignee name, with the item ID as tiebreaker. Items 1 to 3 belong to the
		// customer and items 4 and 5 to the admin. Whichever name sorts first decides which block
		// of IDs comes first, and the branch below checks this with NamedDto.compareNames.
		criteria.addOrder(Order.asc(TrackerItemRestrictions.getSqlOrderByName(5)));
		criteria.addOrder(Order.asc(TrackerItemRestrictions.getSqlOrderByName(0)));

		found = trackerItemDao.findByCriteria(user, criteria);
		assertEquals(5, found.size());
		if (NamedDto.compareNames(user, customer) > 0) {
			assertEquals(item1, found.get(0));
			assertEquals(item2, found.get(1));
			assertEquals(item3, found.get(2));
			assertEquals(item4, found.get(3));
			assertEquals(item5, found.get(4));
		} else {
			assertEquals(item4, found.get(0));
			assertEquals(item5, found.get(1));
			assertEquals(item1, found.get(2));
			assertEquals(item2, found.get(3));
			assertEquals(item3, found.get(4));
		}
		
		criteria = new Criteria();
		criteria.add(Restrictions.ge(TrackerItemRestrictions.getSqlColumnName(0), item1.getId()));
		// Ascending custom text "N", "R", "U", "W", "X" gives item5, item4, item3, item2, item1.
		// With three items per page, page index 0 holds the first three and index 1 the last two.
		// getPageNumber reports the page one-based, so it returns 1 and 2.
		criteria.addOrder(Order.asc("task_custom_field_value(TASK.id, 10000)"));
		// Test pagination
		PaginatedDtoList<TrackerItemDto> page1 = trackerItemDao.findByCriteria(user,
						PersistenceUtils.createSingleItemList(item1.getTracker().getId()), criteria, 0, 3);
		
		found = page1.getList();
		assertEquals(5, page1.getFullListSize());
		assertEquals(1, page1.getPageNumber());
		assertEquals(3, page1.getObjectsPerPage());
		assertEquals(3, found.size());
		assertEquals(item5, found.get(0));
		assertEquals(item4, found.get(1));
		assertEquals(item3, found.get(2));
		
		// Test pagination and retrieve second page
		PaginatedDtoList<TrackerItemDto> page2 = trackerItemDao.findByCriteria(user,
						PersistenceUtils.createSingleItemList(item1.getTracker().getId()), criteria, 1, 3);
		
		found = page2.getList();
		assertEquals(5, page2.getFullListSize());
		assertEquals(2, page2.getPageNumber());
		assertEquals(3, page1.getObjectsPerPage());
		assertEquals(2, found.size());
		assertEquals(item2, found.get(0));
		assertEquals(item1, found.get(1));
		
		criteria = new Criteria();
		// There is no criteria restriction this time; the tracker list alone narrows the search.
		// The customer is expected to see only three items, exactly those assigned to them, in the
		// numeric order 12.5, 21, 100.5.
		criteria.addOrder(Order.asc("task_numeric_field_value(TASK.id, 10001)"));

		// Check authorization and security
		page1 = trackerItemDao.findByCriteria(customer,
				PersistenceUtils.createSingleItemList(item1.getTracker().getId()), criteria, 0, 5);
		
		found = page1.getList();
		assertEquals(3, page1.getFullListSize());
		assertEquals(1, page1.getPageNumber());
		assertEquals(5, page1.getObjectsPerPage());
		assertEquals(3, found.size());
		assertEquals(item1, found.get(0));
		assertEquals(item2, found.get(1));
		assertEquals(item3, found.get(2));
		
		criteria = new Criteria();
		// Descending numeric order 10000, 2000, 100.5, 21, 12.5 gives item4, item5, item3, item2,
		// item1. A text sort would put "21" and "2000" first, so this order proves that the
		// function compares numbers.
		criteria.addOrder(Order.desc("task_numeric_field_value(TASK.id, 10001)"));
		
		// Test pagination
		page1 = trackerItemDao.findByCriteria(user,
						PersistenceUtils.createSingleItemList(item1.getTracker().getId()), criteria, 0, 3);
		
		found = page1.getList();
		assertEquals(5, page1.getFullListSize());
		assertEquals(1, page1.getPageNumber());
		assertEquals(3, page1.getObjectsPerPage());
		assertEquals(3, found.size());
		assertEquals(item4, found.get(0));
		assertEquals(item5, found.get(1));
		assertEquals(item3, found.get(2));
		
		// Test pagination and retrieve second page
		page2 = trackerItemDao.findByCriteria(user,
						PersistenceUtils.createSingleItemList(item1.getTracker().getId()), criteria, 1, 3);
		
		found = page2.getList();
		assertEquals(5, page2.getFullListSize());
		assertEquals(2, page2.getPageNumber());
		assertEquals(3, page2.getObjectsPerPage());
		assertEquals(2, found.size());
		assertEquals(item2, found.get(0));
		assertEquals(item1, found.get(1));
		
		// Test ID Sorting
		page1 = new PaginatedDtoList<TrackerItemDto>(1, 2, null, 0);
		// A fresh list on page 1 with 2 per page, as the getters confirm, sorted descending by the
		// property that label 0 translates to. IDs grow with creation, so the customer's three
		// items come back as item3 and item2, then item1 on the second page.
		page1.setSortCriterion(trackerItemPropertyLabelIdTranslator.getProperty(0));
		page1.setSortDirection(SortOrderEnum.DESCENDING);
		page1 = trackerItemDao.findByUser(customer, PersistenceUtils.createSingleItemList(item1.getTracker().getId()), 0, true, false, false, false, customer, 
					PersistenceUtils.createSingleItemList(item1.getTracker().getId()), page1);
		
		found = page1.getList();
		assertEquals(3, page1.getFullListSize());
		assertEquals(1, page1.getPageNumber());
		assertEquals(2, page1.getObjectsPerPage());
		assertEquals(2, found.size());
		assertEquals(item3, found.get(0));
		assertEquals(item2, found.get(1));
		
		// Test pagination
		page2 = new PaginatedDtoList<TrackerItemDto>(2, 2, null, 0);
		page2.setSortCriterion(page1.getSortCriterion());
		page2.setSortDirection(page1.getSortDirection());
		page2 = trackerItemDao.findByUser(customer, PersistenceUtils.createSingleItemList(item1.getTracker().getId()), 0, true, false, false, false, customer, 
						PersistenceUtils.createSingleItemList(item1.getTracker().getId()), page2);
		
		found = page2.getList();
		assertEquals(3, page2.getFullListSize());
		assertEquals(2, page2.getPageNumber());
		assertEquals(2, page2.getObjectsPerPage());
		assertEquals(1, found.size());
		assertEquals(item1, found.get(0));
		
		// Test Priority Sorting
		page1 = new PaginatedDtoList<TrackerItemDto>(1, 2, null, 0);
		// Sorts by named priority through the list's sort criterion. With these flags four of the
		// five items match, and item5 is not among them. The third page lies past those four, so
		// it comes back empty while still reporting page number 3.
		page1.setSortCriterion("sortNamedPriority");
		page1.setSortDirection(SortOrderEnum.ASCENDING);
		page1 = trackerItemDao.findByUser(user, PersistenceUtils.createSingleItemList(item1.getTracker().getId()), 0, true, true, true, false, null, null, page1);
		
		found = page1.getList();
		assertEquals(4, page1.getFullListSize());
		assertEquals(1, page1.getPageNumber());
		assertEquals(2, page1.getObjectsPerPage());
		assertEquals(2, found.size());
		assertEquals(item1, found.get(0));
		assertEquals(item2, found.get(1));
		
		// Test pagination
		page2 = new PaginatedDtoList<TrackerItemDto>(2, 2, null, 0);
		page2.setSortCriterion(page1.getSortCriterion());
		page2.setSortDirection(page1.getSortDirection());
		page2 = trackerItemDao.findByUser(user, PersistenceUtils.createSingleItemList(item1.getTracker().getId()), 0, true, true, true, false, null, null, page2);
		
		found = page2.getList();
		assertEquals(4, page2.getFullListSize());
		assertEquals(2, page2.getPageNumber());
		assertEquals(2, page2.getObjectsPerPage());
		assertEquals(2, found.size());
		assertEquals(item3, found.get(0));
		assertEquals(item4, found.get(1));
		
		// Test pagination
		PaginatedDtoList page3 = new PaginatedDtoList(3, 2, null, 0);
		page3.setSortCriterion(page1.getSortCriterion());
		page3.setSortDirection(page1.getSortDirection());
		page3 = trackerItemDao.findByUser(user, PersistenceUtils.createSingleItemList(item1.getTracker().getId()), 0, true, true, true, false, null, null, page3);
		
		found = page3.getList();
		assertEquals(4, page3.getFullListSize());
		assertEquals(3, page3.getPageNumber());
		assertEquals(2, page2.getObjectsPerPage());
		assertEquals(0, found.size());
		
		// Only checks that a descending sort on the property for label 6 runs and returns a list;
		// the order is not asserted.
		PaginatedDtoList pageSubmitter = new PaginatedDtoList<TrackerItemDto>(1, 2, null, 0);
		pageSubmitter.setSortCriterion(trackerItemPropertyLabelIdTranslator.getProperty(6));	
		pageSubmitter.setSortDirection(SortOrderEnum.DESCENDING);
		
		PaginatedDtoList<TrackerItemDto> page5 = trackerItemDao.findByUser(user, PersistenceUtils.createSingleItemList(item1.getTracker().getId()), 0, 
				true, true, true, false, null, null, pageSubmitter);
		
		assertNotNull(page5);
	}

	/**
	 * Round-trips one item through create, findById, update, updateAsModified and remove. It
	 * checks that the name, categories and operating systems survive each step, and that lookups
	 * with a null or unused ID return null.
	 */
	public void testCrud() {
        TrackerItemDto item = TestObjectFactory.createTrackerItem();
        
		prepareDummy(item);
        
       	// Choice options are fetched before create, keyed by label ID. They are used later to pick
       	// the new category and operating systems for the update.
       	Map<Integer, Map<Object, TrackerChoiceOptionDto>> trackerLabelChoices = trackerLayoutDao.getTrackerChoiceOptions(item.getTracker());
		assertNotNull("Did not find tracker choice values", trackerLabelChoices);
		
        trackerItemDao.create(item);
        
        TrackerItemDto item2 = trackerItemDao.findById(item.getId());
        
		assertTrue(item.getId().intValue() > 0);
		assertEquals(item.getName(), item2.getName());
		assertEquals(item.getCategories(), item2.getCategories());
		assertEquals(item.getOses(), item2.getOses());
		assertTrue(StringUtils.isNotBlank(item2.getTracker().getProject().getName()));
		// Validate choice options
		assertTrackerChoiceOptions(item2.getCategories());
		assertTrackerChoiceOptions(item2.getOses());
		
        // Invalid ID should return no object
		assertNull(trackerItemDao.findById((Integer)null));
		// Integer.MAX_VALUE serves as an ID that no test item can have.
		assertNull(trackerItemDao.findById(new Integer(Integer.MAX_VALUE)));

		// Getting object using DAO
		TrackerItemDto foundItem = trackerItemDao.findById(item.getId());
		assertEquals(item2, foundItem);

        // Invalid ID should return no object
		assertNull(trackerItemDao.findById((Integer)null));
		assertNull(trackerItemDao.findById(new Integer(Integer.MAX_VALUE)));

        // The update replaces the single category with "database" and sets two operating systems.
        // The check after reloading therefore covers both replacing and growing a multi-valued
        // field.
        item2.setName("This is an updated Name: you product rox!");
		Map<Object, TrackerChoiceOptionDto> categories = trackerLabelChoices.get(TrackerItemFieldHandler.CATEGORY_LABEL_ID);
		assertNotNull("Did not find tracker category choice values", categories);
		TrackerChoiceOptionDto databaseCategory = categories.get("database");
		assertNotNull("Did not find tracker category 'Database'", databaseCategory);
        item2.setCategories(PersistenceUtils.createSingleItemList(databaseCategory));
		Map<Object, TrackerChoiceOptionDto> operatingSystems = trackerLabelChoices.get(TrackerItemFieldHandler.OP_SYS_LABEL_ID);
		assertNotNull("Did not find tracker opsys choice values", operatingSystems);
        TrackerChoiceOptionDto windowsNT = operatingSystems.get("windows nt");
		assertNotNull("Did not find tracker opsys 'Windows NT'", windowsNT);
        TrackerChoiceOptionDto windowsXP = operatingSystems.get("windows xp");
		assertNotNull("Did not find tracker opsys 'Windows XP'", windowsXP);
		List opsysList = new ArrayList<NamedDto>(2);
		opsysList.add(windowsNT);
		opsysList.add(windowsXP);
        item2.setOses(opsysList);
        
        trackerItemDao.update(item2);
        
        TrackerItemDto item3 = trackerItemDao.findById(item2.getId());
		assertEquals(item2.getName(), item3.getName());
		assertEquals(item2.getCategories(), item3.getCategories());
		assertEquals(item2.getOses(), item3.getOses());

		// updateAsModified is expected to store the given modification time unchanged.
		// Milliseconds are zeroed, so the Date read back has no sub-second part that could differ
		// in the exact comparison.
		Calendar yesterday = Calendar.getInstance();
		yesterday.set(Calendar.DAY_OF_YEAR, -1);
		yesterday.set(Calendar.MILLISECOND, 0);
		item2.setModifiedAt(yesterday.getTime());
        trackerItemDao.updateAsModified(item2);
		 
        TrackerItemDto item4 = trackerItemDao.findById(item2.getId());
		assertEquals(yesterday.getTime(), item4.getModifiedAt());

        // After remove, findById on that ID returns null, just as it does for an ID that never
        // existed.
        trackerItemDao.remove(item3.getId());
        
        assertNull(trackerItemDao.findById(item3.getId()));
    }
	
	/**
	 * Builds a three-level chain of parent, child and grandchild in the bug tracker and checks the
	 * findByTrackers count after each create. It then walks the chain downward through getChildren
	 * and findSubItems.
	 */
	public void testSubItems() {
        TrackerItemDto parent = TestObjectFactory.createTrackerItem();
        
	   	prepareDummy(parent);
     	
	   	// The count taken before anything is created is the baseline. The later checks therefore
	   	// expect growth by one per item rather than absolute numbers, so leftover items in the
	   	// tracker do not matter.
	   	List<TrackerItemDto> originaltrackerItems = trackerItemDao.findByTrackers(null, PersistenceUtils.createSingleItemList(parent.getTracker()), true);
	   	
	   	trackerItemDao.create(parent);

		List<TrackerItemDto> trackerItems = trackerItemDao.findByTrackers(null, PersistenceUtils.createSingleItemList(parent.getTracker()), true);
		assertEquals(originaltrackerItems.size() + 1, trackerItems.size());     	

        TrackerItemDto child1 = TestObjectFactory.createTrackerItem();

        prepareDummy(child1);
        
        child1.setName("First child of " + parent.getName());
        child1.setParent(parent);

        trackerItemDao.create(child1);
			
		trackerItems = trackerItemDao.findByTrackers(null, PersistenceUtils.createSingleItemList(parent.getTracker()), true);
		assertEquals(originaltrackerItems.size() + 2, trackerItems.size());
		
        TrackerItemDto grandchild1 = TestObjectFactory.createTrackerItem();

        prepareDummy(grandchild1);
        
        grandchild1.setParent(child1);

        trackerItemDao.create(grandchild1);
			
		trackerItems = trackerItemDao.findByTrackers(null, PersistenceUtils.createSingleItemList(parent.getTracker()), true);
		assertEquals(originaltrackerItems.size() + 3, trackerItems.size());     	

        // getting step by step from top to bottom
        TrackerItemDto parent1 = trackerItemDao.findById(parent.getId());
        assertEquals(parent1, parent);
        assertNull("Parent should have no parent", parent1.getParent());
        // The loaded parent's children must include child1, and that child's parent must equal the
        // parent, so the relation is filled in both directions.
        assertTrue("Parent should have one child", parent1.getChildren() != null && parent1.getChildren().contains(child1));
        assertTrue("Child should have right parent", ((TrackerItemDto)parent1.getChildren().get(0)).getParent().equals(parent));
        List<TrackerItemDto> children = trackerItemDao.findSubItems(null, parent);
        assertTrue("Parent should have one child", children != null && children.contains(child1));
        TrackerItemDto child2 = children.get(0);
        // assertSame requires the child returned by findSubItems to point at the very parent
        // object that was passed in, not at a freshly loaded copy.
        assertSame("Child should have right parent", child2.getParent(), parent);
        assertTrue("Child should have one child", child2.getChildren() != null && child2.getChildren().contains(grandchild1));
        
        // admin can see all
        trackerItems = trackerItemDao.findByTrackers(getProjectAdmin(), PersistenceUtils.createSingleItemList(parent.getTracker()), true);
        // With the project admin as user, findByTrackers must return every level of the chain.
        assertTrue(trackerItems.contains(parent));
        assertTrue(trackerItems.contains(child1));
        assertTrue(trackerItems.contains(grandchild1));
        
    }
	
	/**
	 * Creating an item must leave exactly one history event for it.
	 */
	public void testRecentItemHistoryEventsList() {
		TrackerItemDto item = TestObjectFactory.createTrackerItem();
		prepareDummy(item);
		trackerItemDao.create(item);
        List<TrackerItemHistoryEventDto> history = trackerItemDao.getRecentItemHistoryEventsList(PersistenceUtils.createSingleItemList(item));
        assertEquals(1, history.size());
    }
	
	/**
	 * Ensures that a start date parsed in another time zone is stored and read back unchanged.
	 */
	public void testDateWithTimeZone() throws Exception {
		// Both formats parse the same text, one in the default zone and one in
		// America/Los_Angeles, and the test needs the two instants to differ. It stores the Los
		// Angeles instant, so the round trip must keep the exact milliseconds rather than a
		// calendar date in the server's zone.
		String format = "yyyy-MM-dd";
		
        SimpleDateFormat defaultDateFormat = new SimpleDateFormat(format);
        defaultDateFormat.setTimeZone(TimeZone.getDefault());
        
        SimpleDateFormat laxDateFormat = new SimpleDateFormat(format);
        laxDateFormat.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        
        String date = "2007-09-18";
		Date localDate = defaultDateFormat.parse(date);
		Date laxDate = laxDateFormat.parse(date);
		assertTrue(localDate.getTime() != laxDate.getTime());
        
		TrackerItemDto item = TestObjectFactory.createTrackerItem();
        prepareDummy(item);
        item.setStartDate(laxDate);
        
        trackerItemDao.create(item);
        
        TrackerItemDto foundItem = trackerItemDao.findById(item.getId());
        
        assertEquals(laxDate.getTime(), foundItem.getStartDate().getTime());
	}
	
	/**
	 * Passes a large ID list to findById. The test passes as long as the call completes without an
	 * exception.
	 */
	public void testInClauseLimit() {
		UserDto user = getProjectAdmin();
		
		// Invalid IDs should be ignored
		trackerItemDao.findById(user, TestObjectFactory.getLargeIdList());
	}	
	
	/**
	 * A user DTO that carries only the ID, with a null status, must still be allowed to read the
	 * item that user submitted.
	 */
	public void testAccessWithNullUserStatus() {
		TrackerItemDto item = TestObjectFactory.createTrackerItem();
        prepareDummy(item);
        trackerItemDao.create(item);
        
        UserDto user = item.getSubmitter();
        
        UserDto user2 = new UserDto(user.getId());
        user2.setStatus(null);
        TrackerItemDto item2 = trackerItemDao.findById(user2, item.getId());
        assertEquals(item.getId(), item2.getId());
	}
	
	/**
	 * Seven items: indexes 0 to 2 are submitted by john and 3 to 6 by tom; item 0 is assigned to
	 * both users and item 6 to john only. Tom's unfiltered findByUser therefore expects 5 items
	 * (his four submitted ones plus item 0), his submitted list 4, and his assigned list 1 item
	 * with two assignees.
	 */
	public void testFinders() {
		UserDto tom = getProjectAdmin();
		UserDto john = getCustomer();
		List<TrackerDto> trackers = new ArrayList<TrackerDto>();
		
		for (int i = 0; i < 7; i++) {
			TrackerItemDto item = TestObjectFactory.createTrackerItem();
			
			prepareDummy(item);
			item.setSubmitter(i < 3 ? john : tom);
			
			if (i == 0) {
				// assigned to both
				List<UserDto> assignees = new ArrayList<UserDto>(2);
				assignees.add(john);
				assignees.add(tom);
				
				item.setAssignedAt(new Date());
				item.setAssignedTo(assignees);
			} else if (i == 6) {
				item.setAssignedAt(new Date());
				
				// assigned to John only
				item.setAssignedTo(PersistenceUtils.createSingleItemList(john));
			}
			
			trackerItemDao.create(item);
			
			trackers.add(item.getTracker());
		}
		
		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		
		List<TrackerItemDto> items = trackerItemDao.findByUser(tom, trackerIds, 0);
		assertEquals(5, items.size());
		
		items = trackerItemDao.findSubmittedItemsByUser(tom, trackerIds, 0);
		assertEquals(4, items.size());
		
		List<TrackerItemDto> tomsItems = trackerItemDao.findAssignedItemsByUser(tom, trackerIds, 0);
		assertEquals(1, tomsItems.size());
		assertEquals(2, tomsItems.get(0).getAssignedTo().size());
		
		// Create items with various start and end dates
		Date today = new Date();
		// Offsets in milliseconds: 86,400,000 is one day, 432,000,000 is five days, 1,209,600,000
		// is fourteen days and 7,776,000,000 is ninety days.
		Date tomorrow = new Date(today.getTime() + 86400000L);
		Date fiveDaysLater = new Date(today.getTime() + 432000000L);
		Date twoWeeksLater = new Date(today.getTime() + 1209600000L);
		Date threeMonthsBefore = new Date(today.getTime() - 7776000000L);
		
		trackers.clear();
		// Twenty more items for tom, spread over end dates in the past, today, tomorrow, in five
		// days and in two weeks. Here only the count since the epoch and the presence of the stats
		// object are checked; testStats asserts the buckets in detail.
		for (int i = 0; i < 20; i++) {
			TrackerItemDto item = TestObjectFactory.createTrackerItem();
			
			prepareDummy(item);
			item.setSubmitter(tom);
			
			if (i >= 9) {
				item.setStartDate(tomorrow);
			}
			if (i < 2) {
				item.setEndDate(threeMonthsBefore);	// overdue
			} else if (i < 5) {
				item.setEndDate(today);	// today
			} else if (i < 9) {
				item.setEndDate(tomorrow);	// tomorrow
			} else if (i < 14) {
				item.setEndDate(fiveDaysLater);	// next week
			} else {
				item.setEndDate(twoWeeksLater);	// in two weeks
			}
			item.setEstimatedHours(new Double(20));
			item.setSpentHours(i < 15 ? new Double(0.0) : new Double(30.0));
			
			trackerItemDao.create(item);
			
			trackers.add(item.getTracker());
		}
		trackerIds = PersistenceUtils.grabIds(trackers);
		
		// new Date(0) is the epoch, so every item counts as created after it and the count must be
		// positive.
		Date since = new Date(0);
		Integer count = trackerItemDao.findCreatedAfterCount(since);
		assertTrue(count.intValue() > 0);
		
		UserTrackerItemStatsDto stats = trackerItemDao.getUserItemsStats(tom, trackerIds);
		assertNotNull(stats);
	}
	
	/**
	 * Creates twenty items submitted by and assigned to tom and checks every filter of findByUser,
	 * findSubmittedItemsByUser and findAssignedItemsByUser against the end-date buckets. It then
	 * checks that getUserItemsStats agrees with those finders, and that moving one item to john
	 * shows up in john's counts.
	 */
	public void testStats() {
		UserDto tom = getProjectAdmin();
		UserDto john = getCustomer();
		
		List<UserDto> tomAssignedList = new ArrayList<UserDto>();
		tomAssignedList.add(tom);
		List<UserDto> johnAssignedList = new ArrayList<UserDto>();
		johnAssignedList.add(john);
		
		// Unlike testFinders, the dates come from PersistenceUtils.getToday with a day offset, so
		// each bucket is bound to a calendar day.
		Date today = PersistenceUtils.getToday();
		Date tomorrow = PersistenceUtils.getToday(1);
		Date fiveDaysLater = PersistenceUtils.getToday(5);
		Date twoWeeksLater = PersistenceUtils.getToday(14);
		Date threeMonthsBefore = PersistenceUtils.getToday(-90);
		
		List<TrackerDto> trackers = new ArrayList<TrackerDto>();
		TrackerItemDto johnItem = null;
		// Bucket sizes by index: 0-1 overdue (2), 2-4 today (3), 5-8 tomorrow (4), 9-13 in five
		// days (5), 14-19 in two weeks (6). Items from index 9 on start tomorrow, and items from
		// index 15 on have 30 hours spent against 20 estimated.
		for (int i = 0; i < 20; i++) {
			TrackerItemDto item = TestObjectFactory.createTrackerItem();
			
			prepareDummy(item);
			item.setSubmitter(tom);
			item.setAssignedTo(tomAssignedList);
			
			if (i >= 9) {
				item.setStartDate(tomorrow);
			}
			if (i < 2) {
				item.setEndDate(threeMonthsBefore);	// overdue
			} else if (i < 5) {
				item.setEndDate(today);	// today
			} else if (i < 9) {
				item.setEndDate(tomorrow);	// tomorrow
			} else if (i < 14) {
				item.setEndDate(fiveDaysLater);	// next week
				// Ends up pointing at the last item with the five-day end date, index 13, which is
				// later reassigned to john.
				johnItem = item;
			} else {
				item.setEndDate(twoWeeksLater);	// in two weeks
			}
			item.setEstimatedHours(new Double(20));
			item.setSpentHours(i < 15 ? new Double(0.0) : new Double(30.0));
			
			trackerItemDao.create(item);
			
			trackers.add(item.getTracker());
		}
		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		
		// Filter 0 returns all twenty items for tom in every finder and none for john, who has
		// neither submitted nor been assigned any item yet. Filter 8 expects five items for tom,
		// and filters 9 and 10 none.
		assertEquals(20, trackerItemDao.findByUser(tom, trackerIds, 0).size());
		assertEquals(20, trackerItemDao.findSubmittedItemsByUser(tom, trackerIds, 0).size());
		assertEquals(20, trackerItemDao.findAssignedItemsByUser(tom, trackerIds, 0).size());
		assertEquals(0, trackerItemDao.findByUser(john, trackerIds, 0).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(john, trackerIds, 0).size());
		assertEquals(0, trackerItemDao.findAssignedItemsByUser(john, trackerIds, 0).size());
		assertEquals(5, trackerItemDao.findByUser(tom, trackerIds, 8).size());
		assertEquals(5, trackerItemDao.findSubmittedItemsByUser(tom, trackerIds, 8).size());
		assertEquals(5, trackerItemDao.findAssignedItemsByUser(tom, trackerIds, 8).size());
		assertEquals(0, trackerItemDao.findByUser(john, trackerIds, 8).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(john, trackerIds, 8).size());
		assertEquals(0, trackerItemDao.findAssignedItemsByUser(john, trackerIds, 8).size());
		assertEquals(0, trackerItemDao.findByUser(tom, trackerIds, 9).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(tom, trackerIds, 9).size());
		assertEquals(0, trackerItemDao.findAssignedItemsByUser(tom, trackerIds, 9).size());
		assertEquals(0, trackerItemDao.findByUser(john, trackerIds, 9).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(john, trackerIds, 9).size());
		assertEquals(0, trackerItemDao.findAssignedItemsByUser(john, trackerIds, 9).size());
		assertEquals(0, trackerItemDao.findByUser(tom, trackerIds, 10).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(tom, trackerIds, 10).size());
		assertEquals(0, trackerItemDao.findAssignedItemsByUser(tom, trackerIds, 10).size());
		assertEquals(0, trackerItemDao.findByUser(john, trackerIds, 10).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(john, trackerIds, 10).size());
		assertEquals(0, trackerItemDao.findAssignedItemsByUser(john, trackerIds, 10).size());
		// The date filters give the bucket sizes: filter 1 (overdue) 2, filter 2 (today) 3, filter
		// 3 (today and overdue) 2+3 = 5, filter 4 (tomorrow) 4, filter 5 (next seven days) 3+4+5 =
		// 12, and filter 6 adds the overdue items for 14. The stats getters compared below confirm
		// which filter is which.
		assertEquals(2, trackerItemDao.findByUser(tom, trackerIds, 1).size());
		assertEquals(2, trackerItemDao.findSubmittedItemsByUser(tom, trackerIds, 1).size());
		assertEquals(2, trackerItemDao.findAssignedItemsByUser(tom, trackerIds, 1).size());
		assertEquals(0, trackerItemDao.findByUser(john, trackerIds, 1).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(john, trackerIds, 1).size());
		assertEquals(0, trackerItemDao.findAssignedItemsByUser(john, trackerIds, 1).size());
		assertEquals(3, trackerItemDao.findByUser(tom, trackerIds, 2).size());
		assertEquals(3, trackerItemDao.findSubmittedItemsByUser(tom, trackerIds, 2).size());
		assertEquals(3, trackerItemDao.findAssignedItemsByUser(tom, trackerIds, 2).size());
		assertEquals(0, trackerItemDao.findByUser(john, trackerIds, 2).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(john, trackerIds, 2).size());
		assertEquals(0, trackerItemDao.findAssignedItemsByUser(john, trackerIds, 2).size());
		assertEquals(5, trackerItemDao.findByUser(tom, trackerIds, 3).size());
		assertEquals(5, trackerItemDao.findSubmittedItemsByUser(tom, trackerIds, 3).size());
		assertEquals(5, trackerItemDao.findAssignedItemsByUser(tom, trackerIds, 3).size());
		assertEquals(0, trackerItemDao.findByUser(john, trackerIds, 3).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(john, trackerIds, 3).size());
		assertEquals(0, trackerItemDao.findAssignedItemsByUser(john, trackerIds, 3).size());
		assertEquals(4, trackerItemDao.findByUser(tom, trackerIds, 4).size());
		assertEquals(4, trackerItemDao.findSubmittedItemsByUser(tom, trackerIds, 4).size());
		assertEquals(4, trackerItemDao.findAssignedItemsByUser(tom, trackerIds, 4).size());
		assertEquals(0, trackerItemDao.findByUser(john, trackerIds, 4).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(john, trackerIds, 4).size());
		assertEquals(0, trackerItemDao.findAssignedItemsByUser(john, trackerIds, 4).size());
		assertEquals(12, trackerItemDao.findByUser(tom, trackerIds, 5).size());
		assertEquals(12, trackerItemDao.findSubmittedItemsByUser(tom, trackerIds, 5).size());
		assertEquals(12, trackerItemDao.findAssignedItemsByUser(tom, trackerIds, 5).size());
		assertEquals(0, trackerItemDao.findByUser(john, trackerIds, 5).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(john, trackerIds, 5).size());
		assertEquals(0, trackerItemDao.findAssignedItemsByUser(john, trackerIds, 5).size());
		assertEquals(14, trackerItemDao.findByUser(tom, trackerIds, 6).size());
		assertEquals(14, trackerItemDao.findSubmittedItemsByUser(tom, trackerIds, 6).size());
		assertEquals(14, trackerItemDao.findAssignedItemsByUser(tom, trackerIds, 6).size());
		assertEquals(0, trackerItemDao.findByUser(john, trackerIds, 6).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(john, trackerIds, 6).size());
		assertEquals(0, trackerItemDao.findAssignedItemsByUser(john, trackerIds, 6).size());

		// The current-month filter depends on the date the test runs. Today's three items are
		// always in it and the ninety-day-old ones never; the rest only count when their end date
		// falls in the same month. So only a lower bound of 3 is fixed.
		assertTrue(3 <= trackerItemDao.findByUser(tom, trackerIds, 7).size());
		assertTrue(3 <= trackerItemDao.findSubmittedItemsByUser(tom, trackerIds, 7).size());
		assertTrue(3 <= trackerItemDao.findAssignedItemsByUser(tom, trackerIds, 7).size());
		assertEquals(0, trackerItemDao.findByUser(john, trackerIds, 7).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(john, trackerIds, 7).size());
		assertEquals(0, trackerItemDao.findAssignedItemsByUser(john, trackerIds, 7).size());
		
		// Every counter of the stats object must equal the size of the matching finder result, so
		// the aggregated query and the list queries cannot drift apart.
		UserTrackerItemStatsDto stats = trackerItemDao.getUserItemsStats(tom, trackerIds);
		assertNotNull(stats);
		
		assertEquals(trackerItemDao.findByUser(tom, trackerIds, 0).size(), stats.getAll());
		assertEquals(trackerItemDao.findByUser(tom, trackerIds, 1).size(), stats.getAllOverdue());
		assertEquals(trackerItemDao.findByUser(tom, trackerIds, 2).size(), stats.getAllToday());
		assertEquals(trackerItemDao.findByUser(tom, trackerIds, 3).size(), stats.getAllTodayAndOverdue());
		assertEquals(trackerItemDao.findByUser(tom, trackerIds, 4).size(), stats.getAllTomorrow());
		assertEquals(trackerItemDao.findByUser(tom, trackerIds, 5).size(), stats.getAllNext7Days());
		assertEquals(trackerItemDao.findByUser(tom, trackerIds, 6).size(), stats.getAllNext7DaysAndOverdue());
		assertEquals(trackerItemDao.findByUser(tom, trackerIds, 7).size(), stats.getAllCurrentMonth());
		
		assertEquals(trackerItemDao.findSubmittedItemsByUser(tom, trackerIds, 0).size(), stats.getSubmitted());
		assertEquals(trackerItemDao.findSubmittedItemsByUser(tom, trackerIds, 1).size(), stats.getSubmittedOverdue());
		assertEquals(trackerItemDao.findSubmittedItemsByUser(tom, trackerIds, 2).size(), stats.getSubmittedToday());
		assertEquals(trackerItemDao.findSubmittedItemsByUser(tom, trackerIds, 3).size(), stats.getSubmittedTodayAndOverdue());
		assertEquals(trackerItemDao.findSubmittedItemsByUser(tom, trackerIds, 4).size(), stats.getSubmittedTomorrow());
		assertEquals(trackerItemDao.findSubmittedItemsByUser(tom, trackerIds, 5).size(), stats.getSubmittedNext7Days());
		assertEquals(trackerItemDao.findSubmittedItemsByUser(tom, trackerIds, 6).size(), stats.getSubmittedNext7DaysAndOverdue());
		assertEquals(trackerItemDao.findSubmittedItemsByUser(tom, trackerIds, 7).size(), stats.getSubmittedCurrentMonth());

		assertEquals(trackerItemDao.findAssignedItemsByUser(tom, trackerIds, 0).size(), stats.getAssigned());
		assertEquals(trackerItemDao.findAssignedItemsByUser(tom, trackerIds, 1).size(), stats.getAssignedOverdue());
		assertEquals(trackerItemDao.findAssignedItemsByUser(tom, trackerIds, 2).size(), stats.getAssignedToday());
		assertEquals(trackerItemDao.findAssignedItemsByUser(tom, trackerIds, 3).size(), stats.getAssignedTodayAndOverdue());
		assertEquals(trackerItemDao.findAssignedItemsByUser(tom, trackerIds, 4).size(), stats.getAssignedTomorrow());
		assertEquals(trackerItemDao.findAssignedItemsByUser(tom, trackerIds, 5).size(), stats.getAssignedNext7Days());
		assertEquals(trackerItemDao.findAssignedItemsByUser(tom, trackerIds, 6).size(), stats.getAssignedNext7DaysAndOverdue());
		assertEquals(trackerItemDao.findAssignedItemsByUser(tom, trackerIds, 7).size(), stats.getAssignedCurrentMonth());
		
		// The assignee list is replaced, so tom loses this item and john becomes its only
		// assignee. john then has 1 in total and 1 assigned, 0 submitted, 1 in the next-seven-days
		// filter because the end date is five days ahead, and 0 in the overdue and today filters.
		johnItem.setAssignedTo(johnAssignedList);
		trackerItemDao.update(johnItem);
		
		assertEquals(1, trackerItemDao.findByUser(john, trackerIds, 0).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(john, trackerIds, 0).size());
		assertEquals(1, trackerItemDao.findAssignedItemsByUser(john, trackerIds, 0).size());
		
		assertEquals(0, trackerItemDao.findByUser(john, trackerIds, 8).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(john, trackerIds, 8).size());
		assertEquals(0, trackerItemDao.findAssignedItemsByUser(john, trackerIds, 8).size());

		assertEquals(0, trackerItemDao.findByUser(john, trackerIds, 9).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(john, trackerIds, 9).size());
		assertEquals(0, trackerItemDao.findAssignedItemsByUser(john, trackerIds, 9).size());

		assertEquals(0, trackerItemDao.findByUser(john, trackerIds, 10).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(john, trackerIds, 10).size());
		assertEquals(0, trackerItemDao.findAssignedItemsByUser(john, trackerIds, 10).size());

		assertEquals(0, trackerItemDao.findByUser(john, trackerIds, 1).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(john, trackerIds, 1).size());
		assertEquals(0, trackerItemDao.findAssignedItemsByUser(john, trackerIds, 1).size());
		
		assertEquals(0, trackerItemDao.findByUser(john, trackerIds, 2).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(john, trackerIds, 2).size());
		assertEquals(0, trackerItemDao.findAssignedItemsByUser(john, trackerIds, 2).size());
		
		assertEquals(0, trackerItemDao.findByUser(john, trackerIds, 3).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(john, trackerIds, 3).size());
		assertEquals(0, trackerItemDao.findAssignedItemsByUser(john, trackerIds, 3).size());

		assertEquals(1, trackerItemDao.findByUser(john, trackerIds, 5).size());
		assertEquals(0, trackerItemDao.findSubmittedItemsByUser(john, trackerIds, 5).size());
		assertEquals(1, trackerItemDao.findAssignedItemsByUser(john, trackerIds, 5).size());
		
		// Only checks that grouping tom's items by project returns a result.
		List<UserTrackerItemsGroupedByProjectDto>  ustat  = trackerItemDao.getUserItemsStatsGroupByProjects(tom, trackerIds);
		assertNotNull(ustat);
	}

	/**
	 * Builds a three-item hierarchy in a dedicated tracker where the customer role lacks
	 * "issue_view_not_own". It checks getItemsStats, findByUser and findByTrackers for the admin
	 * and the customer as items are added and as one item is closed.
	 */
	public void testTrackerItemStats() {
		UserDto admin = getProjectAdmin();
		UserDto customer = getCustomer();
		
		TrackerDto tracker = createTracker("SpecialTracker");
		garbage.add(tracker);
		GroupDto tragrp = setupTrackerAcl(tracker);
		garbage.add(tragrp);
		
		List<TrackerItemDto> originaltrackerItems = trackerItemDao.findByTrackers(null, PersistenceUtils.createSingleItemList(tracker), true);
		
		// Walks the tracker's role permissions. The admin role must already hold the permission.
		// If the customer role holds it, the permission is removed from a copy of the role's list,
		// and that copy is saved back.
		PermissionDto issue_view_all = Acl.findPermission("issue_view_not_own");
		Map<RoleDto, List<PermissionDto>> trackerPermissions = Acl.getGroupRolePermissions(tragrp);
		for (Map.Entry<RoleDto, List<PermissionDto>> entry : trackerPermissions.entrySet()) {
			if (entry.getKey().equals(getProjectAdminRole())) {
				assertTrue(entry.getValue().contains(issue_view_all));	// admin can see all
			}
			else if (entry.getKey().equals(getProjectCustomerRole())) {
				if (entry.getValue().contains(issue_view_all)) {
					// remove the issue_view_all permission
					List<PermissionDto> limited = new ArrayList<PermissionDto>(entry.getValue());
					limited.remove(issue_view_all);
					Acl.setGroupRolePermission(tragrp, getProjectCustomerRole(), limited);
				}
			}
		}
		
		// make sure that customer cannot see all
		assertFalse(Acl.hasUserPermission(customer, issue_view_all, tragrp));

		// issue1 is submitted and supervised by the admin and assigned to nobody. The admin's
		// stats therefore expect 1 item, 1 open, 1 submitted and 0 assigned.
		TrackerItemDto issue1 = TestObjectFactory.createTrackerItem();
		issue1.setName("Issue1");
		issue1.setTracker(tracker);
		issue1.setSubmitter(admin);
		issue1.setSupervisors(PersistenceUtils.createList(new UserDto[]{admin}));
		trackerItemDao.create(issue1);
		
		List<TrackerItemDto> trackerItems = trackerItemDao.findByTrackers(null, PersistenceUtils.createSingleItemList(tracker), true);
		assertEquals(originaltrackerItems.size() + 1, trackerItems.size());
		
		List<TrackerDto> trackers = PersistenceUtils.createSingleItemList(tracker);
		List<TrackerStatsDto> itemStats = trackerItemDao.getItemsStats(admin, trackers, null, false);
		assertNotNull(itemStats);
		assertEquals(1, itemStats.size());
		
		TrackerStatsDto itemStat = itemStats.get(0);
		assertEquals(itemStat.getTracker(), tracker);
		assertEquals(Integer.valueOf(1), itemStat.getAllItems());
		assertEquals(Integer.valueOf(1), itemStat.getOpenItems());
		assertEquals(Integer.valueOf(1), itemStat.getSubmittedByUser());
		assertEquals(Integer.valueOf(0), itemStat.getAssignedToUser());
		
		// child1 is in status Verified, submitted by the admin and assigned to both users. The
		// admin's stats then expect 2 items, both open and both submitted, and 1 assigned, so
		// Verified counts as open.
		TrackerItemDto child1 = TestObjectFactory.createTrackerItem();
		child1.setTracker(tracker);
		child1.setParent(issue1);
		child1.setName("Issue1 - Child1");
		child1.setSubmitter(admin);
		child1.setStatus(new NamedDto(Integer.valueOf(5), "Verified"));
		child1.setAssignedTo(PersistenceUtils.createList(new UserDto[]{admin, customer}));
		trackerItemDao.create(child1);
		
		trackerItems = trackerItemDao.findByTrackers(null, PersistenceUtils.createSingleItemList(tracker), true);
		assertEquals(originaltrackerItems.size() + 2, trackerItems.size());
		
		itemStats = trackerItemDao.getItemsStats(admin, trackers, null, false);
		assertNotNull(itemStats);
		assertEquals(1, itemStats.size());
		
		itemStat = itemStats.get(0);
		assertEquals(itemStat.getTracker(), tracker);
		assertEquals(Integer.valueOf(2), itemStat.getAllItems());
		assertEquals(Integer.valueOf(2), itemStat.getOpenItems());
		assertEquals(Integer.valueOf(2), itemStat.getSubmittedByUser());
		assertEquals(Integer.valueOf(1), itemStat.getAssignedToUser());
		
		// Admin sees both
		List<TrackerItemDto> items = trackerItemDao.findByUser(admin, trackers, 0, false, false, true, admin);
		// The three calls differ only in their flags. With the third flag alone the admin gets
		// issue1, the item the admin supervises. With the second flag alone the admin gets both
		// items, which the admin submitted. With the first flag alone the admin gets child1, the
		// item assigned to the admin.
		assertEquals(1, items.size());
		assertTrue(items.contains(issue1));
		
		items = trackerItemDao.findByUser(admin, trackers, 0, false, true, false, admin);
		assertEquals(2, items.size());
		assertTrue(items.contains(issue1));
		assertTrue(items.contains(child1));
		
		items = trackerItemDao.findByUser(admin, trackers, 0, true, false, false, admin);
		assertEquals(1, items.size());
		assertTrue(items.contains(child1));
		
		// Customer cannot see issue1, but child1
		itemStats = trackerItemDao.getItemsStats(customer, trackers, trackers, false);
		// Without the view-all permission, the customer's stats count only child1, which is
		// assigned to the customer.
		assertNotNull(itemStats);
		assertEquals(1, itemStats.size());
		
		itemStat = itemStats.get(0);
		assertEquals(itemStat.getTracker(), tracker);
		assertEquals(Integer.valueOf(1), itemStat.getAllItems());
		assertEquals(Integer.valueOf(1), itemStat.getOpenItems());
		assertEquals(Integer.valueOf(0), itemStat.getSubmittedByUser());
		assertEquals(Integer.valueOf(1), itemStat.getAssignedToUser());
		
		items = trackerItemDao.findByUser(customer, trackers, 0, true, false, false, customer);
		assertEquals(1, items.size());
		assertTrue(items.contains(child1));
		
		// grandchild1 is submitted by the customer and supervised through the customer role. The
		// admin's stats then show 3 items, 2 of them submitted by the admin. The customer's stats
		// show 2 items, 1 of them submitted by the customer.
		TrackerItemDto grandchild1 = TestObjectFactory.createTrackerItem();
		grandchild1.setTracker(tracker);
		grandchild1.setParent(child1);
		grandchild1.setName("Issue1 - Child1 - Grandchild1");
		grandchild1.setSubmitter(customer);
		grandchild1.setSupervisors(PersistenceUtils.createList(new RoleDto[]{getProjectCustomerRole()}));
		trackerItemDao.create(grandchild1);
		
		trackerItems = trackerItemDao.findByTrackers(null, PersistenceUtils.createSingleItemList(tracker), true);
		assertEquals(originaltrackerItems.size() + 3, trackerItems.size());
		
		itemStats = trackerItemDao.getItemsStats(admin, trackers, null, false);
		assertNotNull(itemStats);
		assertEquals(1, itemStats.size());
		
		itemStat = itemStats.get(0);
		assertEquals(itemStat.getTracker(), tracker);
		assertEquals(Integer.valueOf(3), itemStat.getAllItems());
		assertEquals(Integer.valueOf(3), itemStat.getOpenItems());
		assertEquals(Integer.valueOf(2), itemStat.getSubmittedByUser());
		assertEquals(Integer.valueOf(1), itemStat.getAssignedToUser());
		
		itemStats = trackerItemDao.getItemsStats(customer, trackers, trackers, false);
		assertNotNull(itemStats);
		assertEquals(1, itemStats.size());
		
		itemStat = itemStats.get(0);
		assertEquals(itemStat.getTracker(), tracker);
		assertEquals(Integer.valueOf(2), itemStat.getAllItems());
		assertEquals(Integer.valueOf(2), itemStat.getOpenItems());
		assertEquals(Integer.valueOf(1), itemStat.getSubmittedByUser());
		assertEquals(Integer.valueOf(1), itemStat.getAssignedToUser());
		
		// Customer sees child1 and grandchild1, but not issue1
		items = trackerItemDao.findByTrackers(customer, trackers, true);
		assertEquals(2, items.size());
		assertFalse(items.contains(issue1));
		assertTrue(items.contains(child1));
		assertTrue(items.contains(grandchild1));
		
		items = trackerItemDao.findByUser(customer, trackers, 0, true, false, false, customer);
		assertEquals(1, items.size());
		assertTrue(items.contains(child1));
		
		// Set grandchild to closed status
		grandchild1.setStatus(new NamedDto(Integer.valueOf(6), "Closed"));
		// After grandchild1 is closed, the customer still has 2 items but only 1 open, and the
		// submitted count falls from 1 to 0, so that counter counts open items only.
		trackerItemDao.update(grandchild1);
		
		// Customer still sees both, but only child1 is open
		itemStats = trackerItemDao.getItemsStats(customer, trackers, trackers, false);
		assertNotNull(itemStats);
		assertEquals(1, itemStats.size());
		
		itemStat = itemStats.get(0);
		assertEquals(itemStat.getTracker(), tracker);
		assertEquals(Integer.valueOf(2), itemStat.getAllItems());
		assertEquals(Integer.valueOf(1), itemStat.getOpenItems());
		assertEquals(Integer.valueOf(0), itemStat.getSubmittedByUser());	// child1 is not a submitted item
		assertEquals(Integer.valueOf(1), itemStat.getAssignedToUser());
		
		// Customer sees only the open child1
		items = trackerItemDao.findByTrackers(customer, trackers, true);
		// The boolean argument of findByTrackers decides whether closed items are left out: true
		// returns only child1, while false returns child1 and the closed grandchild1.
		assertEquals(1, items.size());
		assertFalse(items.contains(issue1));
		assertTrue(items.contains(child1));
		assertFalse(items.contains(grandchild1));
		
		// Customer sees child1 and the closed grandchild1
		items = trackerItemDao.findByTrackers(customer, trackers, false);
		assertEquals(2, items.size());
		assertFalse(items.contains(issue1));
		assertTrue(items.contains(child1));
		assertTrue(items.contains(grandchild1));
	}
	
	/**
	 * Measures the used-heap difference and the elapsed milliseconds around one
	 * findNotIndexed(false) call. It only logs them, dividing the byte difference by 1024 to get
	 * kilobytes, and makes no assertion.
	 */
	public void testIndexingHeapUsage() {
		Runtime runtime = Runtime.getRuntime();
		
		long m1 = runtime.totalMemory() - runtime.freeMemory(); 
		long t1 = System.currentTimeMillis();
		List<TrackerItemDto> items = trackerItemDao.findNotIndexed(false);
		long t2 = System.currentTimeMillis();
		long m2 = runtime.totalMemory() - runtime.freeMemory(); 

        NumberFormat fmt = NumberFormat.getInstance();
		log.info("Size: " + fmt.format((m2 - m1) / 1024) + "kb rows: " + items.size()
				+ " time: " + fmt.format(t2 - t1));
	}	

	/**
	 * Clears the reindex flag of all items, then checks that a newly created item shows up as not
	 * indexed and disappears after setIndexed. Exact counts are asserted only for
	 * findNotIndexed(true); the cursor variant is only checked for being non-empty.
	 */
	public void testIndexing() {
		// Clear the reindex flag
		// Do not use the cursor
		List<TrackerItemDto> items = trackerItemDao.findNotIndexed(true);
        trackerItemDao.setIndexed(items, true);

        // Do not use the cursor
        // Should be no not-indexed items
		items = trackerItemDao.findNotIndexed(true);
		assertEquals(0, items.size());
        
        // Create an item, should not be indexed
        TrackerItemDto item = TestObjectFactory.createTrackerItem();
		prepareDummy(item);
		trackerItemDao.create(item);

		// Use the cursor
		items = trackerItemDao.findNotIndexed(false);
		assertFalse(items.isEmpty());
		
        // Do not use the cursor
		items = trackerItemDao.findNotIndexed(true);
		assertEquals(1, items.size());
        
        // Mark the item indexed
        trackerItemDao.setIndexed(items, true);

		// Use the cursor
		items = trackerItemDao.findNotIndexed(false);
		assertFalse(items.isEmpty());
		
        // Do not use the cursor
		items = trackerItemDao.findNotIndexed(true);
		assertEquals(0, items.size());
	}
	
	/**
	 * Runs createDailyStats for the bug tracker after creating one item. The test passes if no
	 * exception is thrown.
	 */
	public void testDailyStats() {
        TrackerItemDto item = TestObjectFactory.createTrackerItem();
		prepareDummy(item);
		trackerItemDao.create(item);

		List<Integer> trackers = new ArrayList<Integer>();
		trackers.add(item.getTracker().getId());

		trackerItemDao.createDailyStats(trackers, new Date());
	}

	/**
	 * Passes as long as removing by a large ID list completes without an exception.
	 */
	public void testRemoveTrackerItemAssocInClauseLimit() {
		// Remove a lot of IDs, should execute multiple queries
		trackerItemDao.remove(TestObjectFactory.getLargeIdList());
	}

	public void testDeleteTrackerItemAssocInClauseLimit() {
		// Delete a lot of IDs, should execute multiple queries
		trackerItemDao.delete(TestObjectFactory.getLargeIdList());
	}

	/**
	 * The user is the project's creator, taken from the item's tracker. The item itself is never
	 * saved.
	 */
	public void testGetUserItemsStatsInClauseLimit() {
        TrackerItemDto item = TestObjectFactory.createTrackerItem();
		prepareDummy(item);
		
		UserDto user = item.getTracker().getProject().getCreatedBy();

		// IDs should be ignored
		trackerItemDao.getUserItemsStatsGroupByProjects(user , TestObjectFactory.getLargeIdList());
	}

	/**
	 * findByTrackers with a null user and a large list of tracker IDs must complete without an
	 * exception.
	 */
	public void testFindByTrackersInClauseLimit() {
		// IDs should be ignored
		trackerItemDao.findByTrackers(null, TestObjectFactory.getLargeIdList(), true);
	}

	public void testUserItemStatsInClauseLimit() {
        TrackerItemDto item = TestObjectFactory.createTrackerItem();
		prepareDummy(item);
		
		UserDto user = item.getTracker().getProject().getCreatedBy();

		// IDs should be ignored
		trackerItemDao.getUserItemsStats(user, TestObjectFactory.getLargeIdList());
	}

	/**
	 * The user is taken from the unsaved item's project. The large ID list stands for the tracker
	 * lists.
	 */
	public void testItemsStatsInClauseLimit() {
        TrackerItemDto item = TestObjectFactory.createTrackerItem();
		prepareDummy(item);
		
		UserDto user = item.getTracker().getProject().getCreatedBy();
		List<TrackerStatsDto> result;
		
		// All four combinations (second list null or large, last flag true or false) must return a
		// non-null list.
		result = trackerItemDao.getItemsStats(user, TestObjectFactory.getLargeIdList(), null, true);
		assertNotNull(result);

		result = trackerItemDao.getItemsStats(user, TestObjectFactory.getLargeIdList(), TestObjectFactory.getLargeIdList(), true);
		assertNotNull(result);

		result = trackerItemDao.getItemsStats(user, TestObjectFactory.getLargeIdList(), null, false);
		assertNotNull(result);

		result = trackerItemDao.getItemsStats(user, TestObjectFactory.getLargeIdList(), TestObjectFactory.getLargeIdList(), false);
		assertNotNull(result);
	}

	public void testCreateDailyStatsInClauseLimit() {
		// Create daily stats for a lot of IDs, should execute multiple queries
		trackerItemDao.createDailyStats(TestObjectFactory.getLargeIdList(), new Date());
	}

	/**
	 * Two items created one after the other must get consecutive IDs, and both IDs must be at
	 * least AbstractDatabaseProvider.FIELD_MIN_ID.
	 */
	public void testIdGeneration() {
        TrackerItemDto item = TestObjectFactory.createTrackerItem();
        prepareDummy(item);
		TrackerItemDto item2 = TestObjectFactory.createTrackerItem();
        prepareDummy(item2);
        trackerItemDao.create(item);
        trackerItemDao.create(item2);
        assertEquals(item.getId().intValue()+1, item2.getId().intValue());
        assertTrue("item id is too small: " + item.getId() + ", should be at least " + AbstractDatabaseProvider.FIELD_MIN_ID,
        		item.getId().intValue() >= AbstractDatabaseProvider.FIELD_MIN_ID.intValue());
        assertTrue("item id is too small: " + item2.getId() + ", should be at least " + AbstractDatabaseProvider.FIELD_MIN_ID,
        		item2.getId().intValue() >= AbstractDatabaseProvider.FIELD_MIN_ID.intValue());
	}
	
	/**
	 * The two new items by the same submitter must come first in findRecentUserItems, in either
	 * order, with at most five results. findRecentTrackerItems is then checked with a limit of -1
	 * or 1 and with different start dates.
	 */
	public void testRecentItemFeatures() {
		Date beginTime = new Date();
		TrackerItemDto item = TestObjectFactory.createTrackerItem();
        prepareDummy(item);
		TrackerItemDto item2 = TestObjectFactory.createTrackerItem();
        prepareDummy(item2);
        trackerItemDao.create(item);
        trackerItemDao.create(item2);
        List<TrackerItemDto> recentItems = trackerItemDao.findRecentUserItems(item.getSubmitter(), null, true, true, true, false, 5);
        assertTrue("Recently submitted items not found", recentItems.size() >= 2);
        assertTrue("Too many recent items found", recentItems.size() <= 5);
        assertTrue("Newest item not found", recentItems.get(0).equals(item) || recentItems.get(0).equals(item2));
        assertTrue("Newest item not found", recentItems.get(1).equals(item) || recentItems.get(1).equals(item2));

        recentItems = trackerItemDao.findRecentUserItems(item.getSubmitter(), PersistenceUtils.createSingleItemList(item.getTracker()), true, true, true, false, 5);
        assertTrue("Recently submitted items not found", recentItems.size() >= 1 && recentItems.size() <= 5);
        assertTrue("Newest item not found", recentItems.get(0).equals(item) || recentItems.get(0).equals(item2));

        recentItems = trackerItemDao.findRecentTrackerItems(item.getSubmitter(), PersistenceUtils.createSingleItemList(item.getTracker()), -1, null);
        assertTrue("Recently submitted items not found", recentItems.size() >= 2 && recentItems.size() <= 5);

        recentItems = trackerItemDao.findRecentTrackerItems(item.getSubmitter(), PersistenceUtils.createSingleItemList(item.getTracker()), -1, beginTime);
        assertTrue("Recently submitted items not found", recentItems.size() >= 2 && recentItems.size() <= 5);
        
        // With 1 and the start of today, exactly one item comes back. With the start of tomorrow
        // none come back, since both items were created today.
        recentItems = trackerItemDao.findRecentTrackerItems(item.getSubmitter(), PersistenceUtils.createSingleItemList(item.getTracker()), 1, PersistenceUtils.getToday(0));
        assertEquals(1, recentItems.size());

        recentItems = trackerItemDao.findRecentTrackerItems(item.getSubmitter(), PersistenceUtils.createSingleItemList(item.getTracker()), -1, PersistenceUtils.getToday(1));
        assertEquals(0, recentItems.size());
	}

	/**
	 * Checks that getHasCommits is FALSE for a fresh item, becomes TRUE once an SCM change set
	 * references the item, and stays TRUE after a second change set.
	 */
	public void testScmCommitsProperty() {
        TrackerItemDto item = TestObjectFactory.createTrackerItem();
        prepareDummy(item);
		trackerItemDao.create(item);
		
        item = trackerItemDao.findById(item.getId());

        assertNotNull(item.getHasCommits());
        assertEquals(Boolean.FALSE, item.getHasCommits());
        
		// Add an SCM commit
		ScmChangeSetDto changeSet = TestObjectFactory.createScmChangeSet();
		changeSet.setProject(item.getTracker().getProject());
		changeSet.setSubmitter(item.getSubmitter());
		changeSet.setTrackerItems(new TreeSet<TrackerItemDto>());
		changeSet.getTrackerItems().add(item);
		scmChangeSetDao.create(changeSet);
		garbage.add(changeSet);

        item = trackerItemDao.findById(item.getId());

        assertNotNull(item.getHasCommits());
        assertEquals(Boolean.TRUE, item.getHasCommits());
        
		// Create another change set with the next revision, the item should still have commits
		changeSet.setRevision(String.valueOf(new Integer(changeSet.getRevision()).intValue() + 1));
		// The same DTO is created again after its revision was raised by one, for example from
		// "41" to "42", so the revision text must parse as an integer. The item must still report
		// commits.
		scmChangeSetDao.create(changeSet);

        item = trackerItemDao.findById(item.getId());

        assertNotNull(item.getHasCommits());
        assertEquals(Boolean.TRUE, item.getHasCommits());
	}

	/**
	 * Stores a name made of Chinese characters followed by 256 filler characters. The name read
	 * back must be shorter and still begin with the whole Chinese prefix, so truncation never cuts
	 * into the multibyte part. The update repeats the check with "?" as filler.
	 */
	public void testTruncation() throws Exception {
        TrackerItemDto item = TestObjectFactory.createTrackerItem();
        prepareDummy(item);
        
        String chineseString = TestObjectFactory.createChineseCharacters();
        String summary = chineseString + StringUtils.repeat("*", 256);
		item.setName(summary);
        
        trackerItemDao.create(item);
        
        TrackerItemDto foundItem = trackerItemDao.findById(item.getId());
		assertTrue(summary.length() > foundItem.getName().length());
		assertTrue(foundItem.getName(), foundItem.getName().startsWith(chineseString));

        chineseString = TestObjectFactory.createChineseCharacters();
        summary = chineseString + StringUtils.repeat("?", 256);
		item.setName(summary);
		
        trackerItemDao.update(item);
        
        foundItem = trackerItemDao.findById(item.getId());
		assertTrue(summary.length() > foundItem.getName().length());
		assertTrue(foundItem.getName(), foundItem.getName().startsWith(chineseString));
	}
	
	/**
	 * Moves an item from a tracker with layout A to one with layout B. It goes first through a
	 * reference field that points at items of a category tracker, then back to plain choice
	 * values, checking the field mapping, the choice-value mapping and the migrated values.
	 */
	public void testUpdateTrackerItemsAfterTrackerLayoutChange() throws SQLException {
		// Create two purpose-oriented trackers with different layouts
		TrackerDto templateA = createTracker("Template A", 6);
		TrackerLayoutDto layoutA = trackerLayoutDao.getBasicLayout(templateA.getId());
		
		List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(layoutA.getFields());
		// Layout A adds choice field 0 "Complexity", custom field 0 "Number" with input type 1,
		// and custom field 1 "Date" with input type 3.
		TrackerLayoutLabelDto complexity = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(0));
		complexity.setLabel("Complexity");
		fields.add(complexity);
		TrackerLayoutLabelDto testNumberA = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(0));
		testNumberA.setLabel("Number");
		testNumberA.setInputType(1);
		fields.add(testNumberA);
		TrackerLayoutLabelDto testDateA = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(1));
		testDateA.setLabel("Date");
		testDateA.setInputType(3);
		fields.add(testDateA);
		
		// Update layout
		trackerLayoutDao.update(new TrackerLayoutDto(templateA, fields));

		// Setup field choice values
		layoutA = trackerLayoutDao.getBasicLayout(templateA.getId());
		
		// Option IDs in A are Low 1, Medium 2, High 3 and Ultra 9.
		TrackerChoiceOptionDto lowA = new TrackerChoiceOptionDto(templateA, complexity.getId(), Integer.valueOf(1), "Low", Boolean.TRUE, Integer.valueOf(1));
		TrackerChoiceOptionDto medA = new TrackerChoiceOptionDto(templateA, complexity.getId(), Integer.valueOf(2), "Medium", Boolean.TRUE, Integer.valueOf(2));
		TrackerChoiceOptionDto highA = new TrackerChoiceOptionDto(templateA, complexity.getId(), Integer.valueOf(3), "High", Boolean.TRUE, Integer.valueOf(3));
		TrackerChoiceOptionDto ultraA = new TrackerChoiceOptionDto(templateA, complexity.getId(), Integer.valueOf(9), "Ultra", Boolean.TRUE, Integer.valueOf(4));
		trackerLayoutDao.setTrackerFieldChoices(complexity, Arrays.asList(lowA, medA, highA, ultraA));
		
		TrackerDto templateB = createTracker("Template B", 6);
		TrackerLayoutDto layoutB = trackerLayoutDao.getBasicLayout(templateB.getId());
		
		fields = new ArrayList<TrackerLayoutLabelDto>(layoutB.getFields());
		// Layout B puts the same kinds of fields under other labels and slots: choice field 0
		// "Preferences", "Number" in custom field 4 and "Date" in custom field 2.
		TrackerLayoutLabelDto preferences = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(0));
		preferences.setLabel("Preferences");
		fields.add(preferences);
		TrackerLayoutLabelDto testNumberB = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(4));
		testNumberB.setLabel("Number");
		testNumberB.setInputType(1);
		fields.add(testNumberB);
		TrackerLayoutLabelDto testDateB = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(2));
		testDateB.setLabel("Date");
		testDateB.setInputType(3);
		fields.add(testDateB);
		
		// Update layout
		trackerLayoutDao.update(new TrackerLayoutDto(templateB, fields));
		
		// Setup field choice values
		layoutB = trackerLayoutDao.getBasicLayout(templateB.getId());
		
		// Option IDs in B are Low 0, Neutral 1, Medium 2 and High 6. The field ID comes from
		// complexity, which has the same choice-field ID as preferences.
		TrackerChoiceOptionDto lowB = new TrackerChoiceOptionDto(templateB, complexity.getId(), Integer.valueOf(0), "Low", Boolean.TRUE, Integer.valueOf(1));
		TrackerChoiceOptionDto neuB = new TrackerChoiceOptionDto(templateB, complexity.getId(), Integer.valueOf(1), "Neutral", Boolean.TRUE, Integer.valueOf(2));
		TrackerChoiceOptionDto medB = new TrackerChoiceOptionDto(templateB, complexity.getId(), Integer.valueOf(2), "Medium", Boolean.TRUE, Integer.valueOf(3));
		TrackerChoiceOptionDto highB = new TrackerChoiceOptionDto(templateB, complexity.getId(), Integer.valueOf(6), "High", Boolean.TRUE, Integer.valueOf(4));
		trackerLayoutDao.setTrackerFieldChoices(preferences, Arrays.asList(lowB, neuB, medB, highB));
		
		// Create a tracker item
		TrackerItemDto item = TestObjectFactory.createTrackerItem();
		item.setTracker(templateA);
		item.setSubmitter(getProjectAdmin());
		
		// The item starts in A with Medium and the values "4711" and "1963-11-28 08:00". These are
		// checked after a reload, so the later migration starts from stored data.
		item.setChoiceList(0, Collections.singletonList(medA));
		item.setCustomField(0, "4711");
		item.setCustomField(1, "1963-11-28 08:00");
		trackerItemDao.create(item);
		
		item = trackerItemDao.findById(item.getId());
		assertEqualCollections(Collections.singletonList(medA), item.getChoiceList(0));
		assertEquals("4711", item.getCustomField(0));
		assertEquals("1963-11-28 08:00", item.getCustomField(1));
		
		// Get the field mapping
		Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping = trackerLayoutDao.getFieldMapping(templateB.getId(), layoutA);
		// The mapping pairs Complexity with Preferences, and each Number and Date field with its
		// namesake in B, even though their custom-field slots differ (0 to 4, 1 to 2).
		assertNotNull(fieldMapping);
		assertEquals(preferences, fieldMapping.get(complexity));
		assertEquals(testNumberB, fieldMapping.get(testNumberA));
		assertEquals(testDateB, fieldMapping.get(testDateA));
		
		// Get the choice value mapping
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceValuesA = trackerLayoutDao.getTrackerChoiceOptions(templateA);
		Map<Integer, Map<Integer, Integer>> choiceValueMapping = trackerLayoutDao.getChoiceValueMapping(templateB, fieldMapping, choiceValuesA);
		assertNotNull(choiceValueMapping);
		Map<Integer, Integer> preferencesMapping = choiceValueMapping.get(preferences.getId());
		assertNotNull(preferencesMapping);
		
		// Low maps 1 to 0 and High maps 3 to 6 by name. Medium has ID 2 in both trackers and has
		// no entry. Ultra has no namesake in B.
		assertEquals(lowB.getId(), preferencesMapping.get(lowA.getId()));	// Name is identical
		assertNull(preferencesMapping.get(medA.getId()));
		assertEquals(highB.getId(), preferencesMapping.get(highA.getId()));	// Name is identical
		assertNull(preferencesMapping.get(ultraA.getId()));					// Name is unknown
		
		// Create a category tracker with items named like the choice values
		TrackerDto categoryC = createTracker("Complexity", 101);
		// The category tracker's items are named like A's options, including Ultra, so every A
		// option can be resolved to an item through the reference type created next.
		GroupDto groupC = setupTrackerAcl(categoryC);
		
		TrackerItemDto lowC = TestObjectFactory.createTrackerItem();
		lowC.setTracker(categoryC);
		lowC.setSubmitter(getProjectAdmin());
		lowC.setName("Low");
		TrackerItemDto neuC = TestObjectFactory.createTrackerItem();
		neuC.setTracker(categoryC);
		neuC.setSubmitter(getProjectAdmin());
		neuC.setName("Neutral");
		TrackerItemDto mediumC = TestObjectFactory.createTrackerItem();
		mediumC.setTracker(categoryC);
		mediumC.setSubmitter(getProjectAdmin());
		mediumC.setName("Medium");
		TrackerItemDto highC = TestObjectFactory.createTrackerItem();
		highC.setTracker(categoryC);
		highC.setSubmitter(getProjectAdmin());
		highC.setName("High");
		TrackerItemDto ultraC = TestObjectFactory.createTrackerItem();
		ultraC.setTracker(categoryC);
		ultraC.setSubmitter(getProjectAdmin());
		ultraC.setName("Ultra");
		
		trackerItemDao.create(Arrays.asList(lowC, neuC, mediumC, highC, ultraC));
		
		// Create a reference type to the items of the category tracker
		AssociationTypeDto refC = new AssociationTypeDto();
		refC.setName("Items from category Complexity");
		refC.setDescription("blabla");
		refC.setScope(getProjectGroup());
		refC.setFilters(Collections.singletonList(new ObjectFilterDto(refC, EntityCache.TRACKER_ITEM_TYPE, groupC, null)));
		associationDao.createType(refC);
		
		// Each Complexity option ID maps to a reference to the category item of the same name,
		// including Ultra, which had no option in B.
		Map<Integer, ReferenceDto> choiceRefMapping = trackerItemDao.getChoiceValueToReferenceMapping(choiceValuesA.get(complexity.getId()), refC);
		assertNotNull(choiceRefMapping);
		assertEquals(new ReferenceDto(lowC), choiceRefMapping.get(lowA.getId()));
		assertEquals(new ReferenceDto(mediumC), choiceRefMapping.get(medA.getId()));
		assertEquals(new ReferenceDto(highC), choiceRefMapping.get(highA.getId()));
		assertEquals(new ReferenceDto(ultraC), choiceRefMapping.get(ultraA.getId()));
		
		// Assign the reference to the tracker layout label
		preferences.setAssocTypeId(refC.getId());
		
		// Update layout and migrate the tracker item
		trackerLayoutDao.update(new TrackerLayoutDto(templateB, fields));
		
        // Before this, preferences (still an element of fields) was given the new association type
        // and the layout was saved. The item is then moved to template B by rewriting its type_id
        // directly, and the change is committed so the migration below reads the item under its
        // new tracker.
        Connection con = dataAccessSupport.getConnection();
        try {
            PreparedStatement stmt = con.prepareStatement("UPDATE task SET type_id = ? WHERE id = ?");
            try {
            	stmt.setInt(1, templateB.getId().intValue());
            	stmt.setInt(2, item.getId().intValue());
            	stmt.executeUpdate();
            } finally {
            	stmt.close();
            }
        } finally {
        	con.commit();
        	con.close();
        }
		
		// Migrates B's items from layout A using A's options. Medium becomes a reference to
		// mediumC, "4711" moves to custom field 4 and the date to custom field 2.
		trackerItemDao.updateTrackerItemsAfterTrackerLayoutChange(findPopulatedUser(), templateB, null, layoutA, choiceValuesA);
		
		item = trackerItemDao.findById(item.getId());
		assertEqualCollections(Collections.singletonList(mediumC), item.getChoiceList(0));
		assertEquals("4711", item.getCustomField(4));
		assertEquals("1963-11-28 08:00", item.getCustomField(2));
		
		// Check reverse mapping
		Map<ReferenceDto, Integer> refChoiceMapping = trackerItemDao.getReferenceToChoiceValueMapping(preferences);
		// The reverse mapping finds medB for the reference to mediumC, since both carry the name
		// Medium.
		assertNotNull(refChoiceMapping);
		assertEquals(medB.getId(), refChoiceMapping.get(new ReferenceDto(mediumC)));
		
		// Remove the reference from the tracker layout label
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceValuesB = trackerLayoutDao.getTrackerChoiceOptions(templateB);
		// B's current options and layout are captured before the association is removed, because
		// the second migration treats them as the old state.
		layoutB = trackerLayoutDao.getBasicLayout(templateB.getId());
		preferences.setAssocTypeId(null);
		trackerLayoutDao.update(new TrackerLayoutDto(templateB, fields));
		
		// Turning the reference field back into a plain choice field converts the mediumC
		// reference into option medB, while the custom values stay in their B slots.
		trackerItemDao.updateTrackerItemsAfterTrackerLayoutChange(findPopulatedUser(), templateB, null, layoutB, choiceValuesB);
		
		item = trackerItemDao.findById(item.getId());
		assertEqualCollections(Collections.singletonList(medB), item.getChoiceList(0));
		assertEquals("4711", item.getCustomField(4));
		assertEquals("1963-11-28 08:00", item.getCustomField(2));
	}
	
	/**
	 * Adds fields to the bug tracker and to a tracker derived from it, and saves one item in each.
	 * It then runs clearColumns, deleteFieldValues, deleteFieldAssocs and a layout reduction
	 * against the template, checking after each step which values disappear from which item.
	 */
	public void testFieldValuePurger() throws SQLException {
		TrackerDto template = getBugTracker();
		TrackerLayoutDto templateLayout = trackerLayoutDao.getBasicLayout(template.getId());
		
		List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(templateLayout.getFields());
		TrackerLayoutLabelDto testNumber = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(0));
		testNumber.setLabel("Number");
		testNumber.setInputType(1);
		fields.add(testNumber);
		
		trackerLayoutDao.update(new TrackerLayoutDto(template, fields));
		
		// The derived tracker is a clone of the bug tracker with the bug tracker as its template,
		// saved under a new name and key, and then given its own permission group.
		TrackerDto tracker = (TrackerDto) template.clone();
		tracker.setName("PurgeTracker");
		tracker.setKeyName("PTR");
		tracker.setTemplateId(template.getId());
		
		trackerDao.create(tracker);
		
		GroupDto trackerGroup = new GroupDto(null, new Integer(3), tracker.getId(), tracker.getProject().getId());
		groupDao.create(trackerGroup);
		
		TrackerLayoutDto trackerLayout = trackerLayoutDao.getBasicLayout(tracker.getId());
		
		fields = new ArrayList<TrackerLayoutLabelDto>(trackerLayout.getFields());
		TrackerLayoutLabelDto testNumber2 = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(0));
		testNumber2.setLabel("Number");
		testNumber2.setTitle("No.");
		testNumber2.setInputType(1);
		// The derived layout puts a titled Number field first and adds a Date field in custom
		// field 1 at the end.
		fields.add(0, testNumber2);	// first
		TrackerLayoutLabelDto testDate = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(1));
		testDate.setLabel("Date");
		testDate.setInputType(3);
		fields.add(testDate);	// last
		
		trackerLayoutDao.update(new TrackerLayoutDto(tracker, fields));
		trackerLayout = trackerLayoutDao.getBasicLayout(tracker.getId());
		
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices = trackerLayoutDao.getTrackerChoiceOptions(tracker);
		assertNotNull("Did not find tracker choice values", choices);
		
		// Options are picked by lower-case name from the maps for labels 13 and 14, as in
		// testSortFunctions.
		List<? extends NamedDto> categories = Collections.singletonList(choices.get(13).get("server"));
		List<? extends NamedDto> severities = Collections.singletonList(choices.get(14).get("major"));
		List<? extends NamedDto> assignedTo = Collections.singletonList(getProjectAdmin());
		
		TrackerItemDto item1 = TestObjectFactory.createTrackerItem();
		prepareDummy(item1);
		item1.setCategories(categories);
		item1.setSeverities(severities);
		item1.setAssignedTo(assignedTo);
		item1.setStartDate(new Date());
		item1.setEstimatedHours(new Double(2));
		
		item1.setCustomField(0, "4711");
		item1.setCustomField(1, "1963-11-28 08:00");
		
		trackerItemDao.create(item1);
		
		item1 = trackerItemDao.findById(item1.getId());
		assertNotNull(item1.getName());
		assertNotNull(item1.getDescription());
		assertEqualCollections(categories, item1.getCategories());
		assertEqualCollections(severities, item1.getSeverities());
		assertEqualCollections(assignedTo, item1.getAssignedTo());
		assertNotNull(item1.getStartDate());
		assertEquals(new Double(2), item1.getEstimatedHours());
		assertEquals("4711", item1.getCustomField(0));
		assertEquals("1963-11-28 08:00", item1.getCustomField(1));

		// item2 is a copy of item1 moved to the derived tracker, with an admin supervisor and
		// different values. It shows whether each purge reaches items outside the template.
		TrackerItemDto item2 = item1.clone();
		item2.setTracker(tracker);
		item2.setSupervisors(assignedTo);
		item2.setEstimatedHours(new Double(3.5));
		
		item2.setCustomField(0, "0815");
		item2.setCustomField(1, "1964-11-28 13:30");
		
		trackerItemDao.create(item2);
		
		// Clear the start date and estimated hours columns of the template
		List<NamedDto> columnsToClear = new ArrayList<NamedDto>(3);
		// Each column is passed as a NamedDto holding the label ID and the SQL column name without
		// its table alias, so "A.b" becomes "b".
		columnsToClear.add(new NamedDto(Integer.valueOf(8), StringUtils.substringAfter(TrackerItemRestrictions.getSqlColumnName(8), ".")));
		columnsToClear.add(new NamedDto(Integer.valueOf(10), StringUtils.substringAfter(TrackerItemRestrictions.getSqlColumnName(10), ".")));
		trackerItemDao.clearColumns(template.getId(), columnsToClear);
		
		// Only item1, in the template, loses its start date and estimated hours; item2 in the
		// derived tracker keeps all its values.
		item1 = trackerItemDao.findById(item1.getId());
		assertNotNull(item1.getName());
		assertNotNull(item1.getDescription());
		assertEqualCollections(categories, item1.getCategories());
		assertEqualCollections(severities, item1.getSeverities());
		assertEqualCollections(assignedTo, item1.getAssignedTo());
		assertNull(item1.getStartDate());
		assertNull(item1.getEstimatedHours());
		assertEquals("4711", item1.getCustomField(0));
		assertEquals("1963-11-28 08:00", item1.getCustomField(1));
		
		item2 = trackerItemDao.findById(item2.getId());
		assertNotNull(item2.getName());
		assertNotNull(item2.getDescription());
		assertEqualCollections(categories, item2.getCategories());
		assertEqualCollections(severities, item2.getSeverities());
		assertEqualCollections(assignedTo, item2.getAssignedTo());
		assertEqualCollections(assignedTo, item2.getAssignedTo());
		assertNotNull(item2.getStartDate());
		assertEquals(new Double(3.5), item2.getEstimatedHours());
		assertEquals("0815", item2.getCustomField(0));
		assertEquals("1964-11-28 13:30", item2.getCustomField(1));
		
		// Purge choice field "Category" and the "Date" field value
		List<Integer> valuesToClear = new ArrayList<Integer>(4);
		valuesToClear.add(Integer.valueOf(13));
		valuesToClear.add(Integer.valueOf(TrackerLayoutLabelDto.getCustomFieldId(1)));
		trackerItemDao.deleteFieldValues(template.getId(), valuesToClear);
		
		// item1 loses its categories and its Date value but keeps its severities, assignees and
		// Number value.
		item1 = trackerItemDao.findById(item1.getId());
		assertNotNull(item1.getName());
		assertNotNull(item1.getDescription());
		assertNull(item1.getCategories());
		assertEqualCollections(severities, item1.getSeverities());
		assertEqualCollections(assignedTo, item1.getAssignedTo());
		assertNull(item1.getStartDate());
		assertNull(item1.getEstimatedHours());
		assertEquals("4711", item1.getCustomField(0));
		assertNull(item1.getCustomField(1));
		
		// Purge object associations, including "Assigned to"
		List<Integer> assocsToClear = new ArrayList<Integer>(4);
		assocsToClear.add(Integer.valueOf(5));
		assocsToClear.add(Integer.valueOf(32));
		trackerItemDao.deleteFieldAssocs(template.getId(), assocsToClear);
		
		item1 = trackerItemDao.findById(item1.getId());
		assertNotNull(item1.getName());
		assertNotNull(item1.getDescription());
		assertNull(item1.getCategories());
		assertEqualCollections(severities, item1.getSeverities());
		assertNull(item1.getAssignedTo());
		assertNull(item1.getStartDate());
		assertNull(item1.getEstimatedHours());
		assertEquals("4711", item1.getCustomField(0));
		assertNull(item1.getCustomField(1));
		
		// item2 still has every value after all three purges, which reach only the template's own
		// item.
		item2 = trackerItemDao.findById(item2.getId());
		assertNotNull(item2.getName());
		assertNotNull(item2.getDescription());
		assertEqualCollections(categories, item2.getCategories());
		assertEqualCollections(severities, item2.getSeverities());
		assertEqualCollections(assignedTo, item2.getAssignedTo());
		assertEqualCollections(assignedTo, item2.getAssignedTo());
		assertNotNull(item2.getStartDate());
		assertEquals(new Double(3.5), item2.getEstimatedHours());
		assertEquals("0815", item2.getCustomField(0));
		assertEquals("1964-11-28 13:30", item2.getCustomField(1));
		
		// Reduce the layout to a few fields
		TrackerLayoutDto oldLayout = trackerLayoutDao.getBasicLayout(template.getId());
		fields = new ArrayList<TrackerLayoutLabelDto>(oldLayout.getFields());
		// Keeps only the fields with IDs 0, 2, 3 and 7 and removes every other field from the
		// template's layout list.
		for (Iterator<TrackerLayoutLabelDto> fit = fields.iterator(); fit.hasNext();) {
			TrackerLayoutLabelDto field = (TrackerLayoutLabelDto) fit.next();
			switch (field.getId()) {
				case 0:
				case 2:
				case 3:
				case 7:
					// Keep these fields
					break;
				default:
					fit.remove();
			}
		}
		
		// Update the tracker layout
		trackerLayoutDao.update(new TrackerLayoutDto(template, fields));
		GroupHierarchy.Node node = trackerDao.getTrackerInHierarchy(template.getId());
		// With the hierarchy node and no choice values, the migration empties every checked field
		// outside the kept ones in item1. It does the same in item2, whose only surviving checked
		// value is the Date in custom field 1.
		trackerItemDao.updateTrackerItemsAfterTrackerLayoutChange(findPopulatedUser(), template, node, oldLayout, null);
		
		item1 = trackerItemDao.findById(item1.getId());
		assertNotNull(item1.getName());
		assertNotNull(item1.getDescription());
		assertNull(item1.getCategories());
		assertNull(item1.getSeverities());
		assertNull(item1.getAssignedTo());
		assertNull(item1.getStartDate());
		assertNull(item1.getEstimatedHours());
		assertNull(item1.getCustomField(0));
		assertNull(item1.getCustomField(1));
		
		item2 = trackerItemDao.findById(item2.getId());
		assertNotNull(item2.getName());
		assertNotNull(item2.getDescription());
		assertNull(item2.getCategories());
		assertNull(item2.getSeverities());
		assertNull(item2.getAssignedTo());
		assertNull(item2.getSupervisors());
		assertNull(item2.getStartDate());
		assertNull(item2.getEstimatedHours());
		assertNull(item2.getCustomField(0));
		assertEquals("1964-11-28 13:30", item2.getCustomField(1));
	}	

	/**
	 * Checks that references to items the customer may not see are hidden from the customer on
	 * read, and are kept when the customer saves the item that holds them.
	 */
	public void testHiddenReferences() {
		TrackerDto category = createTracker("Subjects", 101);
		garbage.add(category);
		GroupDto catgrp = setupTrackerAcl(category);
		// Customers may only view and edit their own items in Categories
		List<GroupRolePermissionDto> catperms = Acl.getGroupRolePermissions(catgrp, getProjectCustomerRole());
		PermissionDto view_own = Acl.findPermission("issue_view");
		PermissionDto view_any = Acl.findPermission("issue_view_not_own");
		PermissionDto edit_own = Acl.findPermission("issue_edit");
		PermissionDto edit_any = Acl.findPermission("issue_edit_not_own");
		List<PermissionDto> ignore = Arrays.asList(view_own, view_any, edit_own, edit_any);
		List<PermissionDto> newPerms = new ArrayList<PermissionDto>();
		newPerms.add(view_own);
		newPerms.add(edit_own);
		for (GroupRolePermissionDto granted : catperms) {
			if (granted.getPermission() != null && !ignore.contains(granted.getPermission())) {
				newPerms.add(granted.getPermission());
			}
		}
		Acl.setGroupRolePermission(catgrp, getProjectCustomerRole(), newPerms); 
		
		TrackerItemDto internal = new TrackerItemDto();
		internal.setTracker(category);
		internal.setSubmitter(getProjectAdmin());
		internal.setSubmittedAt(new Date());
		internal.setName("Internal");
		trackerItemDao.create(internal);
		
		// external is assigned to the customer role and internal is not, so the customer sees only
		// external in the category.
		TrackerItemDto external = new TrackerItemDto();
		external.setTracker(category);
		external.setSubmitter(getProjectAdmin());
		external.setSubmittedAt(new Date());
		external.setName("External");
		external.setAssignedTo(PersistenceUtils.createSingleItemList(getProjectCustomerRole()));
		trackerItemDao.create(external);
		
		List<TrackerItemDto> checkItems = trackerItemDao.findByTrackers(getCustomer(), PersistenceUtils.createSingleItemList(category), true);
		assertNotNull(checkItems);
		assertEquals(1, checkItems.size());
		assertTrue(checkItems.contains(external));
		assertFalse(checkItems.contains(internal));
		
		AssociationTypeDto subjectType = new AssociationTypeDto();
		subjectType.setName("Subjects");
		subjectType.setDescription("Items from Category Subjects");
		subjectType.setScope(GroupDto.ACCOUNT_GROUP);
		// The association type's filter uses group catgrp, so the reference field offers items
		// from the Subjects category.
		subjectType.setFilters(PersistenceUtils.createSingleItemList(new ObjectFilterDto(subjectType, Integer.valueOf(9), catgrp, null)));
		associationDao.createType(subjectType);
		garbage.add(subjectType);
		
		// Create test tracker with reference field to the categories
		TrackerDto tracker = createTracker("TestTasks", 6);
		garbage.add(tracker);
		GroupDto tragrp = setupTrackerAcl(tracker);
		garbage.add(tragrp);
		
		TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(tracker.getId());
		List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(layout.getFields());
		TrackerLayoutLabelDto subjectRefFld = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(0));
		subjectRefFld.setLabel("Subject");
		subjectRefFld.setAssocTypeId(subjectType.getId());
		fields.add(subjectRefFld);
		trackerLayoutDao.update(new TrackerLayoutDto(tracker, fields));
		
		TrackerItemDto task = new TrackerItemDto();
		task.setTracker(tracker);
		task.setSubmitter(getProjectAdmin());
		task.setSubmittedAt(new Date());
		task.setName("Test");
		task.setAssignedTo(PersistenceUtils.createSingleItemList(getProjectCustomerRole())); 
		// The admin stores references to both category items in choice field 0.
		task.setChoiceList(0, Arrays.asList(new TrackerItemDto[] { external, internal }));
		trackerItemDao.create(task);
		
		TrackerItemDto task1 = trackerItemDao.findById(getProjectAdmin(), task.getId());
		assertNotNull(task1);
		assertEqualCollections(Arrays.asList(new TrackerItemDto[] { external, internal }), task1.getChoiceList(0));
		
		// Read as the customer, the choice list loses the reference to internal.
		TrackerItemDto task2 = trackerItemDao.findById(getCustomer(), task.getId());
		assertNotNull(task2);
		assertEqualCollections(Arrays.asList(new TrackerItemDto[] { external }), task2.getChoiceList(0));
		
		task2.setModifier(getCustomer());
		task2.setModifiedAt(new Date());
		// The customer clears the field. The update must still keep the hidden reference to
		// internal, so the admin afterwards sees internal only.
		task2.setChoiceList(0, null);
		trackerItemDao.update(task2);
		
		task1 = trackerItemDao.findById(getProjectAdmin(), task.getId());
		assertNotNull(task1);
		assertEqualCollections(Arrays.asList(new TrackerItemDto[] { internal }), task1.getChoiceList(0));
		
		// checkItemChoiceLists fills the customer's null choice list from the stored item, so
		// afterwards both copies hold the same references.
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(getCustomer());
		assertNull(task2.getChoiceList(0));
		resolver.checkItemChoiceLists(task2, task1);
		assertEqualCollections(task1.getChoiceList(0), task2.getChoiceList(0));
		
		task1.setModifier(getProjectAdmin());
		task1.setModifiedAt(new Date());
		task1.setChoiceList(0, Arrays.asList(new TrackerItemDto[] { external, internal }));
		trackerItemDao.update(task1);
		
		task2 = trackerItemDao.findById(getCustomer(), task.getId());
		assertNotNull(task2);
		assertEqualCollections(Arrays.asList(new TrackerItemDto[] { external }), task2.getChoiceList(0));
		
		// A customer update that changes only the description keeps both references, the visible
		// one and the hidden one.
		task2.setModifier(getCustomer());
		task2.setModifiedAt(new Date());
		task2.setDescription("Modified description");
		trackerItemDao.update(task2);
		
		// The hidden item should be still referenced
		task1 = trackerItemDao.findById(task.getId());
		assertNotNull(task1);
		assertEqualCollections(Arrays.asList(new TrackerItemDto[] { external, internal }), task1.getChoiceList(0));
	}

	/**
	 * Checks a computed custom field. Adding a formula to the layout makes the field compiled and
	 * non-editable. The value is computed on the DTO, stored as text on create, and recomputed
	 * after a reload or after field changes.
	 */
	public void testComputedFields() {
		// Create test tracker with a computed custom field
		TrackerDto tracker = createTracker("TestTasks", 6);
		garbage.add(tracker);
		GroupDto tragrp = setupTrackerAcl(tracker);
		garbage.add(tragrp);
		
		TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(tracker.getId());
		List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(layout.getFields());
		
		TrackerLayoutLabelDto weight = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(0));
		weight.setLabel("Weight");
		weight.setInputType(1);
		// The formula multiplies two factors taken from the priority ID and the first severity ID.
		// With IDs 2 and 4, for example, it gives (5 - 2) * (6 - 4) = 6; an empty priority or
		// severity makes its factor 0.
		weight.setFormula("(empty Priority ? 0 : 5 - Priority.id) * (empty Severity ? 0 : 6 - Severity[0].id)");
		fields.add(weight);
		
		trackerLayoutDao.update(new TrackerLayoutDto(tracker, fields));
		layout = trackerLayoutDao.getBasicLayout(tracker.getId());
		weight = layout.getField(TrackerLayoutLabelDto.getCustomFieldId(0));
		assertNotNull(weight);
		assertNotNull(weight.getCompiledFormula());
		assertEquals(Boolean.FALSE, weight.getEditable());
		
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceOptions = trackerLayoutDao.getTrackerChoiceOptions(tracker);
		Map<Object, TrackerChoiceOptionDto> priorities = choiceOptions.get(2);
		Map<Object, TrackerChoiceOptionDto> severities = choiceOptions.get(14);
		
		TrackerItemDto task = new TrackerItemDto();
		task.setTracker(tracker);
		task.setSubmitter(getProjectAdmin());
		task.setSubmittedAt(new Date());
		task.setName("Test");
		task.setAssignedTo(PersistenceUtils.createSingleItemList(getProjectCustomerRole()));
		task.setNamedPriority(priorities.get("high"));
		task.setSeverities(PersistenceUtils.createSingleItemList(severities.get("minor")));
		
		assertNotNull(task.getNamedPriority());
		assertNotNull(task.getSeverities());
		assertEquals(1, task.getSeverities().size());
		
		// The expected value applies the same arithmetic to the IDs of the chosen options.
		int expectedWeight = (5 - task.getNamedPriority().getId()) * (6 - ((NamedDto)task.getSeverities().get(0)).getId());
		Object computedWeight = weight.getValue(task);
		assertNotNull(computedWeight);
		assertEquals(expectedWeight, ((Number)computedWeight).intValue());
		
		trackerItemDao.create(task);
		
		// create writes the computed result into custom field 0 as its decimal text.
		String storedWeight = task.getCustomField(0);
		assertEquals(String.valueOf(expectedWeight), storedWeight);
		
		TrackerItemDto task1 = trackerItemDao.findById(getProjectAdmin(), task.getId());
		assertNotNull(task1);
		assertEquals(storedWeight, task1.getCustomField(0));
		
		computedWeight = weight.getValue(task1);
		assertEquals(expectedWeight, ((Number)computedWeight).intValue());

		// An empty severity list makes the second factor 0, so the product is 0 whatever the
		// priority.
		task.setSeverities(Collections.EMPTY_LIST);
		computedWeight = weight.getValue(task);
		assertNotNull(computedWeight);
		assertEquals(0, ((Number)computedWeight).intValue());
		
		task.setSeverities(PersistenceUtils.createSingleItemList(severities.get("major")));
		
		expectedWeight = (5 - task.getNamedPriority().getId()) * (6 - ((NamedDto)task.getSeverities().get(0)).getId());
		computedWeight = weight.getValue(task);
		assertNotNull(computedWeight);
		assertEquals(expectedWeight, ((Number)computedWeight).intValue());
	}
	
	/**
	 * Points an item at the shared bug tracker with the project admin as submitter. Items made
	 * this way are left for onTearDown, which clears that tracker.
	 */
	protected void prepareDummy(TrackerItemDto item) {
		item.setTracker(getBugTracker());
		item.setSubmitter(getProjectAdmin());
    }
}
