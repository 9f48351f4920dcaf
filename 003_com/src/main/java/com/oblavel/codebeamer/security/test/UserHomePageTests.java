/*
 * Checks through the security filter that each user gets a personal wiki home page. A request to
 * /user must pass untouched and leave a home page id on the account whose artifact is writable by
 * that user. New accounts start with no id and gain one this way. The two accounts' pages must
 * differ and stay invisible to each other. Deleting an account must remove its page. The filter is
 * built once per test in onSetUp. Its mock response is shared across calls until a test replaces
 * it.
 */
package com.oblavel.codebeamer.security.test;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.security.SecurityFilter;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.wiki.test.AbstractWikiTests;

import org.apache.commons.lang.StringUtils;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class UserHomePageTests extends AbstractWikiTests {

    private MockHttpServletResponse response;

    private MockFilterConfig filterConfig;

    private SecurityFilter filter;

    /**
     * super.onSetUp runs first so the application context used for the filter config is set up
     * before the filter is initialised from it.
     */
    @Override
    protected void onSetUp() throws Exception {
        super.onSetUp();

        response = MockObjectFactory.createHttpServletResponse();

        filterConfig = MockObjectFactory.createFilterConfig(getApplicationContext());
        filter = new SecurityFilter();
        filter.init(filterConfig);
    }

    public void testExistingUserHomePage() throws Exception {
        UserDto foundUser = userDao.findById(findPopulatedUser().getId());
        execTestUserHomePage(foundUser);
    }

    /**
     * Two users are created through the user manager, acting as the populated user, and both must
     * start without a home page id.
     */
    public void testNewUserHomePage() throws Exception {
        UserDto user = TestObjectFactory.createUser();
        userManager.create(findPopulatedUser(), user, null, null);

        UserDto user2 = TestObjectFactory.createUser();
        userManager.create(findPopulatedUser(), user2, null, null);

        UserDto foundUser = userDao.findById(user.getId());
        assertNull(foundUser.getWikiHomepageId());

        UserDto foundUser2 = userDao.findById(user2.getId());
        assertNull(foundUser2.getWikiHomepageId());

        // These calls reuse one response. Both must pass with nothing forwarded, so the response
        // holds no forwarded URL when the invalid-parent request below is checked.
        execTestUserHomePage(foundUser);
        execTestUserHomePage(foundUser2);

        // create personal wiki page on entering /proj/wiki/createWikiPage.spr
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
        request.setServletPath("/proj/wiki/createWikiPage.spr");
        // Integer.MAX_VALUE is expected to name no page, so the filter forwards to the
        // permission-denied URL taken from its own config. The user's home page id must still be
        // positive afterwards.
        request.addParameter("parent_id", Integer.toString(Integer.MAX_VALUE)); // invalid id
        filter.doFilter(request, response, new MockFilterChain());
        assertEquals(filter.getSecurityFilterConfig().getPermissionDeniedUrl(), response.getForwardedUrl());

        foundUser = userDao.findById(user.getId());
        assertTrue(foundUser.getWikiHomepageId().intValue() > 0);

        // The response is replaced because it now holds the permission-denied forward, which would
        // fail the null checks that follow.
        response = MockObjectFactory.createHttpServletResponse();
        request = MockObjectFactory.createHttpServletRequest(user);
        request.setServletPath("/proj/wiki/createWikiPage.spr");
        request.addParameter("parent_id", foundUser.getWikiHomepageId().toString());
        filter.doFilter(request, response, new MockFilterChain());
        assertNull("Unexpectedly redirected to <" + response.getRedirectedUrl() + ">", response.getRedirectedUrl());
        assertNull("Unexpectedly forwarded to <" + response.getForwardedUrl() + ">", response.getForwardedUrl());

        foundUser = userDao.findById(user.getId());
        foundUser2 = userDao.findById(user2.getId());
        // Each account must own its own home page, so the two ids must differ.
        assertFalse(foundUser.getWikiHomepageId().equals(foundUser2.getWikiHomepageId()));

        // The page is read as its owner, and the owner's home page id must point back to the same
        // page.
        WikiPageDto homePage = wikiPageManager.findById(user, foundUser.getWikiHomepageId());
        assertTrue(homePage.isWritable());
        assertEquals(homePage.getOwner(), user);
        assertEquals(homePage.getOwner().getWikiHomepageId(), foundUser.getWikiHomepageId());

        // Looking the page up by owner and name must give the same writable page as the lookup by
        // id.
        WikiPageDto foundHomePage = wikiPageManager.findPersonalPageByUserAndName(user, homePage.getName());
        assertEquals(homePage, foundHomePage);
        assertTrue(foundHomePage.isWritable());
        assertEquals(foundHomePage.getOwner(), user);
        assertEquals(foundHomePage.getOwner().getWikiHomepageId(), foundUser.getWikiHomepageId());

        WikiPageDto homePage2 = wikiPageManager.findById(user2, foundUser2.getWikiHomepageId());
        assertTrue(homePage2.isWritable());

        WikiPageDto foundHomePage2 = wikiPageManager.findPersonalPageByUserAndName(user2, homePage2.getName());
        assertEquals(homePage2, foundHomePage2);
        assertTrue(foundHomePage2.isWritable());

        assertTrue(StringUtils.isNotBlank(foundHomePage.getName()));

        // cross check not working.
        assertNull(wikiPageManager.findById(user2, homePage.getId()));
        assertNull(wikiPageManager.findById(user, homePage2.getId()));

        // test deletion of home page on deletion of user
        userDao.delete(foundUser);
        userDao.delete(foundUser2);

        // After the accounts are deleted, their home page artifacts must be gone as well.
        assertNull(artifactDao.findById(foundUser.getWikiHomepageId()));
        assertNull(artifactDao.findById(foundUser2.getWikiHomepageId()));

        // A brand-new user must not see the deleted page's name as a personal page, so lookups by
        // name are scoped to the asking user.
        UserDto user3 = TestObjectFactory.createUser();
        userDao.create(user3);
        assertNull(wikiPageManager.findPersonalPageByUserAndName(user3, homePage.getName()));
        userDao.delete(user3);
    }

    /**
     * Sends the user to /user through the filter and expects no redirect or forward. The reloaded
     * account must then carry a home page id. The artifact, read as that user, must be writable,
     * and the assertion message names both if it is not.
     */
    protected void execTestUserHomePage(UserDto user) throws Exception {
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
        request.setServletPath("/user");
        filter.doFilter(request, response, new MockFilterChain());

        assertNull("Unexpectedly redirected to <" + response.getRedirectedUrl() + ">", response.getRedirectedUrl());
        assertNull("Unexpectedly forwarded to <" + response.getForwardedUrl() + ">", response.getForwardedUrl());

        UserDto foundUser = userDao.findById(user.getId());
        assertNotNull(foundUser.getWikiHomepageId());

        ArtifactDto artifactDto = artifactDao.findById(user, foundUser.getWikiHomepageId());
        assertTrue("Account: " + user + " is not authorized to write: " + artifactDto, artifactDto.isWritable());
    }
}
