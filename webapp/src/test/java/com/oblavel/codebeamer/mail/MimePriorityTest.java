package com.oblavel.codebeamer.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * The priority a received mail gives the tracker item it creates.
 */
class MimePriorityTest {

	@Test
	void xPriorityComesFirstThenTheOutlookHeader() throws Exception {
		MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
		assertNull(MimePriority.parse(msg), "no header");

		msg.setHeader(MimePriority.OUTLOOK_IMPORTANCE_HEADER, "low");
		assertEquals(MimePriority.LOW, MimePriority.parse(msg));

		msg.setHeader(MimePriority.X_PRIORITY_HEADER, "5");
		assertEquals(MimePriority.LOWEST, MimePriority.parse(msg));

		// an unknown X-Priority value falls back to the outlook header
		msg.setHeader(MimePriority.X_PRIORITY_HEADER, "9");
		assertEquals(MimePriority.LOW, MimePriority.parse(msg));
	}
}
