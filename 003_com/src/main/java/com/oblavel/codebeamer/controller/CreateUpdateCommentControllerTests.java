/*
 * Drives the comment controller through a GET that builds the form and a POST that saves it, once
 * for each of new topic, update and reply, each with and without an uploaded file. The six
 * scenario tests pass exactly one of forum, post to update or post to reply, and the shared helper
 * chooses its request parameters and assertions from which argument is non-null. After saving, the
 * helper reads the stored post back through forumPostManager and binaryContentDao, both inherited
 * from the base test class. A separate test posts a preview with fields added one at a time and
 * checks how many binding errors remain.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.CreateUpdateCommentForm;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * Each test gets its users, forums and posts from the populated-data finders of the base class, so
 * results depend on that fixture data.
 */
public class CreateUpdateCommentControllerTests extends AbstractControllerTests {

    private CreateUpdateCommentController controller;

    public void setController(CreateUpdateCommentController controller) {
        this.controller = controller;
    }

    ////
    //// test different scenarios
    ////

    public void testStartingNewTopicWithoutAttachment() throws Exception {
        ForumDto forum = findPopulatedForum();
        // A non-null forum with both post arguments null selects the new-topic path in the helper.
        testCommentController(forum, null, null, false);
    }

    public void testUpdatingMessageWithoutAttachment() throws Exception {
        ForumPostDto forumPostToUpdate = findPopulatedForumPost();
        testCommentController(null, forumPostToUpdate, null, false);
    }

    public void testReplyingMessageWithoutAttachment() throws Exception {
        ForumPostDto forumPostToReply = findPopulatedForumPost();
        testCommentController(null, null, forumPostToReply, false);
    }

    public void testStartingNewTopicWithAttachment() throws Exception {
        ForumDto forum = findPopulatedForum();
        testCommentController(forum, null, null, true);
    }

    public void testUpdatingMessageWithAttachment() throws Exception {
        ForumPostDto forumPostToUpdate = findPopulatedForumPost();
        testCommentController(null, forumPostToUpdate, null, true);
    }

    public void testReplyingMessageWithAttachment() throws Exception {
        ForumPostDto forumPostToReply = findPopulatedForumPost();
        testCommentController(null, null, forumPostToReply, true);
    }

    ////
    //// internal helper methods
    ////

    private void testCommentController(ForumDto forum, ForumPostDto forumPostToUpdate, ForumPostDto forumPostToReply, boolean withAttachment) throws Exception{
        // The same user issues both the GET and the POST, so the saved post can later be found by
        // this user.
        UserDto user = findPopulatedUser();

        MockHttpServletResponse 
        response = MockObjectFactory.createHttpServletResponse();

        ////
        //// go to create-update-comment page
        ////
        boolean isStartingNewTopic = forum != null;
        // The three flags are checked in order (new topic, update, reply), so if more than one
        // argument were non-null only the first would count.
        boolean isUpdating = forumPostToUpdate != null;
        boolean isReplying = forumPostToReply != null;

        MockMultipartHttpServletRequest
        requestGet = MockObjectFactory.createMultipartHttpServletRequest(user);
        requestGet.setMethod("GET");
        if (isStartingNewTopic) {
            requestGet.addParameter("forum_id", forum.getId().toString());
        }
        else if (isUpdating) {
            requestGet.addParameter("msg_id", forumPostToUpdate.getId().toString());
        }
        else if (isReplying) {
            requestGet.addParameter("msg_id", forumPostToReply.getId().toString());
            // A msg_id alone means edit that message; adding reply=true makes the controller treat
            // it as the parent of a new reply.
            requestGet.addParameter("reply", "true");
        }
        ModelAndView mav = controller.handleRequest(requestGet, response);
        assertNotNull(mav);
        assertViewNameAndSuccessfulBinding(mav, controller.getFormView(), controller.getCommandName());
        // The bound form is fetched from the model under the controller's command name, the same
        // key that was checked for a successful binding.
        CreateUpdateCommentForm form = (CreateUpdateCommentForm)mav.getModel().get(controller.getCommandName());
        if (isStartingNewTopic) {
            assertEquals(forum.getId(), form.getForumPost().getForum().getId());
            // A new topic has no thread yet, so the thread id and all text fields start out empty.
            assertNull(form.getForumPost().getThreadId());
            assertNull(form.getForumPost().getSubject());
            assertNull(form.getForumPost().getDescription());
            assertNull(form.getAttachment());
        }
        else if (isUpdating) {
            assertEquals(forumPostToUpdate.getForum().getId(), form.getForumPost().getForum().getId());
            assertEquals(forumPostToUpdate.getThreadId(), form.getForumPost().getThreadId());
            assertEquals(forumPostToUpdate.getId(), form.getForumPost().getId());
            assertEquals(forumPostToUpdate.getSubject(), form.getForumPost().getSubject());
            assertEquals(forumPostToUpdate.getDescription(), form.getForumPost().getDescription());
            assertNull(form.getAttachment());
        }
        else if (isReplying) {
            assertEquals(forumPostToReply.getForum().getId(), form.getForumPost().getForum().getId());
            assertEquals(forumPostToReply.getThreadId(), form.getForumPost().getThreadId());
            // A reply is prefilled with a subject starting with "Re:", while its body stays empty
            // for the user to write.
            assertTrue(form.getForumPost().getSubject().startsWith("Re:"));
            assertNull(form.getForumPost().getDescription());
            assertNull(form.getAttachment());
        }
        // The GET leaves mode unset; only the POST below sets mode=create.
        assertNull(form.getMode());

        ////
        //// press create
        ////
        String subject = TestObjectFactory.createGermanCharacters() + RandomUtils.nextInt();
        // Non-ASCII text plus a random number gives values that are unique to each run and also
        // test character encoding when they are read back.
        String body = TestObjectFactory.createHungarianCharacters() + RandomUtils.nextInt();

        MockMultipartHttpServletRequest requestPost = 
        	MockObjectFactory.createMultipartHttpServletRequest(user);
        requestPost.setMethod("POST");
        requestPost.addParameter("mode", "create");
        // The GET parameters (forum_id, or msg_id with optional reply) are copied so the POST
        // targets the same forum or message.
        requestPost.addParameters(requestGet.getParameterMap());
        requestPost.addParameter("forumPost.subject", subject);
        requestPost.addParameter("forumPost.description", body);
        if (withAttachment) {
            requestPost.addFile(MockObjectFactory.createMockMultipartFile("attachment"));
        }

        mav = controller.handleRequest(requestPost, response);
        assertNotNull(mav);
        assertViewNameAndBinding(mav, "forward:/menu/closePopup.jsp?targetURL=%2Fproj%2Fforum%2FviewMessage.do%3Fthread_id%3D", controller.getCommandName(), 0, false);

        // The id of the saved post is taken from the view name after its last "-";
        // NumberUtils.toInt gives 0 if that text is not a number.
        Integer highlightedForumPostId = NumberUtils.toInt(StringUtils.substringAfterLast(mav.getViewName(),"-"));

        ////
        //// assert result after create
        ////
        ForumPostDto forumPost2 = forumPostManager.findById(user, highlightedForumPostId);
        if (isStartingNewTopic) {
            assertEquals(forum.getId(), forumPost2.getForum().getId());
            // A new topic starts its own thread, so its thread id equals its own id.
            assertEquals(forumPost2.getThreadId(), forumPost2.getId());
        }
        else if (isUpdating) {
            assertEquals(forumPostToUpdate.getId(), forumPost2.getId());
            assertEquals(forumPostToUpdate.getForum().getId(), forumPost2.getForum().getId());
            assertEquals(forumPostToUpdate.getId(), forumPost2.getId());
        }
        else if (isReplying) {
            assertEquals(forumPostToReply.getForum().getId(), forumPost2.getForum().getId());
            assertEquals(forumPostToReply.getThreadId(), forumPost2.getThreadId());
        }
        assertEquals(subject, forumPost2.getSubject());
        assertEquals(body, forumPost2.getDescription());
        // Without an update, the attachment fields must reflect only whether a file was uploaded
        // in this POST.
        if (! isUpdating) {
            if (withAttachment) {
                BinaryStreamDto binaryStream = binaryContentDao.loadForumPostBlob(forumPost2.getId());
                assertForumPostHasAttachment(forumPost2, binaryStream);
            }
            else {
                assertForumPostHasNoAttachment(forumPost2);
            }
        }
        else {
            if (withAttachment) {
                BinaryStreamDto binaryStream = binaryContentDao.loadForumPostBlob(forumPost2.getId());
                assertForumPostHasAttachment(forumPost2, binaryStream);
            }
            else {
                // An update that uploads no file must leave all four attachment fields exactly as
                // they were on the original post.
                assertEquals(forumPostToUpdate.getAttachmentFileName(), forumPost2.getAttachmentFileName());
                assertEquals(forumPostToUpdate.getAttachmentIndexed(), forumPost2.getAttachmentIndexed());
                assertEquals(forumPostToUpdate.getAttachmentLength(), forumPost2.getAttachmentLength());
                assertEquals(forumPostToUpdate.getAttachmentMimeType(), forumPost2.getAttachmentMimeType());
            }
        }
    }

    /**
     * The same request object is reused, so each added parameter stays for the later calls and the
     * expected error count falls from 2 to 1 to 0.
     */
    public void testValidation() throws Exception{
        MockHttpServletRequest 
            request = MockObjectFactory.createHttpServletRequest(findPopulatedUser());

        MockHttpServletResponse 
            response = MockObjectFactory.createHttpServletResponse();

        request.setMethod("POST");
        request.addParameter("mode", "preview");
        ModelAndView mav = controller.handleRequest(request, response);
        assertNotNull(mav);
        // In preview mode with neither subject nor description, two field errors are expected and
        // the form view is shown again.
        assertViewNameAndBinding(mav, controller.getFormView(), controller.getCommandName(), 2);

        request.addParameter("forumPost.subject", TestObjectFactory.createChineseCharacters() + RandomUtils.nextInt());
        mav = controller.handleRequest(request, response);
        assertNotNull(mav);
        assertViewNameAndBinding(mav, controller.getFormView(), controller.getCommandName(), 1);

        request.addParameter("forumPost.description", TestObjectFactory.createEnglishCharacters() + RandomUtils.nextInt());
        mav = controller.handleRequest(request, response);
        assertNotNull(mav);
        assertViewNameAndBinding(mav, controller.getFormView(), controller.getCommandName(), 0);
    }

    ////
    //// assertion methods
    ////

    private static void assertForumPostHasAttachment(ForumPostDto forumPost, BinaryStreamDto binaryStream){
        assertNotNull(forumPost.getAttachmentFileName());
        // A freshly uploaded attachment has not been indexed yet, so its indexed flag is expected
        // to be null.
        assertNull(forumPost.getAttachmentIndexed());
        assertNotNull(forumPost.getAttachmentLength());
        assertNotNull(forumPost.getAttachmentMimeType());
        assertEquals(forumPost.getAttachmentFileName(), binaryStream.getFileName());
        // The length is compared as long values, since the post and the stored blob may use
        // different boxed number types.
        assertEquals(forumPost.getAttachmentLength().longValue(), binaryStream.getLength().longValue());
        // The blob must come back with readable content, not just matching metadata.
        assertNotNull(binaryStream.getInputStream());
    }

    private static void assertForumPostHasNoAttachment(ForumPostDto forumPost){
        assertNull(forumPost.getAttachmentFileName());
        assertNull(forumPost.getAttachmentIndexed());
        assertNull(forumPost.getAttachmentLength());
        assertNull(forumPost.getAttachmentMimeType());
    }
}
