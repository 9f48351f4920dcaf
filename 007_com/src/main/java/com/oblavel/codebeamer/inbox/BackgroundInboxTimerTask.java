/*
 * Scheduled job that polls each enabled inbox for new mail. doExecute gets the enabled inboxes and
 * each one's processor from EmailIntegrationManager, then passes each inbox that has a processor
 * to processInbox. processInbox runs EmailPoller with a per-inbox user-resolving strategy and
 * records the last access. Failures inside processInbox are caught per inbox, so one broken
 * mailbox does not stop the rest. Failures elsewhere, such as listing inboxes or looking up a
 * processor, end the run early.
 */
package com.oblavel.codebeamer.inbox;

import com.oblavel.codebeamer.inbox.processors.IIncomingEmailProcessor;
import com.oblavel.codebeamer.persistence.dao.impl.InboxDaoImpl;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.utils.scheduler.ScheduleStarter;
import com.oblavel.codebeamer.utils.scheduler.StopWatchStatefulJob;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

import javax.mail.AuthenticationFailedException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;

public class BackgroundInboxTimerTask extends StopWatchStatefulJob {
	private static final Logger logger = Logger.getLogger(BackgroundInboxTimerTask.class);

	/** {@inheritDoc} */
	@Override
	public void doExecute( JobExecutionContext context ) {
		logger.info("job is executed");
		try {
			EmailIntegrationManager emailIntegrationManager = EmailIntegrationManager.getInstance();
			int totalMessageCount = 0;
			final List<InboxDto> inboxes = emailIntegrationManager.getEnabledInboxes();
			logger.info( "Inbox processing for started for: " + inboxes );
			for(InboxDto inbox: inboxes) {
				IIncomingEmailProcessor mailProcessor = emailIntegrationManager.getEmailProcessorForInbox(inbox);
				if (mailProcessor != null) {
					// Failed inboxes add 0, so the total counts only messages from polls that
					// returned normally.
					int docCount = processInbox(inbox, mailProcessor);
					totalMessageCount += docCount;
				}
				else {
					logger.debug("Skipping inbox, because has no processor:" + inbox);
				}
			}
			// The total uses the default locale's number grouping, so 12345 may print as 12,345.
			logger.info("Read " + NumberFormat.getInstance().format(totalMessageCount) + " mails from " + inboxes.size() + " activated inboxes");
		}catch(Throwable ex) {
			// I/O problems are logged as warning.
			if ((ex instanceof IOException) || (ex.getCause() instanceof IOException)) {
				logger.warn(ex.getMessage(), ex);
			}
			else {
				logger.error(ex.getMessage(), ex);
			}
		}
		
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	private int processInbox( InboxDto inbox, IIncomingEmailProcessor mailProcessor ) {
		IUserEmailResolvingStrategy userEmailResolvingStrategy = new DefaultUserEmailResolvingStrategy(inbox);
		int numMessagesProcessed = 0;
		try {
			numMessagesProcessed = EmailPoller.getInstance().poll(MailServerDef.fromInbox(inbox), inbox.isDeleteFromServer(), mailProcessor, userEmailResolvingStrategy);
			// Reached only when poll returns normally, so a failed poll leaves the last-access
			// time unchanged.
			InboxDaoImpl.getInstance().setLastAccess(inbox);
		} catch (AuthenticationFailedException ex) {
			logger.warn(ex.getMessage(), ex);
		} catch (Throwable ex) {
			String msg = ex.toString();
			Level level = Level.ERROR;
			// Failures that look transient are lowered to WARN. That covers a message containing
			// Temporary or timed out in any case, or a SocketTimeoutException anywhere in the
			// cause chain. The count stays 0 either way.
			if (StringUtils.containsIgnoreCase(msg, "Temporary") || StringUtils.containsIgnoreCase(msg, "timed out") || ExceptionUtils.indexOfThrowable(ex, SocketTimeoutException.class) != -1) {
				level = Level.WARN;
			}
			logger.log(level, "Exception accesing inbox: " + inbox + ";" + msg, ex);
		}

		return numMessagesProcessed;
	}
	
	public static Date getNextScheduledInboxExecutionTime( final HttpServletRequest request ) throws SchedulerException {
		// Asks the scheduler wrapper for the next fire time, keyed by this job class.
		return new ScheduleStarter(request).getNextScheduleTime(BackgroundInboxTimerTask.class);
	}
}
