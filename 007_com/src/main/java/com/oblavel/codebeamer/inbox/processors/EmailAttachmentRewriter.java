package com.oblavel.codebeamer.inbox.processors;

import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * A central class to (try to) replace referenced email attachments with our URLS. See the {@link #rewriteAttachmentLinksInHtml(String, String, Map)}
 * method. Email may contain references to attachments. Those references look like this:
 * <ul>
 * <li>in &lt;a&gt; tag's href: &lt;a href="cid:..."&gt;Invoice&lt;/a&gt;</li>
 * <li>in &lt;img&gt; tag's src: &lt;img src="cid:..." height="120" width="120"&gt;</li>
 * </ul>
 */
public abstract class EmailAttachmentRewriter {

    private static final Logger logger = Logger.getLogger(EmailAttachmentRewriter.class);

    /**
     * Pairs of jsoup selector and the attribute that may hold a cid: reference.
     */
    private final String[][] toRewrite = new String[][] { { "a[href]", "href" }, { "img[src]", "src" } };

    /**
     * See doc in the class declaration for more details. Transform the attachments which are referenced in the HTML and replace them with links to our content.
     *
     * @param descriptionHTML
     *        - the HTML text from the email
     * @param type
     *        - the format of the descriptionHTML: we process only HTML-formatted text
     * @param attachments
     *        - map with the attachment content-id as a key
     * @return new HTML text if the description has been modified, null otherwise
     */
    public String rewriteAttachmentLinksInHtml(String descriptionHTML, String type, Map<String, BinaryStreamDto> attachments) {
        // Only the "H" format is treated as HTML; any other format returns null unchanged.
        if (!"H".equals(type)) {
            if (logger.isDebugEnabled())
                logger.debug("Not an HTML <" + type + ">, so skipping");
            return null;
        }
        // Nothing to rewrite without text or attachments, so null signals no change.
        if (StringUtils.isBlank(descriptionHTML) || attachments.isEmpty()) {
            if (logger.isDebugEnabled())
                logger.debug("Empty description or no attachments: <" + descriptionHTML + ">, so skipping");
            return null;
        }
        Document doc = Jsoup.parse(descriptionHTML);
        boolean changed = false;
        for (String[] selector : toRewrite) {
            Elements el2rewrite = doc.select(selector[0]);
            String attr = selector[1];
            for (Element el : el2rewrite) {
                String attachmentName = el.attr(attr);
                if (StringUtils.isBlank(attachmentName))
                    continue;
                // substringAfter returns an empty string, not null, when "cid:" is absent, so such
                // values go on to an "<>" lookup that normally misses.
                attachmentName = StringUtils.substringAfter(attachmentName, "cid:");
                if (attachmentName == null)
                    continue;
                // For example, src="cid:img1@x" is looked up under the key "<img1@x>".
                attachmentName = "<" + attachmentName + ">"; // the content-id has to be surrounded by angle brackets if we want to match it against the headers
                BinaryStreamDto bsd = attachments.get(attachmentName);
                if (bsd != null) {
                    attachmentName = bsd.getFileName();
                    String replacement = createReplacementUrl(attachmentName, bsd);
                    if (logger.isDebugEnabled())
                        logger.debug("Replacing " + attr + " value <" + el.attr(attr) + "> with <" + replacement + ">");
                    // A null replacement from the subclass leaves the link as it was and does not
                    // count as a change.
                    if (replacement != null) {
                        changed = true;
                        el.attr(attr, replacement);
                    }
                } else {
                    if (logger.isDebugEnabled())
                        logger.debug("Attachment with content-id is not found:<" + attachmentName + ">, so not rewriting");
                }
            }
        }
        if (!changed)
            return null;
        // Only the body's inner HTML is returned, without the html and head wrapper jsoup adds.
        String html = doc.body().html();
        return html;
    }

    /**
     * Create the replacement URL for an inline attachment.
     * 
     * @param attachmentName
     *        - name of the attachment
     * @param bsd
     *        - the {@link BinaryStreamDto} of the attachment
     * @return the text to replace the attachment-only link with, or null if it cannot be replaced
     */
    abstract protected String createReplacementUrl(String attachmentName, BinaryStreamDto bsd);

}
