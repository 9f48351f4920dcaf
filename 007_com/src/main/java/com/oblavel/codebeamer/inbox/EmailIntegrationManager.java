/*
 * Manages how the server handles email: it finds the default inbox through InboxDao, picks an
 * incoming-email processor for each inbox, and keeps a set of blocked target addresses. When an
 * email bounces, it blocks the bounced address and may deactivate the sender if that user has not
 * logged in for a long time. Every caller shares one static instance, so they all see the same
 * blocklist, validator and settings. The DAO, UserManager and factory setters must be called
 * before the methods that use them.
 */
package com.oblavel.codebeamer.inbox;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.inbox.emailresolver.ResolvedEmailContext;
import com.oblavel.codebeamer.inbox.processors.IIncomingEmailProcessor;
import com.oblavel.codebeamer.inbox.processors.ScriptEmailProcessor;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.validation.MapBindingResult;
import org.springframework.validation.Validator;

/**
 * This class offers functions regarding email processing to other components. It is singleton.
 *
 */
public class EmailIntegrationManager {

    /** Logger. */
    public static final Logger logger = Logger.getLogger(EmailIntegrationManager.class);

    /**
     * Used for the default-inbox lookup and the list of enabled inboxes.
     */
    private InboxDao inboxDao;
    /**
     * Used only on the deactivation path, to reload the sender and save the deactivated copy.
     */
    private UserManager userManager;

    /**
     * Builds processors for the default inbox, which is checked before any script is considered.
     */
    private IIncomingEmailProcessorFactory defaultEmailProcessorFactory;
    /**
     * Fallback factory for non-default inboxes that have no processor script.
     */
    private IIncomingEmailProcessorFactory forumEmailProcessorFactory;

    /**
     * Script processors are created with new rather than by the container, so their dependencies
     * are injected from this context.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * The target email addresses of all blocked bounced emails.
     */
    private Set<String> disabledTargetEmailAddresses = new HashSet<String>();

    /**
     * The email adress validator.
     */
    private Validator emailAddressValidator = null;

    /**
     * When false, a bounce only blocks the address and never touches the sender's account.
     */
    private boolean disableInactiveUserWithInvalidEmailAddress = true;
    /**
     * The sender is deactivated only when the number of whole days since last login is strictly
     * greater than this value. With 89, a 90-day gap deactivates the account and an 89-day gap
     * does not.
     */
    private int disableInactiveUsersDays = 89;

    /**
     * Protected constructor, singleton class.
     */
    protected EmailIntegrationManager() {
    }

    /** The static singleton instance of this service. */
    private static EmailIntegrationManager instance = new EmailIntegrationManager();
    /**
     * Returns the eagerly created instance, so configuration applied through the setters is
     * visible to every caller.
     */
    public static EmailIntegrationManager getInstance() {

        return instance;
    }



    /**
     * Returns null when no default inbox exists, and the methods below treat null as absent.
     */
    public InboxDto getDefaultInbox() {
        return inboxDao.findDefault();
    }

    public String getDefaultInboxEmailAddress() {
        final InboxDto defaultInbox = getDefaultInbox();
        if (defaultInbox != null) {
            return defaultInbox.getEmail();
        }
        return null;
    }

    /**
     * True only when a default inbox exists and its email address is non-null.
     */
    public boolean hasDefaultInbox() {
        return getDefaultInboxEmailAddress() != null;
    }

    /**
     * @param emailSubject the original object to which the current mail references
     * @return true if the subject can receive a reply to be added to its thread, false otherwise
     */
    public boolean canReply(Object emailSubject) {
        // Threaded replies need a default inbox address to reply to, so without one nothing can be
        // replied to.
        if (!hasDefaultInbox() || emailSubject == null) {
            return false;
        }

        // Only artifacts and tracker items qualify; any other type, such as a String, gives false.
        if (!(emailSubject instanceof ArtifactDto) && !(emailSubject instanceof TrackerItemDto)) {
            return false;
        }

        return true;
    }

    /**
     * Selection order is default inbox first (even if it has a script), then a script processor,
     * then the forum factory. The inbox must be non-null because it is dereferenced immediately.
     */
    public IIncomingEmailProcessor getEmailProcessorForInbox(InboxDto inbox) {
        if (inbox.isDefaultInbox()) {
            return defaultEmailProcessorFactory.createEmailProcessor(inbox);
        }

        // Null, empty or whitespace-only scripts count as blank and fall through to the forum
        // factory.
        if (!StringUtils.isBlank(inbox.getInboxProcessorScript())) {
            ScriptEmailProcessor scriptProcessor =
                    new ScriptEmailProcessor()
                            .setInbox(inbox)
                            .setScriptType(inbox.getInboxScriptType())
                            .setScript(inbox.getInboxProcessorScript());
            ControllerUtils.autoWire(scriptProcessor, applicationContext);

            return scriptProcessor;
        }

        return forumEmailProcessorFactory.createEmailProcessor(inbox);
    }

    public List<InboxDto> getEnabledInboxes() {
        return inboxDao.findAllEnabled();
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
     * Sets the email addresses to which the server should never send any email to. Setter/getter.
     */
    public void setDisabledTargetEmailAddresses(Set<String> newvalue) {
        // Refills the existing set instead of replacing the reference, so a set returned earlier
        // by the getter stays current. A null argument empties the blocklist.
        disabledTargetEmailAddresses.clear();
        if (newvalue != null) {
            disabledTargetEmailAddresses.addAll(newvalue);
        }
    }

    /**
     * Gets the email addresses to which the server should never send any email to. Setter/getter.
     */
    public Set<String> getDisabledTargetEmailAddresses() {
        // Returns the live set itself, so changes made by a caller take effect in later address
        // checks.
        return disabledTargetEmailAddresses;
    }

    /**
     *
     * @param to
     *            the email adresse to check
     * @return true means: send is allowed, false means: send is disabled
     */
    public boolean isToEmailAddressAllowed(String to) {
        // A blank input such as "   " becomes null and is therefore refused.
        to = StringUtils.trimToNull(to);
        boolean result = (to != null && !disabledTargetEmailAddresses.contains(to.toLowerCase()));
        if (!result) {
            logger.info("Email sending is not allowed to email address <" + to + ">");
        }
        // The validator runs only for addresses not already refused, and only if one is
        // configured.
        if (result && emailAddressValidator != null) {

            // Each call gets a fresh error holder, so errors from earlier checks cannot leak into
            // this result.
            MapBindingResult errors = new MapBindingResult(new HashMap<String, Object>(), "any");
            // A validator that cannot validate Strings is skipped, and the address stays allowed.
            if (emailAddressValidator.supports(String.class)) {
                emailAddressValidator.validate(to, errors);
                if (errors.hasErrors()) {
                    logger.info("Email sending is disable to invalid adress: <" + to + ">, because:" + errors);
                    return false;
                }
            } else {
                logger.debug("Not using emailAddressValidator, because id does not support validation of Strings.");
            }
        }
        return result;
    }

    /**
     * Checks if the address is allowed.
     * @param toAddress the target to check
     * @return true means: send is allowed, false means: send is disabled
     */
    public boolean isToEmailAddressAllowed(InternetAddress toAddress) {
        if (toAddress == null) { // never send to null
            return false;
        }
        // Extracts the plain address string and then applies the same blocklist and validator
        // checks.
        return isToEmailAddressAllowed(MailParser.getEmailAddress(toAddress));
    }

    /**
     * @param emailAddress an emailAddress that this - and only this - email adress will be blocked
     * for receiving any server generated emails in the future, for ever.
     */
    public void disableToAddress(String emailAddress) {
        if (emailAddress != null) {
            // Stored trimmed and lower-cased so that lookups in isToEmailAddressAllowed match it
            // regardless of case or spacing.
            emailAddress = emailAddress.trim().toLowerCase();
            // Adding a duplicate has no effect; only the first addition is logged.
            if (!disabledTargetEmailAddresses.contains(emailAddress)) {
                logger.info("Disabling new email address:<" + emailAddress + ">");
                disabledTargetEmailAddresses.add(emailAddress);
            }
        }
    }

    /**
     * Registers a bounced email: blocks further emails to its address and optionally deactivates the inactive sender.
     * @param bouncedEmailAddess the address in the email
     * @param msg the email that bounced
     * @param userEmailResolvingStrategy strategy used to resolve the sender
     */
    public void registerBouncedEmail(String bouncedEmailAddess, Message msg, IUserEmailResolvingStrategy userEmailResolvingStrategy) {
        logger.warn("Dropping bounced/rejected email <" + bouncedEmailAddess + ">");
        // we just drop it
        // in an ideal world, we would never receive a rejected email - it means that
        // there was a problem - even if not everybody receives the bounced email.

        MailParser parser = new MailParser();
        // Stays null when parsing fails; the dump then gets a null bean, and sender deactivation
        // is skipped.
        ReceivedMailBean mailBean = null;

        try {
            mailBean = parser.analyseMailMessage(msg);
        } catch (Exception ex) {
            logger.debug("Can not parse email:" + msg, ex);
        }

        // The header and body dump is built only when info logging is on, so its cost is avoided
        // otherwise.
        if (logger.isInfoEnabled()) {
            String emailInfo = MailUtils.dumpHeaders(msg) + "\n" + MailUtils.dumpBody(mailBean);
            logger.info("Bounced email content:" + emailInfo);
        }

        // Without an address nothing can be blocked, so the bounce is only logged.
        if (bouncedEmailAddess == null) {
            return;
        }

        logger.info("Disabling sending email to rejected email <" + bouncedEmailAddess + ">");
        // The address is blocked before any sender lookup, so it stays blocked even if resolving
        // the sender fails.
        disableToAddress(bouncedEmailAddess);

        if (disableInactiveUserWithInvalidEmailAddress) {
            disableInactiveSender(bouncedEmailAddess, mailBean, userEmailResolvingStrategy);
        }
    }

    /**
     * Disables sender of a (bounced email) if it did not log in for more than disableInactiveUsersDays days.
     * @param bouncedEmailAddress
     * @param mailBean the email, which bounced
     * @param userEmailResolvingStrategy strategy used to resolve the sender
     */
    private void disableInactiveSender(String bouncedEmailAddress, ReceivedMailBean mailBean, IUserEmailResolvingStrategy userEmailResolvingStrategy) {
        // An unparsed message gives no data for resolving the sender, so nothing is deactivated.
        if (mailBean != null) {
            try {
                // Returns null when no user matches; a resolution failure throws and is caught
                // below.
                UserDto sender = resolveSender(bouncedEmailAddress, mailBean, userEmailResolvingStrategy);
                if (sender == null) {
                    logger.info("Can not determine sender of email.");
                    return;
                }
                final Date lastLogin = sender.getLastLogin();
                // Users who never logged in are kept, even if their address bounces.
                if (lastLogin == null) { // never logged in: leave it as it is
                    return;
                }
                // Divides by 86,400,000 ms per day with integer truncation. For example, 89 days
                // and 23 hours counts as 89 and is not above 89, so the user is kept.
                long daysSinceLastLogin = (new Date().getTime() - lastLogin.getTime()) / (1000 * 60 * 60 * 24);
                if (daysSinceLastLogin <= disableInactiveUsersDays) {
                    return;
                }
                logger.info("Deactivating user <" + sender + ">, " +
                        "because his email address seems invalid, and he did not log in since "
                        + daysSinceLastLogin +
                        " days");
                // Deactivates a freshly loaded copy rather than the instance returned by the
                // resolver; the result is null if the user no longer exists.
                sender = reloadSenderForUpdate(sender);
                if (sender != null) {
                    sender.setActivated(false);
                    saveUser(sender);
                } else {
                    logger.warn("Can not disable user <" + sender + ">, because can not load it.");
                }

            } catch (EmailProcessingFailedException ex) {
                logger.info("Can not determine sender of email.", ex);
            }
        }
    }

    private void saveUser(UserDto sender) {
        try {
            // Saves as an internal operation with the other arguments null. Failures are logged
            // and swallowed, so bounce handling never throws from here.
            userManager.update(null, sender, null,
                    null,
                    UserManager.INTERNAL_OPERATION);
        } catch (Exception ex) {
            logger.info("Failed to update user <" + sender + ">", ex);
        }
    }

    /**
     *
     * @param sender the user to reload
     * @return the reloaded, upadateable user  in a clean state
     */
    private UserDto  reloadSenderForUpdate(UserDto sender) {
        // Looks up by id with a null first argument, fetching the current stored state.
        sender = userManager.findById(null, sender.getId());
        if (sender == null) {
            return null;
        }
        // Cloning gives the caller a separate object to change before it is saved.
        sender = (UserDto)sender.clone();
        return sender;
    }

    private UserDto resolveSender(String email, ReceivedMailBean mailBean, IUserEmailResolvingStrategy userEmailResolvingStrategy) throws EmailProcessingFailedException {
        // Both flags are set before resolving; the identifiable object is resolved from the mail
        // first, then the sender from the bounced address, and getSender reads the result.
        ResolvedEmailContext emailContext = new ResolvedEmailContext();
        emailContext.setAllowNonReplies(true);
        emailContext.setIgnoreMissingTarget(true);
        emailContext.resolveIdentifiableDto(mailBean);
        emailContext.resolveSender(email, userEmailResolvingStrategy);
        return emailContext.getSender();
    }

    /**
     * @param emailAddressValidator the emailAddressValidator to set
     */
    public void setEmailAddressValidator(Validator emailAddressValidator) {
        // Passing null turns off the validator step in isToEmailAddressAllowed.
        this.emailAddressValidator = emailAddressValidator;
    }

    /**
     * @return the emailAddressValidator
     */
    public Validator getEmailAddressValidator() {
        return emailAddressValidator;
    }

    /**
     * @param disableInactiveUserWithInvalidEmailAddress set to true, if inactive users
     * should be disabled, when their email address turns out to be invalid.
     */
    public void setDisableInactiveUserWithInvalidEmailAddress(boolean disableInactiveUserWithInvalidEmailAddress) {
        // Read on every bounce, so changes affect subsequent bounces only.
        this.disableInactiveUserWithInvalidEmailAddress = disableInactiveUserWithInvalidEmailAddress;
    }

    /**
     * @return true if inactive user should be disabled, when email address is invalid
     */
    public boolean isDisableInactiveUserWithInvalidEmailAddress() {
        return disableInactiveUserWithInvalidEmailAddress;
    }

    /**
     * @param disableInactiveUsersDays the disableInactiveUsersDays to set
     */
    public void setDisableInactiveUsersDays(int disableInactiveUsersDays) {
        // Compared with a strict greater-than against whole elapsed days, so 0 deactivates anyone
        // whose last login was at least one full day ago.
        this.disableInactiveUsersDays = disableInactiveUsersDays;
    }

    /**
     * @return the disableInactiveUsersDays
     */
    public int getDisableInactiveUsersDays() {
        return disableInactiveUsersDays;
    }

}
