package com.oblavel.codebeamer.event.util;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.inbox.EmailIntegrationManager;
import com.oblavel.codebeamer.mail.MailMessage;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Generic email sending.
 */
public class EmailNotifications implements INotificationSender<EmailNotificationContext<? extends IdentifiableDto>>, ApplicationContextAware {

	/** Log4j instance. */
	protected static final Logger log = Logger.getLogger(EmailNotifications.class);

	private EmailIntegrationManager emailIntegrationManager;
	private UserManager userManager;
	/**
	 * Thread pool to be used when emails are sending in background.
	 */
	private ThreadPoolExecutor emailSendingExecutor = null;
	@Autowired
	private ApplicationContext appCtx;

	private static final EmailNotifications instance = new EmailNotifications();

	/**
	 * The sender won't receive the notification emails by default when this property is true.
	 */
	private boolean defaultSkipSender = true;
	
	/** The maximum number of jobs to hold in the queue by the defaut - may by configured. */
	private int maxJobs = 200;
	
	/** A constant name for the remote address parameter. */
	public static final String REMOTE_ADDRESS = "remoteAddress";

	public static EmailNotifications getInstance() {
		return instance;
	}

	protected EmailNotifications() {
	}

	/**
	 * @return Returns the defaultSkipSender.
	 */
	public boolean isDefaultSkipSender() {
		return defaultSkipSender;
	}

	/**
	 * @param defaultSkipSender The defaultSkipSender to set.
	 */
	public void setDefaultSkipSender(boolean defaultSkipSender) {
		this.defaultSkipSender = defaultSkipSender;
	}

	public static VelocityContext populateBeansForVmGlobalLibrary(VelocityContext context, UserDto originator) {
		NotificationRenderer.populateBeansForVmGlobalLibrary(context, originator);
		return context;
	}

	/**
	 * Send notification emails using the given template files.
	 * 
	 * Sending of emails can be limited by {@link Config#getMailServerConfig()#getRecipientsLimit()}.
	 * 
	 * @param from  the user who will be the sender of the email (may be null for system emails)
	 * @param to  the email addresses / users who will receive the created email
	 * @param scriptFilename groovy filename relative to the Velocity template root, e.g. "Tracker/Item/email/newItem.groovy" 
	 * @param subjectTemplateFileName velocity filename relative to the Velocity template root, e.g. "Tracker/Item/email/newItemSubject.vm" 
	 * @param bodyTemplateFileName velocity filename relative to the Velocity template root, e.g. "Tracker/Item/email/newItemBody.vm" 
	 * @param context  the initial context for rendering as producing parameter
	 * @param reference an object reference for the activity, e.g. a tracker item ref
	 * @param notifyInactiveDeactivatedUsers will send emails to inactive or deactivated users too
	 * 
	 */
	public <T extends IdentifiableDto & ReferableDto> void sendNotificationEmails(UserDto from, Set<?> to,
			String scriptFilename, String subjectTemplateFileName, String bodyTemplateFileName, VelocityContext context, ReferenceDto<T> reference, boolean notifyInactiveDeactivatedUsers) {
		EmailNotificationContext<T> ctx = new EmailNotificationContext<T>(from, reference);
		ctx.recipients = to;
		ctx.scriptFilename = scriptFilename;
		ctx.subjectTemplateFilename = subjectTemplateFileName;
		ctx.bodyTemplateFilename = bodyTemplateFileName;
		ctx.context = context;
		ctx.notifyInactiveUsers = notifyInactiveDeactivatedUsers;
		String replyToAddr = emailIntegrationManager.getDefaultInboxEmailAddress();
		sendEmails(ctx, replyToAddr, defaultSkipSender);
	}

	/**
	 * Send notification emails using the given template files.
	 * 
	 * Sending of emails can be limited by {@link Config#getMailServerConfig()#getRecipientsLimit()}.
	 * 
	 * @param ctx - email notification context
	 */
	public void sendNotificationEmails(EmailNotificationContext<?> ctx) {
		String replyToAddr = emailIntegrationManager.getDefaultInboxEmailAddress();
		sendEmails(ctx, replyToAddr, defaultSkipSender);
	}

	/**
	 * Send emails to the given recipients with the given groovy related to
	 * the given activity log entry.
	 * 
	 * Sending of emails can be limited by {@link Config#getMailServerConfig()#getRecipientsLimit()}.
	 * 
	 * @param from  the user who will be the sender of the email (may be null for system emails)
	 * @param replyToAddr replyTo Address
	 * @param to  the email addresses / users who will receive the created email
	 * @param scriptFilename groovy filename relative to the Velocity template root, e.g. "Tracker/Item/email/newItem.groovy" 
	 * @param subjectTemplateFilename velocity filename relative to the Velocity template root, e.g. "Tracker/Item/email/newItemSubject.vm" 
	 * @param bodyTemplateFilename velocity filename relative to the Velocity template root, e.g. "Tracker/Item/email/newItemBody.vm" 
	 * @param context  the initial context for rendering as producing parameter
	 * @param skipSender  skip sending the email to the sender
	 * @param reference an object reference for the activity, e.g. a tracker item ref
	 * @param notifyInactiveDeactivatedUsers will send emails to inactive or deactivated users too
	 * 
	 */
	public <T extends IdentifiableDto & ReferableDto> void sendEmails(UserDto from, String replyToAddr, Set<?> to,
			String scriptFilename, String subjectTemplateFilename, String bodyTemplateFilename, VelocityContext context, boolean skipSender, ReferenceDto<T> reference, boolean notifyInactiveDeactivatedUsers) {

		EmailNotificationContext<T> ctx = new EmailNotificationContext<T>(from, reference);
		ctx.recipients = to;
		ctx.scriptFilename = scriptFilename;
		ctx.subjectTemplateFilename = subjectTemplateFilename;
		ctx.bodyTemplateFilename = bodyTemplateFilename;
		ctx.context = context;
		ctx.notifyInactiveUsers = notifyInactiveDeactivatedUsers;
		sendEmails(ctx, replyToAddr, skipSender);
	}


	/**
	 * Send emails to the recipients with the template related to
	 * the given activity log entry.
	 * 
	 * Sending of emails can be limited by {@link Config#getMailServerConfig()#getRecipientsLimit()}.
	 * 
	 * @param ctx - email notification context
	 * @param replyToAddr - replyTo Address
	 * @param skipSender  skip sending the email to the sender
	 */
	public void sendEmails(EmailNotificationContext<?> ctx, String replyToAddr, boolean skipSender) {
		EmailBackgroundSender emailSender = new EmailBackgroundSender(ctx, replyToAddr, skipSender);
		// When a transaction is active, register a synchronization that
		// schedules the sending after the transaction has been committed.
		if(TransactionSynchronizationManager.isActualTransactionActive()) {
			// The sender runs only from afterCommit, so a rolled-back transaction sends nothing
			// and recipients never read uncommitted data.
			TransactionSynchronizationManager.registerSynchronization(emailSender);
		} else {
			scheduleExecution(emailSender);
		}
	}

	/**
	 * Run the email sender in the background executor if sending in background is configured,
	 * otherwise run it immediately.
	 * @param emailSender
	 */
	private void scheduleExecution(Runnable emailSender) {
		if(isSendingEmailsInBackground()) {
			// if a given thread exists then use that otherwise spawn a new one
			if(emailSendingExecutor == null) {
				// int corePoolSize, int maxPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue
				emailSendingExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(maxJobs));
			}
			
			// Approximate size only: the executor may change between this read and execute(), and
			// a job already taken by the single worker thread is no longer counted here.
			int jobs = emailSendingExecutor.getQueue().size();
			
			log.info("Adding new job to " + jobs + " active");
			// With the default maxJobs of 200 the warning starts once more than 140 jobs are
			// waiting; the queue bound is fixed when the executor is built, so a later setMaxJobs
			// moves this threshold but not the capacity.
			if (jobs > maxJobs * 0.7) {
				log.warn("Number of jobs in queue is growing large: " + jobs);
			}

			try {
				// With one worker thread and a queue bounded by maxJobs, a full queue makes
				// execute() throw; the email is then dropped after logging, never retried.
				emailSendingExecutor.execute(emailSender);
			} catch (RejectedExecutionException rejected) {
				log.warn("Email is not sent, queue is over its capacity", rejected);
			}

		} else {
			// Switching background sending off at runtime stops the pool; shutdown() still lets
			// jobs already queued finish, while this call runs synchronously on the caller's
			// thread.
			if(emailSendingExecutor != null) {
				// shutdown executor when switch off background processing
				emailSendingExecutor.shutdown();
				emailSendingExecutor = null;
			}
			emailSender.run();
		}
	}


	public void scheduleEmailSend(final MailMessage email) {
		scheduleExecution(new Runnable() {
			@Override
			public void run() {
				try {
					email.send();
				} catch (IOException ex) {
					log.error("Unable to send email:" + email, ex);
				}

			}
		});
	}

	/**
	 * Is sending emails in background?
	 * 
	 * @return true if sending emails in background, false otherwise
	 */
	private boolean isSendingEmailsInBackground() {
		return Config.getMailServerConfig().isSendingEmailsInBackground();
	}

	class EmailBackgroundSender extends TransactionSynchronizationAdapter implements Runnable {

		private EmailNotificationContext ctx;
		private String replyToAddr;
		private boolean skipSender;

		EmailBackgroundSender(EmailNotificationContext ctx, String replyToAddr, boolean skipSender) {
			this.ctx = ctx;
			this.replyToAddr = replyToAddr;
			this.skipSender = skipSender;
		}

		@Override
		public void afterCommit() {
			// Any failure here is only logged, because an exception from afterCommit must not
			// disturb the already committed transaction.
			try {
				// Schedule execution of run() in a separate thread... 
				// typically after commit of current transaction
				scheduleExecution(this);
			} catch(Throwable ex) {
				//never give up
				log.warn("Scheduling " + this + " failed", ex);
			}
		}
		
		public void run() {
			UserDto sender = ctx.getActivity().getMadeBy();
			Set recipients = ctx.recipients;
			boolean notifyInactiveUsers = ctx.notifyInactiveUsers;

			sender = EmailNotifications.prepareMissingSender(sender);
			ctx.getActivity().setMadeBy(sender);

			// prepare a list of recipient / associated email pairs
			Map<UserDto, Set<String>> recipientUsersAndEmails = collectRecipientsAndEmailAddresses(sender, recipients, skipSender, notifyInactiveUsers);
			if(log.isDebugEnabled()) {
				log.debug("Recipients: " + recipientUsersAndEmails);
			}

			if (recipientUsersAndEmails == null || recipientUsersAndEmails.isEmpty()) {
				return;
			}

			// send from the default inbox address if one is configured
			String defaultInboxEmailAddress = emailIntegrationManager.getDefaultInboxEmailAddress();
			if (defaultInboxEmailAddress != null) {
				// Changes a copy of the sender, which is then stored into the activity as well,
				// so templates see the inbox address as well.
				sender = new UserDto(sender);
				sender.setEmail(defaultInboxEmailAddress);
				ctx.getActivity().setMadeBy(sender);
			}

			// Recipients have already been resolved and logged before this check, but nothing is
			// rendered or sent.
			if (Common.isProxyTransaction()) {
				// no emails are sent during a proxy transaction
				return;
			}
			NotificationRenderer renderer = new NotificationRenderer();
			ControllerUtils.autoWire(renderer, appCtx);
			for (Map.Entry<UserDto, Set<String>> entry: recipientUsersAndEmails.entrySet()) {
				UserDto recipient = entry.getKey();
				Set<String> addresses = entry.getValue();
				if (addresses.isEmpty()) {
					log.warn("User " + recipient + " has no email address");
					continue;
				}

				// render the email's subject and body
				NotificationRenderer.NotificationRenderResult result = renderer.render(ctx, recipient);

				// A blank subject or body for one recipient skips only that recipient; the others
				// are still sent.
				if (result == null || StringUtils.isBlank(result.subject) || StringUtils.isBlank(result.body)) {
					log.info("Rendered result is blank or rendering failed, skipping recipient \"" + recipient + "\"...");
					continue;
				}

				MailMessage message = mailMessageFactory.createMailMessage();
				message.setReference(ctx.getReference());

				message.setFrom(sender);
				for (String address: addresses) {
					message.addTo(address);
				}
				message.setSubject(result.subject);
				//set the correct replyTo address according to config
				if(StringUtils.isBlank(replyToAddr)) {
					replyToAddr = defaultInboxEmailAddress;
				}
				if(StringUtils.isNotBlank(replyToAddr)) {
					message.setReplyTo(replyToAddr);
				}
				message.getPrintStream().print(result.body);

				try {
					log.debug("Sending...");
					// Throwable is caught so one failing message does not stop delivery to the
					// remaining recipients.
					message.send();
				} catch (Throwable ex) {
					log.error("Unable to send email: " + message, ex);
				}
			}
		}
	}

	private Map<UserDto, Set<String>> collectRecipientsAndEmailAddresses(UserDto sender, Set<?> recipients, boolean skipSender, boolean inactiveUsers) {
		Map<String, UserDto> uniqueEmailAddresses = collectUniqueEmailAdresses(recipients, inactiveUsers);
		if(skipSender) {
			removeSender(sender, uniqueEmailAddresses);
		}
		if (uniqueEmailAddresses.isEmpty()) {
			// Returning null instead of an empty map; run() checks for both.
			log.info("Empty to list (originally " + recipients.size() + "), skipping email sending...");
			return null;
		}

		int limit = Config.getMailServerConfig().getRecipientsLimit();
		if (limit > 0 && uniqueEmailAddresses.size() > limit) {
			log.error("Recipients number " + uniqueEmailAddresses.size() + " exceeds limit " + limit);
			// Keys come from a TreeMap, so they are in ascending address order and the addresses
			// removed are the lowest-sorted ones; e.g. 12 addresses with a limit of 10 drop
			// keys[0] and keys[1].
			String[] keys = new String[uniqueEmailAddresses.size()];uniqueEmailAddresses.keySet().toArray(keys);
			// Stops as soon as the size reaches the limit; keys is a snapshot, so removing from
			// the map does not disturb the index.
			for(int i=0; uniqueEmailAddresses.size() > limit; ++i) {
				String key = keys[i];
				uniqueEmailAddresses.remove(key); 
			}
		}
		log.debug("Sending notification emails to " + uniqueEmailAddresses.size() + " email address(es)...");

		Map<UserDto, Set<String>> uniqueAdressesPerUser = regroupEmailAdressesForSenders(uniqueEmailAddresses, inactiveUsers);

		return uniqueAdressesPerUser;
	}

	private Map<UserDto, Set<String>> regroupEmailAdressesForSenders(Map<String, UserDto> uniqueEmailAddresses, boolean inactiveUsers) {
		Map<UserDto, Set<String>> uniqueAdressesPerUser = new HashMap<UserDto, Set<String>>(uniqueEmailAddresses.size());		
		for(Map.Entry<String, UserDto> entry: uniqueEmailAddresses.entrySet()) {
			UserDto recipient = entry.getValue();
			String email = entry.getKey();
			// Addresses with no known user count as active only when some active user owns that
			// email.
			if(email == null || (!inactiveUsers && !isActiveUser(recipient, email))) {
				continue; //ignore inactive users when filtering inactive users
			}
			Set<String> userAdresses = uniqueAdressesPerUser.get(entry.getValue());
			if(userAdresses == null) {
				userAdresses = new HashSet<String>();
				uniqueAdressesPerUser.put(entry.getValue(), userAdresses);
			}
			if(!userAdresses.contains(email)) {
				userAdresses.add(email);
			}
		}

		return uniqueAdressesPerUser;
	}


	private boolean isActiveUser(UserDto user, String email) {
		if(user != null) {
			return user.isActivated();
		}
		if(email != null) {
			List<UserDto> activeUsers = userManager.findActiveUsersByEmail(email);
			log.debug("Found active user(s) for email:" + email +" is :" + activeUsers);
			return !activeUsers.isEmpty();
		}
		return false;
	}


	private static void removeSender(UserDto sender, Map<String, UserDto> uniqueEmailAddresses) {
		List<String> senderAdresses = sender.getEmails();
		if(log.isDebugEnabled()) {
			log.debug("Skipping email addresses of sender:" + senderAdresses);
		}
		// Exact string matching: a sender address differing only in case is not removed.
		uniqueEmailAddresses.keySet().removeAll(senderAdresses);
	}

	/**
	 * Removes duplicates from a list of recipients.
	 * 
	 * @param recipients users or email address strings
	 * @param inactiveUsers whether inactive users are kept
	 * @return the unique email addresses mapped to their user (null if not known)
	 */
	private static Map<String, UserDto> collectUniqueEmailAdresses(Set<?> recipients, boolean inactiveUsers) {
		Map<String, UserDto> uniqueEmailAddresses = new TreeMap<String, UserDto>();
		for (Object recipient : recipients) {
			if (recipient == null) {
				continue;
			}

			UserDto user = null;
			String email = null;

			if (recipient instanceof UserDto) {
				user = (UserDto)recipient;
				email = user.getEmail();
				if (user.getId() != null) {
					// Reloads the user by id so deactivation and the current email address are
					// taken from the stored user rather than from the possibly stale DTO passed
					// in.
					user = Acl.findUser(user.getId());
					if (user == null || (!inactiveUsers && !user.isActivated())) {
						continue;
					}
					//fetch latest known email of user
					email = user.getEmail();
				}
			} else {
				email = (String)recipient;
			}
			List<String> splitEmails = UserDto.splitEmails(email);
			for(String address: splitEmails) {
				// A user-backed entry always overwrites an existing one, but a plain string
				// address never replaces an entry already present, so an address keeps its known
				// user whichever order the recipients arrive in.
				if(address != null && (user != null || !uniqueEmailAddresses.containsKey(address))) {
					uniqueEmailAddresses.put(address, user);
				}
			}
		}
		return uniqueEmailAddresses;
	}

	private static IMailMessageFactory mailMessageFactory = new DefaultMailMessageFactory();

	public static void setMailMessageFactory(IMailMessageFactory mailMessageFactory) {
		EmailNotifications.mailMessageFactory = mailMessageFactory;
	}

	public interface IMailMessageFactory {
		MailMessage createMailMessage();
	}
	
	public static class DefaultMailMessageFactory implements IMailMessageFactory {
		@Override
		public MailMessage createMailMessage() {
			return new MailMessage();
		}
	}
	 
	/**
	 * Prepare the sender's email address if necessary.
	 * 
	 * @param sender UserDto who sends the email
	 * @return sender with email address and name set
	 */
	private static UserDto prepareMissingSender(UserDto sender) {
		if (sender == null) {
			sender = new UserDto();
		} else if (sender.getId() != null) {
			String emailAddress = sender.getEmail();
			UserDto user = Acl.findUser(sender.getId());
			if (user != null) {
				sender = user;
				// The lookup result may be shared, so it is cloned before the caller-supplied
				// address overrides the stored one.
				if(StringUtils.isNotBlank(emailAddress)) {
					sender = (UserDto)sender.clone();
					sender.setEmail(emailAddress);
				}
			}
		}

		// a read-only sender cannot be modified, so work on a copy
		if(sender instanceof ReadOnlyDto && (StringUtils.isBlank(sender.getName()) || StringUtils.isBlank(sender.getEmail()))) {
			sender = new UserDto(sender);
		}
		
		if (StringUtils.isBlank(sender.getName())) {
			sender.setName("Unknown");  // TODO: i18n
		}
		if (StringUtils.isBlank(sender.getEmail())) {
			sender.setEmail(getFromAddressWithDefault(sender));
		}

		return sender;
	}

	/**
	 * Return the email address of the given user. If the email address is blank, an email address
	 * will be generated based on the user name and the hostname of the server.
	 *
	 * @param user UserDto
	 * @return the email address of the given user
	 *
	 */
	public static String getFromAddressWithDefault(UserDto user) {
		if (StringUtils.isBlank(user.getEmail())) {
			// With a blank name this yields a generated address built on the literal "Unknown" set
			// just before.
			return user.getName() + "@" + Common.getLocalHostName();
		} else {
			return user.getEmail();
		}
	}

	public void shutdown() {
		// destroy emailSendingExecutor
		if(emailSendingExecutor != null) {
			// shutdownNow interrupts the worker and discards queued emails that have not started.
			emailSendingExecutor.shutdownNow();
			emailSendingExecutor = null;
		}
	}

	@Override
	public void sendNotification(EmailNotificationContext<?> ctx) {
		// A null or empty recipient set sends nothing and never reaches the transaction or
		// executor logic.
		if (ctx.recipients != null && !ctx.recipients.isEmpty()) {
			sendNotificationEmails(ctx);
		} else {
			log.debug("No notifees");
		}

	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setEmailIntegrationManager(EmailIntegrationManager emailIntegrationManager) {
		this.emailIntegrationManager = emailIntegrationManager;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		appCtx = applicationContext;
	}

	public void setMaxJobs(int maxJobs) {
		this.maxJobs = maxJobs;
	}

}
