/*
 * Drives CommitServlet through its pre-commit mode with mock SVN requests and judges the verdict
 * by the response body: blank means accepted, any non-blank text means rejected. Each test first
 * writes repository flags into the project's preferences with setupCommitRequirements. It then
 * posts commit messages for a prepopulated user and project through
 * createCommitClientMockHttpRequest. testIssueIdRequired turns on the issue-id requirement and
 * checks messages with no reference, a reference to an open item, to an unknown id, to a closed
 * item, and to every open item of the tracker.
 */
package com.oblavel.codebeamer.scm.chain.test;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.chain.CommitServlet;
import com.oblavel.codebeamer.test.AbstractPrepopulatedDataTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Tests for the {@link CommitServlet} class.
 * 
 */
public class CommitServletTests extends AbstractPrepopulatedDataTests {
    public void testNothingRequired() {
        CommitServlet servlet = createCommitServlet();

        UserDto user = findPopulatedUser();
        ProjectDto project = findPopulatedProject();
        // Both requirements are off, so even a message of a single space must pass.
        setupCommitRequirements(project.getId(), false, false);

        String commitText = " ";
        MockHttpServletRequest request = createCommitClientMockHttpRequest(user.getName(), project.getId(), commitText);
        MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();
        // The same servlet instance serves every request within a test.
        servlet.doPost(request, response);

        assertCommitAccepted(response, commitText);

        commitText = "Hello world.";
        request = createCommitClientMockHttpRequest(user.getName(), project.getId(), commitText);
        response = MockObjectFactory.createHttpServletResponse();
        servlet.doPost(request, response);

        assertCommitAccepted(response, commitText);

    }

    public void testIssueIdRequired() {
        CommitServlet servlet = createCommitServlet();

        UserDto user = findPopulatedUser();
        ProjectDto project = findPopulatedProject();
        TrackerDto tracker = findPopulatedTracker();

        // Two items are stored in the tracker: this one keeps the factory's default status, while
        // the second gets status id 6, which the assertTrue below confirms is treated as closed.
        TrackerItemDto trackerItem = TestObjectFactory.createTrackerItem();
        trackerItem.setTracker(tracker);
        trackerItem.setSubmitter(user);
        trackerItemDao.create(trackerItem);

        TrackerItemDto closedTrackerItem = TestObjectFactory.createTrackerItem();
        closedTrackerItem.setTracker(tracker);
        closedTrackerItem.setSubmitter(user);
        TrackerChoiceOptionDto closedStatus = new TrackerChoiceOptionDto();
        closedStatus.setId(new Integer(6));
        closedTrackerItem.setStatus(closedStatus);
        trackerItemDao.create(closedTrackerItem);

        assertTrue(closedTrackerItem.isClosed());

        setupCommitRequirements(project.getId(), false, true);

        // With the issue-id requirement on, messages without a '#' reference are rejected, blank
        // or not.
        String commitText = " ";
        MockHttpServletRequest request = createCommitClientMockHttpRequest(user.getName(), project.getId(), commitText);
        MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();
        servlet.doPost(request, response);

        assertCommitRejected(response, commitText);

        commitText = "Hello world.";
        request = createCommitClientMockHttpRequest(user.getName(), project.getId(), commitText);
        response = MockObjectFactory.createHttpServletResponse();
        servlet.doPost(request, response);

        assertCommitRejected(response, commitText);

        // A single '#id' of the open item, surrounded by non-ASCII text, is enough for acceptance.
        commitText = TestObjectFactory.createChineseCharacters() + " #" + trackerItem.getId() + " "
                + TestObjectFactory.createGermanCharacters();
        request = createCommitClientMockHttpRequest(user.getName(), project.getId(), commitText);
        response = MockObjectFactory.createHttpServletResponse();
        servlet.doPost(request, response);

        assertCommitAccepted(response, commitText);

        // The '#99999' reference causes rejection even though a valid open item is referenced as
        // well.
        commitText = "#99999 " + TestObjectFactory.createChineseCharacters() + " #" + trackerItem.getId();
        request = createCommitClientMockHttpRequest(user.getName(), project.getId(), commitText);
        response = MockObjectFactory.createHttpServletResponse();
        servlet.doPost(request, response);

        assertCommitRejected(response, commitText);

        // collect the tracker's issues
        List trackerItems = trackerItemDao.findByTracker(tracker.getId());

        // Referencing the closed item rejects the commit, even with an open item listed after a
        // comma.
        commitText = TestObjectFactory.createJapaneseCharacters() + " #" + closedTrackerItem.getId() + ",#"
                + trackerItem.getId();
        request = createCommitClientMockHttpRequest(user.getName(), project.getId(), commitText);
        response = MockObjectFactory.createHttpServletResponse();
        servlet.doPost(request, response);

        assertCommitRejected(response, commitText);

        // Closed items are skipped, and each reference is followed by a randomly chosen comma or
        // space, so acceptance must not depend on the separator.
        StringBuffer commitMessage = new StringBuffer(TestObjectFactory.createHungarianCharacters() + " ");
        Iterator it = trackerItems.iterator();
        while (it.hasNext()) {
            TrackerItemDto trackerItem2 = (TrackerItemDto) it.next();
            if (trackerItem2.isClosed()) {
                continue;
            }
            commitMessage.append('#');
            commitMessage.append(trackerItem2.getId());
            commitMessage.append(RandomUtils.nextBoolean() ? "," : " ");
        }

        request = createCommitClientMockHttpRequest(user.getName(), project.getId(), commitMessage.toString());
        response = MockObjectFactory.createHttpServletResponse();
        servlet.doPost(request, response);

        assertCommitAccepted(response, commitMessage.toString());
    }

    public void testCommitPermissionRequired() {
        // TODO add project role to user
        ProjectDto project = findPopulatedProject();
        setupCommitRequirements(project.getId(), true, false);

    }

    /**
     * Any exception from reading the body becomes a test failure carrying its message.
     */
    protected static void assertCommitAccepted(MockHttpServletResponse response, String commitText) {
        try {
            String content = response.getContentAsString();
            assertTrue("Response: <" + content + "> commit <" + commitText + ">", StringUtils.isBlank(content));
        } catch (Exception ex) {
            fail(ex.getMessage());
        }
    }

    protected static void assertCommitRejected(MockHttpServletResponse response, String commitText) {
        try {
            String content = response.getContentAsString();
            assertTrue("Response: <" + content + "> commit <" + commitText + ">", StringUtils.isNotBlank(content));
        } catch (Exception ex) {
            fail(ex.getMessage());
        }

    }

    /**
     * The repository URL is set along with the two flags, and update writes them back so later
     * doPost calls run under these settings.
     */
    protected void setupCommitRequirements(Integer projectId, boolean commitNeedsRole, boolean commitOnlyWithTaskId) {
        ProjectPreferencesDto projectPreferences = projectPreferencesDao.findByProjectId(projectId);
        projectPreferences.getRepository().setRepositoryURL("svn://dummy/repo/to/make/the/tests/happy");
        projectPreferences.getRepository().setCommitNeedsRole(commitNeedsRole);
        projectPreferences.getRepository().setCommitOnlyWithTaskId(commitOnlyWithTaskId);
        projectPreferencesDao.update(projectPreferences);
    }

    /**
     * A ServletException from init fails the test; otherwise the servlet is returned ready for
     * doPost.
     */
    protected static CommitServlet createCommitServlet() {
        CommitServlet servlet = new CommitServlet();
        try {
            servlet.init(MockObjectFactory.createServletConfig());
        } catch (ServletException ex) {
            fail(ex.getMessage());
        }
        return servlet;
    }

    protected static MockHttpServletRequest createCommitClientMockHttpRequest(String userName, Integer projectId,
            String commitMessage) {
        MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest();
        // Every request asks for the SVN pre-commit check; the message parameter carries the
        // commit text being judged.
        request.setParameter("scm_type", "SVN");
        request.setParameter("mode", "pre_commit");
        request.setParameter("username", userName);
        request.setParameter("projectId", projectId.toString());
        request.setParameter("message", commitMessage);
        return request;
    }

}
