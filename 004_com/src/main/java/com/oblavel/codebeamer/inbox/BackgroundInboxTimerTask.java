/*
 * A Quartz stateful job that, each time it fires, reads every enabled inbox from the email
 * integration service, asks that service for a processor for each inbox, and polls the inbox's
 * mail server through the shared EmailPoller. It adds up the message counts into a single timing
 * log line. Failures for one inbox are caught inside processInbox, so one bad mailbox does not
 * stop the others. Anything that escapes process is logged by execute. Because it is a
 * StatefulJob, Quartz does not run two executions of it at the same time.
 */
package com.oblavel.codebeamer.inbox;

import com.oblavel.codebeamer.inbox.processors.IIncomingEmailProcessor;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dao.impl.InboxDaoImpl;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.utils.scheduler.ScheduleStarter;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

import javax.mail.AuthenticationFailedException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.quartz.StatefulJob;

/**
 * Task to periodically scan inboxes configured in {@link EmailIntegrationManager}
 */
public class BackgroundInboxTimerTask implements StatefulJob {

	private static final Logger log = Logger.getLogger(BackgroundInboxTimerTask.class);

    public static final String TRIGGER_NAME = BackgroundInboxTimerTask.class.getName();
    public static final String JOB_NAME = BackgroundInboxTimerTask.class.getName();

    /**
     * The DAO, the manager and the poller are singletons captured when the class loads, so every
     * execution of the job uses the same instances.
     */
    private static final InboxDao inboxDao = InboxDaoImpl.getInstance();

    private static final EmailIntegrationManager emailIntegrationManager = EmailIntegrationManager.getInstance();

    private static final EmailPoller emailPoller = EmailPoller.getInstance();

	/** {@inheritDoc} */
	public void execute(final JobExecutionContext context) {
		
		try {
			process(context);
		} catch (Throwable ex) {
			// An IOException, either thrown directly or as the immediate cause, is treated as a
			// network problem and logged as a warning; anything else is logged as an error. Only
			// one level of cause is examined.
			if (ex instanceof IOException || ex.getCause() instanceof IOException) { 
				log.warn(ex.getMessage(), ex);
			} else {
				log.error(ex.getMessage(), ex);
			}
		}
    }
	
	
	private void process(final JobExecutionContext context) {
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		int totalMessageCount = 0;
		
        final List<InboxDto> inboxes = emailIntegrationManager.getEnabledInboxes();
        for (InboxDto inbox : inboxes) {
			final IIncomingEmailProcessor mailProcessor = emailIntegrationManager.getEmailProcessorForInbox(inbox);
            // An inbox with no processor is skipped and adds nothing to the total, but it is still
            // counted in the inbox figure of the summary log line.
            if (mailProcessor!=null) {
            	totalMessageCount+=processInbox(inbox, mailProcessor);
            } else {
            	log.debug("Skipping inbox, because has no processor:"+inbox);
            }
		}
        
        stopWatch.stop();
		// The total is formatted with the default locale's digit grouping; for example, 12345 may
		// print as 12,345.
		log.info("Read " + NumberFormat.getInstance().format(totalMessageCount) + " mails from "+inboxes.size()+" activated" +
				" inboxes; elapsed time: " + stopWatch);
	}


	private int processInbox(InboxDto inbox, IIncomingEmailProcessor mailProcessor) {
		final String server 	= inbox.getServer();
        final String account 	= inbox.getAccount();
        final String passwd 	= inbox.getPasswd();
        final String protocol 	= inbox.getProtocol();
        
        // A new strategy is built for each inbox on each run, so sender rules always follow the
        // inbox's current allowed-emails settings.
        final DefaultUserEmailResolvingStrategy userEmailResolvingStrategy =  new DefaultUserEmailResolvingStrategy(inbox);
        
        int numMessagesProcessed = 0;
        try {
        	
        	// scan messages from inbox, and pass them to the mail processor
        	numMessagesProcessed = emailPoller.poll(server, account, passwd, protocol, inbox.isUseSsl(), inbox.isDeleteFromServer(), mailProcessor, userEmailResolvingStrategy);
        	
        	// The last-access time is stored only after poll returns normally, and only for
        	// inboxes that have an id.
        	if (inbox.getId() != null ) {
        		inbox.setLastAccessAt(new Date());
        		inboxDao.update(inbox);				
        	}
		} catch (AuthenticationFailedException ex) {
			// Authentication failed.
			log.warn(ex.getMessage(), ex);
		} catch (Throwable ex) {
			// Any other failure leaves the count at 0, so the loop in process carries on with the
			// next inbox.
			log.error("Exception accesing inbox: "+inbox+";"+ex.toString(), ex);
		}		
		return numMessagesProcessed;
	}
	
	
	/**
	 * returns the time, when the task will be scheduled next. 
	 */
	public static Date getNextScheduledInboxExecutionTime(HttpServletRequest request) throws SchedulerException {
		// Looks up this job's next fire time through a ScheduleStarter built from the current
		// request.
		return new ScheduleStarter(request).getNextScheduleTime(BackgroundInboxTimerTask.class);
	}

}
