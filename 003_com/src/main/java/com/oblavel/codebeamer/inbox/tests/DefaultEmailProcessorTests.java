package com.oblavel.codebeamer.inbox.tests;

import com.oblavel.codebeamer.inbox.EmailProcessingFailedException;
import com.oblavel.codebeamer.inbox.IUserEmailResolvingStrategy;
import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.inbox.emailresolver.IUserEmailResolver;
import com.oblavel.codebeamer.inbox.processors.DefaultEmailProcessor;
import com.oblavel.codebeamer.mail.CodebeamerMimeMessage;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.test.AbstractJMockTestCase;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import junit.framework.Assert;

import org.jmock.Expectations;

/**
 * Testing the Default Email Processor
 * 
 */
public class DefaultEmailProcessorTests extends AbstractJMockTestCase {

	private MimeMessage lufthansaSampleEmail;

	protected void onSetUp() throws Exception {
		super.onSetUp();
		// The sample mail is reloaded for every test because testInReplyToHeaderFieldParsing
		// rewrites its headers.
		lufthansaSampleEmail = MailTestUtils.loadEmail("lufthansa-mail.txt");
		assertNotNull(lufthansaSampleEmail);
	}

	public void testLufthansaSampleEmail() throws MessagingException, IOException, EmailProcessingFailedException {
		final ReceivedMailBean testMailBean = MailTestUtils.parseEmailToReceivedMailBean(lufthansaSampleEmail);
		
		final TrackerItemDto emailcontext = new TrackerItemDto();
		emailcontext.setId(new Integer(5383));
		
		// processEmail is overridden to stop after resolving, so only the context and sender
		// lookup is tested and nothing is stored.
		final DefaultEmailProcessor tested = new DefaultEmailProcessor() {
			@Override
			public boolean processEmail(ReceivedMailBean mailBean) {
				Assert.assertEquals(testMailBean, mailBean);
				return false;
			}
			/**
			 * Let's make it sure that the expected email context is passed to the resolver 
			 */
			@Override
			protected void resolveIdentifiableDto(ReceivedMailBean mailBean) {
				// Forces the context to the tracker item with id 5383, the same id carried in the
				// sample mail's header.
				setIdentifiableDto(emailcontext);
			}
		};

		// the tested emailsender
		final String emailAddress = "sample.sender@mail.example";

		// the expected return value
		final UserDto expectedUser = new UserDto();
		expectedUser.setId(new Integer(999)); // set something just id needs to be unique for equals
		
		// the mocked objects (they will get their expectations from the
		// _mockery.checking method
		final IUserEmailResolvingStrategy userEmailResolvingStrategy = _mockery.mock(IUserEmailResolvingStrategy.class);
		final IUserEmailResolver userEmailResolver = _mockery.mock(IUserEmailResolver.class);

		// describe the expected behaviour of the mocked objects
		_mockery.checking(new Expectations() {
		{
			// The strategy must be asked for a resolver for exactly this context; any other
			// argument fails the mock check.
			atLeast(1).of(userEmailResolvingStrategy).createUserEmailResolver(with(equal(emailcontext)));
			will(returnValue(userEmailResolver));

			// Resolution must use the sample sender address; returning a user lets processing go
			// on to set the sender.
			atLeast(1).of(userEmailResolver).resolveUserEmail(with(equal(emailAddress)));// return non-null so the processor will proceed
			will(returnValue(expectedUser));
		}});

		// Start testing!!
		tested.processEmail(testMailBean, userEmailResolvingStrategy);

		// make sure the emailcontext is resolved
		assertEquals("Email context must be correctly resolved", emailcontext, tested.getIdentifiableDto());
		assertEquals("Sender user must be correctlu resolved", expectedUser, tested.getSender());
	}

	public void testInReplyToHeaderFieldParsing() throws MessagingException {
		// the sample e-mail is a reply to a trackeritem
		ReferenceDto ref = CodebeamerMimeMessage.getEntityTypeAndId(lufthansaSampleEmail);
		// The reply header gives type 9 and id 5383, which must match the context used in the
		// other test.
		assertEquals(9, ref.getTypeId().intValue());
		assertEquals(5383, ref.getId().intValue());
		
		// rewrite the inReplyToID to the References header field!
		final String inReplyToIdValue = lufthansaSampleEmail.getHeader("In-Reply-To")[0];
		assertNotNull(inReplyToIdValue);
		lufthansaSampleEmail.setHeader("In-Reply-To", null);
		// Moving the same id value into References checks that the parser also reads that header.
		lufthansaSampleEmail.setHeader("References", inReplyToIdValue);
		
		// Let's retest, we must successfully parse id again!!
		ReferenceDto refInReferencesHeaderField = CodebeamerMimeMessage.getEntityTypeAndId(lufthansaSampleEmail);
		assertEquals("References header field must be parsed correctly too", ref, refInReferencesHeaderField);

		// test a failing case: no ids in header fields -> no parse -> null returned
		lufthansaSampleEmail.setHeader("References", null);
		ref = CodebeamerMimeMessage.getEntityTypeAndId(lufthansaSampleEmail);
		// With neither header present the parser must return null, not throw.
		assertNull("No mail-header field", ref);
	}
}
