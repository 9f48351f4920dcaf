/*
 * Base for incoming mail processors that keeps the resolved sender and the addressed object in one
 * context field. The two-argument processEmail resolves that context through an overridable hook.
 * It then calls the subclass's one-argument processEmail, which reads the context through
 * getSender and getIdentifiableDto. A caller that invokes the one-argument form directly must
 * first hand over a context with setEmailContext, as the delegating processors do. The check
 * methods turn a missing sender or a missing addressed object into an
 * EmailProcessingFailedException.
 */
package com.oblavel.codebeamer.inbox.processors;

import com.oblavel.codebeamer.inbox.EmailProcessingFailedException;
import com.oblavel.codebeamer.inbox.IUserEmailResolvingStrategy;
import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.inbox.emailresolver.ResolvedEmailContext;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.text.html.JTidyCleaner;

public abstract class DefaultEmailProcessor<T> implements IIncomingEmailProcessor<T> {

    private ResolvedEmailContext emailContext;

    /**
     * Resolves the sender user and the concerned IdentifiableDto and calls the processEmail method for further processing. If
     * you override this method, you have to resolve the email context and database objects by {@link #setEmailContext(ResolvedEmailContext)} in the subclass.
     */
    @Override
    public T processEmail(ReceivedMailBean mail, IUserEmailResolvingStrategy userResolver) throws EmailProcessingFailedException {
        // The context is stored before delegating, so the subclass sees it through the getters.
        emailContext = resolveEmailContext(mail, userResolver);
        return processEmail(mail);
    }

    /**
     * Hook overridden where mails that are not replies must be let through.
     */
    protected ResolvedEmailContext resolveEmailContext(ReceivedMailBean mail, IUserEmailResolvingStrategy userResolver) throws EmailProcessingFailedException {
        return new ResolvedEmailContext().resolveEmailContext(mail, userResolver);
    }

    protected void checkRequiredReply(ReceivedMailBean mail) throws EmailProcessingFailedException {
        // No context, or no addressed object, means the mail could not be tied to an existing
        // object.
        if (emailContext == null || emailContext.getIdentifiableDto() == null) {
            throw new EmailProcessingFailedException(EmailProcessingFailedException.Reason.NOT_REPLY_TO_CODEBEAMER_EMAIL, mail.getOriginalMessage(),
                    "Ignoring email as it is not a reply to a CodeBeamer email!");
        }
    }

    protected void checkRequiredSender(ReceivedMailBean mail) throws EmailProcessingFailedException {
        if (emailContext == null || emailContext.getSender() == null) {
            throw new EmailProcessingFailedException(EmailProcessingFailedException.Reason.USER_NOT_FOUND, mail.getOriginalMessage(),
                    "Ignoring email, because user is not found for email address " + mail.getSenderName() + " <" + mail.getSenderEmail() + ">");
        }
    }

    public abstract T processEmail(ReceivedMailBean mailFile) throws EmailProcessingFailedException;

    public boolean isReply() {
        // Same test as checkRequiredReply, but it returns false instead of throwing.
        return emailContext != null && emailContext.getIdentifiableDto() != null;
    }

    public ResolvedEmailContext getEmailContext() {
        return emailContext;
    }

    public void setEmailContext(ResolvedEmailContext emailContext) {
        this.emailContext = emailContext;
    }

    /**
     * Returns null when no context is set, as getSender does.
     */
    public final IdentifiableDto getIdentifiableDto() {
        return (emailContext == null) ? null : emailContext.getIdentifiableDto();
    }

    public final UserDto getSender() {
        return (emailContext == null) ? null : emailContext.getSender();
    }

    protected String cleanupHTML(String html) {
        //DEFAULT(-> emails) ENCODING =UTF-8
        String encoding = "UTF-8";
        // UTF-8 is passed as both the input and the output encoding.
        return JTidyCleaner.tidyHtmlToXhtml(html, encoding, encoding, true);
    }

}
