/*
 * Exercises ListenerUtils.sendEmails against a fixed set of recipients, plus the joinBlanks and
 * GeoLocationResolver helpers. onSetUp empties the messages captured by MailTransporter and stores
 * two users: an activated one whose email field lists two addresses, and a deactivated one. Each
 * mail test puts the sender, the inactive user (as a UserDto or as a bare address) and the
 * two-address user into one set and calls send. It then reads MailTransporter.getLastMessages and
 * compares the addresses that getRecipients extracts with the expected ones. Message counts are
 * only meaningful if the captured list is cleared before each send, which onSetUp and
 * testPerformance do.
 */
package com.oblavel.codebeamer.event.util;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.mail.MailTransporter;
import com.oblavel.codebeamer.persistence.dto.GeoLocationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.test.AbstractPersistenceTests;
import com.oblavel.codebeamer.test.AbstractPrepopulatedDataTests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Tests for utility class
 *
 */
public class ListenerUtilsTests extends AbstractPrepopulatedDataTests {

	/**
	 * Used only for diagnostic output; no assertion reads what is logged.
	 */
	private static final Logger	logger	= Logger.getLogger(ListenerUtilsTests.class);

	/**
	 * Sender passed to sendEmails with skipSender set, and the assertions expect none of its
	 * addresses among the recipients.
	 */
	private UserDto				sender;
	private UserDto				activeUserWithTwoEmails;
	private String[]			twoEmails;
	private UserDto				inactiveUser;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();

		sender = this.findPopulatedUser();

		// Configures the mail host before any send, then empties the captured messages so each
		// test's message count starts at zero.
		Config.getMailServerConfig().setHost("#");
		MailTransporter.clearLastMessage();

		// The builder creates the users; each one is changed afterwards and written back with
		// userDao.update so the changed fields are stored.
		AbstractPersistenceTests.SecurityPersistentObjectsBuilder secBuilder = new AbstractPersistenceTests.SecurityPersistentObjectsBuilder();

		activeUserWithTwoEmails = secBuilder.createUser();
		twoEmails = new String[] { "alpha@nowhere.com", "beta@nowhere.com" };
		String email = StringUtils.join(twoEmails, ";");
		email += ";" + twoEmails[1]; //add again the second email to be sure we do not add it twice
		activeUserWithTwoEmails.setEmail(email);
		userDao.update(activeUserWithTwoEmails);

		inactiveUser = secBuilder.createUser();
		// Math.random keeps the name, and the address derived from it, distinct across repeated
		// setups.
		inactiveUser.setName("inactive-" + Math.random());
		inactiveUser.setActivated(false);
		inactiveUser.setEmail(inactiveUser.getName() + "@nowhere.com");
		userDao.update(inactiveUser);
	}

	/**
	 * The raw Set mixes UserDto objects and a plain address string, so sendEmails is checked with
	 * both kinds of recipient in one call.
	 */
	public void testInactiveRecipientsByEmailAddress() throws MessagingException {
		Set recipients = new HashSet();
		recipients.add(sender);
		//send an inactive user's email address to the rendered method
		recipients.add(inactiveUser.getEmail());
		//check, the real recipients are twoEmails address
		recipients.add(activeUserWithTwoEmails);
		send(recipients, false);

		List<MimeMessage> lastMessages = MailTransporter.getLastMessages();
		logEmailInfo(lastMessages);
		assertEquals(1, lastMessages.size());//only one email, nothing has sent to inactive user

		MimeMessage lastMessage = lastMessages.get(0);
		List<String> recipientEmails = getRecipients(lastMessage);
		assertEqualCollections(twoEmails, recipientEmails);
	}

	/**
	 * Same check as the address test, but the inactive user is passed as a UserDto.
	 */
	public void testInactiveRecipientsByUserDto() throws MessagingException {
		Set recipients = new HashSet();
		recipients.add(sender);
		//send an inactive user to the rendered method
		recipients.add(inactiveUser);
		//check, the real recipients are twoEmails address
		recipients.add(activeUserWithTwoEmails);
		send(recipients, false);

		List<MimeMessage> lastMessages = MailTransporter.getLastMessages();
		logEmailInfo(lastMessages);
		assertEquals(1, lastMessages.size());//only one email, nothing has sent to inactive user

		MimeMessage lastMessage = lastMessages.get(0);
		List<String> recipientEmails = getRecipients(lastMessage);
		assertEqualCollections(twoEmails, recipientEmails);
	}

	/**
	 * time is read at the start of each run, so the loop performs one more run after 2000 ms is
	 * reached. With 300 ms per run, time reads 0, 300, ..., 2100, giving eight runs and a logged
	 * 2100 / 8 ms/msg.
	 */
	public void testPerformance() throws MessagingException {
		long startTime = System.currentTimeMillis();
		int cycles = 0;
		long time = 0;
		do {
			time = System.currentTimeMillis() - startTime;
			cycles++;
			// Needed because the called test asserts exactly one captured message.
			MailTransporter.clearLastMessage();
			testInactiveRecipientsByEmailAddress();
		} while (time < 2000);
		logger.info("Email rendering performance: " + cycles + " email is rendered during " + time + "ms, means:" + time / (double) cycles + "ms/msg.");
	}

	/**
	 * With notifyInactiveUsers true, the inactive user gets a second message, so the addresses
	 * collected from both messages must be the two distinct addresses plus the inactive one.
	 */
	public void testRecipientsWithInactive() throws MessagingException {
		Set recipients = new HashSet();
		recipients.add(sender);
		//send an inactive user to the rendered method
		recipients.add(inactiveUser);
		//check, the real recipients are twoEmails address
		recipients.add(activeUserWithTwoEmails);
		send(recipients, true);

		List<MimeMessage> lastMessages = MailTransporter.getLastMessages();
		logEmailInfo(lastMessages);
		assertEquals(2, lastMessages.size()); //inactive user will have one email as well, which means 2 emails so far

		List<String> recipientsReceivedEmails = new ArrayList<String>();
		for (MimeMessage message : lastMessages) {
			recipientsReceivedEmails.addAll(getRecipients(message));
		}

		assertEqualCollections(Arrays.asList(new String[] { twoEmails[0], twoEmails[1], inactiveUser.getEmail() }), recipientsReceivedEmails);
	}

	public void testRecipientsLimit() throws MessagingException {
		Set recipients = new HashSet();
		// The current limit is kept so it can be restored at the end; the test then sets the limit
		// to 1 and expects as many messages as that limit.
		int limit = Config.getMailServerConfig().getRecipientsLimit();
		Config.getMailServerConfig().setRecipientsLimit(1);

		recipients.add(sender);
		//send an inactive user to the rendered method
		recipients.add(inactiveUser);
		//check, the real recipients are twoEmails address
		recipients.add(activeUserWithTwoEmails);
		send(recipients, true);

		List<MimeMessage> lastMessages = MailTransporter.getLastMessages();
		logEmailInfo(lastMessages);
		assertEquals(Config.getMailServerConfig().getRecipientsLimit(), lastMessages.size());

		List<String> recipientsReceivedEmails = new ArrayList<String>();
		for (MimeMessage message : lastMessages) {
			recipientsReceivedEmails.addAll(getRecipients(message));
		}
		// Restores the limit read at the start so that later tests run with the configured value.
		Config.getMailServerConfig().setRecipientsLimit(limit);
	}

	/**
	 * Sends with the project-created script and templates, an empty Velocity context and an
	 * EmailContext built from the populated project. skipSender is always true here; only
	 * notifyInactiveUsers varies between tests.
	 */
	private void send(Set recipients, boolean notifyInactiveUsers) {
		VelocityContext context = new VelocityContext();
		boolean skipSender = true;
		EmailContext emailContext = new EmailContext(findPopulatedProject());
		ListenerUtils.sendEmails(sender, "anywhere", recipients, "project_created_notification_script.groovy", "project_created_notification_email_subject.vm",
				"project_created_notification_email_body.vm", context, skipSender, emailContext, notifyInactiveUsers);
	}

	/**
	 * Logs the message count, then each message's recipients numbered from 0.
	 */
	private void logEmailInfo(List<MimeMessage> lastMessages) throws MessagingException {
		logger.info("Emails sent:" + lastMessages.size());
		int i = 0;
		for (MimeMessage mimeMessage : lastMessages) {
			logger.info("Email #" + (i++) + " is sent to:" + getRecipients(mimeMessage));
		}
	}

	/**
	 * Collects the recipients of every kind that getAllRecipients returns, each turned into text
	 * with Address.toString.
	 */
	private List<String> getRecipients(MimeMessage lastMessage) throws MessagingException {
		List<String> recipientEmails = new ArrayList<String>();
		for (Address addr : lastMessage.getAllRecipients()) {
			recipientEmails.add(addr.toString());
		}
		return recipientEmails;
	}

	/**
	 * The assertions require leading and trailing whitespace to be dropped and each run of tabs,
	 * spaces, newlines or carriage returns to become one space. Input that is already normal comes
	 * back unchanged.
	 */
	public void testJoinBlanks() {
		String text;

		text = ListenerUtils.joinBlanks(" abc\tdef   \n123\r456 ");
		assertEquals("abc def 123 456", text);

		text = ListenerUtils.joinBlanks("abc\tdef   \n123\r456");
		assertEquals("abc def 123 456", text);

		text = ListenerUtils.joinBlanks("abc def 123 456");
		assertEquals("abc def 123 456", text);

	}

	/**
	 * The resolver reads "remoteAddress" from the Velocity context. The first lookup must give a
	 * country and a map URL, and the second call on the same resolver must finish under 10 ms.
	 */
	public void testGeoLocationResolver() {
		VelocityContext context = new VelocityContext();
		context.put("remoteAddress", "74.125.127.100");

		ListenerUtils.GeoLocationResolver resolver = new ListenerUtils.GeoLocationResolver(context);

		long startTime = System.currentTimeMillis();
		GeoLocationDto geoLocation = resolver.getGeoLocation();
		long time = System.currentTimeMillis() - startTime;
		assertNotNull(geoLocation);
		logger.info("google.com's ip's geoLocation:" + geoLocation + ", took " + time + "ms to resolve.");

		assertEquals("United States", geoLocation.getCountry());

		//we can check only the mapUrl is not empty (whatever long and lat is)
		assertNotNull(geoLocation.getMapUrl());

		startTime = System.currentTimeMillis();
		geoLocation = resolver.getGeoLocation();
		time = System.currentTimeMillis() - startTime;
		assertTrue("second resolve must be intant", time < 10);
	}
}
