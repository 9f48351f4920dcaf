/*
 * Handles mails sent to an inbox whose parent is a tracker. It resolves the context while letting
 * through mails that are not replies, and it requires only a known sender. It then cleans quotes
 * and the subject and hands the mail to a TrackerItemProcessor for that tracker, which shares its
 * context. For any other target no processor is made and the result is null.
 */
package com.oblavel.codebeamer.inbox.processors;

import com.oblavel.codebeamer.inbox.EmailProcessingFailedException;
import com.oblavel.codebeamer.inbox.IUserEmailResolvingStrategy;
import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.inbox.emailresolver.ResolvedEmailContext;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.List;

import org.springframework.context.ApplicationContext;

/**
 * Processor for mails related to forum posts. Delegates the processing to the processor of the target object (currently only trackers).
 */
public class ForumProcessor extends DefaultEmailProcessor<List<? extends IdentifiableDto>> {

    /**
     * The parent of the inbox, as given by the factory; only a TrackerDto leads to processing.
     */
    private ReferableDto target;
    private Configuration configuration = new Configuration();
    private ApplicationContext applicationContext;

    public ForumProcessor(ReferableDto target, ApplicationContext applicationContext) {
        this.target = target;
        this.applicationContext = applicationContext;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    protected ResolvedEmailContext resolveEmailContext(ReceivedMailBean mail, IUserEmailResolvingStrategy userResolver) throws EmailProcessingFailedException {
        ResolvedEmailContext resolver = new ResolvedEmailContext();
        // A fresh mail gets through without a referenced object, so processEmail checks only the
        // sender and never calls checkRequiredReply.
        resolver.setAllowNonReplies(true);
        resolver.resolveEmailContext(mail, userResolver);
        return resolver;
    }

    /*
     * (non-Javadoc)
     * @see com.oblavel.codebeamer.inbox.processors.DefaultEmailProcessor#processEmail(com.oblavel.codebeamer.inbox.ReceivedMailBean)
     */
    @Override
    public List<? extends IdentifiableDto> processEmail(ReceivedMailBean mail) throws EmailProcessingFailedException {
        checkRequiredSender(mail);
        // Quotes are stripped from HTML first, then from plain text, and the subject is cleaned
        // after both.
        QuoteCleaner quoteCleaner = new QuoteCleaner(applicationContext);
        quoteCleaner.processEmail(mail, null);
        PlainTextQuoteCleaner ptxtQuoteCleaner = new PlainTextQuoteCleaner(applicationContext);
        ptxtQuoteCleaner.processEmail(mail);
        SimpleSubjectCleaner subjectCleaner = new SimpleSubjectCleaner();
        subjectCleaner.processEmail(mail);

        // A null processor makes the whole call return null rather than throw.
        DefaultEmailProcessor<List<? extends IdentifiableDto>> processor = createTargetProcessor();
        if (processor != null) {
            return processor.processEmail(mail);
        }
        return null;
    }

    protected DefaultEmailProcessor<List<? extends IdentifiableDto>> createTargetProcessor() {
        DefaultEmailProcessor processor = null;
        if (target instanceof TrackerDto) {
            processor = new TrackerItemProcessor((TrackerDto) target, applicationContext);
            // Handing over this context lets the tracker processor work through its one-argument
            // processEmail without resolving the sender again.
            processor.setEmailContext(getEmailContext());
        }
        return processor;
    }

    @Override
    public String toString() {
        return "ForumProcessor - target: " + target;
    }

}
