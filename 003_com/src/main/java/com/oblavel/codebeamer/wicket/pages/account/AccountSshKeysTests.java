/*
 * Tests the SSH key page of a user account under the Wicket tester, once for an unknown user id
 * and once for a real user whose keys are added, saved, reloaded and deleted. Each start builds a
 * fresh test subclass of the page, which records the return to the account page in a flag instead
 * of navigating. Keys are changed by editing the list behind the form's list view directly and
 * then submitting the form, so each reload checks what the save stored.
 */
package com.oblavel.codebeamer.wicket.pages.account;

import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserKeyDto;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.wicket.AbstractWicketTests;
import com.oblavel.codebeamer.wicket.CBWicketApplication;

import java.util.Arrays;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.PageParameters;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.util.tester.FormTester;

public class AccountSshKeysTests extends AbstractWicketTests {
	
	@Override
	protected boolean isPopulateData() {
		// we don't need any demo project
		return false;
	}

	public void testNotExistingAccount() {
		// mock request parameters
		PageParameters parameters = new PageParameters();
		// Integer.MAX_VALUE serves as a user id expected to match no stored user, since no demo
		// data is loaded.
		parameters.add("user_id", Integer.toString(Integer.MAX_VALUE));
		
		startPage(parameters);
	
		Component form = tester.getComponentFromLastRenderedPage("body:form");
		// For an unknown user the form is not on the rendered page, and exactly one global error
		// mentioning "not found" is expected.
		assertNull("The form is invisible", form);
		
		GlobalMessages globalMessages = CBWicketApplication.get().getGlobalMessages();
		assertEquals(1, globalMessages.getErrors().size());
		String err = (String) globalMessages.getErrors().get(0);
		assertContains(err, "not found");
	}
	
	public void testExistingAccount() {
		UserDto user = TestObjectFactory.createUser();
		userDao.create(user);
		garbage.add(user);

		UserKeyDto key = TestObjectFactory.createUserKey(user);
		
		try {
			// mock request parameters
			PageParameters parameters = new PageParameters();
			parameters.add("user_id", user.getId().toString());
			startPage(parameters);
			
			// A new page shows only the EXTRA_ENTRIES blank rows, so each stored key raises the
			// row count by one.
			ListView<UserKeyDto> listView = (ListView<UserKeyDto>) tester.getComponentFromLastRenderedPage("body:form:keys");
			assertEquals(AccountSshKeys.EXTRA_ENTRIES, listView.getViewSize());
			List keys = listView.getList();
			// Inserting into the list model at index 0 puts the key in the form as if the user had
			// entered it.
			keys.add(0, key);
			
			FormTester formTester = tester.newFormTester("body:form");
			formTester.submit("saveButton");
			assertRedirected(user, (AccountSshKeysPageForTest)tester.getLastRenderedPage());
			
			startPage(parameters);
			listView = (ListView<UserKeyDto>) tester.getComponentFromLastRenderedPage("body:form:keys");
			assertEquals(AccountSshKeys.EXTRA_ENTRIES + 1, listView.getViewSize());
			keys = listView.getList();
			UserKeyDto key2 = listView.getList().get(0);
			assertEquals(user.getId(), key2.getUser().getId());
			assertTrue(Arrays.equals(key.getEncoded(), key2.getEncoded()));
			
			key = TestObjectFactory.createUserKey(user);
			keys.add(0, key);
			formTester = tester.newFormTester("body:form");
			formTester.submit("saveButton");
			
			startPage(parameters);
			listView = (ListView<UserKeyDto>) tester.getComponentFromLastRenderedPage("body:form:keys");
			assertEquals(AccountSshKeys.EXTRA_ENTRIES + 2, listView.getViewSize());
			
			// test deleting a key
			keys = listView.getList();
			// Removing one of the two saved keys from the model drops the count from EXTRA_ENTRIES
			// + 2 to EXTRA_ENTRIES + 1, before and after the save.
			keys.remove(0);
			assertEquals(AccountSshKeys.EXTRA_ENTRIES + 1, listView.getViewSize());
			formTester = tester.newFormTester("body:form");
			formTester.submit("saveButton");
			
			startPage(parameters);
			listView = (ListView<UserKeyDto>) tester.getComponentFromLastRenderedPage("body:form:keys");
			assertEquals(AccountSshKeys.EXTRA_ENTRIES + 1, listView.getViewSize());

		} finally {
			// always delete keys
			userKeyDao.deleteAll(user);
		}	
	}
	
	private void assertRedirected(UserDto user, AccountSshKeysPageForTest page) {
		assertTrue(page.redirected);
	}
	
	private static class AccountSshKeysPageForTest extends AccountSshKeys {
	
		protected boolean redirected = false; 
		
		public AccountSshKeysPageForTest(PageParameters parameters) {
			super(parameters);
		}
		
		/**
		 * Sets the flag instead of leaving the page, so the test can assert that saving led back
		 * to the account.
		 */
		@Override
		protected void goBackToUserAccountInfoPage(UserDto user) {
			this.redirected = true;
		}
	}
	
	/**
	 * Building a new page on each call makes every start reload the user's keys from storage.
	 */
	private void startPage(PageParameters parameters) {
		AccountSshKeysPageForTest page = new AccountSshKeysPageForTest(parameters);
		tester.startPage(page);
	}
}
