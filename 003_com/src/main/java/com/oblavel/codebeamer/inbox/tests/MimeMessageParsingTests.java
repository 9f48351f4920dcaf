/*
 * Checks that incoming reply emails, loaded from sample message resources, are parsed and then
 * stripped of quoted notification text. loadAndParseMail turns a resource into a ReceivedMailBean
 * through MailTestUtils, and runCleaner passes that bean through a QuoteCleaner.
 * assertReplyCleaned, or the inline checks in testParsingMailOutlook2003, then scan each HTML part
 * with the substring and regex helpers: the reply's own text must survive and the quoted
 * notification fields must be gone. Other tests check that QuoteUtils reads the expected version
 * string from a message's headers, and that a footer pattern matches the rendered notification
 * footer template.
 */
package com.oblavel.codebeamer.inbox.tests;

import com.oblavel.codebeamer.inbox.EmailProcessingFailedException;
import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.inbox.ReceivedMailBean.Part;
import com.oblavel.codebeamer.inbox.processors.IIncomingEmailProcessor;
import com.oblavel.codebeamer.inbox.processors.QuoteCleaner;
import com.oblavel.codebeamer.inbox.processors.QuoteUtils;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.io.IOException;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

import org.apache.log4j.Logger;

/**
 * Test cases for mail parsers.
 */
public class MimeMessageParsingTests extends TestCase {

	private static final Logger logger = Logger.getLogger(MimeMessageParsingTests.class);
	
	/**
	 * These resource names are resolved by MailTestUtils.loadEmail relative to that class's
	 * package, so the sample files must sit beside these test classes.
	 */
	public static final String PATH_ORIGINAL_EMAIL1 = "originalEmail1.txt";
	public static final String PATH_REPLY_EMAIL1_THUNDERBIRD = "replyEmail1-Thunderbird.txt";
	public static final String PATH_REPLY_EMAIL1_OUTLOOK2002 = "replyEmail1-Outlook2002.txt";
	public static final String PATH_OUTLOOK2003_GERMAN = "re-outlook2003German.txt";
	public static final String PATH_OUTLOOK2007 = "replyEmail1-Outlook2007.txt";
	
	/**
	 * Simple tests I'll add multiple tests with different mail-types..
	 */
	public void testParsingMailThunderbird() throws Exception {
		ReceivedMailBean mailBean = loadAndParseMail(PATH_REPLY_EMAIL1_THUNDERBIRD);
		// The name is only a label; createCleaner ignores it.
		runCleaner("thunderbird", mailBean);
		// true: the reply's bullet list must survive as ul/li markup.
		assertReplyCleaned(mailBean, true);
	}

	/**
	 * Simple tests I'll add multiple tests with different mail-types..
	 */
	public void testParsingMailOutlook2002() throws Exception {
		ReceivedMailBean mailBean = loadAndParseMail(PATH_REPLY_EMAIL1_OUTLOOK2002);
		runCleaner("outlook", mailBean);
		assertReplyCleaned(mailBean, true);
	}

	/**
	 * Loads an email resource and parses it.
	 * 
	 * @param path
	 * @throws Exception
	 */
	private ReceivedMailBean loadAndParseMail(String path) throws MessagingException, IOException {
		// load the email
		MimeMessage email = MailTestUtils.loadEmail(path);
		assertNotNull(email);
		// getContent can throw, so a malformed sample fails here before MailParser runs.
		logger.info("Loaded content: " + email.getContent().toString());
		
		ReceivedMailBean mailBean = MailTestUtils.parseEmailToReceivedMailBean(email);
		return mailBean;
	}

	/**
	 * Checks that a cleaned reply mail has the expected content.
	 * 
	 * @throws Exception 
	 */
	private void assertReplyCleaned(ReceivedMailBean mailBean, boolean supportsList) throws Exception {
		// Only HTML parts are checked, so a bean with no HTML parts passes without any assertion
		// running.
		for (Iterator iParts = mailBean.getHtmlParts().iterator(); iParts.hasNext();) {
			Part htmlpart = (Part)iParts.next();
			String body = htmlpart.getBody();
			
			logger.debug("--- Body message:\n----\n" + body + "\n----\n");
			// (?s) lets . cross line breaks, so the two words may be separated by newlines or
			// markup.
			assertContainsRegexp(body, "(?s)Szoveg(.*)elotte");
			assertContainsRegexp(body, "(?s)<b(.*?)bold(.*?)</b>");
			assertContains(body, "bold-italics");
			if (supportsList) {
				// (?i) makes the tag names case-insensitive, and each (.*?) allows attributes or
				// text in between. list1 and list2 must therefore appear, in that order, as two li
				// items inside one ul.
				assertContainsRegexp(body, "(?s)(?i)<ul(.*?)>(.*?)<li(.*?)>list1(.*?)</li>(.*?)<li(.*?)>list2(.*?)</li>(.*?)</ul>");
			}
			else {
				// Without list support, only the two item words are required, in any markup.
				assertContains(body, "list1");
				assertContains(body, "list2");
			}
			assertContainsRegexp(body, "(?s)szoveg(.*?)utanna");
			
			// Every string from here down comes from the quoted notification and must be absent.
			// Because indexOf is used, each check is exact and case-sensitive.
			assertNotContains(body, "http://host1.example:8080/cb/userdata.do?user_id=1"); 
			assertNotContains(body, "Description:");
			assertNotContains(body, "Project:");
			assertNotContains(body, "EJB 3:");
			assertNotContains(body, "http://host1.example:8080/cb/project/2");
			assertNotContains(body, "Owner:");
			assertNotContains(body, "(Administrator, CodeBeamer)");
			assertNotContains(body, "Status:");
			assertNotContains(body, "Last Modification:");
			assertNotContains(body, "Thu Dec 06 14:23:21 GMT+01:00 2007");
			assertNotContains(body, "Size:");
			assertNotContains(body, "Version:");
			assertNotContains(body, "Company:");
			assertNotContains(body, "Country:");
			assertNotContains(body, "Germany");
			assertNotContains(body, "Host:");
			assertNotContains(body, "Differences:");
			assertNotContains(body, "ez a gyerek oldal");
			assertNotContains(body, "ez a gyerek oldal modositva");
			assertNotContains(body, "Copyright");
			assertNotContains(body, "2001-2007");
			assertNotContains(body, "http://www.vendor.example");
			assertNotContains(body, "All rights reserved.");
			assertNotContains(body, "CodeBeamer Administrator wrote:");
		}
	}

	//
	// --- helpers
	//

	/**
	 * Checks that a given body does NOT contain a given text.
	 * 
	 * @param body
	 * @param txt
	 */
	private void assertNotContains(String body, String txt) {
		int idx = body.indexOf(txt);
		assertEquals("Must not contain: '" + txt + "'", -1, idx);
	}

	/**
	 * @param body
	 * @param regexp
	 * @return true or false
	 */
	private boolean containsRegexp(String body, String regexp) {
		// The pattern is compiled on each call, and find succeeds on a match anywhere in the body
		// rather than requiring the whole body to match.
		Pattern re = Pattern.compile(regexp);
		Matcher matcher = re.matcher(body);
		return matcher.find();
	}
	
	/**
	 * @param body
	 * @param regexp
	 */
	private void assertContainsRegexp(String body, String regexp) {
		assertTrue(containsRegexp(body, regexp));
	}

	
	/**
	 * Checks body for showld contain. the pattern is not a regexp
	 * 
	 * @param body
	 * @param txt
	 */
	private void assertContains(String body, String txt) {
		int idx = body.indexOf(txt);
		assertTrue("Must contain: '" + txt + "'", idx != -1);
	}
	
	/**
	 * 
	 * @param name
	 * @param mailBean
	 * @throws EmailProcessingFailedException 
	 */
	private void runCleaner(String name, ReceivedMailBean mailBean) throws EmailProcessingFailedException {
		IIncomingEmailProcessor cleaner = createCleaner(name);
		// The target is null here; the tests rely only on the changes the cleaner makes to
		// mailBean's parts.
		cleaner.processEmail(mailBean, null);
	}
	
	/**
	 * @param name
	 * @return
	 */
	private IIncomingEmailProcessor createCleaner(String name) {
		// Every name yields a new QuoteCleaner, so the different names the tests pass do not
		// change the behaviour.
		return new QuoteCleaner();
	}

	/**
	 * Test to see if it can be decide if the e-mail's a reply (comes) from Outlook.
	 * @throws MessagingException 
	 */
	public void testGetOutlookVersion() throws MessagingException {
		MimeMessage email = MailTestUtils.loadEmail(PATH_REPLY_EMAIL1_THUNDERBIRD);
		// A fresh QuoteUtils is built for each sample. getOutlookVersion must return null for the
		// PATH_REPLY_EMAIL1_THUNDERBIRD sample and the asserted version string for each of the
		// other three.
		QuoteUtils quoteUtils = new QuoteUtils(email);
		String version = quoteUtils.getOutlookVersion();
		assertNull("Not outlook", version);
		
		email = MailTestUtils.loadEmail(PATH_REPLY_EMAIL1_OUTLOOK2002);
		quoteUtils = new QuoteUtils(email);
		version = quoteUtils.getOutlookVersion();
		assertEquals("10", version);
		
		email = MailTestUtils.loadEmail(PATH_OUTLOOK2003_GERMAN);
		quoteUtils = new QuoteUtils(email);
		version = quoteUtils.getOutlookVersion();
		assertEquals("11", version);
		
		email = MailTestUtils.loadEmail(PATH_OUTLOOK2007);
		quoteUtils = new QuoteUtils(email);
		version = quoteUtils.getOutlookVersion();
		assertEquals("12", version);
	}
	
	/**
	 * Test clean out email response from Outlook2003.
	 *
	 * @throws Exception
	 */
	public void testParsingMailOutlook2003() throws Exception {
		ReceivedMailBean mailBean = loadAndParseMail(PATH_OUTLOOK2003_GERMAN);
		// The inline checks below take the place of assertReplyCleaned for this sample. The reply
		// text, company line and phone line must remain, while the quoted header fields and
		// notification body must be gone.
		runCleaner("outlook2003", mailBean);
		
		for (Iterator iParts = mailBean.getHtmlParts().iterator(); iParts.hasNext();) {
			Part part = (Part)iParts.next();
			String body = part.getBody();
			assertContainsRegexp(body, "(?s)Answer(.*?)to(.*?)a(.*?)new(.*?)tracker(.*?)item\\.");
			assertContainsRegexp(body, "(?s)Client:(.*?)Outlook(.*?)2003-German");
			assertContainsRegexp(body, "(?s)Example(.*?)Company,(.*?)Samplestreet(.*?)1");
			// The literal + and . characters are escaped so they match themselves rather than
			// acting as regex operators.
			assertContainsRegexp(body, "(?s)Phone: \\+00\\-000\\-00000\\-000\\, e-mail:rroe@corp\\.example");
			
			assertFalse(containsRegexp(body, "(?s)John Smith(.*?)[mailto:jsmith@mail.example]"));
			assertFalse(containsRegexp(body, "(?s)John Smith(.*?)[mailto:jsmith@mail.example]"));
			assertFalse(containsRegexp(body, "(?s)Sent:(.*?)Friday, December(.*?)07, 2007(.*?)5:42 AM"));
			assertFalse(containsRegexp(body, "(?s)To:(.*?)rroe@corp.example"));
			assertFalse(containsRegexp(body, "(?s)Subject:(.*?)New CB Tracker(.*?)Item(.*?)\\[#REQ-23319\\] Content driven reputation system for (.*?)Wiki"));
			assertFalse(containsRegexp(body, "(?s)You are receiving this(.*?)email, because(.*?)this tracker item is(.*?)assigned to(.*?)you"));
			assertFalse(containsRegexp(body, "(?s)https://tracker.example/cb/issue/23319\\?orgDitchnetTabPaneId=(.*?)task=(.*?)-details-comments"));
			assertFalse(containsRegexp(body, "(?s)Account:(.*?)href=(.*?)\"https://tracker.example/cb/userdata.do\\?user_id=(.*?)283\"(.*?)jsmith(.*?)\\(Smith\\,(.*?)John"));
			assertFalse(containsRegexp(body, "(?s)Description:(.*?)Please refer to(.*?)href=(.*?)http://portal\\.acm\\.org/citation\\.cfm?id=(.*?)1242608"));
			assertFalse(containsRegexp(body, "(?s)this is very interesting idea to implement in Enterprise Wiki"));
		}
	}
	
	/**
	 * Simple tests I'll add multiple tests with different mail-types..
	 */
	public void testParsingMailOutlook2007() throws Exception {
		ReceivedMailBean mailBean = loadAndParseMail(PATH_OUTLOOK2007);
		runCleaner("outlook2007", mailBean);
		// false: list markup is not expected to survive for this sample, only the two item words.
		assertReplyCleaned(mailBean, false);
	}

	/**
	 * Checks that the end-of-system-message pattern matches the system footer text.
	 */
	public void testFindingEmailFooter() {
		TemplateRenderer templateRenderer = TemplateRenderer.getInstance();
		String footerscript = templateRenderer.readTemplateFile("email/notification_email_footer.vm");
		// Renders the footer template with null as its second argument, producing the text the
		// pattern below is run against.
		String footertext = templateRenderer.render(footerscript, (Object)null, true);
		
		Pattern endRE = Pattern.compile("(?s)(?i)<a(.*?)href=\"http://www.product.example\"(.*?)Copyright(.*?)All(.*?)rights(.*?)reserved\\.");
		Matcher matcherEndRE = endRE.matcher(footertext);
		boolean found = matcherEndRE.find();
		assertTrue("Footer text must be found by QuoteCleaner", found);
	}
	
}
