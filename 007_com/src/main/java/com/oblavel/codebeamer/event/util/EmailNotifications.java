package com.oblavel.codebeamer.event.util;

import com.google.common.base.Function;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.event.SilentBlock;
import com.oblavel.codebeamer.event.util.EmailNotificationContext.EmailAttachment;
import com.oblavel.codebeamer.event.util.EmailNotificationContext.EmailAttachmentLoader;
import com.oblavel.codebeamer.inbox.EmailIntegrationManager;
import com.oblavel.codebeamer.mail.CodebeamerMimeMessage;
import com.oblavel.codebeamer.mail.MailMessage;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.utils.Common;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.CollectionUtils;

/**
 * This class can be used SOLELY for e-mail notifications.
 *
 * Responsibility:
 * - Gather the e-mail recipients
 * - Prepare the context to be used in groovy script, which calculates the actual e-mail recipients
 * - Do the rendering of the subject and body (the body can be HTML or Wiki text)
 * - Perform the sending (is the sending in background?)
 */
public class EmailNotifications implements INotificationSender<EmailNotificationContext<? extends IdentifiableDto>>, ApplicationContextAware {

	protected static final Logger log = Logger.getLogger(EmailNotifications.class);

	private EmailIntegrationManager emailIntegrationManager;
	private UserManager userManager;

	private ThreadPoolExecutor emailSendingExecutor = null;

	@Autowired
	private ApplicationContext appCtx;

	//TODO: replace singleton with spring bean!
	private static final EmailNotifications instance = new EmailNotifications();

	/** prevent nested calls from sending emails AND performing post process call back for email sending */
	private static SilentBlock silentBlock = new SilentBlock();

	public static SilentBlock getSilentBlock() {
		return silentBlock;
	}
	/**
	 * Runs the code block with sending disabled for the current thread, so nested notifications
	 * are suppressed.
	 */
	public static <T> T silent(Callable<T> codeblock) throws Exception {
		return silentBlock.execute(codeblock, true);
	}

	public static boolean isEmailSendingDisabled() {
		return !silentBlock.isEnabled();
	}

	private boolean defaultSkipSender = true;

	private int maxJobs = 200;

	public static final String REMOTE_ADDRESS = "remoteAddress";

	/** singleton */
	public static EmailNotifications getInstance() {
		return instance;
	}

	protected EmailNotifications() {
		super();
	}

	public boolean isDefaultSkipSender() {
		return defaultSkipSender;
	}

	public void setDefaultSkipSender(boolean defaultSkipSender) {
		this.defaultSkipSender = defaultSkipSender;
	}

	public static VelocityContext populateBeansForVmGlobalLibrary(VelocityContext context, UserDto originator, ApplicationContext ctx) {
		NotificationRenderer.populateBeansForVmGlobalLibrary(context, originator, ctx);
		return context;
	}

	/**
	 * Sends e-mail notifications, without the possibility for the email address-list to be modified via groovy script.
	 *
	 * @param <T> the type of the object, which has been changed.
	 * @param originator the user who performed the change/activity (it can be undefined/null)
	 * @param recipients the list of e-mail recipients, which should be sent the notifier e-mail without additional exists
	 * @param groovyScriptFilename the file name of groovy script, which can determine the real e-mail recipients (it cannot be undefined/null)
	 * @param subjectTemplateFilename the velocity template file name for the subject of the notifier e-mail (it cannot be undefined/null)
	 * @param bodyTemplateFilename the velocity template file name for the body of the notifier e-mail - this is a WIKI text is notifierContext.activityUrl is defined, or HTML otherwise (it cannot be undefined/null)
	 * @param context the velocity context to be used in the velocity templates (it can be undefined/null - a new context will be created in case of null)
	 * @param reference the wrapped changed object
	 */
	public <T extends IdentifiableDto & ReferableDto> void sendNotificationEmails(
			UserDto originator, final Set<?> recipients,
			final String groovyScriptFilename, final String subjectTemplateFilename, final String bodyTemplateFilename, final VelocityContext context,
			final ReferenceDto<T> reference, boolean notifyInactiveUsers) {
		EmailNotificationContext<T> emailCtx = prepareEmailNotification(originator, recipients, groovyScriptFilename, subjectTemplateFilename, bodyTemplateFilename, context, reference, notifyInactiveUsers);
		sendNotificationEmails(emailCtx);
	}

	/**
	 * Prepare an e-mail notification context - call this then call sendNotificationEmails(emailCtx) to perform the sending.
	 *
	 * @param <T> the type of the object, which has been changed.
	 * @param originator the user who performed the change/activity (it can be undefined/null)
	 * @param recipients the list of e-mail recipients, which should be sent the notifier e-mail without additional exists
	 * @param groovyScriptFilename the file name of groovy script, which can determine the real e-mail recipients (it cannot be undefined/null)
	 * @param subjectTemplateFilename the velocity template file name for the subject of the notifier e-mail (it cannot be undefined/null)
	 * @param bodyTemplateFilename the velocity template file name for the body of the notifier e-mail - this is a WIKI text is notifierContext.activityUrl is defined, or HTML otherwise (it cannot be undefined/null)
	 * @param context the velocity context to be used in the velocity templates (it can be undefined/null - a new context will be created in case of null)
	 * @param obj the wrapped changed object
	 */
	public <T extends IdentifiableDto & ReferableDto> EmailNotificationContext<T> prepareEmailNotification(UserDto originator, Set<?> recipients, String groovyScriptFilename, String subjectTemplateFilename, String bodyTemplateFilename, VelocityContext context, ReferenceDto<T> obj, boolean notifyInactiveUsers) {
		// Fills the context only; nothing is sent until sendNotificationEmails or sendEmails is
		// called with it.
		EmailNotificationContext<T> emailCtx = new EmailNotificationContext<T>(originator, obj);
		emailCtx.recipients = recipients;
		emailCtx.scriptFilename = groovyScriptFilename;
		emailCtx.subjectTemplateFilename = subjectTemplateFilename;
		emailCtx.bodyTemplateFilename = bodyTemplateFilename;
		emailCtx.context = context;
		emailCtx.notifyInactiveUsers = notifyInactiveUsers;

		// May install a subject post-processor; when both tracker checks matched, the second would
		// replace the first.
		customEmailsForMarketing(obj, emailCtx);

		return emailCtx;
	}

	private <T extends IdentifiableDto & ReferableDto> void customEmailsForMarketing(ReferenceDto<T> obj, final EmailNotificationContext<T> emailCtx) {
		if (Config.isCodebeamerCom() && obj != null && obj.getDto() instanceof TrackerItemDto) {
			final TrackerItemDto item = (TrackerItemDto)obj.getDto();
			if (item.getTracker() != null && item.getTracker().getId() != null) {
				final int trackerId = item.getTracker().getId();

				if (trackerId == 94521) {
					/*
					 * Email change for Opportunity tracker on cb.com:
					 * Append the name of the Platform of the opportunity to the Subject after the customary [cB] [<Proj Name>] [<tracker name>] <opportunity Name>
					 */
					log.info("Opportunities tracker on cb.com, modifying emails' subject!");
					emailCtx.setSubjectPostProcessor(new Function<String, String>() {
						public String apply(String input) {
							if (input == null) {
								return input;
							}

							String accountName = "";
							// Only the first platform is used; without one, the subject still ends
							// with " - " and an empty name.
							if (!CollectionUtils.isEmpty(item.getPlatforms())) {
								NamedDto account = (NamedDto) item.getPlatforms().get(0);
								accountName = StringUtils.trimToEmpty(account.getName());
							}

							String modified = input;
							modified += " - " + accountName;
							return modified;
						}
					});
				}

				if (trackerId == 627396) {
					/*
					 * Email change for Activity tracker on cb.com:
					 * Append the name of the first Activity Type of the activity to the Subject after the customary [cB] [<Proj Name>] [<tracker name>] <opportunity Name>
					 */
					log.info("Activities tracker on cb.com, modifying emails' subject!");
					emailCtx.setSubjectPostProcessor(new Function<String, String>() {
						public String apply(String input) {
							if (input == null) {
								return null;
							}

							String modified = input;
							// Tries choice list 0, then 2, then 3; the first non-empty name is
							// appended, and when none is found the subject is left unchanged.
							String postfix = getChoiceName(0);
							if (StringUtils.isEmpty(postfix)) {
								// fall back to choice #2, then #3
								postfix = getChoiceName(2);
							}
							if (StringUtils.isEmpty(postfix)) {
								postfix = getChoiceName(3);
							}

							if (!StringUtils.isEmpty(postfix)) {
								modified += " - " + postfix;
							}

							return modified;
						}

						private String getChoiceName(int choice) {
							List<? extends NamedDto> values = item.getChoiceList(choice);
							if (!CollectionUtils.isEmpty(values)) {
								NamedDto value = values.get(0);
								return value.getName();
							}

							return "";
						}
					});
				}
			}
		}
	}

	/**
	 * Sends e-mail notifications, without the possibility for the email address-list to be modified via groovy script.
	 *
	 * @param <T> the type of the object, which has been changed.
	 * @param originator the user who performed the change/activity (it can be undefined/null)
	 * @param replyto the reply-to address; the default inbox address is used if blank
	 * @param recipients the list of e-mail recipients, which should be sent the notifier e-mail without additional exists
	 * @param groovyScriptFilename the file name of groovy script, which can determine the real e-mail recipients (it cannot be undefined/null)
	 * @param subjectTemplateFilename the velocity template file name for the subject of the notifier e-mail (it cannot be undefined/null)
	 * @param bodyTemplateFilename the velocity template file name for the body of the notifier e-mail - this is a WIKI text is notifierContext.activityUrl is defined, or HTML otherwise (it cannot be undefined/null)
	 * @param context the velocity context to be used in the velocity templates (it can be undefined/null - a new context will be created in case of null)
	 * @param obj the wrapped-changed object
	 */
	public <T extends IdentifiableDto & ReferableDto> void sendEmails(UserDto originator, String replyto, final Set<?> recipients,
			final String groovyScriptFilename, final String subjectTemplateFilename, final String bodyTemplateFilename, final VelocityContext context,
			boolean skipOriginator, final ReferenceDto<T> obj, boolean notifyInactiveUsers) {
		EmailNotificationContext<T> emailCtx = prepareEmailNotification(originator, recipients, groovyScriptFilename, subjectTemplateFilename, bodyTemplateFilename, context, obj, notifyInactiveUsers);
		sendEmails(emailCtx, replyto, skipOriginator);
	}

	/**
	 * Sends notification e-mails
	 */
	public void sendNotificationEmails(EmailNotificationContext<?> emailCtx) {
		// Uses the default inbox as reply-to and the configured skip-sender setting.
		sendEmails(emailCtx, emailIntegrationManager.getDefaultInboxEmailAddress(), defaultSkipSender);
	}

	public void sendEmails(EmailNotificationContext<?> ctx, String replyToAddr, boolean skipOriginator) {
		// Inside a silent block nothing is queued at all, not even a deferred job.
		if (isEmailSendingDisabled()) {
			log.warn("Email sending is disabled for this Thread!");
			return;
		}

		try {
			// Any failure of the load-test check is swallowed so that sending goes ahead. A null
			// activity also ends up here.
			UserDto emailSender = ctx.getActivity().getMadeBy();
			if (Config.isLoadTestMode(emailSender)) {
				log.info("Skipping email send because in load-test mode for " + emailSender);
				return;
			}
		}
		catch (Throwable th) {
			log.warn("Error in load-test checking", th);
			// This error must be ignored.
		}

		Runnable r = new EmailBackgroundSender(ctx, replyToAddr, skipOriginator);

		// Inside a transaction, the sender is registered as a synchronization and is only
		// scheduled from afterCommit, after the changed object has been persisted. Outside a
		// transaction it is scheduled at once.
		if (TransactionSupport.canAddTransactionSynchronization()) {
			// Give the opportunity to the changed object to become persisted in the DB
			// before sending e-mails (to prevent deadlocking new objects concurrently).
			log.info("Email sending will be performed when transaction is complete:" + r);
			TransactionSynchronizationManager.registerSynchronization((EmailBackgroundSender)r);
		}
		else {
			scheduleExecution(r);
		}
	}

	private void scheduleExecution(Runnable r) {
		if (isSendingEmailsInBackground()) {
			startScheduler();

			int jobs = emailSendingExecutor.getQueue().size();

			log.info("Adding new job to " + jobs + " active");

			// Warns once the queue is more than 70% full; with the default of 200 jobs, that is
			// above 140 waiting jobs.
			if (jobs > maxJobs * 0.7) {
				log.warn("Number of jobs in queue is growing large: " + jobs);
			}

			try {
				// The queue is bounded to maxJobs, so once it is full further jobs are rejected
				// and the mail is lost. The queue is then dumped to the log for diagnosis.
				emailSendingExecutor.execute(r);
			}
			catch (RejectedExecutionException ex) {
				log.warn("Email is not sent, queue is over its capacity", ex);
				dumpEmailQueue();
			}
		}
		else {
			// this can happen if background sending was turned off while executor pool exists
			if (emailSendingExecutor != null) {
				emailSendingExecutor.shutdown();
				emailSendingExecutor = null;
			}
			r.run();
		}
	}

	private void dumpEmailQueue() {
		try {
			log.warn("----Email queue dump------");
			BlockingQueue<Runnable> queue = emailSendingExecutor.getQueue();
			int idx = 0;
			for (Runnable job : queue) {
				log.warn("Job #" + idx + " is:" + job);
				idx++;
			}
			log.warn("----Email queue end-----");
		}
		catch (Throwable th) {
			log.warn("Failed to dump email queue", th);
		}
	}

	public void scheduleEmailSend(final MailMessage email) {
		scheduleExecution(new Runnable() {
			@Override
			public void run() {
				try {
					email.send();
				} catch (Throwable e) {
					log.warn("Unable to send email:" + email, e);
				}
			}

			// for logging and debugging
			@Override
			public String toString() {
				return email.toString();
			}
		});
	}

	private boolean isSendingEmailsInBackground() {
		return Config.getMailServerConfig().isBackground();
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
			// Give the opportunity to the changed object to become persisted in the DB
			// before sending e-mails (to prevent deadlocking new objects concurrently).
			try {
				// Runs after the commit; a failure to schedule is only logged, so it cannot
				// disturb the committed transaction.
				scheduleExecution(this);
			} catch (Throwable ex) {
				log.warn("Scheduling " + this + " failed", ex);
			}
		}

		@Override
		public void run() {
			// A job that is already queued or running stops without sending once the executor has
			// been shut down. This check is repeated for each recipient further down.
			if (emailSendingExecutor != null && emailSendingExecutor.isShutdown()) {
				return;
			}

			Set recipients = ctx.recipients;
			final boolean notifyInactiveUsers = ctx.notifyInactiveUsers;
			UserDto sender = null;
			if (ctx.getActivity() != null)
				sender = ctx.getActivity().getMadeBy();

			// The sender is resolved before recipients are collected, because removeSender reads
			// its addresses. It is written back to the activity so that templates see the same
			// filled-in sender.
			sender = prepareMissingSender(sender);
			if (ctx.getActivity() != null)
				ctx.getActivity().setMadeBy(sender);

			Map<UserDto, Set<String>> recipientUsersAndEmails = collectRecipientsAndEmailAddresses(sender, recipients, skipSender, notifyInactiveUsers);

			if (log.isDebugEnabled()) {
				log.debug("Recipients: " + recipientUsersAndEmails);
			}

			if (recipientUsersAndEmails == null || recipientUsersAndEmails.isEmpty())
				return;

			String defaultInboxEmailAddress = emailIntegrationManager.getDefaultInboxEmailAddress();
			if (defaultInboxEmailAddress != null) {
				// The From address is replaced by the default inbox address after the sender's own
				// addresses have been used to filter recipients, so the sender's real address
				// still decides who is skipped. A copy is changed, not the looked-up user, and it
				// is written back to the activity so that templates see the same sender.
				sender = new UserDto(sender);
				sender.setEmail(defaultInboxEmailAddress);
				if (ctx.getActivity() != null)
					ctx.getActivity().setMadeBy(sender);
			}

			/**
			 * Send only from the CodeBeamer Server -- NOT when CodeBeamer is running in Proxy mode!
			 */
			if (Common.isProxyTransaction()) {
				return;
			}

			/**
			 * Render the body and subject of e-mail for each (active)recipient, then send the e-mail.
			 */
			NotificationRenderer renderer = new NotificationRenderer();
			ControllerUtils.autoWire(renderer, appCtx);

			Iterator<Entry<UserDto,Set<String>>> iterator = recipientUsersAndEmails.entrySet().iterator();
			while (iterator.hasNext()) {
				// Stops between recipients when shutdown happens part-way through; mail that has
				// already been sent is not undone.
				if (emailSendingExecutor != null && emailSendingExecutor.isShutdown()) {
					break;
				}
				Entry<UserDto, Set<String>> entry = iterator.next();
				UserDto recipient = entry.getKey();
				Set<String> addresses = entry.getValue();
				if (addresses.isEmpty()) {
					log.warn("User " + recipient + " has no email address");
					continue;
				}

				// A null result or a blank subject or body skips only this recipient.
				NotificationRenderer.NotificationRenderResult render = renderer.render(ctx, recipient);
				if (render == null || StringUtils.isBlank(render.subject) || StringUtils.isBlank(render.body)) {
					/**
					 * Real notification e-mail sending will be skipped if:
					 * - the template or groovy script has produced blank/whitespace-only content
					 * - the template or groovy script has failed to render the content
					 */
					log.info("Rendered result is blank or rendering failed, skipping recipient \"" + recipient + "\"...");
					continue;
				}

				/* display inline images in e-mails */
				render.body = CodebeamerMimeMessage.encodeEntityRefToHtmlBody(ctx.getReference(), render.body);

				MailMessage email = mailMessageFactory.createMailMessage();
				email.setReference(ctx.getReference());

				email.setFrom(sender);
				for (String a : addresses) {
					email.addTo(a);
				}
				email.setSubject(render.subject);
				// Once the reply-to address has been defaulted, it stays set for the remaining
				// recipients of this job.
				if (StringUtils.isBlank(replyToAddr)) {
					replyToAddr = defaultInboxEmailAddress;
				}
				if (StringUtils.isNotBlank(replyToAddr)) {
					email.setReplyTo(replyToAddr);
				}

				PrintStream ps = email.getPrintStream();
				ps.print(render.body);

				/** pass the recipient to the email object */
				email.setRecipient(recipient);

				/* append all atachments to every mail */
				Collection<EmailAttachmentLoader> attachmentLoaders = ctx.getAttachmentLoaders();
				// Loaders are asked again for every recipient, so each mail carries every
				// attachment.
				for(EmailAttachmentLoader attachmentLoader: attachmentLoaders) {
					Collection<EmailAttachment> attachments = attachmentLoader.getAttachments();
					if (attachments != null && !attachments.isEmpty()) {
						email.addAttachments(attachments);
					}
				}

				/* error in sending does not stop the loop */
				try {
					log.debug("Sending...");

					email.send();
				} catch (Throwable e) {
					log.error("Unable to send email: " + email, e);
				}
			}
		}

		@Override
		public String toString() {
			// Lists the fields by reflection; this is used in the log lines and in the queue dump.
			return ReflectionToStringBuilder.toString(this);
		}
	}

	/**
	 * Gather the recipient E-Mail addresses and their related {@link UserDto}.
	 */
	private Map<UserDto, Set<String>> collectRecipientsAndEmailAddresses(UserDto sender, Set<?> recipients, boolean skipSender, boolean notifyInactiveUsers) {
		Map<String, UserDto> uniqueEmailAddresses = collectUniqueEmailAdresses(recipients, notifyInactiveUsers);

		if (skipSender) {
			removeSender(sender, uniqueEmailAddresses);
		}

		// Returns null when nothing is left after filtering; the caller treats null and an empty
		// map the same way.
		if (uniqueEmailAddresses.isEmpty()) {
			log.info("Empty to list (originally " + recipients.size() + "), skipping email sending...");
			return null;
		}

		int limit = Config.getMailServerConfig().getRecipientsLimit();
		if ((limit > 0) && (uniqueEmailAddresses.size() > limit)) {
			log.error("Recipients number " + uniqueEmailAddresses.size() + " exceeds limit " + limit);
			String[] keys = new String[uniqueEmailAddresses.size()];
			uniqueEmailAddresses.keySet().toArray(keys);
			int i = 0;
			// Trims the recipient map down to the limit by dropping keys in the map's own order;
			// the keys were copied to an array first so that removing entries does not disturb the
			// iteration. With 12 addresses and a limit of 10, the first two keys in sorted order
			// are removed.
			while (uniqueEmailAddresses.size() > limit) {
				String key = keys[i];
				uniqueEmailAddresses.remove(key);
				i++;
			}
		}

		log.debug("Sending notification emails to " + uniqueEmailAddresses.size() + " email address(es)...");

		return regroupEmailAdressesForSenders(uniqueEmailAddresses, notifyInactiveUsers);
	}

	private Map<UserDto, Set<String>> regroupEmailAdressesForSenders(Map<String, UserDto> uniqueEmailAddresses, boolean notifyInactiveUsers) {
		// users and their email adresses has m-to-n relation
		// collect all email adresses for distinct users
		Map<UserDto, Set<String>> uniqueAdressesPerUser = new HashMap<UserDto, Set<String>>(uniqueEmailAddresses.size());
		for (Entry<String, UserDto> entry: uniqueEmailAddresses.entrySet()) {
			UserDto recipient = entry.getValue();
			String email = entry.getKey();
			// A null user with an address (a plain string recipient) passes only if some active
			// user is registered with that address, unless inactive users are to be notified
			// anyway.
			if (email == null || (!notifyInactiveUsers && !isActiveUser(recipient, email))) {
				// If no user is found for the email address, or there is user but inactive, then it will not be considered a valid recipient!
				log.info("Skipping recipient email/user because no user is found for the email address or the user is inactive: "
						+ "email:" + email
						+ ", recipient:" + recipient);
				continue;
			}

			// Several addresses can map to the same user. They are grouped so that the user gets a
			// single mail sent to all of these addresses.
			Set<String> userAdresses = uniqueAdressesPerUser.get(entry.getValue());
			if (userAdresses == null) {
				userAdresses = new HashSet<String>();
				uniqueAdressesPerUser.put(entry.getValue(), userAdresses);
			}

			if (!userAdresses.contains(email)) {
				userAdresses.add(email);
			}
		}
		return uniqueAdressesPerUser;
	}

	private boolean isActiveUser(UserDto user, String email) {
		if (user != null) {
			return user.isActivated();
		}

		if (email != null) {
			List<UserDto> activeUsers = userManager.findActiveUsersByEmail(email);
			log.debug("Found active user(s) for email:" + email + " is :" + activeUsers);
			return !activeUsers.isEmpty();
		}

		return false;
	}

	/**
	 * Remove all the Sender's e-mail address from the set of recipient e-mail addresses!
	 */
	private static void removeSender(UserDto sender, Map<String, UserDto> uniqueEmailAddresses) {
		// Removes every address of the sender, not only the primary one.
		List<String> senderAdresses = sender.getEmails();

		if (log.isDebugEnabled()) {
			log.debug("Skipping email addresses of sender:" + senderAdresses);
		}
		// Uses removeAll on the key set, so entries are removed from the backing map itself.
		uniqueEmailAddresses.keySet().removeAll(senderAdresses);
	}

	/**
	 * Collect the unique e-mail addresses per user!
	 */
	private Map<String, UserDto> collectUniqueEmailAdresses(Set<?> recipients, boolean notifyInactiveUsers) {
		// A TreeMap keys the addresses in sorted order, so duplicates collapse to one entry and
		// any trimming to the recipient limit removes the same addresses for the same input.
		Map<String /*email*/, UserDto /*recipient*/> uniqueEmailAddresses = new TreeMap<String, UserDto>();
		for (Object recipient : recipients) {
			if (recipient != null) {
				UserDto user = null;
				String email = null;
				if (recipient instanceof UserDto) {
					user = (UserDto)recipient;
					email = user.getEmail();
					if (user.getId() != null) {
						/**
						 * Discard the user's email address if:
						 * [a] no user is found with the given unique ID
						 * [b] inactive users are not to be notified AND the user is inactive
						 */
						user = userManager.findById(null, user.getId());
						if (user == null || (!notifyInactiveUsers && !user.isActivated())) {
							continue;
						}

						// Override the e-mail address of the user with the current address from the DB.
						email = user.getEmail();
					}
				} else {
					// Any recipient that is not a UserDto is cast to a String, so other element
					// types fail here.
					email = (String)recipient;
				}

				/** A user can have more than one e-mail address separated with a ',' character in one e-mail value */
				List<String> splitEmails = UserDto.splitEmails(email);
				for (String a : splitEmails) {
					if (a != null) {
						/**
						 * Add the current e-mail address to the collection of unique e-mail addresses,
						 * if there is an associated user object OR the address is not yet collected.
						 */
						if (user != null || !uniqueEmailAddresses.containsKey(a)) {
							uniqueEmailAddresses.put(a, user);
						}
					}
				}
			}
		}
		return uniqueEmailAddresses;
	}

	/**
	 * Static and replaceable, so all instances share one factory.
	 */
	private static IMailMessageFactory mailMessageFactory = new DefaultMailMessageFactory();

	public static void setMailMessageFactory(IMailMessageFactory mailMessageFactory) {
		EmailNotifications.mailMessageFactory = mailMessageFactory;
	}

	static public interface IMailMessageFactory {
		public MailMessage createMailMessage();
	}

	static public class DefaultMailMessageFactory implements IMailMessageFactory {
		@Override
		public MailMessage createMailMessage() {
			return new MailMessage();
		}

	}

	/**
	 * if valid sender is not supplied, try to create default one
	 *
	 * @param sender - may be null or empty
	 * @return prepared UserDto instance which can be used for sending
	 */
	private UserDto prepareMissingSender(UserDto sender) {
		// Missing or partial senders are completed here, so that a From name and address always
		// exist.
		if (sender == null) {
			sender = new UserDto();
		}
		else if (sender.getId() != null) {
			String emailAddress = sender.getEmail();

			UserDto user = userManager.findById(null, sender.getId());
			if (user != null) {
				sender = user;
				// use e-mail address passed as parameter
				if (StringUtils.isNotBlank(emailAddress)) {
					sender = (UserDto) sender.clone();
					sender.setEmail(emailAddress);
				}
			}
		}

		// A read-only sender that still lacks a name or an address is copied into a plain UserDto,
		// because the setters below modify it.
		if (sender instanceof ReadOnlyDto && (StringUtils.isBlank(sender.getName()) ||  StringUtils.isBlank(sender.getEmail()))) {
			// use UserDto object that can be modified
			sender = new UserDto(sender);
		}

		if (StringUtils.isBlank(sender.getName())) {
			// For example, with no name and no address, the result is the name "Unknown" and the
			// address "Unknown@" followed by the local host name.
			sender.setName("Unknown");
		}
		if (StringUtils.isBlank(sender.getEmail())) {
			sender.setEmail(getFromAddressWithDefault(sender));
		}

		return sender;
	}

	/**
	 * Return sender's email address, create default one if it is blank
	 *
	 * @param user - sender
	 * @return the sender's e-mail address
	 */
	public static String getFromAddressWithDefault(UserDto user) {
		if (StringUtils.isBlank(user.getEmail())) {
			// Builds the address from the user's name and the local host name, for example
			// "Unknown@host".
			return user.getName() + "@" + Common.getLocalHostName();
		}
		else {
			return user.getEmail();
		}
	}

	/** safe to call multiple time */
	public void startScheduler() {
		// Lazily creates a single worker thread with a bounded queue of maxJobs. A later call to
		// setMaxJobs does not resize an executor that already exists.
		if (emailSendingExecutor == null) {
			emailSendingExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue<Runnable>(maxJobs));
		}
	}

	public void shutdown() {
		if (emailSendingExecutor != null) {
			log.info("Shutting down executor");
			// Interrupts the running job and drops the queued ones; the next background send
			// creates a new executor.
			emailSendingExecutor.shutdownNow();
			emailSendingExecutor = null;
		}
	}

	@Override
	public void sendNotification(EmailNotificationContext<?> ctx) {
		// A null or empty recipient set is skipped before any context or transaction work is done.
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

	/** spring reflection */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.appCtx = applicationContext;
	}

	/**
	 * max number of email jobs added to queue, if jobs will exceed this limit
	 * further ones will be rejected
	 * @param maxJobs
	 */
	public void setMaxJobs(int maxJobs) {
		this.maxJobs = maxJobs;
	}

}
