package com.oblavel.codebeamer.inbox;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Source of incoming mail, consumed one message at a time and closed when done.
 */
public interface IMailReceiver
{
    int getMessageCount() throws MessagingException;

    void close();

    /**
     * Polls for the next email in the inbox.
     * 
     * @return the next email, or <code>null</code> if no more emails to process are available.
     */
    Message pollNextMail() throws EmailProcessingFailedException;

    /**
     * Marks a message, e.g. as seen or deleted, so it is not picked up again.
     */
    void setFlags(Message message, Flags flags, boolean set);

}
