/*
 * A singleton service, wired through setters, that links inbox configuration to the rest of the
 * application. It supplies the scheduled poller with the enabled inboxes and one processor per
 * inbox, built by the default factory for default inboxes and by the forum factory for all others.
 * It binds an inbox to a single target reference. It also screens outgoing addresses against a
 * lower-cased blocklist and an optional Spring Validator. When an email bounces, its address is
 * added to that blocklist; if the feature is enabled, the sender is also deactivated after a long
 * period without logging in.
 */
package com.oblavel.codebeamer.inbox;

import com.oblavel.codebeamer.inbox.emailresolver.ResolvedEmailContext;
import com.oblavel.codebeamer.inbox.processors.IIncomingEmailProcessor;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.MapBindingResult;
import org.springframework.validation.Validator;

/**
 * Service for helping integration codebeamer with Email.
 */
public class EmailIntegrationManager {

	/** Logger */
	public static final Logger logger = Logger.getLogger(EmailIntegrationManager.class);

	/**
	 * These collaborators are injected through setters after construction and must be set before
	 * any method that uses them is called.
	 */
	private InboxDao 			inboxDao;
	private UserManager 		userManager;
	
	/** {@link IIncomingEmailProcessor} factory for default inboxes with different configurations. */
	private IIncomingEmailProcessorFactory defaultEmailProcessorFactory;
	/** {@link IIncomingEmailProcessor} factory for forums. */
	private IIncomingEmailProcessorFactory forumEmailProcessorFactory;
	
	/** adresses disabled for sending emails */
	private Set<String> disabledTargetEmailAddresses = new HashSet<String>(); 
    
	/**
	 * Optional; when it is null, outgoing addresses are checked only against the blocklist.
	 */
	private Validator emailAddressValidator = null;
	
	protected EmailIntegrationManager() {
	}
	
	/**
	 * Created eagerly. The protected constructor limits creation of further instances to
	 * subclasses and the same package.
	 */
	private static EmailIntegrationManager instance = new EmailIntegrationManager();
	
	public static EmailIntegrationManager getInstance() {
		return instance;
	}

	/**
	 * Returns the default Inbox set in the admin settings
	 * 
	 * @return default Inbox set in the admin settings
	 */
	public InboxDto getDefaultInbox() {
		InboxDto defaultInbox = inboxDao.findDefault();
		return defaultInbox;
	}
	
	
	/**
	 * Returns the email address of the default Inbox set in the admin settings
	 * 
	 * @return email address 
	 */
	public String getDefaultInboxEmailAddress() {
		InboxDto defaultInbox = getDefaultInbox();
		if (defaultInbox!=null) {
			return defaultInbox.getEmail();
		}
		return null;
	}
	
	
	/**
	 * True only when a default inbox exists and has a non-null email address.
	 */
	public boolean hasDefaultInbox() {
		return getDefaultInboxEmailAddress() != null;
	}
	
	
	/**
	 * Decides if a given subject can be replied by email
	 * 
	 * @param emailSubject
	 * @return true if there is a default inbox and the subject is a forum post, artifact or tracker item
	 */
	public boolean canReply(Object emailSubject) {
		
		// Replies are sent to the default inbox's address, so without one nothing can be replied
		// to. Only forum posts, artifacts and tracker items qualify.
		if (!hasDefaultInbox() || emailSubject == null) {
            return false;
        }
		
		if(emailSubject instanceof ForumPostDto ||
				emailSubject instanceof ArtifactDto ||
				emailSubject instanceof TrackerItemDto) {
			return true;
        }
		return false;
	}
	
	
    public IIncomingEmailProcessor getEmailProcessorForInbox(InboxDto inbox) {
    	
    	// A null result from either factory makes the timer task skip the inbox.
    	if (inbox.isDefaultInbox()) {
    		return defaultEmailProcessorFactory.createEmailProcessor(inbox);
    	}
    	return forumEmailProcessorFactory.createEmailProcessor(inbox);
    }
    
    
    /**
     * Returns all of the configured inbox that has been enabled. 
     * 
     * @return list
     */
    public List<InboxDto> getEnabledInboxes() {
        return inboxDao.findAllEnabled();
    }
    
    
    /**
     * Link or unlink a target from the inbox (which means dedicate exclusive usage to the reference).
     * Throws exception if the inbox is already used. 
     */
    public void assignInboxToTarget(Integer inboxId, ReferenceDto<? extends ReferableDto> target, boolean assign) {
    	
    	logger.debug("Assigning inbox id="+inboxId+" to target="+target+", assign="+assign);
    	
    	// The checks run in this order: the inbox exists, the target has a type and an id, and the
    	// inbox is free or already bound to this same target. Each failure throws
    	// CodebeamerRuntimeException before anything is saved.
    	InboxDto inboxDto = inboxDao.findById(inboxId);
    	if (inboxDto == null) {
    		String msg = "Can not find inbox with id="+inboxId;
    		logger.debug(msg);
    		throw new CodebeamerRuntimeException(msg);
    	}
    	
    	if (target==null || target.getTypeId()==null || target.getId()==null) {
    		String msg = "Invalid target reference ="+target;
    		logger.debug(msg);
    		throw new CodebeamerRuntimeException(msg);
    	}
    	
    	// Reassigning the same target, or unassigning it, is allowed; a different target is
    	// rejected. Unassigning an inbox that has no reference simply saves null again.
    	if (inboxDto.getReference()!=null) {
    		if (!inboxDto.getReference().equals(target)) {
	    		String msg = "Inbox "+inboxDto.getName()+" is already used.";
	    		logger.debug(msg);
	    		throw new CodebeamerRuntimeException(msg);
    		}
    	}
    	
    	String msg;
    	if (assign) {
    		msg = "assigned";
    		inboxDto.setReference(target);
    	} else {
    		msg = "unassigned";
    		inboxDto.setReference(null);
    	}
    	inboxDao.update(inboxDto);
    	
		logger.debug("Successfully "+msg+" inbox "+inboxDto+" to "+target);

    }
    
    
	public void setInboxDao(InboxDao inboxDao) {
		this.inboxDao = inboxDao;
	}
	
	
	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setDefaultEmailProcessorFactory(IIncomingEmailProcessorFactory defaultEmailProcessorFactory) {
		this.defaultEmailProcessorFactory = defaultEmailProcessorFactory;
	}

	public void setForumEmailProcessorFactory(IIncomingEmailProcessorFactory forumEmailProcessorFactory) {
		this.forumEmailProcessorFactory = forumEmailProcessorFactory;
	}

	/**
	 * Copies the entries into the existing set rather than keeping the caller's set; null empties
	 * it. Entries are stored exactly as given, while lookups lower-case the address first, so only
	 * lower-case entries can match.
	 */
	public void setDisabledTargetEmailAddresses(Set<String> newvalue) {
		this.disabledTargetEmailAddresses.clear();
		if (newvalue != null) {
			this.disabledTargetEmailAddresses.addAll(newvalue);
		}
	}
	
	/**
	 * Returns the live set, so any change the caller makes affects later address checks.
	 */
	public Set<String> getDisabledTargetEmailAddresses() {
		return disabledTargetEmailAddresses;
	}


	/**
	 * Returns true if email-address is allowed as target of outcoming emails.
	 */
	public boolean isToEmailAddressAllowed(String to) {
		to = StringUtils.trimToNull(to);
		boolean result = to != null && !disabledTargetEmailAddresses.contains(to.toLowerCase());
		if (!result) {
			logger.info("Email sending is not allowed to email address <"+to+">");
		}
		// The validator runs only for addresses that passed the blocklist, and only if it supports
		// String. Its errors go into a throw-away binding result, and any error refuses the
		// address.
		if (result && emailAddressValidator != null) {
			MapBindingResult errors = new MapBindingResult(new HashMap<String, Object>(), "any");
			if (emailAddressValidator.supports(String.class)) {
				emailAddressValidator.validate(to, errors);
				if (errors.hasErrors()) {
					logger.info("Email sending is disable to invalid adress: <"+to+">, because:"+errors);
					return false;
				}
			} else {
				logger.debug("Not using emailAddressValidator, because id does not support validation of Strings."); 
			}
		}
		return result;
	}
	
	public boolean isToEmailAddressAllowed(InternetAddress toAddress) {
		if (toAddress==null) return false;
		// Passes on the address text extracted by MailParser, so the same trimming, blocklist and
		// validator rules apply.
		return isToEmailAddressAllowed(MailParser.getEmailAddress(toAddress));
	}
	
	/**
	 * Disables email sending to given email address.
	 */
	public void disableToAddress(String emailAddress) {
		if (emailAddress != null) {
			// Stored trimmed and lower-cased, which is the form isToEmailAddressAllowed looks up.
			disabledTargetEmailAddresses.add(emailAddress.trim().toLowerCase());
		}
	}



	/**
	 * Registers a bounced/rejected email: disables sending to the bounced address and optionally deactivates its inactive sender.
	 */
	public void registerBouncedEmail(String bouncedEmailAddess, Message msg, IUserEmailResolvingStrategy userEmailResolvingStrategy) {
		
		logger.warn("Dropping bounced/rejected email <"+bouncedEmailAddess+">");
		
		// A parse failure is logged and leaves mailBean null. That later stops sender deactivation
		// but does not stop blocklisting.
		MailParser parser = new MailParser();
		ReceivedMailBean mailBean = null;
		try {
			mailBean = parser.analyseMailMessage(msg);
		} catch (Exception ex) {
			logger.debug("Can not parse email:"+msg, ex);
		}
		// Headers and body are dumped only when info logging is on; the body dump may receive a
		// null bean.
		if (logger.isInfoEnabled()) {
			String emailInfo = MailUtils.dumpHeaders(msg) + "\n"     // email headers
            	+ MailUtils.dumpBody(mailBean);		// email body;
			logger.info("Bounced email content:"+emailInfo);
		}
		
		// A null address is only logged; nothing is disabled.
		if (bouncedEmailAddess == null) {
			return;
		} 
		
		logger.info("Disabling sending email to rejected email <"+bouncedEmailAddess+">");
		disableToAddress(bouncedEmailAddess);
		
		if (disableInactiveUserWithInvalidEmailAddress) {
			disableInactiveSender(bouncedEmailAddess, mailBean, userEmailResolvingStrategy);
		}
	}
	

	/**
	 * Inactivity threshold in days: a sender is deactivated only when more whole days than this
	 * have passed since their last login.
	 */
	private int disableInactiveUsersDays = 89;
	private boolean disableInactiveUserWithInvalidEmailAddress = true;
	
	/**
	 * try to determine sender of bounced email, and if the sender was inactive since some time, disable the user.
	 */
	private void disableInactiveSender(String bouncedEmailAddress, ReceivedMailBean mailBean, IUserEmailResolvingStrategy userEmailResolvingStrategy) {

		if (mailBean != null) {
			try {
				// Non-reply mail and a missing target are both allowed, because a bounce is not a
				// reply to an item. The sender is then resolved from the bounced address using the
				// caller's strategy.
				ResolvedEmailContext emailContext = new ResolvedEmailContext();
				emailContext.setAllowNonReplies(true);
				emailContext.setIgnoreMissingTarget(true);
				emailContext.resolveIdentifiableDto(mailBean);
				emailContext.resolveSender(bouncedEmailAddress, userEmailResolvingStrategy);
				
				UserDto sender = emailContext.getSender();
				if (sender == null) {
					logger.info("Can not determine sender of email.");
					return;
				}
				Date lastLogin = sender.getLastLogin();
				// Users who have never logged in stay active.
				if (lastLogin == null) {
					return;
				}
				// Whole days, from integer division of milliseconds. Example: a last login 90 days
				// and 5 hours ago gives 90, which exceeds the default of 89 and leads to
				// deactivation; a last login 89.9 days ago gives 89, so the method returns.
				long daysSinceLastLogin = ((new Date().getTime()) - lastLogin.getTime()) / (1000 * 24 * 60 * 60); 
				if (daysSinceLastLogin <= disableInactiveUsersDays) {
					return;
				}
				logger.info("Deactivating user <"+sender+">, because his email address seems invalid, " +
						"and he did not log in since "+daysSinceLastLogin+" days");
				// The user is reloaded and the clone is marked as not activated before it is
				// passed to update. A vetoed change is logged, not rethrown.
				UserDto loadedSender = userManager.findById(null, sender.getId());
				if (loadedSender != null) {
					sender = (UserDto) loadedSender.clone();
					sender.setActivated(false);
					try {
						userManager.update(null, sender, null, null);
					} catch (ChangeVetoedException ex) {
						logger.info("Failed to disable user <"+sender+">", ex);
					}
				} else {
					logger.warn("Can not disable user <"+sender+">, because can not load it.");
				}
			} catch (EmailProcessingFailedException ex) {
				logger.info("Can not determine sender of email.", ex);
			}
		}
	}

	
	public void setEmailAddressValidator(Validator emailAddressValidator) {
		this.emailAddressValidator = emailAddressValidator;
	}
	public Validator getEmailAddressValidator() {
		return emailAddressValidator;
	}

	/**
	 * When false, bounces still blocklist the address but never deactivate a user.
	 */
	public void setDisableInactiveUserWithInvalidEmailAddress(boolean disableInactiveUserWithInvalidEmailAddress) {
		this.disableInactiveUserWithInvalidEmailAddress = disableInactiveUserWithInvalidEmailAddress;
	}
	public boolean isDisableInactiveUserWithInvalidEmailAddress() {
		return disableInactiveUserWithInvalidEmailAddress;
	}
	
	public void setDisableInactiveUsersDays(int disableInactiveUsersDays) {
		this.disableInactiveUsersDays = disableInactiveUsersDays;
	}
	
	public int getDisableInactiveUsersDays() {
		return disableInactiveUsersDays;
	}

}
