/*
 * Exercises MailReceiver against a live mailbox whose connection settings come from the
 * inbox.properties resource next to this class. openMailReceiver reads those settings through
 * getInboxProperties, builds a receiver and asserts that its message counts are consistent before
 * returning it. testMailboxReading fetches messages, closes the receiver, then reopens it to
 * compare the new counts against the read-only mode. testFullMailboxParsing pulls messages through
 * an accept-all filter until none is returned and feeds each one to MailParser. Each test opens
 * and closes its own receivers, so results depend on what the server holds between sessions.
 */
package com.oblavel.codebeamer.inbox.tests;

import com.oblavel.codebeamer.inbox.MailParser;
import com.oblavel.codebeamer.inbox.MailReceiver;
import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * MailReceiver tests. Needs the following "/com/oblavel/codebeamer/inbox/tests/inbox.properties" file!
 * <pre>
 *   server=pop.gmail.biz
 *   account=your_account@gmail.biz
 *   password=your_secret_password
 *   protocol=pop3
 *   ssl=true
 *   read_only = true
 * </pre>
 */
public class MailReceiverTests2 extends AbstractCodeBeamerTests {

	private static final Logger logger = Logger.getLogger(MailReceiverTests2.class);
	
	/**
	 * A simple test to read all messages from inbox....
	 * 
	 * @throws Exception
	 */
	public void testMailboxReading() throws Exception {
		MailReceiver mailReceiver = openMailReceiver();
		
		// The count is taken once, so the loop makes exactly that many getNextMessage calls; a
		// null return is skipped rather than ending the loop.
		int messageCount = mailReceiver.getMessageCount();
		for (int i = 0; i < messageCount; i++) {
			Message msg = mailReceiver.getNextMessage();
			if (msg != null) {
				logger.info("Recived at: " + msg.getSentDate() + " Subject: " + msg.getSubject());
				
				// need to read some message member, because Lazy-lazy, needs to be loaded from server
				assertNotNull(msg.getSentDate());
			}
		}
		// The first session is closed before the second opens, so the second receiver's counts
		// reflect whatever the first session left on the server.
		mailReceiver.close();

		// re-open again
		MailReceiver secondMailReceiver = openMailReceiver();
		int secondMessageCount = secondMailReceiver.getMessageCount();
		int secondUnreadMessageCount = secondMailReceiver.getUnreadMessageCount();
		// Branches on the first receiver's read-only mode. In read-only mode every message must
		// remain and still be unread, so 5 messages read gives 5 and 5. Otherwise the mailbox must
		// be empty, giving 0 and 0.
		if (mailReceiver.isReadOnly()) {
			// we should have read-all messages. and message count should not changed!
			assertEquals(messageCount, secondMessageCount);
			assertEquals(messageCount, secondUnreadMessageCount);
		}
		else {
			assertEquals(0, secondMessageCount);
			assertEquals(0, secondUnreadMessageCount);
		}
			
		secondMailReceiver.close();
	}
		
	/**
	 * Test full parsing. This test is some interesting - need to load & parse every email
	 * @throws Exception
	 */
	public void testFullMailboxParsing() throws Exception {
		MailReceiver mailReceiver   = openMailReceiver();
		try {
			MailReceiver.IMessageFilter allMessagefilter = new MailReceiver.IMessageFilter() {
				public boolean messageMatches(Message message) throws MessagingException {
					// accepts ALL
					return true;
				}
			};
			
			Message message = null;
			int counter = 0;
			// The do-while runs at least once and stops on a null message. An exception from
			// getNextMessage leaves message at its previous value, so the loop goes on past it
			// unless no message was fetched yet.
			do {
				logger.info("Loading #" + (++counter) + " message");
				
				String subject = null;
				try {
					message = mailReceiver.getNextMessage(allMessagefilter);
					if (message != null) {
						subject = message.getSubject();
						logger.info("#" + counter + " Message's subject:" + subject);
						
						ReceivedMailBean receivedMailBean = new MailParser().analyseMailMessage(message);
						assertNotNull(receivedMailBean);
					}
				}
				catch (Throwable th) {
					logger.info("Exception when parsing " + counter + "the message, with subject=" + subject, th);
				}
			} while (message != null);
		}
		finally {
			mailReceiver.close();
		}
	}

	/**
	 * Reads config properties.
	 * 
	 * @return
	 * @throws IOException 
	 */
	protected Properties getInboxProperties() throws IOException {
		// get the inbox.properties file...
		InputStream input = getClass().getResourceAsStream("inbox.properties");
		
		Properties properties = new Properties();
		try {
			// If the resource is missing, getResourceAsStream returns null and load throws a
			// NullPointerException instead of yielding empty properties.
			properties.load(input);
		}
		finally {
			input.close();
		}
		return properties;
	}
	
	private MailReceiver openMailReceiver() throws IOException, MessagingException {
		Properties properties = getInboxProperties();
		
		String server 		          = properties.getProperty("server", "");
		String account			      = properties.getProperty("account", "");
		String password 		      = properties.getProperty("password", "");
		String protocol 		      = properties.getProperty("protocol", "pop3");
		// Boolean.valueOf yields true only for "true" in any letter case; any other value, or the
		// "false" default for an absent key, gives false.
		boolean ssl  	    	      = Boolean.valueOf(properties.getProperty("ssl", "false"));
		boolean deleteFromServer      = Boolean.valueOf(properties.getProperty("delete_from_server", "false"));
		boolean readOnly              = Boolean.valueOf(properties.getProperty("read_only", "false"));
		
		MailReceiver mailReceiver = new MailReceiver(server, account, password, protocol, ssl, deleteFromServer, readOnly);
		int messageCount = mailReceiver.getMessageCount();
		int unreadMessageCount = mailReceiver.getUnreadMessageCount();
		int deletedMessageCount = mailReceiver.getDeletedMessageCount();
		logger.info("Available messages: " + NumberFormat.getInstance().format(messageCount) + " unread messages: " + unreadMessageCount + " deleted messages: " + deletedMessageCount);
		
		// Sanity bounds on the counts: none is negative, and unread never exceeds the total.
		assertTrue(messageCount >= 0);
		assertTrue(unreadMessageCount >= 0);
		assertTrue(messageCount >= unreadMessageCount);
		assertTrue(deletedMessageCount >= 0);
		return mailReceiver;
	}
}
