/*
 * Checks the AJAX suggestion service, which returns JSON whose "resultset" array holds the matches
 * for a typed filter. The label test creates labels through the DAO and queries the injected
 * service. The reference and user tests build their own service as an anonymous subclass whose
 * findReferences returns an in-memory collection filled by the nested builder classes. Each check
 * parses the JSON, compares the array size, then finds every expected object by its reference id
 * and compares its shortHTML and its detailedHTML with the highlight markup stripped.
 */
package com.oblavel.codebeamer.ajax.test;

import com.oblavel.codebeamer.ajax.AjaxService;
import com.oblavel.codebeamer.ajax.AjaxServiceImpl;
import com.oblavel.codebeamer.manager.test.AbstractManagerTests;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.SelectReferenceCommand;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;

public class AjaxServiceTests extends AbstractManagerTests {

	/**
	 * Set through setAjaxService and used only by the label test; the other tests use the
	 * builder's stubbed service instead.
	 */
	private AjaxService ajaxService;
	
	/**
	 * Creates 15 labels and checks matching by prefix, by public or private name,
	 * case-insensitively, and with null or empty input.
	 */
	public void testGetLabelSuggestions() {
		UserDto user = findPopulatedUser();
		// The random number keeps these names apart from labels made by earlier runs, so the
		// expected counts only see the labels created here.
		String labelPrefix = "label" + RandomUtils.nextInt();
		String publicLabelDisplayNamePrefix = labelPrefix + "_public";
		String privateLabelDisplayNamePrefix = "#" + labelPrefix + "_private";
		for (int i = 0; i < 15; ++i) {
			// Indexes 0 to 9 give 10 public labels and 10 to 14 give 5 private ones, whose names
			// start with "#".
			boolean isPublicLabel = i < 10;
			String name = (isPublicLabel ? publicLabelDisplayNamePrefix : privateLabelDisplayNamePrefix) + "_" + i;
			LabelDto label = TestObjectFactory.createLabel();
			label.setDisplayName(name);
			label.setCreatedBy(user);
			entityLabelDao.createLabel(label);
		}
		String json = ajaxService.getLabelSuggestions(user, "nosuchprefix");
		JSONArray array = parseJSONLabelSuggestions(json);
		assertEquals(0, array.size());
		
		// The private names start with "#", so they cannot match the public prefix and exactly the
		// 10 public labels are expected.
		json = ajaxService.getLabelSuggestions(user, publicLabelDisplayNamePrefix);
		array = parseJSONLabelSuggestions(json);
		assertEquals(10, array.size());	
		for (int i=0; i<array.size(); i++) {
			assertTrue(array.getJSONObject(i).getString("name").startsWith(publicLabelDisplayNamePrefix));
		}
		
		json = ajaxService.getLabelSuggestions(user, privateLabelDisplayNamePrefix);
		array = parseJSONLabelSuggestions(json);
		assertEquals(5, array.size());
		for (int i=0; i<array.size(); i++) {
			assertTrue(array.getJSONObject(i).getString("name").startsWith(privateLabelDisplayNamePrefix));
		}
		
		// Only the first letter changes, to upper case; still getting 10 results shows the match
		// ignores case, while the returned names keep the stored lowercase text.
		String capitalizedPublicLabelDisplayNamePrefix = StringUtils.capitalize(publicLabelDisplayNamePrefix);
		json = ajaxService.getLabelSuggestions(user, capitalizedPublicLabelDisplayNamePrefix);
		array = parseJSONLabelSuggestions(json);
		assertEquals(10, array.size());
		for (int i=0; i<array.size(); i++) {
			assertTrue(array.getJSONObject(i).getString("name").startsWith(labelPrefix));
		}
		
		// startWith null / "" should return nothing
		json = ajaxService.getLabelSuggestions(user, null);
		array = parseJSONLabelSuggestions(json);
		assertEquals(0, array.size());
		
		json = ajaxService.getLabelSuggestions(user, "");
		array = parseJSONLabelSuggestions(json);
		assertEquals(0, array.size());
	}

	/**
	 * Fails the test on a blank response before parsing, then returns the "resultset" array.
	 */
	private JSONArray parseJSONLabelSuggestions(String json) {
		assertTrue(StringUtils.isNotBlank(json));
		JSONObject obj = JSONObject.fromObject(json);
		JSONArray array = obj.getJSONArray("resultset");
		return array;
	}
	
	/**
	 * Supplies a service whose reference lookup is replaced by an in-memory list of three issues
	 * and three users, with no database query.
	 */
	class AjaxServiceTestBuilderGetReferenceFieldSuggestions {
		
		AjaxServiceImpl service;
		Collection testReferences = new ArrayList();
		
		/**
		 * Shared id counter, so issues get ids 0, 1, 2 and users get 3, 4, 5 in creation order.
		 */
		int idgen = 0;
		
		/** Issues */
		TrackerItemDto issue1, issue2, issue3;
		UserDto user1, user2, user3;
		
		public AjaxServiceTestBuilderGetReferenceFieldSuggestions() {
			//create an anonymous instance of service
			//so that findReferences is overridden with a trivial stub
			//returning the test references instead of querying the database
			service = new AjaxServiceImpl() {
				@Override
				protected Collection findReferences(UserDto user, Integer associationTypeId) {
					return testReferences;
				}
			};
			
			// The subclass instance is made with new, so the inherited autoWire is called on it to
			// fill its dependencies.
			autoWire(service);
			
			//create test tracker items
			issue1 = createIssue("first issue");
			issue2 = createIssue("second issue");
			issue3 = createIssue("third issue");
			
			//create test users:
			user1 = createUser("mpalin",  "Michael", "Palin",  "mpalin@nowhere.com");
			user2 = createUser("jcleese", "John",    "Cleese", "jcleese@somewhere.org");
			user3 = createUser("tgilliam","Terry",   "Giliam",  "tgiliam@everywhere.org");
			
		}
		
		private TrackerItemDto createIssue(String summary) {
			TrackerItemDto issue = new TrackerItemDto();
			issue.setId(new Integer(idgen++));
			issue.setName(summary);
			// Adding to testReferences makes the issue a candidate, because the stub returns this
			// same collection.
			testReferences.add(issue);
			return issue;
		}
		
		private UserDto createUser(String username, String firstName, String lastName, String email) {
			UserDto user = new UserDto();
			user.setId(new Integer(idgen++));
			user.setName(username);
			user.setFirstName(firstName);
			user.setLastName(lastName);
			user.setEmail(email);
			testReferences.add(user);
			return user;
		}
	}
		
	
	/**
	 * Each call below uses the same six references with a different filter and checks which of
	 * them survive.
	 */
	public void testGetReferenceFieldSuggestions() {
		AjaxServiceTestBuilderGetReferenceFieldSuggestions builder;
		builder = new AjaxServiceTestBuilderGetReferenceFieldSuggestions();
		
		AjaxService service = builder.service;
		
		SelectReferenceCommand command = new SelectReferenceCommand();
		command.setAssocTypeId(new Integer(1));
		
		String contextPath="";
		
		// An empty filter does not narrow the list, so all six references come back.
		String json = service.getReferenceFieldSuggestions(null, "", command, contextPath);
		assertJsonResultSize(json, 6);
		assertJsonContainsIssues(json, builder.issue1, builder.issue2, builder.issue3);
		assertJsonContainsUsers(json, builder.user1, builder.user2, builder.user3);
		
		// "issue" occurs in all three summaries and in no username, real name or email.
		json = service.getReferenceFieldSuggestions(null, "issue", command, contextPath);
		assertJsonResultSize(json, 3);
		assertJsonContainsIssues(json, builder.issue1, builder.issue2, builder.issue3);
		
		// "a" occurs in the fields of user1 and user3, but in no field of user2 and in no issue
		// summary.
		json = service.getReferenceFieldSuggestions(null, "a", command, contextPath);
		assertJsonResultSize(json, 2);
		assertJsonContainsUsers(json, builder.user1, builder.user3);
		
		// "se" occurs only in the second issue's summary and in user2's username and email.
		json = service.getReferenceFieldSuggestions(null, "se", command, contextPath);
		assertJsonResultSize(json, 2); //username and nameofthe issue: second
		assertJsonContainsIssues(json, builder.issue2);
		assertJsonContainsUsers(json, builder.user2);
		
		json = service.getReferenceFieldSuggestions(null, "xxx", command, contextPath);
		assertJsonResultSize(json, 0);

		// A first-name-only match shows the first name is searched, not just the username.
		json = service.getReferenceFieldSuggestions(null, "Michael", command, contextPath);
		assertJsonResultSize(json, 1);
		assertJsonContainsUsers(json, builder.user1);
		
		json = service.getReferenceFieldSuggestions(null, "Cleese", command, contextPath);
		assertJsonResultSize(json, 1);
		assertJsonContainsUsers(json, builder.user2);
		
		// This matches only inside user2's email, so the email is searched too.
		json = service.getReferenceFieldSuggestions(null, "somewhere", command, contextPath);
		assertJsonResultSize(json, 1);
		assertJsonContainsUsers(json, builder.user2);
		
		//The search must not be sensitive to the case of the filter
		String jsonlowercase = json = service.getReferenceFieldSuggestions(null, "t", command, contextPath);
		// Identical JSON for "t" and "T" means case affects neither matching nor output; the 3
		// hits are the first and third issues and user3.
		String jsonuppercase = json = service.getReferenceFieldSuggestions(null, "T", command, contextPath);
		assertEquals("Search is not case sensitive", jsonlowercase, jsonuppercase);
		assertJsonResultSize(json, 3);
		assertJsonContainsIssues(jsonuppercase, builder.issue1, builder.issue3);
		assertJsonContainsUsers(jsonuppercase,  builder.user3);
	}

	/**
	 * Returns null when no entry has the id that ReferenceHandlerSupport derives for the object;
	 * callers assert it is not null.
	 */
	private JSONObject findJsonResult(String json, IdentifiableDto refobj) {
		ReferenceHandlerSupport support = new ReferenceHandlerSupport();
		String id = support.getReferenceId(refobj);
		
		JSONArray jsonArray = getJsonResultSet(json);
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject jsonobj = jsonArray.getJSONObject(i);
			String jsonid = jsonobj.getString("id");
			if (id.equals(jsonid)) {
				return jsonobj;
			}
		}
		return null;
	}
	
	private void assertJsonContainsUsers(String json, UserDto ... users) {
		for (UserDto user : users) {
			JSONObject jsonobj = findJsonResult(json, user);
			assertTrue("User not found:" + user, jsonobj != null);
			
			String shortHTML = jsonobj.getString("shortHTML");
			// shortHTML must equal the username exactly, so it may carry no highlight markup.
			assertEquals(shortHTML, user.getName());
			
			// The detailed text must include the username, first and last name and email once the
			// highlight spans are removed.
			String detailedHTML = getDetailedHTMLWithoutHighligh(jsonobj);
			assertContains(detailedHTML, user.getName());
			assertContains(detailedHTML, user.getFirstName());
			assertContains(detailedHTML, user.getLastName());
			assertContains(detailedHTML, user.getEmail());
		}
	}

	/**
	 * Drops the highlight opening tag and every closing span so that matched words can be found as
	 * plain text.
	 */
	private String getDetailedHTMLWithoutHighligh(JSONObject jsonobj) {
		String detailedHTML = jsonobj.getString("detailedHTML");
		detailedHTML = StringUtils.replace(detailedHTML, "<span class='autocomplete-match-highlight'>", "");
		detailedHTML = StringUtils.replace(detailedHTML, "</span>", "");
		return detailedHTML;
	}

	/**
	 * Issues are checked only by name, through the general NamedDto check.
	 */
	private void assertJsonContainsIssues(String json, TrackerItemDto ... issues) {
		assertJsonContainsNamedDtos(json, issues);
	}
	
	private void assertJsonContainsNamedDtos(String json, NamedDto ... namedDtos) {
		for (NamedDto issue : namedDtos) {
			JSONObject jsonobj = findJsonResult(json, issue);
			assertTrue("Issue not found:" + issue, jsonobj != null);
			
			String shortHTML = jsonobj.getString("shortHTML");
			assertEquals(shortHTML, issue.getName());
			
			String detailedHTML = getDetailedHTMLWithoutHighligh(jsonobj);
			assertContains(detailedHTML, shortHTML);
		}
	}
	
	/**
	 * Roles are shown by their description, not their name, so shortHTML is compared with
	 * getDescription.
	 */
	private void assertJsonContainsRoles(String json, RoleDto ... roles) {
		for (RoleDto role : roles) {
			JSONObject jsonobj = findJsonResult(json, role);
			assertTrue("Role not found:" + role, jsonobj != null);
			
			String shortHTML = jsonobj.getString("shortHTML");
			assertEquals(shortHTML, role.getDescription());
			
			String detailedHTML = getDetailedHTMLWithoutHighligh(jsonobj);
			assertContains(detailedHTML, shortHTML);
		}
	}
	
	private JSONArray getJsonResultSet(String json) {
		JSONObject obj = JSONObject.fromObject(json);
		JSONArray array = obj.getJSONArray("resultset");
		return array;
	}
	
	/**
	 * The failure message includes the whole JSON so that a wrong count shows which entries came
	 * back.
	 */
	private void assertJsonResultSize(String json, int expectedsize) {
		int size = getJsonResultSize(json);
		assertEquals(
			"The json string should contain " + expectedsize + " elements, but it contains:" + size + "\n" + json, 
			expectedsize, 
			size);
	}
	
	private int getJsonResultSize(String json) {
		return getJsonResultSet(json).size();
	}
	
	/**
	 * With an empty filter all six references would match; the two selected ones must be dropped,
	 * leaving 4.
	 */
	public void testGetReferenceFieldSuggestionsRemovesAlreadySelectedFields() {
		AjaxServiceTestBuilderGetReferenceFieldSuggestions builder;
		builder = new AjaxServiceTestBuilderGetReferenceFieldSuggestions();
		
		AjaxService service = builder.service;
		
		SelectReferenceCommand command = new SelectReferenceCommand();
		command.setAssocTypeId(new Integer(1));
		ReferenceHandlerSupport refsupport = new ReferenceHandlerSupport();
		String contextPath="";
		
		//autoCompleteFilter="" and 2 selectedItems: issue1 and user1
		command.setSelectedItems(refsupport.getReferenceIds(Arrays.asList(new NamedDto[] { builder.issue1, builder.user1 })));
		String json = service.getReferenceFieldSuggestions(null, "", command, contextPath);
		assertJsonResultSize(json, 4); //the two selected items should not appear as a result
		assertJsonContainsIssues(json, builder.issue2, builder.issue3);
		assertJsonContainsUsers(json, builder.user2, builder.user3);
	}
	
	/**
	 * Keeps the parent's stubbed service and three users, and adds two projects, each mapped to a
	 * single role.
	 */
	class AjaxServiceTestBuilderForGetUserFieldSuggestions extends AjaxServiceTestBuilderGetReferenceFieldSuggestions {
		/** roles */
		RoleDto roleSysAdmin;
		RoleDto roleCustomer;
		/** sent to AjaxService#getUserFieldSuggestions as fourth argument */
		private List<UserDto> users;
		/** sent to AjaxService#getUserFieldSuggestions as fifth argument */
		private Map<ProjectDto, Set<RoleDto>> projectsAndRoles;
		
		AjaxServiceTestBuilderForGetUserFieldSuggestions() {
			super();
			
			ProjectDto proj1 = TestObjectFactory.createProject();
			proj1.setId(1);
			proj1.setName("Landing on the moon");
			roleSysAdmin = new RoleDto();
			roleSysAdmin.setId(1);
			roleSysAdmin.setName("sysadmin");
			roleSysAdmin.setDescription("System administrator");
			
			ProjectDto proj2 = TestObjectFactory.createProject();
			proj2.setId(2);
			proj2.setName("Discovery of the genes");
			roleCustomer = TestObjectFactory.createRole();
			roleCustomer.setId(2);
			roleCustomer.setName("Customer");
			roleCustomer.setDescription("Customer");
			
			// Fourth argument of getUserFieldSuggestions: the same three user objects the parent
			// created.
			users = Arrays.asList(new UserDto[] {user1, user2, user3});
			
			// Fifth argument: each project mapped to the roles that should be offered as
			// suggestions.
			projectsAndRoles = new HashMap<ProjectDto, Set<RoleDto>>(4);
			projectsAndRoles.put(proj1, Collections.singleton(roleSysAdmin));
			projectsAndRoles.put(proj2, Collections.singleton(roleCustomer));
		}
	}
	
	
	/**
	 * User suggestions mix users with roles from projectsAndRoles; the projects themselves are not
	 * expected as entries.
	 */
	public void testGetUserFieldSuggestions() {
		AjaxServiceTestBuilderForGetUserFieldSuggestions builder;
		builder = new AjaxServiceTestBuilderForGetUserFieldSuggestions();
		
		AjaxService service = builder.service;
		
		String selectedItems = null;
		String autoCompleteFilter = "";
		String contextPath = "";
		
		// Empty filter and no selection give 3 users plus 2 roles, 5 entries.
		String json = service.getUserFieldSuggestions(
			null, autoCompleteFilter, selectedItems, 
			builder.users, builder.projectsAndRoles, contextPath);
		assertJsonResultSize(json, 5);
		assertJsonContainsUsers(json, builder.user1, builder.user2, builder.user3);
		assertJsonContainsRoles(json, builder.roleSysAdmin, builder.roleCustomer);	
		
		// "ome" occurs in user2's email and in the role text "Customer", and nowhere else.
		autoCompleteFilter = "ome";
		json = service.getUserFieldSuggestions(
			null, autoCompleteFilter, selectedItems, 
			builder.users, builder.projectsAndRoles, contextPath);
		assertJsonResultSize(json, 2);
		assertJsonContainsUsers(json, builder.user2);   //John Cleese
		assertJsonContainsRoles(json, builder.roleCustomer);
		
		// "admin" matches only the system administrator role, through both its name and its
		// description.
		autoCompleteFilter = "admin";
		json = service.getUserFieldSuggestions(
			null, autoCompleteFilter, selectedItems, 
			builder.users, builder.projectsAndRoles, contextPath);
		assertJsonResultSize(json, 1);
		assertJsonContainsRoles(json, builder.roleSysAdmin);
		
		//check selectedItems
		autoCompleteFilter = "om";
		ReferenceHandlerSupport refsupport = new ReferenceHandlerSupport();
		selectedItems = refsupport.getReferenceIds(Arrays.asList(new NamedDto[] { builder.user2, builder.roleCustomer}));
		json = service.getUserFieldSuggestions(
			null, autoCompleteFilter, selectedItems, 
			builder.users, builder.projectsAndRoles, contextPath);
		assertJsonResultSize(json, 1); //selected items must not occur in the result
		assertJsonContainsUsers(json, builder.user1);	
	}
	
	
	
	/**
	 * Receives the AjaxService used by the label test.
	 */
	public void setAjaxService(AjaxService ajaxService) {
		this.ajaxService = ajaxService;
	}

}
