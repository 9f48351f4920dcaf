package com.oblavel.codebeamer.mail;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public enum MimePriority {

    /**
     * X-Priority uses 1 (highest) to 5 (lowest); Importance knows only high, normal and low, so
     * two levels share each outer value.
     */
    HIGHEST("1", "high"), HIGH("2", "high"), NORMAL("3", "normal"), LOW("4", "low"), LOWEST("5", "low");

    public static final String X_PRIORITY_HEADER = "X-Priority";

    public static final String OUTLOOK_IMPORTANCE_HEADER = "Importance";

    private String x_priority_header;

    private String outlook_header;

    MimePriority(String x_priority_header, String outlook_header) {
        this.x_priority_header = x_priority_header;
        this.outlook_header = outlook_header;
    }

    public void apply(MimeMessage msg) throws MessagingException {
        msg.setHeader(X_PRIORITY_HEADER, x_priority_header);
        msg.setHeader(OUTLOOK_IMPORTANCE_HEADER, outlook_header);
    }

    /**
     * Restores the MimePriority of a received message from its X-Priority header, or when that
     * gives none, from the ms outlook header.
     *
     * @return the MimePriority, or null if the message is no {@link MimeMessage} or has neither header
     */
    public static MimePriority parse(Message msg) throws MessagingException {
        if (!(msg instanceof MimeMessage))
            return null;

        MimePriority prio = parse((MimeMessage) msg, false);
        return prio != null ? prio : parse((MimeMessage) msg, true);
    }

    /**
     * Parse the mime headers to restore the MimePriority of the message
     * 
     * @param msg to the {@link MimeMessage} for that you want to get the
     *        {@link MimePriority}
     * @param outlookHeaderField true if you want to search the ms outlook header
     * @return the MimePriority
     * @throws MessagingException
     */
    public static MimePriority parse(MimeMessage msg, boolean outlookHeaderField) throws MessagingException {
        String headerValue = msg.getHeader(outlookHeaderField ? OUTLOOK_IMPORTANCE_HEADER : X_PRIORITY_HEADER, null);
        if (headerValue == null)
            return null;

        for (MimePriority prio : MimePriority.values()) {
            String value = outlookHeaderField ? prio.outlook_header : prio.x_priority_header;
            // On the Importance header "high" always matches HIGHEST and "low" matches NORMAL's
            // neighbour LOW only after LOW... values are checked in declaration order, so "high"
            // gives HIGHEST and "low" gives LOW; HIGH and LOWEST cannot be recovered from that
            // header.
            if (value.equals(headerValue))
                return prio;
        }

        // Values outside the table, or differing in case, give null.
        return null;
    }

}
