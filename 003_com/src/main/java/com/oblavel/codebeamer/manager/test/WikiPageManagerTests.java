package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.test.AbstractProjectPersistenceTests;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * WikiPageManager Tester.
 */
public class WikiPageManagerTests extends AbstractProjectPersistenceTests {

    /**
     * The populated fixture data is required: several tests look up the populated user, customer
     * and project instead of creating them.
     */
    @Override
    protected boolean isPopulateData() {
        return true;
    }

    public void testFixPageNameReferences() {
        wikiPageManager.fixPageNameReferences();
    }

    /**
     * A populated user already owns a home page and may edit it, so the page comes back writable.
     */
    public void testFindOrCreateUserHomePageExistingUser() {
        WikiPageDto wikiPage = findOrCreateUserHomePage(findPopulatedUser());
        assertNotNull(wikiPage);
        assertTrue(wikiPage.isUserHomePage());
        assertTrue(wikiPage.isWritable());
    }

    /**
     * A freshly created dummy user gets a home page but no edit permission on it, so it must not
     * be writable.
     */
    public void testFindOrCreateUserHomePageNewUser() {
        UserDto user = prepareDummyUser();
        WikiPageDto wikiPage = findOrCreateUserHomePage(user);
        assertNotNull(wikiPage);
        assertTrue(wikiPage.isUserHomePage());
        assertFalse(wikiPage.isWritable());
        // The page was created by the lookup, so it is queued for cleanup with the test's other
        // garbage.
        garbage.add(wikiPage);
    }

    public void testEachUserGetsOwnHomePage() throws Exception {
        UserDto user1 = prepareDummyUser();
        WikiPageDto homepage1 = findOrCreateUserHomePage(user1);
        assertNotNull(homepage1);
        assertTrue(homepage1.isUserHomePage());
        assertFalse(homepage1.isWritable());

        UserDto user2 = prepareDummyUser();
        WikiPageDto homepage2 = findOrCreateUserHomePage(user2);
        assertNotNull(homepage2);
        assertTrue(homepage2.isUserHomePage());
        assertFalse(homepage2.isWritable());

        // Two distinct users must never share a home page; the ids are compared, not the
        // instances.
        assertFalse(IdentifiableDto.equals(homepage1, homepage2));
    }

    /**
     * Exercises WikiPage-remove without a parent.
     */
    public void testRemoveWithoutParent() throws Exception {
        execRemoveOrDelete(false, false);
    }

    public void testDeleteWithoutParent() throws Exception {
        execRemoveOrDelete(true, false);
    }

    /**
     * Exercises WikiPage-remove WITH a parent.
     */
    public void testRemoveWithParent() throws Exception {
        execRemoveOrDelete(false, true);
    }

    public void testDeleteWithParent() throws Exception {
        execRemoveOrDelete(true, true);
    }

    /**
     * delete selects delete over remove, and withParent puts the page under the project wiki home
     * instead of the project's top level. Both paths must lift the removed page's children up to
     * its old level.
     */
    private void execRemoveOrDelete(boolean delete, boolean withParent) throws Exception {
        UserDto user = findPopulatedCustomer();

        ProjectDto project = findPopulatedProject();
        WikiPageDto projectHomeWikiPage = findOrCreateProjectWikiHomePage(user, project);

        // Enumerate the existing sibling wikis, depending on whether we're trying
        // to test removal with parent or without.
        List<WikiPageDto> siblingWikiPages = withParent
                 ? wikiPageManager.findByParent(user, projectHomeWikiPage.getId())
                 : wikiPageManager.findTopByProject(user, project.getId());

        // Create a wiki page to remove
        WikiPageWithChildrenBuilder childrenBuilder = new WikiPageWithChildrenBuilder(user, project,
                withParent ? projectHomeWikiPage : null, wikiPageManager);
        childrenBuilder.build();
        garbage.add(childrenBuilder);

        // Assert the page was created, and has the expected parent
        WikiPageDto wikiPage2 = wikiPageManager.findById(user, childrenBuilder.getWikiPage().getId());
        assertEquals(childrenBuilder.getWikiPage().getId(), wikiPage2.getId());
        if (withParent) {
            assertEquals(projectHomeWikiPage.getId(), wikiPage2.getParent().getId());
        } else {
            assertNull(wikiPage2.getParent());
        }

        // Assert that we have one more sibling, at the old level
        List<WikiPageDto> siblingWikiPages2 = withParent
                 ? wikiPageManager.findByParent(user, projectHomeWikiPage.getId())
                 : wikiPageManager.findTopByProject(user, project.getId());
        // Creating the page adds exactly one sibling; its children sit one level lower and are not
        // counted here.
        assertEquals(siblingWikiPages.size() + 1, siblingWikiPages2.size());

        // Assert that the page to be removed has the expected amount of
        // children
        List<WikiPageDto> childWikiPages2 = wikiPageManager.findByParent(user, childrenBuilder.getWikiPage().getId());
        assertEquals(childrenBuilder.CHILDREN, childWikiPages2.size());

        // Now delete or remove the page
        if (delete) {
            // Acts as the page owner so that access rights cannot block the removal being tested.
            wikiPageManager.delete(childrenBuilder.getWikiPage().getOwner(), childrenBuilder.getWikiPage().getId(), null);
        } else {
            wikiPageManager.remove(childrenBuilder.getWikiPage().getOwner(), childrenBuilder.getWikiPage().getId(), null);
        }

        // Assert that it's not accessible anymore
        WikiPageDto wikiPage3 = wikiPageManager
                .findById(childrenBuilder.getWikiPage().getOwner(), childrenBuilder.getWikiPage().getId());
        assertNull(wikiPage3);

        // Assert that the original number of sibling records are available,
        // plus the elevated children of the removed wiki page.
        List<WikiPageDto> siblingWikiPages3 = withParent
                 ? wikiPageManager.findByParent(user, projectHomeWikiPage.getId())
                 : wikiPageManager.findTopByProject(user, project.getId());
        // The removed page is gone but its CHILDREN pages moved up, e.g. 4 old siblings + 3
        // children = 7.
        assertEquals(siblingWikiPages.size() + childrenBuilder.CHILDREN, siblingWikiPages3
                .size());

        // Assert that the removed page doesn't have any children anymore.
        List<WikiPageDto> childWikiPages3 = wikiPageManager.findByParent(user, childrenBuilder.getWikiPage().getId());
        // Nothing may still point at the removed page as its parent.
        assertEquals(0, childWikiPages3.size());
    }

    private WikiPageDto findOrCreateProjectWikiHomePage(UserDto user, ProjectDto project) {
        // The manager needs a request bound to the user; the mock supplies one.
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
        WikiPageDto projectHomeWikiPage = wikiPageManager.findOrCreateProjectHomePage(user, project, request);
        return projectHomeWikiPage;
    }

    private WikiPageDto findOrCreateUserHomePage(UserDto user) {
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
        return wikiPageManager.findOrCreateUserHomePage(user, user, request);
    }

    public void testOwnWikiPageEditing() throws ChangeVetoedException {
        UserDto user = TestObjectFactory.createUser();
        userManager.create(null, user, null, null);
        garbage.add(user);

        // Account group roles are stripped first, so writability depends only on the role set up
        // below.
        Collection roles = Acl.getGroupRoles(GroupDto.ACCOUNT_GROUP);
        Acl.removeUserRole(user, roles);

        WikiPageDto result = findOrCreateUserHomePage(user);
        assertTrue(result.isUserHomePage());
        assertFalse(result.isWritable());

        RoleDto role = TestObjectFactory.createRole();
        List permissions = new ArrayList();
        // The new role starts with no permissions, so the page must stay read-only after it is
        // assigned.
        Acl.createRole(GroupDto.ACCOUNT_GROUP, role, permissions);
        garbage.add(role);
        Acl.setUserRole(user, role);
        result = findOrCreateUserHomePage(user);
        assertTrue(result.isUserHomePage());
        assertFalse(result.isWritable());

        // Granting only "wiki_edit_own_page" must be enough to make the user's own home page
        // writable.
        PermissionDto wikiEditOwnPagePermission = permissionDao.findByName("wiki_edit_own_page");
        permissions.add(wikiEditOwnPagePermission);
        Acl.setGroupRolePermission(GroupDto.ACCOUNT_GROUP, role, permissions);
        result = findOrCreateUserHomePage(user);
        assertTrue(result.isUserHomePage());
        assertTrue(result.isWritable());

        // The permission list is reused: emptying it and saving again revokes the right, and
        // writability must follow.
        permissions.clear();
        Acl.setGroupRolePermission(GroupDto.ACCOUNT_GROUP, role, permissions);
        result = findOrCreateUserHomePage(user);
        assertFalse(result.isWritable());
    }

    /**
     * Considered:
     * <ul>
     *     <li>the copy of a whole WikiPage hierarchy but not the whole wiki tree</li>
     *     <li>references pointing into the origin project are replaced to point into the new project</li>
     * </ul>
     *
     * Expected:
     * <ul>
     *     <li>the original, and copied versions must be same, except the references, pointing into the origin project have to be replaced</li>
     * </ul>
     */
    public void testCopyWikiPagesToANewProject() throws IllegalArgumentException, AccessRightsException,
            ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
        // Source and target are separate projects, so links into the source can be checked after
        // the copy.
        AbstractProjectPersistenceTests.ProjectData sourceProj = super.createProjectAndSetupAcl();
		UserDto user = getProjectAdmin();

        WikiPageDto sourceProjWikiHome = findOrCreateProjectWikiHomePage(user, sourceProj.getProject());

        // Setup hierarchy for the wiki in the source project
        WikiPageWithChildrenBuilder childrenBuilder = new WikiPageWithChildrenBuilder(getProjectAdmin(),
                sourceProj.getProject(), sourceProjWikiHome, wikiPageManager) {
            /**
             * Introduces references, pointing into the project, for {@link #wikiPage} and {@link #parent}
             * for checking the impact of the copy.
             */
            @Override
            protected String setupWikiPage(WikiPageDto page) {
                String content = "Random Wiki-content for " + page + "\n";
                if (wikiPage != null) {
                    Assert.assertNotNull(wikiPage.getId());
                    // Only pages created after the root get this link; the root itself has no
                    // wikiPage set yet.
                    content += " Reference-to-copied:" + wikiPage.getInterwikiLink() + "\n";
                }
				// Every page links to the builder's parent, which is not copied, so that link must
				// stay unchanged in the copy.
				Assert.assertNotNull(parent);
				content += "reference-to-not-copied:" + parent.getInterwikiLink() + "\n";
                return content;
            }
        };
		childrenBuilder.build();
        garbage.add(childrenBuilder);

		// A sibling outside the copied hierarchy; it proves the copy took one subtree, not the
		// whole wiki.
		WikiPageDto wikiPageNotCopied = childrenBuilder.createNewChildPage(sourceProjWikiHome, "Beta");

        // Create the target project and get its wiki home
		AbstractProjectPersistenceTests.ProjectData targetProj = super.createProjectAndSetupAcl();
        WikiPageDto targetProjWikiHome = findOrCreateProjectWikiHomePage(user, targetProj.getProject());

        // The 'sourceProjWikiHome' differs from 'targetProjWikiHome'
        assertNotNull(sourceProjWikiHome);
        assertNotNull(targetProjWikiHome);
        assertFalse(sourceProjWikiHome.equals(targetProjWikiHome));

        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
        // The copy needs the document_add role on the request.
        request.addUserRole("document_add");

        Map<WikiPageDto, WikiPageDto> copyMap = wikiPageManager.copy(
                user,
                request,
                Arrays.asList(childrenBuilder.getWikiPage()),
                targetProjWikiHome);

        // Ensure that the parent-wiki within the source project has not changed
        Predicate predicateInSourceProject = new IsWikiPageInProject(sourceProj.getProject());
		// The source home must now have exactly the copied root and the extra sibling as children,
		// both still in the source project.
		assertWikiPageAndItsChildren(user, sourceProjWikiHome, Arrays.asList(childrenBuilder.getWikiPage(), wikiPageNotCopied), predicateInSourceProject);

        // In the source project we expect that the previously created wiki-page remains the same
        assertWikiPageAndItsChildren(user, childrenBuilder.getWikiPage(), childrenBuilder.getChildren(), predicateInSourceProject);

        // In the target project we expect that the newly copied wiki-page exists
        Predicate predicateInTargetProject = new IsWikiPageInProject(targetProj.getProject());
		// Besides pairing the pages, this checks that each copy's content matches its original
		// with links rewritten.
		List<WikiPageDto> copied = findCopiedPair(user, copyMap, Arrays.asList(childrenBuilder.getWikiPage()));
		WikiPageDto copiedParent = copied.get(0);
		assertWikiPageAndItsChildren(user, targetProjWikiHome, copied, predicateInTargetProject);

        // Direct children of the copied hierarchy root has to be exist too
		assertWikiPageAndItsChildren(user, copiedParent, findCopiedPair(user, copyMap, childrenBuilder.getChildren()),
		        predicateInTargetProject);

    }

    /**
     * Matches a wiki page whose project equals the given one; used to check which project a page
     * ended up in.
     */
    class IsWikiPageInProject implements Predicate {

        private ProjectDto project;

        public IsWikiPageInProject(ProjectDto project) {
            super();
            this.project = project;
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.apache.commons.collections.Predicate#evaluate(java.lang.Object)
         */
        public boolean evaluate(Object object) {
            WikiPageDto wiki = (WikiPageDto) object;
            // The cast fails with ClassCastException for anything but a WikiPageDto.
            return project.equals(wiki.getProject());
        }

    }

    /**
     * Returns the copies in the same order as originals, failing if any original has no entry in
     * copyMap.
     */
    private List<WikiPageDto> findCopiedPair(UserDto user, Map<WikiPageDto, WikiPageDto> copyMap,
            List<WikiPageDto> originals) throws DocumentSccException {
        List<WikiPageDto> copiedWikis = new ArrayList();
        for (WikiPageDto original : originals) {
            WikiPageDto copied = copyMap.get(original);
            assertNotNull("The copied pair of the original wiki page is not found:" + original, copied);
            copiedWikis.add(copied);

            assertOnContentOfOriginalAndCopied(user, original, copied, copyMap);
        }
        return copiedWikis;
    }

    private String downloadContent(UserDto user, WikiPageDto wiki) throws DocumentSccException {
        ActionData silent = new ActionData(null);
        // Downloads in silent mode so reading the content for comparison goes through
        // SILENT_DOWNLOAD.
        silent.setData(WikiPageManager.SILENT_DOWNLOAD);
        String content = wikiPageManager.download(user, wiki, silent);
        return content;
    }

    /**
     * @param copied The WikiPage is part of the copied hierarchy
     * @param copyMap copied-pair map
     */
    private void assertOnContentOfOriginalAndCopied(UserDto user, WikiPageDto original, WikiPageDto copied,
            Map<WikiPageDto, WikiPageDto> copyMap) throws DocumentSccException {
        assertFalse("The original and copied must be different instances", original.equals(copied));

        String originalContent = downloadContent(user, original);
        String copiedContent = downloadContent(user, copied);

        // Empty content would let the equality check below pass trivially, so a blank original
        // fails.
        assertNotNull("The original content must not be empty", StringUtils.trimToNull(originalContent));

        // The copy is expected to equal the original with every copied page's link swapped for its
        // copy's link.
        String expectedContent = transformContentOfCopied(originalContent, copyMap);
        assertEquals("The original and copied wiki pages must have the same content", expectedContent, copiedContent);
    }

    /**
     * Transform the original content: replaces the references pointing to the original project to point to the copied
     * project.
     */
    private String transformContentOfCopied(String originalContent, Map<WikiPageDto, WikiPageDto> copyMap) {
        // Every occurrence of each mapped link is replaced; links to pages not in copyMap, such as
        // the parent, stay as they are.
        StringBuffer buf = new StringBuffer(originalContent);
        for (Map.Entry<WikiPageDto, WikiPageDto> entry : copyMap.entrySet()) {
            String originalRef = entry.getKey().getInterwikiLink();
            String copiedRef = entry.getValue().getInterwikiLink();
            int idx;
            // Searching restarts from the start after each replacement, so this loops forever if a
            // copied link contains its original link.
            while ((idx = buf.indexOf(originalRef)) != -1) {
                buf.replace(idx, idx + originalRef.length(), copiedRef);
            }
        }
        return buf.toString();
    }

    private WikiPageDto reloadAndAssert(UserDto user, WikiPageDto wiki) {
        WikiPageDto reloaded = wikiPageManager.findById(user, wiki.getId());
        assertNotNull(reloaded);
        // Checks that the reloaded page equals the given one and is in the same project.
        assertEquals(wiki, reloaded);
        assertEquals(wiki.getProject(), reloaded.getProject());
        return reloaded;
    }

    /**
     * Validates the WikiPageHierarchy of the parent.
     *
     * @param check The wiki pages contained by the each object is checked with this predicate
     * 
     * @return List consists of the direct children of {@code parent}
     */
    public List<WikiPageDto> assertWikiPageAndItsChildren(UserDto user, WikiPageDto parent,
            List<WikiPageDto> expectedChildren, Predicate check) {

        WikiPageDto reloaded = reloadAndAssert(user, parent);
        // A null predicate skips the project check.
        assertTrue(check == null || check.evaluate(reloaded));
        List<WikiPageDto> children = wikiPageManager.findByParent(user, parent.getId());

        // Check the expected children, if given
        if (expectedChildren != null) {
            // Only the count of actual children is compared; each expected child is reloaded, not
            // matched against the found list.
            assertEquals(expectedChildren.size(), children.size());

            for (WikiPageDto child : expectedChildren) {
                WikiPageDto childReloaded = reloadAndAssert(user, child);
                assertTrue(check == null || check.evaluate(childReloaded));
            }
        }

        return children;
    }

}
