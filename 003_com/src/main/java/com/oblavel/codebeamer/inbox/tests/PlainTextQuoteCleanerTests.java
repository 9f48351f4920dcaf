/*
 * Tests run the quote-stripping processors over parsed sample mails and check that the single
 * plain text part keeps the reply text while the lines of the quoted notification are gone. Each
 * test loads a message into a ReceivedMailBean and runs a processor's processEmail on it. It then
 * reads getPlainTextParts from the same bean, so the processor must run before any body is read.
 * The Outlook checks share one helper, so the 2002 and 2007 samples, and the 2002 sample rewritten
 * with CRLF line endings, all meet the same expectations.
 */
package com.oblavel.codebeamer.inbox.tests;

import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.inbox.processors.OutlookPlainTextQuoteCleaner;
import com.oblavel.codebeamer.inbox.processors.PlainTextQuoteCleaner;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;

public class PlainTextQuoteCleanerTests extends AbstractCodeBeamerTests {
	/**
	 * Two tests read this resource, so the CRLF variant checks the same content as the plain 2002
	 * test.
	 */
	private static final String OUTLOOK2002PLAINTEXT_REPLY_TXT = "outlook2002plaintext-reply.txt";

	public void testQuoteCleaner() throws MessagingException, IOException {
		ReceivedMailBean mailBean = MailReceiverTests3.loadTestMail();
		PlainTextQuoteCleaner processor = new PlainTextQuoteCleaner();
		// The cleaner changes the bean's parts in place; every assertion below reads the bean
		// after this call.
		processor.processEmail(mailBean);
		
		// The get(0) below depends on exactly one plain text part remaining after cleaning.
		assertEquals("1 plain text part", 1, mailBean.getPlainTextParts().size());
		ReceivedMailBean.Part part = mailBean.getPlainTextParts().get(0);
		String body = part.getBody();
		assertTrue(body.indexOf("Attachment-el! (subsribe-screenshot.png)") != -1);
		assertTrue(body.indexOf("Szoveg utanna") != -1);
		// The body must still contain line breaks, so the cleaner may not join the kept text into
		// one line.
		assertTrue(body.indexOf("\n") != -1);
		
		// Each string below is a line from the quoted notification: header, details table, diff
		// and footer. None of them may survive anywhere in the part.
		assertDoesNotContain(part, "CodeBeamer Administrator wrote:");
		assertDoesNotContain(part, "Wiki Page Updated: [#3475] Welcome to EJB 3");
		assertDoesNotContain(part, "<http://cbhost.example:8080/cb/wiki/3475>");
		assertDoesNotContain(part, "<http://cbhost.example:8080/cb/userdata.do?user_id=1>");
		assertDoesNotContain(part, "*Details:*");
		assertDoesNotContain(part, "Description:");
		assertDoesNotContain(part, "Project:");
		assertDoesNotContain(part, "EJB 3 <http://cbhost.example:8080/cb/project/24>");
		assertDoesNotContain(part, "Owner:");
		assertDoesNotContain(part, "testuser <http://cbhost.example:8080/cb/userdata.do?user_id=1>");
		assertDoesNotContain(part, "Status:");
		assertDoesNotContain(part, "Last Modification:");
		assertDoesNotContain(part, "Wed Dec 12 17:32:44 GMT+01:00 2007");
		assertDoesNotContain(part, "Version:");
		assertDoesNotContain(part, "27 New!");
		assertDoesNotContain(part, "Company:");
		assertDoesNotContain(part, "Country:");
		assertDoesNotContain(part, "Germany");
		assertDoesNotContain(part, "Host:");
		assertDoesNotContain(part, "*Differences:*");
		assertDoesNotContain(part, "@@ -1,3 +1,3 @@");
		assertDoesNotContain(part, "-EJB3 project home page modified -hoho");
		assertDoesNotContain(part, "+EJB3 project home page modified - hehe");
		assertDoesNotContain(part, "[Gyerek oldal|WIKIPAGE:3942]");
		assertDoesNotContain(part, "No newline at end of file");
		assertDoesNotContain(part, "CodeBeamer <http://www.product.example>");
		assertDoesNotContain(part, "<http://www.vendor.example>. All rights reserved.");
	}

	/**
	 * On failure the message shows the whole surviving line, trimmed. For example, with body "a\n
	 * Owner: x\nb" and substr "Owner:", it cuts from the match to the next newline and reports
	 * "Found <Owner: x>".
	 */
	private void assertDoesNotContain(ReceivedMailBean.Part part, String substr) {
		String body = part.getBody();
		int off = body.indexOf(substr);
		String matching = null;
		
		if (off != -1) {
			matching = StringUtils.substring(body, off);
			matching = StringUtils.substringBefore(matching, "\n").trim();
		}
		
		assertTrue("Found <" + matching + ">", off == -1);
	}
	
	/**
	 * Fails at assertNotNull when the resource cannot be loaded, before any parsing happens.
	 */
	private ReceivedMailBean loadEMail(String resourceName) throws MessagingException, IOException {
		MimeMessage email = MailTestUtils.loadEmail(resourceName);
		assertNotNull(email);
		ReceivedMailBean mailBean = MailTestUtils.parseEmailToReceivedMailBean(email);		
		
		return mailBean;
	}
	
	public void testOutlook2002PlainTextQuoteCleaner() throws Exception {
		ReceivedMailBean mailBean = loadEMail(OUTLOOK2002PLAINTEXT_REPLY_TXT);
		testOutlook2002Mail(mailBean);
	}

	/**
	 * Change the line endings to Windows and test if it works too.
	 * @throws Exception
	 */
	public void testOutlook2002PlainTextQuoteCleanerWithWindowsLineEndings() throws Exception {
		ReceivedMailBean mailBean = loadEMail(OUTLOOK2002PLAINTEXT_REPLY_TXT);
		// This edits the first entry of getParts() before the cleaner runs, so the cleaner sees
		// CRLF line endings.
		ReceivedMailBean.Part part0 = mailBean.getParts().get(0);
		String body = part0.getBody();
		
		// The conversion runs only when no CRLF is present. Otherwise "\r\n" would become
		// "\r\r\n". If the sample already has CRLF, this test checks nothing.
		if (body.indexOf("\r\n") == -1) {
			body = body.replaceAll("\n", "\r\n");
			part0.setBody(body);
			
			testOutlook2002Mail(mailBean);
		}
	}
	
	
	/**
	 * The expectations shared by both 2002 tests: one plain text part, reply lines kept and quoted
	 * lines gone.
	 */
	private void testOutlook2002Mail(ReceivedMailBean mailBean) {
		OutlookPlainTextQuoteCleaner processor = new OutlookPlainTextQuoteCleaner();
		processor.processEmail(mailBean);
		
		assertEquals("1 plain text part", 1, mailBean.getPlainTextParts().size());
		ReceivedMailBean.Part part = mailBean.getPlainTextParts().get(0);
		String body = part.getBody();
		assertContains(body, "Outlook 2002 text reply");
		assertContains(body, "After text");
		assertDoesNotContainOriginalMessageParts(part);
	}

	/**
	 * These are the header fields and notification text of the quoted original. Substrings such as
	 * "To:" and "From:" are rejected wherever they appear, so the kept reply must not contain them
	 * either.
	 */
	private void assertDoesNotContainOriginalMessageParts(ReceivedMailBean.Part part) {
		assertDoesNotContain(part, "From:");
		assertDoesNotContain(part, "CodeBeamer Administrator");
		assertDoesNotContain(part, "Sent:");
		assertDoesNotContain(part, "Friday, January 04, 2008");
		assertDoesNotContain(part, "To:");
		assertDoesNotContain(part, "tester@mail.example");
		assertDoesNotContain(part, "Subject:");
		assertDoesNotContain(part, "New CB Attachment to Tracker Item [#BUG-3095] masodik");
		assertDoesNotContain(part, "You are receiving this email");
		assertDoesNotContain(part, "because you have subscribed to the tracker");
		assertDoesNotContain(part, "New Attachment to Tracker Item");
		assertDoesNotContain(part, "[#BUG-3095] masodik tracker-item");
		assertDoesNotContain(part, "Account: testuser");
		
		assertDoesNotContain(part, "Comment:");
		assertDoesNotContain(part, "Attachment #1 of 'RE:New CB Tracker Item [#BUG-3095] masodik");
		// The bare product name rules out every remaining line that mentions it, not only the
		// footer.
		assertDoesNotContain(part, "CodeBeamer");
		assertDoesNotContain(part, "Copyright 2001-2007");
		assertDoesNotContain(part, "Example Software. All rights reserved.");
	}
	
	public void testOutlook2007PlainTextQuoteCleaner() throws Exception {
		ReceivedMailBean mailBean = loadEMail("outlook2007plaintext-reply.txt");
		OutlookPlainTextQuoteCleaner processor = new OutlookPlainTextQuoteCleaner();
		processor.processEmail(mailBean);
		
		assertEquals("1 plain text part", 1, mailBean.getPlainTextParts().size());
		ReceivedMailBean.Part part = mailBean.getPlainTextParts().get(0);
		String body = part.getBody();
		assertContains(body, "outlook 2007 plain text reply");
		assertContains(body, "after text");
		assertDoesNotContainOriginalMessageParts(part);
	}
	
	/**
	 * The 2003 sample skips the shared helper. It checks only that the signature survives and that
	 * the quoted subject and quoted text are removed.
	 */
	public void testOutlook2003PlainTextQuoteCleaner() throws Exception {
		ReceivedMailBean mailBean = loadEMail("outlook2003plaintext-reply.txt");
		OutlookPlainTextQuoteCleaner processor = new OutlookPlainTextQuoteCleaner();
		processor.processEmail(mailBean);
		
		assertEquals("1 plain text part", 1, mailBean.getPlainTextParts().size());
		ReceivedMailBean.Part part = mailBean.getPlainTextParts().get(0);
		String body = part.getBody();
		// Signature lines below the reply must be kept, so the cleaner may not simply drop
		// everything after the reply text.
		assertContains(body, "Jane Sample");
		assertContains(body, "Phone: +1-555-0100");
		assertDoesNotContain(part, "RE: New CB Tracker Item [#BUG-23595] mysql-database.sql in SVN does not generate task.parent_id");
		assertDoesNotContain(part, "This is just a test, please ignore it!!!!");
	}
}
