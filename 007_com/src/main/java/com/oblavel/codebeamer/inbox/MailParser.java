package com.oblavel.codebeamer.inbox;

import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Mailparseprocessor
 */
public class MailParser implements IMailParser
{
    private final static Logger log = Logger.getLogger(MailParser.class);

    public static final String MIME_TYPE_HTML = "text/html";
    public static final String MIME_TYPE_TEXT = "text/plain";

    /**
     * Returns the email address from the specified address object.
     * 
     * @param address
     *            the address object.
     * @return the email address (e.g. <code>'jdoe@example.com'</code>).
     */
    public static String getEmailAddress(Address address)
    {
        if (address == null)
        {
            return null;
        }
        String em = null;
        if (address instanceof InternetAddress)
        {
            InternetAddress ia = (InternetAddress) address;
            em = ia.getAddress();
        }
        else
        {
            em = StringUtils.trim(address.toString());
        }
        if (log.isDebugEnabled())
        {
            log.debug("Email address <" + em + ">");
        }
        return em;
    }

    /**
     * Returns the person-readable name for the specified address object.
     * 
     * @param address
     *            the address object.
     * @return the name or <code>""</code> (never <code>null</code>).
     */
    protected String getPersonal(Address address)
    {
        String nm = "";
        if (address instanceof InternetAddress)
        {
            InternetAddress ia = (InternetAddress) address;
            nm = StringUtils.trim(ia.getPersonal());
        }
        return nm;
    }

    /**
     * Finds the sender from the message.
     * 
     * @param message
     *            the message
     * @param mailBean
     *            the mail bean to update.
     * @throws MessagingException
     *             if the operation fails
     */
    protected void findSender(Message message, ReceivedMailBean mailBean) throws MessagingException
    {
        String emailAddress = null;
        String name = null;

        // Reply-To errors are only logged so the From header can still supply the sender.
        try
        {
            Address[] address = message.getReplyTo();
            if (address != null && address.length > 0)
            {
                emailAddress = getEmailAddress(address[0]);
                name = getPersonal(address[0]);
            }
        }
        catch (Exception ex)
        {
            // Don't allow the exception to mess up everything...
            log.warn(ex.toString(), ex);
        }
        if (StringUtils.isBlank(emailAddress))
        {
            Address[] address = message.getFrom();
            if (address != null && address.length > 0)
            {
                emailAddress = getEmailAddress(address[0]);
                if (StringUtils.isBlank(name))
                {
                    name = getPersonal(address[0]);
                }
            }
        }

        if (StringUtils.isBlank(name))
        {
            try
            {
                Address[] address = message.getFrom();
                if (address != null && address.length > 0)
                {
                    name = getPersonal(address[0]);
                }
            }
            catch (Exception ignore)
            {
                // Don't allow clueless name checking to ruin everything... the Personal name is not that important
            }
        }
        mailBean.setSenderEmail(emailAddress);
        mailBean.setSenderName(name);
    }

    /*
     * @see com.oblavel.codebeamer.inbox.IMailParser#analyseMailMessage(javax.mail.Message)
     */
    @Override
    public ReceivedMailBean analyseMailMessage(final Message message) throws MessagingException, IOException
    {
        ReceivedMailBean mailBean = new ReceivedMailBean();

        // Original message
        mailBean.setOriginalMessage(message);

        // Sender-Address & Sender-Name
        findSender(message, mailBean);

        // Sent date
        mailBean.setSentDate(message.getSentDate());

        // Subject
        mailBean.setSubject(message.getSubject());

        // Receivers
        Address[] recAdr = message.getAllRecipients();
        if (recAdr != null)
        {
            for (Address adr : recAdr)
            {
                mailBean.addReceiverEmail(getEmailAddress(adr));
            }
        }

        // Analyse message parts
        analyseMessagePart(message, mailBean);

        return mailBean;
    }

    /**
     * Analyses a message part of the specified part.
     * 
     * @param part
     *            the part to analyse.
     * @param mailBean
     *            the mail bean to use.
     * @return the message part
     * @throws MessagingException
     *             if the operation fails.
     * @throws IOException
     *             if the operation fails.
     */
    private ReceivedMailBean.Part analyseMessagePart(final Part part, final ReceivedMailBean mailBean) throws MessagingException, IOException
    {
        return analyseMessagePart(part, mailBean, 0);
    }

    /**
     * Analyses a message part of the specified part.
     * 
     * @param part
     *            the part to analyse.
     * @param mailBean
     *            the mail bean to use.
     * @param level the recursion level
     * @return the message part
     * @throws MessagingException
     *             if the operation fails.
     * @throws IOException
     *             if the operation fails.
     */
    private ReceivedMailBean.Part analyseMessagePart(final Part part, final ReceivedMailBean mailBean, int level) throws MessagingException, IOException
    {
        // Check content type:
        String contentType = part.getContentType();
        // Lower-cased once so all prefix checks below are case-insensitive; a missing type becomes
        // empty and ends as an unknown part.
        contentType = (contentType == null ? "" : contentType.toLowerCase());

        // Multipart?
        if (contentType.startsWith("multipart"))
        {
            final boolean multipartAlternative = contentType.startsWith("multipart/alternative");
            Set<ReceivedMailBean.Part> alternatives = new LinkedHashSet<>();

            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++)
            {
                final Part subpart = mp.getBodyPart(i);
                final ReceivedMailBean.Part parsedPart = analyseMessagePart(subpart, mailBean, level + 1);

                // All parsed children of one multipart/alternative share the same set, so each can
                // find its sibling renderings.
                if (multipartAlternative && parsedPart != null)
                {
                    alternatives.add(parsedPart);
                    parsedPart.setAlternatives(alternatives);
                }
            }
            return null;
        }

        // Determine additional content-types for this part
        String disposition = part.getDisposition();
        boolean attachment = Part.ATTACHMENT.equalsIgnoreCase(disposition);

        // A part without disposition that is not the 1st part but has a file name is treated as an attachment
        boolean firstPart = mailBean.getParts().isEmpty();
        if (disposition == null && !firstPart && !StringUtils.isBlank(part.getFileName()))
        {
            log.debug("Treating part as attachment because this is not the 1st part, but Disposition is null");
            attachment = true;
        }

        boolean inline = Part.INLINE.equalsIgnoreCase(disposition);
        boolean plainTextOrHtmlMimeType = false;

        if (part instanceof MimePart)
        {
            MimePart mimePart = (MimePart) part;
            plainTextOrHtmlMimeType = mimePart.isMimeType(MIME_TYPE_TEXT) || mimePart.isMimeType(MIME_TYPE_HTML);
        }

        // Delivery-status reports are stored as plain text, read as UTF-8, so bounce details
        // remain readable.
        if (contentType.equalsIgnoreCase("message/delivery-status"))
        {
            String content = Common.readFileToString(part.getInputStream(), "UTF-8");
            final ReceivedMailBean.Part mpart = new ReceivedMailBean.Part(mailBean, part, content, MIME_TYPE_TEXT);
            mailBean.addPart(mpart);
            return mpart;
        }
        else

        // Check for attachment:
        if (attachment || (inline && !plainTextOrHtmlMimeType))
        {
            String filename = MimeUtility.decodeText(StringUtils.defaultString(part.getFileName()));
            log.debug("Filename: <" + filename + ">");

            final ReceivedMailBean.Part mpart = new ReceivedMailBean.Part(mailBean, part, filename, part.getSize(), new BufferedInputStream(part.getInputStream()));
            mailBean.addPart(mpart);
            return mpart;
        }

        else

        // Check for text:
        if (disposition == null || inline) // Some mailers don't use a disposition for the mail part with the text
        {
            if (log.isDebugEnabled())
            {
                String headerDump = MailUtils.dumpHeaders(part);
                log.debug("Content type for part:" + contentType + ", headers:\n" + headerDump);
            }

            if (plainTextOrHtmlMimeType)
            {
                log.debug("MULTIPART: " + contentType);
                final ReceivedMailBean.Part mpart = new ReceivedMailBean.Part(mailBean, part, part.getContent().toString(), part.getContentType());
                mailBean.addPart(mpart);
                return mpart;
            }
        }

        // Unknown type
        String headerDump = MailUtils.dumpHeaders(part);
        log.warn("Warning: message with unknown content type! No processing with this content type, contentType='" + contentType + "', disposition='" + disposition
                + "'");
        log.warn("Header: " + headerDump);
        return null;
    }
}
