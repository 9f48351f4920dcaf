/*
 * Builds a small wiki tree for tests. build creates one page under the given parent, or a
 * top-level page when the parent is null, and then CHILDREN direct child pages under it. Each page
 * is saved through WikiPageManager.create, with content taken from the overridable setupWikiPage
 * hook. Every saved page is recorded in allPages, and deleteGarbage hands that list back.
 * getWikiPage and getChildren only have values after build has run.
 */
package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.test.AbstractPersistenceTests;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WikiPageWithChildrenBuilder implements AbstractPersistenceTests.IGarbageContainer {

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.test.AbstractPersistenceTests.IGarbageContainer#deleteGarbage()
     */
    public Collection deleteGarbage() {
        // Returns the list itself rather than a copy, so it includes pages added later by direct
        // createNewChildPage calls, such as an extra sibling made after build.
        return allPages;
    }
    protected WikiPageManager wikiPageManager;
    protected UserDto user;
    protected ProjectDto project;
    /**
     * The assigned parent WikiPage of {@link #wikiPage}
     */
    protected WikiPageDto parent;
    /**
     * Stays null until build creates it. A setupWikiPage override can test for null to tell the
     * root page (null here) from its children (set here).
     */
    protected WikiPageDto wikiPage;
    protected List<WikiPageDto> children = new ArrayList();

    protected List<WikiPageDto> allPages = new ArrayList();

    /**
     * Fixed at 3. Tests compare sibling and child counts against this value, so changing it
     * changes their expected numbers.
     */
    public final int CHILDREN = 3;

    public WikiPageWithChildrenBuilder(UserDto user, ProjectDto project,
            WikiPageDto parent, WikiPageManager wikiPageManager) {
        super();
        this.user = user;
        this.project = project;
        this.parent = parent;
        this.wikiPageManager = wikiPageManager;
    }

    public WikiPageDto getParent() {
        return parent;
    }

    public void build() throws IllegalArgumentException, AccessRightsException,
            ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {

        // The root must be saved first because the child pages use it as their parent.
        wikiPage = createNewChildPage(parent, null);

        // Create N children next
        for (int i = 0; i < CHILDREN; i++) {
            WikiPageDto childWikiPage = createNewChildPage(wikiPage, null);
            children.add(childWikiPage);
        }

    }

    public WikiPageDto createNewChildPage(WikiPageDto parentPage, String name) throws IllegalArgumentException,
            AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
        WikiPageDto newWikiPage = TestObjectFactory.createWikiPage();
        if (name != null) {
            newWikiPage.setName(name);
        }
        newWikiPage.setProject(project);
        // A null parentPage leaves the parent unset, so the page is saved at the top level of the
        // project.
        if (parentPage != null) {
            newWikiPage.setParent(parentPage);
        }
        newWikiPage.setOwner(user);

        ActionData actionData = setupWikiPageActionData(newWikiPage);
        wikiPageManager.create(user, newWikiPage, actionData);
        // Runs after create, so the hook sees the page as saved.
        afterWikiPageCreated(newWikiPage);
        // A page is tracked only after create returns without throwing. A failed create leaves
        // nothing in allPages.
        allPages.add(newWikiPage);

        return newWikiPage;
    }

    /**
     * A hook method for extending classes for modifying the recently saved {@code wiki}.
     *
     * Doing nothing by default
     */
    protected void afterWikiPageCreated(WikiPageDto wiki) {
    }

    private ActionData setupWikiPageActionData(WikiPageDto page) {
        String content = setupWikiPage(page);
        // A null content string gives null ActionData, so the page is created without content.
        if (content != null) {
            // getBytes uses the platform default charset to encode the content.
            return MockObjectFactory.createActionData(new ByteArrayInputStream(content.getBytes()));
        } else {
            return null;
        }
    }

    /**
     * Prepares the content for {@code page}.
     *
     * Subclasses can override this method for the injection of references or description of the wiki to be created
     *
     * @param page
     * @return a String representing the wiki content, {@code null} will leave the wiki content empty
     */
    protected String setupWikiPage(WikiPageDto page) {
        return null;
    }

    /**
     * @return the wikiPage
     */
    public WikiPageDto getWikiPage() {
        return wikiPage;
    }

    /**
     * @return direct children
     */
    public List<WikiPageDto> getChildren() {
        return children;
    }
}
