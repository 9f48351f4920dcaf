/*
 * Tests that an e-mail built for a persisted object can be traced back to that object from a reply
 * to it. testWithDto wraps a DTO in a CodebeamerMimeMessage, checks that a Message-ID header is
 * generated, makes a reply and resolves a DTO from that reply. The resolved DTO must have the same
 * class and id as the one sent. testMessageIdGeneration runs this check for tracker items,
 * comments, forum posts, wiki pages, artifacts and attachments.
 */
package com.oblavel.codebeamer.mail.test;

import com.oblavel.codebeamer.event.util.EmailContext;
import com.oblavel.codebeamer.inbox.EmailProcessingFailedException;
import com.oblavel.codebeamer.mail.CodebeamerMimeMessage;
import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.test.AbstractPrepopulatedDataTests;
import com.oblavel.codebeamer.test.TestObjectFactory;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * A set of tests to test {@link CodebeamerMimeMessage} manipulation.
 */
public class CodebeamerMimeMessageTests extends AbstractPrepopulatedDataTests {

	/**
	 * expectedClass is compared with the resolved DTO's exact runtime class, so a subclass or
	 * proxy of the expected type fails the test.
	 */
	private void testWithDto(IdentifiableDto sentDto, Class expectedClass) throws MessagingException, EmailProcessingFailedException {
		//adding the source object
		CodebeamerMimeMessage message = new CodebeamerMimeMessage(null, new EmailContext(sentDto));
		// The Message-ID is set explicitly before it is read, so a null header means
		// updateMessageID did not produce one.
		message.updateMessageID();
		final String messageId = CodebeamerMimeMessage.getMessageId(message, "Message-ID");
		assertNotNull(messageId);

		// reply(false) answers only the sender, and the DTO is resolved from this reply rather
		// than from the original message.
		final MimeMessage reply = (MimeMessage) message.reply(false);
		final IdentifiableDto dto = CodebeamerMimeMessage.getIdentifiableDto(reply);
		assertEquals(expectedClass, dto.getClass());
		assertEquals(sentDto.getId(), dto.getId());
		// A personal (user) wiki page is excluded from the project check because it need not
		// belong to a project.
		if (dto instanceof ProjectAwareDto && !(dto instanceof WikiPageDto && ((WikiPageDto)dto).isUserPage())) {
			assertNotNull(((ProjectAwareDto)dto).getProject());
		}
	}

	public void testMessageIdGeneration() throws MessagingException, EmailProcessingFailedException {
		// The populated tracker item is reused as the parent of the comment and the attachment
		// created below.
		final TrackerItemDto trackerItem = findPopulatedTrackerItem();
		testWithDto(trackerItem, TrackerItemDto.class);

		//prepare comment for sending
		final TrackerItemCommentDto trackerItemComment = TestObjectFactory.createTrackerItemComment();
		trackerItemComment.setTrackerItem(trackerItem);
		trackerItemComment.setSubmitter(trackerItem.getSubmitter());
		// The comment is persisted before the round trip, because testWithDto compares the sent
		// DTO's id with the resolved one.
		trackerItemCommentDao.create(trackerItemComment);
		garbage.add(trackerItemComment);

		testWithDto(trackerItemComment, TrackerItemCommentDto.class);
		testWithDto(findPopulatedForumPost(), ForumPostDto.class);
		testWithDto(findPopulatedProjectWikiPage(), WikiPageDto.class);
		testWithDto(findPopulatedPersonalWikiPage(), WikiPageDto.class);

		final ArtifactDto artifact = findPopulatedArtifact();
		testWithDto(artifact, ArtifactDto.class);
		final ArtifactCommentDto artifactComment = TestObjectFactory.createArtifactComment();
		// The artifact's owner becomes the comment's submitter, just as the tracker item's
		// submitter is reused for the tracker item comment.
		artifactComment.setSubmitter(artifact.getOwner());
		artifactComment.setArtifact(artifact);
		artifactCommentDao.create(artifactComment);
		garbage.add(artifactComment);
		testWithDto(artifactComment, ArtifactCommentDto.class);

		// prepare attachment for sending
		final TrackerItemAttachmentDto trackerItemAttachment = TestObjectFactory.createTrackerItemAttachment();
		trackerItemAttachment.setTrackerItem(trackerItem);
		trackerItemAttachment.setSubmitter(trackerItem.getSubmitter());
		trackerItemAttachmentDao.create(trackerItemAttachment);
		garbage.add(trackerItemAttachment);
		testWithDto(trackerItemAttachment, TrackerItemAttachmentDto.class);
	}

}
