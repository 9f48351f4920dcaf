package com.oblavel.codebeamer.inbox;

import java.io.IOException;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * Recognises bounce messages so their original recipient address can be handled instead of
 * processing the bounce as normal mail.
 */
public interface IBouncedEmailDetector
{
    /**
     * Detects whether a mail is a bounce or not. If it is the from address is returned.
     * 
     * @param mail
     *            - the message to test
     * @return the from address if a bounce, otherwise null
     */
    String getBouncedEmailAddress(Message mail) throws MessagingException, IOException;
}
