package com.oblavel.codebeamer.inbox.tests;

import com.oblavel.codebeamer.inbox.DefaultUserEmailResolvingStrategy;
import com.oblavel.codebeamer.inbox.allowedemails.IAllowedEmailEvaluator;
import com.oblavel.codebeamer.inbox.emailresolver.IUserEmailResolver;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.test.AbstractPersistenceTests;
import com.oblavel.codebeamer.test.AbstractPrepopulatedDataTests;

import java.util.List;

public class DefaultUserEmailResolvingStrategyTests extends AbstractPrepopulatedDataTests {

	/**
	 * system administrator user of cb 
	 */
	private UserDto admin;
	
	/**
	 * Project where Gipsz Jakab is the project admin.
	 */
	private ProjectDto standardProject;
	
	
	/**
	 * Empty new project where ONLY the admin is a member.
	 */
	private ProjectDto project1;

	/**
	 * userGipsz is Admin of standardProject but not a member of project1
	 */
	private UserDto userGipsz;

	/**
	 * userRambo is Admin of project1, but not a member of standardProject.
	 */
	private UserDto userRambo;
	
	
	private DefaultUserEmailResolvingStrategy globalInboxResolver;
	private DefaultUserEmailResolvingStrategy forumInboxResolver;
	private TrackerItemDto trackerItem;
	private UserDto defaultUser = null;
	/**
	 * Space separated; the split in assertNonUserEmailAddresses relies on that delimiter.
	 */
	private String extra_email_addresses = "superman@everywhere.com ghandi@oh.my.god.com";
	
	protected void onSetUp() throws Exception {
		super.onSetUp();

		trackerItem = findPopulatedTrackerItem();
		standardProject = findPopulatedProject();
		
		admin = findPopulatedUser();
		defaultUser = admin;
		
		AbstractPersistenceTests.SecurityPersistentObjectsBuilder secBuilder = new AbstractPersistenceTests.SecurityPersistentObjectsBuilder();
		project1 = secBuilder.createProject(admin);
		userGipsz = secBuilder.createUser();
		// Random suffixes keep names and addresses unique across repeated runs against the same
		// database.
		userGipsz.setName("Gipsz Jakab -" + Math.random()); // unique
		userGipsz.setEmail("gipszjakab" + Math.random() + ".@gmail.com");
		userDao.update(userGipsz);
		
		userRambo = secBuilder.createUser();
		userRambo.setName("John Rambo -" + Math.random()); // unique
		userRambo.setEmail("john.rambo" + Math.random() + ".@nowhere.com");
		userDao.update(userRambo);
		
		// Gipsz is admin of the standardProject
		secBuilder.assignUserToRole(standardProject, "Project Admin", userGipsz);
		// Rambo is admin of project1
		secBuilder.assignUserToRole(project1, "Project Admin", userRambo);
		
		// Flushed so the role assignments just made are seen by the resolvers.
		dataAccessSupport.flushDataCache();
	}
	
	private void createResolvers(String allowedEmails) {
		InboxDto globalInbox = new InboxDto();
		// A null default user gives the inbox no fallback, so unknown senders resolve to nothing.
		globalInbox.setDefaultUserId(defaultUser == null ? null : defaultUser.getId());
		globalInbox.setDefaultInbox(true);
		globalInbox.setAllowedEmails(allowedEmails);
		globalInbox.setExtraAllowedEmails(extra_email_addresses);
		globalInboxResolver = new DefaultUserEmailResolvingStrategy(globalInbox);

		ForumDto forum = findPopulatedForum();
		InboxDto forumInbox = new InboxDto();
		forumInbox.setDefaultUserId(defaultUser == null ? null : defaultUser.getId());
		forumInbox.setAllowedEmails(allowedEmails);
		forumInbox.setForum(forum);
		forumInbox.setExtraAllowedEmails(extra_email_addresses);
		forumInboxResolver = new DefaultUserEmailResolvingStrategy(forumInbox);
		
		// Cleared on each call so resolvers built with new settings do not see results cached from
		// earlier ones.
		DefaultUserEmailResolvingStrategy.expireCaches();
	}
	
	private void assertNonUserEmailAddresses() {
		// test some non existing users as well
		assertNonUserEmailAddresses(globalInboxResolver);
		assertNonUserEmailAddresses(forumInboxResolver);
	}
	
	private void assertNonUserEmailAddresses(DefaultUserEmailResolvingStrategy resolver) {
		// non existing user should not be resolved
		assertNotResolving(resolver, "dummy" + Math.random(), null);

		if (extra_email_addresses != null) {
			// An extra address must be allowed, but resolves only to the default user, and not at
			// all when there is none.
			String[] extraEmailAddresses = extra_email_addresses.split(" ");
			for (String extraEmail : extraEmailAddresses) {
				// extra eail address should be allowed
				if (defaultUser == null) {
					// it doesn't have any default user
					assertNotResolving(resolver, extraEmail, null);
				} else {
					assertResolving(true, true, resolver, extraEmail, defaultUser, null);
				}
			}
		}
	}

	/**
	 * Assert that the <code>emailAddress</code> is neither allowed nor resolved to a user.
	 */
	private void assertNotResolving(DefaultUserEmailResolvingStrategy emailResolverStrategy, String email, IdentifiableDto emailcontext) {
		assertResolving(false, false, emailResolverStrategy, email, null, emailcontext);
	}
	
	/**
	 * Assert whether the <code>emailAddress</code> is allowed and whether it is resolved to the expected user.
	 * 
	 * @param shouldbeAllowed should the email address be allowed to process?
	 * @param shouldResolve should the email address be resolved to a user?
	 * @param emailResolverStrategy
	 * @param email @Nullable
	 * @param expectedUser which Users email we expect ? @Nullable
	 * @param emailcontext @Nullable
	 */
	private void assertResolving(boolean shouldbeAllowed, boolean shouldResolve, DefaultUserEmailResolvingStrategy emailResolverStrategy, String email, 
			UserDto expectedUser, IdentifiableDto emailcontext) {
		{
			IAllowedEmailEvaluator allowedEmailEvaluator = emailResolverStrategy.createAllowedEmailEvaluator();
			boolean allowedEmail = allowedEmailEvaluator.isAllowedEmail(email);
			if (shouldbeAllowed) {
				assertTrue("Email must be allowed:"+ email, allowedEmail);
			} else {
				assertFalse("Email address must be rejected", allowedEmail);
			}
			
			// resolve the user email even when the email address is not allowed
			IUserEmailResolver emailResolver = emailResolverStrategy.createUserEmailResolver(emailcontext);
			// A null resolver means no user can be resolved, which is treated the same as
			// resolving to null.
			UserDto resolvedUser = emailResolver != null ? emailResolver.resolveUserEmail(email) : null;
			if (shouldResolve) {
				assertEquals("Email address must be resolved correctly", expectedUser, resolvedUser);
			} else {
				assertNull("Email address must be rejected", resolvedUser);
			}
		}
	}
	
	
	/**
	 * Assert that an internal user object CB user's ALL E-MAIL addresses are resolving to the same user.
	 * Each address is checked in its original and in upper case form.
	 */
	private void assertAnUsersAllEmailsAreResolving(boolean shouldbeAllowed, boolean shouldResolve, DefaultUserEmailResolvingStrategy emailResolverStrategy, 
			UserDto expectedUser, IdentifiableDto emailcontext) {
		List<String> emails = expectedUser.getEmails();
		for (String email : emails) {
			assertResolving(shouldbeAllowed, shouldResolve, emailResolverStrategy, email, expectedUser, emailcontext);
			// just test with UPPERCASE as well
			assertResolving(shouldbeAllowed, shouldResolve, emailResolverStrategy, email.toUpperCase(), expectedUser, emailcontext);
		}
	}
	
	public void testEmailResolvingAllAllowed() {
		// "all" allows every address; unknown senders fall back to the default user, or to null
		// when there is none.
		createResolvers("all");

		// an arbitrary CB users all email addresses are allowed and resolved correctly
		assertAnUsersAllEmailsAreResolving(true, true, globalInboxResolver, admin, null);
		assertAnUsersAllEmailsAreResolving(true, true, globalInboxResolver, userGipsz, null);
		assertAnUsersAllEmailsAreResolving(true, true, globalInboxResolver, userRambo, null);
		// the same for forums
		assertAnUsersAllEmailsAreResolving(true, true, forumInboxResolver, admin, null);
		assertAnUsersAllEmailsAreResolving(true, true, forumInboxResolver, userGipsz, null);
		assertAnUsersAllEmailsAreResolving(true, true, forumInboxResolver, userRambo, null);		

		// non existing user should be allowed BUT just resolved to default users
		assertResolving(true, true, globalInboxResolver, "dummy" + Math.random(), defaultUser, null);		
		// same for forums
		assertResolving(true, true, forumInboxResolver, "dummy" + Math.random(), defaultUser, null);
	}
	
	public void testEmailResolvingAllProjectMembers() {
		// "all_cb" allows only addresses of users in the system, plus the extra addresses.
		createResolvers("all_cb");

		// an arbitrary CB users email addresses are allowed and resolved correctly
		assertAnUsersAllEmailsAreResolving(true, true, globalInboxResolver, admin, null);
		assertAnUsersAllEmailsAreResolving(true, true, globalInboxResolver, userGipsz, null);
		assertAnUsersAllEmailsAreResolving(true, true, globalInboxResolver, userRambo, null);
		// the same for forums
		assertAnUsersAllEmailsAreResolving(true, true, forumInboxResolver, admin, null);
		assertAnUsersAllEmailsAreResolving(true, true, forumInboxResolver, userGipsz, null);
		assertAnUsersAllEmailsAreResolving(true, true, forumInboxResolver, userRambo, null);
			
		assertNonUserEmailAddresses();
	}

	public void testProjectDependentEmailResolving() {
		// "project_members" resolves a user only when the context belongs to a project the user is
		// a member of.
		createResolvers("project_members");

		// an arbitrary CB users email addresses are allowed and resolved correctly
		assertAnUsersAllEmailsAreResolving(true, true, forumInboxResolver, admin, null);
		assertAnUsersAllEmailsAreResolving(true, true, forumInboxResolver, userGipsz, null);
		// The forum's project has Rambo as no member, so he is both rejected and unresolved here.
		assertNotResolving(forumInboxResolver, userRambo.getEmail(), null);

		// the global inbox has no project context, so nothing is resolved
		assertResolving(true/*allowed*/, false/*resolving*/, globalInboxResolver, admin.getEmail(), null, null);// no project context!!
		assertResolving(true/*allowed*/, false/*resolving*/, globalInboxResolver, userGipsz.getEmails().get(0), null, null);// no project context!!
		assertResolving(true/*allowed*/, false/*resolving*/, globalInboxResolver, userRambo.getEmails().get(0), null, null);// no project context!!


		// now test with project and tracker item
		assertAnUsersAllEmailsAreResolving(true, true, globalInboxResolver, admin, trackerItem);
		assertAnUsersAllEmailsAreResolving(true, true, globalInboxResolver, userGipsz, trackerItem);// gipsz is admin of standard
		assertAnUsersAllEmailsAreResolving(true, false, globalInboxResolver, userRambo, trackerItem);// rambo not a member of standard
		// now test the project1!!
		assertAnUsersAllEmailsAreResolving(true, true, globalInboxResolver, admin, project1);
		assertAnUsersAllEmailsAreResolving(true, false, globalInboxResolver, userGipsz, project1);// gipsz is not a member of project1
		assertAnUsersAllEmailsAreResolving(true, true, globalInboxResolver, userRambo, project1);//rambo is member of project1
		
		
		assertNonUserEmailAddresses();
	}
	
	
	
	public void testAllButWithoutExtraEmails() {
		// Changes to fields are kept for the rerun tests below, which call createResolvers again
		// with the new value.
		extra_email_addresses = null;
		testEmailResolvingAllAllowed();
		testEmailResolvingAllProjectMembers();
		testProjectDependentEmailResolving();
	}
	
	
	public void testAllButWithoutDefaultUser() {
		defaultUser = null;
		testEmailResolvingAllAllowed();
		testEmailResolvingAllProjectMembers();
		testProjectDependentEmailResolving();
	}
	
	/**
	 * Deactivated users should not be resolved.
	 */
	public void testOnlyActiveUsersResoved() {
		// first deactivate userGipsz
		userGipsz.setActivated(false);
		userDao.update(userGipsz);
		
		defaultUser = null;
		
		createResolvers("all");
		// disabled user should not be resolved
		assertResolving(true/*allowed*/, false/*but not resolved*/, globalInboxResolver, userGipsz.getEmail(), null, null);
		assertResolving(true/*allowed*/, false/*but not resolved*/, forumInboxResolver, userGipsz.getEmail(), null, null);
		
		createResolvers("all_cb");
		// disabled user is not allowed in this case
		assertNotResolving(globalInboxResolver, userGipsz.getEmail(), null);
		assertNotResolving(forumInboxResolver, userGipsz.getEmail(), null);
		
		createResolvers("project_members");

		assertNotResolving(globalInboxResolver, userGipsz.getEmail(), trackerItem);
		assertNotResolving(forumInboxResolver, userGipsz.getEmail(), trackerItem);
	}
	
	/**
	 * Adding two email addresses for the same user
	 */
	public void testResolvingWithMultipleEmailAddresses() {
		defaultUser = null;
		String delimiter = ";"; 
		// Two addresses in one field separated by ";"; getEmails must split them, and each must
		// resolve to the same user.
		userGipsz.setEmail("giszjakab" + Math.random() + "@nowhere.com" + delimiter + "gisz2" + Math.random() + "@somewhere.org");
		userDao.update(userGipsz);
		userRambo.setEmail("john.rambo" + Math.random() + "@nowhere.com" + delimiter +"jozska-" + Math.random() + "@somewhere.org");
		userDao.update(userRambo);
		
		testEmailResolvingAllAllowed();
		testEmailResolvingAllProjectMembers();
		testProjectDependentEmailResolving();
	}
}
