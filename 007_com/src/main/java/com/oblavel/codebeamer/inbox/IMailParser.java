package com.oblavel.codebeamer.inbox;

import java.io.IOException;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Reads a received mail message into a {@link ReceivedMailBean}.
 */
public interface IMailParser {

	/**
	 * Reading may fail in the mail API or on I/O.
	 */
	ReceivedMailBean analyseMailMessage(Message message) throws MessagingException, IOException;
}
