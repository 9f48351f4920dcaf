package com.oblavel.codebeamer.inbox.processors;

import com.oblavel.codebeamer.inbox.EmailProcessingFailedException;
import com.oblavel.codebeamer.inbox.IUserEmailResolvingStrategy;
import com.oblavel.codebeamer.inbox.ReceivedMailBean;

/**
 * T is the result type of processing, for example a list of created objects.
 */
public interface IIncomingEmailProcessor<T> {

    /**
     * Process an email
     *
     * @param mail
     *        the mail to be processed
     * @param userResolver
     *        the strategy for mapping sender to codebeamer user
     * @return some processing result. Can be null. If not null, contains created, or modified object.
     */
    T processEmail(ReceivedMailBean mail, IUserEmailResolvingStrategy userResolver) throws EmailProcessingFailedException;

}
