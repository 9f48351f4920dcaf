package com.oblavel.codebeamer.inbox;

import com.oblavel.codebeamer.persistence.dto.InboxDto;


import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class MailReceiver implements IMailReceiver {

	private static final Logger log = Logger.getLogger(MailReceiver.class);

	public static final String POP3 = "pop3";
	public static final String IMAP = "imap";

	private String mailServer;

	private String username;
	private String password;
	private String protocol;
	private boolean useSSL;

	protected Folder folder;
	private boolean readOnly = false;
	private int mailCounter = 1;
	private Integer messageCount = null;

	protected MailReceiver() {
		fetchProfile.add(FetchProfile.Item.CONTENT_INFO);
		fetchProfile.add(FetchProfile.Item.ENVELOPE);
		fetchProfile.add(FetchProfile.Item.FLAGS);
		allowPrefetch = true;
		numMessagesPrefetched = 50;
		messagesPrefetched = new ArrayList<Message>();
	}

	/**
	 *
	 * @param mailServer - the address or IP of the mail server, as known by DNS, in format: host:port.
	 *        Examples:
	 *        mail.example
	 *        mail.example:943
	 *
	 * @param username
	 * @param password
	 * @param protocol e.g. "pop3"
	 * @throws MessagingException
	 */
	public MailReceiver(String mailServer, String username, String password, String protocol, boolean useSSL) throws MessagingException {
		this(mailServer, username, password, protocol, useSSL, false);
	}

	/**
	 *
	 * @param mailServer
	 * @param username
	 * @param password
	 * @param protocol for example "pop3"
	 * @param useSSL
	 * @param readOnly
	 * @throws MessagingException
	 */
	public MailReceiver(String mailServer, String username, String password, String protocol, boolean useSSL, boolean readOnly) throws MessagingException {
		this();

		this.mailServer = StringUtils.trim(mailServer);// mail server can be given as address or IP
		this.username = StringUtils.trimToNull(username);
		this.password = password;
		this.protocol = StringUtils.trimToNull(protocol);
		this.useSSL = useSSL;
		this.readOnly  = readOnly;

		connect();
	}

	/**
	 * Parses host:port first so a bad port surfaces as a MessagingException before any session is
	 * built.
	 */
	private void connect() throws NoSuchProviderException, MessagingException {
		Session session = null;

		InboxDto.HostAndPort hostAndPort;
		try {
			hostAndPort = InboxDto.parseMailServerPort(mailServer);
		} catch (NumberFormatException ex) {
			throw new MessagingException(ex.getMessage(), ex);
		}

		// System properties are only defaults here, so the settings below override them without
		// touching the JVM-wide values.
		Properties props = new Properties(System.getProperties());
		if (useSSL) {
			// SSL
			Class socketFactoryClass = SSLSocketFactory.class;
			String SSL_FACTORY = socketFactoryClass.getName();

			props.setProperty("mail.imap.socketFactory.class", SSL_FACTORY);
			props.setProperty("mail.pop3.socketFactory.class", SSL_FACTORY);
			props.setProperty("mail.imap.ssl.checkserveridentity", "true");
			props.setProperty("mail.pop3.ssl.checkserveridentity", "true");
			// With fallback off, a failed SSL handshake fails the connection instead of retrying
			// over a plain socket.
			props.setProperty("mail.imap.socketFactory.fallback", "false");
			props.setProperty("mail.pop3.socketFactory.fallback", "false");

			setupConnectionPortProperties(protocol, props, hostAndPort.port);
			// SSL needs its own session because the default instance would ignore the socket
			// factory and port properties just set.
			session = Session.getInstance(props);
		} else {
			// The shared default session is created once with the first properties given, so later
			// receivers without SSL reuse it unchanged.
			session = Session.getDefaultInstance(props, null);
		}

		// Logs only as many asterisks as the password has characters; a null password logs an
		// empty string.
		String pwd = StringUtils.repeat("*", password == null ? 0 : password.length());
		log.info("Connecting to server <" + mailServer + "> account: <" + username + "> password <" + pwd + "> protocol: <" + protocol + ">");

		// connect
		Store store = session.getStore(protocol);
		// A port of -1 tells the store to use the protocol's default port, or the one set in the
		// session properties.
		store.connect(hostAndPort.host, hostAndPort.port == null ? -1 : hostAndPort.port.intValue(), username, password);

		folder = store.getFolder("INBOX");

		// The read-only mode must be fixed before opening, because the SEEN and DELETED flags can
		// only be set in READ_WRITE mode.
		folder.open(isReadOnly() ? Folder.READ_ONLY : Folder.READ_WRITE);
		// This first getMessageCount call caches the count for the life of this receiver.
		log.info("Connected to server:"+mailServer+" using account: "+username+" ssl: "+useSSL+" # of messages available: "+getMessageCount()+", # of new messages:"+folder.getNewMessageCount());
	}

	/**
	 * Sets both the port and the socket factory port for both protocols; an explicit port wins
	 * over everything, else existing properties, else 993 for IMAP and 995 for POP3.
	 */
	private void setupConnectionPortProperties(String protocol, Properties props, Integer overridePort) {
		String imapPort = "993";
		String imapFact = "993";

		String pop3Port = "995";
		String pop3Fact = "995";

		// Only use the custom overridePort if the caller specifies it
		if (overridePort == null) {
			// Existing properties are consulted only for the chosen protocol; the other protocol
			// always gets its default port.
			if (IMAP.equalsIgnoreCase(protocol)) {
				if (props.getProperty("mail.imap.port") != null)
					imapPort = props.getProperty("mail.imap.port");
				if (props.getProperty("mail.imap.socketFactory.port") != null) {
					imapFact = props.getProperty("mail.imap.socketFactory.port");
				}
			}
			if (POP3.equalsIgnoreCase(protocol)) {
				if (props.getProperty("mail.pop3.port") != null)
					pop3Port = props.getProperty("mail.pop3.port");
				if (props.getProperty("mail.pop3.socketFactory.port") != null) {
					pop3Fact = props.getProperty("mail.pop3.socketFactory.port");
				}
			}
		}
		else{
			imapPort = overridePort.toString();
			imapFact = overridePort.toString();
			pop3Port = overridePort.toString();
			pop3Fact = overridePort.toString();
		}
		if(log.isDebugEnabled()){
			log.debug("SSL PORT SET TO: mail.imap.port "+imapPort);
			log.debug("SSL PORT SET TO: mail.imap.socketFactory.port "+imapFact);
			log.debug("SSL PORT SET TO: mail.pop3.port "+pop3Port);
			log.debug("SSL PORT SET TO: mail.pop3.socketFactory.port "+pop3Fact);
		}

		props.setProperty("mail.imap.port", imapPort);
		props.setProperty("mail.imap.socketFactory.port", imapFact);
		props.setProperty("mail.pop3.port", pop3Port);
		props.setProperty("mail.pop3.socketFactory.port", pop3Fact);
	}

	private static IMessageFilter NOT_SEEN_FILTER = new IMessageFilter() {
		@Override
		public boolean messageMatches(Message message) throws MessagingException {
			boolean isSeen = message.isSet(Flags.Flag.SEEN);
			return !isSeen;
		}
	};

	/**
	 * Fetch the next unseen mail from Inbox.
	 *
	 * @return email message or null if there are no more emails.
	 * @throws MessagingException
	 */
	public Message getNextMessage() throws MessagingException {
		return getNextMessage(NOT_SEEN_FILTER);
	}

	/*
	 * Messages are fetched from the server in bulk using the fetch profile below,
	 * which turns a number of sequential network transactions into a single one.
	 */

	private FetchProfile fetchProfile = new FetchProfile();
	private boolean allowPrefetch;
	private int numMessagesPrefetched;
	private List<Message> messagesPrefetched;
	private static final int MAX_SKIPPED_EMAILS = 100; // maximum # of emails that can result in exceptions, which will be skipped

	/**
	 * Returns messages in folder order from mailCounter onward, filling a cache of up to
	 * numMessagesPrefetched and fetching their headers in one round trip.
	 */
	private Message getNextMessageWithPrefetch() throws MessagingException {

		if (!messagesPrefetched.isEmpty()) {
			// messages are available in cache, hurray -> no server call needed
			return messagesPrefetched.remove(0);
		}

		// The cache is empty
		// -> fill it up. Caching though makes sense only if numMessagesPrefetched > 0
		while (mailCounter <= getMessageCount() && messagesPrefetched.size() < numMessagesPrefetched) {
			Message msg = folder.getMessage(mailCounter++);
			// Without prefetch the counter still advances, so each message is returned once and
			// the cache stays empty.
			if (!allowPrefetch) {
				return msg; // prefetching is disabled -> return the message directly
			}
			messagesPrefetched.add(msg);
		}

		if (messagesPrefetched.isEmpty()) {
			return null; // no more messages
		}

		// prefetch all message at once. This is the performance win vs. fetching single mails!!!
		Message[] prefetchedArray = messagesPrefetched.toArray(new Message[messagesPrefetched.size()]);
		folder.fetch(prefetchedArray, fetchProfile);

		return messagesPrefetched.remove(0);
	}

	/**
	 * Get the next mail on the mail server which matches the filter
	 * @param messageFilter
	 * @return the matching message or null if there are no more messages
	 * @throws MessagingException
	 */
	public Message getNextMessage(IMessageFilter messageFilter) throws MessagingException {
		// Scans forward until a message matches; non-matching messages are consumed and will not
		// be offered again by this receiver.
		while (true) {
			Message msg = getNextMessageWithPrefetch();

			if (msg == null) {
				break; // no more messages
			}

			boolean matches = messageFilter.messageMatches(msg);
			if (matches) {
				// Marking as SEEN happens on return, so a message is seen even if the caller later
				// fails to process it.
				markMessage(msg, Flags.Flag.SEEN); // mark the message as Seen
				return msg;
			}

			// Message does not match the filter -> examine next message
		}

		log.debug("No more messages");
		return null;
	}

	/**
	 * Poll the next unseen mail, skipping at most MAX_SKIPPED_EMAILS messages which fail to be read.
	 * @return the next message or null
	 * @throws EmailProcessingFailedException
	 */
	public Message pollNextMail() throws EmailProcessingFailedException {
		Message msg = null;
		int skippedEmails = 0;

		// Skip the emails which produce exception
		boolean exceptionInMessageRead;
		// A failing read is retried up to MAX_SKIPPED_EMAILS times; each failure consumes at least
		// the message that failed, so the loop moves on.
		do {
			exceptionInMessageRead = false;

			try {
				msg = getNextMessage();
			} catch (Exception ex) {
				skippedEmails++;
				exceptionInMessageRead = true;
				log.error("Exception when polling emails: ", ex);
			}
		} while (exceptionInMessageRead && skippedEmails < MAX_SKIPPED_EMAILS);

		// After 100 consecutive failures msg is null, so the caller sees the same result as an
		// empty inbox.
		if (msg != null) {
			markMessage(msg, Flags.Flag.SEEN); // mark it as Seen so that next time we will not get it again
		}

		return msg;
	}

	/**
	 * Returns true if the flag is set or already was, false on null or any error; errors never
	 * propagate.
	 */
	private boolean markMessage(Message msg, Flags.Flag flag) {
		if (msg == null) {
			return false;
		}

		try {
			boolean alreadySet = msg.isSet(flag);
			if (alreadySet) {
				log.debug("Flag #" + flag + " is already set on email-message.");
				return true;
			}

			msg.setFlag(flag, true);
			return true;
		} catch (Throwable ex) {
			// setting the flag may fail, e.g. when the message is no longer on the server,
			// the connection timed out, or the mail server does not support the flag.
			log.warn("Exceptiong when trying to set the message flag #" + flag, ex);
		}

		return false;
	}

	/**
	 * Remove the email from the mail server.
	 *
	 * Note that this will actually only set the deleted flag on the message but not delete the mail from the folder. For this make sure the folder is closed
	 * with expunge. @see close()
	 *
	 * @param message
	 */
	public void deleteMail(Message message) {
		if (message == null) {
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Deleting email from server:" + message);
		}

		// The DELETED flag only takes effect when close() expunges the folder.
		boolean works = markMessage(message, Flags.Flag.DELETED);
		if (works) {
			return; // SUCCESS
		}

		// FALL-BACK -> if we can not delete the message, at least set the flag as to not get it again.
		log.warn("Could not set DELETED flag on message, setting as SEEN");
		markMessage(message, Flags.Flag.SEEN);
	}

	/**
	 * Close and expunge Email folder
	 *
	 * There are two different ways to delete messages. One way is to just set the DELETED
	 * flag and then expunge the folder or close it (see below). The other way is
	 * to copy the messages you want to save to another folder. Be sure to append
	 * them so that they are in the same order as they were in the original folder.
	 * Then set the DELETED flag on all messages in the folder (use
	 * Message.setFlags(new Flags(Flags.Flag.DELETED), true) for this). Then close the folder.
	 * The first method may be more efficient if you're only deleting some messages,
	 * or if you're deleting all but a few messages. The second may be more
	 * efficient if you're deleting most messages.
	 */
	public void close() {
		try {
			if (folder != null) {
				// Expunge removes every message flagged DELETED; in READ_ONLY mode no such flags
				// can have been set.
				folder.close(/* expunge= */true); // this actually deletes the emails, which were previosly marked for deletion.
				folder.getStore().close();
				// Clearing the field makes a second close, including the one from finalize, a
				// no-op.
				folder = null;
			}
		} catch (MessagingException e) {
			log.error("MessagingException in method closeFolder: ", e);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		close(); // make sure the folder and store connection resources are always closed
		super.finalize();
	}

	public int getMessageCount() throws MessagingException {
		if (messageCount == null) {
			messageCount = folder.getMessageCount(); // the message count is queried only once and cached
		}

		return messageCount;
	}

	public boolean hasNewMessages() throws MessagingException {
		return folder.hasNewMessages();
	}

	public int getUnreadMessageCount() throws MessagingException {
		return folder.getUnreadMessageCount();
	}

	public int getDeletedMessageCount() throws MessagingException {
		return folder.getDeletedMessageCount();
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isAllowPrefetch() {
		return allowPrefetch;
	}

	public void setAllowPrefetch(boolean allowPrefetch) {
		this.allowPrefetch = allowPrefetch;
	}

	public int getNumMessagesPrefetched() {
		return numMessagesPrefetched;
	}

	public void setNumMessagesPrefetched(int numMessagesPrefetched) {
		this.numMessagesPrefetched = numMessagesPrefetched;
	}

	@Override
	public String toString() {
		return "MailReceiver[" + mailServer + "]";
	}

	public interface IMessageFilter {
		boolean messageMatches(Message message) throws MessagingException;
	}
}
