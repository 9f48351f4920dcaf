package com.oblavel.codebeamer.inbox.emailresolver;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.inbox.EmailProcessingFailedException;
import com.oblavel.codebeamer.inbox.IUserEmailResolvingStrategy;
import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.mail.CodebeamerMimeMessage;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Holds the sender users and the referenced item resolved from one incoming mail.
 */
public class ResolvedEmailContext {

	private static final Logger logger = Logger.getLogger(ResolvedEmailContext.class);

	/** the item this email is referencing. */
	protected IdentifiableDto identifiableDto;

	/** first matching user of this email or null, if no match. */
	protected UserDto sender;

	/** matching users of this email or empty, if no match. */
	private List<UserDto> senders = Collections.emptyList();;

	private boolean allowNonReplies = false;

    private boolean ignoreMissingTarget = false;

	public ResolvedEmailContext resolveEmailContext(ReceivedMailBean mailBean,
			IUserEmailResolvingStrategy userEmailResolvingStrategy) throws EmailProcessingFailedException {
		// The sender is resolved first, so the strategy sees whatever identifiableDto is already
		// set, null on a fresh context. Swapping these calls changes which resolver is chosen.
		resolveSender(mailBean.getSenderEmail(), userEmailResolvingStrategy);
		resolveIdentifiableDto(mailBean);
		return this;
	}

	/** set if the context resolving should continue if the email is not a reply to a Codebeamer email,
	 * but leave IdentifiableDto null in the context */
	public void setAllowNonReplies(boolean allowNonReplies) {
		this.allowNonReplies = allowNonReplies;
	}

	public boolean isAllowNonReplies() {
		return allowNonReplies;
	}

    /** set if the context resolving should continue if the target of the original Codebeamer email
     * cannot be found */
    public void setIgnoreMissingTarget(boolean ignoreMissingTarget) {
        this.ignoreMissingTarget = ignoreMissingTarget;
    }

    public boolean isIgnoreMissingTarget() {
        return this.ignoreMissingTarget;
    }

	public void resolveIdentifiableDto(ReceivedMailBean mailBean) throws EmailProcessingFailedException {
		// For non-MIME messages, identifiableDto is left unchanged.
		if (mailBean.getOriginalMessage() instanceof MimeMessage) {
			try {
				identifiableDto = CodebeamerMimeMessage.getIdentifiableDto(new CodebeamerMimeMessage.ReceivedMailBeanOrMesssage(mailBean),
						this);
			} catch (MessagingException e) {
				throw new CodebeamerRuntimeException(e);
			} catch (EmailProcessingFailedException ex) {
				// Only these two reasons, each with its flag set, are swallowed. identifiableDto
				// then keeps its previous value.
				if (allowNonReplies
						&& ex.getReason() == EmailProcessingFailedException.Reason.NOT_REPLY_TO_CODEBEAMER_EMAIL) {
					// this is non-reply with only "this is not a reply" problem, ignore it
				} else if (ignoreMissingTarget
						&& ex.getReason() == EmailProcessingFailedException.Reason.TARGET_NOT_FOUND) {
				    // the only problem is that the reply target is missing, ignore it
                } else {
					throw ex; // this is not something we can ignore
				}
			}
		}
	}

	public void resolveSender(String senderEmail, IUserEmailResolvingStrategy userEmailResolvingStrategy) {
		// With a null resolver, sender and senders keep their previous values.
		IUserEmailResolver emailResolver = userEmailResolvingStrategy.createUserEmailResolver(identifiableDto);

		if (emailResolver != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Resolving user for email address <" + senderEmail + "> by using resolver: "
						+ emailResolver);
			}

			// Copied because removeIf and sort mutate the list. A resolver may return an immutable
			// list or its own cached list.
			senders = new ArrayList<UserDto>(emailResolver.resolveUserEmail(senderEmail));

			Iterables.removeIf(senders, Predicates.isNull());

			// Sorting by id makes the chosen sender deterministic: the lowest id wins. Ids must be
			// non-null.
			Collections.sort(senders, new Comparator<UserDto>() {

				@Override
				public int compare(UserDto u1, UserDto u2) {
					return u1.getId().compareTo(u2.getId());
				}

			});

			// Reset so that re-resolving without a match clears an earlier sender.
			sender = null;

			if (senders == null || senders.size() < 1) {
				// no matching user found
			} else {
				if (senders.size() > 1) {
					logger.warn("More than one user found for email <" + senderEmail
							+ ">, will use the 1st match, matching users: " + senders);
				}

				sender = senders.get(0);

				logger.debug("Found matching user for " + senderEmail + " is " + sender);
			}

			logger.info("Incoming email <" + senderEmail + "> is resolved to: " + sender);

			if (logger.isDebugEnabled()) {
				if (sender != null) {
					logger.debug("Map email address <" + senderEmail + "> to project member <" + sender.getName()
							+ "> id: " + sender.getId());
				} else {
					logger.debug("User not found!");
				}
			}
		}
	}

	public IdentifiableDto getIdentifiableDto() {
		return this.identifiableDto;
	}

	public UserDto getSender() {
		return this.sender;
	}

	public List<UserDto> getSenders() {
		if (senders == null) {
			return Collections.emptyList();
		}
		return senders;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

}
