/*
 * Checks that MailReceiver keeps going past messages whose fetch fails. A stub folder reports ten
 * messages and throws MessagingException for every even message number, so only dummies 1, 3, 5, 7
 * and 9 can be returned. TestMailReceiver injects that folder straight into the receiver's folder
 * field, with no store or connection involved. Two tests drive getNextMessage and pollNextMail in
 * loops that swallow MessagingException, then check the loop cycle count and that the five good
 * messages came back in order.
 */
package com.oblavel.codebeamer.inbox.tests;

import com.oblavel.codebeamer.inbox.MailReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;

import junit.framework.TestCase;

public class MailReceiverRobustnessTests extends TestCase {

    /**
     * Exposes the receiver's folder field so a test can plant a stub folder before calling any
     * fetch method.
     */
    class TestMailReceiver extends MailReceiver {
        void setFolder(Folder folder) {
            this.folder = folder;
        }
    }

    /**
     * Folder stub built with a null Store; every member except getMessage and getMessageCount is a
     * no-op or returns null, false or zero, so only those two abstract methods shape the behaviour
     * under test.
     */
    abstract class DummyFolder extends Folder {
        public DummyFolder() {
            super(null);
        }

        public void appendMessages(Message[] msgs) throws MessagingException {
        }

        public void close(boolean expunge) throws MessagingException {
        }

        public boolean create(int type) throws MessagingException {
            return false;
        }

        public boolean delete(boolean recurse) throws MessagingException {
            return false;
        }

        public boolean exists() throws MessagingException {
            return false;
        }

        public Message[] expunge() throws MessagingException {
            return null;
        }

        public Folder getFolder(String name) throws MessagingException {
            return null;
        }

        public String getFullName() {
            return null;
        }

        public abstract Message getMessage(int msgnum) throws MessagingException;

        public abstract int getMessageCount() throws MessagingException;

        public String getName() {
            return null;
        }

        public Folder getParent() throws MessagingException {
            return null;
        }

        public Flags getPermanentFlags() {
            return null;
        }

        public char getSeparator() throws MessagingException {
            return 0;
        }

        public int getType() throws MessagingException {
            return 0;
        }

        public boolean hasNewMessages() throws MessagingException {
            return false;
        }

        public boolean isOpen() {
            return false;
        }

        public Folder[] list(String pattern) throws MessagingException {
            return null;
        }

        public void open(int _mode) throws MessagingException {

        }

        public boolean renameTo(Folder f) throws MessagingException {
            return false;
        }
    }

    /**
     * Message stub that sets Message's protected folder and msgnum directly, so getMessageNumber
     * returns the number the folder was asked for; apart from flags, sender and subject, its
     * accessors return null or zero.
     */
    class DummyMessage extends Message {

        public DummyMessage(Folder folder, int msgnum) {
            super.folder = folder;
            super.msgnum = msgnum;
        }

        public void addFrom(Address[] addresses) throws MessagingException {
        }

        public void addRecipients(RecipientType type, Address[] addresses) throws MessagingException {
        }

        public Flags getFlags() throws MessagingException {
            return new Flags();
        }

        public Address[] getFrom() throws MessagingException {
            // The only real value here: one fixed sender address for any code that reads the From
            // field.
            return new Address[]{new InternetAddress("dummy@sender.example")};
        }

        public Date getReceivedDate() throws MessagingException {
            return null;
        }

        public Address[] getRecipients(RecipientType type) throws MessagingException {
            return null;
        }

        public Date getSentDate() throws MessagingException {
            return null;
        }

        public String getSubject() throws MessagingException {
            // The subject embeds the message number, for example "DummyMessage #3-subject", so
            // messages can be told apart.
            return "DummyMessage #" + msgnum + "-subject";
        }

        public Message reply(boolean replyToAll) throws MessagingException {
            return null;
        }

        public void saveChanges() throws MessagingException {
        }

        public void setFlags(Flags flag, boolean set) throws MessagingException {
        }

        public void setFrom() throws MessagingException {
        }

        public void setFrom(Address address) throws MessagingException {
        }

        public void setRecipients(RecipientType type, Address[] addresses) throws MessagingException {
        }

        public void setSentDate(Date date) throws MessagingException {
        }

        public void setSubject(String subject) throws MessagingException {
        }

        public void addHeader(String header_name, String header_value) throws MessagingException {
        }

        public Enumeration getAllHeaders() throws MessagingException {
            return null;
        }

        public Object getContent() throws IOException, MessagingException {
            return null;
        }

        public String getContentType() throws MessagingException {
            return null;
        }

        public DataHandler getDataHandler() throws MessagingException {
            return null;
        }

        public String getDescription() throws MessagingException {
            return null;
        }

        public String getDisposition() throws MessagingException {
            return null;
        }

        public String getFileName() throws MessagingException {
            return null;
        }

        public String[] getHeader(String header_name) throws MessagingException {
            return null;
        }

        public InputStream getInputStream() throws IOException, MessagingException {
            return null;
        }

        public int getLineCount() throws MessagingException {
            return 0;
        }

        public Enumeration getMatchingHeaders(String[] header_names) throws MessagingException {
            return null;
        }

        public Enumeration getNonMatchingHeaders(String[] header_names) throws MessagingException {
            return null;
        }

        public int getSize() throws MessagingException {
            return 0;
        }

        public boolean isMimeType(String mimeType) throws MessagingException {
            return false;
        }

        public void removeHeader(String header_name) throws MessagingException {
        }

        public void setContent(Multipart mp) throws MessagingException {
        }

        public void setContent(Object obj, String type) throws MessagingException {
        }

        public void setDataHandler(DataHandler dh) throws MessagingException {
        }

        public void setDescription(String description) throws MessagingException {
        }

        public void setDisposition(String disposition) throws MessagingException {
        }

        public void setFileName(String filename) throws MessagingException {
        }

        public void setHeader(String header_name, String header_value) throws MessagingException {
        }

        public void setText(String text) throws MessagingException {
        }

        public void writeTo(OutputStream os) throws IOException, MessagingException {
        }
    }

    /**
     * Reports 10 messages; since javax.mail numbers messages from 1, fetching 1 to 10 gives five
     * successes (1, 3, 5, 7, 9) and five failures (2, 4, 6, 8, 10).
     */
    Folder failingFolder = new DummyFolder() {
        public int getMessageCount() throws MessagingException {
            return 10;
        }

        public Message getMessage(int msgnum) throws MessagingException {
            // An even number throws, so every second fetch fails.
            if (msgnum % 2 == 0) {
                throw new MessagingException("Sorry...");
            }
            return new DummyMessage(this, msgnum);
        }
    };


    public void testRobustnessGetNextMessage() {
        TestMailReceiver mailReceiver = new TestMailReceiver();
        mailReceiver.setFolder(failingFolder);
        List messages = new LinkedList();
        Message msg = null;
        int cycles = 0;
        // A caught exception leaves msg at its previous non-null value, so the loop goes on; it
        // ends only when a call returns null, or when the cap of 100 stops a receiver that never
        // does.
        do {
            try {
                msg = mailReceiver.getNextMessage();
                if (msg != null) {
                    messages.add(msg);
                }
            } catch (MessagingException ex) {
            }
        } while (msg != null && cycles++ < 100);
        // Trace: calls 1 to 10 either return a good message or throw with msg still set, and each
        // of these raises cycles, reaching 10. Call 11 returns null, and the short-circuit skips
        // the increment, so exactly 10 shows one call per folder message.
        assertEquals(10, cycles);
        assertMessagesReceived(messages);
    }

    /**
     * Requires exactly five messages in the order 1, 3, 5, 7, 9, matched by getMessageNumber,
     * which DummyMessage takes from the folder's requested number.
     */
    private void assertMessagesReceived(List messages) {
        assertEquals(5, messages.size());
        int[] expectedGoodMessages = new int[]{1, 3, 5, 7, 9};
        int i = 0;
        for (Iterator iMessages = messages.iterator(); iMessages.hasNext();) {
            Message message = (Message) iMessages.next();
            int expectMsgNo = expectedGoodMessages[i++];
            assertEquals(expectMsgNo, message.getMessageNumber());
        }
    }

    /**
     * Same loop over pollNextMail. A caught MessagingException would leave msg set and add a
     * cycle, so five cycles means five calls returned the good messages with none ending in that
     * exception, and the sixth call returned null.
     */
    public void testRobustnessPollMessage() throws Exception {
        TestMailReceiver mailReceiver = new TestMailReceiver();
        mailReceiver.setFolder(failingFolder);
        List messages = new LinkedList();
        Message msg = null;
        int cycles = 0;
        do {
            try {
                msg = mailReceiver.pollNextMail();
                if (msg != null) {
                    messages.add(msg);
                }
            } catch (Exception ex) {
                // MessagingException is swallowed as in the first test; any other exception is
                // rethrown and fails the test.
                if (ex instanceof MessagingException) {
                }
                else {
                    throw ex;
                }
            }
        } while (msg != null && cycles++ < 100);
        assertEquals(5, cycles);
        assertMessagesReceived(messages);
    }
}
