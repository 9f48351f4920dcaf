/*
 * Holds the connection settings for one mailbox: server, credentials, protocol, SSL flag and
 * folder name. MailReceiver reads the public fields directly when it connects, and fromInbox
 * builds an instance from a stored InboxDto. toString shows every setting except the password,
 * which is masked.
 */
package com.oblavel.codebeamer.inbox;

import com.oblavel.codebeamer.persistence.dto.InboxDto;

import org.apache.commons.lang.StringUtils;

public class MailServerDef
{
    public static final String POP3 = "pop3";
    public static final String IMAP = "imap";

    /** mail-server */
    public String mailServer;

    /** account name of user */
    public String username;

    /** password of user */
    public String password;

    /** protocol pop3 or imap */
    public String protocol;

    /** ssl required */
    public boolean useSSL;

    /**
     * Optional. A null or blank value means INBOX.
     */
    private String folderName;

    /** default constructor */
    public MailServerDef()
    {
        super();
    }

    /**
     * @param server
     * @param account
     * @param passwd
     * @param prot
     * @param ssl
     */
    public MailServerDef(String server, String account, String passwd, String prot, boolean ssl)
    {
        super();
        this.mailServer = server;
        this.username = account;
        this.password = passwd;
        this.protocol = prot;
        this.useSSL = ssl;
    }

    /**
     * Writes one asterisk per password character, for example a six-character password becomes
     * "******", and gives an empty string for null.
     */
    private String hidePasswd()
    {
        String pwd = password == null ? "" : StringUtils.repeat("*", password.length());

        return pwd;
    }

    @Override
    public String toString()
    {
        return "MailServerDef[" + mailServer + ", protocol:" + protocol + ", useSSL:" + useSSL + ", folderName:" + folderName + ",, user=" + username + ", password:"
                + hidePasswd() + "]";
    }

    public String getFolderName()
    {
        return StringUtils.isBlank(folderName) ? "INBOX" : folderName;
    }

    /**
     * Returns this so it can be chained after the constructor, as fromInbox does.
     */
    public MailServerDef setFolderName(String folderName)
    {
        this.folderName = folderName;
        return this;
    }

    public static MailServerDef fromInbox(InboxDto inbox)
    {
        MailServerDef def = new MailServerDef(inbox.getServer(), inbox.getAccount(), inbox.getPasswd(), inbox.getProtocol(), inbox.isUseSsl())
                .setFolderName(inbox.getFolderName());
        return def;
    }
}
