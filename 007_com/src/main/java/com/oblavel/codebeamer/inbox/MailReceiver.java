/*
 * Connects to a POP3 or IMAP mailbox described by a MailServerDef and hands out its messages one
 * at a time. connect must run first: it opens the store and the folder and sets the folder field
 * that every other method reads. Messages are read in order by a 1-based counter.
 * getNextMessageWithPrefetch loads them in batches and fetches envelope, content info and flags
 * for a whole batch in one call. getNextMessage skips messages that fail a filter (by default,
 * ones already seen or deleted), and pollNextMail retries after read errors. The message count is
 * cached on first use, so mail that arrives later is not seen by this instance.
 */
package com.oblavel.codebeamer.inbox;

import com.oblavel.codebeamer.mail.MailSessionCache;
import com.oblavel.codebeamer.persistence.dto.InboxDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.log4j.Logger;

public class MailReceiver implements IMailReceiver
{
    private static final Logger log = Logger.getLogger(MailReceiver.class);

    public static final String POP3 = "pop3";
    public static final String IMAP = "imap";

    /**
     * Set only by the public constructor and read by connect and toString.
     */
    private MailServerDef mailServerDef;
    /**
     * The open folder. connect sets it and close clears it; it is protected so subclasses can
     * supply their own.
     */
    protected Folder folder;

    /**
     * Chooses the mode in which connect opens the folder, so it must be set before connect to take
     * effect.
     */
    private boolean readOnly = false;
    // mail-counter for Folder.getMessage(msgnum) starts with 1 !!!
    private int mailCounter = 1;
    /**
     * Cached folder size, null until getMessageCount first runs.
     */
    private Integer messageCount = null;

    /**
     * The timeout lives in the shared MailSessionCache singleton, so setting it affects every
     * receiver, not just this one.
     */
    public int getTimeoutSeconds()
    {
        return MailSessionCache.getInstance().getTimeoutSeconds();
    }

    public void setTimeoutSeconds(int timeoutSeconds)
    {
        MailSessionCache.getInstance().setTimeoutSeconds(timeoutSeconds);
    }

    /**
     * Same fetch and prefetch setup as the public constructor, but with no server definition.
     */
    protected MailReceiver()
    {
        // Fetch profile...
        fetchProfile.add(FetchProfile.Item.CONTENT_INFO);
        fetchProfile.add(FetchProfile.Item.ENVELOPE);
        fetchProfile.add(FetchProfile.Item.FLAGS);

        // Defaults: prefetching is on, with batches of up to 50 messages.
        allowPrefetch = true;
        numMessagesPrefetched = 50;

        messagesPrefetched = new ArrayList<Message>();
    }

    /**
     * @param mailServerDef
     */
    public MailReceiver(MailServerDef mailServerDef)
    {
        // Fetch profile...
        fetchProfile.add(FetchProfile.Item.CONTENT_INFO);
        fetchProfile.add(FetchProfile.Item.ENVELOPE);
        fetchProfile.add(FetchProfile.Item.FLAGS);
        allowPrefetch = true;
        numMessagesPrefetched = 50;
        messagesPrefetched = new ArrayList<Message>();
        this.mailServerDef = mailServerDef;
    }

    /**
     * A NumberFormatException from parsing the server's host and port is rethrown as a
     * MessagingException, so callers only have to handle one exception type.
     */
    public void connect() throws MessagingException
    {
        // MailSessionCache handles the session
        InboxDto.HostAndPort hostAndPort;
        try
        {
            hostAndPort = InboxDto.parseMailServerPort(mailServerDef.mailServer);
        }
        catch (NumberFormatException ex)
        {
            throw new MessagingException(ex.getMessage(), ex);
        }

        Session session = createSession(hostAndPort);

        // Protocol:
        log.info("Connecting to " + mailServerDef);
        // Store:
        Store store = session.getStore(mailServerDef.protocol);
        // Connect
        store.connect(hostAndPort.host, hostAndPort.port == null ? -1 : hostAndPort.port.intValue(), mailServerDef.username, mailServerDef.password);
        // Folder
        try
        {
            // getFolderName falls back to INBOX when no folder is configured.
            folder = store.getFolder(mailServerDef.getFolderName());
            folder.open(isReadOnly() ? Folder.READ_ONLY : Folder.READ_WRITE);
        }
        catch (FolderNotFoundException ex)
        {
            throw new MessagingException("Folder " + mailServerDef.getFolderName() + " is not found", ex);
        }

        // Calling getMessageCount here caches the count as it is at connect time.
        log.info("Connected to server:" + mailServerDef.mailServer + " # of messages available: " + getMessageCount() + ", # of new messages:"
                + folder.getNewMessageCount() + ", # of unread messages:" + folder.getUnreadMessageCount());
    }

    /**
     * The system properties serve only as defaults for the new Properties object, so these
     * settings do not change them. With SSL and no explicit port, IMAP uses 993 and POP3 uses 995.
     * With port 1993 given, the IMAP and POP3 settings both get 1993.
     */
    private Session createSession(InboxDto.HostAndPort hostAndPort)
    {
        Integer overridePort = hostAndPort.port;

        Properties props = new Properties(System.getProperties());

        // disable IMAP partial fetch
        props.setProperty("mail.imap.partialfetch", "false");

        // The SSL settings for both protocols are applied whichever protocol is actually used.
        if (mailServerDef.useSSL)
        {
            // enable ssl and use the ssl default ports unless a port was given
            MailSessionCache.setPropertyIfMissing(props, "mail.imap.ssl.enable", "true");
            MailSessionCache.setPropertyIfMissing(props, "mail.pop3.ssl.enable", "true");

            final String IMAP_DEFAULT = "993";
            MailSessionCache.setPropertyIfMissing(props, "mail.imap.port", overridePort == null ? IMAP_DEFAULT : overridePort.toString());
            MailSessionCache.setPropertyIfMissing(props, "mail.imap.socketFactory.port", overridePort == null ? IMAP_DEFAULT : overridePort.toString());

            final String POP3_DEFAULT = "995";
            MailSessionCache.setPropertyIfMissing(props, "mail.pop3.port", overridePort == null ? POP3_DEFAULT : overridePort.toString());
            MailSessionCache.setPropertyIfMissing(props, "mail.pop3.socketFactory.port", overridePort == null ? POP3_DEFAULT : overridePort.toString());
        }

        if (log.isDebugEnabled())
            log.debug("Using SSL:" + mailServerDef.useSSL + ", javax.mail properties:" + props);

        // The Session is obtained from the shared cache rather than created here.
        Session session = MailSessionCache.getInstance().getSession(props);

        return session;
    }

    public interface IMessageFilter
    {
        /**
         * Returns true if the message should be returned.
         */
        boolean messageMatches(Message message) throws MessagingException;
    }

    /**
     * The non-short-circuit | always evaluates both flag checks. A message passes only when it is
     * neither SEEN nor DELETED.
     */
    private static IMessageFilter NOT_SEEN_NOR_DELETED_FILTER = new IMessageFilter()
    {
        @Override
        public boolean messageMatches(Message message) throws MessagingException
        {
            boolean isSeenOrDeleted = message.isSet(Flags.Flag.SEEN) | message.isSet(Flags.Flag.DELETED);
            return !isSeenOrDeleted;
        }
    };

    public Message getNextMessage() throws MessagingException
    {
        return getNextMessage(NOT_SEEN_NOR_DELETED_FILTER);
    }

    /**
     * The metadata items loaded for each prefetched batch in one round trip.
     */
    private FetchProfile fetchProfile = new FetchProfile();

    /**
     * When false, each message is returned as soon as it is read, with no batching and no fetch
     * call.
     */
    private boolean allowPrefetch;

    /**
     * Upper bound on the batch size. At 0 or less the read loop never runs and
     * getNextMessageWithPrefetch returns null at once.
     */
    private int numMessagesPrefetched;

    /**
     * Queue of read messages, drained from the front before any more are read.
     */
    private List<Message> messagesPrefetched;

    /**
     * Example with 120 messages and batch size 50: the first call reads messages 1-50, fetches
     * their metadata and returns 1. The next 49 calls take 2-50 from the list. Later calls read
     * 51-100 and then 101-120, after which the counter is 121 and null is returned.
     */
    private Message getNextMessageWithPrefetch() throws MessagingException
    {
        if (!messagesPrefetched.isEmpty())
        {
            return messagesPrefetched.remove(0);
        }
        // Need to prefetch?
        while ((mailCounter <= getMessageCount()) && (messagesPrefetched.size() < numMessagesPrefetched))
        {
            // The counter is advanced before the lookup, so a message whose lookup throws is not
            // read again.
            Message msg = folder.getMessage(mailCounter++);
            if (!allowPrefetch)
            {
                return msg;
            }
            messagesPrefetched.add(msg);
        }

        // Reached once the counter has passed the cached message count.
        if (messagesPrefetched.isEmpty())
        {
            // All were prefetched already
            return null;
        }

        // Use the fetch profile to load the message metadata in one go
        folder.fetch(messagesPrefetched.toArray(new Message[messagesPrefetched.size()]), fetchProfile);

        return messagesPrefetched.remove(0);
    }

    /**
     * read the next filtered mail-message from mail-folder.
     * 
     * @param filter
     *            IMessageFilter to filter mail-messages.
     * @return the next message fullfilling the filter condition
     * @throws MessagingException
     */
    public Message getNextMessage(IMessageFilter filter) throws MessagingException
    {
        // Ends only when the source runs dry. Messages rejected by the filter are consumed and
        // never revisited.
        while (true)
        {
            // Get next message...
            Message msg = getNextMessageWithPrefetch();
            if (msg == null)
            {
                break;
            }
            boolean matches = filter.messageMatches(msg);
            if (matches)
            {
                return msg;
            }
        }
        log.debug("No more messages");
        return null;
    }

    /**
     * Upper limit on consecutive read failures before pollNextMail gives up.
     */
    private static final int MAX_SKIPPED_EMAILS = 100;

    /*
     * @see com.oblavel.codebeamer.inbox.IMailReceiver#pollNextMail()
     */
    @Override
    public Message pollNextMail() throws EmailProcessingFailedException
    {
        // msg is only assigned by a successful read, which also ends the loop. After 100
        // consecutive failures it is still null, the same result as an empty mailbox.
        Message msg = null;
        int skippedEmails = 0;
        boolean exceptionInMessageRead;
        do
        {
            exceptionInMessageRead = false;
            try
            {
                msg = getNextMessage();
            }
            catch (Exception ex)
            {
                skippedEmails++;
                exceptionInMessageRead = true;
                log.warn("Exception when polling emails: ", ex);
            }
        }
        while (exceptionInMessageRead && skippedEmails < MAX_SKIPPED_EMAILS);

        return msg;
    }

    /**
     * Allows setting flags on messages.
     */
    @Override
    public void setFlags(Message message, Flags flags, boolean set)
    {
        // A null message is ignored quietly.
        if (message == null)
        {
            return;
        }

        // Every Throwable is caught and logged, so a failure to set a flag never stops mail
        // processing.
        try
        {
            if (log.isDebugEnabled())
            {
                log.debug("Setting message flags:" + flags + " to " + set + ", message flags before: " + message.getFlags() + ", message:" + message);
            }
            message.setFlags(flags, set);
            if (log.isDebugEnabled())
            {
                log.debug("Message flags after:" + message.getFlags());
            }
        }
        catch (Throwable ex)
        {
            log.warn("Exceptiong when trying to set the message flag #" + flags + " to " + set, ex);
        }
    }

    @Override
    public void close()
    {
        try
        {
            if (folder != null)
            {
                // Passing true expunges the messages flagged DELETED when the folder closes.
                folder.close(true);
                folder.getStore().close();
                // Cleared so that a second close, such as the one from finalize, does nothing.
                folder = null;
            }
        }
        catch (MessagingException e)
        {
            log.warn("MessagingException in method closeFolder: ", e);
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        close();

        super.finalize();
    }

    @Override
    public int getMessageCount() throws MessagingException
    {
        // Read once and then reused for every later call.
        if (messageCount == null)
        {
            messageCount = folder.getMessageCount();
        }
        return messageCount;
    }

    /**
     * This and the next two counters ask the open folder directly, with no caching, so they need
     * connect to have run.
     */
    public boolean hasNewMessages() throws MessagingException
    {
        return folder.hasNewMessages();
    }

    public int getUnreadMessageCount() throws MessagingException
    {
        return folder.getUnreadMessageCount();
    }

    public int getDeletedMessageCount() throws MessagingException
    {
        return folder.getDeletedMessageCount();
    }

    /**
     * @return the readOnly
     */
    public boolean isReadOnly()
    {
        return readOnly;
    }

    /**
     * @param readOnly
     *            the readOnly to set
     */
    public void setReadOnly(boolean readOnly)
    {
        // Only affects the next connect.
        this.readOnly = readOnly;
    }

    /**
     * @return the allowPrefetch
     */
    public boolean isAllowPrefetch()
    {
        return allowPrefetch;
    }

    /**
     * @param allowPrefetch
     *            the allowPrefetch to set
     */
    public void setAllowPrefetch(boolean allowPrefetch)
    {
        this.allowPrefetch = allowPrefetch;
    }

    /**
     * @return the numMessagesPrefetched
     */
    public int getNumMessagesPrefetched()
    {
        return numMessagesPrefetched;
    }

    /**
     * @param numMessagesPrefetched
     *            the numMessagesPrefetched to set
     */
    public void setNumMessagesPrefetched(int numMessagesPrefetched)
    {
        // Takes effect the next time a batch is read.
        this.numMessagesPrefetched = numMessagesPrefetched;
    }

    @Override
    public String toString()
    {
        // The MailServerDef text masks the password, so this is fit for logs.
        return "MailReceiver[" + mailServerDef + "]";
    }
}
