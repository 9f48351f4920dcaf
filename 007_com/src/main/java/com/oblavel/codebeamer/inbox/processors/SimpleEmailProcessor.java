package com.oblavel.codebeamer.inbox.processors;

import com.oblavel.codebeamer.inbox.EmailProcessingFailedException;
import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

/**
 * Processes mail parts one by one.
 */
public abstract class SimpleEmailProcessor<T> extends DefaultEmailProcessor<List<T>>
{
	private static final Logger logger = Logger.getLogger( SimpleEmailProcessor.class );

	private TransactionSupport transactionSupport;

	private Configuration configuration = new Configuration();
	
	

	public Configuration getConfiguration()
    {
        return configuration;
    }

    public void setConfiguration(Configuration configuration)
    {
        this.configuration = configuration;
    }

    /**
	 * Validates inputs passed.
	 * Returns 'true' if this email processor accepts 'ident' with 'mailBean'
	 */
	public abstract boolean accepts(IdentifiableDto ident, ReceivedMailBean mailBean);

	public TransactionSupport getTransactionSupport() {
		return transactionSupport;
	}

	@Autowired
	public void setTransactionSupport(TransactionSupport transactionSupport) {
		this.transactionSupport = transactionSupport;
	}

	/**
	 * Checks if inputs accepted by {@link #accepts(IdentifiableDto, ReceivedMailBean)}, processes
	 * email if accepted, calls {@link #processEmailParts(ReceivedMailBean)} to process the email itself
	 * inside transaction.
	 */
	@Override
	public final List<T> processEmail( final ReceivedMailBean mailBean ) throws EmailProcessingFailedException
	{
		// Rejection returns null without processing parts or attachments and without calling
		// afterAllPartsProcessed.
		if( !accepts(getIdentifiableDto(), mailBean ))
		{
			logger.info("Email processor " + this.toString() + " does not accept:" + getIdentifiableDto());
			return null;
		}

		if( logger.isInfoEnabled() )
			logger.info("Email processor " + this.toString() + " is processing email about:" + getIdentifiableDto());

		List<T> results = new ArrayList<T>();

		if( transactionSupport != null )
		{
			try {
				results = transactionSupport.doInTransaction(
					new TransactionCallback<List<T>>(){
						/** {@inheritDoc} */
						public List<T> doInTransaction(TransactionStatus transaction) throws Exception {
							return processEmailParts( mailBean );
						}
					});
			}
			catch( Throwable ex )
			{
				logger.error("processEmail() failed", ex);
				// A checked EmailProcessingFailedException thrown inside the transaction is
				// rethrown as it is; anything else is wrapped with Reason.OTHER.
				TransactionSupport.throwIfCheckedException(ex, EmailProcessingFailedException.class);
				throw new EmailProcessingFailedException(EmailProcessingFailedException.Reason.OTHER, mailBean.getOriginalMessage(), ex);
			}
		}
		else
		{
			// Without TransactionSupport, parts are processed without a transaction and any
			// exception passes straight through.
			results = processEmailParts(mailBean);
		}

		// Can receive null, because processEmailParts returns null when it produced no results.
		afterAllPartsProcessed(results);
		
		// processEmailParts() returns null when nothing has been produced
		return (results == null || results.isEmpty()) ? null : results;
	}

	protected List<T> processEmailParts(ReceivedMailBean mailBean) throws EmailProcessingFailedException {
        List<T> results = new ArrayList<T>();

        String[] mimeTypeOrder;
        // The order decides which part runs first, and so which alternatives that part's result
        // can remove before they are processed.
        if (this.configuration.isPreferHTMLPart())
        {
            mimeTypeOrder = new String[] {"text/html", "text/plain"};
        }
        else
        {
            mimeTypeOrder = new String[] {"text/plain", "text/html"};
        }

        for (String mimeType : mimeTypeOrder)
        {
            logger.debug("Processing email parts with mime type:" + mimeType);

            // The part list is read per mime type, so alternatives removed while handling HTML are
            // gone before the plain-text pass.
            for (ReceivedMailBean.Part emailPart : mailBean.getPartsForMimeType(mimeType))
            {
                if( logger.isDebugEnabled() )
                    logger.debug( this.toString() + " is processing email part:" + emailPart );
                Result<T> result = processEmailPart( emailPart );

                // A null Result, or a null result object, adds nothing, yet a Result with a null
                // object can still remove alternatives.
                if (result != null)
                {
                    T resultObj = result.getResult();
                    if (resultObj != null) {
                        results.add(resultObj);
                    }

                    if (result.isAlternativePartCanBeRemoved())
                    {
                        logger.info("Removing alternative parts because this part has been succcessfully processed:" + resultObj + ", part:" + emailPart);
                        mailBean.removeAlternatives(emailPart);
                    }
                }

                if( logger.isDebugEnabled() )
                    logger.debug( "Part processed: " + result );
            }
        }

        // then process attachments
        int i = 1;
        // Attachments are numbered from 1 in map iteration order and processed even when no text
        // part produced a result.
        Map<String, BinaryStreamDto> attachmentsAsBlobs = mailBean.getAttachmentsAsBlobs(null);
        for (Map.Entry<String, BinaryStreamDto> e : attachmentsAsBlobs.entrySet())
        {
            BinaryStreamDto binaryStream = e.getValue();
            processAttachment(mailBean, i++, binaryStream);
        }

        if( logger.isDebugEnabled() )
            logger.debug( this.toString() + " is finished processing email" );
        return (results.isEmpty()) ? null : results;
    }

	/**
	 * Override it to do some after all parts processed step
	 */
	protected void afterAllPartsProcessed( List<T> results )
	{
	}

	protected void processAttachment(ReceivedMailBean mailBean, int i, BinaryStreamDto binaryStream) throws EmailProcessingFailedException {
        String text = generateTextForAttachment(mailBean, i);
        if (logger.isDebugEnabled())
        {
            logger.debug("Processing attachment " + text);
        }

        processAttachment(text, binaryStream);
    }

	protected String generateTextForAttachment(ReceivedMailBean mailBean, int i) {
        // The post-increment changes only the local copy and has no effect.
        String text = "Attachment #" + i++ + " of '" + mailBean.getSubject() + "'";
        return text;
    }

	/** Processes single email part */
	protected abstract Result<T> processEmailPart(ReceivedMailBean.Part emailPart) throws EmailProcessingFailedException;

	/** Processes the binary stream of a an attachment. */
	protected abstract void processAttachment(String body, BinaryStreamDto binaryStream) throws EmailProcessingFailedException;

	/**
	 * Result of processing of a single mail part. If alternativePartCanBeRemoved is true
	 * then processor found that message and it is safe remove other mail parts (if such exists).
	 * If such is allowed is processor specific, for example, if processor does import of mail
	 * into system, then it is often safe to remove part containing rich text as soon as one
	 * part is successfully imported into system.
	 */
	class Result<R>
	{
		/**
		 * May be null; processEmailParts then collects nothing for this part.
		 */
		private R result;
		
		private boolean alternativePartCanBeRemoved = false;

		
		public Result( R result, boolean alternativePartCanBeRemoved ) {
			super();
			this.result = result;
			this.alternativePartCanBeRemoved = alternativePartCanBeRemoved;
		}
		
		/** Object (if any) returned by processor, for example, id of item imported into system */
		public R getResult()
		{
			return result;
		}

		/** @see #alternativePartCanBeRemoved */
		public boolean isAlternativePartCanBeRemoved() {
			return alternativePartCanBeRemoved;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}

	@Override
	public String toString()
	{
		return ReflectionToStringBuilder.toString(this);
	}
}
