/*
 * Tests the tracker item filter expression language. The date helpers, list-membership functions,
 * filter-string encoding, EL parsing, SQL criteria generation and item evaluation are each checked
 * against fixed expectations. The fixtures come from the inherited project and tracker test base,
 * which supplies the admin user, project, role and bug tracker, plus entityReferenceResolver,
 * trackerLayoutDao and dataAccessSupport. testConversion pushes one encoded filter string through
 * three consumers in turn: the EL parser, the criteria parser and the evaluator.
 * testNormalizeFieldRefs compiles expressions that name fields by label or by customField index
 * and checks both the rewritten expression and its computed value.
 */
package com.oblavel.codebeamer.persistence.utils;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.test.AbstractProjectTrackerPersistenceTests;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterEL;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterExpression;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.el.ValueExpression;

/**
 * Testing tracker item filter expression language
 */
public class TrackerItemFilterELTests extends AbstractProjectTrackerPersistenceTests {
	public TrackerItemFilterELTests() {
		//Nothing to do
	}

	/**
	 * Testing date arithmetic functions
	 */
	public void testDateArithmetic() throws ParseException {
		final Date today = TrackerItemFilterEL.decodeDate("today");
		assertNotNull(today);

		// Truncating today to its day start and shifting back one day must give exactly the date
		// that "yesterday" decodes to, so "yesterday" means the start of the previous day.
		final Date todayStart = TrackerItemFilterEL.truncateDate(today, "day");
		final Date yesterday2= TrackerItemFilterEL.shiftDate(todayStart, -1, "day");
		final Date yesterday = TrackerItemFilterEL.decodeDate("yesterday");

		assertEquals(yesterday2, yesterday);

        final Date birthday = TrackerItemFilterEL.decodeDate("1963-11-28");
        assertNotNull(birthday);

        // Shifting the day start by +1 must land strictly after it, which checks the sign of the
        // shift amount.
        final Date tomorrow = TrackerItemFilterEL.shiftDate(todayStart, 1, "day");
        assertTrue(tomorrow.after(todayStart));
    }

	/**
	 * Testing list membership functions
	 */
	public void testInFunctions() {
		final UserDto bond = getProjectAdmin();
		// klaus exists only in memory with id 2811, and he appears in neither encoded list.
		final UserDto klaus = new UserDto(2811, "klaus");

		final ProjectDto project = getProject();
		final UserDto projectAdmin = getProjectAdmin();

		final RoleDto projectAdminRole = getProjectAdminRole();

		// The list holds the admin user and the admin role. principalsInList passes when any
		// principal matches: klaus plus projectAdmin passes, klaus plus nobody fails.
		String userList = entityReferenceResolver.encodeReferences(Arrays.<NamedDto>asList(bond, projectAdminRole));

		assertTrue(TrackerItemFilterEL.userInList(bond, project, userList));
		assertFalse(TrackerItemFilterEL.userInList(klaus, project, userList));
		assertTrue(TrackerItemFilterEL.userInList(projectAdmin, project, userList));

		final UserDto nobody = new UserDto(23245, "nobody");
		assertTrue(TrackerItemFilterEL.principalsInList(Arrays.asList(klaus, projectAdmin), project, userList));
        assertFalse(TrackerItemFilterEL.principalsInList(Arrays.asList(klaus, nobody), project, userList));

		userList = entityReferenceResolver.encodeReferences(Arrays.asList(bond, projectAdmin));
		// Here the list holds only users, yet a principal set of klaus and the admin role is
		// expected to match.
		assertTrue(TrackerItemFilterEL.principalsInList(Arrays.<NamedDto>asList(klaus, projectAdminRole), project, userList));

		// Number
		assertTrue(TrackerItemFilterEL.valueInList(Integer.valueOf(2), 2L, (short) 1));
		assertTrue(TrackerItemFilterEL.valueInList(2.5d, 2.5f, BigDecimal.valueOf(3.25d)));

		// String
		assertTrue(TrackerItemFilterEL.valueInList("A", "A", "B", "C"));

		// User
		assertTrue(TrackerItemFilterEL.valueInList(bond, nobody, projectAdminRole, null, bond.clone()));

		// Other
		final TrackerDto bugTracker = getBugTracker();

		String objectList = entityReferenceResolver.encodeReferences(Arrays.<DescribeableDto>asList(project, bugTracker));
		assertTrue(TrackerItemFilterEL.objectInList(bugTracker, objectList));
		assertFalse(TrackerItemFilterEL.objectInList(bond, objectList));
		// objectsInList is true when any element is listed, here the project. It is false when
		// none are, even with a null element, and false for a null collection.
		assertTrue(TrackerItemFilterEL.objectsInList(Arrays.<NamedDto>asList(bond, project), objectList));
		assertFalse(TrackerItemFilterEL.objectsInList(Arrays.asList(bond, null, projectAdmin), objectList));
		assertFalse(TrackerItemFilterEL.objectsInList(null, objectList));

		// objectIdInList matches on getId(): klaus's 2811 is among the ids. In the next assertion
		// his id is absent from the other users' ids.
		assertTrue(TrackerItemFilterEL.objectIdInList(klaus, 1, 2652, 2811));
		assertFalse(TrackerItemFilterEL.objectIdInList(klaus, bond.getId(), nobody.getId(), projectAdmin.getId()));

		assertTrue(TrackerItemFilterEL.objectIdsInList(Arrays.asList(bond, klaus), 1, 2652, 2811));
		// No user among bond, projectAdmin and nobody carries klaus's id.
		assertFalse(TrackerItemFilterEL.objectIdsInList(Arrays.asList(bond, projectAdmin, nobody), klaus.getId()));
	}

	// Test filter expression to SQL where clause conversion
	public void testConversion() {
		final UserDto bond = getProjectAdmin();
		// This klaus has id 2, and he is the only assignee of the item, so the negated assigned-to
		// condition sees a non-empty list that does not contain bond.
		final UserDto klaus = new UserDto(2, "klaus");
		final TrackerDto bugTracker = getBugTracker();

		// Every field value is chosen so that all eleven conditions below hold. Id 10 is in 5, 8,
		// 10. Bond is the submitter. Submission is now, which falls between 2009-03-01 and
		// Tomorrow. Status 6 is in 5:6. The name starts with "Test". Custom field 0, "3", is below
		// 5. Choices 4 and 9 avoid 1 and 2.
		final TrackerItemDto item = new TrackerItemDto();
		final String bondList = entityReferenceResolver.encodeReferences(Collections.singletonList(bond));

		item.setTracker(bugTracker);
		item.setId(10);
		item.setSubmittedAt(new Date());
		item.setSubmitter(bond);
		item.setName ("Test task");
		item.setStatus (new NamedDto (6, "Closed"));
		item.setAssignedTo(Collections.singletonList(klaus));
		item.setCustomField(0, "3");
		item.setCustomField(1, TrackerLayoutLabelDto.getGMTDateTimeFormat().format(new Date()));
		item.setChoiceList(0, Arrays.asList(new NamedDto(4, "Unknown"), new NamedDto(9, "Infinite")));

		EntityCache cache = EntityCache.getInstance(null);

		// klaus is put into the shared entity cache under the user type before the layout is
		// parsed and the item evaluated.
		cache.put(EntityCache.USER_TYPE, klaus);

		// The basic layout is cloned and its fields copied into a new list before the three custom
		// fields are appended. The test layout is then rebuilt from that list.
		TrackerLayoutDto layout = (TrackerLayoutDto)trackerLayoutDao.getBasicLayout(bugTracker.getId()).clone();
		List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(layout.getFields());
	
		// Add custom number field
		TrackerLayoutLabelDto customInt = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(0));
		// Add cusom date field
		TrackerLayoutLabelDto customDate = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(1));
		// Add choice field
		TrackerLayoutLabelDto customChoice = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(0));

		// The expected SQL shows the effect of these input types: 1 on custom field 0 gives an
		// integer cast on field_value, and 3 on custom field 1 gives a comparison against a GMT
		// date-time string.
		customInt.setInputType(1);
		customDate.setInputType(3);

		fields.add(customInt);
		fields.add(customDate);
		fields.add(customChoice);

		layout = new TrackerLayoutDto(bugTracker, fields);
		
		StringBuilder buffer = new StringBuilder(128);

		// Each call appends "fieldId,operator,value" with ";" between entries. A true third
		// argument prefixes the value with "!". Comma lists become "| "-separated, user reference
		// lists are wrapped in brackets, colon lists are kept, and a null value is written as
		// "null".
		TrackerItemFilterExpression.encode(layout.getField(0), "in", false, "null, 5, 8, 10", buffer);
		TrackerItemFilterExpression.encode(layout.getField(6), "in", false, bondList, buffer);
		TrackerItemFilterExpression.encode(layout.getField(4), "greater", false, "2009-03-01", buffer);
		TrackerItemFilterExpression.encode(layout.getField(4), "less", false, "Tomorrow", buffer);
		TrackerItemFilterExpression.encode(layout.getField(5), "in", true, "null, " + bondList, buffer);
		TrackerItemFilterExpression.encode(layout.getField(7), "in", false, "null:5:6", buffer);
		TrackerItemFilterExpression.encode(layout.getField(3), "startsWith", false, "Test", buffer);
		TrackerItemFilterExpression.encode(layout.getField(80), "unset", false, null, buffer);
		// Custom fields 0 and 1 and choice field 0 encode under ids 10000, 10001 and 1000, as the
		// expected string shows.
		TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.getCustomFieldId(0)), "less", false, "5", buffer);
		TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.getCustomFieldId(1)), "greater", false, "yesterday", buffer);
		TrackerItemFilterExpression.encode(layout.getField(TrackerLayoutLabelDto.getChoiceFieldId(0)), "in", true, "null:1:2", buffer);

		final String filterExpression = buffer.toString();
		assertEquals("0,in,null| 5| 8| 10;6,in,[" + bondList + "];"
			+ "4,greater,2009-03-01;"
			+ "4,less,Tomorrow;"
			+ "5,in,![null| " + bondList + "];"
			+ "7,in,null:5:6;"
			+ "3,startsWith,Test;"
			+ "80,unset,null;"
			+ "10000,less,5;10001,greater,yesterday;"
			+ "1000,in,!null:1:2", filterExpression);

		// The whole filter parses to one Boolean EL expression with conditions joined by &&. An
		// "in" list containing null becomes "empty $id || …", negation wraps the condition in !(
		// ), and date values go through fn:Date.
		ValueExpression expr = TrackerItemFilterEL.parse(layout, filterExpression);
		assertNotNull(expr);
		assertEquals(Boolean.class, expr.getExpectedType());
		
		// Testing parsed correctness
		assertEquals("${fn:valueInList($0, null, 5,8,10) && " +
			"fn:userInList($6, project, \"" + bondList + "\")" +
			" && $4 > fn:Date(\"2009-03-01\")" +
			" && $4 < fn:Date(\"Tomorrow\")" +
			" && !(empty $5 || fn:principalsInList($5, project, \"" + bondList + "\"))" +
			" && (empty $7 || fn:objectIdInList($7, 5,6))" +
			" && fn:startsWith($3, \"Test\")" +
			" && empty $80" +
			" && $10000 < 5" +
			" && $10001 > fn:Date(\"yesterday\")" +
			" && !(empty $1000 || fn:objectIdsInList($1000, 1,2))}", expr.getExpressionString());

		Criteria criteria = new Criteria();

		// The same string is turned into SQL criteria with bond as the current user. Field 0 maps
		// to TASK.id, 6 to submitted_by, 4 to submitted_at, 5 to an association with label 5, 7 to
		// status_id, 3 to summary and 80 to details. For the negated user list, the criteria also
		// look up the user's roles through the acl tables.
		TrackerItemFilterExpression.parse(layout, filterExpression, new TrackerItemFilterExpression.CriteriaParseHandler(bond, criteria));

		final String criteriaString = criteria.toString();
		// The try block exists only because decodeDate declares ParseException.
		try {
			assertEquals("(TASK.id IS NULL OR TASK.id IN (5, 8, 10))"
					+ " AND TASK.submitted_by  IN (" + bond.getId() + ")"
					+ " AND TASK.submitted_at > " + dataAccessSupport.getDatabaseProvider().databaseString(TrackerItemFilterEL.decodeDate("2009-03-01"))
					+ " AND TASK.submitted_at < " + dataAccessSupport.getDatabaseProvider().databaseString(TrackerItemFilterEL.decodeDate("Tomorrow"))
					+ " AND EXISTS (SELECT 1 FROM object_association CV WHERE CV.from_type_id = 9" +
							" AND CV.from_id = TASK.id AND ((CV.label_id = 5)))"
					+ " AND NOT EXISTS (SELECT 1 FROM object_association CV WHERE CV.from_type_id = 9" +
							" AND CV.from_id = TASK.id AND ((CV.label_id = 5" +
							" AND ((CV.to_type_id = 1 AND CV.to_id = " + bond.getId() + ")))) UNION " +
							"SELECT RAS.id FROM object_association RAS " +
							"INNER JOIN acl_group_user_role GUR ON GUR.role_id = RAS.to_id AND GUR.user_id IN (" + bond.getId() + ") " +
							"WHERE RAS.from_type_id = 9 AND RAS.from_id = TASK.id AND RAS.label_id = 5 AND RAS.to_type_id = 13 " +
							"UNION SELECT RAS.id FROM object_association RAS " +
							"INNER JOIN acl_linked_role LRL ON LRL.role_id = RAS.to_id " +
							"INNER JOIN acl_group_user_role GUR ON GUR.group_id = 1" +
							" AND GUR.role_id = LRL.linked_role_id AND GUR.user_id IN (" + bond.getId() + ") " +
							"WHERE RAS.from_type_id = 9 AND RAS.from_id = TASK.id AND RAS.label_id = 5 AND RAS.to_type_id = 13)"
					+ " AND (TASK.status_id IS NULL OR TASK.status_id  IN (5,6))"
					+ " AND TASK.summary LIKE 'Test%'"
					+ " AND TASK.details IS NULL"
					+ " AND EXISTS (SELECT 1 FROM task_field_value TFV WHERE TFV.task_id = TASK.id AND TFV.label_id = 10000" +
							" AND " + dataAccessSupport.getDatabaseProvider().getIntegerCastClause("TFV.field_value") + " < 5)"
					+ " AND EXISTS (SELECT 1 FROM task_field_value TFV WHERE TFV.task_id = TASK.id AND TFV.label_id = 10001" + 
							" AND TFV.field_value > '" + TrackerLayoutLabelDto.getGMTDateTimeFormat().format(TrackerItemFilterEL.decodeDate("yesterday")) + "')"
					+ " AND EXISTS (SELECT 1 FROM task_field_value CV WHERE CV.task_id = TASK.id AND ((CV.label_id = 1000)))" +
							" AND NOT EXISTS (SELECT 1 FROM task_field_value CV WHERE CV.task_id = TASK.id AND ((CV.label_id = 1000 AND CV.choice_id IN (1,2)))" +
							")", criteriaString);
		}
		catch (ParseException e) { /* is not possible */ }

		// Traced through the item fixture, every condition is true. For the negated assigned-to
		// condition, klaus is not empty and not bond, so !(false || false) holds.
		assertTrue(expr.getExpressionString(), TrackerItemFilterEL.evaluate(layout, item, expr));

		// A description makes "empty $80" false, so the whole conjunction fails.
		item.setDescription("Not empty");
		assertFalse(expr.getExpressionString(), TrackerItemFilterEL.evaluate(layout, item, expr));

		item.setDescription(null);
		// Custom field 0 set to 6 fails "$10000 < 5", while the description is null again so only
		// this condition fails.
		item.setCustomField(0, "6");
		assertFalse(expr.getExpressionString(), TrackerItemFilterEL.evaluate(layout, item, expr));
	}


	// Test EL
	public void testNormalizeFieldRefs() {
		final TrackerDto tracker = getBugTracker();
		
		final TrackerLayoutDto layout;
		{
			final TrackerLayoutDto defaultLayout = (TrackerLayoutDto)trackerLayoutDao.getBasicLayout(tracker.getId()).clone();
			final List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(defaultLayout.getFields());
	
			// Add custom number field
			TrackerLayoutLabelDto customInt = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(0));
			// Add cusom date field
			TrackerLayoutLabelDto customDate = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(1));
			// Add choice field
			TrackerLayoutLabelDto customChoice = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(0));
	
			// Labels let expressions name fields. The assertion below shows that the quoted label
			// "Test Date" is rewritten to $id, while the bare Number stays as written.
			customInt.setLabel("Number");
			customInt.setInputType(1);

			customDate.setLabel("Test Date");
			customDate.setInputType(1);
	
			customChoice.setLabel("Choose one");

			fields.add(customInt);
			fields.add(customDate);
			fields.add(customChoice);
	
			layout = new TrackerLayoutDto(tracker, fields);
		}
		
		final TrackerItemDto item;
		{
			item = new TrackerItemDto();
			// The item's values feed the arithmetic below: priority 2, status 3, category 5,
			// severity 3, custom fields "3" and "5".
			item.setNamedPriority(new NamedDto(2, "Normal"));
			item.setStatus(new NamedDto(3, "Resolved"));
			item.setCategories(Arrays.asList(new NamedDto(5, "Tracker")));
			item.setSeverities(Arrays.asList(new NamedDto(3, "Major")));
			item.setCustomField(0, "3");
			item.setCustomField(1, "5");
		}
		
		{
			// With custom fields "3" and "5", Number * "Test Date" evaluates to 15, so the string
			// values are coerced to numbers.
			ValueExpression expr = TrackerItemFilterEL.compile(layout, "Number * \"Test Date\"", Number.class);
			
			assertEquals("${Number * $" + layout.getField(TrackerLayoutLabelDto.getCustomFieldId(1)).getId() + "}", expr.getExpressionString());

			Object value = TrackerItemFilterEL.execute(layout, item, expr);
			assertNotNull(value);
			assertEquals(15, ((Number) value).intValue());
		}
		
		{
			// customField[i] references are rewritten to the field's $id.
			ValueExpression expr = TrackerItemFilterEL.compile(layout, "customField[0] + customField[1]", Number.class);
			
			assertEquals("${$" + layout.getField(TrackerLayoutLabelDto.getCustomFieldId(0)).getId() +
					" + " + "$"  + layout.getField(TrackerLayoutLabelDto.getCustomFieldId(1)).getId() + "}", expr.getExpressionString());
		}

		{
			// Number is 3 and severities[0].id is 3, so 3 >= 3 chooses "Major", and fn:format
			// fills {0} to give "Major incident".
			ValueExpression expr = TrackerItemFilterEL.compile(layout, "fn:format('{0} incident', Number >= severities[0].id ? severities[0].name : 'Minor')", String.class);
			
			Object value = TrackerItemFilterEL.execute(layout, item, expr);
			assertEquals("Major incident", value);
		}

		{
			TrackerLayoutLabelDto field = layout.getField(14);
			// A label in single quotes is also rewritten to $id. Category id 5 plus 3 from field
			// 14 gives 8. Once categories is null, that operand becomes null, which EL arithmetic
			// coerces to 0, giving 3.
			ValueExpression expr = TrackerItemFilterEL.compile(layout, "categories[0].id + '" + field.getLabel() + "'[0].id", Number.class);
			
			assertEquals("${categories[0].id + $" + field.getId() + "[0].id}", expr.getExpressionString());
			
			Object value = TrackerItemFilterEL.execute(layout, item, expr);
			assertNotNull(value);
			assertEquals(8, ((Number) value).intValue());
			
			item.setCategories(null);
			
			value = TrackerItemFilterEL.execute(layout, item, expr);
			assertNotNull(value);
			assertEquals(3, ((Number) value).intValue());
		}

		{
			TrackerLayoutLabelDto field = layout.getField(7);
			// Field 7 is the status field in this layout, so namedPriority.id 2 times status id 3
			// gives 6.
			ValueExpression expr = TrackerItemFilterEL.compile(layout, "namedPriority.id * \"" + field.getLabel() + "\".id", Number.class);
			
			assertEquals("${namedPriority.id * $" + field.getId() + ".id}", expr.getExpressionString());
			
			Object value = TrackerItemFilterEL.execute(layout, item, expr);
			assertNotNull(value);
			assertEquals(6, ((Number) value).intValue());
		}
		
		{
			TrackerLayoutLabelDto field = layout.getField(10);
			// Field 10 holds the estimated hours, so 1 / 5 * 100 = 20. With an estimate of 0, EL
			// floating-point division yields Infinity rather than throwing.
			ValueExpression expr = TrackerItemFilterEL.compile(layout, "spentHours/\"" + field.getLabel() + "\" * 100", Number.class);
			
			item.setEstimatedHours(new Double(5));
			item.setSpentHours(new Double(1));
			Object value = TrackerItemFilterEL.execute(layout, item, expr);
			assertNotNull(value);
			assertEquals(20, ((Number) value).intValue());
			
			item.setEstimatedHours(new Double(0));
			value = TrackerItemFilterEL.execute(layout, item, expr);
			assertNotNull(value);
			assertTrue(Double.isInfinite(((Number) value).doubleValue()));
		}
		
		{
			item.setPlatforms(Arrays.asList(new NamedDto(1, "Windows"), new NamedDto(2, "Linux"), new NamedDto(3, "Max OS X")));
			
			// The .{p|p.name} form maps each platform to its name, which produces a collection of
			// the three names.
			ValueExpression expr = TrackerItemFilterEL.compile(layout, "platforms.{p|p.name}", Collection.class);
			
			Object value = TrackerItemFilterEL.execute(layout, item, expr);
			assertNotNull(value);
			assertEqualCollections(Arrays.asList("Windows", "Linux", "Max OS X"), (Collection) value);
		}
	}

}
