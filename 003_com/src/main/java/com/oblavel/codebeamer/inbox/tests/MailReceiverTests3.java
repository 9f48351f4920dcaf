package com.oblavel.codebeamer.inbox.tests;

import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.inbox.ReceivedMailBean.Part;
import com.oblavel.codebeamer.inbox.processors.SimpleEmailProcessor;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class MailReceiverTests3 extends AbstractCodeBeamerTests {
	
	/**
	 * This name must match the filename of the single attachment in the test mail resource.
	 */
	private static final String ATTACHMENT_FILE_NAME = "subscribe-screenshot.png";
	/**
	 * This is the exact decoded byte length of that attachment. Any change to the resource mail
	 * changes this value.
	 */
	private static final int ATTACHMENT_SIZE = 26375;

	/**
	 * The path is resolved relative to this test's package on the classpath.
	 */
	public static final String PATH_MAIL_WITH_ATTACHMENT_AND_TEXT = "mailWithAttachmentAndText.txt";
	
	/**
	 * Make sure that mails are parsed OK.
	 * @throws MessagingException
	 * @throws IOException
	 */
	public void testAnalyzeMailWithAttachmentAndText() throws MessagingException, IOException {
		ReceivedMailBean mailBean = loadTestMail();
		assertNotNull(mailBean);
		
		assertEquals("jdoe@mail.example", mailBean.getSenderEmail());
		assertEquals("valasz thunderbird-bol", mailBean.getSubject());

		// The three parts are the HTML body, the plain-text body and one attachment.
		assertEquals(3, mailBean.getParts().size());
		// The list is kept so the helpers can check its contents; the size check below asks the
		// bean again.
		List attachments = mailBean.getAttachments();
		assertEquals(1, mailBean.getAttachments().size());
		List htmlParts = mailBean.getHtmlParts();
		assertEquals(1, mailBean.getHtmlParts().size());
		
		assertHtmlParts(htmlParts);
		assertAttachmentParts(attachments);
	}
	
	/**
	 * @param htmlParts
	 */
	private void assertHtmlParts(List htmlParts) {
		// Only the first HTML part is checked. Callers must pass a list with at least one element.
		Part htmlPart = (Part) htmlParts.get(0);
		// The marker text is searched for anywhere in the body, so surrounding markup does not
		// matter.
		assertTrue("The html part must contain the text of mail message", htmlPart.getBody().indexOf("Attachment-el!") != -1);
	}

	/**
	 * Checks properties of the attachment return by MailParser.
	 * 
	 * @param attachments
	 * @throws IOException 
	 */
	private void assertAttachmentParts(List attachments) throws IOException {
		ReceivedMailBean.Part attachmentPart = (ReceivedMailBean.Part) attachments.get(0);
		assertEquals(ATTACHMENT_FILE_NAME, attachmentPart.getAttachmentFilename());
		
		// The content is read through the part's attachment stream, so the size compared is the
		// decoded length, not the encoded MIME length.
		ByteArrayOutputStream buf = MailTestUtils.getAttachmentContent(attachmentPart);
		assertEquals(ATTACHMENT_SIZE, buf.size());
	}
	
	public void testAlternativesHandling() throws Exception {
		ReceivedMailBean mailBean = loadTestMail();
		assertEquals(3, mailBean.getParts().size());
		
		Part attachmentPart = (Part) mailBean.getAttachments().get(0);
		Part htmlPart       = (Part) mailBean.getHtmlParts().get(0);
		Part textPart       = (Part) mailBean.getPlainTextParts().get(0);
		// The HTML and text parts must be separate objects, otherwise the alternatives checks
		// below prove nothing.
		assertFalse("HTML and text parts are different", htmlPart.equals(textPart));
		
		// check about alternatives used
		Object[] expected = new Object[] { htmlPart, textPart};
		// Each alternative lists both itself and its sibling, so the same expected array holds for
		// both parts.
		assertEqualCollections(expected, htmlPart.getAlternatives());
		assertEqualCollections(expected, textPart.getAlternatives());
		
		// try to remove html alternative. and the text part should be removed as well, because its
		// no used
		mailBean.removeAlternatives(htmlPart);
		assertEqualCollections(new Object[] {htmlPart, attachmentPart}, mailBean.getParts());
		assertEqualCollections(new Object[] {htmlPart}, htmlPart.getAlternatives());
		assertEqualCollections(new Object[] {htmlPart}, textPart.getAlternatives());
	}
	
	//
	// --- helpers
	//
	
	static ReceivedMailBean loadTestMail() throws MessagingException, IOException {
		MimeMessage email = MailTestUtils.loadEmail(PATH_MAIL_WITH_ATTACHMENT_AND_TEXT);
		assertNotNull(email);
		ReceivedMailBean mailBean = MailTestUtils.parseEmailToReceivedMailBean(email);
		return mailBean;
	}

	/**
	 * A test simple email processor.
	 * 
	 * @see SimpleEmailProcessor
	 */
	class TestSimpleEmailProcessor extends SimpleEmailProcessor {

		public List attachmentDescriptions = new LinkedList();
		public List attachmentBinaryStreams = new LinkedList();

		public List emailParts = new LinkedList();
		
		
		/** {@inheritDoc} */
		public boolean accepts(IdentifiableDto target, ReceivedMailBean mailBean) {
			// It accepts every target and mail, so processing is never skipped by the accept
			// check.
			return true;
		}
		
		/** 
		 * {@inheritDoc} 
		 * process attachmentes... 
		 */
		protected void processAttachment(String description, BinaryStreamDto binaryStream) {
			attachmentDescriptions.add(description);
			attachmentBinaryStreams.add(binaryStream);
		}
		
		/** {@inheritDoc} */
		protected boolean processEmailPart(Part emailPart) {
			emailParts.add(emailPart);
			// Returning true reports the part as handled.
			return true;
		}
	}

	/**
	 * Make sure that {@link SimpleEmailProcessor#processEmail(ReceivedMailBean)} processes processs 
	 * properly html-content. If a mail contains HTML and TEXT parts, the by default only the HTML 
	 * content should be processed!
	 */
	public void testSimpleEmailProcessorProcessingWithHTML() throws Exception {
		ReceivedMailBean mailBean = loadTestMail();
		
		TestSimpleEmailProcessor processor = new TestSimpleEmailProcessor();
		// notice, that preferHTML format is true....
		processor.setPreferHTMLFormat(true);
		processor.processEmail(mailBean);
		
		assertEquals(1, processor.attachmentDescriptions.size());
		assertEquals(1, processor.attachmentBinaryStreams.size());
		
		assertEquals("Only the HTML email part is processed!", 1, processor.emailParts.size());
		Part part = (Part) processor.emailParts.get(0);
		assertTrue("Must be html, because that's preferred", part.isHTML());
		
		assertHtmlParts(processor.emailParts);
		
		// check the attachments
		String  attachmentDescription = (String) processor.attachmentDescriptions.get(0);
		BinaryStreamDto blob = (BinaryStreamDto) processor.attachmentBinaryStreams.get(0);
		// The attachment description is expected to include the mail subject.
		assertTrue(attachmentDescription.indexOf("valasz thunderbird-bol") != -1);
		assertEquals(ATTACHMENT_FILE_NAME, blob.getFileName());
		
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// The blob stream is copied fully, so the byte count can be compared with the known
		// attachment size.
		Common.copyStream(blob.getInputStream(), buf);
		assertEquals(ATTACHMENT_SIZE, buf.size());
	}


	/**
	 * Make sure that {@link SimpleEmailProcessor#processEmail(ReceivedMailBean)} processes processs 
	 * properly html-content. If a mail contains HTML and TEXT parts, and the preferHTML format
	 * is false the the TEXT content should be processed!
	 */
	public void testSimpleEmailProcessorProcessingWithText() throws Exception {
		ReceivedMailBean mailBean = loadTestMail();
		
		// notice, that preferHTML format is false....
		TestSimpleEmailProcessor processor = new TestSimpleEmailProcessor();
		// With HTML not preferred, only the plain-text alternative should reach processEmailPart.
		processor.setPreferHTMLFormat(false);
		processor.processEmail(mailBean);
		
		assertEquals(1, processor.attachmentDescriptions.size());
		assertEquals(1, processor.attachmentBinaryStreams.size());
		
		assertEquals("Only the HTML email part is processed!", 1, processor.emailParts.size());
		Part part = (Part) processor.emailParts.get(0);
		assertTrue("Must be plain-text, because that's preferred", part.isPlainText());
		
		assertHtmlParts(processor.emailParts);
	}
}
