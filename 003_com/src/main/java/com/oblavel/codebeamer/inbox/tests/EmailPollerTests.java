/*
 * Tests that EmailPoller sends a failure reply to the sender when its mail receiver throws
 * EmailProcessingFailedException. A test subclass passes random connection settings into poll and
 * checks in createMailReceiver that each one arrives unchanged. It then hands over to an abstract
 * no-argument factory, which the test fills with a scripted receiver. The reply is captured
 * through MailTransporter's last-message slot and parsed back with MailParser to check its sender,
 * subject, recipient and body text.
 */
package com.oblavel.codebeamer.inbox.tests;

import com.oblavel.codebeamer.inbox.EmailPoller;
import com.oblavel.codebeamer.inbox.EmailProcessingFailedException;
import com.oblavel.codebeamer.inbox.IMailReceiver;
import com.oblavel.codebeamer.inbox.IUserEmailResolvingStrategy;
import com.oblavel.codebeamer.inbox.MailParser;
import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.inbox.allowedemails.AllEmailAllowed;
import com.oblavel.codebeamer.inbox.allowedemails.IAllowedEmailEvaluator;
import com.oblavel.codebeamer.inbox.emailresolver.IUserEmailResolver;
import com.oblavel.codebeamer.inbox.processors.IIncomingEmailProcessor;
import com.oblavel.codebeamer.mail.MailTransporter;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import junit.framework.Assert;

public class EmailPollerTests extends AbstractCodeBeamerTests {

    /**
     * The settings are static and random, so each run uses fresh values, and createMailReceiver
     * compares against these same statics; a mismatch shows poll swapped or altered an argument on
     * the way to the factory.
     */
    private static abstract class TestEmailPoller extends EmailPoller {
        static String _mailServer = "mailServer" + Math.random();
        static String _username = "username" + Math.random();
        static String _password = "password" + Math.random();
        static String _protocol = "protocol" + Math.random();
        /**
         * Each flag is true with a chance of about one half, so a single run checks only one
         * value, but repeated runs pass both.
         */
        static boolean _useSSL = Math.random() > 0.5;
        static boolean _delete_from_server = Math.random() > 0.5;

        public int poll() throws MessagingException {
            // Stub collaborators that poll requires: the processor returns true for every mail,
            // and the strategy allows every sender and returns no user resolver.
            IIncomingEmailProcessor incomingEmailProcessor =
                    new IIncomingEmailProcessor() {
                        public boolean processEmail(ReceivedMailBean mailBean, IUserEmailResolvingStrategy userEmailResolvingStrategy)
                                throws EmailProcessingFailedException {
                            return true;
                        }
                    };
            IUserEmailResolvingStrategy userEmailResolvingStrategy = new IUserEmailResolvingStrategy() {
                public IAllowedEmailEvaluator createAllowedEmailEvaluator() {
                    return new AllEmailAllowed();
                }

                public IUserEmailResolver createUserEmailResolver(IdentifiableDto emailcontext) {
                    return null;
                }
            };
            // Delegates to EmailPoller's eight-argument poll with the static settings and returns
            // its int result as is.
            return super.poll(_mailServer, _username, _password, _protocol, _useSSL,
                    _delete_from_server, incomingEmailProcessor, userEmailResolvingStrategy);
        }

        /**
         * Factory hook called by EmailPoller; it asserts every connection argument against the
         * statics before delegating to the no-argument factory below.
         */
        protected IMailReceiver createMailReceiver(String mailServer, String username, String password,
                                                   String protocol, boolean useSSL, boolean delete_from_server)
                throws MessagingException {
            Assert.assertEquals(_mailServer, mailServer);
            Assert.assertEquals(_username, username);
            Assert.assertEquals(_password, password);
            Assert.assertEquals(_protocol, protocol);
            Assert.assertEquals(_useSSL, useSSL);
            Assert.assertEquals(_delete_from_server, delete_from_server);
            return createMailReceiver();
        }

        /**
         * Lets each test script its own receiver while the argument checks stay in one place.
         */
        public abstract IMailReceiver createMailReceiver();
    }

    public void testSendingProcessingFailedReplyEmails() throws Exception {
        MailParser mailParser = new MailParser();
        // Clears the stored last message so that getLastMessage below can only return what this
        // poll sends.
        MailTransporter.clearLastMessage();
        final Message originalMessage = MailTestUtils.loadEmail("emailWithTwoAttachments.txt");
        // The random suffix ties the body check to this run's error text.
        final String errorText = "Email message processing failed " + Math.random();

        TestEmailPoller emailPoller = new TestEmailPoller() {
            public IMailReceiver createMailReceiver() {
                return new IMailReceiver() {
                    // Call counter for pollNextMail, so the receiver fails once and then reports
                    // nothing more.
                    int counter = 0;
                    public void close() {
                    }

                    public int getMessageCount() throws MessagingException {
                        return 1;
                    }

                    public Message pollNextMail() throws EmailProcessingFailedException {
                        // Post-increment: the first call sees 0 and throws with originalMessage
                        // and errorText; every later call sees at least 1 and returns null, so no
                        // mail follows the failure.
                        if (counter++ == 0) {
                            throw new EmailProcessingFailedException(EmailProcessingFailedException.Reason.OTHER,
                                    originalMessage, errorText);
                        }
                        return null;
                    }
                };
            }
        };
        // Passed false so the reply is built without including the original message; the body
        // check then reads only part 0 for the error text.
        emailPoller.setFailureReplyIncludesOriginalMessage(false);
        emailPoller.poll();

        MimeMessage replyEmail = MailTransporter.getLastMessage();
        assertNotNull("reply email must be sent", replyEmail);

        // The reply's From must equal the configured reply sender parsed as an InternetAddress,
        // and its subject is the reply prefix joined directly onto the original subject.
        assertEquals(replyEmail.getFrom()[0], new InternetAddress(emailPoller.getReplySender()));
        assertEquals(emailPoller.getReplySubjectPrefix() + originalMessage.getSubject(), replyEmail.getSubject());
        Address recipient = replyEmail.getRecipients(Message.RecipientType.TO)[0];
        // Addresses are compared as strings, so the reply must reuse the original sender's address
        // exactly as it renders.
        assertEquals("Must be sending back to the sender",  originalMessage.getFrom()[0].toString(), recipient.toString());
        // The sent reply is parsed with the same MailParser used for incoming mail; its first
        // part's body must contain errorText.
        ReceivedMailBean replyMailBean = mailParser.analyseMailMessage(replyEmail);
        String mailText = replyMailBean.getParts().get(0).getBody();
        assertContains("Reply mail text must contain the reason error message.", mailText, errorText);
    }


}
