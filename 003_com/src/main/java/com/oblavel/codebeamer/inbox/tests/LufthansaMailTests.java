/*
 * Checks that QuoteUtils, run on a stored sample mail, reports it as Outlook mail with version
 * "11". It also checks that OutlookPlainTextQuoteCleaner, applied to the parsed bean, keeps the
 * reply text and strips the quoted earlier message from the first plain-text part.
 */
package com.oblavel.codebeamer.inbox.tests;

import com.oblavel.codebeamer.inbox.ReceivedMailBean;
import com.oblavel.codebeamer.inbox.processors.OutlookPlainTextQuoteCleaner;
import com.oblavel.codebeamer.inbox.processors.QuoteUtils;

import java.io.IOException;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import junit.framework.TestCase;

public class LufthansaMailTests extends TestCase {

    public void testLufthansaSampleEmail() throws MessagingException, IOException {
        MimeMessage mailMessage = MailTestUtils.loadEmail("lufthansa-mail.txt");
        assertNotNull(mailMessage);

        ReceivedMailBean mailBean = MailTestUtils.parseEmailToReceivedMailBean(mailMessage);

        // QuoteUtils reads the original message kept in the bean, not the parsed parts.
        QuoteUtils quoteUtils = new QuoteUtils(mailBean.getOriginalMessage());
        assertTrue(quoteUtils.isOutlookMail());
        assertEquals("11", quoteUtils.getOutlookVersion());

        OutlookPlainTextQuoteCleaner cleaner = new OutlookPlainTextQuoteCleaner();
        // processEmail changes mailBean in place, so the parts read afterwards are the cleaned
        // ones.
        cleaner.processEmail(mailBean);
        List<ReceivedMailBean.Part> parts = mailBean.getPlainTextParts();
        String body = parts.get(0).getBody();
        assertTrue(body.indexOf("Test comment")!= -1);
        // indexOf returning -1 means the quoted sentence no longer appears anywhere in the body.
        assertTrue("Quoted part must be removed", body.indexOf("Erika, you are receiving this email,")== -1);
    }

}
