/*
 * Tests how MailMessage turns users, subjects, text, HTML and attachments into MIME messages, by
 * sending through MailTransporter and reading back the MimeMessage it records as the last one
 * sent. The tests share static state through Config's mail server settings and MailTransporter's
 * last-message store. onSetUp resets the from address and host before each test, so a test that
 * changes them, such as testRestrictedFrom or testWithInvalidMailServer, does not affect the
 * others. Each test builds users with TestObjectFactory, fills a MailMessage, calls send(), and
 * then checks recipients, sender, reply-to and subject on the recorded message.
 */
package com.oblavel.codebeamer.manager.support;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.mail.MailMessage;
import com.oblavel.codebeamer.mail.MailTransporter;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Each public method whose name starts with "test" is one case; onSetUp runs before each of them.
 */
public class MailTransporterTests extends AbstractCodeBeamerTests {

    /**
     * Shared by every test as the only To address, so each check of getAllRecipients() expects
     * exactly one entry.
     */
    private static final String toEmailAddress = "recipient@mail.example";

    @Override
    public void onSetUp() throws Exception {
        // The base setup runs first so the Config state exists before the mail settings below
        // change it.
        super.onSetUp();
        // A null from address means no configured sender replaces the user's address;
        // testRestrictedFrom sets a value and relies on this reset for the other tests.
        Config.getMailServerConfig().setFromAddress(null);

        // set mail transport to DUMMY mode, instead of remote Mail-server
        String smtpServer = "#";
        // Reset on every run because testWithInvalidMailServer points the host at an unreachable
        // name.
        Config.getMailServerConfig().setHost(smtpServer);
    }

    /**
     * test sending mail without from value
     */
    public void testWithoutFrom() throws Exception {
        // No setFrom call here, and onSetUp cleared the configured from address, so the message
        // has no sender source at all.
        MailMessage mailMessage = new MailMessage();
        mailMessage.setText(getMessageText(), false);

        UserDto userTo = TestObjectFactory.createUser();
        userTo.setFirstName("to-first");
        userTo.setLastName("to-last");
        userTo.setEmail(toEmailAddress);
        mailMessage.setSubject("Subject: with reply-to; " + TestObjectFactory.getRandomString());
        mailMessage.addTo(userTo);

        mailMessage.send();

        final MimeMessage message = MailTransporter.getLastMessage();
        assertEquals(1, message.getAllRecipients().length);
        // With neither a user nor a configured sender, the recorded message carries no From
        // header.
        assertNull(message.getFrom());
        final InternetAddress internetAddress = (InternetAddress)message.getAllRecipients()[0];
        // The recipient's display name comes from getRealName() of the UserDto, not from its
        // e-mail address.
        assertEquals(userTo.getRealName(), internetAddress.getPersonal());
    }

    /**
     * test replyTo address in the mail
     */
    public void testReplyTo() throws Exception {
        // Covers reply-to in two passes: first with named users, then with the first and last
        // names cleared.
        MailMessage mailMessage = new MailMessage();
        mailMessage.setText(getMessageText(), false);

        UserDto userFrom = TestObjectFactory.createUser();
        userFrom.setFirstName("from-first");
        userFrom.setLastName("from-last");
        userFrom.setEmail("from-email@mail.example");
        UserDto userTo = TestObjectFactory.createUser();
        userTo.setFirstName("to-first");
        userTo.setLastName("to-last");
        userTo.setEmail(toEmailAddress);
        mailMessage.setSubject("Subject: with reply-to; " + TestObjectFactory.getRandomString());
        mailMessage.setFrom(userFrom);
        mailMessage.addTo(userTo);
        UserDto replyTo = TestObjectFactory.createUser();
        replyTo.setEmail("reply-" + TestObjectFactory.getRandomString() + "@mail.example");
        replyTo.setFirstName("reply-first" + TestObjectFactory.getRandomString());
        replyTo.setLastName("reply-last" + TestObjectFactory.getRandomString());
        mailMessage.setReplyTo(replyTo);

        mailMessage.send();

        // getLastMessage reads from the same static store the other tests use, so it returns the
        // message from the send() just above.
        MimeMessage message = MailTransporter.getLastMessage();
        assertEquals(1, message.getAllRecipients().length);
        InternetAddress internetAddress = (InternetAddress)message.getAllRecipients()[0];
        assertEquals(userTo.getRealName(), internetAddress.getPersonal());
        InternetAddress internetAddressFrom = (InternetAddress)message.getFrom()[0];
        assertEquals(userFrom.getRealName(), internetAddressFrom.getPersonal());
        // check replyTo address
        InternetAddress internetAddressReplyTo = (InternetAddress)message.getReplyTo()[0];
        // InternetAddress.toString() gives "Personal <address>" when a personal name is set, so
        // this checks both the name and the address at once.
        assertEquals("Wrong reply-to address", replyTo.getRealName() + " <" + replyTo.getEmail() + ">", internetAddressReplyTo.toString());
        assertEquals("Wrong reply-to name", replyTo.getRealName(), internetAddressReplyTo.getPersonal());
        assertFalse(replyTo.getRealName().equals(userFrom.getRealName()));
        // sending without first,lastname:
        userFrom.setFirstName(null);
        // With both names null, the message is expected to carry only the bare e-mail address,
        // with no personal part.
        userFrom.setLastName(null);
        mailMessage.setFrom(userFrom);
        replyTo.setFirstName(null);
        replyTo.setLastName(null);
        // The same MailMessage instance is reused, so these setters replace the earlier sender and
        // reply-to rather than adding to them.
        mailMessage.setReplyTo(replyTo);
        mailMessage.setText("just a simple text: " + TestObjectFactory.getRandomString(), false);
        mailMessage.setSubject("Subject: without reply-to; " + TestObjectFactory.getRandomString());
        mailMessage.send();
        message = MailTransporter.getLastMessage();
        internetAddressReplyTo = (InternetAddress)message.getReplyTo()[0];
        assertEquals("Wrong reply-to address", replyTo.getEmail(), internetAddressReplyTo.toString());
        assertNull(internetAddressReplyTo.getPersonal());
    }

    /**
     * test using restricted from mail address
     */
    public void testRestrictedFrom() throws Exception {
        final String restrictedFromAddress = "restricted@mail.example";
        // Sets a fixed server sender address; this test expects it to replace the user's address
        // while the user's name is kept.
        Config.getMailServerConfig().setFromAddress(restrictedFromAddress);
        MailMessage mailMessage = new MailMessage();
        mailMessage.setText(getMessageText(), false);

        UserDto userFrom = TestObjectFactory.createUser();
        userFrom.setFirstName("from-first");
        userFrom.setLastName("from-last");
        userFrom.setEmail("from-email@mail.example");
        UserDto userTo = TestObjectFactory.createUser();
        userTo.setFirstName("to-first");
        userTo.setLastName("to-last");
        userTo.setEmail(toEmailAddress);
        mailMessage.setSubject("Subject: with reply-to; " + TestObjectFactory.getRandomString());
        mailMessage.setFrom(userFrom);
        mailMessage.addTo(userTo);

        mailMessage.send();

        MimeMessage message = MailTransporter.getLastMessage();
        assertEquals(1, message.getAllRecipients().length);
        final InternetAddress internetAddress = (InternetAddress)message.getAllRecipients()[0];
        assertEquals(userTo.getRealName(), internetAddress.getPersonal());
        InternetAddress internetAddressFrom = (InternetAddress)message.getFrom()[0];
        assertEquals("Wrong from personal", userFrom.getRealName(), internetAddressFrom.getPersonal());
        assertEquals("Wrong from address", userFrom.getRealName() + " <" + restrictedFromAddress + ">", internetAddressFrom.toString());
        // check replyTo address
        InternetAddress internetAddressReplyTo = (InternetAddress)message.getReplyTo()[0];
        // The user's own address moves to reply-to, so answers still reach the sender even though
        // From shows the configured address.
        assertEquals("Wrong reply-to address", userFrom.getRealName() + " <" + userFrom.getEmail() + ">", internetAddressReplyTo.toString());
    }

    /**
     * test sending mail using German character set
     */
    public void testGermanAddresses() throws Exception {
        // Non-ASCII names and subject check that encoding in the address personal parts and the
        // subject header is reversed on reading.
        final String germanString = TestObjectFactory.createGermanCharacters();
        MailMessage mailMessage = new MailMessage();
        mailMessage.setText(getMessageText(), false);

        UserDto userFrom = TestObjectFactory.createUser();
        userFrom.setFirstName(germanString + "-FFN");
        userFrom.setLastName(germanString + "-FLN");
        userFrom.setEmail("test@mail.example");
        UserDto userTo = TestObjectFactory.createUser();
        userTo.setFirstName(germanString + "-TFN");
        userTo.setLastName(germanString + "-TLN");
        userTo.setEmail(toEmailAddress);
        final String subject = "Subject: " + germanString;
        mailMessage.setSubject(subject);
        mailMessage.setFrom(userFrom);
        mailMessage.addTo(userTo);

        mailMessage.send();

        MimeMessage message = MailTransporter.getLastMessage();
        assertEquals(1, message.getAllRecipients().length);
        final InternetAddress internetAddress = (InternetAddress)message.getAllRecipients()[0];
        assertEquals(userTo.getRealName(), internetAddress.getPersonal());
        // getSubject() on MimeMessage decodes the encoded header, so an exact match proves the
        // German characters survived.
        assertEquals(subject, message.getSubject());
    }

    /**
     * test sending mail using Chinese character set
     */
    public void testChineseAddresses() throws Exception {
        final String chineseString = TestObjectFactory.createChineseCharacters();
        MailMessage mailMessage = new MailMessage();
        mailMessage.setText(getMessageText(), false);

        UserDto userFrom = TestObjectFactory.createUser();
        userFrom.setFirstName(chineseString + "-FFN");
        userFrom.setLastName(chineseString + "-FLN");
        userFrom.setEmail("test@mail.example");
        UserDto userTo = TestObjectFactory.createUser();
        userTo.setFirstName(chineseString + "-TFN");
        userTo.setLastName(chineseString + "-TLN");
        userTo.setEmail(toEmailAddress);
        final String subject = "Subject: " + chineseString;
        mailMessage.setSubject(subject);
        mailMessage.setFrom(userFrom);
        mailMessage.addTo(userTo);

        mailMessage.send();

        MimeMessage message = MailTransporter.getLastMessage();
        assertEquals(1, message.getAllRecipients().length);
        final InternetAddress internetAddress = (InternetAddress)message.getAllRecipients()[0];
        assertEquals(userTo.getRealName(), internetAddress.getPersonal());
        // Same round-trip check as the German case, but with multi-byte Chinese characters.
        assertEquals(subject, message.getSubject());
    }

    /**
     * test attachment
     */
    public void testAttachment() throws Exception {
        final String chineseString = TestObjectFactory.createChineseCharacters();
        MailMessage mailMessage = new MailMessage();

        // The HTML body is written through the message's print stream rather than setText.
        PrintStream printStream = mailMessage.getPrintStream();
        printStream.println(TestObjectFactory.getHtmlString());
        // Marks the body written above as HTML.
        mailMessage.setHtml(true);

        UserDto userFrom = TestObjectFactory.createUser();
        userFrom.setFirstName(chineseString + "-FFN");
        userFrom.setLastName(chineseString + "-FLN");
        userFrom.setEmail("test@mail.example");
        UserDto userTo = TestObjectFactory.createUser();
        userTo.setFirstName(chineseString + "-TFN");
        userTo.setLastName(chineseString + "-TLN");
        userTo.setEmail(toEmailAddress);
        final String subject = "Html & Attachment: " + chineseString;
        mailMessage.setSubject(subject);
        mailMessage.setFrom(userFrom);
        mailMessage.addTo(userTo);

        // The file is created before the try block so the finally clause can always delete it.
        File attachment = TestObjectFactory.createTestFile();
        try {
            assertTrue(attachment.exists());
            // send() is expected to remove the attached file, which the next check asserts.
            mailMessage.addAttachment(attachment);
            mailMessage.send();
            // attachment file should be removed after sending the mail
            assertFalse(attachment.exists());

            // Recipient and subject checks still apply when the message has an attachment and an
            // HTML body.
            MimeMessage message = MailTransporter.getLastMessage();
            assertEquals(1, message.getAllRecipients().length);
            final InternetAddress internetAddress = (InternetAddress)message.getAllRecipients()[0];
            assertEquals(userTo.getRealName(), internetAddress.getPersonal());
            assertEquals(subject, message.getSubject());
        } finally {
            // in case of exception, delete the attached file
            attachment.delete();
        }
    }

    /**
     * test sending mail using Html format
     */
    public void testHtmlMessage() throws Exception {
        final String chineseString = TestObjectFactory.createChineseCharacters();
        MailMessage mailMessage = new MailMessage();

        PrintStream printStream = mailMessage.getPrintStream();
        printStream.println(TestObjectFactory.getHtmlString());
        // Same HTML setup as testAttachment, without the attachment.
        mailMessage.setHtml(true);

        UserDto userFrom = TestObjectFactory.createUser();
        userFrom.setFirstName(chineseString + "-FFN");
        userFrom.setLastName(chineseString + "-FLN");
        userFrom.setEmail("test@mail.example");
        UserDto userTo = TestObjectFactory.createUser();
        userTo.setFirstName(chineseString + "-TFN");
        userTo.setLastName(chineseString + "-TLN");
        userTo.setEmail(toEmailAddress);
        final String subject = "Html: " + chineseString;
        mailMessage.setSubject(subject);
        mailMessage.setFrom(userFrom);
        mailMessage.addTo(userTo);

        mailMessage.send();

        MimeMessage message = MailTransporter.getLastMessage();
        assertEquals(1, message.getAllRecipients().length);
        final InternetAddress internetAddress = (InternetAddress)message.getAllRecipients()[0];
        assertEquals(userTo.getRealName(), internetAddress.getPersonal());
        assertEquals(subject, message.getSubject());
    }

    /**
     * test sending mail to invalid host
     */
    public void testWithInvalidMailServer() {
        MailMessage mailMessage = new MailMessage();
        mailMessage.setText(getMessageText(), false);

        UserDto userFrom = TestObjectFactory.createUser();
        userFrom.setFirstName(TestObjectFactory.getRandomString());
        userFrom.setLastName(TestObjectFactory.getRandomString());
        userFrom.setEmail("test@mail.example");
        UserDto userTo = TestObjectFactory.createUser();
        userTo.setFirstName(TestObjectFactory.getRandomString());
        userTo.setLastName(TestObjectFactory.getRandomString());
        userTo.setEmail(toEmailAddress);
        mailMessage.setSubject("Subject: " + TestObjectFactory.getRandomString());
        mailMessage.setFrom(userFrom);
        mailMessage.addTo(userTo);

        try {
            // Changing the host just before send() makes delivery go to an unreachable server;
            // onSetUp restores the dummy host for the next test.
            Config.getMailServerConfig().setHost("NEVER_EVER_HOST");
            mailMessage.send();
            // Reached only if send() returns normally, which would mean no IOException was raised
            // for the bad host.
            fail();
        } catch (IOException e) {
            // expected: the host cannot be reached
        }
    }

    /**
     * Test retrieving the last message list
     */
    public void testLastMessagesUsage() throws Exception {
        // A null list turns off recording, so getLastMessage has nothing to return.
        MailTransporter.setLastMessages(null);
        assertNull(MailTransporter.getLastMessage());
        MailMessage mailMessage = new MailMessage();
        mailMessage.setText(getMessageText(), false);
        // This send has no recipients or sender; the test only checks that nothing is recorded
        // while recording is off.
        mailMessage.send();
        // since there is no message list created, it should be null
        assertNull(MailTransporter.getLastMessage());

        // Passing an empty list turns recording back on.
        List lastMessages = new ArrayList();
        MailTransporter.setLastMessages(lastMessages);
        try {
            lastMessages.add(mailMessage);
            MailTransporter.setLastMessages(lastMessages);
            // Reached only if setLastMessages accepts a list that already holds an entry; the test
            // expects IllegalArgumentException for that.
            fail();
        } catch (IllegalArgumentException e) {
            // lastMessage parameter is neither null nor empty
        }
        mailMessage.send();
        assertNotNull(MailTransporter.getLastMessage());
    }

    /**
     * Mixes Chinese, Hungarian and Japanese text with a random part, so each body exercises
     * several character sets and differs between runs.
     */
    protected String getMessageText() {
        String msg = "mail test " + TestObjectFactory.getRandomString() + "\n"
                + TestObjectFactory.createChineseCharacters() + "\n"
                + TestObjectFactory.createHungarianCharacters() + "\n"
                + TestObjectFactory.createJapaneseCharacters();

        return msg;
    }
}
