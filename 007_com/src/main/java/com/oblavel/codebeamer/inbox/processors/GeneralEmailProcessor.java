/*
 * Handles replies to notification mails by choosing a sub-processor from the type of the object
 * the reply refers to. processEmail first demands both a known sender and a referenced object. It
 * then runs the mail through newline conversion, HTML and plain-text quote cleaners and a subject
 * cleaner, which change the mail in place. An ArtifactDto target goes to ArtifactProcessor and a
 * TrackerItemDto target to TrackerItemProcessor, each given this processor's context. If neither
 * yields a result, the mail fails with CAN_NOT_HANDLE_SUBJECT.
 */
package com.oblavel.codebeamer.inbox.processors;

import com.oblavel.codebeamer.inbox.EmailProcessingFailedException;
import com.oblavel.codebeamer.inbox.MailUtils;
import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * A general processor for reply emails which contains distinct sub-processors for each reply target type (tracker item, wiki article,...).
 */
public class GeneralEmailProcessor extends DefaultEmailProcessor<List<? extends IdentifiableDto>> {
    private static final Logger logger = Logger.getLogger(GeneralEmailProcessor.class);

    private Configuration configuration = new Configuration();

    private ApplicationContext applicationContext;

    public GeneralEmailProcessor(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    /*
     * (non-Javadoc)
     * @see com.oblavel.codebeamer.inbox.processors.DefaultEmailProcessor#processEmail(com.oblavel.codebeamer.inbox.ReceivedMailBean)
     */
    @Override
    public List<? extends IdentifiableDto> processEmail(ReceivedMailBean mail) throws EmailProcessingFailedException {
        logger.info("Processing email from: " + getSender() + " about:" + getIdentifiableDto());
        if (logger.isDebugEnabled()) {
            logger.debug("Mail headers: " + MailUtils.dumpHeaders(mail.getOriginalMessage()));
        }

        // The sender is checked before the reply, so a mail from an unknown address is reported as
        // USER_NOT_FOUND even when it is also not a reply.
        checkRequiredSender(mail);
        checkRequiredReply(mail);

        ConvertNewLines newlinesConverter = new ConvertNewLines();
        // Runs before the quote cleaners, so they get bodies with LF line ends only.
        newlinesConverter.processEmail(mail);

        QuoteCleaner quoteCleaner = new QuoteCleaner(applicationContext);
        quoteCleaner.processEmail(mail, null);
        OutlookPlainTextQuoteCleaner outlookPlainTextCleaner = new OutlookPlainTextQuoteCleaner(applicationContext);
        outlookPlainTextCleaner.processEmail(mail);

        PlainTextQuoteCleaner ptxtQuoteCleaner = new PlainTextQuoteCleaner(applicationContext);
        ptxtQuoteCleaner.processEmail(mail);
        SimpleSubjectCleaner subjectCleaner = new SimpleSubjectCleaner();
        // Unlike the other cleaners here, the subject cleaner is given the resolved context.
        subjectCleaner.setEmailContext(getEmailContext());
        subjectCleaner.processEmail(mail);

        // checkRequiredReply has already ensured that the referenced object is not null.
        logger.info("Handling replies on " + getIdentifiableDto().getClass().getName() + " id=" + getIdentifiableDto().getId());

        {
            List<? extends IdentifiableDto> rc = null;
            // A null result from a handler falls through to the next type check and finally to the
            // exception below.
            if (getIdentifiableDto() instanceof ArtifactDto) {
                rc = handleWikiPageComments(mail);
                if (rc != null)
                    return rc;
            }

            if (getIdentifiableDto() instanceof TrackerItemDto) {
                rc = handleTrackerItemComments(mail);
                if (rc != null)
                    return rc;
            }
        }
        
        throw new EmailProcessingFailedException(EmailProcessingFailedException.Reason.CAN_NOT_HANDLE_SUBJECT, mail.getOriginalMessage(),
                "Could not handle reply on IdentifiableDto:" + getIdentifiableDto());
    }

    protected List<? extends IdentifiableDto> handleWikiPageComments(ReceivedMailBean mail) throws EmailProcessingFailedException {
        logger.info("Handling mail as reply to wiki page comment:" + mail);
        ArtifactProcessor processor = new ArtifactProcessor(applicationContext);
        // Must come before processEmail, because ArtifactProcessor reads the sender from this
        // context when it looks up and creates artifacts.
        processor.setEmailContext(getEmailContext());
        processor.setConfiguration(configuration);
        return processor.processEmail(mail);
    }

    protected List<? extends IdentifiableDto> handleTrackerItemComments(ReceivedMailBean mail) throws EmailProcessingFailedException {
        logger.info("Handling mail as reply to tracker-item:" + mail);
        TrackerItemProcessor processor = new TrackerItemProcessor(applicationContext);
        processor.setEmailContext(getEmailContext());
        return processor.processEmail(mail);
    }

}
