/*
 * Integration test that drives the attachment upload controller with a mock multipart POST, then
 * checks the stored attachment row, its blob content and the outgoing notification mail. onSetUp
 * persists a fresh tracker item with a populated user as submitter and a customer as assignee, and
 * loads the roles of the item's project group; testAdd depends on both. Temporary files and the
 * created item are added to the inherited garbage list.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.mail.MailTransporter;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.ProjectRequestWrapper;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.bugs.controller.AddAttachmentController;
import com.oblavel.codebeamer.test.AbstractControllerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

public class AddAttachmentActionTests extends AbstractControllerTests {

    private Logger logger = Logger.getLogger(AddAttachmentActionTests.class);

    private AddAttachmentController addAttachmentController;

    private TrackerItemDto issue;
    private File tempFile;
    private UserDto submitter;
    private UserDto customer;

    /**
     * Filled in onSetUp; testAdd uses the first entry as the attachment's visibility role, so the
     * project group must have at least one role.
     */
    private ArrayList<RoleDto> roles;

    @Override
    protected void onSetUp() throws Exception {
        super.onSetUp();

        issue = TestObjectFactory.createTrackerItem();

        submitter = findPopulatedUser();
        issue.setSubmitter(submitter);
        issue.setTracker(findPopulatedTracker());

        customer = findPopulatedCustomer();
        issue.setAssignedTo(PersistenceUtils.createList(customer));

        // The item is persisted here because its generated id is sent as the task_id parameter in
        // testAdd.
        trackerItemDao.create(issue);
        garbage.add(issue);

        GroupDto projectGroup = new GroupDto();
        projectGroup.setId(issue.getProject().getGroupId());
        // A bare GroupDto carrying only the project's group id is what gets passed to the role
        // lookup.
        roles = new ArrayList<RoleDto>(Acl.getGroupRoles(projectGroup));
    }

    @SuppressWarnings("deprecation")
    public void testAdd() throws Exception {
        tempFile = createTempFile();

        // The length is captured before upload so that both the attachment row and the blob copied
        // back out can be compared against it.
        int attachmentLength = (int) tempFile.length();
        assertTrue(attachmentLength > 0);

        MockMultipartHttpServletRequest request = MockObjectFactory.createMultipartHttpServletRequest(submitter);
        MockObjectFactory.bindSpringContextToRequest(request, getApplicationContext());
        request.setMethod("POST");

        String description = TestObjectFactory.getRandomString();
        request.setParameter("description", description);
        request.setParameter("format", "W");
        request.setParameter("task_id", String.valueOf(issue.getId()));
        RoleDto visibleForRole = roles.get(0);
        request.setParameter("visibilityForm.role", String.valueOf(visibleForRole.getId()));

        // The content type is null; the file name and bytes come from the temporary copy of the
        // test spreadsheet.
        MockMultipartFile formFile = new MockMultipartFile("formFile", tempFile.getName(), null, Common.readFileToByteArray(tempFile));
        request.addFile(formFile);

        ProjectRequestWrapper wrap = new ProjectRequestWrapper(request);

        // Clearing first means assertUserNotified only sees mail produced by this request.
        MailTransporter.clearLastMessage();
        ModelAndView mav = addAttachmentController.handleRequest(wrap, _response);
        assertNotNull(mav);

        assertUserNotified(customer);

        List<TrackerItemAttachmentDto> issueAttachments = trackerItemAttachmentDao.findByItem(issue.getSubmitter(), issue);

        // Exactly one attachment is expected because the item was created fresh in onSetUp.
        assertEquals(1, issueAttachments.size());

        TrackerItemAttachmentDto newAttachment = issueAttachments.get(0);
        assertEquals(description, newAttachment.getDescription());
        assertEquals("W", newAttachment.getDescriptionFormat());
        assertEquals(tempFile.getName(), newAttachment.getFilename());
        assertEquals(attachmentLength, newAttachment.getLength().longValue());
        assertEquals(Integer.valueOf(16), newAttachment.getVisibility());
        assertEquals(visibleForRole, newAttachment.getRole());

        BinaryStreamDto binaryStream = binaryContentDao.loadTrackerItemAttachmentBlob(newAttachment.getId());

        assertEquals(tempFile.getName(), binaryStream.getFileName());

        // A temp file is created only to obtain a unique name, then deleted so the stream copy
        // below writes it anew.
        File tempFile2 = File.createTempFile("cbatt", null);
        tempFile2.delete();

        Common.copyStream(binaryStream.getInputStream(), new FileOutputStream(tempFile2));
        garbage.add(tempFile2);

        // Comparing the restored file's length with the original shows the blob holds the full
        // upload.
        assertEquals(attachmentLength, tempFile2.length());
    }

    private File createTempFile() throws IOException, FileNotFoundException {
        // The source data is a spreadsheet on the test classpath; the assertion fails early if the
        // resource is missing.
        InputStream stream = getClass().getResourceAsStream("/com/oblavel/codebeamer/test/data/testxls.xls");
        assertNotNull(stream);

        File _tempFile = File.createTempFile("cbatt", null);
        // Deleted right away so the copy below creates the file from scratch under the reserved
        // name.
        _tempFile.delete();

        Common.copyStream(stream, new FileOutputStream(_tempFile));
        garbage.add(_tempFile);
        return _tempFile;
    }

    /**
     * Passes as soon as a captured message's first recipient equals the user's email; only index 0
     * of each message's recipients is compared, so a user listed later in a message is not found.
     */
    private void assertUserNotified(UserDto user) throws MessagingException {
        List<MimeMessage> msgs = MailTransporter.getLastMessages();
        logger.debug("Notification message recipients");

        for (MimeMessage msg : msgs) {

            Address recipient = msg.getAllRecipients()[0];
            logger.debug("Message recipient:" + recipient);
            if (user.getEmail().equals(recipient.toString())) {
                return;
            }
        }

        fail("The user " + user + " with email " + user.getEmail() + " is not notified");
    }

    public void setAddAttachmentController(AddAttachmentController addAttachmentController) {
        this.addAttachmentController = addAttachmentController;
    }
}
