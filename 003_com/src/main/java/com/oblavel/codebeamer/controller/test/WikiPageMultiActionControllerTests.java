/*
 * Tests the wiki page controller's actions: comparing revisions, deleting, displaying a page, its
 * properties and a single revision, restoring, and locking and unlocking. Each public test passes
 * flags to a protected helper. The helper picks a fixture page and either the populated user or a
 * dummy user, and builds a mock request carrying "doc_id" and revision parameters. It then calls
 * the controller and checks the model entries and view name that come back. Revision numbers come
 * from the page's current revision string: one below it for an earlier revision that exists, ten
 * above it for one that does not.
 */
package com.oblavel.codebeamer.controller.test;

import com.oblavel.codebeamer.controller.WikiPageMultiActionController;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * JUnit test cases for {@link WikiPageMultiActionController}
 */
public class WikiPageMultiActionControllerTests extends AbstractControllerTests {

	/**
	 * Set only through setController; every helper and testLocking call it without a null check,
	 * so it must be set before any test method runs.
	 */
	private WikiPageMultiActionController controller;

	/**
	 * Sets the controller under test
	 * 
	 * @param controller the reference to be set
	 */
	public void setController(WikiPageMultiActionController controller) {
		this.controller = controller;
	}

	/**
	 * Arguments are (allowedUser, revisionExists).
	 */
	public void testComparePageRevisionsWithPermission() {
		comparePageRevisions(true, true);
	}

	public void testComparePageRevisionsWithoutPermission() {
		comparePageRevisions(false, true);
	}

	public void testComparePageRevisionsWithRevisionInvalid() {
		comparePageRevisions(true, false);
	}
	
	public void testComparePageRevisionsUserHome() {
		// Home pages are compared as their own owner, so these cases have no permission or
		// missing-revision variant.
		compareHomePagesRevisions(findPopulatedPersonalWikiPage());
	}
	
	public void testComparePageRevisionsProjectHome() {
		compareHomePagesRevisions(findPopulatedProjectWikiPage());
	}
	
	/**
	 * Arguments are (allowedUser, pageExists); the helper deletes a newly created child page,
	 * never the shared fixture pages.
	 */
	public void testDeletePageWithPermission() {
		deleteWikiPage(true, true);
	}
	
	public void testDeletePageWithoutPermission() {
		deleteWikiPage(false, true);
	}

	public void testDeletePageNonExists() {
		deleteWikiPage(true, false);
	}
	
	/**
	 * Personal home pages, project home pages and the project navigation bar page are all expected
	 * to be refused with an IllegalArgumentException and to remain stored afterwards.
	 */
	public void testDeleteUserHome() {
		deleteWikiPageNotAllowedToDelete(findPopulatedPersonalWikiPage());
	}
	
	public void testDeleteProjectHome() {
		Integer pageId = findPopulatedProject().getWikiHomepageId();
		WikiPageDto page = wikiPageManager.findById(findPopulatedUser(), pageId);
		deleteWikiPageNotAllowedToDelete(page);
	}
	
	public void testDeleteProjectNavBar() {
		Integer projectHomePageId = findPopulatedProject().getWikiHomepageId();
		assertNotNull(projectHomePageId);
		WikiPageDto projectHomePage = wikiPageManager.findById(findPopulatedUser(), projectHomePageId);
		assertNotNull(projectHomePage);
		// The navigation bar page is reached through the home page's generic reference id; each
		// hop is asserted non-null so a missing fixture fails here rather than inside the delete
		// helper.
		Integer navBarPageId = projectHomePage.getGenericReferenceId();
		assertNotNull(navBarPageId);
		WikiPageDto page = wikiPageManager.findById(findPopulatedUser(), navBarPageId);
		assertNotNull(page);
		deleteWikiPageNotAllowedToDelete(page);
	}

	public void testDisplayPageWithPermission() throws Exception {
		// A null target makes displayPage fall back to the populated project wiki page.
		displayPage(true, null);
	}
	
	public void testDisplayPageWithoutPermission() throws Exception {
		displayPage(false, null);
	}
	
	public void testDisplayUserHomePageWithPermission() throws Exception {
		displayPage(true, findPopulatedPersonalWikiPage());
	}
	
	public void testDisplayUserHomePageWithoutPermission() throws Exception {
		displayPage(false, findPopulatedPersonalWikiPage());
	}

	public void testDisplayProjectHomePageWithPermission() throws Exception {
		ProjectDto project = findPopulatedProject();
		// The home page is loaded as the project's creator, but displayPage then requests it as
		// either the populated user or a dummy user.
		WikiPageDto page = wikiPageManager.findById(project.getCreatedBy(), project.getWikiHomepageId());
		displayPage(true, page);
	}
	
	public void testDisplayProjectHomePageWithoutPermission() throws Exception {
		ProjectDto project = findPopulatedProject();
		WikiPageDto page = wikiPageManager.findById(project.getCreatedBy(), project.getWikiHomepageId());
		displayPage(false, page);
	}

	public void testDisplayPagePropertiesWithPermission() {
		// Arguments are (allowedUser, pageExists).
		displayPageProperties(true, true);
	}
	
	public void testDisplayPagePropertiesWithoutPermission() {
		displayPageProperties(false, true);
	}
	
	public void testDisplayPagePropertiesNonExisting() {
		displayPageProperties(true, false);
	}
	
	public void testDisplayPagePropertiesUserHome() {
		displayHomePagesProperties(findPopulatedPersonalWikiPage());
	}
	
	public void testDisplayPagePropertiesProjectHome() {
		displayHomePagesProperties(findPopulatedProjectWikiPage());
	}
	
	public void testDisplayPageRevisionWithPermission() {
		// Arguments are (allowedUser, revisionExists, pageExists); with pageExists false no
		// "doc_id" is sent and the revision is "1".
		displayPageRevision(true, true, true);
	}
	
	public void testDisplayPageRevisionWithoutPermission() {
		displayPageRevision(false, true, true);
	}
	
	public void testDisplayPageRevisionNonExistingRevision() {
		displayPageRevision(true, false, true);
	}
	
	public void testDisplayPageRevisionNonExistingPageFirstRevision() {
		displayPageRevision(true, true, false);
	}
	
	public void testDisplayPageRevisionUserHome() {
		displayHomePagesRevision(findPopulatedPersonalWikiPage());
	}
	
	public void testDisplayPageRevisionProjectHome() {
		displayHomePagesRevision(findPopulatedProjectWikiPage());
	}
	
	public void testRestorePageWithPermission() {
		// Arguments are (allowedUser, revisionExists).
		restorePage(true, true);
	}
	
	public void testRestorePageWithoutPermission() {
		restorePage(false, true);
	}
	
	public void testRestorePageNonExistingRevision() {
		restorePage(true, false);
	}
	
	public void testRestorePageUserHome() {
		restoreHomePages(findPopulatedPersonalWikiPage());
	}
	
	public void testRestorePageProjectHome() {
		restoreHomePages(findPopulatedProjectWikiPage());
	}

	/**
	 * Restores the revision just below the current one, as the page owner, and expects "success".
	 * For example, a current revision "5" sends revision "4".
	 */
	protected void restoreHomePages(WikiPageDto page) {
		UserDto user = page.getOwner();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		// NumberUtils.toInt gives 0 for a null or non-numeric revision string, which would make
		// the request ask for revision -1.
		int initialRev = NumberUtils.toInt(page.getAdditionalInfo().getRevision());
		request.setParameter("revision", new Integer(initialRev - 1).toString());
		request.setParameter("doc_id", page.getId().toString());
		request.setUserPrincipal(user);
		ModelAndView mav = controller.restoreWikiPageRevision(request, response);
		String status = (String)mav.getModelMap().get("operationResult");
		assertTrue(status.equals("success"));
	}

	protected void restorePage(boolean allowedUser, boolean revisionExists) {
		WikiPageDto page = findPopulatedProjectWikiPage();
		UserDto user = allowedUser ? findPopulatedUser() : prepareDummyUser();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		int initialRev = NumberUtils.toInt(page.getAdditionalInfo().getRevision());
		request.setParameter("doc_id", page.getId().toString());
		// With a current revision of 5, this restores 4 when revisionExists is true and 15
		// otherwise, a revision taken to be missing.
		Integer revToRestore = new Integer(revisionExists ? initialRev - 1 : initialRev + 10);
		request.setParameter("revision", revToRestore.toString());
		request.setUserPrincipal(user);
		ModelAndView mav = controller.restoreWikiPageRevision(request, response);
		assertNotNull(mav);
		String status = (String)mav.getModelMap().get("operationResult");
		assertNotNull(status);
		// The missing-revision branch is checked first. So for a dummy user with a missing
		// revision, only the "error" status is asserted and the permission-denied view is not
		// checked.
		if (!revisionExists) {
			assertTrue(status.equals("error"));
		} else if (!allowedUser) {
			assertTrue(mav.getViewName().equals("/admin/permissionDenied.jsp"));
			assertTrue(status.equals("error"));
		} else {
			assertTrue(status.equals("success"));
		}
	}
	
	/**
	 * Locks and then unlocks the page with the same request and user, reloading the page after
	 * each step to check the stored lockedBy value rather than the returned view alone.
	 */
	public void testLocking() {		
		WikiPageDto page = findPopulatedProjectWikiPage();
		UserDto user = findPopulatedUser();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		request.setParameter("doc_id", page.getId().toString());
		request.setUserPrincipal(user);
		ModelAndView mav = controller.lockWikiPage(request, response);
		
		// Both lock and unlock are expected to redirect back to the page's own URL link.
		String successViewName = "redirect:" + page.getUrlLink();
		
		assertEquals(mav.getViewName(), successViewName);
		
		WikiPageDto page2 = wikiPageManager.findById(user, page.getId());
		assertEquals(user, page2.getAdditionalInfo().getLockedBy());
		
		// The same request is reused, so the unlock comes from the user who holds the lock.
		mav = controller.unlockWikiPage(request, response);
		assertEquals(mav.getViewName(), successViewName);
		
		WikiPageDto page3 = wikiPageManager.findById(user, page.getId());
		assertNull(page3.getAdditionalInfo().getLockedBy());
	}

	/**
	 * Compares the current revision with the one before it as the page owner. It then repeats the
	 * call with no revision parameters and expects "diffHtml" in both models. The second call
	 * therefore requires the controller to choose revisions itself when "revision1" and
	 * "revision2" are absent.
	 */
	protected void compareHomePagesRevisions(WikiPageDto page) {
		UserDto user = page.getOwner();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		request.setParameter("doc_id", page.getId().toString());
		request.setUserPrincipal(user);
		int revision = NumberUtils.toInt(page.getAdditionalInfo().getRevision());
		request.setParameter("revision1", new Integer(revision).toString());
		request.setParameter("revision2", new Integer(revision - 1).toString());
		ModelAndView mav = controller.compareWikiPageRevisions(request, response);
		assertNotNull(mav);
		assertNotNull(mav.getModelMap().get("diffHtml"));
		// A fresh request is built so that the earlier "revision1" and "revision2" parameters are
		// not carried over.
		request = MockObjectFactory.createHttpServletRequest(user);		
		response = MockObjectFactory.createHttpServletResponse();
		request.setParameter("doc_id", page.getId().toString());
		request.setUserPrincipal(user);
		mav = controller.compareWikiPageRevisions(request, response);
		assertNotNull(mav);
		assertNotNull(mav.getModelMap().get("diffHtml"));
	}

	protected void comparePageRevisions(boolean allowedUser, boolean revisionExists) {
		WikiPageDto page = findPopulatedProjectWikiPage();
		UserDto user = allowedUser ? findPopulatedUser() : prepareDummyUser();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		int revision = NumberUtils.toInt(page.getAdditionalInfo().getRevision());
		// With a current revision of 5, this compares 5 against 4, or against 15 when
		// revisionExists is false.
		int revToCompare = revisionExists ? revision - 1 : revision + 10;
		request.setParameter("doc_id", page.getId().toString());
		request.setParameter("revision1", new Integer(revision).toString());
		request.setParameter("revision2", new Integer(revToCompare).toString());
		request.setUserPrincipal(user);
		ModelAndView mav = controller.compareWikiPageRevisions(request, response);
		assertNotNull(mav);
		// Denial is shown by an empty model plus the permission-denied view. The allowed branch
		// does not look at revisionExists, so "diffHtml" is expected even when compared against a
		// missing revision.
		if (!allowedUser) {
			assertEquals(mav.getModelMap().size(), 0);
			assertTrue(mav.getViewName().equals("/admin/permissionDenied.jsp"));
		} else {
			assertNotNull(mav.getModelMap().get("diffHtml"));
		}
	}
	
	/**
	 * Runs as the populated user, not the page owner. The fail call inside the try throws an
	 * assertion error that the IllegalArgumentException catch does not swallow, so the test fails
	 * if deletion returns normally.
	 */
	protected void deleteWikiPageNotAllowedToDelete(WikiPageDto page) {
		UserDto user = findPopulatedUser();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		request.setParameter("doc_id", page.getId().toString());
		request.setUserPrincipal(user);
		try {
			controller.deleteWikiPage(request, response);
			fail("Should raise the IllegalArgumentException");
		} catch (IllegalArgumentException e) {
		}
		// The page is reloaded as its owner to prove the refused delete left it in place.
		WikiPageDto dto = wikiPageManager.findById(page.getOwner(), page.getId());
		assertNotNull(dto);
	}

	/**
	 * Creates a throwaway child page owned by the populated user, then deletes it as its owner or
	 * as a dummy user, or asks to delete a nonexistent id.
	 */
	protected void deleteWikiPage(boolean allowedUser, boolean pageExists) {
		WikiPageDto page = prepareDummyWikiPage(findPopulatedUser());
		UserDto user = allowedUser ? page.getOwner() : prepareDummyUser();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		// The id -1000 is used as an id with no page behind it.
		Integer pageIdToDelete = pageExists ? page.getId() : new Integer(-1000);
		request.setParameter("doc_id", pageIdToDelete.toString());
		request.setUserPrincipal(user);
		ModelAndView mav = controller.deleteWikiPage(request, response);
		assertNotNull(mav);
		// A foreign user and a missing page both get the permission-denied view; with a missing
		// page nothing is reloaded afterwards.
		if (!(allowedUser && pageExists)) {
			assertTrue(mav.getViewName().equals("/admin/permissionDenied.jsp"));
		}
		// The page is reloaded as its owner: null after an allowed delete, still present after a
		// denied one.
		if (pageExists) {
			WikiPageDto dto = wikiPageManager.findById(page.getOwner(), page.getId());
			if (allowedUser) {
				assertNull(dto);
			} else {
				assertNotNull(dto);
			}
		}
	}

	/**
	 * Attaches a new test page to the populated project under the populated project wiki page and
	 * stores it, failing the test if create throws. The returned object is the same instance
	 * passed to create, and deleteWikiPage reads its id.
	 */
	protected WikiPageDto prepareDummyWikiPage(UserDto user) {
		WikiPageDto page = TestObjectFactory.createWikiPage();
		page.setProject(findPopulatedProject());
		page.setParentPage(findPopulatedProjectWikiPage());
		try {
			wikiPageManager.create(user, page, MockObjectFactory.createActionData());
		} catch (Exception e) {
			fail("Can not create wiki page");
		}
		return page;
	}

	/**
	 * Passes the page id directly to displayWikiPage instead of as a request parameter. Denial is
	 * detected only through the model: an exact "errorMessages" text and no "wikiPage" entry.
	 */
	protected void displayPage(boolean allowedUser, WikiPageDto targetPage) throws Exception {
		WikiPageDto page = targetPage != null ? targetPage : findPopulatedProjectWikiPage();
		UserDto user = allowedUser ? findPopulatedUser() : prepareDummyUser();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		request.setUserPrincipal(user);
		ModelAndView mav = controller.displayWikiPage(request, page.getId());
		Object errorMessages = mav.getModelMap().get("errorMessages");
		Object wikiPage = mav.getModelMap().get("wikiPage");
		if (allowedUser) {
			assertNull(errorMessages);
			assertNotNull(wikiPage);
		} else {
			assertNotNull(errorMessages);
			assertNull(wikiPage);
			assertTrue("You are not authorized to view this wiki page.".equals(errorMessages));
		}
	}
	
	/**
	 * Requests the properties as the page owner and expects the page plus a true
	 * "userCanBrowseHistory" flag; a missing flag would fail on unboxing null.
	 */
	protected void displayHomePagesProperties(WikiPageDto page) {
		UserDto user = page.getOwner();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		request.setParameter("doc_id", page.getId().toString());
		request.setUserPrincipal(user);
		ModelAndView mav = controller.displayWikiPageProperties(request, response);
		assertNotNull(mav.getModelMap().get("wikiPage"));
		assertTrue((Boolean)mav.getModelMap().get("userCanBrowseHistory"));
	}

	/**
	 * When pageExists is false no "doc_id" parameter is set at all. Both that case and a dummy
	 * user must produce an empty model.
	 */
	protected void displayPageProperties(boolean allowedUser, boolean pageExists) {
		WikiPageDto page = findPopulatedProjectWikiPage();
		UserDto user = allowedUser ? findPopulatedUser() : prepareDummyUser();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		if (pageExists) {
			request.setParameter("doc_id", page.getId().toString());
		}
		request.setUserPrincipal(user);
		ModelAndView mav = controller.displayWikiPageProperties(request, response);
		if (allowedUser && pageExists) {
			assertNotNull(mav.getModelMap().get("wikiPage"));
			assertTrue((Boolean)mav.getModelMap().get("userCanBrowseHistory"));
		} else {
			assertEquals(mav.getModelMap().size(), 0);
		}
	}

	/**
	 * Requests the page's current revision as its owner and only checks that "wikiPage" is in the
	 * model.
	 */
	protected void displayHomePagesRevision(WikiPageDto page) {
		UserDto user = page.getOwner();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		request.setParameter("doc_id", page.getId().toString());
		int revision = NumberUtils.toInt(page.getAdditionalInfo().getRevision());
		request.setParameter("revision", new Integer(revision).toString());
		request.setUserPrincipal(user);
		ModelAndView mav = controller.displayWikiPageRevision(request, response);
		assertNotNull(mav.getModelMap().get("wikiPage"));
	}
	
	/**
	 * With pageExists false, "doc_id" is omitted and revision "1" is sent. With revisionExists
	 * false, the current revision plus ten is sent, for example "5" becomes "15".
	 */
	protected void displayPageRevision(boolean allowedUser, boolean revisionExists, boolean pageExists) {
		WikiPageDto page = findPopulatedProjectWikiPage();
		UserDto user = allowedUser ? findPopulatedUser() : prepareDummyUser();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		HttpServletResponse response = MockObjectFactory.createHttpServletResponse();
		String revision = "";
		if (pageExists) {
			request.setParameter("doc_id", page.getId().toString());
			revision = page.getAdditionalInfo().getRevision();
			if (!revisionExists) {
				int rev = NumberUtils.toInt(revision);
				rev += 10;
				revision = new Integer(rev).toString();
			}
		} else {
			revision = "1";
		}
		request.setParameter("revision", revision);
		request.setUserPrincipal(user);
		ModelAndView mav = controller.displayWikiPageRevision(request, response);
		// Any failure must leave exactly one model entry, "errorMessages".
		if (allowedUser && pageExists) {
			assertNotNull(mav.getModelMap().get("wikiPage"));
		} else {
			assertEquals(1, mav.getModelMap().size());
			assertNotNull(mav.getModelMap().get("errorMessages"));
		}
		// A missing revision is checked separately from the branch above. Even for an allowed user
		// on an existing page, "pageContent" must be blank or absent while "wikiPage" is still
		// present.
		if (!revisionExists) {
			String pageContent = (String)mav.getModelMap().get("pageContent");
			assertTrue(StringUtils.isBlank(pageContent));
		}
	}

}
