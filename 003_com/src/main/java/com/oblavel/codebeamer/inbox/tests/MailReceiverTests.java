/*
 * Tests MailParser on stored emails. It turns a Message into a ReceivedMailBean holding the
 * sender, subject, receivers and ordered parts; text parts carry a body and content type, and
 * attachment parts carry a filename, size and content. Single-sample tests cover a mail with two
 * attachments, an Outlook mail with plain and HTML alternatives, and an inline mail. Another test
 * parses every .txt file next to the class, so a new sample is covered just by adding the file.
 * The last two only require that parsing completes without an exception, for a mail with no
 * recipients and for what loadEmail returns when given a null name.
 */
package com.oblavel.codebeamer.inbox.tests;

import com.oblavel.codebeamer.inbox.MailParser;
import com.oblavel.codebeamer.inbox.ReceivedMailBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;

public class MailReceiverTests extends TestCase {
    private static final Logger logger = Logger.getLogger(MailReceiverTests.class);

    public void testAnalyseMessageWithMultipleAttachment() throws Exception {
        MailParser mailParser = new MailParser();
        Message message = MailTestUtils.loadEmail("emailWithTwoAttachments.txt");

		ReceivedMailBean receivedMailBean = mailParser.analyseMailMessage(message);

        assertEquals("tester@vendor.example", receivedMailBean.getSenderEmail());
        assertEquals("email with 2 attachments", receivedMailBean.getSubject());
        assertEquals(1, receivedMailBean.getReceiverEmails().size());
        assertEquals("tester@webmail.example", receivedMailBean.getReceiverEmails().get(0));
        // Three parts in mail order: the text body first, then the two attachments.
        assertEquals(3, receivedMailBean.getParts().size());

        final String part1Content = "The body of this email!";
        final String part1ContentType = "text/plain";

        final String filename2 = "attachment1.txt";
        final String content2 = "this is attachment1";

        final String filename3 = "attachment2.txt";
        final String content3 = "this is attachment 2";

        ReceivedMailBean.Part part = receivedMailBean.getParts().get(0);
        assertTrue(part.getBody().indexOf(part1Content)!= -1);
        assertTrue(part.getContentType().toLowerCase().startsWith(part1ContentType));
        assertNull(part.getAttachment());

        part = receivedMailBean.getParts().get(1);
        assertAttachmentFromString(part, filename2, 20, content2);

        part = receivedMailBean.getParts().get(2);
        assertAttachmentFromString(part, filename3, 21, content3);

    }

    /**
     * An attachment part has a null body and content type but a non-null attachment, a filename
     * and a size.
     */
    private void assertAttachmentFromString(ReceivedMailBean.Part part, String filename, int size, String partOfContent) throws IOException {
        assertNull(part.getBody());
        assertNull(part.getContentType());
        assertNotNull(part.getAttachment());
        assertEquals(filename, part.getAttachmentFilename());

        // Expected size is adjusted by the line separator length minus one: with "\n" the 20 stays
        // 20, and with "\r\n" it becomes 21.
        String linesep = System.getProperty("line.separator");
        assertEquals(size + (linesep.length()-1), part.getAttachmentSize());

        // The bytes are decoded with the platform default charset; only a substring of the content
        // is checked.
        ByteArrayOutputStream buf = MailTestUtils.getAttachmentContent(part);
        String content = new String(buf.toByteArray());
        assertTrue(content.indexOf(partOfContent)!=-1);
    }

    public void testOutlookProblem1() throws Exception {
        Message message2 = MailTestUtils.loadEmail("outlookProblem1.txt");

        MailParser mailParser = new MailParser();
		ReceivedMailBean receivedMailBean = mailParser.analyseMailMessage(message2);

        assertEquals("peter.sample@vendor.example", receivedMailBean.getSenderEmail());
        assertEquals("AW: New CB Comment on Tracker Item [#WSE-20227] Annoying typing error with doubble spaces.", receivedMailBean.getSubject());
        assertEquals(1, receivedMailBean.getReceiverEmails().size());
        assertEquals("inbox01@webmail.example", receivedMailBean.getReceiverEmails().get(0));
        // The plain-text and HTML alternatives come back as two separate parts, neither of them an
        // attachment.
        assertEquals(2, receivedMailBean.getParts().size());

        ReceivedMailBean.Part part1 = receivedMailBean.getParts().get(0);
        assertTrue(part1.getContentType().toLowerCase().startsWith("text/plain"));
        assertTrue(part1.getBody().startsWith("It's m"));
        assertNull(part1.getAttachmentFilename());
        // A part with no attachment reports size 0 and a null filename.
        assertEquals(0, part1.getAttachmentSize());

        ReceivedMailBean.Part part2 = receivedMailBean.getParts().get(1);
        assertTrue(part2.getContentType().toLowerCase().startsWith("text/html"));
        assertNull(part2.getAttachmentFilename());
        assertEquals(0, part2.getAttachmentSize());
    }

    /**
     * ClassPathResource "." relative to the class resolves to that class's package directory;
     * getFile needs it to be a real file-system directory and throws IOException otherwise.
     */
    public static final File getClassDir(Class clazz) throws IOException {
        ClassPathResource cp = new ClassPathResource(".", clazz);
        File f = cp.getFile();
        return f;
    }

    public void testParsingEmailsInDir() throws Exception {
        File dir = getClassDir(getClass());
        parseFilesInDir(dir, ".txt");
    }

    private void parseFilesInDir(File dir, final String ext) throws Exception {
        // The filter accepts any path whose absolute name ends with ext, here ".txt".
        File files[] = dir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.getAbsolutePath().endsWith(ext);
            }
        });
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            testFile(file);
        }
    }

    /**
     * Logs each path before parsing and warns with that path on failure before rethrowing, so the
     * failing sample can be identified from the log.
     */
    private void testFile(File file) throws Exception {
        logger.info("Testing mail parser with file: " + file.getAbsolutePath());
        try {
            Message _message = MailTestUtils.loadEmail(file);
            MailParser mailParser = new MailParser();
            ReceivedMailBean receivedMailBean = mailParser.analyseMailMessage(_message);
            assertNotNull(receivedMailBean);
        } catch (Exception ex) {
            logger.warn("Parsing of file <" +file.getAbsolutePath()+"> failed.", ex);
            throw ex;
        }
    }

    public void testInlineEmail() throws MessagingException, IOException {
        Message inlineEmail = MailTestUtils.loadEmail("inlineEmail.txt");

        MailParser mailParser = new MailParser();
		ReceivedMailBean receivedMailBean = mailParser.analyseMailMessage(inlineEmail);

		assertEquals("inbox02@webmail.example", receivedMailBean.getSenderEmail());
        assertEquals("email a inbox02-rol 17:37", receivedMailBean.getSubject());
        assertEquals(1, receivedMailBean.getReceiverEmails().size());
        assertEquals("inbox01@webmail.example", receivedMailBean.getReceiverEmails().get(0));
        assertEquals(2, receivedMailBean.getParts().size());

        String expectedContent = "email body";

        // getPlainTextParts and getHtmlParts each return the parts of one content type, so the
        // text and HTML bodies are checked separately.
        ReceivedMailBean.Part txtPart = receivedMailBean.getPlainTextParts().get(0);
        assertTrue(txtPart.getBody().indexOf(expectedContent)!= -1);
        assertNull(txtPart.getAttachment());

        ReceivedMailBean.Part htmlPart = receivedMailBean.getHtmlParts().get(0);
        assertTrue(htmlPart.getBody().indexOf(expectedContent)!= -1);
        assertNull(htmlPart.getAttachment());
	}

    public void testEmailWithoutRecipients() throws MessagingException, IOException {
        MimeMessage email = MailTestUtils.loadEmail("inlineEmail.txt");
        MailParser mailParser = new MailParser();
        // The Address[] cast selects the array overload; null removes the TO header.
        email.setRecipients(Message.RecipientType.TO, (Address[])null);

        // For a MimeMessage, getAllRecipients covers TO, CC, BCC and newsgroups and returns null
        // when none remain, confirming the mail now has no recipients at all.
        assertNull(email.getAllRecipients());

        // No assertion: the test passes as long as parsing a recipient-less mail throws nothing.
        mailParser.analyseMailMessage(email);
    }

    public void testEmptyEmail() throws MessagingException, IOException {
        // The cast picks the String overload of loadEmail; parsing whatever it returns for null
        // must not throw.
        MimeMessage email = MailTestUtils.loadEmail((String)null);
        MailParser mailParser = new MailParser();
        mailParser.analyseMailMessage(email);
    }


}
