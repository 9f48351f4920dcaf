package com.oblavel.codebeamer.inbox;

import com.oblavel.codebeamer.inbox.processors.IIncomingEmailProcessor;
import com.oblavel.codebeamer.persistence.dto.InboxDto;

/**
 * Creates the processor for the mails of an inbox.
 */
public interface IIncomingEmailProcessorFactory {

	/**
	 * Called with the inbox whose mails the returned processor handles.
	 */
	IIncomingEmailProcessor createEmailProcessor(InboxDto inbox);
}
